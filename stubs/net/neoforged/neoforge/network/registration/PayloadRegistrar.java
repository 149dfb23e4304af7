/*
 * Stand-in for NeoForge's PayloadRegistrar (cannot be had here): registers payload types
 * with their codec and handler, one table per direction. The tables are what PacketDistributor sends
 * through and what the host delivers received payloads to.
 */
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** A registered payload type: its codec and handler. */
    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    public static final Map<Identifier, Registration<?>> TO_SERVER = new HashMap<>(), TO_CLIENT = new HashMap<>();
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public PayloadRegistrar versioned(String v) { return new PayloadRegistrar(v); }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(TO_SERVER, type, new Registration<>(codec, handler));
        return this;
    }
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        add(TO_CLIENT, type, new Registration<>(codec, handler));
        return this;
    }

    private static void add(Map<Identifier, Registration<?>> table, CustomPacketPayload.Type<?> type, Registration<?> r) {
        if (table.putIfAbsent(type.id(), r) != null) throw new IllegalStateException("Payload " + type.id() + " is already registered");
    }
}
