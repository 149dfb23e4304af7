/*
 * Keeps client-side state for Silent Gate casts and draws them each frame. Server payloads go
 * through receive and accept into one Cast per caster, guarded by the newest and closed startedAt
 * values so stale packets are dropped. tick advances a pause-aware client clock, prunes finished
 * casts and old shots, and retargets heavy beams. render turns each Cast into a Frame, records its
 * scene once, and replays the records in core, bulk and spark passes. It then draws the wands, the
 * flash and the front pass, and leaves bloom, invert and letterbox values for flushDeferred to
 * pass to the post chain.
 */
package net.synenor.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.IntFunction;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.client.render.SyneNorItemRenderer;
import net.synenor.config.SyneNorConfig;
import net.synenor.config.WandSkin;
import net.synenor.network.SilentGatePayload;
import net.synenor.skill.SilentGateSequence;
import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Client side of the Silent Gate: tracks casts from server packets and renders
 * the gate, the sky and ground circles, the beams and the screen effects.
 */
public final class SilentGateRenderer {

    /**
     * All state and behaviour are static, so the class is never instantiated.
     */
    private SilentGateRenderer() {
    }

    /**
     * A payload that arrives after the client level has changed first wipes all tracked state, so
     * casts never carry over between worlds. With no level loaded the payload is dropped, and
     * otherwise the current game time stamps its shots.
     */
    public static void receive(SilentGatePayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client.level != world) {
            reset();
        }
        world = client.level;
        if (world == null) {
            return;
        }
        accept(payload, world.getGameTime());
    }

    /**
     * Merges one payload into the caster's Cast, using now as the arrival tick for any shots it
     * carries. Control order matters: the stale checks come first, then the close, then the cast
     * creation, the phase update, the field refresh, the shot append, the trim and the cap.
     */
    static void accept(SilentGatePayload payload, long now) {
        // With no record for the caster, Long.MIN_VALUE lets any startedAt pass the stale check.
        long latest = LATEST.getOrDefault(payload.casterId(), Long.MIN_VALUE);
        // Two cases are dropped: a packet from an older cast than the newest one seen, and any
        // packet of a cast already closed, whether it closed by packet or by tick pruning.
        if (payload.startedAt() < latest || payload.startedAt() == CLOSED.getOrDefault(payload.casterId(), Long.MIN_VALUE)) {
            return;
        }
        // Recording startedAt here, before the phase check, lets a closing packet also become the
        // newest cast seen.
        LATEST.put(payload.casterId(), payload.startedAt());
        // Phase 4 ends the cast for good: its startedAt is remembered in CLOSED and the Cast is
        // discarded, so no other packet can bring it back.
        if (payload.phase() == SilentGatePayload.CANCEL) {
            CLOSED.put(payload.casterId(), payload.startedAt());
            CASTS.remove(payload.casterId());
            return;
        }
        Cast cast = CASTS.get(payload.casterId());
        // A different startedAt means a new cast, so the old shots and command time are thrown
        // away with the old object. Starting at phase -1 lets the first payload's phase always be
        // taken.
        if (cast == null || cast.startedAt != payload.startedAt()) {
            CASTS.put(payload.casterId(), cast = new Cast());
            cast.startedAt = payload.startedAt();
            cast.phase = -1;
        }
        // The phase only ever moves forward, so a reordered earlier-phase packet can't rewind
        // phaseAt.
        if (payload.phase() > cast.phase) {
            cast.phase = payload.phase();
            cast.phaseAt = payload.phaseAt();
        }
        // commandAt is set once, from the first BARRAGE packet. It starts the command clock that
        // over, frameAt and scene measure against.
        if (payload.phase() == SilentGateSequence.Phase.BARRAGE.ordinal() && cast.commandAt < 0L) {
            cast.commandAt = payload.phaseAt();
        }
        // Anchor, yaw, seed and counts are overwritten on every payload, so the latest packet
        // wins.
        cast.anchor = new Vec3(payload.x(), payload.y(), payload.z());
        cast.yaw = payload.yaw();
        cast.seed = payload.seed();
        cast.skyCircles = payload.skyCircles();
        cast.barrageTicks = payload.barrageTicks();
        // A negative featured id leaves the previous target in place, so packets without a target
        // don't clear it.
        if (payload.featured() >= 0) {
            cast.featured = payload.featured();
        }
        // circle indices of 4096 and above mark heavy shots; hits[] holds x, y, z per shot
        for (int i = 0; i < payload.shots().length; i++) {
            int idx = payload.shots()[i];
            // For example, index 4100 becomes a heavy shot on circle 4, and index 7 a light shot
            // on circle 7. Shot i reads its hit point from hits[3i], hits[3i+1] and hits[3i+2].
            boolean heavy = idx >= SilentGatePayload.HEAVY;
            cast.shots.add(new Shot(heavy ? idx - SilentGatePayload.HEAVY : idx,
                    new Vec3(payload.hits()[3 * i], payload.hits()[3 * i + 1], payload.hits()[3 * i + 2]), now, heavy));
        }
        // Trimming on arrival keeps the list bounded even between client ticks.
        trim(cast, now);
        // bound the number of tracked casts, dropping the oldest
        if (CASTS.size() > 16) {
            // LinkedHashMap keeps insertion order, and put on an existing key does not move that
            // key, so the first key is the caster inserted longest ago.
            CASTS.remove(CASTS.keySet().iterator().next());
        }
    }

    /** How long a received shot is kept, in ticks. */
    static final int SHOT_MEMORY_TICKS = 45;
    static final int MAX_WAIT_TICKS = 1200;

    /**
     * A shot received at tick 100 is kept through tick 145 (age 45) and removed at tick 146 (age
     * 46).
     */
    private static void trim(Cast cast, long now) {
        cast.shots.removeIf(s -> now - s.tick() > SHOT_MEMORY_TICKS);
    }

    /** Per-tick retarget: a heavy shot whose beam has not landed yet follows the
     * featured target's current centre. One lookup per cast, made lazily by the
     * first shot that needs it. */
    static void followKillTargets(long now, IntFunction<Vec3> centre) {
        for (Cast cast : CASTS.values()) {
            if (cast.featured < 0) {
                continue;
            }
            Vec3 at = null;
            ListIterator<Shot> it = cast.shots.listIterator();
            while (it.hasNext()) {
                Shot s = it.next();
                // A heavy beam lands 16 ticks after its tick, so with integer now a shot received
                // at tick 100 is moved through tick 118 (118 < 118.5) and left alone from tick 119
                // on. Light shots are never moved.
                if (!s.heavy() || now >= s.tick() + 16L + 2.5) {
                    continue;
                }
                // If the target can't be resolved, the rest of this cast's shots keep their last
                // hit point for this tick.
                if (at == null && (at = centre.apply(cast.featured)) == null) {
                    break;
                }
                // Shot is an immutable record, so the shot is swapped in place through the
                // ListIterator, which keeps its order in the list.
                it.set(new Shot(s.circle(), at, s.tick(), true));
            }
        }
    }

    /** Whether a cast has run its course: a fixed time after the barrage command,
     * a long wait with no command, or a while after the end phase began. */
    private static boolean over(Cast cast, double now) {
        // Once the barrage command has come, the end is measured from commandAt alone, whatever
        // phase the cast reports.
        int release = SilentGateSequence.endTick(cast.barrageTicks) + SilentGateSequence.RETURN_TICKS;
        if (cast.commandAt >= 0) {
            return now - cast.commandAt >= release;
        }
        // a cast that never got past waiting
        if (cast.phase <= SilentGateSequence.Phase.WAIT.ordinal() && now - cast.startedAt > 1700.0) {
            // Only phases up to WAIT count, so a cast that has moved on is never cut at 1700
            // ticks.
            return true;
        }
        // The END phase gives a second way out that does not depend on the command, measured from
        // the time that phase began.
        return cast.phase == SilentGateSequence.Phase.END.ordinal()
                && now - cast.phaseAt >= 253.0;
    }

    /** The cast's animation frame at an explicit {@code now}, or null once it is over. */
    static Frame frameAt(int casterId, double now) {
        // over uses the unwarped now, so the warp can't keep an expired cast alive. The warped now
        // then drives both age and commandAge.
        Cast c = CASTS.get(casterId);
        if (c == null || over(c, now)) {
            return null;
        }
        // cinematic time warp
        now = SilentGateCinematic.warp(c.startedAt, now);
        return new Frame(casterId, c.startedAt, c.phase, now - c.startedAt,
                c.commandAt < 0L ? -1.0 : now - c.commandAt,
                c.anchor, c.yaw, c.seed, c.skyCircles, c.barrageTicks, c.featured);
    }

    /** Per-cast offset from the client tick clock to game time. Within a cast the
     * offset only grows, so the animation never jumps backward; a new
     * {@code startedAt} is the only reset. */
    private static final Map<Integer, Clock> CLOCKS = new LinkedHashMap<>();
    /**
     * Ties a clock offset to one startedAt, so a new cast by the same caster starts from a fresh
     * offset.
     */
    private record Clock(long startedAt, double offset) {}

    /**
     * The result is the local client tick count plus an offset to game time. For example,
     * clientTicks 1000 with partial 0.5 and gameNow 5000.5 gives an offset of 4000 and a result of
     * 5000.5. If the next gameNow comes in lower than the local clock implies, the larger earlier
     * offset is kept, so frames keep moving forward smoothly while the server clock jitters.
     */
    static double steadyNow(int casterId, long startedAt, double gameNow, float partial) {
        double local = clientTicks + partial;
        double serverOffset = gameNow - local;
        Clock prev = CLOCKS.get(casterId);
        // A missing clock or a different startedAt resets the offset instead of carrying an old
        // cast's offset over.
        double offset = prev == null || prev.startedAt() != startedAt
                ? serverOffset : Math.max(prev.offset(), serverOffset);
        CLOCKS.put(casterId, new Clock(startedAt, offset));
        return local + offset;
    }

    /**
     * Adds partial to the integer game time so the animation moves between ticks. It returns null
     * without a level or a cast, and frameAt returns null once the cast is over.
     */
    public static Frame frame(int casterId, float partial) {
        if (world == null) return null;
        Cast c = CASTS.get(casterId);
        if (c == null) return null;
        return frameAt(casterId, steadyNow(casterId, c.startedAt, world.getGameTime() + partial, partial));
    }

    public static Frame localFrame(float partial) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : frame(player.getId(), partial);
    }

    /**
     * Returns a snapshot, so renderers can iterate while accept, trim and followKillTargets change
     * the live LinkedList.
     */
    public static List<Shot> shots(int casterId) {
        Cast c = CASTS.get(casterId);
        return c == null ? List.of() : List.copyOf(c.shots);
    }

    /**
     * Casts that are over are left out here but stay in CASTS until the next tick prunes them.
     */
    public static List<Frame> frames(float partial) {
        if (world == null) return List.of();
        List<Frame> out = new ArrayList<>();
        for (int id : CASTS.keySet()) {
            Frame f = frame(id, partial);
            if (f != null) out.add(f);
        }
        return out;
    }

    static final int QUAD_BUDGET = 48000;

    /**
     * The ids pick which replayed records a pass draws. render runs them in the order core, bulk,
     * sparks, not in numeric order.
     */
    private static final int PASS_CORE = 0, PASS_SPARKS = 1, PASS_BULK = 2;

    /**
     * A beam's life runs from 0 up to this value; scene draws the beam only while its life is in
     * [0, BEAM_TICKS).
     */
    static final double BEAM_TICKS = 16.0;
    /**
     * Brightness factor scene applies when drawing into the glow layer (layer 1), which includes
     * the front pass.
     */
    static final double GLOW_GAIN = 0.35;

    /** Largest random delay of a light shot's beam after its tick. */
    static final double STAGGER_TICKS = 2.4;

    /**
     * Set by gate() during the first depth prepass when a gate is too faded to stamp then. It is
     * cleared before that prepass and read before the bulk pass.
     */
    static boolean stampPartial;

    /** Quads emitted by the latest scene build outside the front pass. */
    public static volatile int lastQuads;

    /**
     * Advances only while the game is not paused, so steadyNow's local clock freezes during a
     * pause.
     */
    private static long clientTicks;
    /**
     * The level the tracked state belongs to; a change of level triggers reset.
     */
    private static ClientLevel world;
    private static final double RENDER_RANGE = 600.0;
    /**
     * The cloud setting that was in force before casts turned clouds off; null means the setting
     * is not overridden now.
     */
    private static CloudStatus savedClouds;

    private static final Map<Integer, Cast> CASTS = new LinkedHashMap<>();
    /** The newest startedAt seen per caster - stale packets never overwrite a newer cast. */
    private static final Map<Integer, Long> LATEST = new LinkedHashMap<>();
    /** startedAt of each caster's closed cast - late packets of it are ignored. */
    private static final Map<Integer, Long> CLOSED = new LinkedHashMap<>();

    /** Per-frame scene records, built once per render and replayed per pass. */
    private static final List<GateDraw.Record> RECORDS = new ArrayList<>();

    /**
     * Builds one cast's scene into rec at layer -2, which routes every part to the record instead
     * of a buffer, and stores the quad count in the record's quads slot at its cur index.
     */
    static void record(GateDraw.Record rec, Frame f, List<Shot> shots, Vec3 eye) {
        rec.clear();
        GateDraw.Ctx c = new GateDraw.Ctx();
        c.rec = rec;
        c.eye = eye;
        scene(c, f, shots, eye, -2);
        // The count comes from the context because scene's return value isn't kept here.
        rec.quads[rec.cur] = c.quads;
    }

    /** Whether any cast is being tracked. */
    public static boolean holdsWand() {
        return !CASTS.isEmpty();
    }

    /**
     * Does nothing when no cast has a live frame. Otherwise it plans the bloom, sets the GL state,
     * records each frame's scene and replays it per pass, draws wands and screen effects, and ends
     * with the front pass. The finally block puts back the premultiplied flag, the depth test and
     * the blend state even if a pass throws.
     */
    public static void render(PoseStack pose, Camera camera, float partial) {
        List<Frame> frames = frames(partial);
        if (frames.isEmpty()) {
            return;
        }
        // the far plane follows the effective render distance
        GateDraw.farPlane = Minecraft.getInstance().options.getEffectiveRenderDistance() * 64.0F;
        // Bloom is planned before any drawing, from the same frames, so the post chain receives it
        // even if drawing fails later.
        planBloom(pose, camera, frames, partial);
        setup();
        // the scene is built once into records; each pass only sets its blend
        // state and replays them
        try {
            while (RECORDS.size() < frames.size()) RECORDS.add(new GateDraw.Record());
            for (int i = 0; i < frames.size(); i++) {
                record(RECORDS.get(i), frames.get(i), shots(frames.get(i).casterId()), camera.position());
            }
            for (int layer : new int[]{PASS_CORE, PASS_BULK, PASS_SPARKS}) {
                if (layer == PASS_CORE) {
                    // Cleared so that only this frame's core prepass can request the second stamp.
                    stampPartial = false;
                    // the gate's solid parts land in depth first, so whatever
                    // stands in front of them occludes the passes behind
                    depthPrepass(pose, camera, frames, true);
                    SyneNorGeometry.defaultBlendFunc();
                } else if (layer == PASS_BULK) {
                    // a partly faded gate skipped the first prepass - stamp it now
                    if (stampPartial) depthPrepass(pose, camera, frames, false);
                    SyneNorGeometry.shadeBlend();
                    GateAtlas.bindGlow();
                    GateDraw.premultiplied = true;
                } else {
                    additiveBlend();
                }
                // Each cast gets its own buffer, built and drawn before the next begins.
                for (int i = 0; i < frames.size(); i++) {
                    BufferBuilder buffer = begin();
                    RECORDS.get(i).replay(layer, buffer, pose.last().pose());
                    draw(buffer);
                }
            }
            // The item renderer for the wands runs with the default state, so the gate's state is
            // undone before it and set up again after it.
            teardown();
            wands(pose, camera, frames);
            setup();
            // flash and bars must come after wands and before the front pass, because both read
            // the local frame and the front pass is drawn on top of the overlays.
            flash(pose, camera, partial);
            bars(pose, partial);
            // the front pass, drawn after the screen overlays
            GateDraw.premultiplied = true;
            GateAtlas.bindGlow();
            additiveBlend();
            SyneNorGeometry.enableDepthTest();
            for (Frame f : frames) {
                BufferBuilder buffer = begin();
                emitScene(buffer, pose.last().pose(), f, shots(f.casterId()), camera.position(), 3);
                draw(buffer);
            }
        } finally {
            GateDraw.premultiplied = false;
            SyneNorGeometry.enableDepthTest();
            teardown();
        }
    }

    /** Letterbox bar amount handed to the post chain. */
    private static float inkBar;

    /**
     * A window height of zero or less would divide by zero in the aspect ratio, so the bar is left
     * as it was.
     */
    private static void bars(PoseStack pose, float partial) {
        Window window = Minecraft.getInstance().getWindow();
        if (window.getHeight() <= 0) return;
        // localFrame may be null here; what bar then returns is decided by
        // SilentGateCinematic.bar.
        inkBar = (float) SilentGateCinematic.bar(localFrame(partial), (double) window.getWidth() / window.getHeight());
    }

    /** Screen invert amount handed to the post chain. */
    private static float ink;

    /** Plans the bloom for the post chain: overall strength, the flare and its
     * projected screen position over the gate. */
    private static void planBloom(PoseStack pose, Camera camera, List<Frame> frames, float partial) {
        // The local player's own cast leads the bloom; failing that, the first tracked frame is
        // used. render guarantees frames is not empty.
        Frame f = localFrame(partial);
        if (f == null) {
            f = frames.get(0);
        }
        double age = f.age();
        if (f.anchor() == null || !Double.isFinite(age)) {
            return;
        }
        // The end stage starts 12 ticks after the barrage command plus the barrage length; e is
        // the time since that start, or -1 before it.
        int endStart = SilentGateSequence.ACTIVATE_TICKS + f.barrageTicks();
        double e = f.commandAge() >= endStart ? f.commandAge() - endStart : -1.0;
        // The bloom's fade-in argument runs from 0 at age 20 to 1 at age 80. After the end stage
        // starts, the fade-out argument runs from 0 at e = 213 to 1 at e = 238, the same fade
        // scene applies.
        double on = GateDraw.smooth((age - 20.0) / 60.0)
                * (e < 0 ? 1.0 : GateDraw.clamp01(1.0 - GateDraw.smooth((e - 213.0) / 25.0)));
        // Before the end stage the opening follows the cast's age; after it, the closing curve is
        // driven by e.
        double open = e < 0 ? SilentGateSequence.gateOpen(age) : SilentGateSequence.closingOpen(e);
        Vec3 gate = SilentGateSequence.gateCenter(f.anchor(), f.yaw());
        GateFx.Pose doorway = GateFx.Pose.of(SilentGateSequence.gateFoot(f.anchor(), f.yaw(),
                SilentGateSequence.gateDescent(age) + (e < 0 ? 0 : SilentGateSequence.gateRise(e))), f.yaw());
        // The flare anchor is 37 blocks up the doorway's own axis, at the gate foot after its
        // descent and any end rise.
        Vec3 door = doorway.at(0.0, 37.0, 0.0);
        // the flare sits on the doorway once it opens, on the sky circles before
        Vec3 src = (open > 0.02 ? door : GateCircles.center(f.anchor(), gate)).subtract(camera.position());
        // Positions are made camera-relative before projection, to match the pose matrix.
        Vector4f clip = GatePostFx.project(pose.last().pose(), src);
        // A non-positive w means the point is behind the camera; the flare is then turned off and
        // centred at (0.5, 0.5).
        boolean seen = clip.w > 1e-3f;
        // the barrage command dips the bloom, which recovers over 20 ticks
        double volley = f.commandAge() >= 0
                ? 1.0 - 0.45 * (1.0 - GateDraw.smooth((f.commandAge() - 30.0) / 20.0))
                : 1.0;
        // From age 412 the opening's share of the bloom decays toward 30 percent; for example, at
        // age 442 settle is 0.3 + 0.7 * e^-1, about 0.56.
        double settle = age > SilentGateSequence.OPEN_END ? 0.3 + 0.7 * Math.exp(-(age - SilentGateSequence.OPEN_END) / 30.0) : 1.0;
        open *= settle;
        // Index 0 is strength and 1 is flare strength. Indices 2 and 3 turn normalized device
        // coordinates into [0, 1] screen fractions, so NDC x = 0 gives 0.5. Index 4 carries
        // partial.
        bloom = new float[]{
                (float) (SyneNorConfig.CLIENT.bloomStrength * (0.95 + 0.15 * open) * on * volley),
                seen ? (float) (on * (0.25 * GateDraw.smooth((age - 142.0) / 40.0) + 0.38 * open)) : 0f,
                seen ? clip.x / clip.w * 0.5f + 0.5f : 0.5f,
                seen ? clip.y / clip.w * 0.5f + 0.5f : 0.5f, partial};
    }

    /** Bloom plan for the post chain: strength, flare, flare x, flare y, partial. */
    private static float[] bloom;

    /** Cast impact: inverts the whole frame and lays a white flash over it. */
    private static void flash(PoseStack pose, Camera camera, float partial) {
        // Only the local player's own cast flashes this screen.
        Frame f = localFrame(partial);
        // ink is reset every frame, so without an active flash the post chain gets zero invert.
        ink = 0f;
        if (f == null) {
            return;
        }
        // fx[0] is the invert amount and fx[1] the white flash amount; both are read below.
        double[] fx = SilentGateCinematic.flash(f.age(), f.commandAge(), SilentGateCinematic.sinceHit(f));
        // the post chain does the invert when it is ready; otherwise an
        // invert-blended quad does
        boolean invert = fx[0] > 0.0 && SyneNorConfig.CLIENT.impactFrames;
        // When the post chain is ready it does the invert, and the quad pass for it is skipped.
        if (invert && GatePostFx.ready()) {
            ink = (float) fx[0];
            invert = false;
        }
        // Nothing is drawn when no quad invert is needed and the flash is faint.
        if (!invert && fx[1] < 0.01) {
            return;
        }
        Vector3fc look = camera.forwardVector();
        Vector3fc up = camera.upVector();
        Vector3fc left = camera.leftVector();
        GateDraw.premultiplied = false;
        GateAtlas.bind();
        SyneNorGeometry.disableDepthTest();
        // Layer 0 draws the invert quad and layer 1 the additive white one. The loop starts at 1
        // when no quad invert is needed and skips layer 1 when fx[1] is under 0.01.
        for (int layer = invert ? 0 : 1; layer < 2 && (layer != 1 || !(fx[1] < 0.01)); layer++) {
            if (layer == 0) {
                SyneNorGeometry.invertBlend();
            } else {
                additiveBlend();
            }
            // The invert layer is always at full strength; the flash colour is scaled by fx[1],
            // capped at 1.
            double w = layer == 0 ? 1.0 : Math.min(1.0, fx[1]);
            BufferBuilder b = begin();
            // a camera-facing quad half a block in front of the eye
            for (int i = 0; i < 4; i++) {
                // Corners go round as (-3,-3), (3,-3), (3,3), (-3,3), a 6 by 6 square that covers
                // the view at half a block in front of the eye.
                float x = i == 0 || i == 3 ? -3.0f : 3.0f;
                float y = i < 2 ? -3.0f : 3.0f;
                b.addVertex(pose.last().pose(),
                        look.x() * 0.5f + left.x() * x + up.x() * y,
                        look.y() * 0.5f + left.y() * x + up.y() * y,
                        look.z() * 0.5f + left.z() * x + up.z() * y)
                        .setColor((int) (255 * w), (int) (250 * w), (int) (236 * w), 255)
                        .setUv(GateAtlas.SOLID_U, GateAtlas.SOLID_V);
            }
            draw(b);
        }
    }

    /** Lazily created renderer for the floating wand models. */
    private static SyneNorItemRenderer wandRenderer;

    private static void wands(PoseStack pose, Camera camera, List<Frame> frames) {
        // The FIST skin draws no floating wands at all, so endFloating is not called either.
        if (SyneNorConfig.CLIENT.wandSkin == WandSkin.FIST) {
            return;
        }
        for (Frame f : frames) {
            GateMana.Sim sim = GateMana.sim(f.casterId());
            // Wands need a mana sim that is ready and a cast age of zero or more.
            if (sim == null || !sim.ready || f.age() < 0) {
                continue;
            }
            // The sim interpolates the caster's feet and yaw at the cast age, so the wand follows
            // the body smoothly.
            double p = sim.partial(f.age());
            GatePose.Wand w = GatePose.wand(f, sim.feet(p), sim.yaw(p));

            if (wandRenderer == null) {
                wandRenderer = new SyneNorItemRenderer();
            }
            // Translation is camera-relative, to match the pose stack that render gets.
            Vec3 pos = w.pos().subtract(camera.position());
            pose.pushPose();
            pose.translate(pos.x, pos.y, pos.z);
            // orientation from the wand's axis (y) and face (z)
            Vec3 y = w.axis(), z = w.face(), x = y.cross(z);
            // JOML's nine-float Matrix3f constructor fills it column by column, so the columns are
            // x, y and z. The rotation therefore maps the model's own axes onto those vectors; x =
            // y × z completes a right-handed basis.
            Matrix3f m = new Matrix3f(
                    (float) x.x, (float) x.y, (float) x.z,
                    (float) y.x, (float) y.y, (float) y.z,
                    (float) z.x, (float) z.y, (float) z.z);
            // setFromNormalized expects an orthonormal matrix, so axis and face must be unit
            // length and perpendicular.
            pose.rotate(new Quaternionf().setFromNormalized(m));
            pose.scale(0.34f, 0.34f, 0.34f);
            wandRenderer.renderFloating(pose, null,
                    net.minecraft.client.renderer.LightTexture.FULL_BRIGHT, (float) f.age());
            pose.popPose();
        }
        // Called once after all wands, whether or not any were drawn.
        SyneNorItemRenderer.endFloating(null);
    }

    /**
     * Writes the gate's solid geometry into the depth buffer only, so the
     * following passes are occluded by it.
     */
    private static void depthPrepass(PoseStack pose, Camera camera, List<Frame> frames, boolean beforeBody) {
        // Colour writes are off, so only depth is written; the finally block turns them back on
        // and turns depth writes off again to match setup.
        SyneNorGeometry.colorWrite(false);
        SyneNorGeometry.depthMask(true);
        try {
            for (Frame f : frames) {
                BufferBuilder buffer = begin();
                // Shots are left out and solidOnly is set, so scene draws only the gate itself.
                // beforeBody says whether this is the first prepass, which gate() uses to defer
                // faded gates.
                emitScene(buffer, pose.last().pose(), f, List.of(), camera.position(), 0, true, beforeBody);
                draw(buffer);
            }
        } finally {
            SyneNorGeometry.colorWrite(true);
            SyneNorGeometry.depthMask(false);
        }
    }

    private record Deferred(
        Matrix4f pose,
        Matrix4f modelView,
        Matrix4f projection,
        Camera camera,
        float partial
    ) {}

    private static Deferred deferred;

    public static boolean deferForShaderPack(PoseStack pose, Camera camera, float partial) {
        return false;
    }

    /** Hands the planned bloom, invert and bars to the post chain, once per frame. */
    public static void flushDeferred() {
        // The plan is taken and cleared, so each render is handed on at most once and a frame
        // where render did nothing hands on nothing.
        float[] b = bloom;
        bloom = null;
        if (b != null) {
            GatePostFx.process(b[0], b[1], b[2], b[3], b[4], ink, inkBar);
        }
    }

    /**
     * Translucent state shared by the passes: depth is tested but not written, and both faces are
     * drawn.
     */
    private static void setup() {
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.defaultBlendFunc();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        GateAtlas.bind();
        SyneNorGeometry.textured();
    }

    /** Additive light is symmetric, so this blend survives vertex reordering. */
    private static void additiveBlend() {
        SyneNorGeometry.additiveBlend();
    }

    /**
     * Puts back the default depth writes, culling and blending.
     */
    private static void teardown() {
        SyneNorGeometry.depthMask(true);
        SyneNorGeometry.enableCull();
        SyneNorGeometry.defaultBlendFunc();
        SyneNorGeometry.disableBlend();
    }

    /**
     * Every pass builds textured, coloured quads in this one vertex format.
     */
    private static BufferBuilder begin() {
        return SyneNorGeometry.begin(
                PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    private static void draw(BufferBuilder buffer) {
        // A buffer with no vertices builds no mesh, so empty passes issue no draw call.
        MeshData mesh = buffer.build();
        if (mesh != null) {
            SyneNorGeometry.draw(mesh);
        }
    }

    /**
     * Layer -1 matches neither the record layer nor the front pass, so every shot beam is drawn
     * directly.
     */
    static int emitScene(VertexConsumer v, Matrix4f m, Frame f, List<Shot> shots, Vec3 eye) {
        return emitScene(v, m, f, shots, eye, -1);
    }

    static int emitScene(VertexConsumer v, Matrix4f m, Frame f, List<Shot> shots, Vec3 eye, int layer) {
        return emitScene(v, m, f, shots, eye, layer, false);
    }

    static int emitScene(VertexConsumer v, Matrix4f m, Frame f, List<Shot> shots, Vec3 eye, int layer,
            boolean solidOnly) {
        return emitScene(v, m, f, shots, eye, layer, solidOnly, false);
    }

    /**
     * Sets up a drawing context that writes straight to v through m, instead of into a record.
     */
    static int emitScene(VertexConsumer v, Matrix4f m, Frame f, List<Shot> shots, Vec3 eye, int layer,
            boolean solidOnly, boolean beforeBody) {
        GateDraw.Ctx c = new GateDraw.Ctx();
        c.v = v;
        c.m = m;
        c.eye = eye;
        c.solidOnly = solidOnly;
        c.beforeBody = beforeBody;
        return scene(c, f, shots, eye, layer);
    }

    /** Emits one cast's scene; layer -2 records, 3 is the front pass. Returns the quad count. */
    private static int scene(GateDraw.Ctx c, Frame f, List<Shot> shots, Vec3 eye, int layer) {
        // Drops the whole cast, with a count of 0, if the age is negative or not finite, or if the
        // anchor or eye has a non-finite coordinate. One NaN would otherwise spread through all
        // the geometry.
        if (!Double.isFinite(f.age()) || f.age() < 0.0 || f.anchor() == null
                || !Double.isFinite(f.anchor().x + f.anchor().y + f.anchor().z)
                || !Double.isFinite(eye.x + eye.y + eye.z)) {
            return 0;
        }
        // The front pass reuses the glow layer's routing (layer 1) but draws only heavy and volley
        // beams and the burst feathers.
        boolean front = layer == 3;
        c.layer = front ? 1 : layer;
        c.gain = c.layer == 1 ? GLOW_GAIN : 1.0;
        // Same end-stage timing as planBloom.
        int endStart = SilentGateSequence.ACTIVATE_TICKS + f.barrageTicks();
        // e stays -1 until the end stage starts; the gate and effect calls below treat a negative
        // e as not ending.
        double e = f.commandAge() >= endStart ? f.commandAge() - endStart : -1.0;
        if (e >= 0.0) {
            c.fade = GateDraw.clamp01(1.0 - GateDraw.smooth((e - 213.0) / 25.0));
        }
        // A scene fully faded by the end stage emits nothing. At e = 238 the fade argument reaches
        // 1.
        if (c.fade <= 0.0) {
            return 0;
        }
        double age = f.age();
        Vec3 anchor = f.anchor();
        Vec3 gate = SilentGateSequence.gateCenter(anchor, f.yaw());
        // endK runs from 0 to 1 over the first 238 ticks of the end stage.
        double endK = e >= 0.0 ? GateDraw.clamp01(e / SilentGateSequence.ENDING_TICKS) : 0.0;
        // The depth prepass stops after the gate, so the sky, circles and beams never land in
        // depth.
        if (c.solidOnly) {
            gate(c, anchor, f.yaw(), age, f.commandAge(), e);
            return c.quads;
        }
        // The sky circle count is clamped to [0, 256]; shots with circle indices outside it are
        // skipped below.
        int count = Math.max(0, Math.min(f.skyCircles(), 256));
        // The barrage wave's reach grows by 32 per tick after the command and is -1 before it.
        double wave = f.commandAge() >= 0.0 ? f.commandAge() * 32.0 : -1.0;
        // Absolute time on the same clock as shot ticks, so beamLife can compare the two.
        double now = f.startedAt() + age;
        gate(c, anchor, f.yaw(), age, f.commandAge(), e, front);
        if (!front) {
            // Sky, circles and ground effects are drawn only outside the front pass.
            GateSky.dome(c, gate, age);
            Vec3 sky = GateCircles.center(anchor, gate);
            GateSky.clouds(c, sky, age, endK);
            GateSky.arms(c, sky, age, endK);
            GateSky.lightning(c, sky, age, endK, f.commandAge() >= 0.0 && e < 0.0);
            GateSky.aurora(c, sky, age,
                    (f.commandAge() >= 0.0 && e < 0.0 ? 1.15 + 0.3 * Math.sin(age * 0.22) : 1.0)
                    * GateDraw.smooth((age - 60.0) / 80.0) * (0.6 + 0.4 * GateDraw.smooth((age - SilentGateSequence.OPEN_END) / 30.0))
                    * (1.0 - GateDraw.smooth(endK / 0.6)));
            GateCircles.great(c, anchor, gate, age, e);
            // Each sky circle's position comes from the anchor, yaw, seed, its index and the total
            // count, the same call used for each beam's start below.
            for (int i = 0; i < count; i++) {
                GateMinor.sky(c, SilentGateSequence.skyCircle(anchor, f.yaw(), f.seed(), i, count), i, age, gate,
                        wave, e);
            }
            for (int i = 0; i < 8; i++) {
                GateMinor.ground(c, SilentGateSequence.groundCircle(anchor, f.yaw(), i), anchor, i, age,
                        SilentGateSequence.groundCircleGold(i), gate, wave, e);
            }
            GateMinor.aura(c, anchor, age, e);
            // The cast burst starts 3 ticks into the cast; a second, larger burst follows the
            // barrage command.
            GateFx.castBurst(c, anchor, age - 3.0, 1.0);
            if (f.commandAge() >= 0.0) {
                GateFx.castBurst(c, anchor, f.commandAge(), 1.8);
            }
            GateMinor.wave(c, gate, f.yaw(), wave);
        }
        // The command time in absolute ticks. Before the command, commandAge is -1, so this lands
        // one tick after now and no shot counts as a volley.
        double commandAt = now - f.commandAge();
        int shotCount = shots.size();
        // First loop: each beam's life is computed once, and beams that have fired and not expired
        // are collected for the stacking count.
        double[] lifes = shotCount == 0 ? null : new double[shotCount];
        List<Shot> activeBeams = shotCount == 0 ? List.of() : new ArrayList<>(Math.min(shotCount, 64));
        for (int idx = 0; idx < shotCount; idx++) {
            Shot o = shots.get(idx);
            double ol = beamLife(o, now);
            lifes[idx] = ol;
            // The first check matches the later skip only on the low end; the count bound is
            // checked again in the second loop.
            if (o.circle() >= 0 && ol >= 0.0 && ol < BEAM_TICKS) {
                activeBeams.add(o);
            }
        }
        for (int idx = 0; idx < shotCount; idx++) {
            Shot s = shots.get(idx);
            c.noGlow = false;
            // Shots received within 42 ticks after the command count as the volley, which goes to
            // the front pass.
            boolean volley = f.commandAge() >= 0.0 && s.tick() - commandAt < 42.0;
            if (s.circle() < 0 || s.circle() >= count) {
                continue;
            }
            double life = lifes[idx];
            // Impact pools are drawn within 260 blocks (67600 = 260²) and never in the front pass.
            if (!front && s.hit().distanceToSqr(eye) < 67600.0) {
                GateBeams.pool(c, s.hit(), life - 2.5,
                        s.heavy() ? 16769958 : s.circle() % 2 == 0 ? 6094792 : 8382719,
                        s.tick() * 31L + s.circle(), s.heavy() ? 2.0 : 1.0);
            }
            // heavy and volley beams go to the front pass, the rest to the others
            if ((layer != 1 && !front) || (s.heavy() || volley) == front) {
                // Routing: the record layer (-2) and the direct layers other than 1 take every
                // beam; layer 1 takes only ordinary light beams; the front pass takes only heavy
                // or volley beams. In records, heavy and volley beams are marked noGlow, because
                // the front pass draws their glow.
                c.noGlow = layer == -2 && (s.heavy() || volley);
                // Beams start 11.4 blocks below their sky circle.
                Vec3 from = SilentGateSequence.skyCircle(anchor, f.yaw(), f.seed(), s.circle(), count)
                        .add(0.0, -11.399999999999999, 0.0);
                // A heavy beam charges during its 16-tick delay: at life -6 the charge level is 1
                // - 6/16 = 0.625.
                if (s.heavy() && life < 0.0) {
                    GateBeams.charge(c, from, 1.0 + life / 16.0);
                }
                int tint = s.heavy() ? 16769958 : s.circle() % 2 == 0 ? 6094792 : 8382719;
                double reach = s.hit().distanceToSqr(eye);
                // Smoke is drawn within 150 blocks (22500 = 150²) and sparks within 100 blocks
                // (10000 = 100²).
                if (reach < 22500.0) {
                    GateBeams.smoke(c, s.hit(), life - 2.5, tint, s.tick() * 31L + s.circle(),
                            s.heavy() ? 2.0 : 1.0);
                }
                if (reach < 10000.0) {
                    GateBeams.sparks(c, s.hit(), life - 2.5, tint, s.tick() * 31L + s.circle(),
                            s.heavy() ? 2.0 : 1.0);
                }
                // The beam itself is drawn only for life in [0, BEAM_TICKS).
                if (!(life < 0.0) && !(life >= BEAM_TICKS)) {
                    // light beams landing close together share their brightness
                    int stacked = 0;
                    // Counts active beams landing within 8 blocks (64 = 8²), this one included.
                    // Three close beams give a brightness of 1 / (3 × 0.6), about 0.56, while a
                    // lone beam stays at 1 because of the max with 1. Heavy beams are always at
                    // full brightness.
                    int m = activeBeams.size();
                    for (int j = 0; j < m; j++) {
                        if (activeBeams.get(j).hit().distanceToSqr(s.hit()) < 64.0) {
                            stacked++;
                        }
                    }
                    GateBeams.shot(c, from, s.hit(), life, tint, s.tick() * 31L + s.circle(), now,
                            s.heavy() ? 1.0 : 1.0 / Math.max(1.0, stacked * 0.6), s.heavy() ? 2.0 : 1.0);
                }
            }
        }
        // Reset so the mote and mana effects below are never drawn without glow.
        c.noGlow = false;
        if (!front) {
            GateFx.motes(c, age, GateDraw.smooth((age - 70.0) / 70.0) * (1.0 - GateDraw.smooth(endK / 0.8)));
            GateMana.Sim sim = GateMana.sim(f.casterId());
            if (sim != null) {
                GateMana.emit(c, sim, f);
            }
        }
        // Only non-front builds set lastQuads, so the last cast drawn in a frame decides the
        // value.
        if (!front) {
            lastQuads = c.quads;
        }
        return c.quads;
    }

    /** Ticks since the shot's beam fired; negative while it is still pending. */
    static double beamLife(Shot s, double now) {
        // Heavy beams fire 16 ticks after their tick; light beams fire after a per-shot stagger
        // under 2.4 ticks.
        return now - s.tick() - (s.heavy() ? 16.0 : stagger(s));
    }

    /** A stable pseudo-random delay in [0, STAGGER_TICKS) per shot. */
    static double stagger(Shot s) {
        // The fractional part of a scaled sine of circle and tick gives a value in [0, 1). The
        // same shot always gets the same delay, so beams don't flicker between frames.
        double h = Math.sin(s.circle() * 12.9898 + s.tick() * 78.233) * 43758.5453;
        return (h - Math.floor(h)) * STAGGER_TICKS;
    }

    private static void gate(GateDraw.Ctx c, Vec3 anchor, float yaw, double age, double commandAge, double e) {
        gate(c, anchor, yaw, age, commandAge, e, false);
    }

    private static void gate(GateDraw.Ctx c, Vec3 anchor, float yaw, double age, double commandAge, double e,
            boolean front) {
        // Before the end stage there is no end progress, rise or fade.
        double endK = e < 0.0 ? 0.0 : GateDraw.clamp01(e / SilentGateSequence.ENDING_TICKS);
        double descent = SilentGateSequence.gateDescent(age);
        double rise = e < 0.0 ? 0.0 : SilentGateSequence.gateRise(e);
        // During the end stage the gate fades out as its rise passes 1, with the ramp's argument
        // running from 0 at rise 1 to 1 at rise 1.2.
        double fadeOut = e < 0.0 ? 1.0 : 1.0 - GateDraw.smooth((rise - 1.0) / 0.2);
        // The gate body fades in from age 158 to 166; before that only the slit and strain can
        // show.
        double appear = GateDraw.smooth((age - 158.0) / 8.0);
        // The sky slit opens from age 142 to 156 and closes from 214 to 228. Once the end stage
        // starts, endSlit drives it.
        double slit = e < 0.0
                ? GateDraw.smooth((age - SilentGateSequence.SLIT_START) / 14.0) * (1.0 - GateDraw.smooth((age - 220.0 + 6.0) / 14.0))
                : SilentGateSequence.endSlit(e);
        GateFx.Pose slitPose = GateFx.Pose.of(SilentGateSequence.gateFoot(anchor, yaw, 0.0), yaw);
        // The slit lies at sky-circle height above the anchor, directly above the gate's
        // undescended foot.
        double plane = anchor.y + SilentGateSequence.circleAltitude(anchor.y);
        Vec3 crack = new Vec3(slitPose.foot().x, plane, slitPose.foot().z);
        if (!c.solidOnly && !front) {
            GateFx.slit(c, crack, slitPose.r(), slitPose.d(), slit, 100.8);
        }
        if (!c.solidOnly && !front && e < 0.0) {
            GateFx.strain(c, crack, slitPose.r(), slitPose.d(), age, 100.8);
        }
        // Checked after the slit and strain, so those still draw while the gate body is hidden or
        // gone.
        if (appear <= 0.0 || fadeOut <= 0.0) {
            return;
        }
        // c.fade is scaled only while the gate draws and is restored on every exit path, so the
        // sky and beams keep the scene's own fade.
        double saved = c.fade;
        c.fade = saved * appear * fadeOut;
        // a partly faded gate is left to the second depth prepass
        if (c.beforeBody && c.fade < 0.95) {
            // The first depth prepass leaves gates under 95 percent visible to the second prepass,
            // so they can't hide the core pass behind them.
            stampPartial = true;
            c.fade = saved;
            return;
        }
        // The gate shakes only before the end stage, as a vertical sine offset.
        double shake = e < 0.0 ? SilentGateSequence.gateShake(age) : 0.0;
        GateFx.Pose pose = GateFx.Pose.of(SilentGateSequence.gateFoot(anchor, yaw, descent + rise)
                .add(0.0, shake * Math.sin(age * 2.3), 0.0), yaw);
        // A central difference of the descent over one tick, times the 92-block height, gives the
        // descent speed in blocks per tick. Wind and smoke only see speeds of zero or more.
        double speed = (SilentGateSequence.gateDescent(age - 0.5) - SilentGateSequence.gateDescent(age + 0.5))
                * 92.0;
        double open = e < 0.0 ? SilentGateSequence.gateOpen(age) : SilentGateSequence.closingOpen(e);
        double spread = GateModel.spread(age, e);
        // The burst runs for ages 236 to 305; during it the front pass draws the feathers.
        boolean burst = age >= SilentGateSequence.SHOCK && age < 306.0;
        // The front pass draws only the burst feathers, clipped at the slit plane, and then puts
        // back the clip and fade.
        if (front) {
            c.clipY = plane;
            if (burst) {
                GateFx.feathers(c, pose, age, spread, endK);
            }
            c.clipY = Double.MAX_VALUE;
            c.fade = saved;
            return;
        }
        // How far the gate has come down so far, in blocks.
        double travel = (1.0 - descent) * 92.0;
        c.clipY = plane;
        GateModel.draw(c, pose, age, open, GateModel.vein(age, commandAge, endK), spread);
        if (!c.solidOnly) {
            GateFx.wind(c, pose, age, Math.max(0.0, speed), travel);
            GateFx.smoke(c, pose, age, Math.max(0.0, speed), travel, open, endK);
            // When recording, the feathers are always stored, marked noGlow during the burst so
            // the front pass can draw their glow. When drawing directly, the glow layer leaves
            // burst feathers to the front pass.
            if (c.rec != null) {
                c.noGlow = burst;
                GateFx.feathers(c, pose, age, spread, endK);
                c.noGlow = false;
            } else if (c.layer != 1 || !burst) {
                GateFx.feathers(c, pose, age, spread, endK);
            }
            // The clip is lifted before the ground effects, which sit below the slit plane.
            c.clipY = Double.MAX_VALUE;
            if (e < 0.0) {
                GateFx.groundWave(c, new Vec3(pose.foot().x, anchor.y, pose.foot().z), age - SilentGateSequence.SHOCK);
            }
            if (e < 0.0) {
                GateFx.dust(c, pose, age, 220, 1.0);
                GateFx.shockwave(c, pose, age, SilentGateSequence.SHOCK, 120.0, 34.0, 1.0);
                GateFx.shockwave(c, pose, age, SilentGateSequence.SHOCK, 190.0, 80.0, 0.75);
                if (commandAge >= 0.0) {
                    GateFx.shockwave(c, pose, commandAge, 0, 190.0, 80.0, 0.6);
                    // a weaker wave every 40 ticks of the barrage
                    int beat = (int) (commandAge / 40.0) * 40;
                    // beat is the start of the current 40-tick block of the barrage: commandAge 95
                    // gives 80. Beat 0 is skipped because the wave above already starts at the
                    // command.
                    if (beat > 0) {
                        GateFx.shockwave(c, pose, commandAge, beat, 190.0, 80.0, 0.3);
                    }
                }
                // Before the end stage, a second dust and shockwave start at age 412. During it,
                // they are timed from e = 70 instead.
                GateFx.dust(c, pose, age, SilentGateSequence.OPEN_END, 0.55);
                GateFx.shockwave(c, pose, age, SilentGateSequence.OPEN_END, 46.0, 37.0, 0.6);
            } else {
                GateFx.dust(c, pose, e, 70, 0.55);
                GateFx.shockwave(c, pose, e, 70, 46.0, 37.0, 0.6);
            }
            GateFx.pressure(c, pose, age, endK);
            GateFx.grace(c, pose, anchor, anchor.y + SilentGateSequence.circleAltitude(anchor.y), anchor.y, age,
                    GateDraw.smooth((age - SilentGateSequence.SHOCK) / 40.0) * (1.0 - GateDraw.smooth(endK / 0.5)));
        }
        c.fade = saved;
    }

    /**
     * Called every client tick: it advances the clock, prepares the atlas, prunes casts, trims
     * shots and retargets heavy beams, then drives the mana, sound, night and cloud effects.
     */
    public static void tick(Minecraft client) {
        // A paused game stops the local clock, and steadyNow holds its offset, so cast animations
        // freeze too.
        if (!client.isPaused()) {
            clientTicks += 1L;
        }
        GateAtlas.prepare();
        // A level change or a missing player clears everything, reset also restores the cloud
        // setting.
        if (client.level != world || client.player == null) {
            reset();
            return;
        }
        long now = world.getGameTime();
        // drop casts that are over or whose caster died
        CASTS.entrySet().removeIf(e -> {
            boolean gone = over(e.getValue(), now)
                    || world.getEntity(e.getKey()) instanceof LivingEntity living && !living.isAlive();
            if (gone) {
                CLOSED.put(e.getKey(), e.getValue().startedAt);
            }
            return gone;
        });
        // Clocks whose cast is gone are dropped, so a caster's next cast starts with a fresh
        // offset.
        CLOCKS.keySet().retainAll(CASTS.keySet());
        CASTS.values().forEach(c -> trim(c, now));
        // The featured target's bounding-box centre is used, or null when it isn't a loaded
        // LivingEntity.
        followKillTargets(now, id -> world.getEntity(id) instanceof LivingEntity living
                ? living.getBoundingBox().getCenter() : null);
        // The mana sim and soundscape get frames at whole ticks, since partial is zero.
        GateMana.tick(frames(0.0F), world);
        SilentGateSoundscape.tick(client, frames(0.0F));
        GateNight.tick(world, night(client, 0.0F));
        // Clouds are turned off while any tracked cast is within 600 blocks of the player (360000
        // = 600²).
        vanillaClouds(client, CASTS.values().stream()
                .anyMatch(c -> c.anchor != null && c.anchor.distanceToSqr(client.player.position()) < 360000.0));
    }

    /** The deepest night of the casts within 600 blocks of the player. */
    static double night(Minecraft client, float partial) {
        // Starts at 0, so with no cast in range, or no player, the result is 0.
        double night = 0.0;
        if (client.player == null) {
            return 0.0;
        }
        for (Frame f : frames(partial)) {
            if (f.anchor() != null && f.anchor().distanceToSqr(client.player.position()) < 360000.0) {
                night = Math.max(night, GateNight.depth(f));
            }
        }
        return night;
    }

    /** Turns the vanilla clouds off while a cast is near and restores the saved setting after. */
    static void vanillaClouds(Minecraft client, boolean cast) {
        OptionInstance<CloudStatus> option = client.options.cloudStatus();
        // The saved setting is taken only once, so a second call while casts continue can't save
        // OFF as the value to restore.
        if (cast && savedClouds == null) {
            savedClouds = option.get();
            option.set(CloudStatus.OFF);
        } else if (!cast && savedClouds != null) {
            option.set(savedClouds);
            savedClouds = null;
        }
    }

    public static void reset() {
        // GateNight is reset only if there was a world, which also makes a second reset in a row
        // skip it.
        if (world != null) {
            GateNight.reset();
        }
        CASTS.clear();
        LATEST.clear();
        CLOSED.clear();
        CLOCKS.clear();
        world = null;
        SilentGateSoundscape.reset();
        // Clouds are restored before savedClouds is cleared by vanillaClouds, so the player's
        // setting comes back when tracking ends.
        if (savedClouds != null) {
            vanillaClouds(Minecraft.getInstance(), false);
        }
    }

    /**
     * An immutable snapshot of one cast at a moment. age and commandAge are in ticks since
     * startedAt and commandAt, and commandAge is -1 before the barrage command.
     */
    public record Frame(int casterId, long startedAt, int phase, double age, double commandAge,
                        Vec3 anchor, float yaw, long seed, int skyCircles, int barrageTicks,
                        int featured) {
    }

    /**
     * A received beam: the sky circle it leaves, where it hits, the tick it
     * arrived and whether it is a heavy shot on the featured target.
     */
    public record Shot(int circle, Vec3 hit, long tick, boolean heavy) {
        /**
         * A shot made with this constructor is light, never heavy.
         */
        public Shot(int circle, Vec3 hit, long tick) {
            this(circle, hit, tick, false);
        }
    }

    /**
     * Mutable live state for one caster's current cast, changed by accept, trim, followKillTargets
     * and tick.
     */
    private static final class Cast {
        long startedAt;
        long phaseAt;
        /**
         * Stays -1 until the first BARRAGE payload comes.
         */
        long commandAt = -1;
        int phase;
        int skyCircles;
        int barrageTicks;
        /**
         * The featured target's entity id, -1 until a payload names one.
         */
        int featured = -1;
        Vec3 anchor;
        float yaw;
        long seed;
        /**
         * Shots are appended in arrival order, and followKillTargets swaps them in place through a
         * ListIterator.
         */
        final LinkedList<Shot> shots = new LinkedList<>();
    }
}
