/* Stand-in for Minecraft's player Inventory (cannot be had here): 36 slots, the first nine a hotbar with one selected. */
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    /** The selected hotbar slot, 0 to 8. */
    public int selected;

    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { selected = slot; }
    public ItemStack getSelectedItem() { return items.get(selected); }
    public ItemStack getItem(int slot) { return items.get(slot); }
    public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }
    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }
}
