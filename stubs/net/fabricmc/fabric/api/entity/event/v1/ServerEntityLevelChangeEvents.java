/* Stand-in for Fabric API's ServerEntityLevelChangeEvents (cannot be had here): a player has moved from one level to another; the host fires it. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ServerEntityLevelChangeEvents {
    private ServerEntityLevelChangeEvents() {}

    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL = new Event<>(ls -> (player, origin, destination) -> {
        for (AfterPlayerChange l : ls) l.afterChangeLevel(player, origin, destination);
    });

    public interface AfterPlayerChange { void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination); }
}
