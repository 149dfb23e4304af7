/* Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (cannot be had here): collects the items added to one creative tab. */
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> added = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) { this.tabKey = tabKey; }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }
    /**
     * A stack added twice is simply listed twice, while the game's tab builder throws on a
     * duplicate.
     */
    public void accept(ItemLike item) { added.add(new ItemStack(item)); }
    public List<ItemStack> added() { return added; }
}
