/*
 * Drives the client-side screen post-processing for wand impacts and for the supernova sky rift.
 * triggerImpact arms one timed effect by setting the shared static state, and onClientTick counts
 * it down. onWorldRender captures the camera matrices for the frame, and renderAfterWorld then
 * uses them once. renderFrame picks one of two lazily built shader chains, turns the effect type
 * and its progress into uniform values, projects the blast centre to the screen and runs the
 * chain. Both render calls and the tick run on the client thread and share these static fields.
 */
package net.synenor.client;

import net.synenor.SyneNorMod;
import net.synenor.client.postfx.SyneNorPostChain;
import net.synenor.config.SyneNorConfig;
import net.synenor.network.ImpactFxPayload;
import net.synenor.skill.SupernovaSequence;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class SyneNorPostFxManager {
    /**
     * Snapshot of one frame's view matrix, projection matrix and partial tick, held from world
     * render until post-processing.
     */
    private record Frame(Matrix4f positionMatrix, Matrix4f projectionMatrix, float tickDelta) {
    }

    /**
     * Set by onWorldRender and cleared when consumed, so a captured frame is processed at most
     * once.
     */
    private static Frame pendingFrame;
    /**
     * Shader chain for ordinary impacts, built on first use and closed by reloadShaders.
     */
    private static SyneNorPostChain postProcessor;
    /**
     * Shader chain for supernova, black hole and sky-rift frames, cached separately from the
     * impact chain.
     */
    private static SyneNorPostChain novaProcessor;
    private static boolean active = false;
    /**
     * Counts down from maxTicks to 0 while an effect runs; progress is derived from it.
     */
    private static int currentTick = 0;
    /**
     * Extra ticks a black hole effect (type 4) has been held at zero; capped at 40 by
     * onClientTick.
     */
    private static int waitingForBurstTicks = 0;
    private static int maxTicks = 0;
    private static int fxType = 0; // 0 singularity, 1 pull then slam, 2 shockwave, 3 supernova, 4 black hole, 5 slam, 6 charge bloom, 7 recall
    private static float baseIntensity = 1.0f;
    private static Vec3 blastCenter = Vec3.ZERO;
    /**
     * Core radius that a recall (type 7) shrinks from, captured from the effect it replaces.
     */
    private static float recallCoreStart = 0.0f;

    /**
     * Eases the core from 0.18 to 0.68 over the first 10% of progress, then shrinks it to zero
     * over the last 20%. At progress 0.9, grow is 1, giving 0.68, and collapse is 0.5 squared, or
     * 0.25, so the result is 0.68 × 0.75 = 0.51.
     */
    public static float singularityRadius(float progress) {
        float grow = Mth.clamp(progress / 0.10F, 0.0F, 1.0F);
        grow = grow * (2.0F - grow);
        float collapse = Mth.clamp((progress - 0.80F) / 0.20F, 0.0F, 1.0F);
        collapse *= collapse;

        return Mth.lerp(grow, 0.18F, 0.68F) * (1.0F - collapse);
    }

    /**
     * Shrinks start quadratically so it reaches zero at 60% progress and stays there. With start
     * 0.68 and progress 0.3, collapse is 0.5, and the result is 0.68 × (1 − 0.25) = 0.51.
     */
    public static float singularityRecallRadius(float start, float progress) {
        float collapse = Mth.clamp(progress / 0.60F, 0.0F, 1.0F);
        return start * (1.0F - collapse * collapse);
    }

    /**
     * Bursts with an ease-out from 14 to 68 over the first 10% of progress, then swells toward 98
     * between 10% and 40%. At 0.05, burst is 0.5 eased to 0.75, giving 14 + 0.75 × 54 = 54.5, with
     * no swell yet.
     */
    public static float supernovaRadius(float progress) {
        float burst = Mth.clamp(progress / 0.10F, 0.0F, 1.0F);
        burst = 1.0F - (1.0F - burst) * (1.0F - burst);
        float radius = Mth.lerp(burst, 14.0F, 68.0F);
        float swell = Mth.clamp((progress - 0.10F) / 0.30F, 0.0F, 1.0F);
        swell *= 2.0F - swell;

        return Mth.lerp(swell, radius, 98.0F);
    }

    /**
     * Scales progress by 340 before handing it to SupernovaSequence.coreRadius.
     */
    public static float blackHoleRadius(float progress) {
        return SupernovaSequence.coreRadius(progress * 340.0F);
    }

    /**
     * Smoothstep that goes from 0 at 0.22 to 1 at 0.40. At 0.31, t is 0.5, and 0.25 × (3 − 1)
     * gives 0.5.
     */
    public static float supernovaAftermath(float progress) {
        float t = Mth.clamp((progress - 0.22F) / 0.18F, 0.0F, 1.0F);

        return t * t * (3.0F - 2.0F * t);
    }

    public static void triggerImpact(double x, double y, double z, int type, int durationTicks, float intensity) {
        // type 8 is used by the staged impact-frame overlay, not the Post FX shader.
        if (type == ImpactFxPayload.TYPE_SUPERNOVA_IMPACT) {
            CustomImpactFrameOverlay.trigger();
            return;
        }

        // Before the state is overwritten, progress is read from the old effect. If the old effect
        // is still active within 0.1 blocks of the new point (a squared distance under 0.01), the
        // recall starts from that effect's current core radius. A recall that replaces a recall
        // keeps shrinking from its own radius, and anything else starts from 0.
        if (type == ImpactFxPayload.TYPE_REASSEMBLY) {
            float progress = 1.0F - (float) currentTick / Math.max(1, maxTicks);
            boolean sameCore = active && blastCenter.distanceToSqr(x, y, z) < 1.0E-2D;
            recallCoreStart = !sameCore ? 0.0F
                    : fxType == ImpactFxPayload.TYPE_DETONATION ? singularityRadius(progress)
                    : fxType == ImpactFxPayload.TYPE_REASSEMBLY ? singularityRecallRadius(recallCoreStart, progress) : 0.0F;
        }

        blastCenter = new Vec3(x, y, z);
        fxType = type;
        // Durations below 1 become 1, so progress never divides by zero.
        maxTicks = Math.max(1, durationTicks);
        currentTick = maxTicks;
        waitingForBurstTicks = 0;
        // Intensity is floored at 0.1.
        baseIntensity = Math.max(0.1f, intensity);
        active = true;
    }

    public static void onClientTick() {
        if (!active) {
            return;
        }

        currentTick--;
        if (currentTick <= 0) {
            // A black hole holds at tick zero for up to 40 more ticks before turning off. During
            // that time renderFrame clamps progress to 1.
            if (fxType == ImpactFxPayload.TYPE_BLACK_HOLE && ++waitingForBurstTicks <= 40) {
                currentTick = 0;
                return;
            }
            active = false;
        }
    }

    /**
     * Drops any captured frame, closes both shader chains and stops the effect. The chains are
     * rebuilt on the next rendered frame.
     */
    public static void reset() {
        pendingFrame = null;
        reloadShaders();
        active = false;
        waitingForBurstTicks = 0;
    }

    public static void reloadShaders() {
        if (postProcessor != null) {
            postProcessor.close();
            postProcessor = null;
        }
        if (novaProcessor != null) {
            novaProcessor.close();
            novaProcessor = null;
        }
    }

    /**
     * Ceiling division by the configured downsample factor, never below 1. With a divisor of 4, a
     * width of 1920 gives 480 and a width of 1921 gives 481.
     */
    public static int bloomDimension(int fullSize) {
        int divisor = SyneNorConfig.CLIENT.bloomDownsample;
        return Math.max(1, (fullSize + divisor - 1) / divisor);
    }

    public static void onWorldRender(Matrix4f positionMatrix, Matrix4f projectionMatrix, float tickDelta) {
        // Frames are captured only when post effects are enabled and either an effect is running
        // or a sky rift exists, so renderAfterWorld does nothing otherwise.
        if (!SyneNorConfig.CLIENT.postEffects || (!active && SupernovaAccretionRenderer.skyFrame(0.0f) == null)) {
            pendingFrame = null;
            return;
        }
        // Copies the matrices so that later changes to the caller's instances cannot alter this
        // frame.
        pendingFrame = new Frame(new Matrix4f(positionMatrix), new Matrix4f(projectionMatrix), tickDelta);
    }

    public static void renderAfterWorld() {
        // Takes the frame and clears the field before rendering, so a failure in rendering cannot
        // replay the same frame.
        Frame frame = pendingFrame;
        pendingFrame = null;
        if (frame == null) {
            return;
        }

        renderFrame(frame);
    }

    private static void renderFrame(Frame context) {
        // The first query only checks whether a sky rift exists. The second, with the real partial
        // tick, supplies the interpolated values used below.
        SupernovaAccretionRenderer.SkyFrame sky = SupernovaAccretionRenderer.skyFrame(0.0F);
        if (!active && sky == null) {
            return;
        }

        float tickDelta = context.tickDelta();
        sky = SupernovaAccretionRenderer.skyFrame(tickDelta);
        // Sky-only mode applies when a rift exists and no supernova or black hole is running. In
        // that mode the shader centres on the rift, and other impact types are ignored.
        boolean skyOnly = sky != null && (!active || fxType != ImpactFxPayload.TYPE_SUPERNOVA && fxType != ImpactFxPayload.TYPE_BLACK_HOLE);
        Vec3 renderCenter = skyOnly ? sky.center() : blastCenter;
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameRenderer.mainRenderTarget() == null) {
            return;
        }

        int fbWidth = client.getWindow().getWidth();
        int fbHeight = client.getWindow().getHeight();
        if (fbWidth <= 0 || fbHeight <= 0) {
            return;
        }

        boolean cosmic = skyOnly || active && (fxType == ImpactFxPayload.TYPE_SUPERNOVA || fxType == ImpactFxPayload.TYPE_BLACK_HOLE);
        // Cosmic frames use the "synenor_nova" chain and all others use "synenor_impact". Each is
        // built once and cached. On a build failure the partial chain is closed, the error is
        // logged and the effect is stopped.
        SyneNorPostChain processor = cosmic ? novaProcessor : postProcessor;
        if (processor == null) {
            try {
                processor = new SyneNorPostChain(cosmic ? "synenor_nova" : "synenor_impact");
                processor.resize(fbWidth, fbHeight);
                if (cosmic) novaProcessor = processor; else postProcessor = processor;
            } catch (Exception e) {
                if (processor != null) {
                    processor.close();
                }
                if (cosmic) novaProcessor = null; else postProcessor = null;
                SyneNorMod.LOGGER.error("Failed to initialize God Wand PostEffectProcessor", e);
                active = false;
                return;
            }
        }

        // Progress is interpolated by the partial tick. With maxTicks 20, currentTick 20 and
        // tickDelta 0.5, it is 1 − 19.5/20 = 0.025.
        float progress = Mth.clamp(1.0F - (currentTick - tickDelta) / Math.max(1, maxTicks), 0.0F, 1.0F);
        // Impact intensity fades linearly to 25% of the base at full progress. Several cases below
        // overwrite it.
        float impactIntensity = active && !skyOnly ? baseIntensity * (1.0F - progress * 0.75F) : 0.0F;
        float impactFrame = 0.0F;
        float impactMode = 0.0F;
        float shockwaveRadius = 0.0F;
        float distortionPower = 0.0F;
        float chromaticAmount = 0.0F;
        float zoomBlur = 0.0F;
        float retinaBurn = 0.0F;
        float coreRadius = 0.0F;
        float lensingPower = 0.0f;
        // Taking the milliseconds modulo 10,000,000 before converting keeps the time within about
        // 10,000 seconds, so float precision does not degrade.
        float gTime = (float) ((System.currentTimeMillis() % 10000000L) / 1000.0);

        // Whole ticks elapsed since the trigger, starting at 0 on the first frame, used to index
        // the per-tick tables below.
        int tickIdx = Math.max(0, maxTicks - currentTick);
        if (active && !skyOnly) {
            switch (fxType) {
                case ImpactFxPayload.TYPE_DETONATION -> { // Singularity (Pull + Quick Push)
                    // For 12 ticks, the impact frame fades from 1 while the mode steps through the
                    // table, three ticks per value.
                    if (tickIdx < 12) {
                        impactFrame = 1.0f - (tickIdx / 12.0f);
                        int[] detModes = {3, 3, 3, 2, 2, 2, 0, 0, 0, 33, 33, 33};
                        impactMode = detModes[tickIdx];
                    }
                    // The shockwave spans 22 ticks. Its radius follows a 0.65 power curve, and its
                    // distortion rises and falls with sin(πt).
                    if (tickIdx < 22) {
                        float shockProg = tickIdx / 22.0f;
                        shockwaveRadius = (float) Math.pow(shockProg, 0.65) * 1.55f;
                        float distCurve = (float) Math.sin(shockProg * Math.PI);
                        distortionPower = 0.052f * baseIntensity * distCurve;
                        chromaticAmount = 0.028f * baseIntensity * (1.0f - shockProg);
                        zoomBlur = 0.07f * baseIntensity * (1.0f - shockProg);
                        retinaBurn = Math.max(0.0f, 0.75f * baseIntensity * (1.0f - shockProg * 1.3f));
                    } else {
                        shockwaveRadius = 0f;
                        distortionPower = 0f;
                        zoomBlur = 0f;
                    }
                    coreRadius = singularityRadius(progress);
                    lensingPower = 0.12f;
                }
                case ImpactFxPayload.TYPE_IMPLOSION -> { // Pull, then slam
                    // The first 30% of progress pulls inward, using negative distortion and zoom
                    // with a shrinking ring. The rest is remapped to 0–1, so at progress 0.51
                    // slamProg is 0.3.
                    if (progress < 0.3f) { // Pre-impact: inward pull
                        float suckCurve = progress / 0.3f;
                        distortionPower = -0.042f * baseIntensity * suckCurve;
                        shockwaveRadius = 0.7f * (1.0f - suckCurve);
                        zoomBlur = -0.052f * baseIntensity * suckCurve;
                        impactMode = 4.0f;
                        coreRadius = suckCurve * 1.50f;
                        lensingPower = 1.6f * suckCurve;
                    } else { // Collision Shockwave
                        float slamProg = (progress - 0.3f) / 0.7f;
                        if (slamProg < 0.3f) {
                            impactFrame = 1.0f - (slamProg / 0.3f);
                            // During the slam flash, the mode alternates between 3 and 2 on every
                            // elapsed tick.
                            impactMode = (tickIdx % 2 == 0) ? 3.0f : 2.0f;
                        }
                        shockwaveRadius = slamProg * 1.45f;
                        distortionPower = 0.052f * baseIntensity * (1.0f - slamProg);
                        zoomBlur = 0.048f * baseIntensity * (1.0f - slamProg);
                        retinaBurn = Math.max(0.0f, 0.45f * baseIntensity * (1.0f - slamProg * 1.5f));
                        coreRadius = Math.max(0.0f, (1.0f - slamProg) * 1.50f);
                        lensingPower = Math.max(0.0f, 2.2f * (1.0f - slamProg));
                    }
                    chromaticAmount = 0.030f * baseIntensity * (1.0f - progress);
                }
                case ImpactFxPayload.TYPE_COLLAPSE -> { // Shockwave (Wide Impact Front)
                    impactFrame = 0.0F;
                    shockwaveRadius = progress * 1.10F;
                    distortionPower = 0.0F;
                    chromaticAmount = 0.0F;
                    zoomBlur = 0.0F;
                    coreRadius = 0.0F;
                    lensingPower = 0.0F;
                }
                case ImpactFxPayload.TYPE_SUPERNOVA -> { // Supernova: growing core and aftermath.
                    impactFrame = 0.0F;
                    shockwaveRadius = 0.0F;
                    distortionPower = 0.0F;
                    // Progress × maxTicks is the elapsed ticks, and dividing by 240 puts the
                    // supernova curves on a fixed 240-tick timeline regardless of duration. For
                    // example, maxTicks 120 at progress 0.5 gives 60/240 = 0.25.
                    float aftermath = supernovaAftermath((progress * maxTicks) / 240.0F);
                    chromaticAmount = 0.006F * baseIntensity * aftermath * (1.0F - progress);
                    zoomBlur = 0.0F;
                    retinaBurn = 0.0F;
                    coreRadius = supernovaRadius((progress * maxTicks) / 240.0F);
                    lensingPower = 0.0F;
                    impactIntensity = baseIntensity * (float) Math.pow(1.0f - progress, 1.45);
                }
                case ImpactFxPayload.TYPE_BLACK_HOLE -> { // Black hole collapse: gravitational lensing, then a closing wave.
                    impactIntensity = 1f;
                    coreRadius = blackHoleRadius(progress);
                    // Lensing grows from 0.4 to 3.6 over progress but is scaled down while the
                    // core radius is below 2.
                    lensingPower = Mth.lerp(progress, 0.4F, 3.6F)
                            * Mth.clamp(coreRadius / 2f, 0f, 1f);
                    // The closing wave plays only in the final stretch of progress. waveProgress
                    // maps that stretch to 0–1 and fades with sin(πt).
                    if (progress >= 0.9705882f) {
                        float waveProgress = (progress - 0.9705882f) / 0.029411765f;
                        shockwaveRadius = (float) Math.pow(waveProgress, 0.65) * 1.55f;
                        float waveFade = (float) Math.sin(waveProgress * Math.PI);
                        distortionPower = 0.045f * waveFade;
                        chromaticAmount = 0.020f * waveFade;
                        zoomBlur = 0.032f * waveFade;
                    } else {
                        shockwaveRadius = 0f;
                        distortionPower = 0f;
                        zoomBlur = 0f;
                    }
                }
                case ImpactFxPayload.TYPE_SEISMIC_SLAM -> { // Slam
                    if (tickIdx < 12) {
                        impactFrame = 1.0f - (tickIdx / 12.0f);
                        int[] slamModes = {3, 3, 3, 2, 2, 2, 0, 0, 0, 33, 33, 33};
                        impactMode = slamModes[tickIdx];
                    } else {
                        impactFrame = 0f;
                    }
                    // The ring expands with a 0.45 power, so it moves fast early and then eases
                    // off.
                    shockwaveRadius = (float) Math.pow(progress, 0.45) * 1.60f;
                    distortionPower = 0.0f;
                    chromaticAmount = 0.025f * baseIntensity * (1.0f - progress);
                    zoomBlur = 0.0f;
                    retinaBurn = 0.0f;
                    coreRadius = 0f;
                    lensingPower = 0f;
                }
                case ImpactFxPayload.TYPE_GRAVITY_CORE -> { // Pulsing charge bloom
                    // The core reaches full size at 12% progress, and baseIntensity above 1.1 no
                    // longer enlarges it.
                    float grow = Math.min(1.0F, progress / 0.12F);
                    coreRadius = 0.52F * grow * Math.min(1.1F, baseIntensity);
                    lensingPower = 0f;
                    distortionPower = 0f; zoomBlur = 0f; // keep the charge calm
                    // Intensity pulses between 1.35 and 1.85 with wall-clock time at 12 radians
                    // per second.
                    impactIntensity = 1.6f + (float) (Math.sin(gTime * 12.0) * 0.25);
                }
                case ImpactFxPayload.TYPE_REASSEMBLY -> { // Recall: shrinks the core left by a previous effect at the same spot.
                    // A faint flash over the first 4 ticks alternates between mode 33 and mode 0.
                    if (tickIdx < 4) {
                        impactFrame = 0.22f * (1.0f - tickIdx / 4.0f);
                        impactMode = tickIdx % 2 == 0 ? 33f : 0f;
                    } else {
                        impactFrame = 0f;
                    }
                    float flash = (1f - progress) * baseIntensity;
                    retinaBurn = flash * 0.18f;
                    chromaticAmount = flash * 0.006f;
                    zoomBlur = 0f;
                    distortionPower = 0f;
                    shockwaveRadius = 0f;
                    coreRadius = singularityRecallRadius(recallCoreStart, progress);
                    lensingPower = 0f;
                }
            }
        }

        // The centre is made camera-relative before the matrices are applied.
        Vec3 camPos = client.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.pos;
        Vector4f clip = new Vector4f((float) (renderCenter.x - camPos.x),
                (float) (renderCenter.y - camPos.y),
                (float) (renderCenter.z - camPos.z), 1.0F);
        // JOML's Vector4f.mul(Matrix4f) left-multiplies, so the view matrix is applied first and
        // then the projection.
        clip.mul(context.positionMatrix()).mul(context.projectionMatrix());

        // Perspective divide mapped into 0–1 screen coordinates. Points on or behind the camera
        // plane fall back to the screen centre.
        float centerX = clip.w > 0.001F ? clip.x / clip.w * 0.5F + 0.5F : 0.5F;
        float centerY = clip.w > 0.001F ? clip.y / clip.w * 0.5F + 0.5F : 0.5F;
        float aspect = (float) fbWidth / (float) fbHeight;

        Matrix4f invProj = new Matrix4f(context.projectionMatrix()).invert();
        Matrix4f invView = new Matrix4f(context.positionMatrix()).invert();

        processor.setUniform("InvProjMat", invProj);
        processor.setUniform("InvViewMat", invView);
        processor.setUniform("CameraPos", (float) camPos.x, (float) camPos.y, (float) camPos.z);
        processor.setUniform("BlastCenter", (float) renderCenter.x, (float) renderCenter.y, (float) renderCenter.z);
        Vec3 skyCenter = sky != null ? sky.center() : renderCenter;
        processor.setUniform("SkyRiftCenter", (float) skyCenter.x, (float) skyCenter.y, (float) skyCenter.z);
        processor.setUniform("BloomStrength", new float[]{SyneNorConfig.CLIENT.bloomStrength});
        // The bloom burst is only used for the supernova. It fades over the first 28 elapsed ticks
        // and is off when the centre is behind the camera.
        processor.setUniform("BloomBurst", new float[]{fxType == ImpactFxPayload.TYPE_SUPERNOVA && clip.w > 0.001F
                ? Math.max(0.0f, 1.0f - (progress * maxTicks) / 28.0f) : 0.0f});
        processor.setUniform("ImpactIntensity", new float[]{impactIntensity});
        processor.setUniform("ImpactFrame", new float[]{SyneNorConfig.CLIENT.impactFrames ? impactFrame : 0.0F});
        processor.setUniform("ImpactMode", new float[]{impactMode});
        processor.setUniform("ShockwaveRadius", new float[]{shockwaveRadius});
        processor.setUniform("DistortionPower", new float[]{distortionPower});
        processor.setUniform("ChromaticAmount", new float[]{chromaticAmount});
        processor.setUniform("ZoomBlur", new float[]{zoomBlur});
        processor.setUniform("RetinaBurn", new float[]{retinaBurn});
        processor.setUniform("CenterX", new float[]{centerX});
        processor.setUniform("CenterY", new float[]{centerY});
        processor.setUniform("Aspect", new float[]{aspect});
        processor.setUniform("GTime", new float[]{gTime});
        processor.setUniform("CoreRadius", new float[]{coreRadius});
        processor.setUniform("LensingPower", new float[]{lensingPower});
        // Sends 9 for sky-only frames, otherwise the active effect type.
        processor.setUniform("FxType", new float[]{skyOnly ? 9f : active ? fxType : -1f});
        // For type 4, progress is scaled by 340 and the span from 250 to 340 is mapped to 0–1.
        // Progress 0.85 gives 289, and (289 − 250)/90 ≈ 0.43.
        processor.setUniform("CollapseProgress", new float[]{fxType == ImpactFxPayload.TYPE_BLACK_HOLE
                ? Mth.clamp((progress * 340f - 250f) / 90f, 0f, 1f) : 0f});
        processor.setUniform("SkyRiftAge", new float[]{sky != null ? sky.time() : -1f});
        processor.setUniform("SkyRiftScale", new float[]{sky != null ? sky.scale() : 0f});
        processor.setUniform("SkyRiftCollapse", new float[]{sky != null ? sky.collapse() : 0f});
        processor.setUniform("SkyBlackout", new float[]{sky != null && SyneNorConfig.CLIENT.skyBlackout
                ? SupernovaSequence.skyBlackout(sky.time() - 140f) : 0f});
        processor.setUniform("RiftPulseRadius", new float[]{sky != null ? sky.pulseRadius() : 0f});
        processor.setUniform("RiftPulseStrength", new float[]{sky != null ? sky.pulseStrength() : 0f});
        // Nova values use the same 240-tick timeline as case 3 and are zero outside supernova
        // frames.
        processor.setUniform("NovaProgress", new float[]{skyOnly || fxType != ImpactFxPayload.TYPE_SUPERNOVA ? 0f
                : (progress * maxTicks) / 240f});
        processor.setUniform("NovaAftermath", new float[]{skyOnly || fxType != ImpactFxPayload.TYPE_SUPERNOVA ? 0f
                : supernovaAftermath((progress * maxTicks) / 240.0F)});

        try {
            // The chain is resized every frame so it follows window changes. A failure closes both
            // chains, so the next frame rebuilds them, and it also stops the effect.
            processor.resize(fbWidth, fbHeight);
            processor.process();
        } catch (Exception error) {
            SyneNorMod.LOGGER.error("God Wand post processing failed", error);
            reloadShaders();
            active = false;
        }
    }
}
