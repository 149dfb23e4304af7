/*
 * Carries one cast-effect message: a caster entity id, a start time, a world position, a phase
 * code and a release time. CODEC writes the seven record components in a fixed order and reads
 * them back in that same order. type() hands back ID so the payload channel can match the message
 * to CODEC.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AtomicFxPayload(int casterId, long startedAt,
		double x, double y, double z, int phase, long releasedAt) implements CustomPacketPayload {
	/**
	 * Phase codes are plain ints with no check on them, so any value, not only 0 to 4, passes
	 * through encode and decode unchanged.
	 */
	public static final int CHARGE = 0;
	public static final int ARMED = 1;
	public static final int BURST = 2;
	public static final int CANCEL = 3;
	public static final int RELEASE = 4;
	public static final Type<AtomicFxPayload> ID = new Type<>(
			Identifier.fromNamespaceAndPath("synenor", "atomic_fx"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AtomicFxPayload> CODEC =
			new StreamCodec<>() {
		@Override
		public AtomicFxPayload decode(RegistryFriendlyByteBuf buf) {
			// Java evaluates arguments left to right, so the reads run in encode's order: varint,
			// long, three doubles, varint, long.
			return new AtomicFxPayload(
					buf.readVarInt(), buf.readLong(),
					buf.readDouble(), buf.readDouble(), buf.readDouble(),
					buf.readVarInt(), buf.readLong());
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, AtomicFxPayload value) {
			buf.writeVarInt(value.casterId);
			buf.writeLong(value.startedAt);
			buf.writeDouble(value.x);
			buf.writeDouble(value.y);
			buf.writeDouble(value.z);
			buf.writeVarInt(value.phase);
			buf.writeLong(value.releasedAt);
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
