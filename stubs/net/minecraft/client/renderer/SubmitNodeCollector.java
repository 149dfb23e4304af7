/*
 * Stand-in for Minecraft's SubmitNodeCollector (cannot be had here): where renderers hand
 * in geometry for the frame. Each submission is taken at once: its vertices are written into a
 * consumer that only counts them, and the submission is counted on the device as one draw call of
 * that many vertices (DeviceCounters). Nothing is drawn.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.DeviceCounters;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    public SubmitNodeCollector() {}

    /** Geometry written by the renderer with the pose at the time of the submission. */
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        CountingConsumer consumer = new CountingConsumer();
        renderer.render(poseStack.last(), consumer);
        if (consumer.vertices > 0) DeviceCounters.countDraw(consumer.vertices);
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** Takes vertices and keeps only their number. */
    private static final class CountingConsumer implements VertexConsumer {
        private long vertices;

        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
