/* Stand-in for Mojang's renderpearl texture format (not served by any registry): the texel format of a colour target. */
package com.mojang.renderpearl.api.textures;

public enum TextureFormat { RGBA8 }
