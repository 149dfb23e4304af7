/* Stand-in for Fabric API's ServerPlayConnectionEvents (cannot be had here): a player's play connection is ready, or has closed; the host fires them. */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Join> JOIN = new Event<>(ls -> (handler, sender, server) -> { for (Join l : ls) l.onPlayReady(handler, sender, server); });
    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (handler, server) -> { for (Disconnect l : ls) l.onPlayDisconnect(handler, server); });

    public interface Join { void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server); }
    public interface Disconnect { void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server); }
}
