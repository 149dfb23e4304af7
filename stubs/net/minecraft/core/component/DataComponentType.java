/* Stand-in for Minecraft's DataComponentType (not served by any registry): the key of one kind of data an item stack can carry. */
package net.minecraft.core.component;

public record DataComponentType<T>(String name) {
    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }
}
