/*
 * Stand-in for Minecraft's ModelManager (cannot be had here): the baked models. Block
 * state models come from the BlockStateModelSet. An item's model is read on first use from its
 * item definition, assets/<namespace>/items/<path>.json on the class path: the "model" object's
 * "type" names a codec in ItemModels.ID_MAPPER, which decodes the object; the result is resolved
 * and baked with no extra transform. An item without a definition, or whose type is not
 * registered, gets a model that adds no layers (it draws nothing).
 */
package net.minecraft.client.resources.model;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import org.joml.Matrix4f;

public class ModelManager {
    private static final ItemModel EMPTY = (state, stack, resolver, displayContext, level, owner, seed) -> state.clear();

    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();
    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();

    public ModelManager() {}

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModels; }

    /** The model of the item with this id. */
    public ItemModel getItemModel(Identifier itemId) { return itemModels.computeIfAbsent(itemId, ModelManager::loadItemModel); }

    private static ItemModel loadItemModel(Identifier itemId) {
        Identifier file = itemId.withPath("items/" + itemId.getPath() + ".json");
        var resources = Minecraft.getInstance().getResourceManager();
        if (resources.getResource(file).isEmpty()) return EMPTY;
        Tag root;
        try (BufferedReader reader = resources.openAsReader(file)) {
            root = JsonOps.INSTANCE.toTag(JsonParser.parseReader(reader));
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read item definition " + file, e);
        }
        if (!(root instanceof CompoundTag definition)) throw new IllegalArgumentException("Item definition " + file + " is not an object");
        CompoundTag model = definition.getCompoundOrEmpty("model");
        Identifier type = Identifier.parse(model.getString("type")
                .orElseThrow(() -> new IllegalArgumentException("Item definition " + file + " has no model type")));
        var codec = ItemModels.ID_MAPPER.get(type);
        if (codec == null) return EMPTY;
        ItemModel.Unbaked unbaked = codec.decode(model);
        unbaked.resolveDependencies(new ResolvableModel.Resolver() {});
        return unbaked.bake(new ItemModel.BakingContext(), new Matrix4f());
    }
}
