/*
 * Keeps the wand's server balance config in step with connected clients and decides who may edit
 * it. Every sync payload carries the serialized server config and whether that recipient may edit
 * it, as computed by canEditServerConfig. An incoming client update is checked for permission
 * again before it is parsed. An accepted update replaces SyneNorConfig.SERVER and saves it. Held
 * wands in every level are then re-stamped and the new config is broadcast to all players.
 */
package net.synenor.config;

import net.synenor.item.WandSkillLock;
import net.synenor.network.ServerConfigSyncPayload;
import net.synenor.network.ServerConfigUpdatePayload;
import net.synenor.platform.Services;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class SyneNorConfigSync {
    private SyneNorConfigSync() {
    }

    /**
     * Can this player edit the wand's <b>server</b> config (balance)?
     */
    public static boolean canEditServerConfig(ServerPlayer player) {
        // A null player is never allowed to edit.
        if (player == null) return false;
        MinecraftServer server = player.level().getServer();
        // Single-player is admin only if the world is NOT opened to LAN ("published").
        if (server != null && server.isSingleplayer() && !server.isPublished()) return true;
        // A published LAN host is the server owner.
        if (server != null && server.isSingleplayerOwner(player.nameAndId())) return true;
        // Otherwise only operators at owner permission level.
        return Commands.hasPermission(Commands.LEVEL_OWNERS).test(player.createCommandSourceStack());
    }

    /**
     * Push the current server config + this player's permission to the player.
     */
    public static void sendToPlayer(ServerPlayer player) {
        if (player == null) return;
        Services.NETWORK.sendToPlayer(player, new ServerConfigSyncPayload(canEditServerConfig(player), SyneNorConfig.serializeServerForSync()));
    }

    /**
     * Push the authoritative server config to every connected player.
     */
    public static void broadcastAll(MinecraftServer server) {
        if (server == null) return;
        // Re-stamp held wands in every level before re-syncing the config.
        for (ServerLevel level : server.getAllLevels()) WandSkillLock.stampHeld(level);
        // Serialized once, outside the loop, because the JSON is the same for every player and
        // only the edit flag differs.
        String json = SyneNorConfig.serializeServerForSync();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Services.NETWORK.sendToPlayer(p, new ServerConfigSyncPayload(canEditServerConfig(p), json));
        }
    }

    /**
     * Apply a client-submitted server config, gated on permission (re-checked server-side).
     * Returns whether the change was persisted; on success the new config is broadcast to all players.
     */
    public static boolean handleClientUpdate(ServerPlayer player, ServerConfigUpdatePayload payload) {
        if (player == null || payload == null) return false;
        // A rejected sender gets the current config back, so a client that changed values locally
        // is reset to the server's state.
        if (!canEditServerConfig(player)) {
            // Unauthorized attempt: re-send the real state to the client.
            sendToPlayer(player);
            return false;
        }
        SyneNorConfig.Server parsed = SyneNorConfig.parseServerFromSync(payload.json());
        // Unparseable JSON leaves the current config in place, and nothing is sent back to the
        // client.
        if (parsed == null) return false;
        // Assigned before saving and broadcasting, so both of them use the new values.
        SyneNorConfig.SERVER = parsed;
        SyneNorConfig.saveServer();
        broadcastAll(player.level().getServer());
        return true;
    }
}
