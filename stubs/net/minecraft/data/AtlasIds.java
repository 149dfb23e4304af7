/* Stand-in for Minecraft's AtlasIds (cannot be had here): the ids of the texture atlases the AtlasManager holds. */
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    private AtlasIds() {}

    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");
}
