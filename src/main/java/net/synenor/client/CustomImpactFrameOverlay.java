/*
 * Plays a brief full-screen hit effect on a seven-tick timeline kept in static state shared by all
 * callers. trigger restarts the timeline, onClientTick advances it once per client tick, and
 * render draws whichever phase the current tick falls in on every frame. Ticks 0 to 3 stretch one
 * of four textures over the whole GUI, and ticks 4 to 6 draw a fading white fill. The config flag
 * is checked only when drawing, so the timer keeps running while the effect is switched off.
 */
package net.synenor.client;

import net.synenor.config.SyneNorConfig;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class CustomImpactFrameOverlay {
    public static final Identifier[] FRAMES = {
        Identifier.fromNamespaceAndPath("synenor", "textures/vfx/impact_frame_0.png"),
        Identifier.fromNamespaceAndPath("synenor", "textures/vfx/impact_frame_1.png"),
        Identifier.fromNamespaceAndPath("synenor", "textures/vfx/impact_frame_2.png"),
        Identifier.fromNamespaceAndPath("synenor", "textures/vfx/impact_frame_3.png")
    };

    public static final int IMPACT_FRAME_TICKS = 4;
    public static final int FADEOUT_TICKS = 3;
    public static final int TOTAL_DURATION = IMPACT_FRAME_TICKS + FADEOUT_TICKS;

    private static int currentTick = 0;
    private static boolean active = false;

    /**
     * Restarts from tick zero even while an effect is already playing, so a repeated trigger
     * prolongs the effect rather than stacking a second one.
     */
    public static void trigger(int durationTicks) {
        currentTick = 0;
        active = true;
    }

    public static void trigger() {
        trigger(IMPACT_FRAME_TICKS);
    }

    public static void reset() {
        active = false;
        currentTick = 0;
    }

    public static void onClientTick() {
        if (active) {
            currentTick++;
            // Deactivates on reaching tick 7, so render never sees a tick of 7 or more.
            if (currentTick >= TOTAL_DURATION) {
                active = false;
                currentTick = 0;
            }
        }
    }

    public static void render(GuiGraphicsExtractor context, DeltaTracker tickCounter) {
        if (!active || !SyneNorConfig.CLIENT.impactFrames) return;

        Minecraft client = Minecraft.getInstance();
        if (client == null) return;

        int screenWidth = context.guiWidth();
        int screenHeight = context.guiHeight();

        // With four frames over four ticks, currentTick * 4 / 4 maps tick 2 to frame 2; the min
        // guard keeps the index in bounds if the constants change.
        if (currentTick < IMPACT_FRAME_TICKS) {
            // Impact frame texture phase
            int frameIndex = Math.min(FRAMES.length - 1, (currentTick * FRAMES.length) / IMPACT_FRAME_TICKS);
            Identifier texture = FRAMES[frameIndex];
            context.blit(RenderPipelines.GUI_TEXTURED, texture, 0, 0, 0f, 0f, screenWidth, screenHeight, screenWidth, screenHeight);
        }

        if (currentTick >= IMPACT_FRAME_TICKS) {
            // Fadeout phase — gradually transparent white flash
            float fadeProgress = (float)(currentTick - IMPACT_FRAME_TICKS) / FADEOUT_TICKS;
            fadeProgress = Mth.clamp(fadeProgress, 0f, 1f);

            // Easing curve for smoother fade
            float alpha = 1.0f - fadeProgress;
            // Squaring gives an ease-out: tick 4 yields alpha 0.28 (71 of 255), tick 5 yields 0.28
            // * (2/3)^2 ≈ 0.124 (31), and tick 6 about 0.031 (7).
            alpha = 0.28f * alpha * alpha; // Peak opacity cap

            if (alpha > 0.002f) {
                int alphaInt = Mth.clamp((int)(alpha * 255), 0, 255);
                // Packs the alpha into the top byte over pure white RGB.
                int color = (alphaInt << 24) | 0xFFFFFF;
                context.fill(0, 0, screenWidth, screenHeight, color);
            }
        }
    }
}
