/*
 * Describes one event with a kind code, an owner id, another entity id, a tick, a position, a
 * direction and a state value. The compact constructor checks every range, and decode builds
 * through it, so bad wire data throws.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BlueRedPayload(int kind, int ownerId, int otherId, long tick,
		double x, double y, double z, double dx, double dy, double dz, int state) implements CustomPacketPayload {
	public static final int BLUE = 0;
	public static final int BLUE_GONE = 1;
	public static final int BLUE_SHATTER = 2;
	public static final int RED_CHARGE = 3;
	public static final int RED_CANCEL = 4;
	public static final int RED_FIRE = 5;
	public static final int RED_END = 6;
	public static final int PURPLE = 7;
	public static final int RED_HIT = 8;
	public static final int PURPLE_SMALL = 9;
	public static final int SHOT_START = 10;
	public static final int SHOT_FIRE = 11;
	public static final int SHOT_END = 12;

	public BlueRedPayload {
		// The state limit depends on the kind: RED_FIRE, PURPLE_SMALL and SHOT_FIRE allow 0 to
		// 100, every other kind allows 0 to 2. Kind 5 with state 50 passes, while kind 0 with
		// state 3 throws.
		if (kind < 0 || kind > SHOT_END
				|| state < 0 || state > (kind == RED_FIRE || kind == PURPLE_SMALL || kind == SHOT_FIRE ? 100 : 2)) {
			throw new IllegalArgumentException("Invalid Blue/Red event");
		}
		for (double c : new double[] { x, y, z }) {
			if (!Double.isFinite(c) || Math.abs(c) > 30_000_000.0) {
				throw new IllegalArgumentException("Invalid Blue/Red coordinate");
			}
		}
		for (double c : new double[] { dx, dy, dz }) {
			// Direction components must be finite and no larger than 2 in magnitude.
			if (!Double.isFinite(c) || Math.abs(c) > 2.0) {
				throw new IllegalArgumentException("Invalid Blue/Red direction");
			}
		}
	}

	public static final Type<BlueRedPayload> ID = new Type<>(
			Identifier.fromNamespaceAndPath("synenor", "blue_red"));
	public static final StreamCodec<RegistryFriendlyByteBuf, BlueRedPayload> CODEC =
			new StreamCodec<>() {
		@Override
		public BlueRedPayload decode(RegistryFriendlyByteBuf buf) {
			// Subtracts the 1 that encode added, restoring otherId.
			return new BlueRedPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt() - 1, buf.readLong(),
					buf.readDouble(), buf.readDouble(), buf.readDouble(),
					buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readVarInt());
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, BlueRedPayload v) {
			buf.writeVarInt(v.kind);
			buf.writeVarInt(v.ownerId);
			// Sent shifted up by one, so an otherId of -1 goes out as 0, a one-byte varint,
			// instead of a negative varint that takes five bytes.
			buf.writeVarInt(v.otherId + 1);
			buf.writeLong(v.tick);
			buf.writeDouble(v.x);
			buf.writeDouble(v.y);
			buf.writeDouble(v.z);
			buf.writeDouble(v.dx);
			buf.writeDouble(v.dy);
			buf.writeDouble(v.dz);
			buf.writeVarInt(v.state);
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
