/* Stand-in for NeoForge's RegisterClientExtensionsEvent (cannot be had here): collects the client extensions of items. */
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    public static final Map<Item, IClientItemExtensions> ITEMS = new HashMap<>();

    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) ITEMS.put(item, extensions);
    }
}
