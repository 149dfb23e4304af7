/* Stand-in for Mojang's renderpearl DepthStencilState (not served by any registry): depth test and depth writes of a pipeline. */
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {}
