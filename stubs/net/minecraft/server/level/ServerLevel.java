/* Stand-in for Minecraft's ServerLevel (cannot be had here): the server's copy of a dimension, with its saved data, damage sources and particle sending; its water flows every fifth tick. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraft.world.ticks.LevelTicks;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Set<Long> forcedChunks = new HashSet<>();
    private final LevelTicks blockTicks = new LevelTicks();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server == null ? null
                : server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).resolve("dimensions")
                        .resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath()).resolve("data"));
    }

    @Override public MinecraftServer getServer() { return server; }

    /** One game tick; every fifth, each water block flows a step. */
    @Override public void tick() {
        super.tick();
        if (getGameTime() % 5 != 0) return;
        for (long p : waterPositions()) FlowingFluid.WATER.flow(this, BlockPos.of(p), getFluidState(BlockPos.of(p)));
    }
    public LevelTicks getBlockTicks() { return blockTicks; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public RegistryAccess registryAccess() { return RegistryAccess.SERVER; }
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    /** Sends particles to the players near the point: counted, nothing is drawn; a count of 0 is one particle moving along (dx, dy, dz). Returns how many were sent. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        effectCounts.merge("particle:" + particle.getType(), Math.max(count, 1), Integer::sum);
        return Math.max(count, 1);
    }
    /** Keeps a chunk loaded, or lets it go; returns whether that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }
}
