/* Stand-in for Fabric API's ServerPlayerEvents (cannot be had here): a player has been recreated (respawn, or return from the End when alive is true); the host fires it. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
    private ServerPlayerEvents() {}

    public static final Event<AfterRespawn> AFTER_RESPAWN = new Event<>(ls -> (oldPlayer, newPlayer, alive) -> {
        for (AfterRespawn l : ls) l.afterRespawn(oldPlayer, newPlayer, alive);
    });

    public interface AfterRespawn { void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive); }
}
