/* Stand-in for Minecraft's DataComponentType (cannot be had here): the key of one kind of data an item stack can carry. */
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }
}
