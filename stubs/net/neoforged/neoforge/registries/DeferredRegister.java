/* Stand-in for NeoForge's DeferredRegister (cannot be had here): entries of one registry, made and registered when their RegisterEvent is posted on the mod bus. */
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T, ?>> entries = new ArrayList<>();

    private record Entry<T, I extends T>(DeferredHolder<T, I> holder, Supplier<? extends I> factory) {}

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) { return new DeferredRegister<>(key, namespace); }
    public static Items createItems(String namespace) { return new Items(namespace); }

    /**
     * Unlike NeoForge's DeferredRegister, which throws on a duplicate name or on a call made after
     * RegisterEvent has fired, this stub adds every entry unchecked.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(Identifier.fromNamespaceAndPath(namespace, name));
        entries.add(new Entry<>(holder, factory));
        return holder;
    }

    /** Listens on the mod bus for this registry's RegisterEvent. */
    public void register(IEventBus modBus) {
        // NeoForge throws when a register is attached to a second bus; this stub allows repeated
        // calls.
        modBus.addListener(RegisterEvent.class, this::onRegister);
    }

    @SuppressWarnings("unchecked")
    private void onRegister(RegisterEvent event) {
        if ((Object) event.getRegistryKey() != registryKey) return;
        Registry<T> registry = (Registry<T>) event.getRegistry();
        for (Entry<T, ?> e : entries) bind(registry, e);
    }

    private static <T, I extends T> void bind(Registry<T> registry, Entry<T, I> e) {
        I value = e.factory().get();
        Registry.register(registry, e.holder().getId(), value);
        e.holder().bind(value);
    }

    /** A register of items, whose entries are DeferredItems. */
    public static class Items extends DeferredRegister<Item> {
        Items(String namespace) { super(Registries.ITEM, namespace); }

        @Override public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            DeferredItem<I> holder = new DeferredItem<>(Identifier.fromNamespaceAndPath(namespaceOf(), name));
            addEntry(holder, factory);
            return holder;
        }
    }

    String namespaceOf() { return namespace; }
    <I extends T> void addEntry(DeferredHolder<T, I> holder, Supplier<? extends I> factory) { entries.add(new Entry<>(holder, factory)); }
}
