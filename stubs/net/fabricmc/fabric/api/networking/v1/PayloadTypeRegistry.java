/* Stand-in for Fabric API's PayloadTypeRegistry (cannot be had here): the codec of each payload id, one table per direction of the play phase; a payload crosses the wire by being written with it and read back. */
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry("clientbound play");
    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry("serverbound play");

    private final String name;
    private final Map<Identifier, StreamCodec<?, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry(String name) { this.name = name; }

    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND_PLAY; }
    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND_PLAY; }

    /** Pairs the id with its codec; an id already registered in this direction is refused. */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered for " + name);
        }
    }

    boolean has(CustomPacketPayload.Type<?> type) { return codecs.containsKey(type.id()); }

    /** Writes the payload with its codec and reads it back, as the wire does; an unregistered id or unread bytes fail. */
    @SuppressWarnings("unchecked")
    CustomPacketPayload roundTrip(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
        if (codec == null) throw new IllegalStateException("Payload type " + id + " is not registered for " + name);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        CustomPacketPayload read = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread (" + name + ")");
        }
        return read;
    }
}
