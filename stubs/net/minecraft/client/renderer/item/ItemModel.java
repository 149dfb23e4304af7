/* Stand-in for Minecraft's ItemModel (cannot be had here): a baked item model; update adds the layers an item stack is drawn with to its render state. Unbaked is the form read from an item definition, baked with a transform. */
package net.minecraft.client.renderer.item;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4fc;

public interface ItemModel {
    void update(ItemStackRenderState state, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext displayContext,
                ClientLevel level, ItemOwner owner, int seed);

    interface Unbaked extends ResolvableModel {
        /** The codec it was read with, registered in ItemModels.ID_MAPPER under its type id. */
        MapCodec<? extends Unbaked> type();

        ItemModel bake(BakingContext context, Matrix4fc transform);
    }

    /** What baking may draw on; the stand-in's models need nothing from it. */
    record BakingContext() {}
}
