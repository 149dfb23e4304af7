/* Stand-in for Mojang's renderpearl texture format (cannot be had here): the texel format of a colour target. */
package com.mojang.renderpearl.api.textures;

public enum TextureFormat { RGBA8 }
