/*
 * Identifies, by its start tick, which sword rain cast to cancel, encoded and decoded as a single
 * eight-byte long.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Cancels the sword rain cast that started at {@code startedAt}. */
public record SwordRainCancelPayload(long startedAt) implements CustomPacketPayload {
    /**
     * This id, under the synenor namespace, is what the receiver uses to pick this codec for an
     * incoming packet.
     */
    public static final Type<SwordRainCancelPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("synenor", "sword_rain_cancel"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SwordRainCancelPayload> CODEC =
            new StreamCodec<>() {
                @Override public SwordRainCancelPayload decode(RegistryFriendlyByteBuf buf) {
                    // Any long is accepted, including negative values, because the record has no
                    // compact constructor to reject them.
                    return new SwordRainCancelPayload(buf.readLong());
                }

                @Override public void encode(RegistryFriendlyByteBuf buf, SwordRainCancelPayload value) {
                    buf.writeLong(value.startedAt());
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
