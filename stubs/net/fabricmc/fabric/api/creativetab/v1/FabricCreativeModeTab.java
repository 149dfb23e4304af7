/* Stand-in for Fabric API's FabricCreativeModeTab (cannot be had here): gives a mod the builder of a creative tab. */
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

public final class FabricCreativeModeTab {
    private FabricCreativeModeTab() {}

    public static CreativeModeTab.Builder builder() { return CreativeModeTab.builder(); }
}
