/* Stand-in for Minecraft's BlockModelRenderState (cannot be had here): a block model as set up for drawing: its quads with their tint colours; submit draws them as one piece of geometry with the block atlas. */
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;

public class BlockModelRenderState {
    private final List<TintedQuad> quads = new ArrayList<>();

    public BlockModelRenderState() {}

    void clear() { quads.clear(); }

    void add(BakedQuad quad, int color) { quads.add(new TintedQuad(quad, color)); }

    /** Vertices carry the tint, the light and overlay given, and the face normal, all posed by the stack. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords, int outlineColor) {
        if (quads.isEmpty()) return;
        List<TintedQuad> copy = List.copyOf(quads);
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS), (pose, consumer) -> {
            for (TintedQuad t : copy) {
                Direction side = t.quad.direction();
                for (int i = 0; i < 4; i++) {
                    Vector3fc p = t.quad.position(i);
                    long uv = t.quad.packedUV(i);
                    consumer.addVertex(pose.pose(), p.x(), p.y(), p.z())
                            .setColor(t.color >> 16 & 0xFF, t.color >> 8 & 0xFF, t.color & 0xFF, 255)
                            .setUv(UVPair.unpackU(uv), UVPair.unpackV(uv))
                            .setOverlay(overlayCoords)
                            .setLight(lightCoords)
                            .setNormal(pose, side.getStepX(), side.getStepY(), side.getStepZ());
                }
            }
        });
    }

    private record TintedQuad(BakedQuad quad, int color) {}
}
