/* Stand-in for Fabric API's CreativeModeTabEvents (cannot be had here): one event per creative tab key, fired when the tab's item list is built so mods can add entries. */
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabEvents {
    private static final Map<ResourceKey<CreativeModeTab>, Event<ModifyOutput>> EVENTS = new HashMap<>();

    private CreativeModeTabEvents() {}

    /** The event of that tab, the same one on every call. */
    public static Event<ModifyOutput> modifyOutputEvent(ResourceKey<CreativeModeTab> tab) {
        return EVENTS.computeIfAbsent(tab, k -> new Event<>(ls -> entries -> { for (ModifyOutput l : ls) l.modifyOutput(entries); }));
    }

    public interface ModifyOutput { void modifyOutput(CreativeModeTab.Output entries); }
}
