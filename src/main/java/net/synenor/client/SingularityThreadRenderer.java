/*
 * Draws glowing pulses that run along block-display beams whose entity ids the server announces in
 * SingularityThreadsPayload. receive records each id with the game time it arrived and an optional
 * recall duration, and render walks that record each frame. For every beam still alive and nearby,
 * render builds two pulses, each made of a wide faint quad and a narrow bright quad, in one
 * additive, depth-tested batch without depth writes. Both entry points clear the record whenever
 * the client's level object changes, so ids from an old level are never looked up in a new one.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.HashMap;
import java.util.Map;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.network.SingularityThreadsPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class SingularityThreadRenderer {
    /**
     * received is the level game time at arrival; a recallTicks of zero or less means the thread
     * is not recalling.
     */
    private record Thread(long received, int recallTicks) {}

    /**
     * Keyed by entity id; a repeated id overwrites the earlier entry and restarts its lifetime.
     */
    private static final Map<Integer, Thread> THREADS = new HashMap<>();
    private static ClientLevel world;

    public static void reset() {
        THREADS.clear();
        world = null;
    }

    /**
     * Every id in the payload gets the same arrival time and recall length. With no level loaded,
     * the record is only cleared.
     */
    public static void receive(SingularityThreadsPayload payload) {
        var current = Minecraft.getInstance().level;
        if (current != world) {
            reset();
            world = current;
        }
        if (current == null) {
            return;
        }
        for (var beamId : payload.beamIds()) {
            THREADS.put(beamId, new Thread(current.getGameTime(), payload.recallTicks()));
        }
    }

    /**
     * Gives a pulse's position along its beam, from 0 at the start to 1 at the end. A negative
     * recallProgress selects the looping mode.
     */
    public static float pulseFraction(float time, int seed, float recallProgress) {
        // A seed-derived phase in [0, 1) keeps beams out of step with each other; seed 1 gives
        // 31/101.
        var phase = Math.floorMod(seed * 31, 101) / 101F;
        if (recallProgress >= 0F) {
            // While recalling, the pulse moves from the end back to the start. With phase 0 and
            // progress 0.425, the result is 1 - 0.5 = 0.5, and it reaches 0 once progress passes
            // 0.85.
            return 1F - Math.clamp((recallProgress + phase * 0.12F) / 0.85F, 0F, 1F);
        }
        // The cycle repeats every 31.25 ticks. The fractional part is flipped so the pulse travels
        // toward the start; at time 10 with phase 0 it sits at 1 - 0.32 = 0.68.
        var cycle = time * 0.032F + phase;
        return 1F - (cycle - (float) Math.floor(cycle));
    }

    public static void render(PoseStack matrices, Camera cameraObj, float tickDelta) {
        var current = Minecraft.getInstance().level;
        if (current != world) {
            reset();
            world = current;
        }
        if (world == null || THREADS.isEmpty()) {
            return;
        }
        var now = world.getGameTime();
        // Threads expire shortly after their recall ends, or after a fixed lifetime without recall
        THREADS.values().removeIf(t -> now - t.received > (t.recallTicks > 0 ? t.recallTicks + 2 : 160));
        if (THREADS.isEmpty()) {
            return;
        }
        var delta = tickDelta;
        var camera = cameraObj.position();
        var matrix = matrices.last().pose();
        var buffer = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
        SyneNorGeometry.enableBlend();
        SyneNorGeometry.additiveBlend();
        SyneNorGeometry.enableDepthTest();
        SyneNorGeometry.depthMask(false);
        SyneNorGeometry.disableCull();
        SyneNorGeometry.colored();
        try {
            for (var entry : THREADS.entrySet()) {
                var entity = world.getEntity(entry.getKey());
                // Entities that are missing, not block displays, or more than 96 blocks from the
                // camera are skipped.
                if (!(entity instanceof Display.BlockDisplay beam) || beam.distanceToSqr(camera) > 9216D) {
                    continue;
                }
                var state = beam.renderState();
                if (state == null) {
                    continue;
                }
                // The unit cube's centre line from z=0 to z=1, after the interpolated display
                // transform, gives the beam's start and end relative to the entity.
                var transformation = state.transformation().get(beam.calculateInterpolationProgress(delta))
                        .getMatrix();
                var start = transformation.transformPosition(new Vector3f(0.5F, 0.5F, 0F));
                var end = transformation.transformPosition(new Vector3f(0.5F, 0.5F, 1F));
                // Positions are made relative to the camera, so head length below is the distance
                // from the eye.
                var origin = beam.getPosition(delta).subtract(camera).add(start.x, start.y, start.z);
                var direction = new Vec3(end.x - start.x, end.y - start.y, end.z - start.z);
                if (direction.lengthSqr() < 0.01D) {
                    continue;
                }
                // Crossing the beam with the view vector keeps the quad's width facing the camera.
                // When the camera looks straight along the beam, world up is used instead.
                var side = direction.cross(origin);
                if (side.lengthSqr() < 1.0E-5D) {
                    side = direction.cross(new Vec3(0D, 1D, 0D));
                }
                side = side.normalize();
                var thread = entry.getValue();
                // Recall progress includes the partial tick. For example, 30 ticks after arrival
                // with recallTicks 60 gives 0.5.
                var recall = thread.recallTicks > 0 ? (now - thread.received + delta) / thread.recallTicks : -1F;
                // Full brightness holds until the last quarter of the recall; at 0.9 the fade is
                // 0.4.
                var fade = recall >= 0F ? Math.clamp((1F - recall) * 4F, 0F, 1F) : 1F;
                for (var pulse = 0; pulse < 2; pulse++) {
                    // Game time is taken modulo 100000 so the float keeps its precision.
                    // Offsetting the seed by 47 separates the two pulses on one beam.
                    var fraction = pulseFraction(now % 100000L + delta, entry.getKey() + pulse * 47, recall);
                    var head = origin.add(direction.scale(fraction));
                    // Pulses within one block of the eye are dropped; between one and two blocks
                    // they fade linearly, so 1.5 blocks gives half alpha.
                    if (head.lengthSqr() < 1D) {
                        continue;
                    }
                    var threadFade = fade;
                    if (head.lengthSqr() < 4D) {
                        threadFade *= (float) Math.clamp((head.length() - 1D) / 1D, 0D, 1D);
                    }
                    // The tail spans at most 13% of the beam and at most 0.9 blocks; on a 10-block
                    // beam that is 0.09, i.e. 0.9 blocks.
                    var tailLength = Math.min(0.13D, 0.9D / direction.length());
                    var tail = origin.add(direction.scale(Math.min(1D, fraction + tailLength)));
                    for (var layer = 0; layer < 2; layer++) {
                        var width = side.scale(layer == 0 ? 0.026D : 0.006D);
                        // Layer 0 is the wide dim glow and layer 1 the thin bright core.
                        var alpha = (int) ((layer == 0 ? 65 : 210) * threadFade);
                        var corners = new Vec3[]{
                                head.subtract(width), head.add(width), tail.add(width), tail.subtract(width)
                        };
                        for (var v = 0; v < 4; v++) {
                            var point = corners[v];
                            // Only the two head corners carry alpha, so each quad fades out toward
                            // its tail.
                            buffer.addVertex(matrix, (float) point.x, (float) point.y, (float) point.z)
                                    .setColor(layer == 0 ? 95 : 210, 220, 255, v < 2 ? alpha : 0);
                        }
                    }
                }
            }
            var built = buffer.build();
            if (built != null) {
                SyneNorGeometry.draw(built);
            }
        } finally {
            // Render state is restored even if building or drawing throws.
            SyneNorGeometry.depthMask(true);
            SyneNorGeometry.enableCull();
            SyneNorGeometry.defaultBlendFunc();
            SyneNorGeometry.disableBlend();
        }
    }
}
