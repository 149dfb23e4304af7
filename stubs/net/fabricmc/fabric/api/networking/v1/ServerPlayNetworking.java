/*
 * Stand-in for Fabric API's ServerPlayNetworking (cannot be had here): the server's side of the
 * play connection. Sending to a player writes the payload with its clientbound codec and reads it back,
 * records it in a log the host drains, and hands it to the player's client if one is attached. The host
 * delivers what a client sends with receive, which crosses the serverbound codec and calls the receiver
 * registered for the payload's id.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static final Map<ServerPlayer, Consumer<CustomPacketPayload>> CLIENTS = new HashMap<>();
    private static final List<Sent> SENT = new ArrayList<>();

    private ServerPlayNetworking() {}

    /** Keeps the receiver of that id, whose type must be registered serverbound; false if the id already has one. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type)) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is not registered for serverbound play");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.clientboundPlay().roundTrip(payload);
        SENT.add(new Sent(player, received));
        Consumer<CustomPacketPayload> client = CLIENTS.get(player);
        if (client != null) client.accept(received);
    }

    /** For the host: a payload from the player's client reaches the server; false if no receiver is registered for it. */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerPlayer from, CustomPacketPayload payload) {
        CustomPacketPayload received = PayloadTypeRegistry.serverboundPlay().roundTrip(payload);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(received.type().id());
        if (handler == null) return false;
        handler.receive(received, new Context(from, from.serverLevel().getServer()));
        return true;
    }

    /** For the host: the client that gets what is sent to the player from now on, or none when null. */
    public static void attachClient(ServerPlayer player, Consumer<CustomPacketPayload> client) {
        if (client == null) CLIENTS.remove(player);
        else CLIENTS.put(player, client);
    }

    /** For the host: what was sent since the last call, in order; the log is then empty. */
    public static List<Sent> drainSent() {
        List<Sent> out = List.copyOf(SENT);
        SENT.clear();
        return out;
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player, MinecraftServer server) {}

    /** A payload as the player's client got it. */
    public record Sent(ServerPlayer to, CustomPacketPayload payload) {}
}
