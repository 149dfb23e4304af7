/*
 * Stores a per-wand lock flag and a copy of the server's disabled-mode bit mask in the stack's
 * custom data, and keeps an unlocked wand's skill mode off disabled modes. The server calls
 * stampHeld, which reads the configured mask once and passes it with each held item to
 * stampDisabled. That method rewrites the stored mask only when it has changed, then reselects the
 * mode. Eleven modes, 0 to 10, are assumed throughout, one mask bit each.
 */
package net.synenor.item;

import net.synenor.config.SyneNorConfig;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Per-wand skill lock and the server's disabled-skill mask, both kept in the wand's custom data.
 *
 * A locked wand keeps its skill mode even when that mode is disabled; an unlocked wand is moved
 * to the first enabled mode.
 */
public final class WandSkillLock {
    private WandSkillLock() {}

    /**
     * The lock is read by key presence only, so any value stored under the key counts as locked; a
     * stack without custom data is unlocked.
     */
    public static boolean isLocked(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().contains("SyneNorLocked");
    }

    /** @throws IllegalArgumentException if {@code stack} is not a wand, or mode is out of range */
    public static void lock(ItemStack stack, int mode) {
        // Rejecting anything else keeps the lock key off non-wand items and keeps the mode inside
        // the eleven bits that stampDisabled checks.
        if (!(stack.getItem() instanceof SyneNorItem) || mode < 0 || mode >= SyneNorItem.TOTAL_MODES)
            throw new IllegalArgumentException("Expected a wand and a valid skill");
        // Overwrite any previous lock.
        unlock(stack);
        SyneNorItem.setSkillMode(stack, mode);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("SyneNorLocked", 1));
    }

    public static void unlock(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove("SyneNorLocked"));
    }

    /** Bit mask of globally disabled spell modes currently stamped on this wand. */
    public static int disabledMask(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        // An absent component or key reads as 0, the same as a wand with nothing disabled.
        return data == null ? 0 : data.copyTag().getIntOr("SyneNorDisabled", 0);
    }

    /**
     * Stamp the disabled mask onto a wand, and move an unlocked wand off its mode if that mode
     * is disabled.
     */
    public static void stampDisabled(ItemStack stack, int mask) {
        if (!(stack.getItem() instanceof SyneNorItem)) return;
        if (disabledMask(stack) != mask) {
            // A zero mask removes the key instead of storing 0, and disabledMask reads both cases
            // the same way.
            if (mask == 0)
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove("SyneNorDisabled"));
            else
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("SyneNorDisabled", mask));
        }
        int mode = SyneNorItem.getSkillMode(stack);
        // A negative mode is excluded before shifting, because Java takes a shift count modulo 32
        // and would test an unrelated bit. Example: mask 0b101 disables modes 0 and 2. An unlocked
        // wand on mode 2 sees bit 1, and the loop then skips mode 0 and sets mode 1.
        if (mode < 0 || (mask >> mode & 1) == 0 || isLocked(stack)) return;
        // Switch to the first enabled mode; if every mode is disabled the mode stays as it is.
        for (int m = 0; m < SyneNorItem.TOTAL_MODES; m++)
            if ((mask >> m & 1) == 0) { SyneNorItem.setSkillMode(stack, m); return; }
    }

    /** Stamps the configured disabled mask onto both held items of every player in the level. */
    public static void stampHeld(ServerLevel level) {
        int mask = SyneNorConfig.SERVER.disabledMask();
        for (ServerPlayer player : level.players()) {
            stampDisabled(player.getMainHandItem(), mask);
            stampDisabled(player.getOffhandItem(), mask);
        }
    }
}
