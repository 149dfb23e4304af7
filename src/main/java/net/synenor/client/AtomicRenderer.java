/*
 * Client-side renderer and sound driver for an area effect cast by a player, fed by
 * AtomicFxPayload packets. receive() creates, updates or ends one State per caster in ACTIVE.
 * tick() advances a local clock, plays heartbeats, moves finished effects to AUDIO_TAILS and
 * expires ground scars. render() rebuilds every effect each frame as additive quads around its
 * center: the charge geometry before age 414, the blast after, then the nearest scars. All state
 * is static and tied to one client level. Any change of level, or losing the player, triggers
 * reset(), which stops every sound and clears every cache.
 */
package net.synenor.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.config.SyneNorConfig;
import net.synenor.network.AtomicFxPayload;
import net.synenor.skill.AtomicSequence;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class AtomicRenderer {
    /**
     * Snapshot of one cast at a render moment. age and waitTicks are in ticks from the steady
     * clock, and waiting is true only after the 406-tick charge while no release has been seen.
     */
    public record Frame(int casterId, long startedAt, Vec3 center, float age, float yaw, float waitTicks, boolean waiting) {}

    /**
     * Per-caster effects in insertion order, so the first entry is the oldest and is the one
     * evicted when eight are live.
     */
    private static final Map<Integer, State> ACTIVE = new LinkedHashMap<>();
    /**
     * States whose visuals have ended but whose charge or blast sound may still be playing. tick()
     * drops each one once neither sound is active, and a phase-3 packet for the same caster stops
     * it early.
     */
    private static final List<State> AUDIO_TAILS = new ArrayList<>();
    private record Scar(Vec3 center, long started) {}
    /**
     * At most one scar per caster, capped at 64 entries. Replacing a caster's scar keeps its
     * original insertion position, so eviction order follows the first burst seen.
     */
    private static final Map<Integer, Scar> SCARS = new LinkedHashMap<>();
    private static final Identifier ENERGY_TEXTURE = Identifier.fromNamespaceAndPath("synenor", "atomic_energy");
    private static boolean textureReady;
    /**
     * The level all cached state belongs to. A mismatch with the client's current level is treated
     * as a world change and clears everything.
     */
    private static ClientLevel world;
    /**
     * Game tick for which SCAR_HEIGHTS is valid. Long.MIN_VALUE forces a refill on the first
     * lookup.
     */
    private static long scarHeightTick = Long.MIN_VALUE;
    private static final Map<Long, Integer> SCAR_HEIGHTS = new HashMap<>();

    /**
     * Mutable per-caster effect data. payload is replaced by each new packet, while yaw is fixed
     * when the state is created.
     */
    private static final class State {
        AtomicFxPayload payload;
        final List<TipSample> swordTrail = new ArrayList<>();
        /**
         * Blade points captured during item rendering, in the item pose's space. render() converts
         * them and clears pendingTip, so each capture is used at most once.
         */
        Vector3f pendingTip;
        Vector3f pendingBladeBase;
        /**
         * Last accepted blade points in world space, with bladeTime as their game time. Blade
         * convergence is drawn only while this is under one tick old.
         */
        Vec3 bladeTip;
        Vec3 bladeBase;
        double bladeTime;
        double pendingTipTime;
        final float yaw;
        SimpleSoundInstance charge;
        SimpleSoundInstance blast;
        SimpleSoundInstance heartbeatSound;
        /**
         * Index of the last 28-tick heartbeat interval that played, so each interval sounds once.
         */
        long lastHeartbeat = -1;
        State(AtomicFxPayload payload, float yaw) {
            this.payload = payload;
            this.yaw = yaw;
        }
    }

    /**
     * Applies one server packet. Phases outside 0 to 4 and non-finite positions are dropped after
     * the level check, so a bad packet still updates world but changes no effect.
     */
    public static void receive(AtomicFxPayload payload) {
        Minecraft client = Minecraft.getInstance();
        // Switching levels first stops and clears every effect from the old level.
        if (client.level != world) {
            reset();
        }
        world = client.level;
        if (world == null || payload.phase() < 0 || payload.phase() > 4
                || !Double.isFinite(payload.x())
                || !Double.isFinite(payload.y())
                || !Double.isFinite(payload.z())) return;

        // A new charge removes the caster's old scar straight away instead of waiting for it to
        // expire.
        if (payload.phase() == 0) {
            SCARS.remove(payload.casterId());
        }

        if (payload.phase() == 0
                && client.player != null
                && payload.casterId() == client.player.getId()) {
            AtomicCinematic.onCastStart();
        }
        State state = ACTIVE.get(payload.casterId());
        // Phase 3 ends the caster's effect. If the cast was released and is already 834 ticks old,
        // the state moves to AUDIO_TAILS so its sounds finish. Otherwise all of its sounds are cut
        // at once, including any older tail for the same caster.
        if (payload.phase() == 3) {
            if (payload.releasedAt() >= 0
                    && AtomicSequence.castAge(world.getGameTime(), payload.startedAt(), payload.releasedAt()) >= AtomicSequence.END) {
                if (state != null) {
                    AUDIO_TAILS.add(state);
                    ACTIVE.remove(payload.casterId());
                }
                return;
            }
            if (state != null) {
                stop(state);
                ACTIVE.remove(payload.casterId());
            }
            AUDIO_TAILS.removeIf(tail -> {
                if (tail.payload.casterId() != payload.casterId()) return false;
                stop(tail);
                return true;
            });
            return;
        }
        // A phase-0 packet with a different startedAt is a new cast, so the old state's sounds
        // stop and a fresh state is built below.
        if (state != null && payload.phase() == 0 && state.payload.startedAt() != payload.startedAt()) {
            stop(state);
            ACTIVE.remove(payload.casterId());
            state = null;
        }
        // True only on the first phase-2 packet for this state, so the scar, camera shake and
        // blast sound fire once per burst even if phase 2 repeats.
        boolean newBurst = payload.phase() == 2
                && (state == null || state.payload.phase() != 2);
        if (state == null) {
            // Evict the oldest effect when too many casters are active.
            if (ACTIVE.size() >= 8) {
                var first = ACTIVE.values().iterator();
                stop(first.next());
                first.remove();
            }
            Entity entity = world.getEntity(payload.casterId());
            // The caster's facing is taken once, wrapped into the -180 to 180 range. It is 0 when
            // the entity is not loaded on this client.
            state = new State(payload, entity == null ? 0 : Mth.wrapDegrees(entity.getYRot()));
            ACTIVE.put(payload.casterId(), state);
            // The charge sound starts only when the state is created by a phase-0 packet. A state
            // first seen mid-cast stays silent until the blast.
            if (payload.phase() == 0) {
                state.charge = sound("atomic_charge", payload, 0.8f);
            }
        }
        state.payload = payload;
        // The blast sound is created at most once per state, whether phase 4 or the first phase 2
        // arrives first.
        if ((payload.phase() == 4 || newBurst) && state.blast == null) {
            state.blast = sound("atomic_blast", payload, 1.0f);
        }
        if (newBurst) {
            // The scar's start time is shifted 406 ticks before the release, which lines its
            // timeline up with startedAt when the release came right after the 406-tick charge.
            SCARS.put(payload.casterId(), new Scar(new Vec3(payload.x(), payload.y(), payload.z()),
                    payload.releasedAt() - AtomicSequence.WAIT_TICK));
            if (SCARS.size() > 64) SCARS.remove(SCARS.keySet().iterator().next());
            // With no player, the distance is taken as 256, which gives a gain of 0, so no shake
            // is added.
            float gain = distanceGain(client.player == null ? 16 * 16 : client.player.position()
                    .distanceTo(new Vec3(payload.x(), payload.y(), payload.z())));
            SyneNorCinematicEngine.addTrauma(0.94f * gain, 18);
        }
    }

    /**
     * Plays a non-attenuated, non-looping sound whose volume is scaled by distanceGain instead. It
     * returns the instance so it can be stopped later, and with no player the volume is 0.
     */
    private static SimpleSoundInstance sound(String name, AtomicFxPayload p, float volume) {
        Minecraft client = Minecraft.getInstance();
        float gain = distanceGain(client.player == null ? 16 * 16 : client.player.position().distanceTo(new Vec3(p.x(), p.y(), p.z())));
        SimpleSoundInstance sound = new SimpleSoundInstance(Identifier.fromNamespaceAndPath("synenor", name), SoundSource.PLAYERS, volume * gain, 1, RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        client.getSoundManager().play(sound);
        return sound;
    }

    /**
     * Full volume up to 48 blocks, then a linear falloff to silence at 256 blocks. For example, a
     * distance of 152 gives 1 - 104/208 = 0.5.
     */
    public static float distanceGain(double distance) {
        return (float) Math.clamp(1 - Math.max(0, distance - 3 * 16) / 208.0, 0, 1);
    }

    /**
     * Stops whichever of the three sounds this state started. Nothing in the state is cleared, so
     * calling it twice is harmless.
     */
    private static void stop(State state) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        if (state.charge != null) sounds.stop(state.charge);
        if (state.blast != null) sounds.stop(state.blast);
        if (state.heartbeatSound != null) sounds.stop(state.heartbeatSound);
    }

    /**
     * Per-cast offset from the local tick counter to game time. startedAt identifies which cast
     * the offset belongs to.
     */
    private record Clock(long startedAt, double offset) {}
    private static final Map<Integer, Clock> CLOCKS = new LinkedHashMap<>();
    /**
     * Counts client ticks while the game is not paused, so it stays constant when the game is
     * paused.
     */
    private static long clientTicks;

    // Maps the game time onto the local tick counter and never lets a cast's clock run backwards.
    static double steadyNow(int casterId, long startedAt, double gameNow, float partial) {
        // The offset only grows for the same cast. For example, at clientTicks 200 with partial
        // 0.5 and gameNow 1000.5 the offset is 800. If the next frame reports gameNow 1000.4 at
        // local 200.6, the offset stays 800 and the result is 1000.6 rather than stepping back.
        double local = clientTicks + partial;
        double serverOffset = gameNow - local;
        Clock prev = CLOCKS.get(casterId);
        double offset = prev != null && prev.startedAt() == startedAt
                ? Math.max(prev.offset(), serverOffset)
                : serverOffset;
        CLOCKS.put(casterId, new Clock(startedAt, offset));
        return local + offset;
    }

    /**
     * Called once per client tick. Besides the effect bookkeeping, it drives the cinematic tick at
     * the end.
     */
    public static void tick(Minecraft client) {
        if (!client.isPaused()) clientTicks++;
        // With no player, world becomes null, so the render and query methods return early until a
        // player is back.
        if (client.level != world || client.player == null) {
            if (world != null || !ACTIVE.isEmpty()) reset();
            world = client.player == null ? null : client.level;
            return;
        }
        // The heartbeat is not checked here, so a tail is dropped as soon as its charge and blast
        // sounds have ended.
        AUDIO_TAILS.removeIf(tail -> (tail.charge == null || !client.getSoundManager().isActive(tail.charge))
                && (tail.blast == null || !client.getSoundManager().isActive(tail.blast)));
        SCARS.values().removeIf(s -> world.getGameTime() - s.started >= AtomicSequence.SCAR_END);
        for (var iterator = ACTIVE.values().iterator(); iterator.hasNext(); ) {
            State state = iterator.next();
            // Uses delta 0 so the state is judged at whole-tick time.
            Frame view = frame(state, 0);
            float age = view.age();
            // Heartbeats only play while no release time is known.
            boolean waiting = view.waiting() && state.payload.releasedAt() < 0;
            // One heartbeat per 28 ticks of waiting. For example, waitTicks 57 falls in interval
            // 2, so the sound plays once on entering it.
            long heartbeat = (long) (view.waitTicks() / 28f);
            if (waiting && heartbeat != state.lastHeartbeat) {
                state.lastHeartbeat = heartbeat;
                float gain = distanceGain(client.player.position().distanceTo(view.center()));
                state.heartbeatSound = new SimpleSoundInstance(Identifier.fromNamespaceAndPath("minecraft", "entity.warden.heartbeat"),
                        SoundSource.PLAYERS, gain * 0.30f, 0.8f, RandomSource.create(), false, 0,
                        SoundInstance.Attenuation.NONE, 0, 0, 0, true);
                client.getSoundManager().play(state.heartbeatSound);
            }
            if (!waiting && state.heartbeatSound != null) {
                client.getSoundManager().stop(state.heartbeatSound);
                state.heartbeatSound = null;
            }
            // Ended effects keep their sounds running as audio tails instead of being cut.
            if (age >= AtomicSequence.END) {
                AUDIO_TAILS.add(state);
                iterator.remove();
                continue;
            }
            // Drops effects whose age is far negative, and charges still in phase 0 more than 420
            // ticks after start, which assumes the end packet never came. Their sounds are
            // stopped.
            if (age < -20 || (state.payload.phase() == 0
                    && world.getGameTime() - state.payload.startedAt() > 420L)) {
                stop(state);
                iterator.remove();
            }
        }
        AtomicCinematic.tick(client);
    }

    /**
     * Builds the frame from the latest payload. delta is the partial tick, used both to
     * interpolate the caster and as the partial for the steady clock.
     */
    private static Frame frame(State state, float delta) {
        AtomicFxPayload p = state.payload;
        Vec3 center = new Vec3(p.x(), p.y(), p.z());
        // During phase 0 the effect follows the caster's interpolated position. In later phases it
        // stays at the packet's fixed coordinates.
        if (p.phase() == 0) {
            Entity entity = world.getEntity(p.casterId());
            if (entity != null) center = entity.getPosition(delta);
        }
        double now = steadyNow(p.casterId(), p.startedAt(), world.getGameTime() + delta, delta);
        // In phase 0 the age is clamped to 0 to 380, which keeps the visuals in the charge stage
        // until a later phase arrives. Later phases use castAge with the release time.
        float age = p.phase() == 0 ? (float) Math.min(Math.max(0, now - p.startedAt()), AtomicSequence.CHARGE_TICKS) : AtomicSequence.castAge(now, p.startedAt(), p.releasedAt());
        // Ticks spent waiting after the 406-tick charge, measured up to the release when one is
        // known. For example, with startedAt 1000, no release and now 1450, waited is 44 once the
        // age has reached 406.
        float waited = age >= AtomicSequence.WAIT_TICK
                ? (float) Math.max(0, (p.releasedAt() < 0 ? now : Math.min(now, p.releasedAt())) - p.startedAt() - AtomicSequence.WAIT_TICK)
                : 0;
        boolean waiting = p.phase() != 0 && now >= p.startedAt() + AtomicSequence.WAIT_TICK
                && (p.releasedAt() < 0 || now < p.releasedAt());
        return new Frame(p.casterId(), p.startedAt(), center, age, state.yaw, waited, waiting);
    }

    /**
     * Frame of the local player's own cast, or null when there is no level, no player or no active
     * cast.
     */
    public static Frame localFrame(float delta) {
        Minecraft client = Minecraft.getInstance();
        if (world == null || world != client.level || client.player == null) return null;
        return frameFor(client.player.getId(), delta);
    }

    public static Frame frameFor(int casterId, float delta) {
        if (world == null || world != Minecraft.getInstance().level) return null;
        State state = ACTIVE.get(casterId);
        return state == null ? null : frame(state, delta);
    }

    /**
     * Finds the cast whose caster holds this exact ItemStack instance in either hand, matched by
     * reference. The first match in insertion order wins.
     */
    public static Frame heldFrame(ItemStack stack, float delta) {
        if (world == null || world != Minecraft.getInstance().level) return null;
        for (State state : ACTIVE.values()) {
            Entity entity = world.getEntity(state.payload.casterId());
            if (entity instanceof LivingEntity living && (living.getMainHandItem() == stack || living.getOffhandItem() == stack)) {
                return frame(state, delta);
            }
        }
        return null;
    }

    record TipSample(Vec3 position, double time) {}

    /**
     * Called with the item's render pose while the blade is drawn. It stores two points along the
     * item's local Y axis for render() to convert. Captures are taken only at ages 294 to 406.
     */
    public static void captureSwordTip(Frame frame, Matrix4f itemPose, float delta) {
        State state = ACTIVE.get(frame.casterId());
        if (state == null || frame.age() < 294f
                || frame.age() > 406f) return;
        state.pendingTip = itemPose.transformPosition(new Vector3f(0, 3.4375f, 0));
        state.pendingBladeBase = itemPose.transformPosition(new Vector3f(0, 0.35f, 0));
        state.pendingTipTime = world.getGameTime() + delta;
    }

    /**
     * Appends a blade-tip sample to a trail that covers 16 ticks. Samples older than 16 ticks or
     * later than now are pruned first, and non-finite points are rejected.
     */
    static void sampleSwordTip(List<TipSample> trail, Vec3 point, double now) {
        trail.removeIf(p -> now - p.time() > 16 || now < p.time());
        if (!Double.isFinite(point.lengthSqr())) return;
        if (!trail.isEmpty()) {
            TipSample last = trail.get(trail.size() - 1);
            // Samples closer together than 0.2 ticks are skipped, so 16 ticks hold at most 80
            // intervals, which is the 81-sample cap below.
            if (now - last.time() < 0.2) return;
            // A jump of more than 4 blocks clears the trail, so the blade leaves no streak across
            // the gap.
            if (last.position().distanceToSqr(point) > 16) trail.clear();
        }
        if (trail.size() >= 81) trail.remove(0);
        trail.add(new TipSample(point, now));
    }

    /**
     * Draws the trail as strokes relative to the effect center. It prunes with the same 16-tick
     * rule so stale samples vanish even when no new ones arrive.
     */
    private static void swordTrail(VertexConsumer v, Matrix4f m, List<TipSample> trail, Vec3 center, double now) {
        trail.removeIf(p -> now - p.time() > 16 || now < p.time());
        for (int i = 1; i < trail.size(); i++) {
            TipSample a = trail.get(i - 1);
            TipSample b = trail.get(i);
            // Brightness falls off as the square of remaining life. For example, a segment whose
            // older end is 8 ticks old gets (1 - 0.5)^2 = 0.25.
            float light = (float) Math.pow(Math.max(0, 1 - (now - a.time()) / 16.0), 2.0);
            stroke(v, m, a.position().subtract(center), b.position().subtract(center), 0.028f, light);
        }
        if (!trail.isEmpty()) {
            TipSample last = trail.get(trail.size() - 1);
            // The glowing head fades out over 6 ticks after the last sample, faster than the trail
            // itself.
            float light = (float) Math.max(0, 1 - (now - last.time()) / 6.0);
            shard(v, m, last.position().subtract(center), 0.11f, light);
        }
    }

    /**
     * Prefers the local player's own cast. Otherwise it returns the cast whose center is closest
     * to the camera, keeping the first one on a tie.
     */
    public static Frame nearestFrame(float delta) {
        Minecraft client = Minecraft.getInstance();
        if (world == null || world != client.level || client.player == null) return null;
        Frame own = localFrame(delta);
        if (own != null) return own;
        Frame nearest = null;
        double distance = Double.MAX_VALUE;
        for (State state : ACTIVE.values()) {
            Frame candidate = frame(state, delta);
            double d = candidate.center.distanceToSqr(client.gameRenderer.mainCamera().position());
            if (d < distance) {
                distance = d;
                nearest = candidate;
            }
        }
        return nearest;
    }

    /**
     * Stops all active and tail sounds and clears every cache. It also resets the cinematic and
     * post-effect modules, so a new level starts with nothing left over.
     */
    public static void reset() {
        scarHeightTick = Long.MIN_VALUE;
        SCAR_HEIGHTS.clear();
        for (State state : ACTIVE.values()) stop(state);
        for (State state : AUDIO_TAILS) stop(state);
        AUDIO_TAILS.clear();
        ACTIVE.clear();
        CLOCKS.clear();
        SCARS.clear();
        world = null;
        AtomicCinematic.reset();
        AtomicPostFx.reset();
    }

    /**
     * Draws every effect within 320 blocks of the camera and up to eight scars. Blend, depth-mask
     * and cull state are set once here and restored in finally, even if drawing throws.
     */
    public static void render(PoseStack matrices, Camera camera, float delta) {
        if (world == null || world != Minecraft.getInstance().level || ACTIVE.isEmpty() && SCARS.isEmpty()) return;
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.additiveBlend();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        ensureEnergyTexture();
        SyneNorGeometry.textured();
        SyneNorGeometry.setShaderTexture(0, ENERGY_TEXTURE);
        try {
            for (State state : ACTIVE.values()) {
                Frame frame = frame(state, delta);
                if (camera.position().distanceToSqr(frame.center) > 320.0 * 320.0) continue;
                if (state.pendingTip != null) {
                    // Bring the captured item-space blade points back into world space.
                    Matrix4f inverse = new Matrix4f(matrices.last().pose()).invert();
                    // The inverse of the current pose turns the captured points back into
                    // camera-relative coordinates, and adding the camera position gives world
                    // positions.
                    Vector3f tip = inverse.transformPosition(state.pendingTip);
                    Vector3f base = inverse.transformPosition(state.pendingBladeBase);
                    Vec3 point = new Vec3(tip.x, tip.y, tip.z).add(camera.position());
                    // Points more than 8 blocks from the effect center are ignored as bad
                    // captures.
                    if (point.distanceToSqr(frame.center) < 8 * 8) {
                        state.bladeTip = point;
                        state.bladeBase = new Vec3(base.x, base.y, base.z).add(camera.position());
                        state.bladeTime = state.pendingTipTime;
                        // Only captures at ages 382 to 402 go into the trail. The wider capture
                        // window feeds the convergence target instead.
                        if (frame.age() >= 382f
                                && frame.age() <= 402f) {
                            sampleSwordTip(state.swordTrail, point, state.pendingTipTime);
                        }
                    }
                    state.pendingTip = null;
                }
                // Each effect is built in its own buffer, translated so that geometry is emitted
                // relative to its center. The eye passed down is likewise the camera position
                // relative to that center.
                matrices.pushPose();
                matrices.translate(frame.center.x - camera.position().x,
                        frame.center.y - camera.position().y,
                        frame.center.z - camera.position().z);
                try {
                    BufferBuilder mesh = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                    emit(mesh, matrices.last().pose(), frame.age, camera.position().subtract(frame.center));
                    swordTrail(mesh, matrices.last().pose(), state.swordTrail, frame.center, world.getGameTime() + delta);
                    // Blade convergence needs a blade capture from within the last tick, so it
                    // disappears when the item stops rendering.
                    if (state.bladeTip != null && world.getGameTime() + delta - state.bladeTime < 1) {
                        bladeConvergence(mesh, matrices.last().pose(), frame.age, state.bladeBase.subtract(frame.center),
                                state.bladeTip.subtract(frame.center), camera.position().subtract(frame.center));
                    }
                    MeshData built = mesh.build();
                    if (built != null) SyneNorGeometry.draw(built);
                } finally {
                    matrices.popPose();
                }
            }
            // Scars within 256 blocks, nearest first, at most eight, which bounds the heightmap
            // lookups each frame.
            List<Scar> visible = SCARS.values().stream()
                    .filter(s -> s.center.distanceToSqr(camera.position()) < 256.0 * 256.0)
                    .sorted(Comparator.comparingDouble(s -> s.center.distanceToSqr(camera.position())))
                    .limit(8).toList();
            for (Scar scar : visible) {
                matrices.pushPose();
                matrices.translate(scar.center.x - camera.position().x,
                        scar.center.y - camera.position().y, scar.center.z - camera.position().z);
                try {
                    BufferBuilder mesh = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                    scars(mesh, matrices.last().pose(), scar);
                    MeshData built = mesh.build();
                    if (built != null) SyneNorGeometry.draw(built);
                } finally {
                    matrices.popPose();
                }
            }
        } finally {
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }

    /**
     * Dispatches by age: before 414 it draws the charge stage, from 414 on the blast. Nothing is
     * drawn when visibility is zero or the age is not yet positive.
     */
    public static void emit(VertexConsumer v, Matrix4f m, double age, Vec3 eye) {
        float fade = AtomicSequence.visibility(age);
        if (fade <= 0) return;
        if (age < AtomicSequence.DETONATION) {
            if (age <= 0) return;
            float compression = AtomicSequence.compression(age);
            float scale = 1 - compression;
            if (scale <= 0) return;
            // The charge geometry shrinks by the compression factor. The eye is divided by the
            // same scale so it stays the true viewer position in the scaled space, which keeps
            // billboards facing the camera.
            Matrix4f local = new Matrix4f(m).scale(scale);
            Vec3 localEye = new Vec3(eye.x / scale, eye.y / scale, eye.z / scale);
            charge(v, local, age, localEye);
            // Motes collapse over ages 400 to 406, slightly earlier than the release rings, which
            // collapse over 404 to 406.
            float particleCollapse = AtomicSequence.phase(age, 400, 406);
            float particleScale = 1 - particleCollapse;
            if (particleScale > 0) {
                Matrix4f particles = new Matrix4f(m).scale(particleScale);
                Vec3 particleEye = new Vec3(eye.x / particleScale, eye.y / particleScale, eye.z / particleScale);
                motes(v, particles, age, particleEye);
            }
            float releaseCollapse = AtomicSequence.phase(age, 404, 406);
            float releaseScale = 1 - releaseCollapse;
            if (releaseScale > 0) release(v, new Matrix4f(m).scale(releaseScale), age);
            // Three closing rings start at ages 396, 398 and 400. Each shrinks from radius 32 + 3i
            // toward 0 and drops from height 0.08 + 2i toward 0.08 as inward grows. They fade in
            // over two ticks and out over 404 to 406.
            for (int i = 0; i < 3; i++) {
                double start = 396 + i * 2;
                if (age <= start) continue;
                float inward = AtomicSequence.phase(age, start, 406);
                float light = AtomicSequence.phase(age, start, start + 2)
                        * (1 - AtomicSequence.phase(age, 404, 406));
                ring(v, m, 0.08f + i * 2 * (1 - inward), (32 + i * 3) * (1 - inward), 0.08f, light * 0.8f);
            }
        } else {
            blast(v, m, age, fade, eye);
        }
    }

    /**
     * Charge-stage geometry, in order: kick rings, a source emblem, ground rings drawn partially
     * by progress, branching spoke traces, the fortress, the pulse rings and the rising spirals.
     * Most brightness terms are scaled by chargeAlpha.
     */
    private static void charge(VertexConsumer v, Matrix4f m, double age, Vec3 eye) {
        float q = AtomicSequence.charge(age);
        AtomicSequence.compression(age);
        float spread = 1;
        float radius = AtomicSequence.CAGE_RADIUS;
        float alpha = chargeAlpha(age);
        float kick = AtomicSequence.activation(age);
        // The kick ring expands from radius 1 to 16 over ages 6 to 36.
        float kickRadius = 1 + 15f * AtomicSequence.phase(age, 6, 36);
        ring(v, m, 0.12f, kickRadius, 0.12f, kick * alpha * 3f);
        ring(v, m, 0.32f, kickRadius * 0.85f, 0.055f, kick * alpha * 2f);
        float sourceScale = AtomicSequence.phase(age, 8, 36);
        float source = AtomicSequence.phase(age, 8, 16) * (0.65f + q * 0.35f)
                * (1 - AtomicSequence.blackout(age));
        ringProgress(v, m, 0.065f, 2f * sourceScale, 0.055f, source, 1);
        ringProgress(v, m, 0.085f, 1.55f * sourceScale, 0.025f, source * 0.65f, 1);
        // 24 ticks and small shards every 15 degrees around the source ring, scaled with it as it
        // appears.
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12;
            stroke(v, m, polar(1.75 * sourceScale, 0.07, a), polar(2.12 * sourceScale, 0.07, a), 0.022f, source * 0.7f);
            shard(v, m, polar(2f * sourceScale, 0.09, a), 0.04f * sourceScale, source * 0.6f);
        }
        float ground = AtomicSequence.phase(age, 20, 160);
        ringProgress(v, m, 0.07f, radius, 0.055f, alpha, ground);
        ringProgress(v, m, 0.1f, radius * 0.76f, 0.035f, alpha * 0.7f,
                AtomicSequence.phase(age, 48, 178));
        float traceAlpha = (0.42f + q * 0.55f) * (1 - AtomicSequence.blackout(age))
                * AtomicSequence.phase(age, 20, 38);
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12;
            // Fractional multiples of 0.618... give each spoke a seed in [0,1), which staggers the
            // start times between 25 and 80 and the end times between 100 and 145.
            double seed = fract(i * 0.61803398875);
            float trace = AtomicSequence.phase(age, 25 + seed * 55, 100 + seed * 45);
            Vec3[] path = {
                    polar(2f * spread * sourceScale, 0.08, a),
                    polar(6f * spread, 0.08, a + 0.07),
                    polar(11f * spread, 0.08, a + 0.07),
                    polar(15f * spread, 0.08, a),
                    polar(radius, 0.08, a)
            };
            trace(v, m, path, trace, 0.036f, traceAlpha);
            // Side branches start growing once a spoke is a quarter drawn, and the twigs on them
            // once it is 62% drawn. Both are remapped so they still reach full length when the
            // spoke does.
            float fork = (float) Math.clamp((trace - 0.25) / 0.75, 0, 1);
            for (int side : new int[]{-1, 1}) {
                Vec3 joint = polar(17f * spread, 0.08, a + side * 0.14);
                Vec3[] branch = {path[1], polar(11f * spread, 0.08, a + side * 0.09), joint, polar(radius, 0.08, a + side * 0.22)};
                trace(v, m, branch, fork, 0.028f, traceAlpha * 0.8f);
                for (int twig : new int[]{-1, 1}) {
                    Vec3[] tips = {joint, polar(21f * spread, 0.08, a + side * 0.17 + twig * 0.035),
                            polar(radius, 0.08, a + side * 0.22 + twig * 0.055)};
                    trace(v, m, tips, (float) Math.clamp((trace - 0.62) / 0.38, 0, 1), 0.018f, traceAlpha * 0.65f);
                }
            }
        }
        fortress(v, m, age, alpha);
        float roofWave = AtomicSequence.junctionWaveRadius(age);
        ring(v, m, 46.1f, roofWave, 0.12f, alpha * AtomicSequence.phase(age, 180, 181)
                * (1 - AtomicSequence.phase(age, 196, 203)) * 1.2f);
        // From age 170 to 350, a ring pulses outward every 60 ticks for 8 ticks. For example, at
        // age 232, (232 - 170) % 60 = 2, so the ring is two ticks into growing from radius 2
        // toward 32.
        if (age >= 170 && age < 350 && (age - 170) % 60 < 8) {
            ring(v, m, 0.14f, 2f + 30f * AtomicSequence.phase((age - 170) % 60, 0, 8), 0.09f, alpha * 0.85f);
        }
        ring(v, m, 46f * spread, (0.2f + 2f * AtomicSequence.phase(age, 178, 198)) * spread, 0.07f,
                alpha * AtomicSequence.phase(age, 175, 182));
        float holo = AtomicSequence.holoRadius(age);
        float light = AtomicSequence.phase(age, 290, 350) * alpha * (1 - AtomicSequence.phase(age, 392, 396));
        ring(v, m, 3.2f, holo, 0.065f, light);
        // 20 spiral strands, each sampled at 13 points whose height wraps with a scrolling h.
        for (int i = 0; i < 20; i++) {
            float reveal = AtomicSequence.phase(age, 66 + (i % 5) * 12, 156 + (i % 5) * 12);
            double seed = fract(i * 0.61803398875);
            double angle = i * 2.39996 + age * 0.008;
            Vec3 last = null;
            for (int j = 0; j <= 12; j++) {
                double t = j / 12.0;
                double h = fract(t + age * 0.004 + seed);
                double r = (3f + seed * 11f) * (1 - h * 0.48) * spread;
                Vec3 p = polar(r, 0.15 + h * (8f + q * 16f) * spread, angle + h * 0.8 + Math.sin(h * 7 + age * 0.025) * 0.12);
                // Segments are drawn only while rising, so when h wraps from near 1 back to 0 no
                // line is drawn down the strand.
                if (last != null && p.y > last.y) {
                    stroke(v, m, AtomicSequence.releaseMote(last, age), AtomicSequence.releaseMote(p, age), (float) ((0.10 + 0.7 * q) * Math.sin(Math.PI * h)) * spread, alpha * reveal * 0.065f);
                }
                last = p;
            }
        }
    }

    /**
     * Eight curved streams draw energy onto targets spread along the blade. All coordinates are
     * relative to the effect center.
     */
    private static void bladeConvergence(VertexConsumer v, Matrix4f m, double age, Vec3 base, Vec3 tip, Vec3 eye) {
        // Active from age 294, fully faded by 384.
        float gather = AtomicSequence.phase(age, 294, 344)
                * (1 - AtomicSequence.phase(age, 378, 384));
        if (gather <= 0) return;
        for (int i = 0; i < 8; i++) {
            double seed = i / 8.0;
            double packet = fract(age * 0.024 + seed);
            // The targets run from 45% of the way from base to tip (seed 0) to 88.75% (seed 7/8).
            Vec3 target = base.lerp(tip, 0.45 + seed * 0.5);
            Vec3 previous = AtomicSequence.convergencePoint(age, seed, 0, target);
            for (int j = 1; j <= 20; j++) {
                double t = j / 20.0;
                Vec3 next = AtomicSequence.convergencePoint(age, seed, t, target);
                // A bright packet travels along each stream. flow peaks where t is near packet and
                // never drops below 0.35.
                float flow = (float) (0.35 + 0.65 * Math.pow(0.5 + 0.5 * Math.sin((t - packet) * Math.PI * 6), 2));
                stroke(v, m, previous, next, 0.025f + (float) Math.sin(t * Math.PI) * 0.025f, gather * flow);
                previous = next;
            }
            mote(v, m, AtomicSequence.convergencePoint(age, seed, packet, target), eye, 0.08f, gather * 1.6f);
            mote(v, m, target, eye, 0.045f, gather);
        }
        mote(v, m, tip, eye, 0.090f, gather * 1.8f);
    }

    /**
     * Shared charge brightness. It fades in over the first 12 ticks, grows with charge and is cut
     * by blackout.
     */
    private static float chargeAlpha(double age) {
        return (0.12f + AtomicSequence.charge(age) * 0.65f)
                * (1 - AtomicSequence.blackout(age))
                * AtomicSequence.phase(age, 0, 12);
    }

    /**
     * Draws 1536 rising motes and 96 slower sparks, all positioned by AtomicSequence's mote paths
     * and offset by the release motion.
     */
    private static void motes(VertexConsumer v, Matrix4f m, double age, Vec3 eye) {
        float q = AtomicSequence.charge(age);
        float alpha = chargeAlpha(age);
        float spread = 1;
        double moteAge = AtomicSequence.moteClock(age);
        for (int i = 0; i < 1536; i++) {
            double seed = fract(i * 0.61803398875);
            // Births are staggered 0.06 ticks apart from age 20, so the last mote appears at age
            // 20 + 1535 * 0.06 = 112.1.
            double birth = 20 + i * 0.06;
            if (age < birth) continue;
            double life = (moteAge - birth) / (90 + seed * 70);
            double rise = fract(life);
            // Each completed life cycle moves the mote to a new emitter seed, so it respawns
            // somewhere else instead of repeating its path.
            double emitter = seed + Math.floor(life) * 0.754877666;
            float reveal = AtomicSequence.phase(age, birth, birth + 12);
            float glow = reveal * AtomicSequence.phase(rise, 0, 0.08)
                    * (1 - AtomicSequence.phase(rise, 0.72, 1));
            Vec3 tip = AtomicSequence.releaseMote(AtomicSequence.risingMote(rise, emitter), age);
            float size = (0.030f + 0.028f * (float) seed) * (1 + 0.2f * q) * spread;
            mote(v, m, tip, eye, size, glow * alpha * 2f);
            // Every twelfth mote also gets a short streak from its position 0.05 of a rise
            // earlier.
            if (i % 12 == 0 && rise >= 0.05) {
                stroke(v, m, AtomicSequence.releaseMote(AtomicSequence.risingMote(rise - 0.05, emitter), age - 1.2),
                        tip, 0.010f * spread, glow * alpha * 0.45f);
            }
            // Every 48th mote sends out a small ground ripple at its emitter during the first 12%
            // of its rise.
            if (i % 48 == 0 && rise < 0.12) {
                Vec3 sourcePoint = AtomicSequence.risingMote(0, emitter);
                Matrix4f local = new Matrix4f(m).translate((float) sourcePoint.x, 0, (float) sourcePoint.z);
                ring(v, local, 0.075f, (float) (0.15 + rise * 7) * spread, 0.022f,
                        alpha * reveal * (float) (1 - rise / 0.12) * 0.55f);
            }
        }
        for (int i = 0; i < 96; i++) {
            double seed = fract(i * 0.61803398875);
            double life = moteAge * (0.005 + seed * 0.005) + seed;
            double rise = fract(life);
            float sparkLight = (float) (Math.sin(rise * Math.PI) * alpha
                    * AtomicSequence.phase(age, 32, 100) * 0.6);
            Vec3 tip = AtomicSequence.releaseMote(AtomicSequence.risingMote(rise,
                    seed + Math.floor(life) * 0.754877666 + 17), age);
            if (i % 2 == 0) stroke(v, m, tip.add(0, -0.35 - rise * 0.65, 0), tip, 0.012f, sparkLight);
            mote(v, m, tip, eye, 0.022f, sparkLight);
        }
    }

    /**
     * Release flash, visible from age 396 and gone by 414. The outer ring travels over 396 to 404.
     */
    private static void release(VertexConsumer v, Matrix4f m, double age) {
        float alpha = chargeAlpha(age);
        float release = AtomicSequence.phase(age, 396, 398)
                * (1 - AtomicSequence.phase(age, 410, 414));
        if (release <= 0) return;
        float travel = AtomicSequence.phase(age, 396, 404);
        ring(v, m, 0.12f, AtomicSequence.releaseRadius(age), 0.16f, release * alpha * 1.3f);
        ring(v, m, 3.2f, 2.3f + 0.4f * travel, 0.09f, release * alpha * 1.5f);
    }

    /**
     * Eight towers at radius 32, one every 45 degrees, and eight wall sections at radius 26
     * joining neighbouring angles. Growth is staggered per index. A horizontal band is drawn
     * wherever the scan height wave crosses a tower side, its roof, a merlon, a wall or a tooth.
     */
    private static void fortress(VertexConsumer v, Matrix4f m, double age, float alpha) {
        float wave = AtomicSequence.fortressWaveHeight(age);
        float power = alpha * 1.5f;
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            float grow = AtomicSequence.phase(age, 65 + i * 4, 155 + i * 4);
            if (grow <= 0) continue;
            Vec3 tower = polar(32, 0, angle);
            // Even-indexed towers rise to 42 and odd ones to 36, each scaled by grow.
            float height = (i % 2 == 0 ? 42f : 36f) * grow;
            Vec3[] corners = {
                    tower.add(-2.3, 0, -2.3), tower.add(2.3, 0, -2.3), tower.add(2.3, 0, 2.3), tower.add(-2.3, 0, 2.3)
            };
            // The tower base is at height 0, so peak.y is height + 8 * grow.
            Vec3 peak = tower.add(0, height + 8f * grow, 0);
            for (int side = 0; side < 4; side++) {
                Vec3 a = corners[side];
                Vec3 b = corners[(side + 1) % 4];
                Vec3 top_a = a.add(0, height, 0);
                Vec3 top_b = b.add(0, height, 0);
                quad(v, m, a, b, top_b, top_a, 0x6421C2, alpha * 0.035f);
                circuitPanel(v, m, a, b, top_b, top_a, alpha * 0.65f);
                stroke(v, m, a, top_a, 0.055f, alpha);
                stroke(v, m, top_a, top_b, 0.05f, alpha);
                Vec3 roofA = tower.add(a.subtract(tower).scale(0.65)).add(0, height + 2f * grow, 0);
                Vec3 roofB = tower.add(b.subtract(tower).scale(0.65)).add(0, height + 2f * grow, 0);
                quad(v, m, roofA, roofB, peak, peak, 0x9F46EE, alpha * 0.055f);
                stroke(v, m, roofA, peak, 0.045f, alpha * 0.85f);
                if (wave >= 0 && wave <= height) {
                    fortressBand(v, m, a.add(0, wave, 0), b.add(0, wave, 0), age, power);
                } else if (wave >= height + 2f * grow && wave < peak.y) {
                    double taper = 0.65 * (peak.y - wave) / (6f * grow);
                    fortressBand(v, m, tower.add(a.subtract(tower).scale(taper)).add(0, wave, 0),
                            tower.add(b.subtract(tower).scale(taper)).add(0, wave, 0), age, power);
                }
                for (int merlon = 0; merlon < 2; merlon++) {
                    Vec3 left = top_a.lerp(top_b, 0.08 + merlon * 0.5);
                    Vec3 right = top_a.lerp(top_b, 0.36 + merlon * 0.5);
                    Vec3 up = new Vec3(0, 2.2 * grow, 0);
                    stroke(v, m, left, left.add(up), 0.04f, alpha);
                    stroke(v, m, left.add(up), right.add(up), 0.04f, alpha);
                    stroke(v, m, right.add(up), right, 0.04f, alpha);
                    if (wave > height && wave <= height + 2.2f * grow) {
                        fortressBand(v, m, left.add(0, wave - height, 0), right.add(0, wave - height, 0), age, power);
                    }
                }
            }
            float wallGrow = AtomicSequence.phase(age, 80 + i * 3, 170 + i * 3);
            Vec3 wallA = polar(26, 0.1, angle);
            Vec3 wallB = polar(26, 0.1, angle + Math.PI / 4);
            Vec3 edge = wallB.subtract(wallA);
            float wallHeight = 28f * wallGrow;
            if (wave >= 0 && wave <= wallHeight) {
                fortressBand(v, m, wallA.add(0, wave - 0.1, 0), wallB.add(0, wave - 0.1, 0), age, power);
            }
            quad(v, m, wallA, wallB, wallB.add(0, wallHeight, 0), wallA.add(0, wallHeight, 0), 0x7B24EF, alpha * wallGrow * 0.025f);
            for (int panel = 0; panel < 2; panel++) {
                Vec3 a = wallA.lerp(wallB, panel * 0.5);
                Vec3 b = wallA.lerp(wallB, (panel + 1) * 0.5);
                circuitPanel(v, m, a, b, b.add(0, wallHeight, 0), a.add(0, wallHeight, 0), alpha * wallGrow * 0.75f);
            }
            stroke(v, m, wallA.add(0, wallHeight, 0), wallB.add(0, wallHeight, 0), 0.045f, alpha * wallGrow);
            for (int tooth = 0; tooth < 3; tooth++) {
                Vec3 left = wallA.lerp(wallB, 0.04 + tooth / 3.0).add(0, wallHeight, 0);
                Vec3 right = wallA.lerp(wallB, 0.22 + tooth / 3.0).add(0, wallHeight, 0);
                Vec3 up = new Vec3(0, 1.7 * wallGrow, 0);
                stroke(v, m, left, left.add(up), 0.035f, alpha * wallGrow);
                stroke(v, m, left.add(up), right.add(up), 0.035f, alpha * wallGrow);
                stroke(v, m, right.add(up), right, 0.035f, alpha * wallGrow);
                if (wave > wallHeight && wave <= wallHeight + 1.7f * wallGrow) {
                    fortressBand(v, m, left.add(0, wave - wallHeight - 0.1, 0), right.add(0, wave - wallHeight - 0.1, 0), age, power);
                }
            }
            for (int window = 0; window < 2; window++) {
                Vec3 center = wallA.lerp(wallB, 0.28 + window * 0.44);
                Vec3 across = edge.normalize().scale(1.2);
                Vec3[] arch = {
                        center.subtract(across).add(0, 5f * wallGrow, 0),
                        center.subtract(across).add(0, 19f * wallGrow, 0),
                        center.add(0, 23f * wallGrow, 0),
                        center.add(across).add(0, 19f * wallGrow, 0),
                        center.add(across).add(0, 5f * wallGrow, 0)
                };
                trace(v, m, arch, wallGrow, 0.035f, alpha * wallGrow * 0.75f);
            }
            // A sloped brace from partway up the wall to the tower at each angle.
            stroke(v, m, polar(26, 14f * grow, angle), tower.add(0, 22f * grow, 0), 0.05f, alpha * grow * 0.8f);
            // A path from the tower peak across the roof level at height 46 to the center axis,
            // revealed by circuitProgress with a per-tower offset of i/8.
            Vec3[] circuit = {
                    peak,
                    polar(24, 46, angle),
                    polar(12, 46, angle + Math.PI / 8),
                    new Vec3(0, 46, 0)
            };
            float roofLight = (0.85f + 0.15f * AtomicSequence.charge(age)) * (1 - AtomicSequence.blackout(age));
            trace(v, m, circuit, AtomicSequence.circuitProgress(age, i / 8.0), 0.14f, roofLight);
        }
    }

    /**
     * Splits the band at a wobbling midpoint so the scan line shimmers over time and by position.
     */
    private static void fortressBand(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, double age, float alpha) {
        Vec3 middle = a.lerp(b, 0.5).add(0, Math.sin(age * 1.7 + a.x * 0.4 + a.z * 0.7) * 0.12, 0);
        stroke(v, m, a, middle, 0.065f, alpha);
        stroke(v, m, middle, b, 0.065f, alpha);
    }

    /**
     * Draws a polyline up to a progress between 0 and 1, spread evenly over its segments, with a
     * shard at the moving head. For example, a 5-point path at progress 0.6 maps to 2.4 segments:
     * two are drawn fully, the third to 40%, then the head shard is placed and the loop stops.
     */
    private static void trace(VertexConsumer v, Matrix4f m, Vec3[] path, float progress, float width, float alpha) {
        for (int j = 1; j < path.length; j++) {
            double part = Math.clamp(progress * (path.length - 1) - (j - 1), 0f, 1f);
            if (part <= 0) break;
            Vec3 end = path[j - 1].lerp(path[j], part);
            stroke(v, m, path[j - 1], end, width, alpha);
            if (part < 1) {
                shard(v, m, end, width * 3f, alpha);
                break;
            }
        }
    }

    /**
     * Blast-stage geometry relative to the center: a two-layer beam with vertical filaments,
     * trailing shock rings, pressure waves, radial streaks, dust columns, an optional pressure
     * aura and falling debris.
     */
    private static void blast(VertexConsumer v, Matrix4f m, double age, float fade, Vec3 eye) {
        double t = age - AtomicSequence.DETONATION;
        // With impactFrames enabled in the client config, the whole blast is pulsed by blastPulse.
        fade *= SyneNorConfig.CLIENT.impactFrames ? AtomicSequence.blastPulse(age) : 1f;
        float radius = AtomicSequence.beamRadius(age);
        float height = AtomicSequence.beamHeight(age);
        if (radius > 0.001f) {
            cylinder(v, m, radius * 0.78f, height, 0.7f * fade, 0xF5DFFF, age);
            cylinder(v, m, radius, height, 0.22f * fade, 0x932BFF, age + 10);
            // 40 filaments climb from y -30 to the beam height in 5 jittered steps. Every third
            // one is brighter.
            for (int i = 0; i < 40; i++) {
                double a = i * Math.PI / 20 + 0.004 * age;
                Vec3 last = polar(radius * (0.88 + 0.06 * Math.sin(i)), -AtomicSequence.BEAM_DEPTH, a);
                for (int j = 1; j <= 5; j++) {
                    double y = -AtomicSequence.BEAM_DEPTH + j * (height + AtomicSequence.BEAM_DEPTH) / 5f;
                    double jitter = Math.sin(i * 18.23 + j * 8.3 + age * 0.11) * 0.035;
                    Vec3 next = polar(radius * (0.93 + jitter), y, a + jitter);
                    stroke(v, m, last, next, 0.045f + (i % 4) * 0.016f, fade * (i % 3 == 0 ? 0.85f : 0.35f));
                    last = next;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            // Three shock rings, each trailing the one before by 7 ticks. All fade out over ages
            // 614 to 704.
            float r = AtomicSequence.shockRadius(age - i * 7);
            if (r > 0.01) {
                float opacity = fade * (1 - 0.22f * i) * (1 - AtomicSequence.phase(age, 614, 704));
                ring(v, m, 0.2f + i * 0.18f, r, 0.18f + i * 0.05f, opacity);
                ring(v, m, 6 + i * 8, r * 0.94f, 0.12f, opacity * 0.45f);
            }
        }
        float pressure = AtomicSequence.pressure(age);
        for (int i = 0; i < 4; i++) {
            float waveRadius = AtomicSequence.pressureWaveRadius(age, i);
            // cycle measures how far a wave has moved past the beam radius, in units of 32 blocks.
            // Once it reaches 1 the alpha falls to zero or below, and ringProgress skips it.
            float cycle = (waveRadius - radius) / 32f;
            ring(v, m, 0.20f + i * 0.1f, waveRadius, 0.25f, fade * pressure * (1 - cycle) * 0.7f);
            ring(v, m, height * cycle, radius * (1f + 0.06f * cycle), 0.18f, fade * pressure * (1 - cycle) * 0.45f);
        }
        float wave = AtomicSequence.shockRadius(age);
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI / 24;
            double r = wave * (0.82 + 0.1 * Math.sin(i * 18.7));
            // The outer ends of the streaks are capped at radius 144.
            stroke(v, m, polar(r, 0.15, a), polar(Math.min(144, r + 3 + wave * 0.13), 0.18, a + 0.012), 0.035f, fade * 0.65f * (1 - AtomicSequence.phase(age, 614, 704)));
        }
        // Dust appears over ages 420 to 444 and clears by 574. It rides just outside the shock
        // front and skips columns that the beam hides from the eye.
        float dust = AtomicSequence.phase(age, 420, 444) * (1 - AtomicSequence.phase(age, 538, 574));
        if (dust > 0) {
            for (int i = 0; i < 72; i++) {
                double a = i * Math.PI / 36;
                double seed = fract(i * 0.61803398875);
                double r = wave + 2 + seed * 7;
                double h = 2 + seed * 9;
                if (AtomicSequence.columnOccludes(eye, polar(r, h * 0.5, a), age)) continue;
                for (int j = 0; j < 4; j++) {
                    double curl = age * 0.05 + seed * 6 + j * 0.7;
                    Vec3 lo = polar(r + Math.sin(curl) * (1 + j), 0.2 + j * h / 4, a);
                    Vec3 hi = polar(r + Math.sin(curl + 0.7) * (2 + j), 0.2 + (j + 1) * h / 4, a + 0.014);
                    Vec3 side = polar(1.2 + seed * 2, 0, a + Math.PI / 2);
                    quad(v, m, lo.subtract(side), lo.add(side), hi.add(side), hi.subtract(side), 0x9E84B8, dust * fade * 0.07f);
                }
            }
        }
        // The billboard aura is drawn only when the post-effect path reports itself unavailable.
        if (!AtomicPostFx.available()) pressureAura(v, m, age, fade, eye);
        for (int i = 0; i < 144; i++) {
            double seed = fract(i * 0.61803398875);
            // Debris launches in 24 staggered groups. Each piece lives 90 ticks on an arc that
            // rises at 0.7 to 1.5 per tick and falls by 0.005 per tick squared, with brightness
            // following a half sine over its life.
            double life = t - (i % 24);
            if (life < 0 || life > 90) continue;
            double a = i * 2.39996;
            double r = 4 + seed * 48 + life * 0.3;
            double y = 1 + life * (0.7 + seed * 0.8) - life * life * 0.005;
            shard(v, m, polar(r, Math.max(0.1, y), a), 0.06f + 0.12f * (float) seed,
                    fade * (float) Math.sin(Math.PI * life / 90));
        }
    }

    /**
     * Between ages 414 and 734, 192 camera-facing plume pairs drift outward at 6 blocks per tick
     * from the beam edge, fading out over 574 to 734.
     */
    private static void pressureAura(VertexConsumer v, Matrix4f m, double age, float fade, Vec3 eye) {
        if (age < AtomicSequence.DETONATION || age >= 734) return;
        fade *= 1 - AtomicSequence.phase(age, 574, 734);
        double elapsed = age - AtomicSequence.DETONATION;
        for (int plume = 0; plume < 192; plume++) {
            // Plumes are offset by 0.1875 ticks, and 192 * 0.1875 = 36, so the 36-tick cycles are
            // evenly filled. Each new cycle changes the seed so a plume reappears at a new size
            // and height.
            double clock = elapsed - plume * 0.1875;
            if (clock <= 0) continue;
            double cycle = Math.floor(clock / 36);
            double life = clock - cycle * 36;
            double seed = fract(plume * 0.61803398875 + cycle * 0.173);
            double angle = plume * 2.39996;
            double size = 5 + seed * 6;
            Vec3 center = polar(AtomicSequence.beamRadius(age) + life * 6, size + 2 + seed * 16, angle);
            if (AtomicSequence.columnOccludes(eye, center, age)) continue;
            float alpha = fade * AtomicSequence.phase(life, 0, 3) * (1 - AtomicSequence.phase(life, 28, 36));
            // Billboard the plume towards the viewer, slowly turning it over its life.
            Vec3 normal = eye.subtract(center).normalize();
            // A horizontal vector perpendicular to the view direction. When looking straight up or
            // down it degenerates, so a fixed X axis is used instead.
            Vec3 right = new Vec3(normal.z, 0, -normal.x);
            if (right.lengthSqr() < 1e-4) right = new Vec3(1, 0, 0);
            right = right.normalize();
            Vec3 up = normal.cross(right).normalize();
            double turn = seed * 6 + life * 0.06;
            Vec3 x = right.scale(Math.cos(turn)).add(up.scale(Math.sin(turn))).scale(size);
            Vec3 y = up.scale(Math.cos(turn)).subtract(right.scale(Math.sin(turn))).scale(size * 0.85);
            disc(v, m, center.subtract(x).subtract(y), center.add(x).subtract(y),
                    center.add(x).add(y), center.subtract(x).add(y), 0x7222D8, alpha * 0.085f);
            x = x.scale(0.7);
            y = y.scale(0.7);
            disc(v, m, center.subtract(x).subtract(y), center.add(x).subtract(y),
                    center.add(x).add(y), center.subtract(x).add(y), 0xAD52F2, alpha * 0.055f);
        }
    }

    // Heightmap lookups cached for the current game tick only.
    static int scarHeight(int x, int z) {
        long tick = world.getGameTime();
        if (tick != scarHeightTick) {
            SCAR_HEIGHTS.clear();
            scarHeightTick = tick;
        }
        // Packs x into the low 32 bits and z into the high 32. Masking x stops a negative value
        // from sign-extending over z. For example, x = -1 and z = 2 give 0x00000002FFFFFFFF.
        long key = (x & 0xFFFF_FFFFL) | ((long) z << 32);
        Integer height = SCAR_HEIGHTS.get(key);
        if (height == null) {
            // MOTION_BLOCKING height at the column. Callers check first that the chunk is loaded.
            height = world.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            SCAR_HEIGHTS.put(key, height);
        }
        return height;
    }

    /**
     * Draws a scar on the terrain: 24 spokes plus two dashed circles, each point snapped to the
     * ground height and stored relative to the scar center. Opacity comes from scarOpacity over
     * the scar's age.
     */
    private static void scars(VertexConsumer v, Matrix4f m, Scar scar) {
        float alpha = AtomicSequence.scarOpacity(world.getGameTime() - scar.started);
        for (int ray = 0; ray < 26; ray++) {
            Vec3 previous = null;
            // Spokes use 28 steps. The circles use 128 steps so their dashes stay smooth.
            int steps = ray < 24 ? 28 : 128;
            for (int step = 0; step <= steps; step++) {
                double r;
                double angle;
                if (ray < 24) {
                    // This is integer division, so spoke radii are whole numbers. For example,
                    // step 1 gives 3 + 95/28 = 6, and step 28 gives 98.
                    r = 3 + step * 95 / steps;
                    angle = ray * Math.PI / 12;
                } else if (ray == 24) {
                    r = 74.48;
                    angle = step * Math.PI * 2 / steps;
                } else {
                    r = 98.0;
                    angle = step * Math.PI * 2 / steps;
                }
                // Dropping points where sin(8 * angle) <= 0.1 splits each circle into eight
                // dashes. Resetting previous keeps the line from bridging the gaps.
                if (r > 98.0 || (ray >= 24 && Math.sin(angle * 8) <= 0.1)) {
                    previous = null;
                    continue;
                }
                Vec3 p = polar(r, 0, angle);
                int x = (int) Math.floor(scar.center.x + p.x);
                int z = (int) Math.floor(scar.center.z + p.z);
                // Points over unloaded chunks break the line instead of reading a height there.
                if (!world.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                    previous = null;
                    continue;
                }
                double y = scarHeight(x, z) + 0.06 - scar.center.y;
                Vec3 next = new Vec3(p.x, y, p.z);
                // Steps of 4 or more blocks in height are not joined, so cliffs leave gaps instead
                // of vertical lines.
                if (previous != null && Math.abs(next.y - previous.y) < 4) {
                    stroke(v, m, previous, next, 0.055f, alpha);
                }
                previous = next;
            }
        }
    }

    /**
     * Point on a circle in the XZ plane at the given height. Angle 0 points along +X.
     */
    private static Vec3 polar(double radius, double y, double angle) {
        return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
    }

    private static double fract(double n) {
        return n - Math.floor(n);
    }

    private static void ring(VertexConsumer v, Matrix4f m, float y, float r, float width, float alpha) {
        ringProgress(v, m, y, r, width, alpha, 1);
    }

    /**
     * Draws a flat ring of quads at height y, covering only the fraction progress of the circle.
     * Three passes go from wide and faint to narrow and bright. For example, r = 26 uses 96
     * segments, so progress 0.5 draws 48 of them.
     */
    private static void ringProgress(VertexConsumer v, Matrix4f m, float y, float r, float width, float alpha, float progress) {
        if (r <= 0 || alpha <= 0) return;
        int resolution = r < 4 ? 32 : r < 12 ? 64 : 96;
        int segments = (int) Math.ceil(resolution * Math.clamp(progress, 0f, 1f));
        for (int layer = 2; layer >= 0; layer--) {
            float w = width * (layer == 2 ? 7 : layer == 1 ? 3 : 1);
            float a = alpha * (layer == 2 ? 0.07f : layer == 1 ? 0.23f : 0.85f);
            int color = layer == 0 ? 0xA550FF : 0x8420FF;
            for (int i = 0; i < segments; i++) {
                double p = i * Math.PI * 2 / resolution;
                // The last segment ends at the progress angle, so a partial ring stops exactly
                // there.
                double q = Math.min((double) (i + 1) / resolution, progress) * Math.PI * 2;
                quad(v, m, polar(Math.max(0, r - w), y, p), polar(r + w, y, p),
                        polar(r + w, y, q), polar(Math.max(0, r - w), y, q), color, a);
            }
        }
    }

    /**
     * A glowing line segment built from two perpendicular quads in a cross, so it stays visible
     * from any side, in three layers from wide and faint to thin and bright.
     */
    private static void stroke(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, float width, float alpha) {
        if (alpha <= 0) return;
        Vec3 direction = b.subtract(a).normalize();
        // The helper axis switches to X when the line is nearly vertical, so the cross product
        // stays well defined.
        Vec3 side = direction.cross(Math.abs(direction.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 other = direction.cross(side).normalize();
        for (int layer = 2; layer >= 0; layer--) {
            double w = width * (layer == 2 ? 5 : layer == 1 ? 2.4 : 1);
            float opacity = alpha * (layer == 2 ? 0.055f : layer == 1 ? 0.22f : 0.85f);
            int color = layer == 0 ? 0xA550FF : 0x7C1AFF;
            for (int axis = 0; axis < 2; axis++) {
                Vec3 n = (axis == 0 ? side : other).scale(w);
                quad(v, m, a.subtract(n), a.add(n), b.add(n), b.subtract(n), color, opacity);
            }
        }
    }

    /**
     * Open cylinder from y -30 up to height: 64 columns by 6 rows, with a radius that wobbles per
     * cell over time.
     */
    private static void cylinder(VertexConsumer v, Matrix4f m, float r, float height, float alpha, int color, double age) {
        for (int i = 0; i < 64; i++) {
            double a = i * Math.PI / 32;
            double b = (i + 1) * Math.PI / 32;
            for (int j = 0; j < 6; j++) {
                double low = -AtomicSequence.BEAM_DEPTH + (height + AtomicSequence.BEAM_DEPTH) * j / 6f;
                double high = -AtomicSequence.BEAM_DEPTH + (height + AtomicSequence.BEAM_DEPTH) * (j + 1) / 6f;
                double ra = r * (0.94 + 0.06 * Math.sin(i * 2.7 + j * 1.8 + age * 0.13));
                quad(v, m, polar(ra, low, a), polar(ra, low, b), polar(ra, high, b), polar(ra, high, a), color, alpha);
            }
        }
    }

    /**
     * Two crossed glow discs, one in the XY plane and one in the YZ plane.
     */
    private static void shard(VertexConsumer v, Matrix4f m, Vec3 p, float size, float alpha) {
        disc(v, m, p.add(-size, -size, 0), p.add(size, -size, 0), p.add(size, size, 0), p.add(-size, size, 0), 0xC66AFF, alpha);
        disc(v, m, p.add(0, -size, -size), p.add(0, -size, size), p.add(0, size, size), p.add(0, size, -size), 0xF0CDFF, alpha);
    }

    /**
     * Camera-facing glow sprite, drawn as two discs: a large faint halo and a smaller bright core.
     */
    private static void mote(VertexConsumer v, Matrix4f m, Vec3 p, Vec3 eye, float size, float alpha) {
        if (size <= 0 || alpha <= 0) return;
        Vec3 facing = eye.subtract(p).normalize();
        if (facing.lengthSqr() < 1e-8) facing = new Vec3(0, 0, 1);
        Vec3 right = facing.cross(Math.abs(facing.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = right.cross(facing).normalize();
        for (int layer = 2; layer >= 1; layer--) {
            double radius = size * (layer == 2 ? 3.2 : layer == 1 ? 1.3 : 0.4);
            Vec3 x = right.scale(radius);
            Vec3 y = up.scale(radius);
            disc(v, m, p.subtract(x).subtract(y), p.add(x).subtract(y), p.add(x).add(y), p.subtract(x).add(y),
                    layer == 2 ? 0x9F32FF : layer == 1 ? 0xC660FF : 0xF0CDFF,
                    alpha * (layer == 2 ? 0.13f : layer == 1 ? 0.65f : 0.95f));
        }
    }

    /**
     * Alpha of a 32x32 radial glow. It is brightest at the center, falls off as exp(-3r^2) and is
     * trimmed to 0 near the rim. For example, a texel at r = 0.9 gets round(255 * 0.088 * 0.8),
     * which is 18.
     */
    public static int energyAlpha(int x, int y) {
        double r = Math.hypot((x + 0.5 - 16) / 16, (y + 0.5 - 16) / 16);
        return r >= 1 ? 0 : (int) Math.round(255 * Math.exp(-r * r * 3) * Math.clamp((1 - r) * 8, 0, 1));
    }

    /**
     * Alpha of the circuit strip, 64 by 128 texels. It holds six vertical lanes at x = 6 + 10 *
     * lane, each jogging 3 texels sideways between y = 22 + 5 * lane and y = 84 - 3 * lane, with a
     * round node just after the jog. Outside x 3 to 60 and y 2 to 125 it is 0.
     */
    public static int circuitAlpha(int x, int y) {
        if (x < 3 || x > 60 || y < 2 || y > 125) return 0;
        double light = 0;
        for (int lane = 0; lane < 6; lane++) {
            double bend = 22 + lane * 5;
            double direction = lane % 2 == 0 ? 1 : -1;
            double path = 6 + lane * 10
                    + direction * 3 * (Math.clamp((y - bend) / 3, 0, 1)
                    - Math.clamp((y - (84 - lane * 3)) / 3, 0, 1));
            double d = x - path;
            light = Math.max(light, 220 * Math.exp(-d * d / 0.4) + 35 * Math.exp(-d * d / 2.5));
            double node = Math.hypot(d, y - bend - 3);
            light = Math.max(light, 220 * Math.max(0, 1 - node / 2.4));
        }
        // Each texel keeps the brightest value of any lane, core plus halo, or node.
        return Math.clamp((int) Math.round(light), 0, 255);
    }

    /**
     * Maps the quad onto the circuit strip, which starts at atlas x 128. These UVs cover strip x
     * 3.5 to 60.5 and rows 2.5 to 125.5, inside the lit region of circuitAlpha.
     */
    private static void circuitPanel(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float alpha) {
        int opacity = Math.clamp(Math.round(alpha * 255), 0, 255);
        energyVertex(v, m, a, 0xA550FF, opacity, 131.5f / 256, 251f / 256);
        energyVertex(v, m, b, 0xA550FF, opacity, 188.5f / 256, 251f / 256);
        energyVertex(v, m, c, 0xA550FF, opacity, 188.5f / 256, 5f / 256);
        energyVertex(v, m, d, 0xA550FF, opacity, 131.5f / 256, 5f / 256);
    }

    // Texture atlas: glow disc on the left half, circuit strip next, solid white on the right quarter.
    private static void ensureEnergyTexture() {
        // Built once, on the first render, and registered with the texture manager.
        if (textureReady) return;
        NativeImage pixels = new NativeImage(256, 128, false);
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 256; x++) {
                // Every texel is white, and only alpha carries the shape, so vertex colors tint
                // it. The glow disc is sampled at quarter resolution, so each of its texels covers
                // a 4x4 block.
                pixels.setPixelABGR(x, y, ((x < 128 ? energyAlpha(x / 4, y / 4)
                        : x >= 192 ? 255 : circuitAlpha(x - 128, y)) << 24) | 0xFFFFFF);
            }
        }
        EnergyTexture texture = new EnergyTexture(pixels);
        Minecraft.getInstance().getTextureManager().register(ENERGY_TEXTURE, texture);
        textureReady = true;
    }

    /**
     * Textured quad over the glow disc. The UVs cover atlas x 2 to 126 and y 2 to 126, just inside
     * the left half.
     */
    private static void disc(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
        int opacity = Math.clamp(Math.round(alpha * 255), 0, 255);
        energyVertex(v, m, a, color, opacity, 2f / 256, 252f / 256);
        energyVertex(v, m, b, color, opacity, 126f / 256, 252f / 256);
        energyVertex(v, m, c, color, opacity, 126f / 256, 4f / 256);
        energyVertex(v, m, d, color, opacity, 2f / 256, 4f / 256);
    }

    /**
     * All four vertices sample atlas texel x 224, y 64, which is in the right quarter where alpha
     * is 255. This gives flat vertex-colored quads through the same textured pipeline.
     */
    private static void quad(VertexConsumer v, Matrix4f m, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
        int opacity = Math.clamp(Math.round(alpha * 255), 0, 255);
        energyVertex(v, m, a, color, opacity, 224f / 256, 128f / 256);
        energyVertex(v, m, b, color, opacity, 224f / 256, 128f / 256);
        energyVertex(v, m, c, color, opacity, 224f / 256, 128f / 256);
        energyVertex(v, m, d, color, opacity, 224f / 256, 128f / 256);
    }

    /**
     * Unpacks a 0xRRGGBB color into channels and adds the opacity as alpha.
     */
    private static void energyVertex(VertexConsumer v, Matrix4f m, Vec3 p, int color, int opacity, float u, float texV) {
        v.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, opacity)
                .setUv(u, texV);
    }

    /**
     * Samples with clamp-to-edge and linear filtering, so UVs near the atlas borders do not wrap
     * into the opposite edge.
     */
    private static final class EnergyTexture extends DynamicTexture {
        EnergyTexture(NativeImage pixels) {
            super(() -> "God Wand Atomic energy", pixels);
            this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
    }
}
