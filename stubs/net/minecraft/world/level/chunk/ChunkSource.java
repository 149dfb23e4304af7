/* Stand-in for Minecraft's ChunkSource (cannot be had here): in the flat stand-in world every chunk is loaded. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return new LevelChunk(level, chunkX, chunkZ); }
}
