/*
 * Holds one cooldown per slot 0 to 11 as an absolute end tick plus its full duration, so remaining
 * time is derived from whatever tick the caller passes.
 */
package net.synenor.skill;

/** Per-mode cooldown timers. */
public final class SkillCooldownState {
    public static final int MAX_TICKS = 720_000;
    public static final int RED_SLOT = 11;
    public static final int SLOTS = RED_SLOT + 1;
    private final long[] ends = new long[SLOTS];
    private final int[] durations = new int[SLOTS];

    public void set(int mode, int duration, int remaining, long now) {
        // Invalid modes, durations, or a remaining above duration throw instead of being stored.
        if (mode < 0 || mode >= ends.length || duration < 0
                || duration > MAX_TICKS || remaining < 0 || remaining > duration)
            throw new IllegalArgumentException("Invalid skill cooldown");
        durations[mode] = duration;
        ends[mode] = now + remaining;
    }

    public int remaining(int mode, long now) {
        // Unknown modes report 0, and a passed end tick clamps to 0.
        return mode < 0 || mode >= ends.length ? 0 : (int) Math.max(0, ends[mode] - now);
    }

    public int duration(int mode) {
        return mode < 0 || mode >= ends.length ? 0 : durations[mode];
    }

    public float fraction(int mode, long now) {
        // Duration 0 yields 0 instead of dividing by zero; otherwise it falls from 1 toward 0.
        return duration(mode) == 0 ? 0 : remaining(mode, now) / (float) duration(mode);
    }
}
