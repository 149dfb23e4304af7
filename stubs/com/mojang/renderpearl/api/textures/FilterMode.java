/* Stand-in for Mojang's renderpearl FilterMode (not served by any registry): texel filtering of a sampler. */
package com.mojang.renderpearl.api.textures;

public enum FilterMode { NEAREST, LINEAR }
