/*
 * Immutable settings for skills run without a player. The compact constructor clamps the charge
 * level, and two shared presets cover the common cases. Each with* method builds a new record with
 * one field changed, so clamping runs again on every copy.
 */
package net.synenor.api;

/**
 * Parameters for a programmatic (non-player) skill cast.
 *
 * @param chargeLevel       charge level, clamped to 1..4
 * @param allowTerrainDamage whether the skill may break blocks
 * @param skipWaitPhase     whether the skill skips its wait phase
 * @param subAction         sub-mode where a skill has choices: Purple 0=shot,1=red,2=nuke,3=small,4=blue;
 *                          Dominion 0=volley,1=single
 */
public record CastOptions(int chargeLevel, boolean allowTerrainDamage, boolean skipWaitPhase, int subAction) {

    /**
     * Values for subAction when the skill is Purple; the record never checks subAction against
     * them and keeps any int.
     */
    public static final int PURPLE_SHOT = 0;
    public static final int PURPLE_RED = 1;
    public static final int PURPLE_NUKE = 2;
    public static final int PURPLE_SMALL = 3;
    public static final int PURPLE_BLUE = 4;

    /**
     * Values for subAction when the skill is Block Dominion; they reuse 0 and 1, so the meaning
     * depends on which skill is cast.
     */
    public static final int DOMINION_VOLLEY = 0;
    public static final int DOMINION_SINGLE = 1;

    /** Charge 2, terrain damage on, wait phase skipped. */
    private static final CastOptions DEFAULTS = new CastOptions(2, true, true, 0);

    /** Charge 2, no terrain damage, wait phase skipped. */
    private static final CastOptions SAFE_DEFAULTS = new CastOptions(2, false, true, 0);

    public CastOptions {
        // Clamps into 1..4: for example 0 becomes 1, 7 becomes 4, and 3 stays 3.
        chargeLevel = Math.max(1, Math.min(4, chargeLevel));
    }

    /**
     * Returns the same shared instance on every call, which works because record fields cannot be
     * reassigned.
     */
    public static CastOptions defaults() {
        return DEFAULTS;
    }

    public static CastOptions safeDefaults() {
        return SAFE_DEFAULTS;
    }

    /** Convenience: sub-action 0, wait phase skipped. */
    public static CastOptions of(int chargeLevel, boolean allowTerrainDamage) {
        return new CastOptions(chargeLevel, allowTerrainDamage, true, 0);
    }

    /**
     * Goes through the compact constructor, so withChargeLevel(9) yields charge 4.
     */
    public CastOptions withChargeLevel(int level) {
        return new CastOptions(level, allowTerrainDamage, skipWaitPhase, subAction);
    }

    public CastOptions withTerrainDamage(boolean allow) {
        return new CastOptions(chargeLevel, allow, skipWaitPhase, subAction);
    }

    public CastOptions withSkipWaitPhase(boolean skip) {
        return new CastOptions(chargeLevel, allowTerrainDamage, skip, subAction);
    }

    public CastOptions withSubAction(int action) {
        return new CastOptions(chargeLevel, allowTerrainDamage, skipWaitPhase, action);
    }
}
