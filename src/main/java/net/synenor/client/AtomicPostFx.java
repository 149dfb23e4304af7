/*
 * Runs a full-screen post-processing pass for the atomic blast, the Fuga effect and the purple
 * blast. capture is called with the frame's matrices and stores copies only when one of the three
 * renderers reports an active frame. renderAfterWorld consumes that capture once and picks one
 * source, atomic before Fuga before purple. It then projects the effect centre to screen space,
 * fills the chain's uniforms and processes it. Any error latches failed, which disables the pass
 * until reload clears it; shader-pack checks use reflection lookups that are cached after the
 * first attempt.
 */
package net.synenor.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.synenor.SyneNorMod;
import net.synenor.client.postfx.SyneNorPostChain;
import net.synenor.config.SyneNorConfig;
import net.synenor.skill.AtomicSequence;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class AtomicPostFx {
    /**
     * Holds copies made in capture, so later changes to the matrices the caller passed do not
     * reach the render pass.
     */
    private record Frame(Matrix4f view, Matrix4f projection, float delta) {}
    /**
     * Set by capture and cleared by renderAfterWorld before use, so each capture drives at most
     * one pass.
     */
    private static Frame pending;
    private static SyneNorPostChain chain;
    /**
     * Size and bloom downsample the chain was last resized for; zero forces a resize on first use.
     */
    private static int width, height, downsample;
    /**
     * Once set, capture still runs but renderAfterWorld and prewarm do nothing; only reload clears
     * it.
     */
    private static boolean failed;
    private static Field irisShadowActive;
    /**
     * Each checked flag ensures its reflection lookup is tried once; a failed lookup leaves the
     * matching handle null for good.
     */
    private static boolean irisShadowChecked;
    private static Method irisInUse;
    private static Object iris;
    private static boolean irisChecked;
    private static Method optifineIsShaders;
    private static boolean optifineChecked;

    public static void capture(Matrix4f view, Matrix4f projection, float delta) {
        // Stays null when post effects are off or no renderer has a frame for this delta, so
        // renderAfterWorld returns early.
        pending = SyneNorConfig.CLIENT.postEffects
                && (AtomicRenderer.nearestFrame(delta) != null
                || FugaRenderer.shaderFrame(delta) != null
                || BlueRedRenderer.purpleWorld(delta) != null)
                ? new Frame(new Matrix4f(view), new Matrix4f(projection), delta) : null;
    }

    public static boolean available() {
        // Stricter than enabled, because it also needs the chain to exist already.
        return SyneNorConfig.CLIENT.postEffects && chain != null && !failed;
    }

    public static void reset() {
        // Unlike reload, this also drops any capture still waiting to be rendered.
        reload();
        pending = null;
    }

    public static void reload() {
        if (chain != null) chain.close();
        chain = null;
        failed = false;
        // Zeroing these makes the next chain resize on its first render even if the window size is
        // unchanged.
        downsample = width = height = 0;
        // GatePostFx is closed alongside, so one reload tears down both passes.
        GatePostFx.close();
    }
    public static boolean enabled() {
        return SyneNorConfig.CLIENT.postEffects && !failed;
    }

    /** Looks up Iris' shadow-pass flag by reflection, trying both known package names once. */
    public static boolean inShadowPass() {
        if (!irisShadowChecked) {
            // The flag is set before the loop, so missing classes are not searched for again on
            // later calls.
            irisShadowChecked = true;
            for (String cls : new String[] {
                    "net.irisshaders.iris.shadows.ShadowRenderer",
                    "net.coderbot.iris.shadows.ShadowRenderer"}) {
                try {
                    irisShadowActive = Class.forName(cls).getField("ACTIVE");
                    break;
                } catch (ReflectiveOperationException | LinkageError ignored) {
                }
            }
        }
        if (irisShadowActive == null) return false;
        try {
            return irisShadowActive.getBoolean(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // If reading the field throws, the handle is dropped, and every later call returns
            // false without using reflection.
            irisShadowActive = null;
            return false;
        }
    }

    static boolean shaderPackActive() {
        try {
            if (!irisChecked) {
                // Set first, so if the Iris API class is absent the exception is not repeated;
                // irisInUse stays null and the OptiFine check is used instead.
                irisChecked = true;
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                iris = api.getMethod("getInstance").invoke(null);
                irisInUse = api.getMethod("isShaderPackInUse");
            }
            if (irisInUse != null) return (Boolean) irisInUse.invoke(iris);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // If the call fails at any point, later calls fall through straight to the OptiFine
            // check.
            irisInUse = null;
        }
        return optifineShaders();
    }
    private static boolean optifineShaders() {
        try {
            if (!optifineChecked) {
                optifineChecked = true;
                optifineIsShaders = Class.forName("net.optifine.Config").getMethod("isShaders");
            }
            // The null check covers a lookup that failed on an earlier call.
            return optifineIsShaders != null && (Boolean) optifineIsShaders.invoke(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            optifineIsShaders = null;
            return false;
        }
    }
    private static void create(Minecraft client) throws Exception {
        chain = new SyneNorPostChain("synenor_atomic");
    }

    public static void prewarm() {
        Minecraft client = Minecraft.getInstance();
        // Does nothing when a chain already exists, after a failure, with post effects off, or
        // with no level loaded.
        if (chain != null || failed || !SyneNorConfig.CLIENT.postEffects || client.level == null) return;
        try {
            create(client);
        } catch (Exception error) {
            // A chain that cannot be created is logged once, and the flag then keeps
            // renderAfterWorld from trying again.
            failed = true;
            SyneNorMod.LOGGER.error(
                    "Atomic post effect disabled until resource reload; world geometry remains available",
                    error);
            return;
        }
        try {
            warm();
        } catch (Exception error) {
            SyneNorMod.LOGGER.warn("God Wand post effect warm-up skipped", error);
        }
    }

    private static void warm() {}

    /** Drives the atomic shader with a post-detonation timeline for the purple blast. */
    private static void purpleUniforms(double age, double distance,
                                       float centerX, float centerY, boolean onScreen) {
        // fx counts ticks after age 300, so at age 300 Age starts at 414 and climbs two per tick
        // until capped at 414 + 226 = 640 when fx reaches 113.
        double fx = age - 300.0;
        int end = 412;
        // Fade-out is linear from 1 at age 372 down to 0 at age 417, clamped outside that range.
        float out = (float) Math.max(0, Math.min(1, 1 - (age - (end - 40)) / 45));
        chain.setUniform("Age", new float[] {(float) (414
                + Math.min(fx * 2, 226))});
        chain.setUniform("SequenceEnd", new float[] {AtomicSequence.END});
        chain.setUniform("DetonationTick", new float[] {AtomicSequence.DETONATION});
        // These are set to zero on every purple pass, so none of the charge, beam or impact terms
        // are active in this timeline.
        for (String zero : new String[] {"ChargeProgress", "ReleaseFlash", "Compression",
                "Cut", "HoloRadius", "BeamRadius", "BeamHeight", "ImpactPulse"}) {
            chain.setUniform(zero, new float[] {0});
        }
        chain.setUniform("FxFade", new float[] {out});
        chain.setUniform("BeamDepth", new float[] {AtomicSequence.BEAM_DEPTH});
        chain.setUniform("BlastPulse", new float[] {1});
        // Eases out over 60 ticks up to 200; at fx = 30, t = 0.5 gives 200 × (1 − 0.25) = 150.
        chain.setUniform("ShockRadius", new float[] {(float)(200 *
                (1 - Math.pow(1 - Math.max(0, Math.min(1, fx / 60)), 2)))});
        chain.setUniform("ObserverGain", new float[] {
                AtomicRenderer.distanceGain(distance)});
        chain.setUniform("ImpactFrames", new float[] {
                SyneNorConfig.CLIENT.impactFrames ? 1 : 0});
        chain.setUniform("Darken", new float[] {
                SyneNorConfig.CLIENT.skyBlackout ? 1 : 0});
        // -10 puts the centre far outside the 0..1 screen range when the blast is behind the
        // camera.
        chain.setUniform("CenterX", new float[] {onScreen ? centerX : -10});
        chain.setUniform("CenterY", new float[] {centerY});
        chain.setUniform("BloomStrength", new float[] {SyneNorConfig.CLIENT.bloomStrength * .6f});
        // Decays linearly over 24 ticks, for example 0.5 at fx = 12, and is zero when off screen.
        chain.setUniform("BloomBurst", new float[] {onScreen
                ? (float) Math.max(0, 1 - fx / 24) : 0});
    }

    public static void renderAfterWorld() {
        // These flushes run on every call, even when no post pass follows.
        FugaRenderer.flushDeferred(); SilentGateRenderer.flushDeferred();
        SwordRainRenderer.flushPostFx(); BlockDominionRenderer.flushDeferred(); BlueRedRenderer.flushPostFx();
        Frame context = pending;
        // Cleared before any early return, so a stale capture is never replayed on a later frame.
        pending = null;
        if (context == null || failed) return;
        AtomicRenderer.Frame atomic = AtomicRenderer.nearestFrame(context.delta);
        FugaRenderer.Frame fuga = FugaRenderer.shaderFrame(context.delta);
        // Purple is only queried when neither atomic nor Fuga is active, which sets the order
        // atomic, then Fuga, then purple.
        double[] purple = atomic == null && fuga == null
                ? BlueRedRenderer.purpleWorld(context.delta) : null;
        Minecraft client = Minecraft.getInstance();
        if ((atomic == null && fuga == null && purple == null) || client.level == null) return;
        // A Fuga charge that is still in its first 4 ticks gets no post pass.
        if (atomic == null && fuga != null && fuga.phase() == 0 && fuga.age() < 4) return;
        Vec3 center = purple != null ? new Vec3(purple[0], purple[1], purple[2])
                : atomic != null ? atomic.center()
                : fuga.phase() == 1 ? fuga.arrowPosition() : fuga.center();
        // rise holds the Fuga hit-stop value only in phase 1 with no atomic frame; otherwise it is
        // -1, which turns off the lift and the aim override below.
        double rise = atomic == null && fuga != null && fuga.phase() == 1
                ? FugaRenderer.hitStop(fuga.casterId(), context.delta) : -1;
        if (rise >= 0) {
            // Lifts the centre by 3 blocks plus 110 × smooth(rise, 0, 1).
            center = center.add(0, 6.0F + 110.0F * FugaCinematic.smooth(rise, 0, 1)
                    - 3.0F, 0);
        }
        if (atomic == null && fuga != null && fuga.phase() == 0) {
            // During the charge the centre starts at the caster's hand, is pushed along the
            // origin-to-target direction by up to 1.6 × the smoothed age term, and is then lowered
            // 2 blocks.
            Vec3 d = fuga.target().subtract(fuga.origin()).normalize();
            center = FugaRenderer.chargeHand(fuga, fuga.origin(), false)
                    .add(d.scale(FugaCinematic.smooth(fuga.age(), 144, 190) * 1.6))
                    .subtract(0, 2.0, 0);
            // While the ribbon volume is positive, the centre is instead the midpoint of the two
            // chargeHand positions.
            if (FugaRenderer.ribbonVolume(fuga.age()) > 0) {
                center = FugaRenderer.chargeHand(fuga, fuga.origin(), true)
                        .lerp(FugaRenderer.chargeHand(fuga, fuga.origin(), false), .5)
                        .subtract(0, 2.0, 0);
            }
        }
        int w = client.getWindow().getWidth(), h = client.getWindow().getHeight();
        // A zero-sized window, such as a minimized one, cannot be resized into, so the pass is
        // skipped.
        if (w <= 0 || h <= 0) return;
        try {
            // Created lazily; a creation error lands in the catch below and disables the pass.
            if (chain == null) create(client);
            // Resizes only when the window size or the bloom downsample setting changes.
            if (w != width || h != height
                    || downsample != SyneNorConfig.CLIENT.bloomDownsample) {
                chain.resize(w, h);
                width = w;
                height = h;
                downsample = SyneNorConfig.CLIENT.bloomDownsample;
            }
            Vec3 camera = client.gameRenderer.gameRenderState()
                    .levelRenderState.cameraRenderState.pos;
            // The position is taken relative to the camera and raised 2 blocks, then transformed
            // as projection × view × v.
            Vector4f clip = new Vector4f(
                    (float)(center.x - camera.x),
                    (float)(center.y + 2.0 - camera.y),
                    (float)(center.z - camera.z), 1).mul(context.view).mul(context.projection);
            // Clip x/w maps from −1..1 to 0..1; when w ≤ 0.001 the point is at or behind the
            // camera, so the screen centre 0.5 is used.
            float centerX = clip.w > .001f ? clip.x / clip.w * .5f + .5f : .5f;
            float centerY = clip.w > .001f ? clip.y / clip.w * .5f + .5f : .5f;
            Matrix4f inverseProjection = new Matrix4f(context.projection).invert();
            Matrix4f inverseView = new Matrix4f(context.view).invert();
            chain.setUniform("InvProjMat", inverseProjection);
            chain.setUniform("InvViewMat", inverseView);
            chain.setUniform("CameraPos", (float) camera.x, (float) camera.y, (float) camera.z);
            chain.setUniform("BlastCenter", (float) center.x, (float) center.y, (float) center.z);
            // -1 marks a pass that is not driven by Fuga.
            chain.setUniform("FugaPhase", new float[] {atomic == null && fuga != null
                    ? (float) fuga.phase() : -1});
            // DepthTrust is 0 while a shader pack is active and 1 otherwise.
            chain.setUniform("DepthTrust", new float[] {shaderPackActive() ? 0 : 1});

            if (purple != null) {
                // Distance falls back to 0 when there is no player; the on-screen test here is
                // clip.w > 0.
                purpleUniforms(purple[3], client.player == null ? 0
                        : client.player.position().distanceTo(center), centerX, centerY,
                        clip.w > 0);
            } else if (atomic == null) {
                Vec3 aim = FugaRenderer.shaderAxis(fuga);
                if (rise >= 0) {
                    // During hit stop the axis is flattened, scaled to 0.3 and tilted up; for
                    // example, (1,0,0) becomes about (0.287, 0.958, 0).
                    aim = new Vec3(aim.x, 0, aim.z).normalize().scale(.3).add(0, 1, 0).normalize();
                }
                chain.setUniform("FugaDirX", new float[] {(float) aim.x});
                chain.setUniform("FugaDirY", new float[] {(float) aim.y});
                chain.setUniform("FugaDirZ", new float[] {(float) aim.z});
                // During hit stop Age is 12 + 8 × rise, for example 16 at rise 0.5; otherwise it
                // is the Fuga age.
                chain.setUniform("Age", new float[] {
                        (float) (rise >= 0 ? 12 + 8 * rise : fuga.age())});
                chain.setUniform("BloomStrength",
                        new float[] {SyneNorConfig.CLIENT.bloomStrength * .8f});
                chain.setUniform("BloomBurst", new float[] {0});
                chain.setUniform("ImpactFrames", new float[] {
                        SyneNorConfig.CLIENT.impactFrames ? 1 : 0});
                // The gain and the impact cut apply only when the local player is the caster.
                boolean own = client.player != null && fuga.casterId() == client.player.getId();
                chain.setUniform("ObserverGain", new float[] {own ? 1 : 0});
                chain.setUniform("Cut", new float[] {
                        own ? FugaRenderer.impactBeat(fuga.casterId(), context.delta) : 0});
                chain.setUniform("CenterX", new float[] {clip.w > .001f ? centerX : -10});
                chain.setUniform("CenterY", new float[] {centerY});
            } else {
                chain.setUniform("Age", new float[] {atomic.age()});
                chain.setUniform("SequenceEnd", new float[] {AtomicSequence.END});
                chain.setUniform("DetonationTick", new float[] {AtomicSequence.DETONATION});
                chain.setUniform("ReleaseFlash", new float[] {
                        AtomicSequence.releaseFlash(atomic.age())});
                chain.setUniform("Compression", new float[] {
                        AtomicSequence.compression(atomic.age())});
                chain.setUniform("FxFade", new float[] {
                        AtomicSequence.visibility(atomic.age())});
                chain.setUniform("Cut", new float[] {AtomicSequence.blackout(atomic.age())});
                chain.setUniform("HoloRadius", new float[] {
                        AtomicSequence.holoRadius(atomic.age())});
                chain.setUniform("BeamRadius", new float[] {
                        AtomicSequence.beamRadius(atomic.age())});
                chain.setUniform("BeamHeight", new float[] {
                        AtomicSequence.beamHeight(atomic.age())});
                chain.setUniform("BeamDepth", new float[] {AtomicSequence.BEAM_DEPTH});
                // With impact frames turned off, the pulse is held at 1.
                chain.setUniform("BlastPulse", new float[] {
                        SyneNorConfig.CLIENT.impactFrames
                                ? AtomicSequence.blastPulse(atomic.age()) : 1});
                chain.setUniform("ShockRadius", new float[] {
                        AtomicSequence.shockRadius(atomic.age())});
                chain.setUniform("ObserverGain", new float[] {
                        AtomicRenderer.distanceGain(
                                client.player.position().distanceTo(atomic.center()))});
                chain.setUniform("ImpactPulse",
                        new float[] {AtomicSequence.impact(atomic.age()) ? 1 : 0});
                chain.setUniform("ImpactFrames", new float[] {
                        SyneNorConfig.CLIENT.impactFrames ? 1 : 0});
                chain.setUniform("Darken", new float[] {
                        SyneNorConfig.CLIENT.skyBlackout ? 1 : 0});
                chain.setUniform("CenterX", new float[] {centerX});
                chain.setUniform("CenterY", new float[] {centerY});
                chain.setUniform("BloomStrength",
                        new float[] {SyneNorConfig.CLIENT.bloomStrength});
                // Starts at age 414 and decays over 24 ticks, for example 0.5 at age 426; it is
                // zero when the point is behind the camera.
                chain.setUniform("BloomBurst", new float[] {
                        atomic.age() >= AtomicSequence.DETONATION && clip.w > 0
                                ? Math.max(0, 1 - (atomic.age() - AtomicSequence.DETONATION) / 24) : 0});
            }
            // Runs only after every uniform for the chosen source has been set.
            chain.process();
        } catch (Exception error) {
            // Any error disables the pass and closes the chain, so nothing runs again until
            // reload.
            failed = true;
            SyneNorMod.LOGGER.error(
                    "Atomic post effect disabled until resource reload; world geometry remains available",
                    error);
            if (chain != null) {
                chain.close();
                chain = null;
            }
        }
    }
}
