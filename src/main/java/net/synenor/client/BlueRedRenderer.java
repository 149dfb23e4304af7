/*
 * Mirrors the Blue, Red and purple skill effects on the client. receive() turns numbered packet
 * kinds into entries in static maps and lists, keyed by entity id or shot key. tick() advances the
 * shared tick counter `clock`, fires one-shot sounds, shakes and particles at exact ages, and
 * expires old entries. Each frame, render() (inline) or deferForShaderPack() (shader-pack path)
 * plans the bloom first; emit() then writes a blended layer and an additive layer, renderOverlay()
 * draws screen-space impact frames, and flushPostFx() hands the planned bloom to the post pass.
 * Every stored time is a value of `clock`; positions add the render partial for smooth motion.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.config.SyneNorConfig;
import net.synenor.network.BlueRedPayload;
import net.synenor.skill.BlueRedRules;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3fc;

/** Client state and schedule for Blue and Red visuals keyed by server entity id. */
public final class BlueRedRenderer {
    private BlueRedRenderer() {
    }

    /**
     * Dispatches on p.kind(). Kinds 0 and 1 update or retire a blue, 2 is a blue burst, 3, 4 and 5
     * are Red charge start, cancel and launch, 6 and 8 are Red hits, 7 and 9 are purple merges,
     * and 10 to 12 are purple shot start, fire and end. Unknown kinds are ignored. Each new entry
     * is stamped with the current clock, so its age later reads as clock + partial - stamp.
     */
    public static void receive(BlueRedPayload p) {
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        switch (p.kind()) {
            case 0 -> {
                BlueView v = BLUES.get(p.ownerId());
                // A missing view, or one already vanishing (goneAt set), is replaced by a fresh
                // one. A new cast for the same owner therefore restarts born and readyAt instead
                // of reviving the fading sphere.
                if (v == null || v.goneAt >= 0.0) {
                    v = new BlueView();
                    v.prev = at;
                    v.born = clock;
                    BLUES.put(p.ownerId(), v);
                } else {
                    // The next interpolation starts from where the blue is drawn at a full step.
                    // This keeps the render point continuous instead of snapping back to the
                    // previous packet position.
                    v.prev = drawn(v, 1.0);
                }
                // The trail takes the previous server position (or the first one) and keeps at
                // most 16 entries. trail and trailAt are pushed and trimmed together, so they
                // always have the same length.
                v.trail.addLast(v.pos == null ? at : v.pos);
                v.trailAt.addLast(clock);
                while (v.trail.size() > 16) {
                    v.trail.removeFirst();
                    v.trailAt.removeFirst();
                }

                // gap is the tick spacing between packets, clamped to 1..8, and is used as the
                // interpolation length in drawn() and predict(). Packets at clock 10 and 13 give
                // gap 3, so the sphere moves from prev to pos over 3 ticks. A 30-tick silence is
                // clamped to 8.
                v.gap = Math.max(1.0, Math.min(8.0, clock - v.at));
                v.pos = at;
                v.at = clock;
                // p.state() is used directly as an enum ordinal, so it must be in range for
                // BlueState.
                BlueRedRules.BlueState state = BlueRedRules.BlueState.values()[p.state()];
                // readyAt < 0 makes the ready flourish fire once per view. The first packet whose
                // state is not CHARGING stamps readyAt and plays the sound, 90 particles and a
                // ground wave.
                if (state != BlueRedRules.BlueState.CHARGING && v.readyAt < 0.0) {
                    v.readyAt = clock;
                    BlueRedSounds.play(at, BlueRedSounds.BLUE_READY, 2f, 1f);
                    for (int i = 0; i < 90; i++) {
                        Vec3 d = randomDir();
                        // Every third particle is a spark. Each one starts 0.8 blocks out along a
                        // random direction and moves outward at 0.55 to 1.15 per tick.
                        spray(i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.SOUL_FIRE_FLAME,
                                at.add(d.scale(0.8)), d.scale(0.55 + RANDOM.nextDouble() * 0.6));
                    }
                    ImpactDebrisRenderer.groundWave(groundUnder(at), 22.0, 0x3A8CFF);
                }
                v.state = state;
            }
            case 1 -> {
                BlueView v = BLUES.get(p.ownerId());
                // Only the first vanish packet counts. goneAt then drives the fade in emit() and
                // the removal 14 ticks later in tick().
                if (v != null && v.goneAt < 0.0) {
                    v.goneAt = clock;
                    // Uses the predicted point when there is one, so the local caster sees the
                    // vanish where their own blue is drawn.
                    Vec3 c = v.own != null ? v.own : v.pos;
                    BlueRedSounds.play(c, BlueRedSounds.BLUE_VANISH, 1.4f, 1f);
                    // 40 particles start 4 blocks out and move inward (negative scale), collapsing
                    // onto the sphere.
                    for (int i = 0; i < 40; i++) {
                        Vec3 d = randomDir();
                        spray(i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.SOUL_FIRE_FLAME,
                                c.add(d.scale(4.0)), d.scale(-0.28));
                    }
                }
            }
            case 2 -> {
                // Blue-coloured burst at the packet point; tick() drops it after 20 ticks.
                BURSTS.add(new Burst(at, clock, true));
                sound(at, SoundEvents.GLASS_BREAK, 2f, 0.6f);
            }
            // Red charge start. The stamp drives redChargeAge, the orb drawing, the cast sound at
            // age 6 and the held shake. A repeated start overwrites the stamp.
            case 3 -> CHARGES.put(p.ownerId(), clock);
            case 4 -> {
                // Cancel: the charge and the owner's sounds end. The fizzle goes to the same
                // held-orb spot emit() uses for the charging orb: 1.9 ahead, 0.45 to the right and
                // 0.3 below the eyes.
                CHARGES.remove(p.ownerId());
                BlueRedSounds.end(p.ownerId());
                ClientLevel lvl = Minecraft.getInstance().level;
                Entity owner = lvl == null ? null : lvl.getEntity(p.ownerId());
                if (owner != null) {
                    Vec3 view = owner.getViewVector(1f);
                    Vec3 right = view.cross(new Vec3(0, 1, 0));
                    // Looking straight up or down makes the cross product with world up nearly
                    // zero. The right offset is then dropped instead of normalizing a zero vector.
                    right = right.lengthSqr() < 1.0e-6 ? Vec3.ZERO : right.normalize();
                    Vec3 where = owner.getEyePosition().add(view.scale(1.9))
                            .add(right.scale(0.45)).add(0, -0.3, 0);
                    FIZZLES.add(new Burst(where, clock, false));
                    sound(where, SoundEvents.FIRE_EXTINGUISH, 1f, 1.4f);
                }
            }
            case 5 -> {
                CHARGES.remove(p.ownerId());
                // Launch: the charge ends and a Flight starts at the packet point, heading along
                // the packet direction.
                Flight fl = new Flight(p.ownerId(), at, new Vec3(p.dx(), p.dy(), p.dz()), clock);
                // state carries the power ×100, and 0 or less means full power 1.0. For example,
                // state 60 gives power 0.6.
                fl.power = p.state() > 0 ? p.state() / 100.0 : 1.0;
                FLIGHTS.add(fl);
                LocalPlayer me = Minecraft.getInstance().player;
                if (me != null && me.getId() == p.ownerId()) {
                    double power = p.state() > 0 ? p.state() / 100.0 : 1.0;
                    // Feedback for the caster only. At power 0.6, trauma is 0.55 + 0.21 = 0.76 and
                    // the FOV punch is 1.096.
                    SyneNorCinematicEngine.addTrauma((float) (0.55 + 0.35 * power), 14);
                    SyneNorCinematicEngine.setFovPunch((float) (1.06 + 0.06 * power), 3);
                    // Recoil uses only the horizontal part of the direction, so a
                    // straight-vertical shot gives no push. The kick scales with power squared:
                    // power 0.6 pushes 0.27 back and 0.0432 up.
                    Vec3 dir = new Vec3(p.dx(), 0, p.dz());
                    if (SyneNorConfig.CLIENT.redRecoil && dir.lengthSqr() > 1.0e-6) {
                        Vec3 kick = dir.normalize().scale(-0.75 * power * power);
                        me.push(kick.x, 0.12 * power * power, kick.z);
                    }
                    if (SyneNorConfig.CLIENT.impactFrames) {
                        // IMPACTS holds at most one frame, because every new one clears the list
                        // first.
                        IMPACTS.clear();
                        IMPACTS.add(new Burst(at, clock, false, new Vec3(p.dx(), p.dy(), p.dz())));
                    }
                }
                BlueRedSounds.fire(p.ownerId(), at, BlueRedSounds.RED_FIRE, 2f);
            }
            case 6 -> {
                // Red hit: the owner's oldest open flight is closed at the hit point, so its head
                // stops there and fades.
                endFlight(p.ownerId(), at);
                BURSTS.add(new Burst(at, clock, false, new Vec3(p.dx(), p.dy(), p.dz())));
                impactFx(at, 30);
                impactNear(at);
                LocalPlayer me = Minecraft.getInstance().player;
                if (me != null) {
                    // The shake falls linearly to zero at 40 blocks. At 10 blocks it is 0.45 ×
                    // 0.75 = 0.3375.
                    SyneNorCinematicEngine.addTrauma((float) Math.max(0,
                            0.45 * (1 - me.position().distanceTo(at) / 40.0)), 10);
                }
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 3f, 0.8f);
            }
            case 7 -> {
                // Purple merge. The Red flight of otherId ends, and the owner's blue is removed
                // outright with no fade. The same position is added twice: PURPLES drives the
                // 422-tick sequence and AFTERMATHS the after-detonation ground effect, kept up to
                // 720 ticks.
                endFlight(p.otherId(), at);
                BLUES.remove(p.ownerId());
                PURPLES.add(new Purple(at, clock));
                AFTERMATHS.add(new Purple(at, clock));
                PurpleCinematic.receive(p);
            }
            case 8 -> {
                // A lighter hit: the same directional burst with 18 particles, a 0.35 shake that
                // reaches zero at 40 blocks, and an extra kick for the owner.
                BURSTS.add(new Burst(at, clock, false, new Vec3(p.dx(), p.dy(), p.dz())));
                impactFx(at, 18);
                impactNear(at);
                LocalPlayer me = Minecraft.getInstance().player;
                if (me != null) {
                    SyneNorCinematicEngine.addTrauma((float) Math.max(0,
                            0.35 * (1 - me.position().distanceTo(at) / 40.0)), 8);
                }
                if (me != null && me.getId() == p.ownerId()) {
                    SyneNorCinematicEngine.addTrauma(0.5f, 6);
                    SyneNorCinematicEngine.setFovPunch(0.95f, 3);
                }
                sound(at, SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 1.1f);
            }
            case 9 -> {
                endFlight(p.otherId(), at);
                BLUES.remove(p.ownerId());
                // Small purple. state is power ×100 with no default here, so state 0 gives power
                // 0. Clearing IMPACTS cancels any impact frame in progress.
                SMALLS.add(new Small(at, clock, p.state() / 100.0));
                IMPACTS.clear();
                BlueRedSounds.smallPurple(at);
                LocalPlayer near = Minecraft.getInstance().player;
                if (near != null) {
                    // The shake reaches zero at 48 blocks; at 24 blocks it is 0.3.
                    SyneNorCinematicEngine.addTrauma((float) Math.max(0,
                            0.6 * (1 - near.position().distanceTo(at) / 48.0)), 10);
                }
            }
            case 10 -> {
                // Shot cast: the owner's blue and Red charge are removed, then a charging ShotView
                // is opened under the owner id.
                BLUES.remove(p.ownerId());
                CHARGES.remove(p.ownerId());
                trackShotStart(p.ownerId(), clock);
                BlueRedSounds.cast(p.ownerId(), BlueRedSounds.SHOT_FORMATION,
                        BlueRedSounds.SHOT_FORMATION_STEREO, BlueRedSounds.SHOT_LOOP);
            }
            case 11 -> {
                // state carries the shot power ×100.
                double pw = p.state() > 0 ? p.state() / 100.0 : 1.0;
                // trackShotFire moves this view to a fresh negative key. v is still the object the
                // sound supplier below reads, so a later end packet updates what it hears.
                ShotView v = trackShotFire(p.ownerId(), clock, at,
                        new Vec3(p.dx(), p.dy(), p.dz()), pw);
                // The fire sound follows the lance head until the shot ends.
                double maxRange = BlueRedRules.shotRange(v.power);
                // A one-element array lets the lambda keep the last position. While v.origin is
                // null, the supplier keeps returning the launch point.
                Vec3[] last = {at};
                BlueRedSounds.fireFollowing(p.ownerId(), () -> {
                    if (v.origin != null) {
                        // The lance head advances 2 × dir per tick of clock, without the partial,
                        // and stops at shotRange. Once the shot has ended, the head sits at the
                        // recorded end point.
                        last[0] = v.ended >= 0.0 && v.end != null
                                ? v.end
                                : v.origin.add(v.dir.scale(
                                        Math.min((clock - v.fired) * 2.0, maxRange)));
                    }
                    return last[0];
                }, BlueRedSounds.SHOT_FIRE, 3f);
                LocalPlayer me = Minecraft.getInstance().player;
                if (me != null && me.getId() == p.ownerId()) {
                    // The owner gets a shake and FOV punch that grow with power. Everyone else
                    // gets a shake that falls to zero at 48 blocks.
                    SyneNorCinematicEngine.addTrauma((float) (0.55 + 0.45 * v.power), 18);
                    SyneNorCinematicEngine.setFovPunch((float) (1.07 + 0.06 * v.power), 5);
                } else if (me != null) {
                    SyneNorCinematicEngine.addTrauma((float) Math.max(0,
                            0.55 * (1 - me.position().distanceTo(at) / 48.0)), 10);
                }
            }
            case 12 -> {
                // state 1: the shot was called off before it fired.
                if (trackShotEnd(p.ownerId(), clock, at, p.state() == 1)) {
                    BlueRedSounds.end(p.ownerId());
                }
            }
            default -> {
            }
        }
    }

    /** Ticks since blue appeared. */
    static double blueAge(int id, float partial) {
        // Returns -1 for no blue or a vanishing one. born is the tick the view was created, so the
        // age counts from the first packet.
        BlueView b = BLUES.get(id);
        return b == null || b.goneAt >= 0.0 ? -1 : clock + partial - b.born;
    }

    /** Ticks since this owner's Red charge began, or -1 when none. */
    static double redChargeAge(int id, float partial) {
        Double s = CHARGES.get(id);
        return s == null ? -1 : clock + partial - s;
    }

    /** Ticks since this owner's purple shot began charging, or -1 when none is charging. */
    public static double shotChargeAge(int id, float partial) {
        ShotView s = SHOTS.get(id);
        // Looks only at the view under the owner id. Fired views move to negative keys, so that
        // slot holds only a charging shot; a fired or ended one gives -1.
        return s == null || s.fired >= 0.0 || s.ended >= 0.0 ? -1 : clock + partial - s.start;
    }

    /** Ticks since this owner's most recent purple shot fired, or -1 when none. */
    static double sinceHollowPurple(int id, float partial) {
        // Scans every shot because fired ones sit under negative keys. The smallest age wins,
        // meaning the most recent fire. Ended lances still count until tick() removes them.
        double best = -1;
        for (ShotView s : SHOTS.values()) {
            if (s.ownerId == id && s.fired >= 0.0) {
                double age = clock + partial - s.fired;
                if (best < 0 || age < best) {
                    best = age;
                }
            }
        }
        return best;
    }

    /** Ticks since this owner's most recent Red launched, or -1 when none. */
    static double sinceShot(int id, float partial) {
        // The same smallest-age scan over flights. Flights that have ended but not yet expired are
        // included.
        double best = -1;
        for (Flight f : FLIGHTS) {
            if (f.owner == id) {
                double s = clock + partial - f.at;
                if (best < 0 || s < best) {
                    best = s;
                }
            }
        }
        return best;
    }

    /** Does this owner have a live blue? */
    public static boolean hasActiveBlue(int owner) {
        BlueView v = BLUES.get(owner);
        return v != null && v.goneAt < 0.0;
    }

    /** Is this owner's Red still charging? True from cast to launch. */
    public static boolean isChargingRed(int owner) {
        // CHARGES entries are removed on cancel (kind 4), launch (5), shot cast (10), or after 400
        // ticks in tick().
        return CHARGES.containsKey(owner);
    }

    /** Is this owner's purple shot still charging (neither fired nor ended)? */
    public static boolean isChargingShot(int owner) {
        ShotView s = SHOTS.get(owner);
        return s != null && s.fired < 0.0 && s.ended < 0.0;
    }

    /**
     * BLUES maps the owner entity id to its blue view. CHARGES maps the owner id to the tick its
     * Red charge began.
     */
    private static final Map<Integer, BlueView> BLUES = new HashMap<>();
    private static final Map<Integer, Double> CHARGES = new HashMap<>();
    /**
     * Flights in launch order. endFlight relies on this order to close an owner's oldest open
     * flight first.
     */
    private static final List<Flight> FLIGHTS = new ArrayList<>();

    /** Any Red in flight? */
    static boolean anyFlight() {
        return !FLIGHTS.isEmpty();
    }

    /**
     * BURSTS are hit bursts kept 20 ticks, FIZZLES are cancelled-charge puffs kept 14 ticks, and
     * SMALLS are small purples kept 100 ticks.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static final List<Burst> FIZZLES = new ArrayList<>();
    private static final List<Small> SMALLS = new ArrayList<>();
    /** Purple shots: keyed by owner id while charging, then by a fresh negative
     *  key once fired, so one owner can have several lances in flight. */
    private static final Map<Integer, ShotView> SHOTS = new HashMap<>();
    /**
     * Decremented before each use, so fired keys run -1, -2 and so on. They cannot clash with
     * non-negative owner ids.
     */
    private static int nextShotKey = 0;

    /** Open a shot orb at cast time. */
    static ShotView trackShotStart(int owner, double now) {
        // A second start for the same owner replaces the previous charging view.
        ShotView v = new ShotView(owner, now);
        SHOTS.put(owner, v);
        return v;
    }

    /** Attach a fire packet (origin/dir/power) to the owner's charging orb, or
     *  open one itself when the start packet was missed, and move it to a
     *  fired slot. */
    static ShotView trackShotFire(int owner, double now, Vec3 origin, Vec3 dir,
            double power) {
        // Removing by owner id takes the charging view out of the owner slot, so the next cast can
        // open a new one while this lance flies.
        ShotView v = SHOTS.remove(owner);
        if (v == null) {
            // When the start packet was missed, start is set 50 ticks back. The charge-time
            // checks, such as the merge ink at start + 18 in planBloom, are then already past and
            // do not fire at launch.
            v = new ShotView(owner, now - 50.0);
        }
        v.fired = now;
        v.origin = origin;
        v.dir = dir;
        v.power = power;
        SHOTS.put(--nextShotKey, v);
        return v;
    }

    /**
     * End a shot. When called off, drops the owner's charging orb and returns
     * whether one existed; otherwise ends the owner's oldest lance still in
     * flight and returns false.
     */
    static boolean trackShotEnd(int owner, double now, Vec3 at, boolean reset) {
        if (reset) {
            // Called off: only the charging slot under the owner id is touched. The result tells
            // the caller whether an orb existed.
            return SHOTS.remove(owner) != null;
        }
        ShotView oldestFlying = null;
        // Keys come out of the map in no set order, so the oldest lance is found by comparing
        // fired ticks among the owner's lances still flying.
        for (ShotView v : SHOTS.values()) {
            if (v.ownerId == owner && v.fired >= 0.0 && v.ended < 0.0
                    && (oldestFlying == null || v.fired < oldestFlying.fired)) {
                oldestFlying = v;
            }
        }
        if (oldestFlying != null) {
            oldestFlying.ended = now;
            oldestFlying.end = at;
        }
        return false;
    }

    /** For unit tests: reset all shot tracking and the clock. */
    static void clearShotsForTest() {
        SHOTS.clear();
        nextShotKey = 0;
        clock = 0;
    }

    /**
     * Purple positions kept for 720 ticks. emit() draws them only from age 300, the detonation.
     */
    private static final List<Purple> AFTERMATHS = new ArrayList<>();

    /** tan(half vertical FOV) used by the opening-bar overlay; updated from the projection each frame. */
    private static double barsTan = Math.tan(Math.toRadians(35.0));

    private static final List<Purple> PURPLES = new ArrayList<>();
    /** Screen-space impact frames. */
    private static final List<Burst> IMPACTS = new ArrayList<>();
    /**
     * Tick counter advanced only by tick() while a level is loaded and the game is not paused;
     * reset() sets it to 0. Every stored stamp is one of its whole-tick values, so the
     * exact-equality checks in tick() can match.
     */
    private static double clock;

    private static void impactNear(Vec3 at) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Needs impact frames enabled and the viewer within 48 blocks. The new frame replaces any
        // current one.
        if (SyneNorConfig.CLIENT.impactFrames && player != null
                && player.position().distanceTo(at) < 48) {
            IMPACTS.clear();
            IMPACTS.add(new Burst(at, clock, false));
        }
    }

    /** Tick clock plus the render partial. */
    static double now(float partial) {
        return clock + partial;
    }

    private static void hum(int owner) {
        // blueHum gets three suppliers that look the owner up in BLUES each time, so they follow a
        // replacement view for the same owner. They give the position (predicted point if any),
        // whether the blue is alive, and a level of 0.65 while charging or missing, else 1.0.
        BlueRedSounds.blueHum(owner, () -> {
            BlueView b = BLUES.get(owner);
            return b == null ? null : (b.own != null ? b.own : b.pos);
        }, () -> {
            BlueView b = BLUES.get(owner);
            return b != null && b.goneAt < 0.0;
        }, () -> {
            BlueView b = BLUES.get(owner);
            return b == null || b.state == BlueRedRules.BlueState.CHARGING ? 0.65 : 1.0;
        });
    }

    /** State of this mage's live blue: 1 when READY, 0 otherwise, or -1 if none. */
    static int blueState(int owner) {
        BlueView b = BLUES.get(owner);
        return b == null || b.goneAt >= 0.0 ? -1 : (b.state == BlueRedRules.BlueState.READY ? 1 : 0);
    }

    // ─── pull blur: a tapering ribbon through recent positions ───
    /** entity id → recent mid-body positions, newest last */
    private static final Map<Integer, ArrayDeque<Vec3>> PULLED = new HashMap<>();

    /**
     * Each tick, records the mid-body point of every living entity within the configured pull
     * radius of a live blue's server position, keeping the last 7. The local player is skipped.
     * The seen set records an entity only once when it is near two blues.
     */
    private static void trackPulled(Minecraft client) {
        Set<Integer> seen = new HashSet<>();
        if (client.level != null) {
            for (BlueView b : BLUES.values()) {
                if (b.goneAt >= 0.0) {
                    continue;
                }
                for (LivingEntity e : client.level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(b.pos, b.pos).inflate(SyneNorConfig.SERVER.bluePullRadius))) {
                    if (e == client.player || !seen.add(e.getId())) {
                        continue;
                    }
                    ArrayDeque<Vec3> trail = PULLED.computeIfAbsent(e.getId(),
                            k -> new ArrayDeque<>());
                    trail.addLast(e.position().add(0, e.getBbHeight() * 0.5, 0));
                    while (trail.size() > 7) {
                        trail.removeFirst();
                    }
                }
            }
        }
        // Entities no longer near a blue lose their oldest point each tick and are dropped once
        // fewer than 2 remain. A full 7-point trail is gone after 6 ticks.
        PULLED.entrySet().removeIf(t -> {
            if (!seen.contains(t.getKey())) {
                t.getValue().pollFirst(); // fade out once freed
            }
            return t.getValue().size() < 2 && !seen.contains(t.getKey());
        });
    }

    /**
     * Closes only the first open flight of that owner in launch order. A hit with no open flight
     * changes nothing.
     */
    private static void endFlight(int owner, Vec3 at) {
        for (Flight f : FLIGHTS) {
            if (f.owner == owner && f.end == null) {
                f.end = at;
                f.endAt = clock;
                return;
            }
        }
    }

    /** Ground point under the newest purple and its age once it has detonated, or null. */
    public static double[] purpleWorld(float partial) {
        // Only the newest purple is used. It returns null before age 300, and after that x, y, z
        // of its ground point plus its age.
        if (PURPLES.isEmpty()) {
            return null;
        }
        Purple p = PURPLES.get(PURPLES.size() - 1);
        double age = clock + partial - p.at();
        if (age < 300.0) {
            return null; // not detonated yet
        }
        Vec3 g = groundUnder(p.pos());
        return new double[] { g.x(), g.y(), g.z(), age };
    }

    /** Ground level (top solid block) under an anchor. */
    private static Vec3 groundUnder(Vec3 at) {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) {
            return at;
        }
        // Height comes from the motion-blocking heightmap at the floored x and z. Without a level,
        // the anchor itself is returned.
        return new Vec3(at.x(), lvl.getHeight(Heightmap.Types.MOTION_BLOCKING,
                net.minecraft.util.Mth.floor(at.x()), net.minecraft.util.Mth.floor(at.z())), at.z());
    }

    private static void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Plays under the PLAYERS category with no distance delay; skipped when no level is
            // loaded.
            level.playLocalSound(at.x, at.y, at.z, sound,
                    SoundSource.PLAYERS, volume, pitch, false);
        }
    }

    /** World position of a blue's smoothed render point. */
    private static Vec3 drawn(BlueView v, double partial) {
        if (v.own != null) {
            return v.own; // the mage's own blue renders from the predicted point
        }
        // The fraction is (clock + partial - at) / gap: 0 on the packet tick and 1 one gap later.
        // For at 100, gap 4, clock 102 and partial 0.5, it is 0.625 of the way from prev to pos.
        return BlueRedVisual.interp(v.prev, v.pos, (clock + partial - v.at) / v.gap);
    }

    /**
     * Client-side prediction for the mage's own unanchored blue: it springs
     * toward a point 8 blocks along the current look vector, and is pulled back
     * toward the server position when it drifts more than 2.5 blocks away.
     */
    private static void predict(BlueView v, int owner, float partial) {
        LocalPlayer me = Minecraft.getInstance().player;
        // Prediction runs only for the local player's own blue while it is not anchored, not
        // vanishing and has a server position. Otherwise own is cleared, so drawn() falls back to
        // the server interpolation.
        if (me == null || me.getId() != owner || v.state == BlueRedRules.BlueState.ANCHORED
                || v.goneAt >= 0.0 || v.pos == null) {
            v.own = null;
            return;
        }
        double now = clock + partial;
        Vec3 server = BlueRedVisual.interp(v.prev, v.pos, (now - v.at) / v.gap);
        if (v.own == null) { // first look at it: start where the server sees it
            v.own = server;
            v.ownVel = Vec3.ZERO;
            v.ownAt = now;
            return;
        }
        // Integrate the elapsed time in short sub-steps: one coarse spring step
        // overshoots at a long dt.
        double dt = Math.min(2.0, now - v.ownAt);
        if (dt <= 0.0) {
            return;
        }
        v.ownAt = now;
        Vec3 target = me.getEyePosition(partial).add(me.getViewVector(partial).scale(8.0));
        // Fixed sub-steps of 0.25 ticks. A dt of 0.6 runs steps of 0.25, 0.25 and 0.1.
        for (double t = 0; t < dt; t += 0.25) {
            double h = Math.min(0.25, dt - t);
            // Damped spring toward the look target.
            v.ownVel = v.ownVel.scale(Math.pow(0.74, h)).add(target.subtract(v.own).scale(0.12 * h));
            v.own = v.own.add(v.ownVel.scale(h));
        }
        // Pull back toward the server position when drifting too far from it.
        if (v.own.distanceTo(server) > 2.5) {
            // Moves 20% of the way back to the server point on each call. Drift beyond 2.5 blocks
            // is drawn in over several frames rather than snapped.
            v.own = v.own.add(server.subtract(v.own).scale(0.2));
        }
    }

    /**
     * Snapshot of the pose, camera and partial from the world pass, used once by drawOverlay and
     * then cleared.
     */
    private record Overlay(Matrix4f pose, Camera camera, float partial) {}

    /** Pending world-space bloom of the Blue/Red/purple lights (see {@link GatePostFx}). */
    private static float[] bloom;

    /** True when a Blue/Red/purple bloom is planned for this frame. */
    public static boolean bloomPending() {
        return bloom != null;
    }

    /** Run the bloom planned in {@link #render} over the whole frame. */
    public static void flushPostFx() {
        // The plan is taken and cleared first, so each plan reaches the post pass at most once.
        // The indices map to strength, burst, sx, sy, partial, ink, 0, warp, warp size, and the
        // time in seconds (clock / 20).
        float[] b = bloom;
        bloom = null;
        if (b != null) {
            GatePostFx.process(b[0], b[1], b[2], b[3], b[4], b[7], 0, b[5], b[6],
                    (float) (clock / 20.0));
        }
    }

    /** Plans this frame's bloom parameters from the active lights. */
    private static void planBloom(PoseStack pose, Camera camera, float partial) {
        // With no purple, the light is the blue nearest the camera, replaced by the first open Red
        // flight; any Blue, Red or shot activity gives strength 0.45. With a purple, the newest
        // one's rising centre is the light at strength 0.65, with a burst around merge and
        // detonation. If strength stays 0, the method returns without writing `bloom`.
        double now = clock + partial;
        double strength = 0;
        double burst = 0;
        double warp = 0;
        double warpSize = 0;
        Vec3 light = null;
        if (PURPLES.isEmpty()) {
            double best = Double.MAX_VALUE;
            for (BlueView b : BLUES.values()) {
                // Uses the server position of every blue, vanishing ones included.
                double d = b.pos.distanceToSqr(camera.position());
                if (d < best) {
                    best = d;
                    light = b.pos;
                }
            }
            for (Flight f : FLIGHTS) {
                if (f.end == null) {
                    // The head of the first open flight in the list wins, with a 160-block range
                    // and no end point.
                    light = BlueRedVisual.redHead(f.origin, f.dir, now - f.at, 160.0, null);
                    break;
                }
            }
            if (light != null || !CHARGES.isEmpty() || !BURSTS.isEmpty() || !SMALLS.isEmpty() || !SHOTS.isEmpty()) {
                strength = 0.45;
            }
        } else {
            Purple p = PURPLES.get(PURPLES.size() - 1);
            double age = now - p.at();
            light = p.pos().add(0, BlueRedRules.purpleRise(age), 0);
            strength = 0.65; // baseline: the sphere itself always casts its own bloom
            if (age >= BlueRedRules.PURPLE_MERGE) {
                double rise = GateDraw.smooth((age - BlueRedRules.PURPLE_MERGE) / 106.0);
                double after = age - BlueRedRules.PURPLE_DETONATE;
                warp = rise;
                warpSize = BlueRedDraw.purpleSize(age) / (1.4 * Math.max(4.0, light.distanceTo(camera.position())));
            }
            // burst is 0.55 at detonation, falling to 0 over 24 ticks, plus a 0.35 smoothed rise
            // over ages 174 to 194 that lasts until age 202. At age 312 it is 0.55 × 0.5 = 0.275.
            burst = 0.55 * (1 - GateDraw.clamp01((age - BlueRedRules.PURPLE_DETONATE) / 24.0))
                    * (age >= BlueRedRules.PURPLE_DETONATE ? 1 : 0)
                    + 0.35 * GateDraw.smooth((age - 174.0) / 20.0)
                            * (age < BlueRedRules.PURPLE_VOID_END ? 1 : 0);
        }
        if (strength <= 0) {
            return;
        }
        // No purple but a shot alive: lock the light to it.
        if (light == null && !SHOTS.isEmpty()) {
            // Reached only when no blue or open flight set a light. It uses the first shot found,
            // at strength 0.58, and may still be null.
            light = activeShotPos(now, partial);
            strength = 0.58;
        }
        float sx = 0.5f;
        float sy = 0.5f;
        if (light != null) {
            Vec3 src = light.subtract(camera.position());
            // Project with the same matrix the level renders through.
            var clip = GatePostFx.project(pose.last().pose(), src);
            if (clip.w > 0.001f) {
                sx = clip.x / clip.w * 0.5f + 0.5f;
                sy = clip.y / clip.w * 0.5f + 0.5f;
            } else {
                // Light is behind the camera: no direction for burst or warp.
                burst = 0;
                warp = 0;
            }
            if (!PURPLES.isEmpty()) {
                // Fade the warp out as the purple envelops the viewer.
                double dist = light.distanceTo(camera.position());
                double size = BlueRedDraw.purpleSize(now - PURPLES.get(PURPLES.size() - 1).at());
                // The warp is full when the light is at least 2 × size away and fades toward 1.2 ×
                // size, as the sphere's edge nears the camera.
                warp *= GateDraw.smooth((dist - size * 1.2) / (size * 0.8));
            }
        }
        // A light exactly at screen centre with no burst is treated as having no direction, like
        // the behind-camera case, which also leaves sx and sy at 0.5.
        if (burst == 0 && light != null && sx == 0.5f && sy == 0.5f) {
            warp = 0;
        }
        // Impact-frame ink codes handed to the post pass.
        float ink = 0;
        if (!PURPLES.isEmpty() && SyneNorConfig.CLIENT.impactFrames) {
            // Floored age: 1 and 2 at ages 4 and 5, 3 and 4 at voidTouch and the tick after, then
            // 3, 4, 3, 4 over ages 300 to 303.
            int age = (int) Math.floor(now - PURPLES.get(PURPLES.size() - 1).at());
            if (age == 4) {
                ink = 1;
            } else if (age == 5) {
                ink = 2;
            }
            if (age == BlueRedDraw.voidTouch()) {
                ink = 3;
            } else if (age == BlueRedDraw.voidTouch() + 1) {
                ink = 4;
            }
            int t = age - 300;
            if (t >= 0 && t < 4) {
                ink = t % 2 == 0 ? 3 : 4;
            }
        }
        LocalPlayer viewer = Minecraft.getInstance().player;
        if (SyneNorConfig.CLIENT.impactFrames && viewer != null) {
            for (Small s : SMALLS) {
                if (viewer.position().distanceTo(s.pos()) > 64) {
                    continue;
                }
                // Each small purple within 64 blocks gives 3 and 4 at ages 0 and 1, then
                // alternates over ages 50 to 53, its quake tick in tick().
                int age = (int) Math.floor(now - s.at());
                if (age == 0) {
                    ink = 3;
                } else if (age == 1) {
                    ink = 4;
                }
                int t = age - 50;
                if (t >= 0 && t < 4) {
                    ink = t % 2 == 0 ? 3 : 4;
                }
            }
        }
        if (SyneNorConfig.CLIENT.impactFrames && viewer != null) {
            for (ShotView v : SHOTS.values()) {
                Entity owner = Minecraft.getInstance().level == null ? null
                        : Minecraft.getInstance().level.getEntity(v.ownerId);
                if (owner == null || viewer.position().distanceTo(owner.position()) > 64) {
                    continue;
                }
                // The merge tick is 18 ticks after the cast, the same age at which tick() punches
                // the caster's FOV. The -9 value keeps an unfired shot from matching fire tick 0
                // or 1.
                int merge = (int) Math.floor(now - v.start - BlueRedRules.SHOT_MERGE);
                int fire = v.fired < 0 ? -9 : (int) Math.floor(now - v.fired);
                if (merge == 0 || fire == 0) {
                    ink = 3;
                } else if (merge == 1 || fire == 1) {
                    ink = 4;
                }
            }
        }
        // The layout is strength scaled by the configured bloom strength, burst, screen x and y,
        // partial, warp, warp size capped at 0.9, and ink.
        bloom = new float[] { (float) (SyneNorConfig.CLIENT.bloomStrength * strength), (float) burst,
                sx, sy, partial, (float) warp, (float) Math.min(0.9, warpSize), ink };
    }

    /** World position of the active purple shot (held orb or lance head). */
    private static Vec3 activeShotPos(double now, float partial) {
        ClientLevel lvl = Minecraft.getInstance().level;
        // Returns the first usable shot in map order. A charging view whose owner is not loaded is
        // skipped, and the lance head uses the same 2-per-tick advance capped at shotRange.
        for (ShotView sv : SHOTS.values()) {
            if (sv.fired < 0.0 && lvl != null) {
                Entity owner = lvl.getEntity(sv.ownerId); // charging: the held orb
                if (owner != null) {
                    return owner.getEyePosition(partial).add(owner.getViewVector(partial).scale(3.8));
                }
            } else if (sv.origin != null && sv.dir != null) {
                return sv.ended >= 0.0 && sv.end != null ? sv.end
                        : sv.origin.add(sv.dir.scale(
                                Math.min((now - sv.fired) * 2.0,
                                        BlueRedRules.shotRange(sv.power))));
            }
        }
        return null;
    }

    public static void render(PoseStack pose, Camera camera, float partial) {
        float m11 = GatePostFx.projectionM11();
        if (m11 > 0.001f) {
            // The projection's m11 is 1 / tan(half vertical FOV), so its reciprocal gives barsTan.
            // Values near zero are ignored and keep the previous value.
            barsTan = 1.0f / m11; // 2/m11 = vertical FOV extent → tan(half) = 1/m11
        }
        // The pose matrix is copied, so changes made later in the frame to the PoseStack do not
        // move the overlay.
        overlay = new Overlay(new Matrix4f(pose.last().pose()), camera, partial);
        planBloom(pose, camera, partial);
        draw(pose, camera, partial);
    }

    private static Overlay overlay;

    private record Deferred(Matrix4f pose, Matrix4f modelView, Matrix4f projection,
            Camera camera, float partial) {}

    /**
     * Set only by deferForShaderPack. While it is non-null, renderOverlay draws nothing; it is
     * cleared when nothing is active or by reset().
     */
    private static Deferred deferred;

    /** Whether any Blue/Red/purple visual, including screen-space impact frames, is active. */
    public static boolean hasActiveVisuals() {
        return !BLUES.isEmpty() || !CHARGES.isEmpty() || !FLIGHTS.isEmpty()
                || !BURSTS.isEmpty() || !FIZZLES.isEmpty() || !PURPLES.isEmpty()
                || !AFTERMATHS.isEmpty() || !SMALLS.isEmpty() || !SHOTS.isEmpty()
                || !IMPACTS.isEmpty();
    }

    /**
     * Whether the world pass must be deferred because a shader pack is active.
     * {@code -Dgodwand.fuga.qa.defer} forces the path.
     */
    public static boolean shaderPackDeferred() {
        return AtomicPostFx.shaderPackActive()
                || Boolean.getBoolean("synenor.fuga.qa.defer");
    }

    /**
     * Plans the frame's screen bloom and, when the shader pack path is live,
     * stores the world pass instead of drawing inline. Returns whether the
     * inline draw is taken over.
     */
    public static boolean deferForShaderPack(PoseStack pose, Matrix4f modelView,
            Matrix4f projection, Camera camera, float partial) {
        // false tells the caller to draw inline. true means the inline draw must be skipped.
        if (!shaderPackDeferred()) {
            return false;
        }
        // Nothing active: clear stale frame state.
        if (!hasActiveVisuals()) {
            // With nothing active, the stale snapshot, deferred pass and bloom plan are dropped,
            // and the inline draw is still reported as taken over.
            deferred = null;
            overlay = null;
            bloom = null;
            return true;
        }
        // Unlike render(), the FOV comes from the given projection, and copies of the pose,
        // model-view and projection are stored instead of drawing.
        float m11 = projection.m11();
        if (m11 > 0.001f) {
            barsTan = 1.0f / m11;
        }
        overlay = new Overlay(new Matrix4f(pose.last().pose()), camera, partial);
        planBloom(pose, camera, partial);
        deferred = new Deferred(new Matrix4f(pose.last().pose()), new Matrix4f(modelView),
                new Matrix4f(projection), camera, partial);
        return true;
    }

    /** Inline world pass: opaque-blended layer, then additive layer. */
    private static void draw(PoseStack pose, Camera camera, float partial) {
        // The same empty check as hasActiveVisuals, so an idle frame changes no GL state.
        if (BLUES.isEmpty() && CHARGES.isEmpty() && FLIGHTS.isEmpty() && BURSTS.isEmpty()
                && FIZZLES.isEmpty() && PURPLES.isEmpty() && AFTERMATHS.isEmpty()
                && SMALLS.isEmpty() && SHOTS.isEmpty() && IMPACTS.isEmpty()) {
            return;
        }
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.enableDepthTest();
        // Depth testing stays on but depth writes are off, so terrain hides the effects without
        // the effects hiding each other. Culling is off so quads show from both sides.
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        SyneNorGeometry.colorWrite(true);
        SyneNorGeometry.setShaderColor(1, 1, 1, 1);
        BlueRedAtlas.bind();
        // Time in seconds wraps every 3600 seconds, so the float passed to the shader stays small.
        BlueRedShader.bind((float) (((clock + partial) / 20.0) % 3600.0)); // wrapped: sin(t) precision
        try {
            // emit() runs twice over the same state: layer 0 with normal alpha blending, layer 1
            // additive. Each draw call inside emit picks its layer through c.layer.
            for (int layer = 0; layer < 2; layer++) {
                if (layer == 0) {
                    SyneNorGeometry.defaultBlendFunc();
                } else {
                    SyneNorGeometry.additiveBlend();
                }
                BufferBuilder buffer = SyneNorGeometry.begin(PrimitiveTopology.QUADS,
                        DefaultVertexFormat.POSITION_TEX_COLOR);
                Vector3fc look = camera.forwardVector();
                emit(buffer, pose.last().pose(), camera.position(), new Vec3(look.x(), look.y(), look.z()),
                        layer, partial);
                SyneNorGeometry.draw(buffer.build());
            }
        } finally {
            // Runs in finally, so the state is restored even when emit throws.
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
            SyneNorGeometry.bluered(false);
            SyneNorGeometry.colored();
        }
    }

    /** Draws the screen-space overlay unless the world pass was deferred. */
    public static void renderOverlay() {
        if (deferred == null) {
            drawOverlay();
        }
    }

    private static void drawOverlay() {
        // The snapshot is used up here. Without one from this frame's render(), nothing draws, and
        // drawing also needs an impact frame or the purple cinematic's void phase.
        Overlay o = overlay;
        overlay = null;
        if (o == null || (IMPACTS.isEmpty() && !(PurpleCinematic.inVoid() && !PURPLES.isEmpty()))) {
            return;
        }
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.disableDepthTest(); // screen decal: no world depth
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        SyneNorGeometry.colorWrite(true);
        SyneNorGeometry.setShaderColor(1, 1, 1, 1);
        BlueRedAtlas.bind();
        BlueRedShader.bind((float) (((clock + o.partial()) / 20.0) % 3600.0)); // wrapped: sin(t) precision
        try {
            Vector3fc look = o.camera().forwardVector();
            Vec3 lookVec = new Vec3(look.x(), look.y(), look.z());
            Vec3 eye = o.camera().position();
            for (int layer = 0; layer < 2; layer++) {
                if (layer == 0) {
                    SyneNorGeometry.defaultBlendFunc();
                } else {
                    SyneNorGeometry.additiveBlend();
                }
                BufferBuilder b = SyneNorGeometry.begin(PrimitiveTopology.QUADS,
                        DefaultVertexFormat.POSITION_TEX_COLOR);
                GateDraw.Ctx c = new GateDraw.Ctx();
                c.v = b;
                c.m = o.pose();
                c.eye = eye;
                c.layer = layer;
                c.nearMin = 0.05;
                c.nearMax = 0.4;
                if (PurpleCinematic.inVoid() && !PURPLES.isEmpty()) {
                    Purple p = PURPLES.get(PURPLES.size() - 1);
                    BlueRedDraw.purpleVoid(c, p.pos(), clock + o.partial() - p.at(), eye, lookVec);
                }
                for (Burst b2 : IMPACTS) {
                    // The impact age is passed in whole ticks without the partial. A non-zero dir
                    // marks a directional (Red) impact.
                    BlueRedDraw.impact(c, b2.pos(), (int) (clock - b2.at()), eye, lookVec,
                            b2.blue(), b2.dir().lengthSqr() > 0);
                }
                SyneNorGeometry.draw(b.build());
            }
        } finally {
            SyneNorGeometry.enableDepthTest();
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
            SyneNorGeometry.bluered(false);
            SyneNorGeometry.colored();
        }
    }

    /**
     * Writes every effect for one layer into a single context in a fixed order: cinematic bars
     * (layer 0 only), pull blurs, blues, Red charges, flights, bursts, fizzles, purples, shots,
     * smalls, then aftermaths. Returns the quad count gathered in the context.
     */
    static int emit(VertexConsumer v, Matrix4f m, Vec3 eye, Vec3 look, int layer, float partial) {
        GateDraw.Ctx c = new GateDraw.Ctx();
        c.v = v;
        c.m = m;
        c.eye = eye;
        c.layer = layer;
        c.nearMin = 0.05;
        c.nearMax = 0.4;
        double now = clock + partial;
        if (layer == 0 && PurpleCinematic.active()) {
            BlueRedDraw.blackBars(c, eye, look, PurpleCinematic.bars(partial), barsTan);
        }
        if (!PULLED.isEmpty()) {
            ClientLevel level = Minecraft.getInstance().level;
            for (Map.Entry<Integer, ArrayDeque<Vec3>> t : PULLED.entrySet()) {
                Entity e = level == null ? null : level.getEntity(t.getKey());
                if (e != null && t.getValue().size() >= 2) {
                    // the recorded trail, oldest first, ending at the live position
                    List<Vec3> pts = new ArrayList<>(t.getValue());
                    // The live interpolated body point is appended, so the blur ends on the
                    // entity, not on last tick's sample.
                    pts.add(e.getPosition(partial).add(0, e.getBbHeight() * 0.5, 0));
                    BlueRedDraw.pullBlur(c, pts.toArray(new Vec3[0]), e.getBbWidth(), e.getId());
                }
            }
        }
        for (Map.Entry<Integer, BlueView> e : BLUES.entrySet()) {
            BlueView b = e.getValue();
            if (layer == 0) {
                // Prediction runs once per frame, on layer 0, so both layers draw the same
                // predicted point.
                predict(b, e.getKey(), partial);
            }
            // Hidden for the cast's first ticks.
            if (now - b.born < 6.0) {
                continue;
            }
            // The age passed starts at 0 on the first shown tick, which is the same tick 6 at
            // which tick() plays the appear sound.
            BlueRedDraw.blue(c, drawn(b, partial), b.state != BlueRedRules.BlueState.CHARGING, now - b.born - 6.0,
                    b.readyAt < 0 ? -1 : now - b.readyAt, b.puffs, now,
                    b.goneAt < 0 ? -1 : now - b.goneAt);
            // The ready wave is drawn for 16 ticks after readyAt.
            if (b.readyAt >= 0 && now - b.readyAt < 16) {
                BlueRedDraw.readyWave(c, drawn(b, partial), now - b.readyAt);
            }
        }
        ClientLevel level = Minecraft.getInstance().level;
        for (Map.Entry<Integer, Double> charge : CHARGES.entrySet()) {
            Entity owner = level == null ? null : level.getEntity(charge.getKey());
            if (owner == null) {
                continue;
            }
            // The orb sits ahead of the eyes, off to the right and a little low.
            Vec3 view = owner.getViewVector(partial);
            Vec3 right = view.cross(new Vec3(0, 1, 0));
            right = right.lengthSqr() < 1.0e-6 ? Vec3.ZERO : right.normalize();
            Vec3 at = owner.getEyePosition(partial).add(view.scale(1.9))
                    .add(right.scale(0.45)).add(0, -0.3, 0);
            double age = now - charge.getValue();
            // full is the configured charge length. The fraction min(1, age / full) at full 40 and
            // age 20 is 0.5.
            double full = SyneNorConfig.SERVER.redChargeTicks;
            // Nothing is drawn during the first 6 ticks, matching the tick of the cast sound in
            // tick().
            if (age < 6.0) {
                continue;
            }
            // Tint the caster's own view while charging.
            LocalPlayer me = Minecraft.getInstance().player;
            if (me != null && me.getId() == charge.getKey()) {
                // The caster's view tint is a sprite 0.5 ahead of the eye that fades in over about
                // 15 ticks. Layer 0 darkens and layer 1 adds a red glow that grows with the charge
                // fraction.
                double g = GateDraw.smooth(age / 15.0);
                if (layer == 0) {
                    GateDraw.sprite(c, eye.add(look.scale(0.5)), 4.0, 0.38 * g, 0x1A0003, BlueRedAtlas.SOLID);
                } else {
                    GateDraw.sprite(c, eye.add(look.scale(0.5)), 4.0,
                            (0.06 + 0.05 * Math.min(1.0, age / full)) * g, 0xFF1A2A, BlueRedAtlas.SOLID);
                }
            }
            Vec3 back = view.scale(-1);
            double shown = age - 6.0;
            BlueRedDraw.redCharge(c, at,
                    BlueRedVisual.redChargeSize(shown, (int) full), shown, Math.min(1, age / full),
                    age >= full, back, full - 6.0);
            BlueRedDraw.darkSwirl(c, owner.getPosition(partial).add(0, 1.1, 0), age,
                    Math.min(1, age / full), view);
        }
        for (Flight f : FLIGHTS) {
            double age = now - f.at;
            // after counts ticks since the hit. Alpha 1 - after / 10 fades over 10 ticks, the same
            // lingering time tick() keeps ended flights.
            double after = f.endAt < 0 ? 0 : now - f.endAt;
            Vec3 head = BlueRedVisual.redHead(f.origin, f.dir, age,
                    Math.min(160, SyneNorConfig.SERVER.redRange), f.end);
            BlueRedDraw.redFlight(c, f.origin, f.dir, head, age,
                    1.0 - GateDraw.clamp01(after / 10.0), f.owner * 31L + (long) f.at, f.end == null, f.power);
        }
        for (Burst b : BURSTS) {
            BlueRedDraw.burst(c, b.pos(), now - b.at(), b.blue(), b.dir());
        }
        for (Burst b : FIZZLES) {
            BlueRedDraw.redFizzle(c, b.pos(), now - b.at());
        }
        // Nothing purple draws during the cinematic blackout.
        if (!PurpleCinematic.blackout()) {
            for (Purple p : PURPLES) {
                double age = now - p.at();
                // The void frame dims the light with the world: fold its alpha
                // into the context's own fade so everything below softens together.
                c.fade = PurpleCinematic.active() && age < 194.0
                        ? 1.0 - Math.min(1.0, BlueRedDraw.voidAlpha(age) / 0.55) : 1;
                ClientLevel lvl = Minecraft.getInstance().level;
                // groundAt and groundY are static values read by BlueRedDraw. They are set just
                // before each draw and cleared right after, so no other draw sees this purple's
                // ground.
                BlueRedDraw.groundAt = lvl == null ? null : (x, z) -> lvl.getHeight(
                        Heightmap.Types.MOTION_BLOCKING,
                        net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                // The ground under this column.
                BlueRedDraw.groundY = lvl == null ? Double.NaN
                        : lvl.getHeight(Heightmap.Types.MOTION_BLOCKING,
                                net.minecraft.util.Mth.floor(p.pos().x), net.minecraft.util.Mth.floor(p.pos().z));
                BlueRedDraw.purple(c, p.pos(), age, eye, look);
                BlueRedDraw.groundY = Double.NaN;
                BlueRedDraw.groundAt = null;
                c.fade = 1;
            }
        }
        for (ShotView sv : SHOTS.values()) {
            if (sv.fired < 0.0) {
                Entity owner = Minecraft.getInstance().level == null ? null
                        : Minecraft.getInstance().level.getEntity(sv.ownerId);
                if (owner == null) {
                    continue;
                }
                // The charging orb is held 3.8 blocks along the owner's view.
                Vec3 view = owner.getViewVector(partial);
                BlueRedDraw.purpleShotCharge(c, owner.getEyePosition(partial).add(view.scale(3.8)),
                        view, look, now - sv.start);
                continue;
            }
            double t = now - sv.fired;
            // The same head formula as tick() and activeShotPos, but time here includes the
            // partial. The second argument is -1 while the lance is still flying.
            Vec3 head = sv.ended >= 0.0 && sv.end != null ? sv.end
                    : sv.origin.add(sv.dir.scale(
                            Math.min(t * 2.0, BlueRedRules.shotRange(sv.power))));
            BlueRedDraw.purpleShotFlight(c, sv.origin, sv.dir, head, t,
                    sv.ended < 0.0 ? -1 : now - sv.ended, sv.power);
        }
        for (Small s : SMALLS) {
            ClientLevel lvl = Minecraft.getInstance().level;
            BlueRedDraw.groundAt = lvl == null ? null : (x, z) -> lvl.getHeight(
                    Heightmap.Types.MOTION_BLOCKING,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
            BlueRedDraw.smallPurple(c, s.pos(), now - s.at(), s.power(), look);
            BlueRedDraw.groundAt = null;
        }
        for (Purple p : AFTERMATHS) {
            double after = now - p.at() - 300; // the aftermath starts at detonation
            if (after < 0) {
                continue;
            }
            ClientLevel lvl = Minecraft.getInstance().level;
            BlueRedDraw.groundAt = lvl == null ? null : (x, z) -> lvl.getHeight(
                    Heightmap.Types.MOTION_BLOCKING,
                    net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
            BlueRedDraw.purpleAftermath(c, p.pos(), after);
            BlueRedDraw.groundAt = null;
        }
        return c.quads;
    }

    /**
     * blue selects the blue-coloured variant. The three-argument form gives a zero dir, which
     * marks a non-directional burst.
     */
    record Burst(Vec3 pos, double at, boolean blue, Vec3 dir) {
        Burst(Vec3 pos, double at, boolean blue) {
            this(pos, at, blue, Vec3.ZERO);
        }
    }

    record Purple(Vec3 pos, double at) {}

    /** A small purple. */
    record Small(Vec3 pos, double at, double power) {}

    /**
     * A purple shot from cast to end. Its own object so fire and end packets
     * can be paired to the specific orb they launched or ended.
     */
    static final class ShotView {
        final int ownerId;
        final double start;
        /**
         * fired and ended are -1 until set. origin, dir and end stay null until the fire or end
         * packet arrives.
         */
        double fired = -1.0;
        double ended = -1.0;
        double power = 1.0;
        Vec3 origin;
        Vec3 dir;
        Vec3 end;

        ShotView(int ownerId, double start) {
            this.ownerId = ownerId;
            this.start = start;
        }
    }

    static final class BlueView {
        /**
         * prev and pos are the interpolation start and the latest server position, at is the tick
         * pos arrived, and gap is the interpolation length in ticks.
         */
        Vec3 prev;
        Vec3 pos;
        double at;
        double gap = 2;
        /**
         * readyAt and goneAt are -1 until the ready state or the vanish packet arrives; born is
         * the creation tick.
         */
        double readyAt = -1;
        double born;
        double goneAt = -1;
        BlueRedRules.BlueState state = BlueRedRules.BlueState.CHARGING;
        final List<BlueRedDraw.Puff> puffs = new ArrayList<>();
        /**
         * Prediction state for the local caster's blue, kept by predict(). own is null whenever
         * the blue is not predicted.
         */
        Vec3 own;
        Vec3 ownVel = Vec3.ZERO;
        double ownAt = -1.0;

        /**
         * Parallel deques filled in receive(), capped at 16, and always trimmed together.
         */
        final ArrayDeque<Vec3> trail = new ArrayDeque<>();
        final ArrayDeque<Double> trailAt = new ArrayDeque<>();
    }

    /** In-flight red shot. */
    static final class Flight {
        final int owner;
        final Vec3 origin;
        final Vec3 dir;
        final double at;
        double power = 1.0;
        Vec3 end;
        /**
         * Set with end by endFlight. -1 means the flight is still open.
         */
        double endAt = -1;

        Flight(int owner, Vec3 origin, Vec3 dir, double at) {
            this.owner = owner;
            this.origin = origin;
            this.dir = dir;
            this.at = at;
        }
    }

    /**
     * Clears every table, the frame snapshots and the shot key counter, and resets sound state and
     * the clock. tick() calls it whenever no level is loaded.
     */
    public static void reset() {
        BlueRedSounds.reset();
        SHOTS.clear();
        nextShotKey = 0;
        SMALLS.clear();
        PULLED.clear();
        AFTERMATHS.clear();
        BLUES.clear();
        CHARGES.clear();
        FLIGHTS.clear();
        BURSTS.clear();
        FIZZLES.clear();
        PURPLES.clear();
        IMPACTS.clear();
        deferred = null;
        overlay = null;
        bloom = null;
        clock = 0;
    }

    /**
     * clock is incremented before any age check, so every "age == N" test compares against the new
     * tick. Expiry of bursts, fizzles, impacts, flights and charges runs before this tick's
     * triggers.
     */
    public static void tick(Minecraft client) {
        SyneNorPrewarm.tick(client);
        if (client.level == null) {
            reset();
            return;
        }
        // While paused, the clock stops and every effect freezes in place.
        if (client.isPaused()) {
            return;
        }
        clock++;
        BlueRedHand.tickCamera();
        trackPulled(client);
        BURSTS.removeIf(b -> clock - b.at() > 20);
        FIZZLES.removeIf(b -> clock - b.at() > 14);
        IMPACTS.removeIf(b -> clock - b.at() > 6);
        // Ended flights stay 10 ticks for their fade. Open ones expire 200 ticks after launch.
        FLIGHTS.removeIf(f -> f.endAt >= 0 ? clock - f.endAt > 10 : clock - f.at > 200);
        // Charges never launched or cancelled expire after 400 ticks.
        CHARGES.values().removeIf(at -> clock - at > 400);
        Camera view = Minecraft.getInstance().gameRenderer.mainCamera();
        if (view != null) {
            for (BlueView v : BLUES.values()) {
                if (v.readyAt >= 0 && v.pos != null) {
                    double d = v.pos.distanceTo(view.position());
                    double t = clock - v.readyAt;
                    // A shake as the ready wave's front crosses the camera.
                    if ((d > BlueRedDraw.readyWave(t - 1) && d <= BlueRedDraw.readyWave(t))
                            || (t == 0 && d <= BlueRedDraw.readyWave(0))) {
                        // Strength 0.45 falls with distance but never below 0.15. At 20 blocks it
                        // is 0.225.
                        SyneNorCinematicEngine.addTrauma((float) Math.max(0.15, 0.45 * (1 - d / 40.0)), 10);
                    }
                }
            }
        }
        for (Purple p : PURPLES) {
            particles(p, clock - p.at());
        }
        // Held shake while the local player is charging.
        LocalPlayer self = Minecraft.getInstance().player;
        if (self != null) {
            Double redStart = CHARGES.get(self.getId());
            if (redStart != null) {
                // k is the charge fraction. The held shake rises from 0.14 to 0.26, then jumps to
                // 0.40 once fully charged; 20 of 40 ticks gives 0.2.
                double k = (clock - redStart) / SyneNorConfig.SERVER.redChargeTicks;
                SyneNorCinematicEngine.holdTrauma((float) (k >= 1 ? 0.40 : 0.14 + 0.12 * k));
            }
            BlueView mine = BLUES.get(self.getId());
            if (mine != null && mine.goneAt < 0 && mine.state != BlueRedRules.BlueState.ANCHORED) {
                SyneNorCinematicEngine.holdTrauma(0.12f); // the blue hangs in your hand
            }
        }
        // The blue's appear sound and hum start once it is shown.
        for (Map.Entry<Integer, BlueView> e : BLUES.entrySet()) {
            BlueView v = e.getValue();
            // An exact age of 6 fires once per blue, the first tick it is drawn.
            if (v.goneAt < 0 && clock - v.born == 6.0 && v.pos != null) {
                BlueRedSounds.play(v.pos, BlueRedSounds.BLUE_APPEAR, 1.3f, 1f);
                hum(e.getKey()); // keep it bound to the sphere as it moves
            }
        }
        // The red's cast sound once its orb is shown.
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl != null) {
            for (Map.Entry<Integer, Double> charge : CHARGES.entrySet()) {
                // The Red cast sound also fires at exactly age 6, the first tick emit() draws the
                // orb; owners not loaded are skipped.
                if (clock - charge.getValue() == 6.0) {
                    Entity who = lvl.getEntity(charge.getKey());
                    if (who != null) {
                        BlueRedSounds.cast(charge.getKey(), BlueRedSounds.RED_FORMATION,
                                BlueRedSounds.RED_FORMATION_STEREO, BlueRedSounds.RED_HOLD);
                    }
                }
            }
        }

        if (lvl != null) {
            for (Map.Entry<Integer, Double> charge : CHARGES.entrySet()) {
                Entity owner = lvl.getEntity(charge.getKey());
                // The full-charge kick fires only on the tick the age equals the configured charge
                // length.
                if (owner != null && clock - charge.getValue() == SyneNorConfig.SERVER.redChargeTicks) {
                    LocalPlayer me = Minecraft.getInstance().player;
                    // Fully charged: a kick for the caster.
                    if (me != null && me.getId() == charge.getKey()) {
                        SyneNorCinematicEngine.addTrauma(0.50f, 10);
                        SyneNorCinematicEngine.setFovPunch(1.05f, 3);
                    }
                }
            }
        }
        // Vanishing blues are dropped 14 ticks after goneAt. Puffs older than 18 ticks are trimmed
        // each tick.
        BLUES.values().removeIf(v -> v.goneAt >= 0 && clock - v.goneAt > 14);
        for (BlueView v : BLUES.values()) {
            v.puffs.removeIf(q -> clock - q.born() > 18);
            if (v.goneAt >= 0 || v.pos == null) {
                continue;
            }

            Vec3 c = v.own != null ? v.own : v.pos;
            double r = BlueRedVisual.blueRadius(v.state, clock - v.born);
            int emitCount = v.state == BlueRedRules.BlueState.CHARGING ? 2 : 3;
            // 2 puffs per tick while charging, 3 otherwise, with at most 36 per blue. They spawn
            // at 0.75 of the current radius and drift outward.
            for (int i = 0; i < emitCount && v.puffs.size() < 36; i++) {
                Vec3 d = randomDir();
                v.puffs.add(new BlueRedDraw.Puff(c.add(d.scale(r * 0.75)), d.scale(0.03 + RANDOM.nextDouble() * 0.03), clock, RANDOM.nextInt(100_000)));
            }
        }
        // The purple timeline runs on exact ages: 4 sound and first ring, 12 to 116 convergence
        // shake, 194 to 212 fading hold, 282 to 300 rumble, 300 detonation, 322 second ring. The
        // shakes and rings need the player within 60 blocks; the age-4 sound and the detonation do
        // not.
        for (Purple p : PURPLES) {
            double age = clock - p.at();
            if (age == BlueRedRules.PURPLE_DETONATE) {
                detonated(p.pos());
            }
            if (age == 4.0) {
                BlueRedSounds.purple(p.pos(), PurpleCinematic.active());
            }
            LocalPlayer me = Minecraft.getInstance().player;
            if (me != null && me.position().distanceTo(p.pos()) < 60) {
                // exact ticks, no near-miss window
                if (age == 4.0) {
                    SyneNorCinematicEngine.addTrauma(0.45f, 10);
                    ImpactDebrisRenderer.groundWave(groundUnder(p.pos()), 26.0, 0xF4F0FF);
                }
                if (age >= BlueRedRules.PURPLE_MERGE && age < 212.0) {
                    // 0.5 at age 194, falling to 0 at 212. At age 203 it is 0.25.
                    SyneNorCinematicEngine.holdTrauma(
                            (float) (0.50 * (1.0 - (age - BlueRedRules.PURPLE_MERGE) / 18.0)));
                }
                if (age == BlueRedRules.PURPLE_DETONATE) {
                    ImpactDebrisRenderer.groundWave(groundUnder(p.pos()), 96.0, 0xB050FF);
                    SyneNorCinematicEngine.addTrauma(0.9f, 40);
                }
                if (age == 322.0) {
                    // a broader violet ring after the detonation, with a particle flash
                    ImpactDebrisRenderer.groundWave(groundUnder(p.pos()), 130.0, 0x8A30E0);
                    SyneNorCinematicEngine.addTrauma(0.45f, 20);
                    for (int i = 0; i < 120; i++) {
                        Vec3 d = randomDir();
                        spray(
                                i % 2 == 0 ? PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f)
                                        : ParticleTypes.REVERSE_PORTAL,
                                p.pos().add(d.scale(20.0)), d.scale(1.5 + RANDOM.nextDouble())
                        );
                    }
                }
                if (age >= 282.0 && age < 300.0) {
                    SyneNorCinematicEngine.addTrauma(0.06f, 4);
                }
                // A soft shake from the converging energy when it passes near the camera.
                if (age > 12.0 && age < 116.0) {
                    Vec3 cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
                    // The converging energy lives at the rising column, not the launch point.
                    Vec3 centre = p.pos().add(0, BlueRedRules.purpleRise(age), 0);
                    for (Vec3 o : BlueRedDraw.convergeOffsets(age)) {
                        double d = centre.add(o).distanceTo(cam);
                        if (d < 5) {
                            // A converging point 2 blocks from the camera adds 0.015 × 0.6 =
                            // 0.009. Every offset within 5 blocks adds its own share.
                            SyneNorCinematicEngine.addTrauma((float) (0.015 * (5 - d) / 5), 4);
                        }
                    }
                }
            }
            if (PurpleCinematic.active() && PurpleCinematic.inVoid()) {
                double close = BlueRedDraw.voidClose(age);
                if (close > 0.6) {
                    // Past 0.6 closure the shake rises to 0.05 at full closure. A closure of 0.8
                    // gives 0.025.
                    SyneNorCinematicEngine.addTrauma((float) (0.05 * (close - 0.6) / 0.4), 6);
                }
                // The void touch: one hard kick.
                if (age == BlueRedDraw.voidTouch()) {
                    if (SyneNorConfig.CLIENT.impactFrames) {
                        IMPACTS.clear();
                        IMPACTS.add(new Burst(p.pos(), clock, true));
                    }
                    SyneNorCinematicEngine.addTrauma(1f, 30);
                }
            }

        }
        // Lifetimes: the purple sequence lasts 422 ticks, its aftermath 720 and a small purple
        // 100.
        PURPLES.removeIf(p -> clock - p.at() > 422);
        AFTERMATHS.removeIf(p -> clock - p.at() > 720);
        SMALLS.removeIf(s -> clock - s.at() > 100);
        // Fired lances that never got an end are not removed by this check.
        SHOTS.values().removeIf(v -> (v.ended >= 0 && clock - v.ended > 20)
                // Charges that never fired expire after 1200 ticks.
                || (v.fired < 0 && clock - v.start > 1200));
        for (ShotView v : SHOTS.values()) {
            if (v.fired < 0.0) {
                double age = clock - v.start;
                LocalPlayer me = client.player;
                if (me != null && me.getId() == v.ownerId) {
                    // The held shake rises from 0.10 to 0.36 over 50 ticks, then stays at 0.40. At
                    // age 25 it is 0.23.
                    SyneNorCinematicEngine.holdTrauma(
                            (float) (age >= 50.0 ? 0.40
                                    : 0.10 + 0.26 * Math.min(1.0,
                                    age / 50.0)));
                    // Kicks at age 18, the merge tick planBloom inks, and at age 50, when the orb
                    // is formed.
                    if (age == 18) {
                        SyneNorCinematicEngine.addTrauma(0.32f, 6);
                        SyneNorCinematicEngine.setFovPunch(0.97f, 3);
                    } else if (age == 50.0) {
                        SyneNorCinematicEngine.addTrauma(0.58f, 11);
                        SyneNorCinematicEngine.setFovPunch(1.07f, 4);
                    }
                }
                // The formed orb flares at its held position.
                if (age == 50.0 && client.level != null) {
                    Entity owner = client.level.getEntity(v.ownerId);
                    if (owner != null) {
                        // The flare uses the same 3.8-block hold distance emit() uses for the
                        // charging orb.
                        Vec3 orbAt = owner.getEyePosition()
                                .add(owner.getLookAngle().scale(3.8));
                        sound(orbAt, SoundEvents.BEACON_ACTIVATE, 0.95f, 1.45f);
                        sound(orbAt, SoundEvents.AMETHYST_BLOCK_CHIME, 1.20f, 1.55f);
                        for (int i = 0; i < 24; i++) {
                            Vec3 d = randomDir();
                            spray(ParticleTypes.REVERSE_PORTAL, orbAt.add(d.scale(3.4)), d.scale(-0.32));
                        }
                    }
                }
                continue;
            }
            // Each tick a flying lance sheds 6 particles from 2.8 blocks around its head. They
            // move inward and forward along dir.
            if (v.ended < 0.0 && v.origin != null && v.dir != null) {
                Vec3 head = v.origin.add(v.dir.scale(
                        Math.min((clock - v.fired) * 2.0,
                                BlueRedRules.shotRange(v.power))));
                for (int i = 0; i < 6; i++) {
                    Vec3 d = randomDir();
                    spray(i % 2 == 0 ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.ELECTRIC_SPARK,
                            head.add(d.scale(2.8)), d.scale(-0.24).add(v.dir.scale(0.35)));
                }
            }
        }
        for (Small s : SMALLS) {
            double age = clock - s.at();
            // Held shake near a small purple, rising until its quake.
            if (age < 50.0 && client.player != null) {
                // near is 1 at the small purple and 0 at 40 blocks. At 20 blocks and age 25, the
                // hold is 0.5 × 0.275 = 0.1375.
                double near = Math.max(0.0, 1.0
                        - client.player.position().distanceTo(s.pos()) / 40.0);
                if (near > 0.0) {
                    SyneNorCinematicEngine.holdTrauma(
                            (float) (near * (0.10 + 0.35 * age / 50.0)));
                }
            }
        }
        for (Small s : SMALLS) {
            if (clock - s.at() == 50.0) {
                // Ring radius 20 + 30 × power: power 0.5 gives 35.
                ImpactDebrisRenderer.groundWave(groundUnder(s.pos()), 20.0 + 30.0 * s.power(), 0xB050FF);
                for (int i = 0; i < 120; i++) {
                    Vec3 d = randomDir();
                    spray(i % 3 == 0 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.REVERSE_PORTAL,
                            s.pos(), d.scale(0.6 + RANDOM.nextDouble()));
                }
                // The shake falls off with distance to the small purple.
                if (client.player != null) {
                    SyneNorCinematicEngine.addTrauma((float) Math.max(0,
                            0.9 * (1 - client.player.position().distanceTo(s.pos()) / 60.0)), 24);
                }
            }
        }
    }

    /**
     * Within 120 blocks, the impact frame replaces any current one, and the shake is 1 - d / 120
     * with a floor of 0.15. At 60 blocks it is 0.5.
     */
    private static void detonated(Vec3 at) {
        // Impact frame only for viewers within range.
        LocalPlayer me = Minecraft.getInstance().player;
        if (SyneNorConfig.CLIENT.impactFrames && me != null
                && me.position().distanceTo(at) < 120) {
            IMPACTS.clear();
            IMPACTS.add(new Burst(at, clock, true));
        }
        // Shake scaled to distance.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            double d = player.position().distanceTo(at);
            if (d < 120) {
                SyneNorCinematicEngine.addTrauma((float) Math.max(0.15, 1.0 - d / 120.0), 24);
                SyneNorCinematicEngine.setFovPunch(1.20f, 5);
            }
        }
    }

    private static final Random RANDOM = new Random();

    /**
     * The ground ring appears only when the hit is less than 6 blocks above the ground, with
     * radius 8 + 0.3 × n: n = 30 gives 17. n smoke puffs and one explosion follow.
     */
    private static void impactFx(Vec3 at, int n) {
        // Ground wave only when the hit is close to the ground below it.
        Vec3 g = groundUnder(at);
        if (at.y - g.y < 6) {
            ImpactDebrisRenderer.groundWave(g, 8 + n * 0.3, 0xFF2A3A);
        }
        for (int i = 0; i < n; i++) {
            Vec3 d = randomDir();
            spray(ParticleTypes.SMOKE, at.add(d.scale(0.4)), d.scale(0.25 + 0.35 * RANDOM.nextDouble()));
        }
        spray(ParticleTypes.EXPLOSION, at, Vec3.ZERO);
    }

    private static Vec3 randomDir() {
        // A normalized vector of three Gaussians points in a uniformly random direction.
        return new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian(), RANDOM.nextGaussian()).normalize();
    }

    private static void spray(ParticleOptions type, Vec3 p, Vec3 v) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            level.addAlwaysVisibleParticle(type, true, p.x, p.y, p.z, v.x, v.y, v.z);
        }
    }

    /**
     * Called each tick for every purple, with age = clock - stamp as a whole number, so the age ==
     * det test fires once.
     */
    private static void particles(Purple p, double age) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        final int merge = 194;
        final int det = 300;
        Vec3 sky = p.pos();
        Vec3 ground = groundUnder(sky);
        double s = BlueRedDraw.purpleSize(age);
        // CHARGED is a shared static list. It is cleared every tick and refilled only between
        // merge and detonation, then sampled for sparks below.
        BlueRedDraw.CHARGED.clear();
        if (age > merge && age < det) {
            for (Display.BlockDisplay e : level.getEntitiesOfClass(
                    Display.BlockDisplay.class,
                    new AABB(ground, ground).inflate(34.0, 14.0, 34.0))) {
                Vec3 at = e.position();
                // Block displays near the ground, lifted by their shared rise.
                BlueRedDraw.CHARGED.add(at.add(0.5,
                        0.5 + BlueRedRules.liftRise(e.tickCount, BlueRedRules.liftHash(at.x, at.y, at.z)), 0.5));
            }

            // energy climbing from the ground around the launch point
            for (int i = 0; i < 6; i++) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                // The square root of a uniform value spreads points evenly by area over the ring
                // from 5 to 30 blocks.
                double r = 5 + 25 * Math.sqrt(RANDOM.nextDouble());
                double x = ground.x + Math.cos(a) * r;
                double z = ground.z + Math.sin(a) * r;
                double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                spray(ParticleTypes.REVERSE_PORTAL, new Vec3(x, y + 0.2, z),
                        new Vec3(0, 0.15 + 0.25 * RANDOM.nextDouble(), 0));
            }
            // sparks hugging the shell skin
            for (int i = 0; i < 5; i++) {
                Vec3 d = randomDir();
                spray(ParticleTypes.WITCH, sky.add(d.scale(s * 1.02)), d.scale(0.08));
            }
            // sparks on the charged block displays
            for (int i = 0; i < 3 && !BlueRedDraw.CHARGED.isEmpty(); i++) {
                spray(ParticleTypes.ELECTRIC_SPARK,
                        BlueRedDraw.CHARGED.get(RANDOM.nextInt(BlueRedDraw.CHARGED.size())),
                        randomDir().scale(0.25));
            }
            // flaring instability as the detonation nears
            if (age > det - 18) {
                for (int i = 0; i < 14; i++) {
                    Vec3 d = randomDir();
                    spray(ParticleTypes.PORTAL, sky, d.scale(s * 1.6));
                }
            }
        }
        if (age == det) { // the detonation flash
            for (int i = 0; i < 160; i++) {
                Vec3 d = randomDir();
                spray(
                        i % 4 == 0 ? ParticleTypes.ELECTRIC_SPARK
                                : i % 4 == 1 ? ParticleTypes.REVERSE_PORTAL
                                : PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f),
                        sky.add(d.scale(s)), d.scale(1.2 + 1.6 * RANDOM.nextDouble())
                );
            }
        }
        double t = age - det;
        // Ground shockwave spreading out after the detonation.
        if (t > 0 && t < 90) {
            // The front eases out to 200 blocks by t = 60 and holds there: t = 30 gives 150. The
            // particle count 16 × fade drops with time, so t = 45 emits 8 per tick.
            double front = 200.0 * (1 - Math.pow(1 - Math.min(1.0, t / 60.0), 2.0));
            double fade = 1 - t / 90.0;
            for (int i = 0; i < 16.0 * fade; i++) {
                double a = RANDOM.nextDouble() * Math.PI * 2;
                double r = front * (0.6 + 0.4 * RANDOM.nextDouble()); // rim-weighted
                double x = ground.x + Math.cos(a) * r;
                double z = ground.z + Math.sin(a) * r;
                double y = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                        net.minecraft.util.Mth.floor(x), net.minecraft.util.Mth.floor(z));
                spray(i % 2 == 0 ? PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f) : ParticleTypes.REVERSE_PORTAL,
                        new Vec3(x, y + 0.5, z), new Vec3(Math.cos(a) * 0.25, 0.12, Math.sin(a) * 0.25));
            }
        }
    }
}
