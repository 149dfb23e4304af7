/* Stand-in for Mojang's renderpearl ColorTargetState (cannot be had here): blending, texel format and colour write mask of a pipeline's colour output. */
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.textures.TextureFormat;
import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blendFunction, TextureFormat format, int writeMask) {
    /** No blending, RGBA8, all four channels written. */
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), TextureFormat.RGBA8, 0b1111);
}
