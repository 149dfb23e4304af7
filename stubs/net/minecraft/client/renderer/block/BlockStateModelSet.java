/*
 * Stand-in for Minecraft's set of block state models, as ModelManager.getBlockStateModelSet gives
 * it (cannot be had here): the model of each block state, baked on first use. A state with a MODEL render shape is a full
 * cube of one part with a quad on each face, textured with the block's sprite
 * (<namespace>:block/<path>) from the block atlas; the grass block's top has tint index 0. Other
 * states (air, fluids) have no parts.
 */
package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModel get(BlockState state) { return models.computeIfAbsent(state, BlockStateModelSet::bake); }

    private static BlockStateModel bake(BlockState state) {
        if (state.getRenderShape() != RenderShape.MODEL) return (random, output) -> {};
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Identifier spriteId = id == null ? Identifier.withDefaultNamespace("missingno") : id.withPath("block/" + id.getPath());
        TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(spriteId);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) {
            int tint = state.is(Blocks.GRASS_BLOCK) && side == Direction.UP ? 0 : -1;
            faces.put(side, List.of(face(side, sprite, tint)));
        }
        BlockStateModelPart part = side -> side == null ? List.of() : faces.get(side);
        return (random, output) -> output.add(part);
    }

    /** The face of the unit cube on that side, corners going round it, the sprite stretched over it. */
    private static BakedQuad face(Direction side, TextureAtlasSprite sprite, int tintIndex) {
        int[] step = {side.getStepX(), side.getStepY(), side.getStepZ()};
        int axis = step[0] != 0 ? 0 : step[1] != 0 ? 1 : 2;
        int b = (axis + 1) % 3, c = (axis + 2) % 3;
        int[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        Vector3fc[] positions = new Vector3fc[4];
        long[] uvs = new long[4];
        for (int i = 0; i < 4; i++) {
            float[] p = new float[3];
            p[axis] = step[axis] > 0 ? 1 : 0;
            p[b] = corners[i][0];
            p[c] = corners[i][1];
            positions[i] = new Vector3f(p[0], p[1], p[2]);
            uvs[i] = UVPair.pack(corners[i][0] == 0 ? sprite.getU0() : sprite.getU1(), corners[i][1] == 0 ? sprite.getV0() : sprite.getV1());
        }
        return new BakedQuad(positions, uvs, side, new BakedQuad.MaterialInfo(tintIndex));
    }
}
