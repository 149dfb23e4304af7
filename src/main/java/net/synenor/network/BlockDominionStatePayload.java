/*
 * A snapshot of one player's dominion state, sent as a single message. It holds a mode, flags, a
 * volley timer, a formation kind, two threat vectors, up to 96 block state ids, and one event with
 * a position and a block id. The compact constructor checks every range and copies the array, and
 * decode builds through it, so malformed data throws instead of producing a payload. equals and
 * hashCode are written out because a record compares an array component by reference.
 */
package net.synenor.network;

import java.util.Arrays;

import net.synenor.skill.BlockDominionBrain;
import net.synenor.skill.BlockDominionRules;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BlockDominionStatePayload(int playerId, int mode, int flags, int volleyTicks,
										int formationKind,
										float threat1X, float threat1Y, float threat1Z,
										float threat2X, float threat2Y, float threat2Z,
										int[] blockStateIds,
										int eventKind, double eventX, double eventY, double eventZ, int eventBlockId) implements CustomPacketPayload {
	public BlockDominionStatePayload {
		// Mode must be 0, 1 or 2.
		if (mode < 0 || mode > 2) {
			throw new IllegalArgumentException("Invalid Block Dominion mode: " + mode);
		}
		// The upper bound follows FormationKind's constant count, so adding a constant widens the
		// accepted range.
		if (formationKind < 0
				|| formationKind >= BlockDominionBrain.FormationKind.values().length) {
			throw new IllegalArgumentException("Invalid Block Dominion formation: "
					+ formationKind);
		}
		// Event kinds are accepted from 0 through 21.
		if (eventKind < 0 || eventKind > BlockDominionRules.MAX_EVENT) {
			throw new IllegalArgumentException("Invalid Block Dominion event: " + eventKind);
		}
		// A null array becomes empty, so encode always has a length to write, zero in that case.
		if (blockStateIds == null) {
			blockStateIds = new int[0];
		}
		// This 96 cap matches the count check in decode, so change both together.
		if (blockStateIds.length > BlockDominionRules.MAX_CAPACITY) {
			throw new IllegalArgumentException("Too many Block Dominion states: "
					+ blockStateIds.length);
		}
		// The payload keeps its own copy, so later changes to the caller's array cannot alter it.
		// The accessor copies again on the way out.
		blockStateIds = blockStateIds.clone();
		// Each threat component must be finite and within ±2, which rejects NaN and infinity.
		for (float c : new float[] { threat1X, threat1Y, threat1Z, threat2X, threat2Y, threat2Z }) {
			if (!Float.isFinite(c) || Math.abs(c) > 2.0F) {
				throw new IllegalArgumentException("Invalid Block Dominion threat vector");
			}
		}
		// Event coordinates must be finite and no more than 3.0E7 in magnitude.
		for (double c : new double[] { eventX, eventY, eventZ }) {
			if (!Double.isFinite(c) || Math.abs(c) > 3.0E7) {
				throw new IllegalArgumentException("Invalid Block Dominion coordinate");
			}
		}
	}

	@Override
	public int[] blockStateIds() {
		return blockStateIds.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Floats and doubles are compared with Float.compare and Double.compare, and the array is
		// compared by contents with Arrays.equals.
		return obj instanceof BlockDominionStatePayload o
				&& playerId == o.playerId
				&& mode == o.mode
				&& flags == o.flags
				&& volleyTicks == o.volleyTicks
				&& formationKind == o.formationKind
				&& Float.compare(threat1X, o.threat1X) == 0
				&& Float.compare(threat1Y, o.threat1Y) == 0
				&& Float.compare(threat1Z, o.threat1Z) == 0
				&& Float.compare(threat2X, o.threat2X) == 0
				&& Float.compare(threat2Y, o.threat2Y) == 0
				&& Float.compare(threat2Z, o.threat2Z) == 0
				&& Arrays.equals(blockStateIds, o.blockStateIds)
				&& eventKind == o.eventKind
				&& Double.compare(eventX, o.eventX) == 0
				&& Double.compare(eventY, o.eventY) == 0
				&& Double.compare(eventZ, o.eventZ) == 0
				&& eventBlockId == o.eventBlockId;
	}

	@Override
	public int hashCode() {
		// Folds each field in declaration order with multiplier 31. Arrays.hashCode makes equal
		// contents hash alike, which keeps hashCode consistent with equals.
		int h = Integer.hashCode(playerId);
		h = 31 * h + mode;
		h = 31 * h + flags;
		h = 31 * h + volleyTicks;
		h = 31 * h + formationKind;
		h = 31 * h + Float.hashCode(threat1X);
		h = 31 * h + Float.hashCode(threat1Y);
		h = 31 * h + Float.hashCode(threat1Z);
		h = 31 * h + Float.hashCode(threat2X);
		h = 31 * h + Float.hashCode(threat2Y);
		h = 31 * h + Float.hashCode(threat2Z);
		h = 31 * h + Arrays.hashCode(blockStateIds);
		h = 31 * h + eventKind;
		h = 31 * h + Double.hashCode(eventX);
		h = 31 * h + Double.hashCode(eventY);
		h = 31 * h + Double.hashCode(eventZ);
		h = 31 * h + eventBlockId;
		return h;
	}

	public static final Type<BlockDominionStatePayload> ID = new Type<>(
			Identifier.fromNamespaceAndPath("synenor", "block_dominion_state")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, BlockDominionStatePayload> CODEC =
			new StreamCodec<>() {
		@Override
		public BlockDominionStatePayload decode(RegistryFriendlyByteBuf buf) {
			int playerId = buf.readVarInt();
			int mode = buf.readVarInt();
			int flags = buf.readVarInt();
			int volleyTicks = buf.readVarInt();
			int formationKind = buf.readVarInt();
			float t1x = buf.readFloat();
			float t1y = buf.readFloat();
			float t1z = buf.readFloat();
			float t2x = buf.readFloat();
			float t2y = buf.readFloat();
			float t2z = buf.readFloat();
			int count = buf.readVarInt();
			// The count is checked before the array is allocated, so a negative or oversized
			// varint fails without allocating anything.
			if (count < 0 || count > BlockDominionRules.MAX_CAPACITY) {
				throw new IllegalArgumentException("Invalid Block Dominion state count: "
						+ count);
			}
			int[] ids = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = buf.readVarInt();
			}
			int eventKind = buf.readVarInt();
			double ex = buf.readDouble();
			double ey = buf.readDouble();
			double ez = buf.readDouble();
			int eventBlockId = buf.readVarInt();
			return new BlockDominionStatePayload(
					playerId, mode, flags, volleyTicks,
					formationKind,
					t1x, t1y, t1z,
					t2x, t2y, t2z,
					ids,
					eventKind, ex, ey, ez, eventBlockId
			);
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, BlockDominionStatePayload v) {
			buf.writeVarInt(v.playerId());
			buf.writeVarInt(v.mode());
			buf.writeVarInt(v.flags());
			buf.writeVarInt(v.volleyTicks());
			buf.writeVarInt(v.formationKind());
			buf.writeFloat(v.threat1X());
			buf.writeFloat(v.threat1Y());
			buf.writeFloat(v.threat1Z());
			buf.writeFloat(v.threat2X());
			buf.writeFloat(v.threat2Y());
			buf.writeFloat(v.threat2Z());
			// Reads the field directly rather than through the accessor, which would clone the
			// array.
			buf.writeVarInt(v.blockStateIds.length);
			for (int id : v.blockStateIds) {
				buf.writeVarInt(id);
			}
			buf.writeVarInt(v.eventKind());
			buf.writeDouble(v.eventX());
			buf.writeDouble(v.eventY());
			buf.writeDouble(v.eventZ());
			buf.writeVarInt(v.eventBlockId());
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
