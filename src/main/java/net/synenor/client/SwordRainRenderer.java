/*
 * Receives sword-rain packets into one Cast per caster, advances them every client tick and draws
 * them every frame. receive and accept fill CASTS. tick ages each cast, schedules and plants
 * ground blades into PLANTED and lodged blades into STUCK, expires old ones, and drives sound,
 * night and the cloud option. render turns each cast into a Frame through steadyNow and frameOf
 * and emits layered passes through SwordRainDraw. planBloom leaves post-effect parameters in
 * bloom, and flushPostFx later hands them to GatePostFx. All state is static and bound to one
 * ClientLevel, and any level change calls reset.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.config.SyneNorConfig;
import net.synenor.network.SwordRainPayload;
import net.synenor.skill.SwordRainSequence;
import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Client side of the sword rain: holds one {@link Cast} per casting player plus the blades left in
 *  the ground and in mobs, schedules when they are planted, and draws the scene through
 *  {@link SwordRainDraw}.
 */
public final class SwordRainRenderer {
    /**
     * Static holder only; no instances are made.
     */
    private SwordRainRenderer() {}

    /** A cast's animation state for one rendered frame, with the hit-stop already taken out of the
     *  ages. */
    public record Frame(int casterId, long startedAt, int phase, double age, double attackAge, Vec3 anchor,
            float yaw, long seed, int skySwords, double radius, Vec3 finisher, int featured) {}
    /** A reported hit: where it happened, the tick it was received and the entity struck. */
    public record Hit(Vec3 at, long tick, int entity) {}

    /** A blade lodged in a mob, positioned relative to the entity so it moves with it. */
    public record Stuck(int entity, Vec3 offset, Vec3 dir, long tick) {}

    /** A blade left standing in the ground. */
    public record Planted(Vec3 at, Vec3 dir, double length, long tick) {}

    /** Texture bound for the overlay layers. */
    private static final Identifier ATLAS = Identifier.fromNamespaceAndPath("synenor",
        "textures/misc/sword_rain.png");
    /** Buffer budgets: layer 2 and negative layers get the sword budget, the rest the quad budget. */
    static final int SWORD_BUDGET = 150_000;
    static final int QUAD_BUDGET = 80_000;
    static int budget(int layer) { return layer == 2 || layer < 0 ? SWORD_BUDGET : QUAD_BUDGET; }

    /** One player's live cast. */
    private static final class Cast {
        long startedAt;           // the key: a different value starts a new cast
        /** Game tick the attack phase began; -1 until known. */
        long attackAt = -1;
        /**
         * Phase ordinal from the latest packet; phase 4 is never stored, because accept removes
         * the cast instead.
         */
        int phase;
        Vec3 anchor = Vec3.ZERO;
        Vec3 finisher = Vec3.ZERO;
        float yaw;
        long seed;
        /**
         * Placeholder until the first packet; accept overwrites it on every packet, and plantRain
         * fires sky * 4 shots.
         */
        int sky = 4000;
        /**
         * Entity id of the featured mob; any negative value means none, and subject then falls
         * back to the finisher point.
         */
        int featured = -1;
        double radius = 160;
        final List<Hit> hits = new ArrayList<>();
        /** Per shot, the game tick its blade lands; 0 until scheduled. */
        long[] lands;
    }
    /**
     * Keyed by caster entity id. LinkedHashMap iterates in the order casters were first added,
     * which fixes the order of frames() and so the draw order; replacing a cast under the same key
     * keeps its position.
     */
    private static final Map<Integer, Cast> CASTS = new LinkedHashMap<>();
    /** Per cast, the offset between server game time and the local tick clock. Within one cast it
     *  only ever rises. */
    private record Clock(long startedAt, double offset) {}
    /**
     * Entries are overwritten when a new cast starts under the same caster id, and only reset
     * clears them, so a finished cast's clock stays until then.
     */
    private static final Map<Integer, Clock> CLOCKS = new LinkedHashMap<>();
    /** Client ticks counted while the game is not paused. */
    private static long clientTicks;

    /** Blades left in the ground by hits that found no living mob and by the volley itself; capped
     *  at {@link #PLANTED_MAX}, oldest first out. */
    static final int PLANTED_MAX = 1500;
    static final int PLANTED_FADE = 200;
    /**
     * Insertion-ordered, so removeFirst always drops the oldest blade.
     */
    private static final Deque<Planted> PLANTED = new ArrayDeque<>();
    /** Ticks a reported hit is remembered after it was received. */
    static final int HIT_MEMORY = 40;
    /** Cap on blades lodged in mobs. */
    static final int STUCK_MAX = 400;
    private static final Deque<Stuck> STUCK = new ArrayDeque<>();

    /**
     * The level all static state belongs to; receive and tick compare it by identity with the
     * client's level, and any mismatch triggers reset.
     */
    private static ClientLevel world;
    /**
     * Non-null exactly while this class has switched clouds off, holding the player's own setting
     * to put back.
     */
    private static CloudStatus savedClouds;
    /** Post-process parameters planned this frame, consumed by {@link #flushPostFx}. */
    private static float[] bloom;
    /** Extra post-process inputs passed through to {@link GatePostFx#process}. */
    static float ink;
    static float bar;

    /**
     * Resets before accepting when the level changed, so casts from a previous world never mix
     * with new packets; with no level the packet is dropped after the reset.
     */
    public static void receive(SwordRainPayload p) {
        Minecraft client = Minecraft.getInstance();
        if (client.level != world) reset();
        world = client.level;
        if (world != null) accept(p, world.getGameTime());
    }

    /** Applies a packet to the cast it belongs to; phase 4 ends the cast. */
    static void accept(SwordRainPayload p, long now) {
        // The end packet removes the cast only when startedAt matches, so a late end from an
        // earlier cast cannot cancel a newer one; an end for an unknown caster never creates a
        // cast.
        if (p.phase() == SwordRainPayload.CANCEL) {
            Cast c = CASTS.get(p.casterId());
            if (c != null && c.startedAt == p.startedAt()) {
                CASTS.remove(p.casterId());
                SwordRainDraw.forgetSkyCache(p.casterId());
            }
            return;
        }
        Cast c = CASTS.get(p.casterId());
        // A different startedAt replaces the Cast wholesale, discarding its hits, lands and
        // attackAt.
        if (c == null || c.startedAt != p.startedAt()) { c = new Cast(); CASTS.put(p.casterId(), c); }
        // Every packet overwrites all of these fields, so the latest packet always wins.
        c.startedAt = p.startedAt();
        c.phase = p.phase();
        c.anchor = new Vec3(p.x(), p.y(), p.z());
        c.yaw = p.yaw();
        c.seed = p.seed();
        c.sky = p.skySwords();
        c.radius = p.radius();
        c.finisher = new Vec3(p.fx(), p.fy(), p.fz());
        c.featured = p.featured();
        // attackAt is written only while still -1, so repeated ATTACK packets never move the
        // attack clock.
        if (p.phase() == net.synenor.skill.SwordRainSequence.Phase.ATTACK.ordinal() && c.attackAt < 0)
            c.attackAt = p.phaseAt();
        // An END packet seen before any ATTACK packet still seeds the attack clock, 495 ticks back.
        if (p.phase() == net.synenor.skill.SwordRainSequence.Phase.END.ordinal() && c.attackAt < 0)
            c.attackAt = p.phaseAt() - SwordRainSequence.FINISH_TO;
        // hits is a flat array of x, y, z triples parallel to hitIds, so hit i reads hits[3i] to
        // hits[3i+2]. Each hit is stamped with the local receipt tick, and a hit reported twice is
        // stored twice.
        for (int i = 0; i < p.hitIds().length; i++)
            c.hits.add(new Hit(new Vec3(p.hits()[3 * i], p.hits()[3 * i + 1], p.hits()[3 * i + 2]),
                now, p.hitIds()[i]));
    }

    /** Subject of the cast as {x, y, z, height, width}: the featured mob while it is alive, otherwise
     *  the finisher point. */
    static double[] subject(Frame f) {
        // No world or a negative featured id skips the lookup; a dead or non-living entity also
        // falls back to the finisher with a fixed height of 2 and width of 1.
        Entity mob = world != null && f.featured() >= 0 ? world.getEntity(f.featured()) : null;
        if (mob instanceof LivingEntity l && l.isAlive())
            return new double[] {l.getX(), l.getY(), l.getZ(), l.getBbHeight(), Math.max(1, l.getBbWidth())};
        Vec3 p = f.finisher();
        return new double[] {p.x, p.y, p.z, 2, 1};
    }

    /** The animation clock in game-time units, driven by the client's own tick counter plus a
     *  per-cast server offset that can only rise within the cast. */
    static double steadyNow(int casterId, long startedAt, double gameNow, float partial) {
        // Example: clientTicks 1000, partial 0.5 and gameNow 5000.5 give offset 4000 and a result
        // of 5000.5. If server time then stalls while local reaches 1000.8, serverOffset drops to
        // 3999.7, but max keeps 4000, so the clock reads 5000.8 and never steps back. A server
        // jump raises the offset and the clock jumps forward. A new startedAt discards the old
        // offset.
        double local = clientTicks + partial;
        double serverOffset = gameNow - local;
        Clock prev = CLOCKS.get(casterId);
        double offset = prev == null || prev.startedAt() != startedAt
            ? serverOffset : Math.max(prev.offset(), serverOffset);
        CLOCKS.put(casterId, new Clock(startedAt, offset));
        return local + offset;
    }

    /** Frames of every live cast for this render frame. */
    public static List<Frame> frames(float partial) {
        // With no level there is nothing to draw, and CLOCKS is left untouched.
        if (world == null) return List.of();
        double raw = world.getGameTime() + partial;
        ArrayList<Frame> out = new ArrayList<>(CASTS.size());
        // steadyNow writes CLOCKS, so this has side effects. Repeated calls in one frame with the
        // same inputs leave the offset unchanged, because of the max.
        CASTS.forEach((id, c) -> out.add(frameOf(id, c, steadyNow(id, c.startedAt, raw, partial))));
        return out;
    }

    /** The frame of one caster's cast, or null without a live cast of theirs. */
    public static Frame frame(int casterId, float partial) {
        if (world == null) return null;
        Cast c = CASTS.get(casterId);
        return c == null ? null
            : frameOf(casterId, c, steadyNow(casterId, c.startedAt, world.getGameTime() + partial, partial));
    }

    static Frame frameOf(int id, Cast c, double now) {
        // attack stays -1 until the attack tick is known. held is the time the hit-stop has
        // swallowed; subtracting it from both ages pauses them together. Example: if hitStop(100)
        // gave 97, held is 3, and attackAge becomes 97. Before the attack, held is 0 and attackAge
        // stays -1.
        double attack = c.attackAt < 0 ? -1 : now - c.attackAt;
        // Time held by the hit-stop, see SwordRainDraw#hitStop.
        double held = attack < 0 ? 0 : attack - SwordRainDraw.hitStop(attack);
        return new Frame(id, c.startedAt, c.phase, now - c.startedAt - held, attack - held,
            c.anchor, c.yaw, c.seed, c.sky, c.radius, c.finisher, c.featured);
    }

    /**
     * Same lookup as frame for the local player's id; null without a player, a level or a live
     * cast.
     */
    public static Frame localFrame(float partial) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || world == null) return null;
        Cast c = CASTS.get(player.getId());
        return c == null ? null
            : frameOf(player.getId(), c, steadyNow(player.getId(), c.startedAt, world.getGameTime() + partial, partial));
    }

    /**
     * Stays true after every cast has ended while planted or lodged blades remain, so those keep
     * rendering.
     */
    public static boolean active() { return !CASTS.isEmpty() || !PLANTED.isEmpty() || !STUCK.isEmpty(); }

    /** Plants a blade, dropping the oldest ones beyond the cap. */
    static void plant(Deque<Planted> planted, Planted p) {
        // Example: with 1500 blades, adding one makes 1501, and the oldest is removed.
        planted.addLast(p);
        while (planted.size() > PLANTED_MAX) planted.removeFirst();
    }

    /** Forgets blades planted more than 224 ticks before {@code now}. */
    static void expire(Deque<Planted> planted, long now) {
        // removeIf scans the whole deque, so it does not rely on tick order.
        planted.removeIf(p -> now - p.tick() > 224L);
    }

    /** Motion-blocking height of the column; the fallback when it is at the world bottom or more than
     *  96 blocks below the fallback. */
    private static double groundY(double x, double z, double fallback) {
        // NaN as fallback makes the 96-block test always false, because comparisons with NaN are
        // false. A NaN result therefore means the column reaches the world bottom, which callers
        // use to detect no ground. Example with fallback 100: height 3 is below 4, so 100 is
        // returned.
        if (world == null) return fallback;
        // Math.floor before the int cast keeps negative coordinates in the right column: -0.5 maps
        // to -1, not 0.
        int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        return y <= world.getMinY() || y < fallback - 96 ? fallback : y;
    }

    public static void tick(Minecraft client) {
        // Counted before the level check, so the local clock keeps running across resets but stops
        // while paused.
        if (!client.isPaused()) clientTicks++;
        // While world is null this resets on every tick, until a packet binds a level again.
        if (client.level != world || client.player == null) { reset(); return; }
        long now = world.getGameTime();
        // An explicit iterator allows removing casts during iteration.
        for (var it = CASTS.entrySet().iterator(); it.hasNext();) {
            var entry = it.next();
            Cast c = entry.getValue();
            double age = now - c.startedAt;
            double attack = c.attackAt < 0 ? -1 : now - c.attackAt;
            // Drop casts long past their attack, or that never reached one.
            if (attack > 835.0 || (attack < 0 && age > 1635.0)) {
                SwordRainDraw.forgetSkyCache(entry.getKey());
                it.remove();
                continue;
            }
            // The cast to long truncates the attack age to whole ticks for the scheduling compare.
            if (attack >= 0) plantRain(c, (long) attack, now);
            // The finale window is 398 through 431 attack ticks inclusive.
            if (attack >= SwordRainSequence.FINALE && attack <= 431.0 && c.finisher != null)
                plantFinale(c, (long) attack, now);
            // On the tick a hit's blade arrives, lodge it in the living victim or plant it in the
            // ground; hits are forgotten after HIT_MEMORY ticks.
            c.hits.removeIf(h -> {
                // Fall time from 34 above the anchor down to the hit height.
                double T = net.synenor.skill.SwordRainSequence.fallTicks(c.anchor.y + SwordRainSequence.WALL_UP - h.at().y);
                // Exact equality means each hit's blade is placed on one tick only, the receipt
                // tick plus the rounded-up fall time.
                if (now - h.tick() == (long) Math.ceil(T)) {
                    Vec3 dir = SwordRainDraw.hitDir(h.at(), h.tick(), c.yaw);
                    Entity victim = world.getEntity(h.entity());
                    if (victim instanceof LivingEntity l && l.isAlive()) {
                        // Pseudo-random offset inside the victim's box, derived from tick and entity id.
                        double hx = Math.sin(h.tick() * 12.9898 + h.entity() * 78.233) * 43758.5453;
                        double hy = Math.sin(h.tick() * 39.346 + h.entity() * 11.135) * 43758.5453;
                        double hz = Math.sin(h.tick() * 73.156 + h.entity() * 52.235) * 43758.5453;
                        hx -= Math.floor(hx); hy -= Math.floor(hy); hz -= Math.floor(hz);
                        // x and z fall within ±40% of the box width around the centre, and y
                        // between 15% and 90% of the height. Example: width 0.6, height 1.95, hx
                        // 0.5, hy 0 give x 0 and y about 0.29.
                        double bw = l.getBbWidth() * 0.80, bh = l.getBbHeight();
                        STUCK.addLast(new Stuck(h.entity(),
                            new Vec3((hx - 0.5) * bw,
                                bh * (0.15 + 0.75 * hy),
                                (hz - 0.5) * bw), dir, now));
                        while (STUCK.size() > STUCK_MAX) STUCK.removeFirst();
                    } else plant(PLANTED, new Planted(h.at(), dir, SwordRainDraw.HIT_SWORD, now));
                }
                // Checked after the landing test in the same call, so a hit landing on tick
                // HIT_MEMORY + 1 still places its blade before being dropped.
                return now - h.tick() > HIT_MEMORY;
            });
        }
        expire(PLANTED, now);
        // Re-seat ground blades onto the current terrain every 4 ticks.
        if (now % 4 == 0) settle(now);
        // Lodged blades go with their entity, or after 200 ticks.
        STUCK.removeIf(s -> world.getEntity(s.entity()) == null || now - s.tick() > HIT_MEMORY + 160);
        // Partial 0 because this runs on a tick, not a render frame.
        SwordRainSoundscape.tick(client, frames(0));
        GateNight.tick(world, Math.max(SilentGateRenderer.night(client, 0), night(client, 0)));
        // Clouds stay off while any cast within 600 blocks has no attack yet or an attack younger
        // than 535 ticks.
        vanillaClouds(client, CASTS.values().stream().anyMatch(c -> c.anchor.distanceToSqr(client.player.position()) < 600 * 600.0
            && (c.attackAt < 0 || world.getGameTime() - c.attackAt < 535L)));
    }

    /** Lowers ground blades whose tip hangs over two blocks of air down to the ground below.
     *  The new list is adopted in one step. */
    private static void settle(long now) {
        // Rebuilds the deque in the same order, so the oldest-first cap in plant still holds after
        // settling.
        boolean moved = false;
        var next = new ArrayDeque<Planted>(PLANTED.size());
        for (Planted p : PLANTED) {
            // Check near the tip rather than at the buried base.
            Vec3 in = p.at().add(p.dir().scale(0.6));
            // A blade is kept as it is when either the tip block or the block below it is not air.
            if (!world.getBlockState(BlockPos.containing(in)).isAir()
                || !world.getBlockState(BlockPos.containing(in.add(0, -1, 0))).isAir()) { next.add(p); continue; }
            // The NaN fallback makes a bottom-of-world column give NaN, which keeps the blade
            // where it is.
            double g = groundY(in.x, in.z, Double.NaN);
            // Only ever moves a blade down.
            if (!Double.isFinite(g) || g >= p.at().y) { next.add(p); continue; }
            next.add(new Planted(new Vec3(p.at().x, g, p.at().z), p.dir(), p.length(), p.tick()));
            moved = true;
        }
        // The deque is swapped only when something moved, so untouched ticks keep the same
        // contents.
        if (moved) { PLANTED.clear(); PLANTED.addAll(next); }
    }

    /** Schedules each sky sword's landing once its shot has started and plants the blade on the tick
     *  it lands; shots into the void leave none. */
    private static void plantRain(Cast c, long attack, long now) {
        // lands is allocated once per cast, at the length given by sky on the first attack tick.
        int shots = c.sky * SwordRainSequence.SHOTS;
        int[] starts = SwordRainDraw.fallStarts(shots);
        if (c.lands == null) c.lands = new long[shots];
        for (int j = 0; j < shots; j++) {
            // Skips a shot unless it is unscheduled and its start has passed, or scheduled to land
            // this exact tick. Example: starts[j] 10 is skipped at attack 9, scheduled at attack
            // 10, then skipped until now equals its landing tick.
            if (c.lands[j] != 0 && c.lands[j] != now || c.lands[j] == 0 && starts[j] > attack) continue;
            Vec3 home = net.synenor.skill.SwordRainSequence.skySword(
                c.anchor, c.yaw, c.seed, net.synenor.skill.SwordRainSequence.shooter(j, c.sky), c.sky, c.radius);
            Vec3 dir = SwordRainDraw.shotDir(home, c.finisher, j, c.yaw);
            // The landing is computed again on the landing tick, so the blade sits on the terrain
            // as it is then.
            double land = SwordRainDraw.landing(home, dir, (x, z) -> groundY(x, z, Double.NaN), c.anchor.y);
            // Distance along the shot from home to the landing height.
            double path = (home.y - land) / -dir.y;
            if (c.lands[j] == 0) c.lands[j] = c.attackAt + starts[j]
                + net.synenor.skill.SwordRainSequence.fallTicks(path);
            // void shots (landing at anchor-120): no blade
            if (c.lands[j] == now && land != c.anchor.y - 120) plant(PLANTED, new Planted(
                home.add(dir.scale(path)), dir,
                SwordRainDraw.SWORD, now));
        }
    }

    /** Plants the finale blades on the tick they arrive. */
    private static void plantFinale(Cast c, long attack, long now) {
        // A fixed frame with phase 2, featured -1 and no hit-stop taken out, so finale timing
        // follows the raw attack age.
        Frame f = new Frame(0, c.startedAt, SwordRainSequence.Phase.ATTACK.ordinal(), now - c.startedAt, attack, c.anchor,
            c.yaw, c.seed, c.sky, c.radius, c.finisher, -1);
        var g = (SwordRainDraw.Ground) (x, z) -> groundY(x, z, Double.NaN);
        // Even indices only, so 1300 of the 2600 indices are tested each tick.
        for (int j = 0; j < SwordRainSequence.FINALE_SWORDS; j += 2) {
            double[] s = SwordRainDraw.finaleSword(f, j, g);
            // s[0..2] is the start and s[3..5] the end point; the rounded-up s[6] + s[7] is
            // matched against the attack tick, and an end 120 below the finisher plants nothing.
            if ((long) Math.ceil(s[6] + s[7]) == attack && s[4] != c.finisher.y - 120) {
                Vec3 from = new Vec3(s[0], s[1], s[2]), to = new Vec3(s[3], s[4], s[5]);
                plant(PLANTED, new Planted(to, to.subtract(from).normalize(), 11.049999999999999, now));
            }
        }
    }

    /** Strongest night darkening among casts within 600 blocks of the player. */
    static double night(Minecraft client, float partial) {
        // 0 without a player. Casts beyond 600 blocks contribute nothing, and the strongest nearby
        // cast wins.
        if (client.player == null) return 0;
        double k = 0;
        for (Frame f : frames(partial))
            if (f.anchor().distanceToSqr(client.player.position()) < 600 * 600.0)
                k = Math.max(k, SwordRainDraw.night(f));
        return k;
    }

    /** Turns vanilla clouds off while a cast is near and restores the saved setting afterwards. */
    private static void vanillaClouds(Minecraft client, boolean cast) {
        OptionInstance<CloudStatus> option = client.options.cloudStatus();
        // The setting is saved only on the first switch, so repeated calls with cast true keep the
        // player's original choice.
        if (cast && savedClouds == null) { savedClouds = option.get(); option.set(CloudStatus.OFF); }
        else if (!cast && savedClouds != null) { option.set(savedClouds); savedClouds = null; }
    }

    /**
     * Clears every store and the level binding, so the next receive or tick starts from nothing.
     */
    public static void reset() {
        SwordRainDraw.clearSkyCache();
        CASTS.clear();
        CLOCKS.clear();
        PLANTED.clear();
        STUCK.clear();
        world = null;
        bloom = null;
        SwordRainSoundscape.reset();
        // Restores the cloud option after clearing, so leaving a level never strands clouds off.
        if (savedClouds != null) vanillaClouds(Minecraft.getInstance(), false);
    }

    public static void render(PoseStack pose, Camera camera, float partial) {
        // Nothing is drawn, and no post effects are planned, without a level or anything to show.
        if (world == null || !active()) return;
        List<Frame> frames = frames(partial);
        double now = world.getGameTime() + partial;
        GateDraw.farPlane = Minecraft.getInstance().options.getEffectiveRenderDistance() * 64.0F;
        Frame mine = localFrame(partial);
        LocalPlayer player = Minecraft.getInstance().player;
        // While the local player's cast is in phase 1, aim at the block under the crosshair.
        SwordRainDraw.aim = null;
        if (mine != null && player != null && mine.phase() == SwordRainSequence.Phase.WAIT.ordinal()) {
            // The pick reaches only as far as the cast radius; only block hits set the aim.
            HitResult hit = player.pick(mine.radius(), partial, true);
            if (hit.getType() == HitResult.Type.BLOCK) SwordRainDraw.aim = hit.getLocation();
        }
        // Planned before drawing, so flushPostFx has this frame's parameters.
        planBloom(pose, camera, frames, partial);
        Vec3 eye = camera.position();
        SwordRainDraw.view = new Vec3(camera.forwardVector());
        SwordRainDraw.Ground ground = (x, z) -> groundY(x, z, Double.NaN);
        // State set here is always restored in the finally block, even when a pass throws.
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.disableCull();
        SyneNorGeometry.textured();
        Frame local = localFrame(partial);
        boolean censor = SwordRainCinematic.censor(local);
        try {
            Matrix4f m = pose.last().pose();
            if (censor) {
                double[] s = subject(local);
                // The wall writes depth and is drawn first, so layers behind it are hidden.
                censorBackdrop(m, camera, eye, new Vec3(s[0], s[1], s[2]), ground);
            }
            // Layer 0: depth-writing blades
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.defaultBlendFunc();
            GateAtlas.bind();
            for (Frame f : frames) {
                // One buffer per frame and layer, each built and drawn at once, so budget applies
                // to one cast at a time.
                BufferBuilder b = begin();
                SwordRainDraw.emitScene(b, m, f, eye, 0, ground, null, now);
                draw(b);
            }
            // Layer 3: textured overlay, skipped while censoring
            SyneNorGeometry.depthMask(false);
            SyneNorGeometry.setShaderTexture(0, ATLAS);
            if (!censor) for (Frame f : frames) {
                BufferBuilder b = begin();
                SwordRainDraw.emitScene(b, m, f, eye, 3, ground, null, now);
                draw(b);
            }
            // Layers 1 and 4: additive glow, skipped while censoring
            GateAtlas.bindGlow();
            SyneNorGeometry.additiveBlend();
            if (!censor) for (Frame f : frames) {
                Cast c = CASTS.get(f.casterId());
                BufferBuilder b = begin();
                // Only layers 1 and 2 receive the cast's hit list; the others get null.
                SwordRainDraw.emitScene(b, m, f, eye, 1, ground, c == null ? null : c.hits, now);
                draw(b);
            }
            SyneNorGeometry.setShaderTexture(0, ATLAS);
            if (!censor) for (Frame f : frames) {
                BufferBuilder b = begin();
                SwordRainDraw.emitScene(b, m, f, eye, 4, ground, null, now);
                draw(b);
            }
            // Layer 2: blended, always drawn
            SyneNorGeometry.setShaderTexture(0, ATLAS);
            SyneNorGeometry.defaultBlendFunc();
            for (Frame f : frames) {
                Cast c = CASTS.get(f.casterId());
                BufferBuilder b = begin();
                SwordRainDraw.emitScene(b, m, f, eye, 2, ground, c == null ? null : c.hits, now);
                draw(b);
            }
            if (!PLANTED.isEmpty() && !censor) {
                BufferBuilder b = begin();
                // Hands over a snapshot list instead of the live deque.
                SwordRainDraw.emitPlanted(b, m, eye, new ArrayList<>(PLANTED), now);
                draw(b);
            }
            if (!STUCK.isEmpty()) {
                BufferBuilder b = begin();
                SwordRainDraw.emitStuck(b, m, eye, new ArrayList<>(STUCK),
                    id -> world.getEntity(id) instanceof LivingEntity l ? l.getPosition(partial) : null, now);
                draw(b);
            }
            if (local != null) kaitianCard(m, camera, local);
        } finally {
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }

    private static void kaitianCard(Matrix4f m, Camera camera, Frame f) {}

    /** Solid magenta wall facing the camera beyond the subject, plus a floor just above its ground. */
    private static void censorBackdrop(Matrix4f m, Camera camera, Vec3 eye, Vec3 mob, SwordRainDraw.Ground ground) {
        // right is forward crossed with up, giving the screen-horizontal axis for the wall
        // corners.
        Vec3 fw = new Vec3(camera.forwardVector());
        Vec3 up = new Vec3(camera.upVector());
        Vec3 right = fw.cross(up);
        // The wall sits 4 blocks past a point 1 above the subject, centred along the view
        // direction, with a half-size six times that distance. Example: a distance of 10 gives d
        // 14 and half-size 84.
        double d = eye.distanceTo(mob.add(0, 1, 0)) + 4;
        double s = d * 6;
        double gy = ground == null ? mob.y : ground.y(mob.x, mob.z);
        // A NaN ground height from a bottomless column falls back to the subject's own y.
        if (!Double.isFinite(gy)) gy = mob.y;
        Vec3 c = eye.add(fw.scale(d));
        BufferBuilder b = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        Vec3[] wall = {c.add(right.scale(-s)).add(up.scale(-s)), c.add(right.scale(s)).add(up.scale(-s)),
            c.add(right.scale(s)).add(up.scale(s)), c.add(right.scale(-s)).add(up.scale(s))};
        for (Vec3 v : wall)
            b.addVertex(m, (float) (v.x - eye.x), (float) (v.y - eye.y), (float) (v.z - eye.z)).setColor(255, 0, 255, 255);
        // The floor spreads d + 30 blocks each way around the subject, 0.04 above the ground.
        double r = d + 30, y = gy + 0.04;
        double[][] floor = {{-r, -r}, {r, -r}, {r, r}, {-r, r}};
        for (double[] q : floor)
            b.addVertex(m, (float) (mob.x + q[0] - eye.x), (float) (y - eye.y), (float) (mob.z + q[1] - eye.z))
                .setColor(255, 0, 255, 255);
        // Drawn opaque with depth writes on the colored pipeline, then blend and the textured
        // pipeline are restored for the layers that follow.
        SyneNorGeometry.disableBlend();
        SyneNorGeometry.depthMask(true);
        SyneNorGeometry.colored();
        draw(b);
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.textured();
    }

    /** Sword rain is never deferred to a shader pack pass. */
    public static boolean deferForShaderPack(PoseStack pose, Camera camera, float partial) { return false; }

    private static BufferBuilder begin() {
        return SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private static void draw(BufferBuilder buffer) {
        MeshData mesh = buffer.build();
        // A null mesh from an empty buffer is skipped.
        if (mesh != null) SyneNorGeometry.draw(mesh);
    }

    static boolean bloomPending() { return bloom != null; }

    /** Plans this frame's post effects (bloom, burst, warp, aberration, glitch, grade) for the local
     *  cast, or the nearest one when the player is not casting. */
    private static void planBloom(PoseStack pose, Camera camera, List<Frame> frames, float partial) {
        // With no local cast, the cast whose anchor is nearest the camera is used.
        Frame f = localFrame(partial);
        if (f == null)
            for (Frame g : frames)
                if (f == null || g.anchor().distanceToSqr(camera.position()) < f.anchor().distanceToSqr(camera.position()))
                    f = g;
        if (f == null) return;
        double on = SwordRainDraw.night(f);
        double c = f.attackAge();
        double burst = 0, warp = 0, radius = 0;
        // Default effect centre: the giant blade's tip from attack age 250 on, otherwise 140 above
        // the anchor.
        Vec3 at = c >= SwordRainSequence.F1 ? SwordRainDraw.giantTip(f) : f.anchor().add(0, 140, 0);
        // Impacts: flash and shockwave at the blade's ground point, the first one strongest.
        for (int k = 0; k < SwordRainSequence.IMPACTS.length; k++) {
            double t = c - SwordRainSequence.IMPACTS[k];
            double s = k == 0 ? 1 : 0.7;
            if (t >= 0 && t < 24) {
                burst = Math.max(burst, s * Math.max(0, 1 - t / 20));
                if (t < 14) { warp = 1.7 * s * Math.pow(1 - t / 14, 1.5); radius = 0.06 + t * 0.085; }
                at = SwordRainDraw.bladeGround(f, k, null);
            }
        }
        // This window and the ones below assign warp, radius and centre outright, so the later
        // window overrides the earlier ones.
        double hf = c - 226;
        if (hf >= 0 && hf < 14) {
            double y = Math.toRadians(f.yaw());
            // 8 blocks ahead along the yaw and 34 up from the anchor.
            at = f.anchor().add(Math.sin(y) * 8, 34, -Math.cos(y) * 8);
            burst = Math.max(burst, 0.45 * (1 - hf / 14));
            warp = 0.8 * (1 - hf / 10);
            radius = 0.05 + hf * 0.06;
            if (hf >= 10) warp = 0;
        }
        double sb = f.age() - SwordRainSequence.BANG;
        // Only before the attack starts, from age 85 up to 103.
        if (c < 0 && sb >= 0 && sb < 18) {
            warp = 0.55 * (1 - sb / 18);
            radius = 0.05 + sb * 0.03;
            at = SwordRainDraw.caster(f).add(0, 1, 0);
        }
        double lh = c - 83;
        if (lh >= 0 && lh < 12) {
            warp = 0.7 * (1 - lh / 12);
            radius = 0.04 + lh * 0.04;
            // Centred 8 blocks in front of the camera.
            at = camera.position().add(new Vec3(camera.forwardVector()).scale(8));
        }
        double ab = 0;
        for (int k = 0; k < SwordRainSequence.IMPACTS.length; k++) {
            double t = c - SwordRainSequence.IMPACTS[k];
            if (t >= 0 && t < 10) ab = Math.max(ab, (k == 0 ? 0.012 : 0.008) * (1 - t / 10));
        }
        if (lh >= 0 && lh < 5) ab = Math.max(ab, 0.008 * (1 - lh / 5));
        // glitch is written only inside these windows and keeps its previous value otherwise.
        if (lh >= 0 && lh < 7) GatePostFx.glitch = (float) (0.55 * (1 - lh / 7));
        double gl = f.attackAge() < 0 ? f.age() - 28 : -1;
        if (gl >= 0 && gl < 11) {
            // Rises as gl^1.5 with a sine flicker until gl 8, then fades from 0.35; gl 10 gives
            // about 0.117.
            double g = gl < 8 ? Math.pow(gl / 8, 1.5) * (0.6 + 0.4 * Math.abs(Math.sin(gl * 2.3)))
                : 0.35 * (1 - (gl - 8) / 3);
            GatePostFx.glitch = (float) g;
            ab = Math.max(ab, 0.018 * g);
        }
        GatePostFx.aberration = (float) ab;
        GatePostFx.grade = (float) (0.85 * on);
        // Screen position of the effect centre; the centre of the screen when it is behind the camera.
        Vector4f clip = GatePostFx.project(pose.last().pose(), at.subtract(camera.position()));
        // A clip-space w near zero or negative means behind the camera, so the centre and burst
        // fall back.
        boolean seen = clip.w > 0.001F;
        // Layout: strength, burst, screen x, screen y, partial, warp, radius, time in seconds.
        // Screen coordinates map NDC -1..1 to 0..1, so NDC 0 gives 0.5. Strength is scaled by 1.6
        // during the attack, otherwise by 1.05, and by night.
        bloom = new float[] {
            (float) (SyneNorConfig.CLIENT.bloomStrength * (f.attackAge() >= 0 ? 1.6 : 1.05) * on),
            (float) (seen ? burst : 0),
            seen ? clip.x / clip.w * 0.5F + 0.5F : 0.5F,
            seen ? clip.y / clip.w * 0.5F + 0.5F : 0.5F,
            partial,
            seen ? (float) warp : 0.0F,
            (float) radius,
            (float) (f.age() / 20)};
    }

    public static void flushPostFx() {
        float[] b = bloom;
        // Cleared before processing, so each plan is used at most once, even if render skips
        // planning on a later frame.
        bloom = null;
        if (b != null) GatePostFx.process(b[0], b[1], b[2], b[3], b[4], ink, bar, b[5], b[6], b[7]);
    }

}
