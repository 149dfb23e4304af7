/* Stand-in for Mojang's renderpearl FilterMode (cannot be had here): texel filtering of a sampler. */
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
