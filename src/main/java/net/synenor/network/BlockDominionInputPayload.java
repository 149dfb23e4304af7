/*
 * Sends one input action code together with a block position, which for most actions packs
 * non-position data into its coordinates. Each static factory packs one form and a matching
 * accessor unpacks it, so the two sides of each pair must change together. The constructor also
 * runs on decode, so bad wire data is rejected there.
 */
package net.synenor.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BlockDominionInputPayload(int action, BlockPos targetPos) implements CustomPacketPayload {
	public static final int ACTION_CYCLE_MODE = 0;
	public static final int ACTION_PICKUP = 1;
	public static final int ACTION_TOGGLE_FLIGHT = 2;
	public static final int ACTION_FLIGHT_CONTROL = 3;
	public static final int ACTION_EARTHEN_SURGE = 4;
	public static final int ACTION_TOGGLE_FLIGHT_STYLE = 5;
	public static final int ACTION_STAIR_INTENT = 6;
	public static final int ACTION_CAGE_ENTITY = 7;
	public static final int ACTION_TOGGLE_PILLAR = 8;
	public static final int ACTION_PILLAR_JUMP = 9;
	public static final int ACTION_SET_AUTO_DEFENSE = 10;
	public static final int ACTION_RELEASE_CUTSCENE = 11;

	/**
	 * An action outside 0 to 11 throws IllegalArgumentException, even when read from the wire. A
	 * null position becomes BlockPos.ZERO, so the accessors and writeBlockPos never see null.
	 */
	public BlockDominionInputPayload {
		if (action < ACTION_CYCLE_MODE || action > ACTION_RELEASE_CUTSCENE) {
			throw new IllegalArgumentException("Invalid Block Dominion input action: " + action);
		}
		if (targetPos == null) {
			targetPos = BlockPos.ZERO;
		}
	}

	public static BlockDominionInputPayload releaseCutscene() {
		return new BlockDominionInputPayload(ACTION_RELEASE_CUTSCENE, BlockPos.ZERO);
	}

	/**
	 * The flag rides in X as 1 or 0. autoDefenseEnabled treats any nonzero X as enabled.
	 */
	public static BlockDominionInputPayload setAutoDefense(boolean enabled) {
		return new BlockDominionInputPayload(
			ACTION_SET_AUTO_DEFENSE, new BlockPos(enabled ? 1 : 0, 0, 0)
		);
	}

	public boolean autoDefenseEnabled() {
		return targetPos.getX() != 0;
	}

	/**
	 * The entity id is carried as the X coordinate, and cageEntityId reads it back unchanged.
	 */
	public static BlockDominionInputPayload cageEntity(int entityId) {
		return new BlockDominionInputPayload(ACTION_CAGE_ENTITY, new BlockPos(entityId, 0, 0));
	}

	public int cageEntityId() {
		return targetPos.getX();
	}

	public static BlockDominionInputPayload stairIntent(boolean ascending) {
		return new BlockDominionInputPayload(
			ACTION_STAIR_INTENT, new BlockPos(0, ascending ? 1 : 0, 0)
		);
	}

	/**
	 * Only a positive Y counts as ascending. stairIntent writes 1 for ascending and 0 otherwise.
	 */
	public boolean stairAscending() {
		return targetPos.getY() > 0;
	}

	public static BlockDominionInputPayload flightControl(
		int forward, int strafe, int vertical, boolean boost
	) {
		// Each axis is clamped to -1..1 and boost adds 10 to Y. For example, forward 5, strafe -1,
		// vertical 0 with boost gives (1, 10, -1).
		int fx = Math.max(-1, Math.min(1, forward));
		int fz = Math.max(-1, Math.min(1, strafe));
		int fy = Math.max(-1, Math.min(1, vertical)) + (boost ? 10 : 0);
		return new BlockDominionInputPayload(ACTION_FLIGHT_CONTROL, new BlockPos(fx, fy, fz));
	}

	public int flightForward() {
		return Math.max(-1, Math.min(1, targetPos.getX()));
	}

	public int flightStrafe() {
		return Math.max(-1, Math.min(1, targetPos.getZ()));
	}

	public boolean flightBoost() {
		// An unboosted Y is at most 1 and a boosted Y is at least 9, so a threshold of 5 separates
		// the two cases.
		return targetPos.getY() >= 5;
	}

	public int flightVertical() {
		// Removes the boost offset before clamping. Y 11 gives 1, Y 9 gives -1, and an unboosted Y
		// of 0 stays 0.
		int raw = flightBoost() ? targetPos.getY() - 10 : targetPos.getY();
		return Math.max(-1, Math.min(1, raw));
	}

	public static final Type<BlockDominionInputPayload> ID = new Type<>(
			Identifier.fromNamespaceAndPath("synenor", "block_dominion_input")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, BlockDominionInputPayload> CODEC =
			new StreamCodec<>() {
		@Override
		public BlockDominionInputPayload decode(RegistryFriendlyByteBuf buf) {
			return new BlockDominionInputPayload(buf.readVarInt(), buf.readBlockPos());
		}

		@Override
		public void encode(RegistryFriendlyByteBuf buf, BlockDominionInputPayload value) {
			buf.writeVarInt(value.action());
			buf.writeBlockPos(value.targetPos());
		}
	};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
