/* Stand-in for Minecraft's PlayerList (cannot be had here): the players connected to the server, with their op levels, and each player's advancements (read from the world folder the first time they are asked for). */
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> opLevels = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getScoreboardName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public void add(ServerPlayer p) { players.add(p); }
    public void remove(ServerPlayer p) { players.remove(p); }
    public void op(ServerPlayer p, int level) { opLevels.put(p.getUUID(), level); }
    public int getOpLevel(ServerPlayer p) { return opLevels.getOrDefault(p.getUUID(), 0); }
    public PlayerAdvancements getPlayerAdvancements(ServerPlayer p) {
        return advancements.computeIfAbsent(p.getUUID(), id -> new PlayerAdvancements(
                p.level().getServer().getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json")));
    }
}
