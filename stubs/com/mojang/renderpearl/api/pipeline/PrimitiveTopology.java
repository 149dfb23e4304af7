/* Stand-in for Mojang's renderpearl PrimitiveTopology (cannot be had here): how vertices form primitives. */
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { QUADS, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN }
