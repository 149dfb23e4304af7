/* Stand-in for Mojang's renderpearl DepthStencilState (cannot be had here): depth test and depth writes of a pipeline. */
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {}
