/* Stand-in for Minecraft's FontDescription (cannot be had here): which font a text is drawn with. */
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    /** A font loaded from a resource. */
    record Resource(Identifier id) implements FontDescription {}
}
