/* Stand-in for Mojang's renderpearl RenderPipeline (cannot be had here): the shaders, bindings, vertex format and fixed state of a draw. */
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import net.minecraft.resources.Identifier;

/**
 * A pipeline is assembled through Builder, whose setters return the same builder. Fields left
 * unset keep their defaults: triangles, culling on, no blending, and a greater-or-equal depth test
 * with depth writes. withVertexBinding accepts only slot 0, and build throws unless a location,
 * both shaders and a vertex format were set.
 */
public record RenderPipeline(Identifier location, String vertexShader, String fragmentShader, BindGroupLayout bindGroupLayout,
                             VertexFormat vertexFormat, PrimitiveTopology topology, boolean cull,
                             ColorTargetState colorTargetState, DepthStencilState depthStencilState) {
    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Identifier location;
        private String vertexShader, fragmentShader;
        private BindGroupLayout bindGroupLayout = BindGroupLayout.builder().build();
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true);

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(String shader) { this.vertexShader = shader; return this; }
        public Builder withFragmentShader(String shader) { this.fragmentShader = shader; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { this.bindGroupLayout = layout; return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) {
            if (slot != 0) throw new IllegalArgumentException("one vertex binding, at slot 0");
            this.vertexFormat = format;
            return this;
        }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.colorTargetState = state; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depthStencilState = state; return this; }

        public RenderPipeline build() {
            if (location == null || vertexShader == null || fragmentShader == null || vertexFormat == null)
                throw new IllegalStateException("a pipeline needs a location, both shaders and a vertex format");
            return new RenderPipeline(location, vertexShader, fragmentShader, bindGroupLayout, vertexFormat, topology,
                    cull, colorTargetState, depthStencilState);
        }
    }
}
