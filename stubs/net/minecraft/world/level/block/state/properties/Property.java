/* Stand-in for Minecraft's block state Property (cannot be had here): a named property and the values it can take, the first being the default. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public record Property<T extends Comparable<T>>(String name, List<T> values) {
    public static <E extends Enum<E>> Property<E> of(String name, Class<E> type) { return new Property<>(name, List.of(type.getEnumConstants())); }
    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }
}
