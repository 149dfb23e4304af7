/* Part of the NBT stand-in (cannot be had here): a tag that holds one plain value (number, boolean or string). */
package net.minecraft.nbt;

public record ValueTag(Object value) implements Tag {
    @Override public Tag copy() { return this; }
    @Override public String toString() { return value instanceof String s ? '"' + s + '"' : String.valueOf(value); }
}
