/*
 * Pairs a dimension key with a block position, storing the position in immutable form.
 */
package net.synenor.spatial;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionPos(ResourceKey<Level> worldKey, BlockPos pos) {
    public DimensionPos {
        // A mutable position could otherwise change later, altering this record's equality and
        // hash.
        pos = pos.immutable();
    }
}
