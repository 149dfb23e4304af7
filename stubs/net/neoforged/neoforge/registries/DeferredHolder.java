/* Stand-in for NeoForge's DeferredHolder (cannot be had here): a registry entry that exists once its registry has been filled. */
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final Identifier id;
    private T value;

    DeferredHolder(Identifier id) { this.id = id; }

    void bind(T v) { value = v; }
    public Identifier getId() { return id; }
    @Override public T get() {
        if (value == null) throw new IllegalStateException("Registry entry " + id + " is not registered yet");
        return value;
    }
}
