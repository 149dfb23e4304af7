/* Stand-in for Mojang's renderpearl PrimitiveTopology (not served by any registry): how vertices form primitives. */
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology { QUADS, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN }
