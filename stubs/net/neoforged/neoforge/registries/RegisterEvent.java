/* Stand-in for NeoForge's RegisterEvent (cannot be had here): posted on the mod bus once per registry, when its entries may be added. */
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) { this.registry = registry; }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registry.key(); }
    public Registry<?> getRegistry() { return registry; }
}
