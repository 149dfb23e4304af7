/*
 * Directs the client side of one gate cast from a frame sampled from SilentGateRenderer: tick()
 * adds shake on timed beats, sets the lens, blocks the use key and turns sneak and a key press
 * into cancel or skip; camera() returns a directed pose per render frame, or null. cameraFor plays
 * the prologue table CUTS by cast age, the BARRAGE table by rescaled command age and the ENDING
 * table after the barrage, then blends back to the eye. All state is static and keyed by the
 * cast's start tick. present() resets the skip flag on a new cast, focus() records the heavy hit
 * read by sinceHit() and warp(), and barrageShot() caches a per-cut height lift.
 */
package net.synenor.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleBiFunction;

import net.synenor.config.SyneNorConfig;
import net.synenor.platform.Services;
import net.synenor.skill.SilentGateSequence;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side direction of the Silent Gate cast: the directed camera, screen shake, lens,
 * letterbox bars and the cancel/skip input.
 */
public final class SilentGateCinematic {
    private SilentGateCinematic() {}

    /**
     * World up; crossing a horizontal forward vector with it gives the rig's sideways axis, and it
     * gives killTrack its sideways axis too.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final double S = 4.0;
    /**
     * Phases are compared by ordinal, so every phase up to and including WAIT counts as "before
     * the command".
     */
    private static final int WAIT = SilentGateSequence.Phase.WAIT.ordinal();
    /**
     * Start tick of the cast last seen by present(); Long.MIN_VALUE means none.
     */
    private static long cast = Long.MIN_VALUE;
    /**
     * Start tick of the cast a cancel payload was sent for; tick() and escape() both check it, so
     * each cast sends at most one.
     */
    private static long cancelSent = Long.MIN_VALUE;
    private static boolean skipped;
    private static net.minecraft.client.multiplayer.ClientLevel world;

    /**
     * Callers include active(), movementLocked(), tick() and render(), so any of them can be the
     * first to see a new cast or a level change, and that call clears the skip flag.
     */
    private static boolean present(Minecraft client, SilentGateRenderer.Frame frame) {
        boolean valid = frame != null && client.player != null && client.level != null
                && client.player.isAlive() && !client.player.isSpectator();
        if (valid && (cast != frame.startedAt() || world != client.level)) {
            cast = frame.startedAt();
            world = client.level;
            skipped = false;
        }
        return valid;
    }

    private static boolean directing() {
        // the cutscene runs unless it is switched off in the config or skipped for this cast
        return SyneNorConfig.CLIENT.gateCutscene && !skipped;
    }

    /**
     * A screen being open and the window being unfocused are treated alike.
     */
    private static boolean menuOpen(Minecraft client) {
        return client.gui.screen() != null || !client.isWindowActive();
    }

    /**
     * Once the command has been given, a skip makes this false, while before the command it stays
     * true even after a skip.
     */
    public static boolean active() {
        var client = Minecraft.getInstance();
        var frame = SilentGateRenderer.localFrame(0);
        return present(client, frame) && !menuOpen(client)
                && (frame.phase() <= WAIT || directing());
    }

    /** Whether the player must not walk during the cast. */
    public static boolean movementLocked() {
        // Unlike active(), an open menu does not release the lock, so the player cannot walk while
        // a screen is up mid-cast.
        var frame = SilentGateRenderer.localFrame(0);
        return present(Minecraft.getInstance(), frame) && (frame.phase() <= WAIT || directing());
    }

    /**
     * Only while a director holds the eye.
     */
    public static boolean rotationLocked() {
        return movementLocked() && directing();
    }

    /** Per-tick shake punches, lens and cancel/skip input. */
    public static void tick(Minecraft client) {
        // Sampled with partial tick 0, so age and commandAge are whole-tick values here.
        var frame = SilentGateRenderer.localFrame(0);
        if (!present(client, frame)) {
            reset();
            return;
        }
        double age = frame.age();
        double hit = sinceHit(frame);
        // The first tick of a new cast seeds the last-tick values with the current ones, so a
        // client that joins late does not fire every beat it has already passed. sneakHeld starts
        // true so a sneak already held must be released before it can cancel.
        if (beatCast != frame.startedAt()) {
            beatCast = frame.startedAt();
            lastAge = age;
            lastHit = hit;
            lastCmd = frame.commandAge();
            sneakHeld = true;
            if (age < 6) SyneNorCinematicEngine.addTrauma(0.35f, 10);
        }
        double cmd = frame.commandAge();
        // On even ticks from 162 to 220 the punch grows with descentStrain: a strain of 0.5 gives
        // 0.07 + 0.12 = 0.19.
        if (age >= 162 && age < 220 && (int) age % 2 == 0) {
            SyneNorCinematicEngine.addTrauma((float) (0.07 + 0.24 * SilentGateSequence.descentStrain(age)), 6);
        }
        // Each beat fires once, on the tick where age first crosses it; it compares against
        // lastAge, so a skipped tick still fires the beat.
        if (lastAge < 220 && age >= 220) SyneNorCinematicEngine.addTrauma(0.40f, 18);
        if (lastAge < SilentGateSequence.SHOCK && age >= SilentGateSequence.SHOCK) SyneNorCinematicEngine.addTrauma(0.60f, 18);
        if (lastAge < 254 && age >= 254) SyneNorCinematicEngine.addTrauma(0.20f, 12);
        if (lastAge < 61 && age >= 61) SyneNorCinematicEngine.addTrauma(0.22f, 10);
        // a low hum while the gate opens, before the command
        if (cmd < 0 && age >= SilentGateSequence.OPEN_START && age < SilentGateSequence.STUCK_END && (int) age % 4 == 0) {
            SyneNorCinematicEngine.addTrauma(0.07f, 5);
        }
        if (lastAge < SilentGateSequence.OPEN_END && age >= SilentGateSequence.OPEN_END) SyneNorCinematicEngine.addTrauma(0.38f, 16);
        // The tick where commandAge turns non-negative is the command itself; clearing firstBeam
        // arms the one-time punch for the first shot.
        if (lastCmd < 0 && cmd >= 0) {
            SyneNorCinematicEngine.addTrauma(0.60f, 14);
            firstBeam = false;
        }
        if (!firstBeam && cmd >= 0 && !SilentGateRenderer.shots(frame.casterId()).isEmpty()) {
            firstBeam = true;
            SyneNorCinematicEngine.addTrauma(0.50f, 14);
        }
        // Beam impacts near the camera shake it: heavies harder, weighted by closeness to the lens.
        if (cmd >= 0) {
            var lens = client.gameRenderer.mainCamera().position();
            // Absolute tick, the time base beamLife is read against.
            double now = frame.startedAt() + age;
            double sum = 0;
            for (var s : SilentGateRenderer.shots(frame.casterId())) {
                // Only the one-tick window where a beam's life lies in [2.5, 3.5) counts. near
                // falls from 1 at 10 blocks to 0.5 at 85 blocks and 0 at 160; a heavy shot at 85
                // blocks adds 0.5 × 0.25 = 0.125.
                double life = SilentGateRenderer.beamLife(s, now) - 2.5;
                if (life < 0 || life >= 1.0) continue;
                double near = net.minecraft.util.Mth.clamp(
                        1 - (s.hit().distanceTo(lens) - 10) / 150, 0, 1);
                sum += (s.heavy() ? 0.50 : 0.16) * near * near;
            }
            // The sum over all shots is capped at 0.45, and totals under 0.01 add nothing.
            if (sum > 0.01) SyneNorCinematicEngine.addTrauma((float) Math.min(0.45, sum), 6);
        }
        if (lastHit < 0 && hit >= 0) SyneNorCinematicEngine.addTrauma(0.70f, 16);
        // a small shake every third tick of the barrage, stronger in the close-up cuts
        if (cmd >= 0 && cmd < SilentGateSequence.ACTIVATE_TICKS + frame.barrageTicks() && (int) cmd % 3 == 0) {
            // The window from shot 14 to 60 gets 0.26, the windows from 60 to 125 and from 146 on
            // get 0.19, and the rest, such as the first cut and the 125–146 cut, gets 0.11.
            int bt = frame.barrageTicks();
            boolean fromFeet = cmd >= SilentGateSequence.shotTick(14, bt)
                    && cmd < SilentGateSequence.shotTick(60, bt);
            boolean far = cmd >= SilentGateSequence.shotTick(60, bt)
                    && cmd < SilentGateSequence.shotTick(125, bt)
                    || cmd >= SilentGateSequence.shotTick(146, bt);
            SyneNorCinematicEngine.addTrauma(fromFeet ? 0.26f : far ? 0.19f : 0.11f, 6);
        }
        // Saved only after every crossing test above, so each test compares this tick with the
        // previous one.
        lastAge = age;
        lastHit = hit;
        lastCmd = cmd;
        if (directing() && !menuOpen(client)) {
            // The FOV scale is resent every tick while directing, with the same argument 2 each
            // time.
            SyneNorCinematicEngine.setFovPunch((float) lens(age, frame.commandAge(), frame.barrageTicks()), 2);
        }
        // The use key is forced up every tick for as long as the cast is present.
        client.options.keyUse.setDown(false);
        // sneak cancels during the wait; it must be pressed anew after the cast starts
        boolean sneak = !menuOpen(client) && client.options.keyShift.isDown();
        // age > 8 keeps an early press from cancelling, and the cancelSent check, shared with
        // escape(), limits each cast to one payload.
        if (sneak && !sneakHeld && age > 8 && frame.phase() <= WAIT && cancelSent != frame.startedAt()) {
            cancelSent = frame.startedAt();
            Services.NETWORK.sendToServer(new net.synenor.network.SilentGateCancelPayload(frame.startedAt()));
        }
        sneakHeld = sneak;
        // F5 is polled directly rather than through a key mapping, and only while no menu is open.
        if (!menuOpen(client) && InputConstants.isKeyDown(InputConstants.KEY_F5)) skip();
    }

    /**
     * Per-cast beat-tracking state for tick(); beatCast holds the start tick it belongs to.
     */
    private static long beatCast = Long.MIN_VALUE;
    private static double lastAge, lastHit, lastCmd;
    private static boolean firstBeam, sneakHeld;
    /** The longest jump between cuts that is still bridged by a glide. */
    static final double GLIDE_REACH = 30;
    static final double GATE_AHEAD = 256;
    static final int ORBIT_FROM = 340, ORBIT_TO = 420, CANOPY_TO = 468;
    static final double FIELD_CENTRE = 60;

    /**
     * hitAt is an absolute tick set by focus(), so this is ticks since the hit, or -1 when no hit
     * is recorded for this cast. With hitAt 516 and the cast started at 100, age 420 gives 4.
     */
    static double sinceHit(SilentGateRenderer.Frame f) {
        return f.startedAt() == hitCast && hitAt >= 0
                ? (f.startedAt() + f.age()) - hitAt : -1;
    }

    /** Screen flashes: returns {ink, white}, ink being an instant black/white frame code and
     *  white a decaying white overlay after each lead. */
    static double[] flash(double age, double commandAge, double sinceHit) {
        // Each lead gives an ink code for a short window (1 in its first half, 2 after), then a
        // decaying white. For the lead at age 3, age 3 gives ink 1, age 4 gives ink 2, and age 7.5
        // gives white 0.22 × e⁻¹ ≈ 0.081. Later leads overwrite ink, and the whites are combined
        // by max.
        double ink = 0, white = 0, d = age - 3;
        if (d >= 0 && d < 2) {
            ink = d < 1 ? 1 : 2;
        } else if (d >= 2) {
            white = 0.22 * Math.exp(-(d - 2) / 2.5);
        }
        d = age - 220;
        if (d >= 0 && d < 2.5) {
            ink = d < 1.25 ? 1 : 2;
        } else if (d >= 2.5) {
            white = Math.max(white, 0.30 * Math.exp(-(d - 2.5) / 2.5));
        }
        d = age - 412;
        // The tick-412 lead has no ink frame, only a white that decays more slowly (time constant
        // 4 instead of 2.5).
        if (d >= 0) white = Math.max(white, 0.22 * Math.exp(-d / 4));
        if (commandAge >= 0.0 && commandAge < 2) {
            ink = commandAge < 1 ? 1 : 2;
        } else if (commandAge >= 2) {
            white = Math.max(white, 0.22 * Math.exp(-(commandAge - 2) / 2.5));
        }
        if (sinceHit >= 0 && sinceHit < 0.3) {
            ink = sinceHit < 0.15 ? 1 : 2;
        } else if (sinceHit >= 0.3) {
            white = Math.max(white, 0.36 * Math.exp(-(sinceHit - 0.3) / 2.5));
        }
        // Whites below 0.01 are zeroed so the overlay ends cleanly instead of fading forever.
        return new double[]{ink, white < 0.01 ? 0 : white};
    }

    /** FOV scale for the current beat of the prologue, barrage or ending. */
    static double lens(double age, double commandAge, int barrageTicks) {
        // There are three regimes: the ending after b[3], the barrage in rescaled table ticks, and
        // the prologue by cast age.
        if (commandAge >= 0) {
            int[] b = boundaries(barrageTicks);
            // The steps at 70 and 110 line up with the ENDING cut bounds, so each ending cut holds
            // one lens.
            if (commandAge >= b[3]) {
                double e = commandAge - b[3];
                return e < 70 ? 0.40 : e < 110 ? 1.08 : 0.55;
            }
            // barrage time rescaled so the barrage always spans 200 table ticks after the first 12
            double tb = commandAge < SilentGateSequence.ACTIVATE_TICKS ? commandAge : SilentGateSequence.ACTIVATE_TICKS + (commandAge - SilentGateSequence.ACTIVATE_TICKS) * 200.0 / barrageTicks;
            // With barrageTicks 400, commandAge 212 gives tb = 12 + 200 × 200/400 = 112, inside
            // the 60–125 span, so the scale is 1.0.
            return tb < 14 ? 0.9 * (1 - 0.1 * Math.exp(-tb / 2.5))
                    : tb < 60 ? 1.05
                    : tb < 125 ? 1.0 : tb < 146 ? 0.95 : 1.02;
        }
        if (age < 70) return 0.9 * (1 + 0.1 * FugaCinematic.smooth(age, 1, 3) * Math.exp(-Math.max(0, age - 3) / 3.5));
        if (age < 142) return 1.0;
        // This rises with the gate's fall, from 0.38 up to 0.95. At age 247, thrown is 0.875,
        // giving 0.38 + 0.57 × 0.875 ≈ 0.879.
        if (age < 258) return 0.38 + 0.57 * thrown(age);
        if (age < 290) return 0.82;
        if (age < 340) return 0.82 + 0.13 * Curve.FLOW.u((age - 290) / 50);
        if (age < 420) return 0.80 - 0.04 * (age - 340) / 80 - 0.10 * FugaCinematic.smooth(age, 396, 418);
        if (age < 468) return 1.04 + 0.10 * (age - 420) / 48;
        return 0.95;
    }

    /** The glide's duration in ticks, growing with the distance bridged. */
    static double glideTicks(double distance) {
        // A distance of 2 gives 20 ticks (raised from 20 to the minimum), 10 gives 44, and
        // anything from 11 on is capped at 45.
        return net.minecraft.util.Mth.clamp(14 + 3 * distance, 20, 45);
    }

    /** One frame of a cut table, in table-relative ticks. */
    private static AtomicCinematic.Pose play(List<Cut> table, Rig g, double t) {
        return play(table, g, t, true);
    }

    /** {@code glide} bridges a short jump between two cuts by blending from the previous cut's
     *  last pose; jumps longer than {@link #GLIDE_REACH} stay hard cuts. */
    private static AtomicCinematic.Pose play(List<Cut> table, Rig g, double t, boolean glide) {
        // Finds the first cut whose t1 is after t; the last cut takes every later t, and the first
        // cut clamps earlier times to its t0.
        int i = 0;
        while (i < table.size() - 1 && t >= table.get(i).t1()) i++;
        var c = table.get(i);
        var p = c.at(g, Math.max(t, c.t0()));
        // The window is bounded by the longest possible glide (glideTicks(30) = 45); a shorter
        // glide reaches u = 1 early and returns the plain pose.
        if (glide && i != 0 && !(t - c.t0() >= glideTicks(GLIDE_REACH))) {
            var prev = table.get(i - 1);
            var from = prev.at(g, prev.t1());
            // Measured from the previous cut's final pose to this cut's first pose. A jump of 5
            // blocks glides over 14 + 15 = 29 ticks.
            double d = from.position().distanceTo(c.at(g, c.t0()).position());
            if (d > GLIDE_REACH) return p;
            return FugaCinematic.blend(from, p,
                    (float) Curve.GLIDE.u((t - c.t0()) / glideTicks(d)));
        }
        return p;
    }

    /** The gate's fall, 0 until tick 236 and 1 from tick 258. */
    static double thrown(double age) {
        // At age 240, k = 1 − 4/22 ≈ 0.818, so the result is 1 − 0.548 ≈ 0.452; the fall is
        // already half done after a fifth of its span.
        double k = 1 - net.minecraft.util.Mth.clamp((age - 236) / 22, 0, 1);
        return 1 - k * k * k; // begins at full speed, settles at the end
    }

    /** Drops the directed camera for the rest of this cast. */
    public static void skip() {
        skipped = true;
    }

    /**
     * Clears the cast-keyed fields. The kill lock, the lift cache and the cached level check their
     * own keys and are left as they are.
     */
    public static void reset() {
        cast = Long.MIN_VALUE;
        cancelSent = Long.MIN_VALUE;
        world = null;
        skipped = false;
        hitCast = Long.MIN_VALUE;
        hitAt = -1;
        beatCast = Long.MIN_VALUE;
    }

    /**
     * Escape during the cast. During WAIT it sends one SilentGateCancelPayload; in any other
     * phase it only skips the cutscene. Returns whether the key was consumed.
     */
    public static boolean escape() {
        if (!active()) return false;
        var frame = SilentGateRenderer.localFrame(0);
        // Any phase other than WAIT only skips, even one before it.
        if (frame.phase() != WAIT) { skip(); return true; }
        if (cancelSent != frame.startedAt()) {
            cancelSent = frame.startedAt();
            Services.NETWORK.sendToServer(new net.synenor.network.SilentGateCancelPayload(frame.startedAt()));
        }
        return true;
    }

    /**
     * Called per render frame with a partial tick; a null result means there is no directed pose
     * this frame.
     */
    public static AtomicCinematic.Pose camera(float delta, net.minecraft.world.phys.Vec3 vanilla,
            float vanillaYaw, float vanillaPitch) {
        GateNight.frame(delta); // advances even when the camera is not directed
        if (!active()) return null;
        var client = Minecraft.getInstance();
        var frame = SilentGateRenderer.localFrame(delta);
        if (frame == null) return null;
        var player = client.player;
        var feet = player.getPosition(delta);
        float yaw = player.getViewYRot(delta);
        float pitch = player.getViewXRot(delta);
        var level = client.level;
        var shots = SilentGateRenderer.shots(frame.casterId());
        // The focus is built only while directing after the command, and building it is also what
        // records hitAt, so hit-stop timing exists only on directed casts.
        var focus = directing() && frame.commandAge() >= 0 ? focus(client, frame, shots) : null;
        // The ground function is rebuilt only when the level changes. Keeping the same object lets
        // barrageShot's lift cache, keyed by its identity, stay valid from frame to frame.
        if (liveLevel != level) {
            liveLevel = level;
            liveGround = (x, z) -> level.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
        }
        return cameraFor(frame, feet, yaw, pitch, directing(), shots, liveGround, focus);
    }

    /** Camera for one client frame. */
    public static AtomicCinematic.Pose cameraFor(SilentGateRenderer.Frame frame,
            net.minecraft.world.phys.Vec3 player, float yaw, boolean director) {
        // Defaults pitch to 0 and uses no shots, no ground and no focus.
        return cameraFor(frame, player, yaw, 0, director, List.of());
    }

    /** Camera for one client frame. {@code director} = the directed cutscene is on. */
    public static AtomicCinematic.Pose cameraFor(SilentGateRenderer.Frame frame, net.minecraft.world.phys.Vec3 player,
            float yaw, float pitch, boolean director, java.util.List<SilentGateRenderer.Shot> shots) {
        return cameraFor(frame, player, yaw, pitch, director, shots, NO_GROUND);
    }

    /** Without a world {@code ground} has no answer and paths stay as authored. */
    private static final java.util.function.ToDoubleBiFunction<Double, Double> NO_GROUND =
            (x, z) -> Double.NEGATIVE_INFINITY;

    public static AtomicCinematic.Pose cameraFor(SilentGateRenderer.Frame frame, net.minecraft.world.phys.Vec3 player,
            float yaw, float pitch, boolean director, java.util.List<SilentGateRenderer.Shot> shots,
            java.util.function.ToDoubleBiFunction<Double, Double> ground) {
        return cameraFor(frame, player, yaw, pitch, director, shots, ground, null);
    }

    /** {@code focus} is the kill-lock point the B4 tracking shot follows. */
    public static AtomicCinematic.Pose cameraFor(SilentGateRenderer.Frame frame, net.minecraft.world.phys.Vec3 player,
            float yaw, float pitch, boolean director, java.util.List<SilentGateRenderer.Shot> shots,
            java.util.function.ToDoubleBiFunction<Double, Double> ground, net.minecraft.world.phys.Vec3 focus) {
        if (frame == null) return null;
        if (!director) {
            // With the cutscene off, only the pre-command phases get a shoulder view, and later
            // phases return null.
            return frame.phase() <= WAIT ? FugaCinematic.shoulder(player, yaw, pitch) : null;
        }
        if (frame.phase() <= WAIT) return buildShot(frame, frame.age(), ground);
        double c = frame.commandAge();
        // after the end tick the shot blends back to the player's eye over 15 ticks
        int end = SilentGateSequence.endTick(frame.barrageTicks());
        // From end + 15 on the camera is released; between end and end + 15 the pose frozen at end
        // is blended into the eye 1.62 above the feet.
        if (c >= end + SilentGateSequence.RETURN_TICKS) return null;
        if (c < 0) return buildShot(frame, frame.age(), ground);
        var shot = barrageShot(frame, Math.min(c, end), shots, ground, focus);
        return c <= end ? shot
                : FugaCinematic.blend(shot, new AtomicCinematic.Pose(player.add(0, 1.62, 0), yaw, pitch),
                        FugaCinematic.smooth(c, end, end + SilentGateSequence.RETURN_TICKS));
    }

    /** Timing curves mapping a cut's progress to path progress. {@code KEYS} and {@code STATIC}
     *  hold the start, {@code LINEAR} is even, {@code SPRING} overshoots then settles. */
    enum Curve {
        KEYS, STATIC, LINEAR, GLIDE, FLOW, EASE_OUT_LONG, EASE_IN, SPRING;

        /**
         * The input is clamped to [0, 1] first. FLOW at 0.5 gives 0.275 + 0.225 = 0.5, while
         * SPRING at 0.4 gives 1 + e⁻² ≈ 1.135, an overshoot.
         */
        double u(double k) {
            k = net.minecraft.util.Mth.clamp(k, 0, 1);
            return switch (this) {
                // A constant 0 leaves the path to move only by the raw tick it is also given, as
                // waitShot does.
                case KEYS, STATIC -> 0;
                case LINEAR -> k;
                // a linear ramp blended with a smoothstep
                case FLOW -> 0.55 * k + 0.45 * k * k * (3 - 2 * k);
                // cubic ease-out
                case EASE_OUT_LONG -> 1 - (1 - k) * (1 - k) * (1 - k);
                // smootherstep
                case GLIDE -> k * k * k * (k * (6 * k - 15) + 10);
                case EASE_IN -> k * k;
                // x = 1 − e^(−5k)·cos(2.5πk)
                case SPRING -> 1 - Math.exp(-5 * k) * Math.cos(2.5 * Math.PI * k);
            };
        }
    }

    /** The gate's frame of reference for one cast. */
    record Rig(net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 f,
               net.minecraft.world.phys.Vec3 r, float yaw, long seed, int sky,
               int barrageTicks, java.util.function.ToDoubleBiFunction<Double, Double> ground,
               java.util.List<SilentGateRenderer.Shot> shots,
               net.minecraft.world.phys.Vec3 focus) {
        /**
         * a is the frame's anchor, f the horizontal direction of the frame's yaw, and r = f × UP
         * is its horizontal sideways axis; rel() adds offsets along f, r and world up.
         */
        Rig(SilentGateRenderer.Frame frame,
                java.util.function.ToDoubleBiFunction<Double, Double> ground,
                java.util.List<SilentGateRenderer.Shot> shots,
                net.minecraft.world.phys.Vec3 focus) {
            this(frame.anchor(), net.minecraft.world.phys.Vec3.directionFromRotation(0, frame.yaw()),
                    net.minecraft.world.phys.Vec3.directionFromRotation(0, frame.yaw()).cross(UP),
                    frame.yaw(), frame.seed(), frame.skyCircles(), frame.barrageTicks(), ground,
                    shots, focus);
        }
        net.minecraft.world.phys.Vec3 foot() { return SilentGateSequence.gateFoot(a, yaw, 0); }
        net.minecraft.world.phys.Vec3 slit() { return SilentGateSequence.gateFoot(a, yaw, 1); }
        net.minecraft.world.phys.Vec3 door() { return SilentGateSequence.doorCenter(a, yaw); }
        net.minecraft.world.phys.Vec3 rel(double fwd, double right, double up) {
            return a.add(f.scale(fwd)).add(r.scale(right)).add(0, up, 0);
        }
        /** The ground ahead of the rig, sampled on a small grid and read as the median, never
         *  above the anchor; samples far below the anchor are ignored. */
        double fieldY() {
            // The 15 samples form a 5 × 3 grid: 40 to 160 blocks ahead in steps of 30, and 50
            // blocks to each side. With all 15 kept the median is ys[7]. The grid is resampled on
            // every call.
            double[] ys = new double[15];
            int n = 0;
            for (int i = 0; i < 5; i++) for (int j = -1; j <= 1; j++) {
                var p = rel(40 + 30.0 * i, 50.0 * j, 0);
                double y = ground.applyAsDouble(p.x, p.z);
                if (Double.isFinite(y) && y > a.y - 160) ys[n++] = y;
            }
            // too few hits: level with the rig
            if (n < 4) return a.y;
            java.util.Arrays.sort(ys, 0, n);
            return Math.min(a.y, ys[n / 2]);
        }
        /** A spot on the field's surface, the given height above it. */
        net.minecraft.world.phys.Vec3 onField(double fwd, double right, double up) {
            var p = rel(fwd, right, 0);
            return new net.minecraft.world.phys.Vec3(p.x, fieldY() + up, p.z);
        }
        /** Lifted to stand at least {@code clearance} above the ground. */
        net.minecraft.world.phys.Vec3 above(net.minecraft.world.phys.Vec3 p, double clearance) {
            // Samples the ground once at p's own column, so terrain elsewhere along a line of
            // sight is not considered.
            double floor = ground.applyAsDouble(p.x, p.z) + clearance;
            return p.y < floor ? new net.minecraft.world.phys.Vec3(p.x, floor, p.z) : p;
        }
    }

    /** A shot is one curve over time. */
    @FunctionalInterface
    interface Path {
        AtomicCinematic.Pose at(Rig g, double u, double t);
    }

    record Cut(String name, int t0, int t1, Curve curve, Path path) {
        /**
         * u comes from the curve applied to the cut's progress, and the path also receives the raw
         * tick; for S03 at tick 200, progress is (200 − 142)/116 = 0.5.
         */
        AtomicCinematic.Pose at(Rig g, double t) {
            return path.at(g, curve.u((t - t0) / (t1 - t0)), t);
        }
    }

    /** One key (position and look point at tick t). {@code rest} gives the key zero velocity. */
    record Key(double t, net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 look, boolean rest) {}

    private static Key key(double t, net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 look) {
        return new Key(t, pos, look, false);
    }

    private static Key rest(double t, net.minecraft.world.phys.Vec3 pos, net.minecraft.world.phys.Vec3 look) {
        return new Key(t, pos, look, true);
    }

    /** Catmull-Rom velocity at key i; rest keys and the first and last key get zero. */
    private static net.minecraft.world.phys.Vec3 vel(List<Key> k, int i, boolean target) {
        // A central difference: (next − previous) divided by the time between them, in units per
        // tick.
        if (i <= 0 || i >= k.size() - 1 || k.get(i).rest()) return net.minecraft.world.phys.Vec3.ZERO;
        var a = target ? k.get(i - 1).look() : k.get(i - 1).pos();
        var b = target ? k.get(i + 1).look() : k.get(i + 1).pos();
        return b.subtract(a).scale(1.0 / (k.get(i + 1).t() - k.get(i - 1).t()));
    }

    /**
     * A cubic Hermite blend over s in [0, 1]; the per-tick velocities are scaled by the span h so
     * they match the unit parameter.
     */
    private static net.minecraft.world.phys.Vec3 herm(net.minecraft.world.phys.Vec3 a,
            net.minecraft.world.phys.Vec3 b, net.minecraft.world.phys.Vec3 va,
            net.minecraft.world.phys.Vec3 vb, double h, double s) {
        double s2 = s * s, s3 = s2 * s;
        return a.scale(2 * s3 - 3 * s2 + 1).add(va.scale(h * (s3 - 2 * s2 + s)))
                .add(b.scale(-2 * s3 + 3 * s2)).add(vb.scale(h * (s3 - s2)));
    }

    /** The key span containing time t. */
    private static int segment(List<Key> k, double t) {
        // Returns i such that keys i and i + 1 bracket t, staying on the last span for later
        // times; the list needs at least two keys.
        int i = 0;
        while (i < k.size() - 2 && t >= k.get(i + 1).t()) i++;
        return i;
    }

    /** The Hermite-spline position through the keys at time t. */
    static net.minecraft.world.phys.Vec3 splinePos(List<Key> k, double t) {
        int i = segment(k, t);
        double h = k.get(i + 1).t() - k.get(i).t();
        return herm(k.get(i).pos(), k.get(i + 1).pos(), vel(k, i, false), vel(k, i + 1, false),
                h, net.minecraft.util.Mth.clamp((t - k.get(i).t()) / h, 0, 1));
    }

    /** The Hermite-spline look point through the keys at time t. */
    static net.minecraft.world.phys.Vec3 splineLook(List<Key> k, double t) {
        int i = segment(k, t);
        double h = k.get(i + 1).t() - k.get(i).t();
        return herm(k.get(i).look(), k.get(i + 1).look(), vel(k, i, true), vel(k, i + 1, true),
                h, net.minecraft.util.Mth.clamp((t - k.get(i).t()) / h, 0, 1));
    }

    /** Position spline + look spline → pose ({@link FugaCinematic#look}). */
    private static AtomicCinematic.Pose spline(List<Key> k, double t) {
        return FugaCinematic.look(splinePos(k, t), splineLook(k, t));
    }

    /** Yaw/pitch shake while the gate shakes, plus a decaying jolt from tick 412. */
    static double[] rattle(double t) {
        double shake = SilentGateSequence.gateShake(t);
        double d = t - 412;
        // A jolt from tick 412 that starts at 0, swings at 1.4 radians per tick and decays with a
        // time constant of 4.
        double jolt = d >= 0 ? 2.4 * Math.exp(-d / 4) * Math.sin(1.4 * d) : 0;
        return new double[]{
            shake * 3 * Math.sin(t * 1.7 + 1),
            shake * 4 * Math.sin(t * 2.3) + jolt,
        };
    }

    /** A decaying yaw/pitch oscillation from the gate's landing at tick 220. */
    static double[] landing(double t) {
        double d = t - 220;
        // Six ticks after landing the swing is down to e⁻¹ ≈ 0.37 of its peak.
        double k = d >= 0 ? Math.exp(-d / 6) : 0;
        return new double[]{
            0.9 * k * Math.sin(1.1 * d + 1),
            2.6 * k * Math.sin(1.3 * d),
        };
    }

    /** Adds a yaw/pitch shake to a pose, scaled with the lens and capped at full strength. */
    private static AtomicCinematic.Pose turn(AtomicCinematic.Pose p, double[] shake, double t) {
        // At tick 200 the lens is 0.38, so k = 0.608 and the shake is damped; from the face cut on
        // the lens is at least 0.8, so k is 1.
        double k = Math.min(1.0, lens(t, -1, 200) * 1.6);
        return new AtomicCinematic.Pose(p.position(),
                (float) (p.yaw() + shake[0] * k), (float) (p.pitch() + shake[1] * k));
    }

    private static AtomicCinematic.Pose faceShot(Rig g, double u) {
        // Sits just in front of the anchor at head height and looks back at it.
        var p = g.rel(1.22 - 0.14 * u, 0.0, 1.66);
        return FugaCinematic.look(p, g.rel(0.0, 0.0, 1.62));
    }

    private static AtomicCinematic.Pose drawBack(Rig g, double u) {
        // straight back from the caster's face
        return FugaCinematic.look(g.rel(1.08 + 2.7 * u, 0.0, 1.66 + 0.12 * u),
                g.rel(0.0, 0.0, 1.62 - 0.12 * u));
    }

    private static AtomicCinematic.Pose raiseShot(Rig g, double u) {
        return FugaCinematic.look(g.rel(1.5 - 1.3 * u, 3.5 - 0.4 * u, 1.35 + 0.15 * u),
                g.rel(0.3 - 0.5 * u, 0.0, 1.45));
    }

    private static AtomicCinematic.Pose comingDown(Rig g, double u, double t) {
        // the aim follows the descending gate, softly capped at 290 above the gate's foot
        double crack = 290;
        // centre is how far the gate foot has descended above its rest height, plus 150.
        double centre = SilentGateSequence.gateFoot(g.a(), g.yaw(), SilentGateSequence.gateDescent(t)).y
                - g.foot().y + 150;
        double soft = 25;
        // A soft minimum of 290 and centre: when both are 290 the aim is 290 − 25 ln 2 ≈ 272.7,
        // and far from that it follows the lower one.
        double aim = -soft * Math.log(Math.exp(-crack / soft) + Math.exp(-centre / soft));
        return FugaCinematic.look(g.rel(-88 + 30 * u, 16, 3),
                g.foot().add(0, aim + 30 * thrown(t), 0));
    }

    private static AtomicCinematic.Pose orbitShot(Rig g, double u) {
        // an arc around the gate while it opens
        double a = Math.toRadians(14 + 32 * u), r = 170;
        // The arc is centred 256 ahead of the anchor at radius 170 and height 130, swinging from
        // 14° to 46°.
        return FugaCinematic.look(g.rel(256 - r * Math.cos(a), r * Math.sin(a), 130),
                g.door().add(0, -18, 0));
    }

    private static AtomicCinematic.Pose circleShot(Rig g, double u) {
        // close behind the caster, tilting up as the circles are written
        return FugaCinematic.look(g.rel(-7 + 2.5 * u, 3.0, 1.2 + 1.5 * u),
                g.rel(93.0, -2.0, 1.2 + 100 * Math.tan(Math.toRadians(28 + 24 * u))));
    }

    /** The sky circle born closest to tick 449. The first pass only takes circles of tier 2 or
     *  lower, to the right of the caster, 25 to 95 blocks away horizontally; the second takes
     *  any. Returns -1 if there is none. */
    static int formingCircle(Rig g) {
        int best = -1;
        double bestD = Double.MAX_VALUE;
        // The second pass runs only when the first found nothing. At most 256 circles are checked,
        // and ties keep the lower index because the comparison is strict.
        for (int pass = 0; pass < 2 && best < 0; pass++) {
            for (int i = 0; i < Math.min(g.sky(), 256); i++) {
                var p = SilentGateSequence.skyCircle(g.a(), g.yaw(), g.seed(), i, g.sky())
                        .subtract(g.a());
                double h = Math.hypot(p.x, p.z);
                double d = Math.abs(SilentGateSequence.circleBorn(i) - 449);
                if ((pass != 0 || (!(p.dot(g.r()) < 10) && !(h < 25) && !(h > 95)
                        && SilentGateSequence.tier(i) <= 2)) && d < bestD) {
                    bestD = d;
                    best = i;
                }
            }
        }
        return best;
    }

    private static AtomicCinematic.Pose panorama(Rig g, double u) {
        // 35 above the field, sweeping round its centre and looking up
        var c = g.onField(60, 0, 0);
        // The camera sweeps from 150° to 120° around a point 60 ahead, at radius 150, 35 above the
        // field, looking 75 above the field centre.
        double a = Math.toRadians(150 - 30 * u), r = 150;
        var p = g.rel(60 + r * Math.cos(a), r * Math.sin(a), 0);
        return FugaCinematic.look(new net.minecraft.world.phys.Vec3(p.x, c.y + 35, p.z),
                c.add(0, 75, 0));
    }

    /** The B4 cut's span in table ticks. */
    static final int B4_FROM = 125, B4_TO = 146;

    private static AtomicCinematic.Pose fieldOrbit(Rig g, double u) {
        // an orbit round the field's centre, just below the lowest tier of circles
        var c = g.onField(60, 0, 0);
        // The camera sweeps from 155° to 190° at radius 115; its height is set from the anchor and
        // the lowest tier, not from the field.
        double a = Math.toRadians(155 + 35 * u), r = 115;
        var p = g.rel(60 + r * Math.cos(a), r * Math.sin(a), 0);
        return FugaCinematic.look(new net.minecraft.world.phys.Vec3(p.x,
                        g.a().y + SilentGateSequence.TIER_HEIGHTS[0] - 13, p.z),
                c.add(0, 4, 0));
    }

    /** A low shot from 30 blocks beside a forming circle, looking up at it. */
    private static AtomicCinematic.Pose formingShot(Rig g) {
        int i = formingCircle(g);
        // With no circle found, it uses a fixed point 30 ahead and 70 to the side at the lowest
        // tier's height.
        var c = i >= 0 ? SilentGateSequence.skyCircle(g.a(), g.yaw(), g.seed(), i, g.sky())
                : g.rel(30, 70, SilentGateSequence.TIER_HEIGHTS[0]);
        // horizontal direction from the circle back to the caster
        var leftRaw = new net.minecraft.world.phys.Vec3(g.a().x - c.x, 0, g.a().z - c.z);
        // When the circle stands within a block of straight above the caster there is no
        // horizontal direction, so the backward axis is used instead.
        var left = leftRaw.lengthSqr() < 1 ? g.f().scale(-1) : leftRaw.normalize();
        // Placed 30 blocks from the circle toward the caster, 2 above the anchor, then kept at
        // least 2 above the ground.
        return FugaCinematic.look(g.above(
                new net.minecraft.world.phys.Vec3(c.x, g.a().y + 2, c.z).add(left.scale(30)), 2),
                c.add(0, -6, 0));
    }

    /** The prologue table, in cast ticks. */
    static final List<Cut> CUTS = List.of(
        new Cut("S01 the hand is raised", 0, 70, Curve.FLOW, (g, u, t) -> raiseShot(g, u)),
        new Cut("S02 circle writes", 70, 142, Curve.FLOW, (g, u, t) -> circleShot(g, u)),
        new Cut("S03 the gate comes down", 142, 258, Curve.LINEAR,
                (g, u, t) -> turn(comingDown(g, u, t), landing(t), t)),
        new Cut("S04 face", 258, 290, Curve.FLOW, (g, u, t) -> faceShot(g, u)),
        new Cut("S05 draws back", 290, 340, Curve.FLOW, (g, u, t) -> drawBack(g, u)),
        new Cut("S06 round the gate as it opens", 340, 420, Curve.LINEAR,
                (g, u, t) -> turn(orbitShot(g, u), rattle(t), t)),
        new Cut("S13 canopy writes", 420, 468, Curve.LINEAR,
                (g, u, t) -> FugaCinematic.look(g.rel(-2.5 - 2.0 * u, 1.6 + 0.5 * u, 1.4 + 0.8 * u),
                        g.rel(256, 0, 169))),
        new Cut("S15 waiting frame", 468, 480, Curve.STATIC,
                (g, u, t) -> waitShot(g, t - 468)));

    /** The barrage table, in rescaled barrage ticks. */
    static final List<Cut> BARRAGE = List.of(
        new Cut("B1 command", 0, 14, Curve.LINEAR,
                (g, u, t) -> FugaCinematic.look(g.rel(3.4 - 0.3 * u, 0.5, 1.25), g.rel(0.0, 0.0, 1.55))),
        new Cut("B2 from the caster, up", 14, 60, Curve.LINEAR,
                (g, u, t) -> FugaCinematic.look(g.rel(-2.4 + 0.3 * u, 1.0 - 0.1 * u, 0.35),
                        g.rel(16.0, -0.5, 6.0 + 2.0 * u))),
        new Cut("B3 round the field, down", 60, B4_FROM, Curve.LINEAR, (g, u, t) -> fieldOrbit(g, u)),
        // follows the locked target when there is one
        new Cut("B4 over the ground", B4_FROM, B4_TO, Curve.LINEAR,
                (g, u, t) -> g.focus() != null ? killTrack(g, u)
                        : FugaCinematic.look(g.onField(30 + 4 * u, -14 + 28 * u, 4.5),
                                g.onField(78, -2 + 28 * u, 10))),
        new Cut("B5 the far round", B4_TO, 212, Curve.LINEAR, (g, u, t) -> panorama(g, u)));

    /** The ending table, in ticks after the barrage. */
    static final List<Cut> ENDING = List.of(
        new Cut("E1 doors close", 0, 70, Curve.LINEAR,
                (g, u, e) -> FugaCinematic.look(g.rel(40 + 3 * u, 88 - 5 * u, 3), g.door().add(0, -10, 0))),
        new Cut("E2 circles unwrite", 70, 110, Curve.LINEAR,
                (g, u, e) -> FugaCinematic.look(g.rel(-2.5 - 1.5 * u, 1.6 + 0.4 * u, 1.7 + 0.5 * u),
                        g.rel(256, 0, 169))),
        new Cut("E3 gate returns", 110, SilentGateSequence.ENDING_TICKS, Curve.LINEAR,
                (g, u, e) -> FugaCinematic.look(g.rel(-70 - 18 * u, 16, 3),
                        g.foot().add(0, Math.min(320, 88 + SilentGateSequence.gateRise(e) * 92 * 4), 0))));

    private static Level liveLevel;
    private static ToDoubleBiFunction<Double, Double> liveGround;

    /** The waiting frame with a slow breathing drift. */
    private static AtomicCinematic.Pose waitShot(Rig g, double t) {
        // Three sines of different periods with amplitudes of 0.3, 0.22 and 0.35 blocks, so the
        // drift is slow and does not visibly repeat.
        var breath = g.r().scale(Math.sin(t * 0.045) * 0.3)
                .add(0, Math.sin(t * 0.070 + 1) * 0.22, 0)
                .add(g.f().scale(Math.sin(t * 0.031) * 0.35));
        return FugaCinematic.look(
                g.rel(5.2, 0.5, 0.75).add(breath),
                g.rel(-2.0, 0, 4.2));
    }

    static AtomicCinematic.Pose buildShot(SilentGateRenderer.Frame frame, double age) {
        return buildShot(frame, age, NO_GROUND);
    }

    static AtomicCinematic.Pose buildShot(SilentGateRenderer.Frame frame, double age,
            ToDoubleBiFunction<Double, Double> ground) {
        // Prologue shots have no shots or focus, so only the ground affects them.
        var g = new Rig(frame, ground, List.of(), null);
        return play(CUTS, g, age);
    }

    /** Command ticks of the barrage's cut boundaries; the last is the barrage's end. */
    static int[] boundaries(int barrageTicks) {
        // b[0] is also the tick the kill lock may engage. With barrageTicks 200, b[3] = 212, which
        // matches the BARRAGE table's end at one-to-one scale.
        return new int[]{SilentGateSequence.shotTick(46, barrageTicks), SilentGateSequence.shotTick(125, barrageTicks),
                SilentGateSequence.shotTick(162, barrageTicks), SilentGateSequence.ACTIVATE_TICKS + barrageTicks};
    }

    private static AtomicCinematic.Pose barrageShot(SilentGateRenderer.Frame frame, double c,
            List<SilentGateRenderer.Shot> shots, ToDoubleBiFunction<Double, Double> ground, Vec3 focus) {
        int[] b = boundaries(frame.barrageTicks());
        var g = new Rig(frame, ground, shots, focus);
        // Everything from b[3] on belongs to the ending table, regardless of the rescaled time.
        if (c >= b[3]) {
            double e = Math.min(c - b[3], SilentGateSequence.ENDING_TICKS);
            return play(ENDING, g, e);
        }
        // With barrageTicks 400, c = 112 gives tb = 12 + 100 × 0.5 = 62, which falls in B3.
        double tb = c < SilentGateSequence.ACTIVATE_TICKS ? c : SilentGateSequence.ACTIVATE_TICKS + (c - SilentGateSequence.ACTIVATE_TICKS) * 200.0 / frame.barrageTicks();
        var pose = play(BARRAGE, g, tb, false);
        // Repeats play()'s cut search to learn which cut is live.
        int i = 0;
        while (i < BARRAGE.size() - 1 && tb >= BARRAGE.get(i).t1()) i++;
        // the ground clearance is sampled once per cut and ground provider
        if (frame.startedAt() != liftCast || i != liftCut || g.ground() != liftGround) {
            // shotLift evaluates 11 poses and up to 88 extra ground samples, so it runs once per
            // cut instead of every frame; one lift then raises the whole cut.
            liftCast = frame.startedAt();
            liftCut = i;
            liftGround = g.ground();
            liftValue = shotLift(BARRAGE.get(i), g);
        }
        double lift = liftValue;
        return lift > 0 ? new AtomicCinematic.Pose(pose.position().add(0, lift, 0), pose.yaw(), pose.pitch())
                : pose;
    }

    private static long liftCast = Long.MIN_VALUE;
    private static int liftCut = -1;
    private static Object liftGround;
    private static double liftValue;

    static final double KILL_DISTANCE = 16;
    /** Camera height over the tracked point. */
    static final double KILL_CAM_HEIGHT = 3.5;
    /** Look height over the tracked point. */
    static final double KILL_LOOK_HEIGHT = 3.0;

    /** How far a cut must be raised to keep the camera, and for level shots the view ahead,
     *  one block above the ground; at most 60. */
    static double shotLift(Cut c, Rig g) {
        // The cut is sampled at tenths of its span. With ground at 70 under a camera at y 68, the
        // lift is 70 + 1 − 68 = 3; the result is never below 0.
        double lift = 0;
        for (int k = 0; k <= 10; k++) {
            var p = c.at(g, c.t0() + (c.t1() - c.t0()) * k / 10.0);
            var o = p.position();
            lift = Math.max(lift, g.ground().applyAsDouble(o.x, o.z) + 1 - o.y);
            // Near-level views also sample 8 points, 5 to 40 blocks ahead, so the view ahead does
            // not dip into terrain.
            if (Math.abs(p.pitch()) < 15) {
                var f = Vec3.directionFromRotation(p.pitch(), p.yaw());
                for (int j = 1; j <= 8; j++) {
                    var q = o.add(f.scale(5 * j));
                    lift = Math.max(lift, g.ground().applyAsDouble(q.x, q.z) + 1 - q.y);
                }
            }
        }
        return Math.min(lift, 60);
    }

    /** Tracks the focus point from the caster's side, raised until the line of sight clears
     *  the ground. */
    private static AtomicCinematic.Pose killTrack(Rig g, double u) {
        var at = g.focus();
        var toward = new Vec3(g.a().x - at.x, 0, g.a().z - at.z);
        // The direction runs horizontally from the target back toward the anchor; when the two
        // stand within a block of each other, the backward axis is used.
        toward = toward.lengthSqr() < 1 ? g.f().scale(-1) : toward.normalize();
        var side = toward.cross(UP);
        // 16 blocks toward the caster, sliding from 2 blocks on one side to 2 on the other over
        // the cut.
        var cam = at.add(toward.scale(KILL_DISTANCE)).add(side.scale(-2 + 4 * u));
        var aim = at.add(0, KILL_LOOK_HEIGHT, 0);
        // At least 3.5 above the target and 1.5 above the ground under the camera.
        double y = Math.max(at.y + KILL_CAM_HEIGHT, g.ground().applyAsDouble(cam.x, cam.z) + 1.5);
        // Samples 32 points on the line from the aim to the camera. Each point requires enough
        // height for the line to pass over the ground there: with aim y 73 and a ground-plus-one
        // of 75 at s = 0.5, y ≥ 73 + 2/0.484 ≈ 77.1. Non-finite ground is skipped.
        for (int k = 1; k <= 32; k++) {
            double s = k / 32.0;
            double ground = g.ground().applyAsDouble(aim.x + (cam.x - aim.x) * s, aim.z + (cam.z - aim.z) * s) + 1;
            if (Double.isFinite(ground)) {
                y = Math.max(y, aim.y + (ground - aim.y) / (s - 0.015625));
            }
        }
        // Capped at 40 above the aim point, so a tall obstruction can still block the view.
        return FugaCinematic.look(new Vec3(cam.x, Math.min(y, aim.y + 40), cam.z), aim);
    }

    /** The hit point with the most other hits within 12 blocks, or {@code none}. */
    static Vec3 densest(List<SilentGateRenderer.Shot> shots, Vec3 none) {
        // Each count includes the shot itself, since 144 is 12 squared and a shot is at distance 0
        // from itself. With ≥, later shots win ties. An empty list returns none.
        var best = none;
        int bestCount = -1;
        for (var s : shots) {
            int n = 0;
            for (var o : shots) {
                if (o.hit().distanceToSqr(s.hit()) < 144) n++;
            }
            if (n >= bestCount) {
                bestCount = n;
                best = s.hit();
            }
        }
        return best;
    }

    record Candidate(int id, double maxHealth, Vec3 position) {}

    /** Locks onto one target per cast and follows it while it is present. */
    static final class KillLock {
        /**
         * State belongs to one cast id; a new id clears the lock before anything else happens.
         */
        private long cast = Long.MIN_VALUE;
        private boolean locked;
        private boolean present;
        private int id;
        private Vec3 last;

        int id() {
            return id;
        }

        boolean present() {
            return present;
        }

        Vec3 update(long castId, double commandAge, int lockAt, List<Candidate> candidates, Vec3 caster) {
            return update(castId, commandAge, lockAt, candidates, caster, -1);
        }

        Vec3 update(long castId, double commandAge, int lockAt, List<Candidate> candidates, Vec3 caster, int featured) {
            if (cast != castId) {
                cast = castId;
                locked = false;
                last = null;
            }
            // A featured id that differs from the locked one drops the lock so it can be re-chosen
            // below.
            if (locked && featured >= 0 && featured != id) {
                locked = false;
                last = null;
            }
            if (!locked && commandAge >= lockAt) {
                // the toughest candidate, the nearest to the caster on ties
                Candidate best = null;
                for (var k : candidates) {
                    if (best == null || k.maxHealth() > best.maxHealth()
                            || k.maxHealth() == best.maxHealth()
                            && k.position().distanceToSqr(caster) < best.position().distanceToSqr(caster)) {
                        best = k;
                    }
                }
                // a featured id overrides the choice
                if (featured >= 0) {
                    best = null;
                    for (var k : candidates) {
                        if (k.id() == featured) best = k;
                    }
                }
                if (best != null) {
                    id = best.id();
                    locked = true;
                }
            }
            // Once locked, the id is kept even if the entity vanishes; last then holds its last
            // seen position and present() reports false.
            present = false;
            if (locked) {
                for (var k : candidates) {
                    if (k.id() == id) {
                        last = k.position();
                        present = true;
                    }
                }
            }
            return locked ? last : null;
        }
    }

    /**
     * A single shared lock, used by focus().
     */
    private static final KillLock LOCK = new KillLock();
    /**
     * hitAt is an absolute tick, and it counts only while hitCast matches the current cast's start
     * tick.
     */
    private static long hitCast = Long.MIN_VALUE;
    private static double hitAt = -1;

    static final double HIT_STOP_TICKS = 3, HIT_STOP_SPEED = 0.15;

    /** The B4 focus point: the locked target, else the first heavy shot's hit. Also records
     *  when a heavy shot lands on the focus. */
    private static Vec3 focus(Minecraft client, SilentGateRenderer.Frame frame, List<SilentGateRenderer.Shot> shots) {
        // The lock engages at the first barrage boundary, b[0].
        int lockAt = boundaries(frame.barrageTicks())[0];
        var anchor = frame.anchor();
        List<Candidate> list = new ArrayList<>();
        // Candidates are living entities, other than the local player, in a box reaching 160
        // blocks around the anchor.
        for (var e : client.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(anchor, anchor).inflate(160), x -> x != client.player && x.isAlive())) {
            list.add(new Candidate(e.getId(), e.getMaxHealth(), e.position()));
        }
        // Without a featured id the lock is never consulted, so the focus can only come from a
        // heavy shot.
        Vec3 at = frame.featured() < 0 ? null
                : LOCK.update(frame.startedAt(), frame.commandAge(), lockAt, list, anchor, frame.featured());
        if (hitCast != frame.startedAt()) {
            hitCast = frame.startedAt();
            hitAt = -1;
        }
        // Takes the first heavy shot in list order.
        SilentGateRenderer.Shot heavy = null;
        for (var s : shots) {
            if (s.heavy()) {
                heavy = s;
                break;
            }
        }
        // A lost target with no heavy shot gives no focus, and B4 falls back to its field shot.
        if (at != null && !LOCK.present() && heavy == null) at = null;
        if (at == null && heavy != null) at = heavy.hit();
        // Recorded once per cast, when the heavy shot lands within 6 blocks of the focus (36 is 6
        // squared), stamped 16 ticks after the shot's tick.
        if (hitAt < 0 && heavy != null && at != null && heavy.hit().distanceToSqr(at) < 36) {
            hitAt = heavy.tick() + 16L;
        }
        return at;
    }

    static double warp(long castStartedAt, double now) {
        return castStartedAt == hitCast ? warp(now, hitAt) : now;
    }

    /** Slows time for a few ticks after the hit, then runs on behind real time. */
    static double warp(double now, double hit) {
        // Time runs at 0.15 speed for 3 ticks after the hit, then continues 2.55 behind. At d = 3
        // both branches give hit + 0.45, so there is no jump.
        if (hit < 0 || now <= hit) return now;
        double d = now - hit;
        return d < HIT_STOP_TICKS ? hit + d * HIT_STOP_SPEED : now - 2.55;
    }

    /** Letterbox bar height as a fraction of the screen height. */
    static double bar(double age, double commandAge, double sinceHit, int barrageTicks, double frameAspect) {
        // Bars crop the frame to a target aspect of 2.2, narrowed to 1.95 while the gate opens and
        // to 1.9 for the 14–60 barrage cut.
        double aspect = 2.2, k = 1;
        if (commandAge < 0) {
            if (age >= 340 && age < 468) aspect = 1.95;
        } else {
            double tb = commandAge < SilentGateSequence.ACTIVATE_TICKS ? commandAge : SilentGateSequence.ACTIVATE_TICKS + (commandAge - SilentGateSequence.ACTIVATE_TICKS) * 200.0 / barrageTicks;
            if (tb >= 14 && tb < 60) aspect = 1.9;
            int end = SilentGateSequence.endTick(barrageTicks);
            // From ten ticks before the end, k fades the bars out, reaching 0 at end + 15.
            if (commandAge > end - 10) k = 1 - FugaCinematic.smooth(commandAge, end - 10, end + SilentGateSequence.RETURN_TICKS);
        }
        // the bars close in from full cover at the start
        double open = FugaCinematic.smooth(age, 1, 24);
        // scope is each bar's share of the height. A 16:9 frame (1.778) against 2.2 gives (1 −
        // 0.808)/2 ≈ 0.096, and a frame wider than the target gets none. Until age 24 the bars
        // close from 0.5 each, which covers the whole screen.
        double scope = Math.max(0, (1 - frameAspect / aspect) / 2);
        return k * (scope + (1 - open) * (0.5 - scope));
    }

    static double bar(SilentGateRenderer.Frame frame, double frameAspect) {
        // Returns 0 when the cutscene is off or skipped, so only directed casts get bars.
        return directing() && frame != null
                ? bar(frame.age(), frame.commandAge(), sinceHit(frame), frame.barrageTicks(), frameAspect) : 0;
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker timer) {
        float partial = timer.getGameTimeDeltaPartialTick(false);
        var client = Minecraft.getInstance();
        var frame = SilentGateRenderer.localFrame(partial);
        if (menuOpen(client) || !present(client, frame)) return;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // The fraction is turned into GUI pixels and the same height is drawn at the top and the
        // bottom.
        int bar = (int) Math.round(bar(frame, (double) width / height) * height);
        if (bar > 0) {
            graphics.fill(0, 0, width, bar, 0xFF000000);
            graphics.fill(0, height - bar, width, height, 0xFF000000);
        }
        // The hint is drawn during WAIT even when the cutscene is off or skipped, 62 GUI units
        // above the bottom edge.
        if (frame.phase() == WAIT) {
            String hint = Component.translatable("message.synenor.gate_command").getString();
            graphics.text(client.font, hint, (width - client.font.width(hint)) / 2, height - 62, -1, true);
        }
    }
}
