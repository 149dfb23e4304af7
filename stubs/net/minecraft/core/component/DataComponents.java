/* Stand-in for Minecraft's DataComponents (cannot be had here): the component kinds SyneNor reads and writes. */
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");
}
