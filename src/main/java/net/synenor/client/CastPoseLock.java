/*
 * Saves model part poses, keyed by object identity, so a cast pose can be applied and the original
 * put back afterwards. capture must come before restore for the same parts, and restore uses up
 * the saved entry.
 */
package net.synenor.client;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

/**
 * Shared per-part pose store for the arm-locked cast poses. Keyed by identity and cleared once it
 * grows past 64 entries.
 */
public final class CastPoseLock {
    private static final Map<ModelPart, PartPose> POSED = new IdentityHashMap<>();

    private CastPoseLock() {
    }

    /** Stores the current pose of each part so it can be restored later. */
    public static void capture(ModelPart... parts) {
        // Clearing drops every pending pose, so a later restore of those parts finds nothing and
        // returns false.
        if (POSED.size() > 64) {
            // Keep the store bounded.
            POSED.clear();
        }
        for (ModelPart part : parts) {
            // Capturing a part again before restoring it overwrites its earlier saved pose.
            POSED.put(part, part.storePose());
        }
    }

    /** Puts the captured pose back and forgets it; returns whether anything had been posed. */
    public static boolean restore(ModelPart... parts) {
        boolean any = false;
        for (ModelPart part : parts) {
            PartPose stored = POSED.remove(part);
            if (stored != null) {
                part.loadPose(stored);
                any = true;
            }
        }
        return any;
    }
}
