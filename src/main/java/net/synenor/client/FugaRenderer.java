/*
 * Client side of the Fuga cast, fed by FugaFxPayload packets. receive() keeps one Cast per caster,
 * guarded by the newest and closed startedAt values so stale packets are dropped, and phases only
 * move forward. frameFor() turns a Cast into a Frame on a steady clock: phase 0 counts from the
 * start, phase 1 from the release, and phase 2 from the impact tick the server placed
 * TRANSITION_TICKS ahead. Until that tick is reached the frame stays in phase 1 with the arrow held
 * at the impact point, which is the hit stop hitStop() reports. tick() prunes casts, keeps the
 * scorched craters for the aftermath and drives FugaSoundscape from the latest payload of every
 * live cast. render() draws each cast with GateDraw on the gate atlas: smoke in a shade pass, then
 * the fire in an additive pass. All state is static and tied to one client level; a change of
 * level or losing the player calls reset().
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.network.FugaFxPayload;
import net.synenor.skill.FugaSequence;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class FugaRenderer {
    private FugaRenderer() {}

    /**
     * One cast at a render moment. phase is 0 while charging, 1 in flight (including the hit
     * stop) and 2 after impact. age counts ticks from the start in phase 0, from the release in
     * phase 1 and from the impact tick in phase 2, where it can be negative for a cast first seen
     * during the transition. origin is the caster's feet while charging, the release eye in flight
     * and the impact point after impact; center and arrowPosition follow the arrow in flight.
     */
    public record Frame(int casterId, long startedAt, int phase, double age, Vec3 origin, Vec3 target,
                        Vec3 center, Vec3 arrowPosition) {}

    /**
     * Mutable per-caster state. payload is the latest packet of the highest phase seen; the other
     * fields keep what each phase revealed, so the flight ends survive the impact packet.
     */
    private static final class Cast {
        final long startedAt;
        FugaFxPayload payload;
        int phase = -1;
        /** Feet position sent with the charge. */
        Vec3 anchor;
        Vec3 target;
        /** Eye position at release and the release tick; fireAt stays -1 until phase 1 is seen. */
        Vec3 launch;
        long fireAt = -1;
        /** Impact point and the tick impact age 0 falls on. */
        Vec3 impact;
        long impactAt;
        /** Set once the column has erupted, so its shake fires once. */
        boolean erupted;

        Cast(long startedAt) {
            this.startedAt = startedAt;
        }
    }

    /** A crater still glowing after its cast ended; impactAt is the tick of impact age 0. */
    private record Scorch(Vec3 center, long impactAt) {}

    /**
     * Insertion-ordered, so the first entry is the oldest and is the one evicted past eight casts.
     */
    private static final Map<Integer, Cast> CASTS = new LinkedHashMap<>();
    /** The newest startedAt seen per caster, so a late packet of an older cast is ignored. */
    private static final Map<Integer, Long> LATEST = new LinkedHashMap<>();
    /** startedAt of each caster's ended cast, so its late packets cannot revive it. */
    private static final Map<Integer, Long> CLOSED = new LinkedHashMap<>();
    /** The latest payload of every live cast, the map FugaSoundscape is driven from. */
    private static final Map<Integer, FugaFxPayload> PAYLOADS = new LinkedHashMap<>();
    /** Craters of ended casts, kept until their aftermath has faded; at most 16. */
    private static final List<Scorch> SCORCHES = new ArrayList<>();
    /** Ground heights sampled while drawing, dropped by flushDeferred once per frame. */
    private static final Map<Long, Integer> GROUND = new HashMap<>();

    /** Per-cast offset from the client tick clock to game time; it only grows within a cast. */
    private record Clock(long startedAt, double offset) {}
    private static final Map<Integer, Clock> CLOCKS = new LinkedHashMap<>();
    /** Client ticks counted while the game is not paused. */
    private static long clientTicks;
    private static ClientLevel world;

    /** Draw distance for casts and craters. */
    private static final double RANGE = 320.0;
    /** Impact age when the crater has settled: the column ends at 305 and carving runs 240 more. */
    private static final double SETTLED = FugaSequence.END_TICK + FugaSequence.SETTLE_TICKS;

    /** Palette: white-hot core, flame, deep flame, embers and smoke. */
    static final int CORE = 0xFFF2D0, FLAME = 0xFF9A32, DEEP = 0xFF5A10, EMBER = 0xC0320A, SMOKE = 0xFFFFFF;

    /**
     * Applies one server packet. A level change first clears everything, and with no level the
     * packet is dropped.
     */
    public static void receive(FugaFxPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level != world) reset();
        world = client.level;
        if (world == null) return;
        accept(payload);
    }

    private static void accept(FugaFxPayload p) {
        int id = p.casterId();
        if (p.startedAt() < LATEST.getOrDefault(id, Long.MIN_VALUE)
                || p.startedAt() == CLOSED.getOrDefault(id, Long.MIN_VALUE)) return;
        LATEST.put(id, p.startedAt());
        Cast cast = CASTS.get(id);
        // CANCEL and END close the cast for good. A cast that reached its impact, or an END for a
        // cast never seen (its origin is then the impact point), leaves its crater behind.
        if (p.phase() == FugaFxPayload.CANCEL || p.phase() == FugaFxPayload.END) {
            CLOSED.put(id, p.startedAt());
            if (cast != null && cast.startedAt == p.startedAt()) {
                close(id, cast);
            } else if (p.phase() == FugaFxPayload.END) {
                scorch(new Scorch(new Vec3(p.x(), p.y(), p.z()), p.phaseAt() - FugaSequence.END_TICK));
            }
            return;
        }
        if (cast == null || cast.startedAt != p.startedAt()) {
            if (cast != null) close(id, cast);
            cast = new Cast(p.startedAt());
            CASTS.put(id, cast);
            if (CASTS.size() > 8) {
                var oldest = CASTS.entrySet().iterator().next();
                CASTS.remove(oldest.getKey());
                PAYLOADS.remove(oldest.getKey());
            }
        }
        // Phases only move forward, so a reordered charge packet cannot rewind a flight.
        if (p.phase() < cast.phase) return;
        Vec3 origin = new Vec3(p.x(), p.y(), p.z());
        cast.target = new Vec3(p.tx(), p.ty(), p.tz());
        if (p.phase() == FugaFxPayload.CHARGE) {
            cast.anchor = origin;
        } else if (p.phase() == FugaFxPayload.FIRE) {
            cast.launch = origin;
            cast.fireAt = p.phaseAt();
        } else if (cast.phase < FugaFxPayload.IMPACT) {
            cast.impact = origin;
            cast.impactAt = p.phaseAt();
            // Viewers near the hit feel it land; the caster's own shake comes from FugaCinematic.
            Minecraft client = Minecraft.getInstance();
            if (client.player != null && client.player.getId() != p.casterId()) {
                SyneNorCinematicEngine.addTrauma(0.3f * AtomicRenderer.distanceGain(
                        client.player.position().distanceTo(origin)), 8);
            }
        }
        cast.phase = p.phase();
        cast.payload = p;
        PAYLOADS.put(id, p);
    }

    /** Drops a cast, keeping its crater when it had one. */
    private static void close(int id, Cast cast) {
        CASTS.remove(id);
        PAYLOADS.remove(id);
        if (cast.impact != null) scorch(new Scorch(cast.impact, cast.impactAt));
    }

    private static void scorch(Scorch s) {
        SCORCHES.add(s);
        if (SCORCHES.size() > 16) SCORCHES.remove(0);
    }

    /** Maps game time onto the local tick counter and never lets a cast's clock run backwards. */
    static double steadyNow(int casterId, long startedAt, double gameNow, float partial) {
        double local = clientTicks + partial;
        double serverOffset = gameNow - local;
        Clock prev = CLOCKS.get(casterId);
        double offset = prev == null || prev.startedAt() != startedAt
                ? serverOffset : Math.max(prev.offset(), serverOffset);
        CLOCKS.put(casterId, new Clock(startedAt, offset));
        return local + offset;
    }

    private static Frame frame(int id, Cast c, float partial) {
        double now = steadyNow(id, c.startedAt, world.getGameTime() + partial, partial);
        if (c.phase == FugaFxPayload.IMPACT) {
            // The hit stop: the impact is known but its age has not started, so the flight frame
            // is kept with the arrow held where it struck.
            if (now < c.impactAt && c.fireAt >= 0) {
                return new Frame(id, c.startedAt, 1, now - c.fireAt, c.launch, c.target, c.impact, c.impact);
            }
            double age = now - c.impactAt;
            if (age >= FugaSequence.END_TICK) return null;
            return new Frame(id, c.startedAt, 2, age, c.impact, c.target, c.impact, c.impact);
        }
        if (c.phase == FugaFxPayload.FIRE) {
            double age = Math.max(0, now - c.fireAt);
            Vec3 arrow = FugaSequence.arrowPosition(c.launch, c.target, age);
            return new Frame(id, c.startedAt, 1, age, c.launch, c.target, arrow, arrow);
        }
        // While charging the effect follows the caster's interpolated feet when it is loaded.
        Vec3 feet = c.anchor;
        Entity entity = world.getEntity(id);
        if (entity != null) feet = entity.getPosition(partial);
        double age = now - c.startedAt;
        Vec3 nock = hands(id, feet, c.target, age);
        return new Frame(id, c.startedAt, 0, age, feet, c.target, feet, nock);
    }

    /** The cast of this caster, or null without a level, a cast or once the column has ended. */
    public static Frame frameFor(int casterId, float partial) {
        if (world == null || world != Minecraft.getInstance().level) return null;
        Cast c = CASTS.get(casterId);
        return c == null || c.phase < 0 ? null : frame(casterId, c, partial);
    }

    public static Frame localFrame(float partial) {
        Minecraft client = Minecraft.getInstance();
        if (world == null || client.player == null) return null;
        return frameFor(client.player.getId(), partial);
    }

    /**
     * The cast that drives the post effect: the local player's own, otherwise the one nearest the
     * camera within range, keeping the first on a tie.
     */
    public static Frame shaderFrame(float delta) {
        Minecraft client = Minecraft.getInstance();
        if (world == null || world != client.level || client.player == null) return null;
        Frame own = localFrame(delta);
        if (own != null) return own;
        Vec3 eye = client.gameRenderer.mainCamera().position();
        Frame nearest = null;
        double best = RANGE * RANGE;
        for (var entry : CASTS.entrySet()) {
            Frame f = frameFor(entry.getKey(), delta);
            if (f == null) continue;
            double d = f.center().distanceToSqr(eye);
            if (d < best) {
                best = d;
                nearest = f;
            }
        }
        return nearest;
    }

    /**
     * Direction of the effect for the shader: where the caster looks while charging, along the
     * flight while flying and straight up once the column stands.
     */
    public static Vec3 shaderAxis(Frame f) {
        if (f.phase() >= 2) return new Vec3(0, 1, 0);
        Entity entity = f.phase() == 0 && world != null ? world.getEntity(f.casterId()) : null;
        if (entity != null) {
            Vec3 look = entity.getLookAngle();
            if (look.lengthSqr() > 1e-6) return look.normalize();
        }
        Vec3 d = f.target().subtract(f.origin());
        return d.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /**
     * World position of a hand during the charge: FugaPose's phase 0 hand offset, laid out in the
     * caster's horizontal frame around origin the way FugaCinematic frames it.
     */
    public static Vec3 chargeHand(Frame f, Vec3 origin, boolean right) {
        return hand(f.casterId(), origin, f.target(), f.phase() == 0 ? f.age() : FugaSequence.CHARGE_TICKS, right);
    }

    private static Vec3 hand(int casterId, Vec3 origin, Vec3 target, double age, boolean right) {
        float[] view = view(casterId, origin, target);
        Vec3 forward = Vec3.directionFromRotation(0, view[0]);
        Vec3 side = forward.cross(new Vec3(0, 1, 0));
        Vec3 h = FugaPose.hand(Math.max(0, age), (float) Math.toRadians(view[1]), right,
                FugaAimRig.availableFor.test(casterId));
        return origin.add(side.scale(h.x)).add(forward.scale(h.z)).add(0, h.y, 0);
    }

    /** Midpoint of the two hands, where the arrow is nocked. */
    private static Vec3 hands(int casterId, Vec3 origin, Vec3 target, double age) {
        return hand(casterId, origin, target, age, true).add(hand(casterId, origin, target, age, false)).scale(0.5);
    }

    /**
     * Yaw and pitch in degrees: the loaded caster's view, otherwise the direction from origin to
     * target.
     */
    private static float[] view(int casterId, Vec3 origin, Vec3 target) {
        Entity entity = world == null ? null : world.getEntity(casterId);
        if (entity != null) return new float[]{entity.getYRot(), entity.getXRot()};
        Vec3 d = target == null ? Vec3.ZERO : target.subtract(origin);
        if (d.lengthSqr() < 1e-6) return new float[]{0, 0};
        return new float[]{(float) Math.toDegrees(Math.atan2(-d.x, d.z)),
                (float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z)))};
    }

    /**
     * Hit-stop progress from 0 to 1 over the TRANSITION_TICKS between the hit and impact age 0, or
     * -1 when this caster's arrow is not held.
     */
    public static double hitStop(int casterId, float partial) {
        if (world == null) return -1;
        Cast c = CASTS.get(casterId);
        if (c == null || c.phase != FugaFxPayload.IMPACT || c.fireAt < 0) return -1;
        double now = steadyNow(casterId, c.startedAt, world.getGameTime() + partial, partial);
        if (now >= c.impactAt) return -1;
        double start = c.impactAt - FugaSequence.TRANSITION_TICKS;
        return Math.clamp((now - start) / FugaSequence.TRANSITION_TICKS, 0.0, 1.0);
    }

    /**
     * The impact cut for the post effect: 1 for the first beat of the hit stop and for the moment
     * the column erupts at impact age 80, otherwise 0.
     */
    public static float impactBeat(int casterId, float partial) {
        double stop = hitStop(casterId, partial);
        if (stop >= 0) return stop < 0.12 ? 1f : 0f;
        Frame f = frameFor(casterId, partial);
        if (f == null || f.phase() != 2) return 0f;
        return f.age() >= FugaSequence.ORB_TICKS && f.age() < FugaSequence.ORB_TICKS + 1.5 ? 1f : 0f;
    }

    /**
     * Strength of the flame ribbon between the hands while charging: it follows FugaPose's pull,
     * rising over ages 48 to 64 and gone by the clap at 95.
     */
    public static float ribbonVolume(double age) {
        return FugaCinematic.smooth(age, 48, 64) * (1 - FugaCinematic.smooth(age, 90, 95));
    }

    /**
     * Height of the impact orb above the ground at a visual impact age: it lifts to 14 blocks by
     * age 24, hangs, and drives back into the ground over 36 to 40, when the column erupts.
     */
    public static double orbGap(double age) {
        if (age >= 40) return 0;
        return 14.0 * FugaCinematic.smooth(age, 0, 24) * (1 - FugaCinematic.smooth(age, 36, 40));
    }

    /**
     * Alpha of the flame fibre strip, 256 by 56 texels, in the gate atlas. Seven strands wave
     * across the strip with whole-number periods along x, so the strip tiles when it scrolls; each
     * keeps the brightest strand and fades toward the long edges.
     */
    public static int flameAlpha(int x, int y) {
        double across = (y + 0.5) / 28.0 - 1.0;
        double along = (x + 0.5) / 256.0 * Math.PI * 2;
        double light = 0;
        for (int i = 0; i < 7; i++) {
            double centre = 0.5 * Math.sin(along * (1 + i % 3) + i * 1.7)
                    + 0.15 * Math.sin(along * (2 + i % 4) + i * 3.1);
            double width = 0.07 + 0.05 * (0.5 + 0.5 * Math.sin(along * (1 + i % 2) + i));
            double d = (across - centre) / width;
            double pulse = 0.55 + 0.45 * (0.5 + 0.5 * Math.sin(along * (i + 2) + i * 0.9));
            light = Math.max(light, Math.exp(-d * d) * pulse);
        }
        double edge = Math.clamp(1 - across * across, 0, 1);
        return Math.clamp((int) Math.round(255 * light * edge), 0, 255);
    }

    /**
     * How scorched the view at eye is, 0 to 1: full inside the column's radius, gone at three
     * radii, from the eruption at impact age 80 until the crater has settled.
     */
    public static float aftermath(Vec3 eye) {
        if (world == null || eye == null) return 0f;
        long now = world.getGameTime();
        double best = 0;
        for (Cast c : CASTS.values()) {
            if (c.impact != null) best = Math.max(best, heat(eye, c.impact, now - c.impactAt));
        }
        for (Scorch s : SCORCHES) best = Math.max(best, heat(eye, s.center(), now - s.impactAt()));
        return (float) best;
    }

    private static double heat(Vec3 eye, Vec3 center, double age) {
        if (eye.y < center.y - 16 || eye.y > center.y + FugaSequence.COLUMN_HEIGHT) return 0;
        double time = FugaCinematic.smooth(age, FugaSequence.ORB_TICKS, FugaSequence.ORB_TICKS + 20)
                * (1 - FugaCinematic.smooth(age, FugaSequence.END_TICK, SETTLED));
        double near = 1 - FugaCinematic.smooth(Math.hypot(eye.x - center.x, eye.z - center.z),
                FugaSequence.RADIUS, FugaSequence.RADIUS * 3);
        return time * near;
    }

    /** Drops this frame's ground samples, so the next frame sees the crater as it is carved. */
    public static void flushDeferred() {
        GROUND.clear();
    }

    /**
     * Once per client tick: advances the clock, prunes casts and craters, shakes viewers when a
     * column erupts and hands the live payloads to the soundscape.
     */
    public static void tick(Minecraft client) {
        if (!client.isPaused()) clientTicks++;
        GateAtlas.prepare();
        if (client.level != world || client.player == null) {
            if (world != null || !CASTS.isEmpty()) reset();
            world = client.player == null ? null : client.level;
            return;
        }
        long now = world.getGameTime();
        for (var it = CASTS.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            int id = entry.getKey();
            Cast c = entry.getValue();
            Entity caster = world.getEntity(id);
            boolean gone = caster instanceof LivingEntity living && !living.isAlive();
            // A flight that never reported an impact, or a column long past its end without the
            // END packet, is dropped.
            if (c.phase == FugaFxPayload.FIRE && now - c.fireAt > FugaSequence.MAX_RANGE / FugaSequence.SPEED + 60) gone = true;
            if (c.phase == FugaFxPayload.IMPACT && now - c.impactAt > FugaSequence.END_TICK + 20) gone = true;
            // A charge whose caster is no longer loaded cannot be followed.
            if (c.phase == FugaFxPayload.CHARGE && caster == null && now - c.startedAt > FugaSequence.CHARGE_TICKS + 40) gone = true;
            if (gone) {
                it.remove();
                PAYLOADS.remove(id);
                CLOSED.put(id, c.startedAt);
                if (c.impact != null) scorch(new Scorch(c.impact, c.impactAt));
                continue;
            }
            if (c.phase == FugaFxPayload.IMPACT && !c.erupted && now - c.impactAt >= FugaSequence.ORB_TICKS) {
                c.erupted = true;
                if (id != client.player.getId()) {
                    SyneNorCinematicEngine.addTrauma(0.65f * AtomicRenderer.distanceGain(
                            client.player.position().distanceTo(c.impact)), 22);
                }
            }
        }
        CLOCKS.keySet().retainAll(CASTS.keySet());
        SCORCHES.removeIf(s -> now - s.impactAt() >= SETTLED);
        FugaSoundscape.tick(client, world, PAYLOADS);
    }

    public static void reset() {
        CASTS.clear();
        LATEST.clear();
        CLOSED.clear();
        PAYLOADS.clear();
        SCORCHES.clear();
        GROUND.clear();
        CLOCKS.clear();
        world = null;
        FugaSoundscape.reset();
    }

    /**
     * Draws every cast and crater within range: one shade pass for smoke, then one additive pass
     * for fire, each cast in its own buffer. The blend, depth and cull state is restored in
     * finally.
     */
    public static void render(PoseStack pose, Camera camera, float partial) {
        if (world == null || world != Minecraft.getInstance().level || CASTS.isEmpty() && SCORCHES.isEmpty()) return;
        GateDraw.farPlane = Minecraft.getInstance().options.getEffectiveRenderDistance() * 64.0F;
        Vec3 eye = camera.position();
        List<Frame> frames = new ArrayList<>();
        for (int id : CASTS.keySet()) {
            Frame f = frameFor(id, partial);
            if (f != null && f.center().distanceToSqr(eye) < RANGE * RANGE) frames.add(f);
        }
        double now = world.getGameTime() + partial;
        List<Scorch> craters = new ArrayList<>();
        for (Scorch s : SCORCHES) if (s.center().distanceToSqr(eye) < RANGE * RANGE) craters.add(s);
        if (frames.isEmpty() && craters.isEmpty()) return;
        if (GROUND.size() > 4096) GROUND.clear();
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        SyneNorGeometry.textured();
        GateAtlas.bindGlow();
        GateDraw.premultiplied = true;
        try {
            Matrix4f m = pose.last().pose();
            for (int layer : new int[]{2, 1}) {
                if (layer == 2) SyneNorGeometry.shadeBlend();
                else SyneNorGeometry.additiveBlend();
                for (Frame f : frames) {
                    BufferBuilder buffer = begin();
                    GateDraw.Ctx c = ctx(buffer, m, eye, layer);
                    emit(c, f, partial);
                    draw(buffer);
                }
                if (!craters.isEmpty()) {
                    BufferBuilder buffer = begin();
                    GateDraw.Ctx c = ctx(buffer, m, eye, layer);
                    for (Scorch s : craters) crater(c, s.center(), now - s.impactAt());
                    draw(buffer);
                }
            }
        } finally {
            GateDraw.premultiplied = false;
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }

    private static GateDraw.Ctx ctx(BufferBuilder buffer, Matrix4f m, Vec3 eye, int layer) {
        GateDraw.Ctx c = new GateDraw.Ctx();
        c.v = buffer;
        c.m = m;
        c.eye = eye;
        c.layer = layer;
        return c;
    }

    private static BufferBuilder begin() {
        return SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private static void draw(BufferBuilder buffer) {
        MeshData mesh = buffer.build();
        if (mesh != null) SyneNorGeometry.draw(mesh);
    }

    private static void emit(GateDraw.Ctx c, Frame f, float partial) {
        if (!Double.isFinite(f.age()) || !Double.isFinite(f.center().x + f.center().y + f.center().z)) return;
        switch (f.phase()) {
            case 0 -> charge(c, f);
            case 1 -> flight(c, f, hitStop(f.casterId(), partial));
            default -> {
                impact(c, f);
                crater(c, f.center(), f.age());
            }
        }
    }

    /**
     * The charge: embers drawn into both hands, the ribbon between them while they pull apart, the
     * clap, then the flame bow and the arrow nocked along the aim, and a heat ring at the feet.
     */
    private static void charge(GateDraw.Ctx c, Frame f) {
        if (c.layer != 1) return;
        double age = Math.max(0, f.age());
        Vec3 right = chargeHand(f, f.origin(), true);
        Vec3 left = chargeHand(f, f.origin(), false);
        double gather = FugaCinematic.smooth(age, 6, 40);
        double draw = FugaCinematic.smooth(age, 144, 190);
        for (int side = 0; side < 2; side++) {
            Vec3 hand = side == 0 ? right : left;
            for (int i = 0; i < 12; i++) {
                double cycle = fract(age * 0.035 + i / 12.0 + side * 0.5);
                double r = 2.2 * (1 - cycle);
                double a = i * 2.39996 + age * 0.15 + side;
                Vec3 p = hand.add(Math.cos(a) * r, (1 - cycle) * 1.1 - 0.3, Math.sin(a) * r);
                GateDraw.halo(c, p, 0.1 + 0.1 * cycle, gather * 0.55 * cycle, FLAME);
            }
            GateDraw.halo(c, hand, 0.3 + 0.3 * draw, (0.25 + 0.35 * draw) * gather, DEEP);
        }
        float ribbon = ribbonVolume(age);
        if (ribbon > 0) {
            fibre(c, left, right, 0.32 * ribbon, FLAME, ribbon * 0.9, age * 0.06);
            fibre(c, left, right, 0.12 * ribbon, CORE, ribbon * 0.7, age * 0.09 + 0.5);
        }
        double clap = FugaCinematic.smooth(age, 94, 95) * (1 - FugaCinematic.smooth(age, 95, 104));
        if (clap > 0) GateDraw.halo(c, left.add(right).scale(0.5), 3.5, clap, CORE);
        if (draw > 0) {
            Vec3 aim = shaderAxis(f);
            Vec3 tip = left.add(aim.scale(1.4 * draw));
            double ready = age >= 200 ? 0.75 + 0.25 * Math.sin(age * 0.5) : draw;
            fibre(c, right, tip, 0.16, FLAME, ready, age * 0.1);
            GateDraw.shaft(c, right, tip, 0.05, 0.05, CORE, 0.8 * ready, 0.8 * ready, age * 0.3);
            GateDraw.halo(c, tip, 0.45 + 0.2 * Math.sin(age * 0.7), ready, CORE);
            // The bow: an arc through the front hand, bent back toward the caster.
            Vec3 across = aim.cross(new Vec3(0, 1, 0));
            Vec3 up = across.lengthSqr() < 1e-6 ? new Vec3(0, 1, 0) : across.normalize().cross(aim).normalize();
            Vec3 previous = null;
            for (int i = 0; i <= 8; i++) {
                double s = (i / 8.0 - 0.5) * 2;
                Vec3 p = left.add(up.scale(1.15 * s * draw)).subtract(aim.scale(0.45 * s * s * draw));
                if (previous != null) fibre(c, previous, p, 0.09, DEEP, draw * 0.9, age * 0.05 + i * 0.1);
                previous = p;
            }
        }
        GateBeams.ring(c, f.origin().add(0, 0.06, 0), 1.1 + 0.8 * draw, 0.35, 0.3 * gather, DEEP, 32);
    }

    /**
     * The flight: a fibre trail behind the arrow, its core and head, a flash at the release, and
     * during the hit stop a burst at the impact with the first light of the column climbing.
     */
    private static void flight(GateDraw.Ctx c, Frame f, double stop) {
        if (c.layer != 1) return;
        Vec3 d = f.target().subtract(f.origin());
        d = d.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : d.normalize();
        Vec3 head = f.arrowPosition();
        double age = f.age();
        if (age < 6) GateDraw.halo(c, f.origin(), 2.5, 1 - age / 6, CORE);
        double travelled = head.distanceTo(f.origin());
        if (travelled > 0.05) {
            double fade = stop < 0 ? 1 : 1 - FugaCinematic.smooth(stop, 0, 0.4);
            Vec3 tail = head.subtract(d.scale(Math.min(36, travelled)));
            fibre(c, tail, head, 0.7, FLAME, 0.8 * fade, age * 0.25);
            fibre(c, head.subtract(d.scale(Math.min(10, travelled))), head, 0.3, CORE, fade, age * 0.4);
            GateDraw.shaft(c, head.subtract(d.scale(Math.min(6, travelled))), head.add(d.scale(1.2)),
                    0.25, 0.1, CORE, fade, fade, age);
            GateDraw.halo(c, head, 1.6, fade, FLAME);
        }
        if (stop >= 0) {
            GateDraw.halo(c, head, 4 + 20 * stop, 1 - 0.7 * stop, CORE);
            double lift = 6 + 110 * FugaCinematic.smooth(stop, 0, 1);
            GateDraw.shaft(c, head, head.add(0, lift, 0), 1.5 + 4 * stop, 0.6 + 2 * stop, FLAME, 0.9, 0.4, stop * 6);
        }
    }

    /**
     * After impact: the orb rising and diving back before age 80, then the column with its rim and
     * shock ring, shrinking from RETRACT_TICK and gone at END_TICK; smoke rolls at its foot.
     */
    private static void impact(GateDraw.Ctx c, Frame f) {
        double age = Math.max(0, f.age());
        double visual = FugaSequence.visualAge(age);
        Vec3 ground = f.center();
        if (c.layer == 1 && age < FugaSequence.ORB_TICKS) {
            Vec3 orb = ground.add(0, orbGap(visual) + 1, 0);
            double size = 1.5 + 3.5 * FugaCinematic.smooth(visual, 0, 30);
            GateDraw.halo(c, orb, size * 2.4, 0.45, DEEP);
            GateDraw.halo(c, orb, size, 0.95, CORE);
            for (int loop = 0; loop < 6; loop++) {
                double tilt = loop * Math.PI / 6;
                Vec3 previous = null;
                for (int i = 0; i <= 10; i++) {
                    double a = i * Math.PI * 2 / 10 + age * 0.2 + loop;
                    Vec3 p = orb.add(Math.cos(a) * size * 1.3, Math.sin(a) * Math.sin(tilt) * size * 1.3,
                            Math.sin(a) * Math.cos(tilt) * size * 1.3);
                    if (previous != null) fibre(c, previous, p, 0.25, FLAME, 0.6, age * 0.1 + i * 0.1);
                    previous = p;
                }
            }
            GateBeams.ring(c, ground.add(0, 0.1, 0), 4 + 16 * FugaCinematic.smooth(age, 0, 20), 1.2,
                    0.6 * (1 - FugaCinematic.smooth(age, 20, 60)), DEEP, 48);
        }
        if (age < FugaSequence.ORB_TICKS - 1) return;
        double radius = Math.max(2, FugaSequence.columnRadius(age)) * FugaCinematic.smooth(age, FugaSequence.ORB_TICKS - 1, FugaSequence.ORB_TICKS + 8);
        double height = FugaSequence.COLUMN_HEIGHT * FugaCinematic.smooth(age, FugaSequence.ORB_TICKS - 1, FugaSequence.ORB_TICKS + 16);
        double fade = 1 - FugaCinematic.smooth(age, FugaSequence.RETRACT_TICK, FugaSequence.END_TICK);
        if (fade <= 0) return;
        if (c.layer == 2) {
            for (int i = 0; i < 24; i++) {
                double cycle = fract(age * 0.01 + hash(i, 3));
                double a = i * 2.39996;
                double r = radius * (0.9 + 0.5 * cycle);
                Vec3 at = ground.add(Math.cos(a) * r, 6 + cycle * 40, Math.sin(a) * r);
                GateDraw.sprite(c, at, 8 + 10 * cycle, 0.35 * fade * Math.sin(Math.PI * cycle), SMOKE, GateAtlas.SMOKE, a + age * 0.01);
            }
            return;
        }
        int segments = 40;
        for (int i = 0; i < segments; i++) {
            double a0 = i * Math.PI * 2 / segments, a1 = (i + 1) * Math.PI * 2 / segments;
            for (int row = 0; row < 4; row++) {
                double y0 = height * row / 4, y1 = height * (row + 1) / 4;
                Vec3 b0 = ground.add(Math.cos(a0) * radius, y0, Math.sin(a0) * radius);
                Vec3 b1 = ground.add(Math.cos(a1) * radius, y0, Math.sin(a1) * radius);
                Vec3 t0 = ground.add(Math.cos(a0) * radius, y1, Math.sin(a0) * radius);
                Vec3 t1 = ground.add(Math.cos(a1) * radius, y1, Math.sin(a1) * radius);
                double scroll = fract(-age * 0.03 + hash(i, 1));
                double top = 1 - row / 4.0 * 0.6;
                GateDraw.tex(c, b0, t0, t1, b1, GateAtlas.FIBRE, scroll * 0.5, scroll * 0.5 + 0.5, 0, 1,
                        FLAME, 0.5 * fade * top, 0.5 * fade * top * 0.8, 0.5 * fade * top * 0.8, 0.5 * fade * top);
            }
        }
        // The white-hot core climbing the axis and the flared rim at the top.
        for (int i = 0; i < 12; i++) {
            double y = height * (i + 0.5) / 12;
            GateDraw.halo(c, ground.add(0, y, 0), radius * 0.9, 0.18 * fade, CORE);
        }
        GateBeams.ring(c, ground.add(0, height, 0), radius * 1.1, radius * 0.25, 0.5 * fade, FLAME, 48);
        double shock = FugaCinematic.smooth(age, FugaSequence.ORB_TICKS, FugaSequence.ORB_TICKS + 40);
        GateBeams.ring(c, ground.add(0, 0.2, 0), FugaSequence.RADIUS * (0.5 + 2.5 * shock), 3.0,
                0.8 * (1 - shock), CORE, 72);
    }

    /**
     * Embers glowing across the crater floor, and smoke over them, from the eruption until the
     * crater has settled.
     */
    private static void crater(GateDraw.Ctx c, Vec3 center, double age) {
        double heat = FugaCinematic.smooth(age, FugaSequence.ORB_TICKS, FugaSequence.ORB_TICKS + 20)
                * (1 - FugaCinematic.smooth(age, FugaSequence.END_TICK, SETTLED));
        if (heat <= 0) return;
        for (int i = 0; i < 48; i++) {
            double r = FugaSequence.RADIUS * Math.sqrt(hash(i, 7));
            double a = i * 2.39996;
            double x = center.x + Math.cos(a) * r, z = center.z + Math.sin(a) * r;
            double y = ground(x, z, center.y);
            Vec3 at = new Vec3(x, y + 0.3, z);
            if (c.layer == 1) {
                double flicker = 0.6 + 0.4 * Math.sin(age * (0.2 + 0.1 * hash(i, 8)) + i);
                GateDraw.halo(c, at, 1.2 + 1.6 * hash(i, 9), 0.5 * heat * flicker, EMBER);
            } else if (i % 3 == 0) {
                double rise = fract(age * 0.006 + hash(i, 10));
                GateDraw.sprite(c, at.add(0, 3 + rise * 22, 0), 5 + 8 * rise, 0.25 * heat * Math.sin(Math.PI * rise),
                        SMOKE, GateAtlas.SMOKE, a);
            }
        }
    }

    /**
     * Camera-facing band from a to b textured with the flame fibres, split where the scrolled
     * texture wraps so every piece maps inside the strip.
     */
    private static void fibre(GateDraw.Ctx c, Vec3 a, Vec3 b, double half, int color, double alpha, double scroll) {
        Vec3 axis = b.subtract(a);
        double length = axis.length();
        if (length < 1e-4 || alpha <= 0) return;
        Vec3 side = axis.cross(a.add(b).scale(0.5).subtract(c.eye));
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize().scale(half);
        // One texture repeat covers 8 blocks of band.
        double span = length / 8.0;
        double t0 = 0;
        for (int guard = 0; guard < 16 && t0 < 1 - 1e-6; guard++) {
            double phase = fract(scroll + t0 * span);
            double t1 = Math.min(1, t0 + (1 - phase) / span);
            Vec3 p0 = a.add(axis.scale(t0)), p1 = a.add(axis.scale(t1));
            GateDraw.tex(c, p0.subtract(side), p1.subtract(side), p1.add(side), p0.add(side), GateAtlas.FIBRE,
                    phase, Math.min(1, phase + (t1 - t0) * span), 0, 1, color, alpha, alpha, alpha, alpha);
            t0 = t1;
        }
    }

    /** Motion-blocking height of the column, cached until flushDeferred; fallback where unloaded. */
    private static double ground(double x, double z, double fallback) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) return fallback;
        long key = (bx & 0xFFFF_FFFFL) | ((long) bz << 32);
        Integer y = GROUND.get(key);
        if (y == null) {
            y = world.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
            GROUND.put(key, y);
        }
        return y <= world.getMinY() ? fallback : y;
    }

    private static double fract(double x) {
        return x - Math.floor(x);
    }

    private static double hash(int i, int salt) {
        double x = Math.sin(i * 127.1 + salt * 311.7) * 43758.5453;
        return x - Math.floor(x);
    }
}
