/* Stand-in for Minecraft's ItemModels (cannot be had here): the item model types: the codec for each "type" id an item definition may name. */
package net.minecraft.client.renderer.item;

import com.mojang.serialization.MapCodec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public final class ItemModels {
    private ItemModels() {}

    public static final Map<Identifier, MapCodec<? extends ItemModel.Unbaked>> ID_MAPPER = new HashMap<>();
}
