/* Stand-in for Minecraft's NBT Tag (cannot be had here): a value in a saved tag tree. */
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
