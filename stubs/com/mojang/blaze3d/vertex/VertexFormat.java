/* Stand-in for Mojang's blaze3d VertexFormat (cannot be had here): only its draw mode, which names the primitive topology. */
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

public final class VertexFormat {
    private VertexFormat() {}

    public enum Mode {
        QUADS(PrimitiveTopology.QUADS);

        final PrimitiveTopology topology;

        Mode(PrimitiveTopology topology) { this.topology = topology; }
    }
}
