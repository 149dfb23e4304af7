/* Stand-in for Minecraft's NBT Tag (not served by any registry): a value in a saved tag tree. */
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
