/* Stand-in for Minecraft's MinecraftServer (cannot be had here): holds the levels, the players, the advancements, the tick count and the world folder. */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Path worldPath;
    private final boolean singleplayer;
    private ServerPlayer.NameAndId singleplayerOwner;
    private boolean published;
    private int tickCount;
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** A server with a flat overworld, saving under worldPath; a dedicated one when singleplayer is false. */
    public MinecraftServer(Path worldPath, boolean singleplayer) {
        this.worldPath = worldPath;
        this.singleplayer = singleplayer;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER));
        levels.put(Level.END, new ServerLevel(this, Level.END, DimensionType.END));
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public int getTickCount() { return tickCount; }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }
    public boolean isSingleplayer() { return singleplayer; }
    public boolean isSingleplayerOwner(ServerPlayer.NameAndId player) { return singleplayer && player.equals(singleplayerOwner); }
    public boolean isPublished() { return published; }

    /** Queues a task for the server thread; runTasks runs the queue. */
    public void execute(Runnable task) { tasks.add(task); }
    public void runTasks() {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    }

    /** One server tick: counts it and ticks every level, handing each to afterLevel once it has ticked. */
    public void tickLevels(java.util.function.Consumer<ServerLevel> afterLevel) {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
            afterLevel.accept(level);
        }
    }
}
