/* Stand-in for Mojang's renderpearl BlendFactor (cannot be had here): a factor of a blend equation. */
package com.mojang.renderpearl.api.pipeline;

public enum BlendFactor { ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, ONE_MINUS_DST_COLOR }
