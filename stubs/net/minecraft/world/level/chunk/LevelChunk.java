/* Stand-in for Minecraft's LevelChunk (cannot be had here): a 16x16 column of the level, read through the level. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final int chunkX, chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    /** The height of the column at local x, z (0 to 15) inside this chunk. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        return level.getHeight(type, (chunkX << 4) + (localX & 15), (chunkZ << 4) + (localZ & 15)) - 1;
    }
}
