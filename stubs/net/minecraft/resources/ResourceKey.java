/* Stand-in for Minecraft's ResourceKey (cannot be had here): a registry name and an identifier, interned. */
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    /**
     * The registry name is kept but has no getter here, where Minecraft's ResourceKey returns it
     * from registry().
     */
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) { this.registry = registry; this.identifier = identifier; }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends net.minecraft.core.Registry<T>> registry, Identifier id) {
        Identifier reg = registry.identifier;
        return (ResourceKey<T>) INTERNED.computeIfAbsent(reg + "/" + id, k -> new ResourceKey<>(reg, id));
    }
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<net.minecraft.core.Registry<T>> createRegistryKey(Identifier id) {
        Identifier root = Identifier.withDefaultNamespace("root");
        return (ResourceKey<net.minecraft.core.Registry<T>>) INTERNED.computeIfAbsent(root + "/" + id, k -> new ResourceKey<>(root, id));
    }
    public Identifier identifier() { return identifier; }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
