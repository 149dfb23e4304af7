/*
 * Drives the local player's view through the atomic cutscene. Each client tick recomputes a shared
 * environment gain, decides when movement is released, sends the server one skip payload per cast
 * and polls two keys to skip. Render hooks read the same frame from AtomicRenderer to build a
 * camera pose, field of view, shake and HUD overlay, mostly gated by active(). The static skip and
 * release flags persist across frames until reset() or onCastStart() clears them, so without
 * onCastStart() an earlier skip would keep suppressing the next cast.
 */
package net.synenor.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.synenor.config.SyneNorConfig;
import net.synenor.network.AtomicSkipPayload;
import net.synenor.platform.Services;
import net.synenor.skill.AtomicSequence;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side camera, overlay and skip handling for the atomic cutscene.
 */
public final class AtomicCinematic {
    private static final Identifier TITLE_FONT = Identifier.fromNamespaceAndPath("synenor", "atomic_title");
    /**
     * skipped hides the cutscene, movementReleased frees movement, and movementReleaseSent makes
     * the server payload go out only once per cast.
     */
    private static boolean skipped, movementReleased, movementReleaseSent;
    /**
     * Written by tick and read through environmentGain(); volatile so any reading thread sees the
     * latest value, and 1 means no attenuation.
     */
    private static volatile float environmentGain = 1f;

    /**
     * True while the local cast's age is inside the sequence's locked window, unless the player is
     * dead or spectating or movement was already released; unlike active() it ignores the config
     * toggle, open screens and window focus.
     */
    public static boolean movementLocked() {
        Minecraft client = Minecraft.getInstance();
        AtomicRenderer.Frame frame = AtomicRenderer.localFrame(0);
        return frame != null && client.player.isAlive() && !client.player.isSpectator()
                && !movementReleased && AtomicSequence.movementLocked(frame.age());
    }

    /**
     * Losing focus or opening a screen hides the cutscene without setting skipped, so it comes
     * back once the window is focused and the screen is closed.
     */
    public static boolean active() {
        Minecraft client = Minecraft.getInstance();
        AtomicRenderer.Frame frame = AtomicRenderer.localFrame(0);
        return frame != null && SyneNorConfig.CLIENT.atomicCutscene && client.player.isAlive()
                && !client.player.isSpectator() && !skipped && client.gui.screen() == null
                && client.isWindowActive();
    }

    public static void tick(Minecraft client) {
        AtomicRenderer.Frame any = AtomicRenderer.nearestFrame(0);
        // Reset every tick so the gain returns to 1 as soon as no frame is in the 388 to 414
        // window.
        environmentGain = 1f;
        if (any != null && any.age() >= 388.0F
                && any.age() < AtomicSequence.DETONATION) {
            float gain = AtomicRenderer.distanceGain(
                    client.player.position().distanceTo(any.center()));
            float impact = AtomicSequence.phase(any.age(), 392.0, 402.0);
            // When both distance gain and impact phase are 1 the gain drops to 0.02; if either is
            // 0 it stays at 1.
            environmentGain = 1f - 0.98f * gain * impact;
        }
        AtomicRenderer.Frame frame = AtomicRenderer.localFrame(0);
        if (frame == null) return;
        // Movement is freed only from age 414 on, even if the player skipped or disabled the
        // cutscene earlier, so the lock still holds until then.
        if ((skipped || !SyneNorConfig.CLIENT.atomicCutscene)
                && frame.age() >= AtomicSequence.DETONATION) {
            movementReleased = true;
        }
        if (movementReleased && !movementReleaseSent) {
            // The cast start time tells the server which cast the release belongs to.
            Services.NETWORK.sendToServer(new AtomicSkipPayload(frame.startedAt()));
            movementReleaseSent = true;
        }
        // Skip keys are ignored while unfocused or behind a screen, but the release and payload
        // steps above still run.
        if (!client.isWindowActive() || client.gui.screen() != null) return;

        // Polled every tick, so a held key calls skip() repeatedly, which only sets the same flags
        // again.
        if (InputConstants.isKeyDown(InputConstants.KEY_ESCAPE) || InputConstants.isKeyDown(InputConstants.KEY_F5)) {
            skip();
        }
    }

    /**
     * Unlike onCastStart, this also restores the environment gain to 1.
     */
    public static void reset() {
        skipped = false;
        movementReleased = false;
        movementReleaseSent = false;
        wideStarted = Long.MIN_VALUE;
        environmentGain = 1f;
    }

    /**
     * A skip must not carry into the next atomic cast.
     */
    public static void onCastStart() {
        skipped = false;
        movementReleased = false;
        movementReleaseSent = false;
        // Long.MIN_VALUE serves as no cached cast, so the wide-shot probe runs again for the next
        // cast.
        wideStarted = Long.MIN_VALUE;
    }

    /**
     * Hides the cutscene at once but frees movement only if the cast is already past age 414;
     * otherwise tick frees it when that age is reached.
     */
    public static void skip() {
        skipped = true;
        AtomicRenderer.Frame frame = AtomicRenderer.localFrame(0);
        if (frame != null && frame.age() >= AtomicSequence.DETONATION) {
            movementReleased = true;
        }
    }

    /**
     * World position plus yaw and pitch in degrees, as built by camera.
     */
    public record Pose(Vec3 position, float yaw, float pitch) {
    }

    /**
     * Wide shot angle and height, chosen once per cast start.
     */
    private static long wideStarted = Long.MIN_VALUE;
    /**
     * Yaw rotation in degrees taken from the candidate list in camera.
     */
    private static float wideAngle;
    /**
     * Camera height above the cast center, capped at 60.
     */
    private static double wideHeight;

    /**
     * Returns the cutscene camera pose, or null when the cutscene is not active.
     */
    public static Pose camera(float partial, Vec3 basePosition, float baseYaw, float basePitch) {
        // Returns null before reading any frame, so callers keep their normal camera.
        if (!active()) return null;
        Minecraft client = Minecraft.getInstance();
        AtomicRenderer.Frame frame = AtomicRenderer.localFrame(partial);
        AtomicSequence.Shot shot = AtomicSequence.shot(frame.age(), frame.yaw());
        // The wide shot covers ages 466 to 614.
        boolean wide = frame.age() >= 466.0F
                && frame.age() < 614.0F;
        Vec3 focus = frame.center().add(shot.focus());
        Vec3 offset = shot.offset();

        // Small idle drift while holding, faded out as the release begins.
        float idle = AtomicSequence.holdIdle(frame.waitTicks())
                * (1f - AtomicSequence.phase(frame.age(), 406.0, 410.0));
        offset = offset.add(idle * 2f, idle * 0.5, 0.0);
        // Only the horizontal part is clamped and the vertical part is kept; a horizontal offset
        // of 200 with a budget of 100 scales x and z by 0.5.
        double budget = AtomicSequence.cameraBudget(
                client.options.getEffectiveRenderDistance(), frame.age());
        if (offset.horizontalDistance() > budget) {
            double scale = budget / offset.horizontalDistance();
            offset = new Vec3(offset.x * scale, offset.y, offset.z * scale);
        }

        // Pull the camera in until the chunks around it are loaded.
        Vec3 position = frame.center().add(offset);
        int retreat = 0;
        // Each retreat keeps 80% of the horizontal offset, at most 12 times (down to about 0.069
        // of the start); if chunks are still missing, the last position is used anyway.
        while (retreat < 12 && !loadedNeighborhood(client, position)) {
            offset = new Vec3(offset.x * 0.8, offset.y, offset.z * 0.8);
            position = frame.center().add(offset);
            retreat++;
        }

        if (wide) {
            double horizontal = offset.horizontalDistance();
            // The probe runs only when a new cast reaches the wide window; later frames reuse the
            // cached angle and height.
            if (wideStarted != frame.startedAt()) {
                wideStarted = frame.startedAt();
                wideAngle = 0f;
                wideHeight = Double.POSITIVE_INFINITY;
                // Keeps the candidate needing the lowest height and stops at the first one within
                // the baseline, for example horizontal 148 gives a baseline of max(6, 30) = 30.
                for (int angle : new int[] {0, -30, 30, -60, 60, 180}) {
                    double clearance = wideClearance(client, frame, horizontal, angle);
                    if (clearance < wideHeight) {
                        wideHeight = clearance;
                        wideAngle = angle;
                    }
                    if (clearance <= Math.max(6.0, (horizontal - 98.0) * 0.6)) break;
                }
                // Also turns infinity, when every candidate hit unloaded chunks, into the 60 cap.
                wideHeight = Math.min(60.0, wideHeight);
            }
            offset = offset.yRot((float) Math.toRadians(wideAngle));
            // The height replaces the shot's vertical offset rather than adding to it.
            position = frame.center().add(offset.x, wideHeight, offset.z);
            // Uses the shot's fov when the config overrides fov, otherwise the player's fov
            // option, so wideFocus frames the target for the view actually in use.
            double fov = SyneNorConfig.CLIENT.cameraFov ? (double) shot.fov()
                    : client.options.fov().get().intValue();
            focus = frame.center().add(AtomicSequence.wideFocus(
                    position.subtract(frame.center()), fov));
        }
        Vec3 direction = focus.subtract(position);
        // Minecraft yaw is 0 facing +z, hence atan2(-x, z); pitch is positive when looking down,
        // hence the negation.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(
                Math.atan2(direction.y, Math.hypot(direction.x, direction.z)));

        // A blend of 0 keeps the cutscene pose and 1 gives the player's own camera; rotLerp takes
        // the short way round for yaw.
        float blend = AtomicSequence.returnBlend(frame.age());
        return new Pose(position.lerp(basePosition, blend),
                Mth.rotLerp(blend, yaw, baseYaw),
                Mth.lerp(blend, pitch, basePitch));
    }

    /**
     * Returns the lowest height above center that clears terrain along the chosen direction, or
     * infinity when a needed chunk is missing so that angle loses the comparison. Seven rays from
     * angle down to angle minus 6 degrees are each sampled at 8 points; the terrain rise is
     * divided by nearT, so a block top 3 above center at nearT 0.5 demands 6.
     */
    private static double wideClearance(Minecraft client, AtomicRenderer.Frame frame,
                                        double horizontal, int angle) {
        // The baseline falls between 6 and 60 and grows 0.6 per block beyond 98.
        double required = Math.min(60.0, Math.max(6.0, (horizontal - 98.0) * 0.6));
        Vec3 base = AtomicSequence.shot(466.0, frame.yaw()).offset();
        for (int offsetDegrees = 0; offsetDegrees >= -6; offsetDegrees--) {
            Vec3 direction = base.yRot((float) Math.toRadians(angle + offsetDegrees))
                    .scale(1.0 / base.horizontalDistance());
            Vec3 start = frame.center().add(direction.scale(horizontal));
            if (!loadedNeighborhood(client, start)) return Double.POSITIVE_INFINITY;
            for (int sample = 1; sample <= 8; sample++) {
                double nearT = sample / 8.0;
                // Samples spread over the stretch beyond 98 blocks and reach horizontal at nearT
                // 1; when horizontal is 98 or less, all samples sit at horizontal.
                double distance = Math.min(98.0, horizontal)
                        + Math.max(0.0, horizontal - 98.0) * nearT;
                Vec3 point = frame.center().add(direction.scale(distance));
                int x = Mth.floor(point.x);
                int z = Mth.floor(point.z);
                if (!client.level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                    return Double.POSITIVE_INFINITY;
                }
                int top = client.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                required = Math.max(required,
                        (top + 0.75 - frame.center().y) / nearT);
            }
        }
        return required;
    }

    /**
     * Probes the chunks under the four corners of a square 8 blocks out from the position on each
     * axis; any missing one fails the check.
     */
    private static boolean loadedNeighborhood(Minecraft client, Vec3 position) {
        for (int x : new int[] {-8, 8}) {
            for (int z : new int[] {-8, 8}) {
                if (!client.level.getChunkSource().hasChunk(
                        Mth.floor(position.x + x) >> 4,
                        Mth.floor(position.z + z) >> 4)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Blends the shot's field of view back to the vanilla one as the cutscene returns.
     */
    public static double fov(double baseFov, float partial) {
        // Returns the vanilla value untouched when the cutscene is hidden or the fov override is
        // off.
        if (!active() || !SyneNorConfig.CLIENT.cameraFov) return baseFov;
        AtomicRenderer.Frame frame = AtomicRenderer.localFrame(partial);
        return Mth.lerp(
                AtomicSequence.returnBlend(frame.age()),
                AtomicSequence.shot(frame.age(), frame.yaw()).fov(), baseFov);
    }

    /**
     * Distance-scaled environment attenuation around the release.
     */
    public static float environmentGain() {
        return environmentGain;
    }

    /**
     * Applies distance-scaled camera shake and the wide shot roll.
     */
    public static void applyShake(PoseStack matrices, float partial) {
        // Uses nearestFrame rather than the local frame, so the base shake applies even when
        // active() is false; only the pressure shake and the roll need active().
        AtomicRenderer.Frame frame = AtomicRenderer.nearestFrame(partial);
        Minecraft client = Minecraft.getInstance();
        if (frame == null || client.player == null) return;
        float gain = AtomicRenderer.distanceGain(
                client.player.position().distanceTo(frame.center()));
        float event = AtomicSequence.shake(frame.age());
        if (active() && frame.age() >= 466.0F
                && frame.age() < 614.0F) {
            Vec3 viewer = client.gameRenderer.mainCamera().position().subtract(frame.center());
            event += AtomicSequence.pressureShake(frame.age(), viewer.horizontalDistance());
        }
        // The cameraShake setting scales the whole amplitude, so 0 removes the jitter.
        event *= gain * SyneNorConfig.CLIENT.cameraShake;
        double age = frame.age();
        if (active() && age >= 466.0
                && age < 614.0) {
            // Progress runs from 0 to 1 over the 148-tick wide shot, so the roll peaks at 5
            // degrees around age 540.
            double progress = (age - 466.0) / 148.0;
            matrices.rotate(Axis.ZP.rotationDegrees(
                    (float) (5.0 * Math.sin(progress * Math.PI))));
        }
        // Each axis uses a different frequency, so the offsets drift out of phase instead of
        // moving together.
        matrices.translate(
                Math.sin(age * 1.71) * 0.055 * event,
                Math.cos(age * 2.13) * 0.09 * event,
                0.0);
        matrices.rotate(Axis.XP.rotationDegrees(
                (float) (Math.sin(age * 1.67) * 1.7 * event)));
        matrices.rotate(Axis.ZP.rotationDegrees(
                (float) (Math.sin(age * 2.23) * 1.1 * event)));
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker tracker) {
        AtomicRenderer.Frame frame = AtomicRenderer.localFrame(tracker.getGameTimeDeltaPartialTick(false));
        // Nothing is drawn without a local cast; while the cutscene is hidden only the release
        // hint remains.
        if (frame == null) return;
        if (!active()) {
            releaseHint(graphics, frame);
            return;
        }
        float age = frame.age();
        float bars = AtomicSequence.letterbox(age);
        int width = graphics.guiWidth(), height = graphics.guiHeight();
        int reveal = Math.round(255f * AtomicSequence.transitionOpacity(age));
        if (reveal > 0) {
            // Alpha goes into the top byte of the ARGB colour; an opacity of 0.5 gives 128.
            graphics.fill(0, 0, width, height, (reveal << 24) | 0x140923);
        }

        // Each letterbox bar reaches at most 10.5% of the screen height.
        int barHeight = Math.round(height * 0.105f * bars);
        graphics.fill(0, 0, width, barHeight, 0xff030109);
        graphics.fill(0, height - barHeight, width, height, 0xff030109);
        if (age < 100.0F) {
            graphics.text(Minecraft.getInstance().font, Component.translatable("gui.synenor.atomic_skip"),
                    width - Minecraft.getInstance().font.width(Component.translatable("gui.synenor.atomic_skip")) - 10,
                    height - 16, 0xffb6a7c9, false);
        }

        // The blackout is drawn at 15% strength when AtomicPostFx is available and 95% without it.
        int flash = Math.round(255f * AtomicSequence.blackout(age)
                * (AtomicPostFx.available() ? 0.15f : 0.95f));
        if (flash > 0) graphics.fill(0, barHeight, width, height - barHeight, (flash << 24));

        if (frame.waiting() && SyneNorConfig.CLIENT.impactFrames) {
            int warning = Math.round(18f * AtomicSequence.heartbeat(frame.waitTicks()));
            if (warning > 0) {
                graphics.fill(0, barHeight, width, height - barHeight, (warning << 24) | 0xb39be8);
            }
        }
        // The release flash and strobe are drawn here only when AtomicPostFx is unavailable.
        if (!AtomicPostFx.available() && SyneNorConfig.CLIENT.impactFrames) {
            int release = Math.round(255f * AtomicSequence.releaseFlash(age));
            if (release > 0) graphics.fill(0, barHeight, width, height - barHeight, (release << 24) | 0xf3deff);
            if (age >= 410.0F && age < 412.0F) {
                graphics.fill(0, barHeight, width, height - barHeight,
                        (int) age % 2 == 0 ? 0xfff1ddff : 0xff0b0314);
            }
        }
        releaseHint(graphics, frame);
        if (age >= 298.0F && age < 384.0F) {
            // Fades in over ages 298 to 312 and out over 372 to 384; the text grows at age 320.
            float alpha = AtomicSequence.phase(age, 298.0, 312.0)
                    * (1f - AtomicSequence.phase(age, 372.0, 384.0));
            title(graphics, age < 320.0F ? "I" : "I AM",
                    width * 0.5f, height * 0.82f, Math.min(1.5f, width / 220f), alpha, false);
        }
        if (age >= AtomicSequence.ATOMIC_WORD
                && age < 406.0F) {
            float alpha = AtomicSequence.phase(age, 396.0, 398.0)
                    * (1f - AtomicSequence.phase(age, 402.0, 406.0));
            // Fits the word to 36% of the screen width, capped at scale 6, then adds an extra 10%
            // that shrinks to nothing by age 404.
            float scale = Math.min(width * 0.36f
                            / Minecraft.getInstance().font.width(lettering("ATOMIC")),
                    6f);
            scale *= 1f + 0.1f * (1f - AtomicSequence.phase(age, 396.0, 404.0));
            title(graphics, "ATOMIC", width * 0.5f, height * 0.3f, scale, alpha, true);
        }
    }

    private static void releaseHint(GuiGraphicsExtractor graphics, AtomicRenderer.Frame frame) {
        // Appears after 60 wait ticks and fades in over the next 10; alphas of 3 or less are
        // skipped.
        if (!frame.waiting() || frame.waitTicks() < 60.0F) return;
        Minecraft client = Minecraft.getInstance();
        MutableComponent label = Component.translatable("gui.synenor.atomic_release");
        int alpha = Math.round(190f * AtomicSequence.phase(
                frame.waitTicks(), 60.0, 70.0));
        if (alpha > 3) {
            graphics.text(client.font, label,
                    (graphics.guiWidth() - client.font.width(label)) / 2,
                    Math.round(graphics.guiHeight() * 0.84f), (alpha << 24) | 0xc5b8d8, false);
        }
    }

    private static void title(GuiGraphicsExtractor graphics, String text, float x, float y,
                              float scale, float alpha, boolean impact) {
        // Skips near-invisible titles before pushing any matrix.
        if (alpha < 0.01) return;
        Font font = Minecraft.getInstance().font;
        Component lettering = lettering(text);
        int value = Math.clamp(Math.round(alpha * 255f), 0, 255);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        float width = font.width(lettering) / 2f;
        // Centres the text horizontally on x and moves it up 4 units around y.
        graphics.pose().translate(-width, -4f);
        if (impact) {
            // Two copies offset one unit either way at a third of the alpha, never below 4, form a
            // coloured fringe behind the main text.
            graphics.text(font, lettering, -1, 0, (Math.max(4, value / 3) << 24) | 0x9d32ff, false);
            graphics.text(font, lettering, 1, 0, (Math.max(4, value / 3) << 24) | 0xda61ff, false);
        }
        graphics.text(font, lettering, 0, 0, (value << 24) | 0xfff0ff, false);
        graphics.pose().popMatrix();
    }

    private static Component lettering(String value) {
        return Component.literal(value)
                .withStyle(style -> style.withFont(new FontDescription.Resource(TITLE_FONT)));
    }
}
