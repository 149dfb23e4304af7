/*
 * Gives callers a post-processing interface that holds no state and discards every argument,
 * palettes and durations included.
 */
package net.synenor.client;

import net.synenor.skill.BlockDominionPalette;

/**
 * Inert post-processing hooks: every method is a no-op, so no fullscreen
 * effect is ever drawn.
 */
public final class DominionPostFx {
    private DominionPostFx() {}

    /**
     * Always false, as is isActive, so any check on either never passes.
     */
    public static boolean ready() { return false; }

    public static void close() {}

    public static void reset() {}

    public static void setAmbientState(float targetSpeedBlur, float targetBloom, BlockDominionPalette palette) {}

    public static void triggerShockwave(float strength, int durationTicks, BlockDominionPalette palette) {}

    public static void triggerImpact(int ticks, BlockDominionPalette palette) {}

    public static void tick() {}

    public static boolean isActive() { return false; }

    public static void prewarm() {}

    public static void renderAfterWorld() {}
}
