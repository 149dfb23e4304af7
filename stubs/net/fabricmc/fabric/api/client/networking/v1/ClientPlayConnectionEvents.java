/* Stand-in for Fabric API's ClientPlayConnectionEvents (cannot be had here): the client's play connection has closed; the host fires it. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (handler, client) -> { for (Disconnect l : ls) l.onPlayDisconnect(handler, client); });

    public interface Disconnect { void onPlayDisconnect(ClientPacketListener handler, Minecraft client); }
}
