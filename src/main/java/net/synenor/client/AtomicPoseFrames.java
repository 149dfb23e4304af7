/*
 * Keeps, per humanoid render state, the entity id, partial tick and atomic-cast pose recorded by
 * capture, so code holding only the state can look them up later. Weak keys let entries disappear
 * with their state, and synchronized wrappers guard concurrent access.
 */
package net.synenor.client;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.synenor.item.SyneNorItem;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Per-render-state pose data for the atomic cast.
 */
public final class AtomicPoseFrames {
    public record Pose(int entityId, boolean charging, boolean rightHand, double age,
                       AtomicRenderer.Frame frame) {
    }

    private static final Map<HumanoidRenderState, Pose> POSES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<HumanoidRenderState, Integer> IDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Gives -1 for a state that was never captured.
     */
    public static int entityId(HumanoidRenderState state) {
        return IDS.getOrDefault(state, -1);
    }

    private static final Map<HumanoidRenderState, Float> PARTIALS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static float partial(HumanoidRenderState state) {
        return PARTIALS.getOrDefault(state, 0f);
    }

    public static void capture(LivingEntity entity, HumanoidRenderState state, float partial) {
        IDS.put(state, entity.getId());
        PARTIALS.put(state, partial);
        ItemStack active = entity.getUseItem();
        AtomicRenderer.Frame frame = AtomicRenderer.frameFor(entity.getId(), partial);
        boolean charging = active.getItem() instanceof SyneNorItem
                && SyneNorItem.getSkillMode(active) == 5;
        // Removing the old entry keeps a reused state from carrying a stale pose.
        if (!charging && frame == null) {
            POSES.remove(state);
            return;
        }

        // True for the main hand with a right main arm, or the off hand with a left main arm.
        boolean rightHand = (entity.getUsedItemHand() == InteractionHand.MAIN_HAND)
                == (entity.getMainArm() == HumanoidArm.RIGHT);
        // The age comes from the frame when the cast exists, otherwise from ticks spent using the
        // item plus the partial tick.
        POSES.put(state, new Pose(entity.getId(), charging, rightHand,
                frame == null ? (double)(entity.getTicksUsingItem() + partial) : frame.age(), frame));
    }

    public static Pose get(HumanoidRenderState state) {
        return POSES.get(state);
    }
}
