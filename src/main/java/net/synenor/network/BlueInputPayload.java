/*
 * Sends whether an input is held, as a single boolean. CODEC writes and reads that one value, and
 * type() returns ID so the payload channel can match incoming messages to CODEC.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BlueInputPayload(boolean held) implements CustomPacketPayload {
	public static final Type<BlueInputPayload> ID = new Type<>(
			Identifier.fromNamespaceAndPath("synenor", "blue_input"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BlueInputPayload> CODEC =
			new StreamCodec<>() {
		@Override
		public BlueInputPayload decode(RegistryFriendlyByteBuf buf) {
			return new BlueInputPayload(buf.readBoolean());
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, BlueInputPayload value) {
			buf.writeBoolean(value.held());
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
