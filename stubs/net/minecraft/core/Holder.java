/* Stand-in for Minecraft's Holder (cannot be had here): a value, optionally with the registry key it is known by. */
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return () -> value; }

    /** A holder for a registered value, which knows its key. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        public boolean is(ResourceKey<T> k) { return key == k; }
    }
}
