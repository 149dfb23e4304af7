/* Stand-in for Fabric API's ServerTickEvents (cannot be had here): the start of each server tick and the end of each level's tick; the host fires them. */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerTickEvents {
    private ServerTickEvents() {}

    public static final Event<StartTick> START_SERVER_TICK = new Event<>(ls -> server -> { for (StartTick l : ls) l.onStartTick(server); });
    public static final Event<EndLevelTick> END_LEVEL_TICK = new Event<>(ls -> level -> { for (EndLevelTick l : ls) l.onEndTick(level); });

    public interface StartTick { void onStartTick(MinecraftServer server); }
    public interface EndLevelTick { void onEndTick(ServerLevel level); }
}
