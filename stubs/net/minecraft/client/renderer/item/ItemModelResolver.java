/* Stand-in for Minecraft's ItemModelResolver (cannot be had here): sets up an item stack's render state from the item model of its item (by the item's id), for a display context. */
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    private final ModelManager modelManager;

    public ItemModelResolver(ModelManager modelManager) { this.modelManager = modelManager; }

    /** Clears the state, then lets the item's model fill it; an empty stack leaves it empty. */
    public void update(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext, ClientLevel level,
                       ItemOwner owner, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) return;
        modelManager.getItemModel(id).update(state, stack, this, displayContext, level, owner, seed);
    }
}
