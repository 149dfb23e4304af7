/* Stand-in for Fabric API's ServerLevelEvents (cannot be had here): a level loaded on the server; the host fires it. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerLevelEvents {
    private ServerLevelEvents() {}

    public static final Event<Load> LOAD = new Event<>(ls -> (server, level) -> { for (Load l : ls) l.onLevelLoad(server, level); });

    public interface Load { void onLevelLoad(MinecraftServer server, ServerLevel level); }
}
