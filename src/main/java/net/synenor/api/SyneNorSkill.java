/*
 * Lists the wand skills, each with a stored mode id and a flag for entity casting. fromMode
 * indexes the values() array directly, so each constant's id must equal its ordinal. fromStack
 * reads the mode from a wand stack through SyneNorItem.
 */
package net.synenor.api;

import net.synenor.item.SyneNorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Enumeration of the wand's built-in skills (one per mode).
 *
 * <p>Mode ids are looked up by position, so the order of the constants must
 * match their ids.
 */
public enum SyneNorSkill {
    /**
     * The only constant whose flag is false, so SyneNorApi.castAsEntity always refuses it.
     */
    SPATIAL_PATH(0, false),
    SINGULARITY(1, true),
    EARTH_DRILL(2, true),
    SUPERNOVA(3, true),
    STONE_CANNON(4, true),
    ATOMIC(5, true),
    FUGA(6, true),
    SILENT_GATE(7, true),
    PURPLE(8, true),
    BLOCK_DOMINION(9, true),
    SWORD_RAIN(10, true);

    /**
     * Cached once because values() returns a fresh array on each call.
     */
    private static final SyneNorSkill[] BY_MODE = values();

    private final int modeId;
    private final boolean entityCastable;

    SyneNorSkill(int modeId, boolean entityCastable) {
        this.modeId = modeId;
        this.entityCastable = entityCastable;
    }

    /** Mode id stored on the wand. */
    public int modeId() {
        return modeId;
    }

    /** Whether entity-as-caster may cast this skill. */
    public boolean supportsEntityCast() {
        return entityCastable;
    }

    /** Skill for a mode id; unknown ids fall back to {@link #SPATIAL_PATH}. */
    public static SyneNorSkill fromMode(int modeId) {
        // Out-of-range ids such as -1 or 11 map to SPATIAL_PATH instead of throwing.
        return modeId >= 0 && modeId < BY_MODE.length ? BY_MODE[modeId] : SPATIAL_PATH;
    }

    /** Skill selected on a stack, or {@code null} if the stack is not a wand. */
    public static SyneNorSkill fromStack(ItemStack stack) {
        if (stack == null || !(stack.getItem() instanceof SyneNorItem)) return null;
        return fromMode(SyneNorItem.getSkillMode(stack));
    }
}
