/* Stand-in for Mojang's renderpearl BlendFunction (cannot be had here): source and destination factors. */
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(BlendFactor source, BlendFactor destination) {
    /** src * alpha + dst * (1 - alpha). */
    public static final BlendFunction TRANSLUCENT = new BlendFunction(BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA);
}
