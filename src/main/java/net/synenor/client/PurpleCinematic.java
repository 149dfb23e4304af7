/*
 * Runs a client-only camera cutscene for the purple cast that lasts 412 ticks. receive turns a
 * network payload into a start call, and start only arms the cutscene when the local player is the
 * owner or the shooter. tick then advances the shared static age on each unpaused client tick.
 * bars, fov, camera and the phase predicates all read age, center and eye and add the
 * partial-frame delta. pose scripts the camera by age phase, and camera adds occlusion avoidance
 * and a blend back to the vanilla camera in the last 20 ticks. When the cutscene is disabled in
 * config or skipped, the server is sent a release packet instead.
 */
package net.synenor.client;

import net.synenor.network.BlueRedPayload;
import net.synenor.platform.Services;
import net.synenor.skill.BlueRedRules;

/** Client-side camera cutscene for the purple cast. Pure render state. */
public final class PurpleCinematic {
    private PurpleCinematic() {}

    /**
     * World point the cutscene is built around; it is null whenever the cutscene is inactive.
     */
    private static net.minecraft.world.phys.Vec3 center;
    private static net.minecraft.world.phys.Vec3 eye;
    /**
     * Ticks since start; the cutscene counts as active only for values in [0, 412).
     */
    private static double age = -1; // -1 inactive

    public static void receive(BlueRedPayload payload) {
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) start(payload.ownerId(), payload.otherId(), player.getId(),
                new net.minecraft.world.phys.Vec3(payload.x(), payload.y(), payload.z()), player.getEyePosition());
    }

    static void start(int ownerId, int shooterId, int localId, net.minecraft.world.phys.Vec3 at,
                             net.minecraft.world.phys.Vec3 localEye) {
        // Bystanders neither see the cutscene nor send anything to the server.
        if (localId != ownerId && localId != shooterId) return;
        // With the cutscene turned off, the release packet goes out at once and no state is set.
        if (!net.synenor.config.SyneNorConfig.CLIENT.purpleCutscene) {
            notifyServerCutsceneReleased();
            return;
        }
        center = at;
        eye = localEye;
        age = 0;
        // Phase the orbit so the red orb starts just beside the opening camera direction.
        net.minecraft.world.phys.Vec3 away = new net.minecraft.world.phys.Vec3(
                localEye.x - at.x, 0, localEye.z - at.z);
        // The opening camera direction is the horizontal center-to-eye direction turned by 0.5
        // rad, the same angle pose uses for a0. It falls back to -Z when the eye is almost
        // straight above the center, with a squared length under 1e-6.
        net.minecraft.world.phys.Vec3 cam = turn(away.lengthSqr() < 1.0e-6 ? new net.minecraft.world.phys.Vec3(0.0, 0.0, -1.0)
                : away.normalize(), 0.5);
        // orbitPhase is cleared before the red orb's offset (index 1) is sampled at age 12, and is
        // then set so that this offset lands 0.35 rad past the camera angle.
        BlueRedDraw.orbitPhase = 0.0;
        net.minecraft.world.phys.Vec3 r0 = BlueRedDraw.convergeOffsets(12)[1];
        BlueRedDraw.orbitPhase =
                Math.atan2(cam.z, cam.x) + 0.35 - Math.atan2(r0.z, r0.x);
    }

    static void tick() {
        if (age < 0) return;
        age += 1;
        // Reaching 412 resets, so active() turns false on that same tick.
        if (age >= BlueRedRules.PURPLE_CINEMATIC) reset();
    }

    /**
     * Pausing the game freezes age, so every timed window below holds still.
     */
    public static void tick(net.minecraft.client.Minecraft client) { if (!client.isPaused()) tick(); }
    public static boolean active() { return age >= 0 && age < BlueRedRules.PURPLE_CINEMATIC; }
    /** Player movement is locked while the cutscene runs. */
    public static boolean movementLocked() { return active(); }
    /** Ticks during which the void backdrop is shown. */
    public static boolean inVoid() { return active() && age >= BlueRedRules.PURPLE_SWIRL_END && age < BlueRedRules.PURPLE_VOID_END; }
    /** Ticks during which the screen is blacked out. */
    public static boolean blackout() { return active() && age >= 128 && age < BlueRedRules.PURPLE_MERGE; }

    /** Current animation age in ticks, -1 when inactive. */
    static double age() { return age; }

    /**
     * Height of the letterbox bars: 0.10 after the ramp-in window at ticks 4 to 14, widening
     * toward 0.15 over ticks 282 to 298 before detonation at 300, narrowing over ticks 300 to 310,
     * and ramping out over ticks 392 to 412.
     */
    public static double bars(float delta) {
        if (!active()) return 0;
        double t = age + delta;
        double r = BlueRedRules.PURPLE_DETONATE;
        double in = GateDraw.smooth((t - 4) / 10);
        double out = GateDraw.smooth((t - 392) / 20);
        double tense = GateDraw.smooth(
                (t - (r - 18)) / 16) * (1 - GateDraw.smooth((t - r) / 10));
        double span = 0.10 + 0.05 * tense;
        return span * in * (1 - out);
    }

    /** Cutscene field of view, blending back to vanilla at the end. */
    public static double fov(double vanilla, float delta) {
        // FOV is 70 at rest, narrows by up to 8 before tick 300 and then jumps by 16, with that
        // flare decaying with a 14-tick time constant. At t = 314 the flare is e^-1 ≈ 0.37, which
        // adds about 5.9 degrees.
        if (!active()) return vanilla;
        double t = age + delta;
        double r = BlueRedRules.PURPLE_DETONATE;
        double crush = GateDraw.smooth(
                (t - (r - 18)) / 16) * (1 - GateDraw.smooth((t - r) / 2));
        double flare = t < r ? 0 : Math.exp(-(t - r) / 14);
        double own = 70 - 8 * crush + 16 * flare;
        return own + (vanilla - own)
                * GateDraw.smooth(
                        (t - 392) / 20);
    }

    /**
     * Also drops center and eye, but unlike skip it sends nothing to the server.
     */
    public static void reset() { age = -1; center = null; eye = null; }
    /** Ends the cutscene early and tells the server. */
    public static void skip() {
        // The active() guard means repeated skips send only one release packet.
        if (active()) {
            reset();
            notifyServerCutsceneReleased();
        }
    }

    private static void notifyServerCutsceneReleased() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Without a live connection no release packet is sent.
        if (mc != null && mc.getConnection() != null) {
            Services.NETWORK.sendToServer(net.synenor.network.BlockDominionInputPayload.releaseCutscene());
        }
    }

    /** Camera pose for the current frame, or null when inactive; blends back to the vanilla camera at the end. */
    public static AtomicCinematic.Pose camera(float delta,
            net.minecraft.world.phys.Vec3 vanillaPosition, float vanillaYaw, float vanillaPitch) {
        // Returns null when inactive, so callers keep the vanilla camera.
        if (!active()) return null;
        AtomicCinematic.Pose base = pose(center, eye, age + delta);
        // Strike shots use the scripted pose unchanged.
        if (strikeShot(age + delta) >= 0) return base;
        // The orbs are raised by the same purpleRise height that pose uses, so the aim follows
        // them up.
        net.minecraft.world.phys.Vec3 orbs = center.add(0, BlueRedRules.purpleRise(age + delta), 0);
        // Until the merge tick (194), the close orbit from pose is used as it is.
        if (age + delta < BlueRedRules.PURPLE_MERGE) {
            return base;
        }
        // After the merge, look at the orbs from an unobstructed spot, easing into the vanilla camera at the end.
        double back = GateDraw.smooth(
                (age + delta - 392)
                / 20);
        // back only rises during the final 20 ticks, from 392 to 412, so this branch is the
        // hand-off to the vanilla camera.
        if (back > 0) {
            AtomicCinematic.Pose aimed = aim(unblocked(orbs, base.position()), orbs);
            // Repair the shortest path: vanilla can report yaw 359 while the animation is still at 0.
            float yaw = aimed.yaw() + (float) (Math.IEEEremainder(vanillaYaw - aimed.yaw(), 360) * back);
            // Position and pitch move linearly from the aimed pose to the vanilla values as back
            // goes from 0 to 1.
            return new AtomicCinematic.Pose(aimed.position().add(
                    vanillaPosition.subtract(aimed.position()).scale(back)), yaw,
                    aimed.pitch() + (vanillaPitch - aimed.pitch()) * (float) back);
        }
        // Between tick 194 and the final blend, the camera keeps the scripted position, pulled in
        // if blocks are in the way, and aims at the orbs.
        return aim(unblocked(orbs, base.position()), orbs);
    }

    /**
     * Computes the scripted pose only from the arguments and BlueRedDraw state; age is reshaped
     * around detonation before any phase is chosen.
     */
    static AtomicCinematic.Pose pose(net.minecraft.world.phys.Vec3 center,
            net.minecraft.world.phys.Vec3 eye, double age) {
        int det = BlueRedRules.PURPLE_DETONATE;
        // Hold on the detonation frame for four ticks, then run four ticks behind.
        if (age > det && age < det + 4) age = det;
        else if (age >= det + 4)
            age -= 4;
        // Follow the orbs as they rise.
        center = center.add(0, net.synenor.skill.BlueRedRules.purpleRise(age), 0);
        net.minecraft.world.phys.Vec3 away = new net.minecraft.world.phys.Vec3(eye.x - center.x, 0, eye.z - center.z);
        net.minecraft.world.phys.Vec3 side = away.lengthSqr() < 1.0e-6 ? new net.minecraft.world.phys.Vec3(0, 0, -1) : away.normalize();
        int blink = BlueRedRules.PURPLE_BLINK;
        int swirl = BlueRedRules.PURPLE_SWIRL_END;
        int merge = BlueRedRules.PURPLE_MERGE;
        // For the first 4 ticks the camera sits at the player's eye and looks at the center.
        if (age < blink) return aim(eye, center);
        // Orbit in close while the orbs converge, keeping every orb in front of the camera.
        if (age < merge) {
            int face = BlueRedRules.PURPLE_FACE;
            // a0 is the same opening angle start() uses. a1 is perpendicular to faceAxis in the
            // horizontal plane, and da is the shortest signed turn between them, in (-π, π].
            double a0 = Math.atan2(turn(side, 0.5).z, turn(side, 0.5).x);
            net.minecraft.world.phys.Vec3 axis = BlueRedDraw.faceAxis();
            net.minecraft.world.phys.Vec3 end = new net.minecraft.world.phys.Vec3(axis.z, 0, -axis.x);
            double a1 = Math.atan2(end.z, end.x);
            double da = Math.IEEEremainder(a1 - a0, Math.PI * 2);
            double k = GateDraw.smooth((age - blink) / (face - blink));
            GateDraw.smooth((age - face) / (swirl - face));
            int le = BlueRedRules.PURPLE_LIFT_END;
            double out = GateDraw.smooth((age - blink) / (le - 16 - blink));
            GateDraw.smooth((age - (le - 16)) / 18);
            double stop = GateDraw.smooth((age - (le + 10)) / (swirl + 6 - le - 10));
            double near = GateDraw.smooth((age - blink) / (le - blink));
            double a = a0 + da * k;
            // Distance starts at 8.5, loses up to 4.1 by tick 90 and another 2.3 over ticks 100 to
            // 122, for a floor of 2.1. The height drops to -0.7 by tick 74.
            double dist = 8.5 - 4.1 * near - 2.3 * stop;
            double h = -0.7 * out;
            // Push the camera out far enough that no orb comes too close along the view direction.
            double need = 0;
            for (net.minecraft.world.phys.Vec3 o : BlueRedDraw.convergeOffsets(age)) {
                // al is each orb offset projected onto the camera's outward direction. need grows
                // with the furthest one, and the floor takes effect over ticks 86 to 92.
                double al = o.x * Math.cos(a) + o.z * Math.sin(a);
                need = Math.max(need, al + 2.8 * GateDraw.smooth(al / 1.2));
            }
            dist = Math.max(dist, need * GateDraw.smooth(
                    (age - (le - 4)) / 6));
            // Early on, aim partly toward the red orb, easing back to the center.
            double track = 1 - GateDraw.smooth((age - 12) / (le - 12));
            // Index 1 is the same red orb whose phase start() aligned.
            net.minecraft.world.phys.Vec3 red = BlueRedDraw.convergeOffsets(age)[1];
            net.minecraft.world.phys.Vec3 look = center.add(red.scale(0.45 * track));
            net.minecraft.world.phys.Vec3 cam = center.add(new net.minecraft.world.phys.Vec3(Math.cos(a), 0, Math.sin(a))
                    .scale(dist)).add(0, h, 0);
            return aim(cam, look);
        }
        int shot = strikeShot(age);
        if (shot >= 0) {
            // Film the strike from beside its ground point, slowly dollying in and tilting up.
            double[] o = net.synenor.skill.BlueRedRules.strikeOffset(shot);
            // The strike ground point sits 17.6 blocks below the risen center, centered on its
            // block by floor plus 0.5.
            double gt = center.y - 16.0
                    - 1.6;
            net.minecraft.world.phys.Vec3 g = new net.minecraft.world.phys.Vec3(
                    Math.floor(center.x + o[0]) + 0.5, gt, Math.floor(center.z + o[1]) + 0.5);
            net.minecraft.world.phys.Vec3 outward = new net.minecraft.world.phys.Vec3(o[0], 0, o[1]).normalize();
            double t = age - net.synenor.skill.BlueRedRules.strikeTick(shot);
            // The camera starts 8 blocks out, 2.5 sideways and 1.4 up, and closes in by 0.08 per
            // tick. The target starts 4 above the ground point and rises by 0.1 per tick.
            return aim(g.add(outward.scale(8 - 0.08 * t)).add(turn(outward, Math.PI / 2).scale(2.5))
                    .add(0, 1.4, 0), g.add(0, 4 + 0.1 * t, 0));
        }
        if (age < FAR_END) {
            double f = (age - merge) / (FAR_END - merge);
            return aim(center.add(turn(side, 0.6 + 0.2 * f).scale(48 - 6 * f)).add(0, 6, 0), center);
        }
        // Climb and swing around the center, tightening before detonation and thrown back after it.
        double run = age - FAR_END;
        double span = det - FAR_END, thrown = GateDraw.smooth(
                (age - det) / 30), climb = GateDraw.smooth(run / span);
        double crush = GateDraw.smooth((age - (det - 18)) / 16) * (1 - thrown);
        double after = Math.max(0, age - det - 30);
        // The swing angle goes from 0.10 to 1.20 rad across the climb, then creeps by 0.003 rad
        // per tick once thrown is complete.
        double ang = 0.10 + 1.10 * climb + after * 0.003;
        // Start from the pre-cast horizontal distance, at least eight blocks.
        double near = Math.max(8.0, Math.sqrt((eye.x - center.x) * (eye.x - center.x)
                + (eye.z - center.z) * (eye.z - center.z)));
        // Example: with the eye 10 blocks out, full climb, full crush and no throw, d is (10 + 6)
        // × 0.8 = 12.8. The throw then adds up to 35 blocks, plus 0.12 per tick after tick 330.
        double d = (near + 6 * climb) * (1 - 0.20 * crush) + thrown * 35 + after * 0.12;
        // Height starts at the eye's height above the center plus 2 and moves to 16 with the
        // climb; the throw adds up to 20.
        double h = (eye.y - center.y + 2) * (1 - climb) + 16 * climb + thrown * 20 + after * 0.08;
        return aim(center.add(turn(side, ang).scale(d)).add(0, h, 0), center);
    }

    /** Strikes that get their own camera shot; currently none. */
    static final int[] STRIKE_SHOTS = {};
    /**
     * Equal to the merge tick, so the climbing orbit's run is measured from 194.
     */
    static final int FAR_END = 194;

    /** The strike being filmed at [age], or -1. */
    static int strikeShot(double age) {
        // A shot covers the 4 ticks before its strike tick through the 16 after it, and the first
        // listed match wins.
        for (int k : STRIKE_SHOTS) {
            double t = age - net.synenor.skill.BlueRedRules.strikeTick(k);
            if (t >= -4 && t < 16) return k;
        }
        return -1;
    }

    /** Whether [age] is within 0.6 ticks of a strike shot's cut in or cut out. */
    static boolean nearStrikeCut(double age) {
        for (int k : STRIKE_SHOTS) {
            double t = age - net.synenor.skill.BlueRedRules.strikeTick(k);
            // Checks the two edges of the strikeShot window, at t = -4 and t = 16.
            if (Math.abs(t + 4) < 0.6 || Math.abs(t - 16) < 0.6) return true;
        }
        return false;
    }

    /** Pull the camera in along the target-to-camera ray if blocks are in the way. */
    private static net.minecraft.world.phys.Vec3 unblocked(net.minecraft.world.phys.Vec3 target,
                                                           net.minecraft.world.phys.Vec3 cam) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // With no level or player loaded, the camera is left where it is.
        if (mc.level == null || mc.player == null) return cam;
        // Casts from the target toward the camera against visual block shapes, ignoring fluids,
        // with the local player as the context entity.
        net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                target, cam, net.minecraft.world.level.ClipContext.Block.VISUAL,
                net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));
        if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return cam;
        net.minecraft.world.phys.Vec3 back = cam.subtract(target);
        // The camera is placed 0.6 blocks short of the hit, back toward the target, so it does not
        // sit inside the block face.
        return hit.getLocation().subtract(back.normalize().scale(0.6));
    }

    /**
     * Rotates in the horizontal plane, raising atan2(z, x) by a radians and always returning y =
     * 0.
     */
    private static net.minecraft.world.phys.Vec3 turn(net.minecraft.world.phys.Vec3 v, double a) {
        return new net.minecraft.world.phys.Vec3(v.x * Math.cos(a) - v.z * Math.sin(a), 0,
                v.x * Math.sin(a) + v.z * Math.cos(a));
    }

    private static AtomicCinematic.Pose aim(net.minecraft.world.phys.Vec3 cam,
                                                                   net.minecraft.world.phys.Vec3 target) {
        net.minecraft.world.phys.Vec3 look = target.subtract(cam);
        // Subtracting 90 converts atan2 to Minecraft yaw, so a look along +Z gives a yaw of 0.
        // Pitch is negated, so looking upward gives a negative pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(look.z, look.x)) - 90f;
        float pitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z)));
        return new AtomicCinematic.Pose(cam, yaw, pitch);
    }
}
