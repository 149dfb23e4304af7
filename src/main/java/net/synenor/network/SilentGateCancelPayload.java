/*
 * Identifies, by its start tick, which Silent Gate cast to cancel. The codec writes that single
 * long as eight bytes and reads it back unchanged.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Cancels the Silent Gate cast that started at {@code startedAt}. */
public record SilentGateCancelPayload(long startedAt) implements CustomPacketPayload {
    public static final Type<SilentGateCancelPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("synenor", "silent_gate_cancel"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SilentGateCancelPayload> CODEC =
            new StreamCodec<>() {
                @Override public SilentGateCancelPayload decode(RegistryFriendlyByteBuf buf) {
                    // Decode accepts any long, including negatives, because the record has no
                    // compact constructor to reject them.
                    return new SilentGateCancelPayload(buf.readLong());
                }

                @Override public void encode(RegistryFriendlyByteBuf buf, SilentGateCancelPayload value) {
                    buf.writeLong(value.startedAt());
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
