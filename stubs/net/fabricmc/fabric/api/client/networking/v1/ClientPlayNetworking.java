/*
 * Stand-in for Fabric API's ClientPlayNetworking (cannot be had here): the client's side of
 * the play connection. Sending reaches the server as the local player, whom the host sets.
 * Receivers are kept per payload id; the host hands each payload the server sends to the attached
 * client to receive (ServerPlayNetworking.attachClient(player, ClientPlayNetworking::receive)).
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static ServerPlayer connectedAs;

    private ClientPlayNetworking() {}

    public static void send(CustomPacketPayload payload) {
        if (connectedAs == null) throw new IllegalStateException("Cannot send " + payload.type().id() + ": not connected to a server");
        ServerPlayNetworking.receive(connectedAs, payload);
    }

    /** Keeps the receiver of that id; false if the id already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** For the host: the server-side player this client is connected as, or null when disconnected. */
    public static void setConnection(ServerPlayer player) { connectedAs = player; }

    /** For the host: a payload from the server reaches the client; false if no receiver is registered for it. */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new Context(client));
        return true;
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {}
}
