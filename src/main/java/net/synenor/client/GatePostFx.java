/*
 * Runs the Silent Gate's full-screen post chain. Bloom comes from the strength, burst and centre
 * arguments. Screen effects come from ink, bar and warp, and from the static blur, aberration,
 * glitch, shatter and grade strengths, which other code sets before a call and each call clears.
 * The chain is created on first use, resized when the window size or bloomDownsample changes, fed
 * every uniform and processed. captureProjection() keeps a copy of the world projection for
 * project(). After an exception the effects stay off until close().
 */
package net.synenor.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.synenor.SyneNorMod;
import net.synenor.client.postfx.SyneNorPostChain;
import net.synenor.config.SyneNorConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The Silent Gate's full-screen post effects: bloom together with ink,
 * warp, blur, aberration, glitch, shatter and grade, run as one post chain.
 * If the chain fails, it is switched off and the gate is drawn without it.
 */
public final class GatePostFx {
    private static SyneNorPostChain chain;
    /**
     * Window size and downsample the chain was last resized for; 0 after close() forces a resize.
     */
    private static int width, height, downsample;
    private static boolean failed;

    private GatePostFx() {
    }

    /// Copy of the world projection, used to project points to the screen.
    private static Matrix4f worldProjection;

    /// Screen blur strength for the next processed frame; reset after each use.
    static float blur;

    public static void captureProjection(Matrix4f projection) {
        // The copy keeps later changes to the caller's matrix out of project().
        worldProjection = projection == null ? null : new Matrix4f(projection);
    }

    /// Projects a point through the pose, the model-view matrix and the
    /// captured projection into clip space; zero if no projection was captured.
    static Vector4f project(Matrix4f pose, Vec3 src) {
        if (worldProjection == null) {
            return new Vector4f(0.0F, 0.0F, 0.0F, 0.0F);
        }

        // Vector4f.mul(matrix) computes matrix · vector, so the pose applies first, then the model
        // view, then the projection. The result is not divided by w.
        return new Vector4f((float) src.x, (float) src.y, (float) src.z, 1.0F)
                .mul(pose)
                .mul(RenderSystem.getModelViewMatrixCopy())
                .mul(worldProjection);
    }

    // The captured projection's m11 element, or 0 without a capture.
    static float projectionM11() {
        // For a perspective projection, m11 is 1 / tan(fovY / 2), the scale from view-space height
        // to clip height.
        return worldProjection == null ? 0.0F : worldProjection.m11();
    }

    /**
     * Releases the chain and clears the failure flag; the chain is built
     * again on the next use.
     */
    static void close() {
        if (chain != null) {
            chain.close();
            chain = null;
        }

        width = height = downsample = 0;
        // Clearing failed lets the effects be tried again after a close.
        failed = false;
    }

    /** Bloom only, without the screen effects. */
    static void process(float strength, float burst, float cx, float cy, float delta) {
        process(strength, burst, cx, cy, delta, 0f, 0f);
    }

    // Blur direction.
    static float blurX = 1f, blurY = 0f;

    /// Effect strengths for the next processed frame; each is reset after use.
    static float aberration;
    static float glitch;
    static float shatter;
    static float grade;

    /// Whether the effects may run: not failed, enabled in the config and
    /// not switched off by the {@code synenor.gate.nobloom} system property.
    static boolean ready() {
        // Boolean.getBoolean is true only when the system property is set to "true".
        return !failed && SyneNorConfig.CLIENT.postEffects && !Boolean.getBoolean("synenor.gate.nobloom");
    }

    static void process(float strength, float burst, float cx, float cy, float delta, float ink, float bar) {
        process(strength, burst, cx, cy, delta, ink, bar, 0f, 0f, 0f);
    }

    static void process(float strength, float burst, float cx, float cy, float delta, float ink, float bar,
                        float warp, float radius, float time) {
        Minecraft client = Minecraft.getInstance();

        // With a shader pack active the bloom is left out; the screen effects still run.
        boolean shaders = AtomicPostFx.shaderPackActive();
        // Ink counts as a screen effect only from 0.5 up; below that it is drawn only alongside
        // bloom or another effect.
        boolean screenFx = ink >= 0.5f || warp > 0f || blur > 0f || aberration > 0f || glitch > 0f
                || shatter > 0f || grade > 0f;

        if (shaders) {
            // Bloom is zeroed here, so with no screen effect the next check returns without
            // drawing.
            strength = burst = 0f;
        }

        if (!ready() || (!screenFx && strength <= 0.0f && burst <= 0.0f)) {
            // Pending strengths are cleared even when nothing is drawn, so none carry over to a
            // later frame.
            blur = aberration = glitch = shatter = grade = 0f;
            return;
        }

        int w = client.getWindow().getWidth();
        int h = client.getWindow().getHeight();
        // Nothing is drawn for a zero-sized window.
        if (w <= 0 || h <= 0) {
            blur = aberration = glitch = shatter = grade = 0f;
            return;
        }

        try {
            if (chain == null) {
                chain = new SyneNorPostChain("synenor_gate");
            }

            // A change of the bloomDownsample setting also triggers a resize, even when the window
            // size is unchanged.
            if (w != width || h != height || downsample != SyneNorConfig.CLIENT.bloomDownsample) {
                chain.resize(w, h);
                width = w;
                height = h;
                downsample = SyneNorConfig.CLIENT.bloomDownsample;
            }

            chain.setUniform("BloomStrength", new float[]{strength});
            chain.setUniform("BloomBurst", new float[]{burst});
            chain.setUniform("CenterX", new float[]{cx});
            chain.setUniform("CenterY", new float[]{cy});
            chain.setUniform("Ink", new float[]{ink});
            chain.setUniform("Bar", new float[]{bar});
            chain.setUniform("Warp", new float[]{warp});
            chain.setUniform("WarpRadius", new float[]{radius});
            chain.setUniform("WarpTime", new float[]{time});
            chain.setUniform("Blur", new float[]{blur});
            chain.setUniform("BlurX", new float[]{blurX});
            chain.setUniform("BlurY", new float[]{blurY});
            chain.setUniform("Aberration", new float[]{aberration});
            chain.setUniform("Glitch", new float[]{glitch});
            chain.setUniform("Shatter", new float[]{shatter});
            chain.setUniform("Grade", new float[]{grade});
            // The strengths apply to one frame only.
            blur = aberration = glitch = shatter = grade = 0f;
            // The strengths are cleared before process(), so an exception there still leaves none
            // behind.
            chain.process();
        } catch (Exception error) {
            // Switch the effects off instead of failing on every frame.
            failed = true;
            SyneNorMod.LOGGER.error("Silent Gate bloom disabled; the gate is drawn without it", error);
            if (chain != null) {
                chain.close();
                chain = null;
            }
        }
    }
}
