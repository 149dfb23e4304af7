/* Stand-in for Minecraft's PostChain (cannot be had here): a loaded post-processing graph; load makes one PostPass per pass of the config with a device buffer per uniform block, sized by std140 layout from the field types, and process draws the passes in order. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public class PostChain implements AutoCloseable {
    public static final Identifier MAIN_TARGET_ID = Identifier.withDefaultNamespace("main");

    private final List<PostPass> passes;
    private final GpuBufferSlice projection;

    private PostChain(List<PostPass> passes, GpuBufferSlice projection) {
        this.passes = passes;
        this.projection = projection;
    }

    public static PostChain load(PostChainConfig config, TextureManager textures, Set<Identifier> externalTargets, Identifier id,
                                 Projection projection, ProjectionMatrixBuffer projectionBuffer) {
        List<PostPass> passes = new ArrayList<>();
        for (int i = 0; i < config.passes().size(); i++) {
            String name = id + "/" + i;
            Map<String, GpuBuffer> buffers = new HashMap<>();
            for (Map.Entry<String, List<PostChainConfig.Uniform>> block : config.passes().get(i).uniforms().entrySet()) {
                buffers.put(block.getKey(), RenderSystem.getDevice().createBuffer(
                        () -> name + " " + block.getKey(), 0, std140Size(block.getValue())));
            }
            passes.add(new PostPass(name, buffers));
        }
        return new PostChain(passes, projectionBuffer.getBuffer(projection.matrix()));
    }

    /** Bytes of a std140 block: float 4, vec2 8 (aligned 8), vec3 12 and matrix4x4 64 (aligned 16), rounded up to 16. */
    private static long std140Size(List<PostChainConfig.Uniform> fields) {
        long size = 0;
        for (PostChainConfig.Uniform field : fields) {
            int[] alignAndBytes = switch (field.type()) {
                case "float" -> new int[]{4, 4};
                case "vec2" -> new int[]{8, 8};
                case "vec3" -> new int[]{16, 12};
                case "matrix4x4" -> new int[]{16, 64};
                default -> throw new IllegalArgumentException("unknown uniform type " + field.type() + " of " + field.name());
            };
            size = (size + alignAndBytes[0] - 1) / alignAndBytes[0] * alignAndBytes[0] + alignAndBytes[1];
        }
        return (size + 15) / 16 * 16;
    }

    public void process(RenderTarget target, CrossFrameResourcePool pool) {
        projection.buffer().checkOpen();
        for (PostPass pass : passes) pass.draw();
    }

    @Override public void close() { passes.forEach(PostPass::close); }
}
