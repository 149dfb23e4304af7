/* Stand-in for Fabric API's ClientPlayNetworking (not served by any registry): the client's side of the play connection; sending reaches the server as the local player, whom the host sets. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static ServerPlayer connectedAs;

    private ClientPlayNetworking() {}

    public static void send(CustomPacketPayload payload) {
        if (connectedAs == null) throw new IllegalStateException("Cannot send " + payload.type().id() + ": not connected to a server");
        ServerPlayNetworking.receive(connectedAs, payload);
    }

    /** For the host: the server-side player this client is connected as, or null when disconnected. */
    public static void setConnection(ServerPlayer player) { connectedAs = player; }
}
