/*
 * Carries a single start time as a network message, sent as one 8-byte long with nothing else.
 * CODEC writes and reads that value, and type() returns ID so the channel can pair the message
 * with CODEC.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AtomicSkipPayload(long startedAt) implements CustomPacketPayload {
	public static final Type<AtomicSkipPayload> ID = new Type<>(
			Identifier.fromNamespaceAndPath("synenor", "atomic_skip"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AtomicSkipPayload> CODEC =
			new StreamCodec<>() {
		@Override
		public AtomicSkipPayload decode(RegistryFriendlyByteBuf buf) {
			return new AtomicSkipPayload(buf.readLong());
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, AtomicSkipPayload value) {
			buf.writeLong(value.startedAt());
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
