/*
 * Draws short-lived translucent cone shells for cannon pressure bursts sent by the server. receive
 * queues each payload with the game tick it arrived on, and render drops bursts older than LIFE
 * ticks, then draws three triangle-strip bands per burst along the payload direction. Both entry
 * points reset the queue when the client level changes, so bursts never carry over between worlds.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.List;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.network.CannonPressurePayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CannonPressureRenderer {
    private record Burst(CannonPressurePayload payload, long tick) {
    }

    /**
     * When MAX bursts are queued, the oldest is evicted to make room.
     */
    private static final int MAX = 32;
    private static final int LIFE = 8;
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static ClientLevel world;

    public static void reset() {
        BURSTS.clear();
        world = null;
    }

    public static void receive(CannonPressurePayload payload) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != world) {
            reset();
            world = current;
        }
        // Near-zero directions are skipped because render normalises the direction.
        if (world == null || payload.direction().lengthSqr() < 1.0e-3) {
            return;
        }
        if (BURSTS.size() >= MAX) {
            BURSTS.removeFirst();
        }
        // The burst is stamped with the level's game time; render measures age against the same
        // clock.
        BURSTS.add(new Burst(payload, world.getGameTime()));
    }

    /** Local cone-shell point: radius and depth grow with {@code t}, the level and the expansion. */
    public static Vec3 conePoint(float t, float a, float expand, int tier) {
        // Example: t 0.25, tier 0 and expand 1 give radius 0.275 and z -0.47. Render multiplies z
        // by forward, so the shell extends opposite to the payload direction.
        double radius = t * (1.1D + tier * 0.3D) * expand;
        return new Vec3(Math.cos(a) * radius, Math.sin(a) * radius,
                -0.12D - t * (1.4D + tier * 0.35D) * expand);
    }

    public static void render(PoseStack matrices, Camera camera, float partialTick) {
        ClientLevel current = Minecraft.getInstance().level;
        if (current != world) {
            reset();
            world = current;
        }
        if (world == null || BURSTS.isEmpty()) {
            return;
        }
        long now = world.getGameTime();
        BURSTS.removeIf(burst -> now - burst.tick >= LIFE);
        if (BURSTS.isEmpty()) {
            return;
        }
        Matrix4f pose = matrices.last().pose();
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.defaultBlendFunc();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        SyneNorGeometry.colored();
        try {
            for (Burst burst : BURSTS) {
                CannonPressurePayload p = burst.payload;
                Vec3 forward = p.direction().normalize();
                // The helper axis switches to x when forward is nearly vertical, so the cross
                // product never collapses to zero; side and up then form a perpendicular frame.
                Vec3 side = forward.cross(Math.abs(forward.y) < 0.99D
                        ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D)).normalize();
                Vec3 up = forward.cross(side);
                // Positions are made relative to the camera to match the pose matrix used for
                // drawing.
                Vec3 origin = p.center().subtract(camera.position());
                // Age runs from 0 to 1 over LIFE ticks; for example, 4 ticks gives 0.5.
                float age = (now - burst.tick + partialTick) / LIFE;
                // Ease-out expansion: age 0 gives 0.15, and age 0.5 gives 0.15 + 0.85 * 0.75 ≈
                // 0.79.
                float expand = 0.15F + 0.85F * (1.0F - (1.0F - age) * (1.0F - age));
                for (int shell = 0; shell < 3; shell++) {
                    BufferBuilder b = SyneNorGeometry.begin(PrimitiveTopology.TRIANGLE_STRIP,
                            DefaultVertexFormat.POSITION_COLOR);
                    // There are 65 columns with an angle step of π/32, so i = 64 lands back at 2π
                    // and closes the band.
                    for (int i = 0; i <= 64; i++) {
                        float angle = (float) Math.PI * i / 32.0F;
                        // Each column emits an inner row and an outer row 0.12 further out, and
                        // the strip alternates between them to form a band.
                        for (int level = 0; level < 2; level++) {
                            float t = 0.25F + shell * 0.3F + level * 0.12F;
                            Vec3 cone = conePoint(t, angle, expand, p.level());
                            Vec3 world3 = origin.add(side.scale(cone.x)).add(up.scale(cone.y))
                                    .add(forward.scale(cone.z));
                            // Alpha falls with (1 - age)², and the outer row gets only 15%, which
                            // softens the edge: at age 0 the rows are 170 and 25.
                            int a = (int) (170.0F * (1.0F - age) * (1.0F - age)
                                    * (level == 0 ? 1.0D : 0.15D));
                            b.addVertex(pose, (float) world3.x, (float) world3.y, (float) world3.z)
                                    .setColor(220, 240, 255, a);
                        }
                    }
                    SyneNorGeometry.draw(b.buildOrThrow());
                }
            }
        } finally {
            // The finally block restores depth writes, culling and blending even if drawing
            // throws.
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }
}
