/*
 * Stand-in for NeoForge's PacketDistributor (cannot be had here): sends payloads to
 * players. Each payload goes through its registered codec and back, as over the wire; an
 * unregistered one fails as a real connection does. What is sent is logged for the host, and handed
 * to the player's client hook when one is attached.
 */
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** A payload sent to a player. */
    public record Sent(ServerPlayer to, CustomPacketPayload payload) {}

    private static final List<Sent> LOG = new ArrayList<>();
    private static final Map<ServerPlayer, Consumer<CustomPacketPayload>> CLIENTS = new HashMap<>();

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        deliver(player, payload);
        for (CustomPacketPayload p : more) deliver(player, p);
    }

    /** To every player of the level within radius of the point, but the excluded one. */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) {
            if (p != excluded && p.distanceToSqr(x, y, z) <= radius * radius) sendToPlayer(p, payload, more);
        }
    }

    private static void deliver(ServerPlayer to, CustomPacketPayload payload) {
        CustomPacketPayload decoded = roundTrip(PayloadRegistrar.TO_CLIENT, payload);
        synchronized (LOG) { LOG.add(new Sent(to, decoded)); }
        Consumer<CustomPacketPayload> client = CLIENTS.get(to);
        if (client != null) client.accept(decoded);
    }

    /** Encodes the payload with its registered codec and decodes it again. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CustomPacketPayload roundTrip(Map<net.minecraft.resources.Identifier, PayloadRegistrar.Registration<?>> table, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> r = table.get(payload.type().id());
        if (r == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec) r.codec()).encode(buf, payload);
        return (CustomPacketPayload) ((StreamCodec) r.codec()).decode(buf);
    }

    public static List<Sent> drainSent() {
        synchronized (LOG) {
            List<Sent> out = new ArrayList<>(LOG);
            LOG.clear();
            return out;
        }
    }
    public static void attachClient(ServerPlayer player, Consumer<CustomPacketPayload> client) {
        if (client == null) CLIENTS.remove(player);
        else CLIENTS.put(player, client);
    }
}
