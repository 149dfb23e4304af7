/*
 * Spreads one-time rendering warm-up across client ticks, restarting it whenever a different level
 * object appears. A step counter advances by one per tick. The steps load textures and the atlas,
 * prewarm shaders and post passes, and then do dry-run draws into a vertex sink that discards
 * everything, so the draw code runs without producing output. A step that throws is logged and
 * skipped, and the sequence then goes idle until the next level.
 */
package net.synenor.client;

import net.synenor.SyneNorMod;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class SyneNorPrewarm {
    private SyneNorPrewarm() {
    }

    /**
     * Compared by reference only, so any new level instance restarts warm-up.
     */
    private static Object world;
    private static int step = -1; // -1 = idle

    /**
     * Move God Wand prewarming across ticks instead of taking one large first-use cost.
     */
    public static void tick(Minecraft client) {
        if (client.level == null || client.player == null) {
            world = null; // re-warm on the next world join
            return;
        }
        if (client.level != world) {
            world = client.level;
            step = 0;
        }
        if (step < 0) {
            return;
        }
        try {
            // The counter is incremented before the step runs, so a step that throws is still
            // passed over on the next tick.
            switch (step++) {
                case 0 -> {
                    // Keep existing textures resident before creating effect-heavy passes.
                    for (String texture : new String[]{
                            "textures/vfx/blue_red.png",
                            "textures/vfx/impact_frame_0.png",
                            "textures/vfx/impact_frame_1.png",
                            "textures/vfx/impact_frame_2.png",
                            "textures/vfx/impact_frame_3.png"
                    }) {
                        client.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("synenor", texture));
                    }

                    GateAtlas.prepare();
                }
                case 1 -> {
                    BlueRedShader.prewarm();
                    DominionShader.prewarm();
                }
                case 2 -> {
                    GatePostFx.process(0f, 0f, 0.5f, 0.5f, 0f, 0f, 0f);
                    DominionPostFx.prewarm();
                }
                case 3 -> AtomicPostFx.prewarm();
                // step has already been incremented here, so steps 4, 5 and 6 map to dry-run parts
                // 0, 1 and 2.
                case 4, 5, 6 -> dryRun(step - 5); // parts 0-2

                // The first tick past the last step sets the counter back to idle.
                default -> step = -1;
            }
        } catch (Exception e) {
            SyneNorMod.LOGGER.warn("God Wand warm-up step skipped", e);
        }
    }

    /**
     * Every method returns the same instance and ignores its arguments, so draw calls can chain
     * without writing any vertices.
     */
    private static final com.mojang.blaze3d.vertex.VertexConsumer SINK = new com.mojang.blaze3d.vertex.VertexConsumer() {
        public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) {
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int argb) {
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setLineWidth(float width) {
            return this;
        }

        public com.mojang.blaze3d.vertex.VertexConsumer setUv3(float u, float v) {
            return this;
        }
    };

    /**
     * Set once part 2 begins, after which part 0 is skipped on later levels.
     */
    private static boolean drawnOnce = false;

    private static void dryRun(int part) {
        if (drawnOnce && part == 0) return; // part 0 only runs during the first full warm-up
        if (part == 2) drawnOnce = true;

        // Fixed scene: the eye is at height 100, the target is 12 blocks ahead along +z, and the
        // look direction is +z.
        net.minecraft.world.phys.Vec3 eye = new net.minecraft.world.phys.Vec3(0, 100, 0);
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(0, 100, 12);
        net.minecraft.world.phys.Vec3 look = new net.minecraft.world.phys.Vec3(0, 0, 1);

        // Both layer values are drawn with a fresh context and an identity matrix.
        for (int layer : new int[]{0, 1}) {
            GateDraw.Ctx c = new GateDraw.Ctx();
            c.v = SINK;
            c.m = new org.joml.Matrix4f();
            c.eye = eye; c.layer = layer;
            c.nearMin = 0.05; c.nearMax = 0.4;

            switch (part) {
                case 0 -> { // Blue and red effects
                    BlueRedDraw.blue(c, at, false, 6.0, -1.0);
                    BlueRedDraw.blue(c, at, true, 40.0, 5.0);
                    BlueRedDraw.redCharge(c, at, 0.5, 20.0, 0.6, false, look);
                    BlueRedDraw.redCharge(c, at, 0.6, 60.0, 1.0, true, look, 50.0);
                    BlueRedDraw.redFlight(c, eye, look, at, 6.0, 1.0, 7L, true, 1.0);
                    BlueRedDraw.burst(c, at, 3.0, false, look);
                    BlueRedDraw.impact(c, at, 1, eye, look);
                }
                case 1 -> { // Early purple phases
                    for (double age : new double[]{8.0, 50.0, 100.0, 150.0}) {
                        BlueRedDraw.purple(c, at, age, eye, look);
                    }
                    BlueRedDraw.purpleVoid(c, at, 156.0, eye, look);
                }

                default -> {
                    for (double age : new double[]{200.0, 290.0, 302.0, 330.0, 400.0}) {
                        BlueRedDraw.purple(c, at, age, eye, look);
                    }
                }
            }
        }
    }
}
