/*
 * Draws the client-side visuals of a block-dominion skill from static state: keyed registries of
 * formations, cages and pillars, plus lists of short-lived effects. renderVolumetric is the
 * per-frame entry point. It resets that state when the level changes, returns early when
 * everything is empty, and runs a body pass and then a second pass. Projectile wakes are cleared
 * after every frame. Block geometry goes through a private dispatcher that reads baked model quads
 * and bakes directional and light shading into vertex colors. It writes them into a
 * MultiBufferSource batch, which splits opaque and translucent vertices and draws both at
 * endBatch. Helpers decide cutscene visibility, camera-clip distance and first-person fade, and
 * place orbiting stone shards and a ground-sampled stone ring around an owner entity.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.skill.BlockDominionBrain;
import net.synenor.skill.BlockDominionRules;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class BlockDominionRenderer {

    /**
     * These keyed registries and the effect lists below are all checked by renderVolumetric before
     * it draws anything; all are static, unsynchronized HashMaps and ArrayLists shared across
     * frames.
     */
    private static final Map<Integer, ClientFormation> FORMATIONS = new HashMap<>();
    private static final Map<Long, ClientCage> ACTIVE_CAGES = new HashMap<>();
    private static final Map<Integer, ClientPillar> ACTIVE_PILLARS = new HashMap<>();
    private static final List<MuzzleTracer> MUZZLE_TRACERS = new ArrayList<>();
    private static final List<MeteorBlast> METEOR_BLASTS = new ArrayList<>();
    private static final List<LandingFlash> LANDING_FLASHES = new ArrayList<>();
    /** Active projectile wakes; cleared every frame. */
    private static final List<ProjectileWake> PROJECTILE_WAKES = new ArrayList<>();

    /**
     * Only ever assigned null in this class, by flushDeferred.
     */
    private static DeferredVolumetric deferredVolumetric;

    private static final List<ParryBurst> PARRIES = new ArrayList<>();
    private static final List<WaveBurst> WAVES = new ArrayList<>();
    private static final List<StepFlash> STEP_FLASHES = new ArrayList<>();
    /**
     * Level the static state belongs to; renderVolumetric compares it by identity with the
     * client's current level and calls reset() before adopting a different one, and sampleLight
     * and the gravity swarm read blocks through it.
     */
    private static ClientLevel world;

    /** Always declines to defer; the volumetric layers are drawn in-line. */
    public static boolean deferForShaderPack(PoseStack stack, Camera cam, float ftick) {
        return false;
    }

    /** Drops the deferred frame and any pending projectile wakes. */
    public static void flushDeferred() {
        deferredVolumetric = null;
        PROJECTILE_WAKES.clear();
    }

    /**
     * Frame time is game ticks plus the partial tick, so animations move smoothly between ticks:
     * tick 1000 with tickDelta 0.25 gives time 1000.25.
     */
    public static void renderVolumetric(PoseStack matrices, Camera camera, float tickDelta) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            // Never let wakes accumulate while no world is active.
            PROJECTILE_WAKES.clear();
            return;
        }
        // A different level object means the stored effects came from another world, so they are
        // reset before world is replaced and used by the passes.
        if (client.level != world) {
            reset();
            world = client.level;
        }
        // The level check runs before this early return, so world is current even on frames with
        // nothing to draw; the wake list is already empty here, so skipping the finally-clear
        // loses nothing.
        if (FORMATIONS.isEmpty() && ACTIVE_CAGES.isEmpty() && ACTIVE_PILLARS.isEmpty()
                && MUZZLE_TRACERS.isEmpty() && METEOR_BLASTS.isEmpty()
                && PARRIES.isEmpty() && WAVES.isEmpty() && STEP_FLASHES.isEmpty()
                && LANDING_FLASHES.isEmpty() && PROJECTILE_WAKES.isEmpty()) {
            return;
        }
        double time = world.getGameTime() + tickDelta;
        // True while any of the local cinematics is playing.
        boolean localCutscene = AtomicCinematic.active()
                || FugaCinematic.active() || SilentGateCinematic.active()
                || SwordRainCinematic.active()
                || PurpleCinematic.active();
        try {
            // Body pass first, then the remaining layers.
            renderVolumetricPass(matrices, camera, time, tickDelta, client, localCutscene, true);
            renderVolumetricPass(matrices, camera, time, tickDelta, client, localCutscene, false);
        } finally {
            // One-frame wakes: clear even if the pass threw, so
            // per-projectile wakes never stack across frames.
            PROJECTILE_WAKES.clear();
        }
    }

    /**
     * One batch of block vertices: beginBatch opens the opaque builder, emitQuad appends to
     * opaqueBuf or transVerts, and endBatch draws the opaque mesh first and the translucent
     * vertices second, then empties both.
     */
    public static class MultiBufferSource {
        BufferBuilder opaqueBuf;             // opaque quads, drawn without blending
        /**
         * Translucent vertices are kept as plain values, so their builder only exists inside
         * endBatch, after the opaque mesh has been built and drawn.
         */
        private record TransVert(float x, float y, float z, float u, float v, int r, int g, int b, int a) {}
        final ArrayList<TransVert> transVerts = new ArrayList<>();
        boolean hasQuads;   // does opaqueBuf hold at least one quad?
        /**
         * Does nothing while a batch is open, so every renderSingleBlock call between two endBatch
         * calls shares one builder; transVerts is cleared only when a new builder is opened.
         */
        void beginBatch() {
            if (opaqueBuf == null) {
                // All opaque block quads of a batch go into one builder, drawn at endBatch.
                opaqueBuf = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                hasQuads = false;
                transVerts.clear();
            }
        }
        public void endBatch() {
            if (opaqueBuf != null) {
                // build() is only called when at least one opaque quad was written; the builder
                // reference is dropped either way, so the next beginBatch opens a fresh one.
                MeshData built = hasQuads ? opaqueBuf.build() : null;
                opaqueBuf = null;
                hasQuads = false;
                if (built != null) {
                    // Render state is set in full before the draw rather than trusting what the
                    // previous draw left; depth writes stay on so translucent vertices drawn
                    // afterwards are hidden behind these opaque ones.
                    SyneNorGeometry.disableBlend();
                    SyneNorGeometry.defaultBlendFunc();
                    SyneNorGeometry.enableDepthTest();
                    SyneNorGeometry.depthMask(true);
                    SyneNorGeometry.disableCull();
                    SyneNorGeometry.dominion(false);
                    SyneNorGeometry.bluered(false);
                    SyneNorGeometry.textured();
                    SyneNorGeometry.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
                    SyneNorGeometry.setShaderColor(1f, 1f, 1f, 1f);
                    SyneNorGeometry.draw(built);
                    SyneNorGeometry.colored();
                }
            }
            if (!transVerts.isEmpty()) {
                // Translucent vertices are drawn blended, without depth writes.
                BufferBuilder tb = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                int n = transVerts.size();
                for (int i = 0; i < n; i++) {
                    TransVert tv = transVerts.get(i);
                    tb.addVertex(tv.x, tv.y, tv.z)
                            .setUv(tv.u, tv.v)
                            .setColor(tv.r, tv.g, tv.b, tv.a);
                }
                // The list is emptied before building, so no vertex can be drawn twice even if the
                // build yields nothing.
                transVerts.clear();
                MeshData tBuilt = tb.build();
                if (tBuilt != null) {
                    SyneNorGeometry.enableBlend();
                    SyneNorGeometry.defaultBlendFunc();
                    SyneNorGeometry.enableDepthTest();
                    SyneNorGeometry.depthMask(false);
                    SyneNorGeometry.disableCull();
                    SyneNorGeometry.dominion(false);
                    SyneNorGeometry.bluered(false);
                    SyneNorGeometry.textured();
                    SyneNorGeometry.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
                    SyneNorGeometry.setShaderColor(1f, 1f, 1f, 1f);
                    SyneNorGeometry.draw(tBuilt);
                    // Depth writes and blending are switched back so draws after the batch do not
                    // inherit the translucent state.
                    SyneNorGeometry.depthMask(true);
                    SyneNorGeometry.disableBlend();
                    SyneNorGeometry.colored();
                }
            }
        }

        /**
         * Adds nothing to its parent; renderAutoGravitySwarm takes this subtype, while
         * renderSatelliteStoneSwarm accepts the base class.
         */
        public static final class BufferSource extends MultiBufferSource {}
    }

    /**
     * Single shared dispatcher; its parts list, random source and tmpPos are reused scratch, so
     * calls must not overlap.
     */
    private static final BlockRenderDispatcher DOMINION_BLOCK_RENDERER = new BlockRenderDispatcher();

    /**
     * Emits the baked-model quads of a {@link BlockState} into a {@link MultiBufferSource},
     * with directional and light-based shading baked into the vertex color.
     */
    private static final class BlockRenderDispatcher {
        private final List<BlockStateModelPart> parts = new ArrayList<>();
        private final RandomSource rand = RandomSource.createThreadLocalInstance(42L);
        // Scratch for per-vertex positions so we don't heap-alloc three floats per call.
        private final Vector3f tmpPos = new Vector3f();

        void renderSingleBlock(BlockState state, PoseStack matrices,
                               MultiBufferSource bufferSource,
                               int light, int overlay) {
            // The alpha is read before the null check, so the call happens even when no buffer is
            // given and nothing is drawn.
            float alpha = TranslucentBlockBuffer.consumeAlpha();
            if (bufferSource == null) return;

            bufferSource.beginBatch();
            Minecraft mc = Minecraft.getInstance();
            BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
            // The reused list is emptied so parts of the previous block state are not drawn again.
            parts.clear();
            // Reseed so the same block state always yields the same parts.
            rand.setSeed(42L);
            model.collectParts(rand, parts);

            Matrix4f pose = matrices.last().pose();
            BlockColors colors = mc.getBlockColors();
            // Bake the brighter of block and sky light into the shade.
            int bl = LightCoordsUtil.block(light);
            int sl = LightCoordsUtil.sky(light);
            float brightByte = Math.max(bl, sl);
            // Brighter light channel mapped from 0..15 onto 0.26..1.0: both channels at 0 give
            // 0.26, 15 gives 1.0, and block 7 with sky 3 uses 7, giving 0.26 + 0.74 × 7/15 ≈
            // 0.605.
            float lightShade = Mth.clamp(0.26F + 0.74F * (brightByte / 15.0F), 0.26F, 1.0F);

            for (BlockStateModelPart part : parts) {
                // Every direction's quads, then the unculled set (null key).
                for (Direction dir : Direction.values()) {
                    for (BakedQuad q : part.getQuads(dir)) {
                        emitQuad(state, colors, pose, bufferSource, q, lightShade, alpha);
                    }
                }
                for (BakedQuad q : part.getQuads(null)) {
                    emitQuad(state, colors, pose, bufferSource, q, lightShade, alpha);
                }
            }
        }

        /**
         * Final vertex color is the tint (white if none) times dirShade times lightShade. For an
         * untinted east face at lightShade 0.605: 255 × 0.64 × 0.605 ≈ 98.7, truncated to 98 for
         * r, g and b.
         */
        private void emitQuad(BlockState state, BlockColors colors, Matrix4f pose,
                              MultiBufferSource buf, BakedQuad q, float lightShade,
                              float alpha) {
            // Flat directional shade: top bright, sides mid, bottom dark.
            float dirShade = switch (q.direction()) {
                case UP -> 1.0F;
                case DOWN -> 0.52F;
                case NORTH, SOUTH -> 0.8F;
                case EAST, WEST -> 0.64F;
            };
            float shade = dirShade * lightShade;
            int r = 255, g = 255, b = 255;
            // tintIndex < 0 leaves the quad white; otherwise ask the block's tint source.
            int ti = q.materialInfo().tintIndex();
            if (ti >= 0) {
                BlockTintSource src = colors.getTintSource(state, ti);
                if (src != null) {
                    int tint = src.color(state);
                    // The tint is read as 0xRRGGBB; its top byte is ignored because vertex alpha
                    // comes from the alpha argument.
                    r = (tint >> 16) & 0xFF;
                    g = (tint >> 8) & 0xFF;
                    b = tint & 0xFF;
                }
            }
            int cr = Mth.clamp((int) (r * shade), 0, 255);
            int cg = Mth.clamp((int) (g * shade), 0, 255);
            int cb = Mth.clamp((int) (b * shade), 0, 255);

            // Never let the alpha byte reach 0.
            int alphaByte = Mth.clamp(Math.round(alpha * 255f), 1, 255);

            for (int v = 0; v < 4; v++) {
                Vector3fc p = q.position(v);
                // The full pose is applied on the CPU into the reused tmpPos, so vertices land in
                // the camera-relative space set up by callers that translate by minus the camera
                // position.
                tmpPos.set(p.x(), p.y(), p.z()).mulPosition(pose);
                long uv = q.packedUV(v);
                float u = UVPair.unpackU(uv);
                float tv = UVPair.unpackV(uv);
                // Below 0.99 alpha the vertex goes to the translucent list, else to the opaque buffer.
                if (alpha < 0.99f) {
                    buf.transVerts.add(new MultiBufferSource.TransVert(
                            tmpPos.x, tmpPos.y, tmpPos.z,
                            u, tv, cr, cg, cb, alphaByte
                    ));
                } else {
                    buf.opaqueBuf.addVertex(tmpPos.x, tmpPos.y, tmpPos.z)
                            .setUv(u, tv)
                            .setColor(cr, cg, cb, 255);
                }
            }
            // Only opaque quads set this flag, so endBatch builds the opaque mesh only when it
            // received vertices.
            if (alpha >= 0.99f) {
                buf.hasQuads = true;
            }
        }
    }

    /** Light at a world position, falling back to above the owner when the position is inside a solid block. */
    private static int sampleLight(Vec3 worldPos, Entity owner) {
        // A position inside a solid-rendering block would sample that block's own light, so the
        // cell above the owner's block position is sampled instead.
        BlockPos lightPos = BlockPos.containing(worldPos);
        if (world.getBlockState(lightPos).isSolidRender()) {
            lightPos = owner.blockPosition().above();
        }
        return LightCoordsUtil.getLightCoords(world, lightPos);
    }

    /**
     * Visible whenever neither the per-object hide flag nor a local cutscene applies. Otherwise it
     * is shown only if wings are allowed, the mode is MANUAL and the formation is non-null and
     * reports isWings.
     */
    static boolean shouldShowInCutscene(boolean hiddenInCutscene, boolean isLocalCutscene,
                                        BlockDominionRules.Mode mode,
                                        BlockDominionBrain.FormationKind formation,
                                        boolean allowCutsceneWings) {
        if (!hiddenInCutscene && !isLocalCutscene) return true;
        // Only manual wing formations may stay visible during a cutscene.
        return allowCutsceneWings && mode == BlockDominionRules.Mode.MANUAL
                && formation != null && formation.isWings();
    }

    /**
     * Half of the scaled block's box diagonal, plus a margin, gives the clearance. With no scale
     * (0.75 per axis) the diagonal is √1.6875 ≈ 1.299 and half is ≈ 0.650. The clearance is then
     * 0.990 first-person with wings, 0.950 first-person otherwise and 0.870 third-person. Squared
     * distances avoid a square root.
     */
    static boolean isCameraClipped(Vec3 blockPos, Vec3 blockScale, Vec3 camPos, boolean firstPerson,
                                   BlockDominionBrain.FormationKind form) {
        double sx = blockScale == null ? 0.75 : Math.abs(blockScale.x);
        double sy = blockScale == null ? 0.75 : Math.abs(blockScale.y);
        double sz = blockScale == null ? 0.75 : Math.abs(blockScale.z);
        double halfRadius = 0.5 * Math.sqrt(sx * sx + sy * sy + sz * sz);
        double minClear;
        if (firstPerson) {
            minClear = form != null && form.isWings()
                    ? Math.max(0.92, halfRadius + 0.34)
                    : Math.max(0.88, halfRadius + 0.3);
        } else {
            minClear = Math.max(0.68, halfRadius + 0.22);
        }
        return blockPos.distanceToSqr(camPos) < minClear * minClear;
    }

    /** First-person alpha: blocks close in front of the view are faded more. */
    private static float firstPersonBlockAlpha(Vec3 pos, Vec3 camPos, Vec3 camLook,
                                               BlockDominionBrain.FormationKind form) {
        // form must be non-null. The 0.0001 guard skips normalizing a near-zero vector. With a
        // unit camLook, shields fade to 0.22 when within about 44° of the view (dot > 0.72) and
        // under 2.8 blocks (2.8² = 7.84); other formations fade to 0.38 within about 47° and 3.2
        // blocks (3.2² = 10.24).
        Vec3 rel = pos.subtract(camPos);
        double distSq = rel.lengthSqr();
        if (form.isShield()) {
            if (distSq > 0.0001) {
                double dot = rel.normalize().dot(camLook);
                if (dot > 0.72 && distSq < 7.839999999999999) return 0.22F;
            }
            return 0.34F;
        }
        if (distSq > 0.0001) {
            double dot = rel.normalize().dot(camLook);
            if (dot > 0.68 && distSq < 10.240000000000002) return 0.38F;
        }
        return 0.56F;
    }

    /** Small stone shards orbiting a sample of an idle formation's blocks. */
    private static void renderSatelliteStoneSwarm(PoseStack matrices, MultiBufferSource bufferSource,
                                                  BlockRenderDispatcher blockRenderer, ClientFormation f,
                                                  Entity owner, Vec3 camPos, Vec3 camLook,
                                                  double time, float tickDelta, boolean firstPerson) {
        // Only idle formations with the owner within 40 blocks of the camera (40² = 1600) get
        // shards.
        if (f.formation != BlockDominionBrain.FormationKind.IDLE) return;
        double distSq = owner.distanceToSqr(camPos);
        if (distSq > 1600.0) return;
        int count = f.blocks.size();
        // One shard per four blocks, capped at 10, spread by a stride: 20 blocks give 5 shards at
        // indices 0, 4, 8, 12, 16, and 50 blocks give 10 shards with stride 5.
        int maxShards = Math.min(10, count / 4);
        if (maxShards <= 0) return;
        int stride = Math.max(1, count / maxShards);
        for (int i = 0; i < count; i += stride) {
            VisualBlock vb = f.blocks.get(i);
            Vec3 host = vb.prevPos.lerp(vb.pos, tickDelta);
            // Every orbit parameter is hashed from a seed that depends only on i, so each shard
            // keeps its radius, phase and size while time moves it around its host.
            long sd = 3100L + i * 73L;
            double ang = DominionShader.hash(sd) * Math.PI * 2.0 + time * 0.055;
            double rad = 0.5 + 0.4 * DominionShader.hash(sd + 2L);
            double vert = Math.sin(ang * 1.4 + sd) * 0.28;
            Vec3 pos = host.add(Math.cos(ang) * rad, vert, Math.sin(ang) * rad);
            // Skip shards right at the first-person eye.
            if (firstPerson && pos.distanceToSqr(camPos) < 0.30250000000000005) continue;
            float s = (float) (0.14 + 0.08 * DominionShader.hash(sd + 3L));
            int light = sampleLight(pos, owner);
            matrices.pushPose();
            matrices.translate(pos.x - camPos.x, pos.y - camPos.y, pos.z - camPos.z);
            matrices.rotate(Axis.YP.rotationDegrees((float) (time * 3.5 + i * 41)));
            matrices.rotate(Axis.XP.rotationDegrees((float) (time * 2.4 + i * 27)));
            matrices.scale(s, s, s);
            // Applied to vertices first, this moves the unit block model's center to the origin,
            // so the scale and rotations above pivot around the shard's center.
            matrices.translate(-0.5, -0.5, -0.5);
            // Vertices only accumulate in bufferSource here; nothing reaches the screen until its
            // endBatch runs.
            blockRenderer.renderSingleBlock(vb.state, matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
            matrices.popPose();
        }
    }

    /** Ring of ground-sampled stones hovering around the owner. */
    private static void renderAutoGravitySwarm(PoseStack matrices, MultiBufferSource.BufferSource bufferSource,
                                               BlockRenderDispatcher blockRenderer, Entity owner, Vec3 camPos,
                                               double time, float tickDelta, boolean firstPerson) {
        Vec3 base = owner.getPosition(tickDelta);
        int stoneCount = 42;
        for (int i = 0; i < stoneCount; i++) {
            long sd = 6100L + i * 53L;
            // Alternate stones orbit in opposite directions.
            double dirSign = (i & 1) == 0 ? 1.0 : -1.0;
            // The 42 base angles are evenly spaced (2π/42 apart), and each stone adds its own
            // hashed angular speed signed by dirSign.
            double angle = Math.PI * 2.0 * i / stoneCount
                    + time * (0.015 + 0.012 * DominionShader.hash(sd)) * dirSign;
            // Orbit radius starts at 2.0 blocks plus a hashed offset scaled by 7.8.
            double dist = 2.0 + DominionShader.hash(sd + 1L) * 7.8;
            double wx = base.x + Math.cos(angle) * dist;
            double wz = base.z + Math.sin(angle) * dist;
            int bx = Mth.floor(wx);
            int bz = Mth.floor(wz);
            // Columns in chunks the client has not loaded are skipped; the shift by 4 is a floor
            // division by 16, so it also gives the right chunk for negative coordinates.
            if (!world.getChunkSource().hasChunk(bx >> 4, bz >> 4)) continue;
            int groundTopY = findLocalGroundY(world, bx, bz, Mth.floor(base.y), 5, 7);
            // Integer.MIN_VALUE means no ground was found near the owner's height, so the stone is
            // skipped.
            if (groundTopY == Integer.MIN_VALUE) continue;
            BlockPos samplePos = new BlockPos(bx, groundTopY, bz);
            BlockState ground = world.getBlockState(samplePos);
            // Fall back to deepslate when the sampled block isn't a solid full block.
            if (ground.isAir() || !ground.getFluidState().isEmpty()
                    || !ground.isCollisionShapeFullBlock(world, samplePos)) {
                ground = Blocks.DEEPSLATE.defaultBlockState();
            }
            // The +1 puts the stone above the top of the ground block, then it floats 0.45 plus a
            // hashed height, bobbing by up to ±0.24.
            double hoverY = groundTopY + 1 + 0.45 + DominionShader.hash(sd + 2L) * 1.45
                    + Math.sin(time * 0.11 + i * 1.3) * 0.24;
            Vec3 p = new Vec3(wx, hoverY, wz);
            // 1.5625 is 1.25 squared: first-person stones within 1.25 blocks of the eye are
            // skipped.
            if (firstPerson && p.distanceToSqr(camPos) < 1.5625) continue;
            // The three axes get separate hashed scales, so each stone is a slightly uneven box
            // rather than a cube.
            float sx = (float) (0.2 + DominionShader.hash(sd + 3L) * 0.3);
            float sy = (float) (0.18 + DominionShader.hash(sd + 4L) * 0.34);
            float sz = (float) (0.2 + DominionShader.hash(sd + 5L) * 0.28);
            int light = sampleLight(p, owner);
            matrices.pushPose();
            matrices.translate(p.x - camPos.x, p.y - camPos.y, p.z - camPos.z);
            matrices.rotate(Axis.YP.rotationDegrees((float) (time * 3.8 + i * 37)));
            matrices.rotate(Axis.XP.rotationDegrees((float) (time * 2.6 + i * 23)));
            matrices.scale(sx, sy, sz);
            matrices.translate(-0.5, -0.5, -0.5);
            blockRenderer.renderSingleBlock(ground, matrices, bufferSource, light, OverlayTexture.NO_OVERLAY);
            matrices.popPose();
        }
    }
}
