/*
 * Carries one Sword Rain state update between server and client as a record with a hand-written
 * stream codec. decode and encode must read and write the same fields in the same order. Every
 * decoded packet also passes through the compact constructor, so malformed data fails with
 * IllegalArgumentException before any record is returned.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * hitIds and hits are parallel arrays: entry i of hitIds owns hits[3i], hits[3i+1] and hits[3i+2].
 */
public record SwordRainPayload(int casterId, long startedAt, long phaseAt, int phase, double x, double y, double z, float yaw,
							   long seed, int skySwords, double radius, double fx, double fy, double fz,
							   int featured, int[] hitIds, double[] hits) implements CustomPacketPayload {
	/**
	 * CANCEL is also the highest phase the constructor accepts, so valid phases run from 0 to 4.
	 */
	public static final int CANCEL = 4;
	public static final int MAX_HITS = 64;
	public static final int NO_FEATURED = -1;

	public static final Type<SwordRainPayload> ID = new Type<>(Identifier.fromNamespaceAndPath("synenor", "sword_rain"));

	public static final StreamCodec<RegistryFriendlyByteBuf, SwordRainPayload> CODEC =
			new StreamCodec<>() {
				@Override
				public SwordRainPayload decode(RegistryFriendlyByteBuf buf) {
					int casterId = buf.readVarInt();
					long startedAt = buf.readLong();
					long phaseAt = buf.readLong();
					int phase = buf.readVarInt();
					double x = buf.readDouble();
					double y = buf.readDouble();
					double z = buf.readDouble();
					float yaw = buf.readFloat();
					long seed = buf.readLong();
					int sky = buf.readVarInt();
					double radius = buf.readDouble();
					double fx = buf.readDouble();
					double fy = buf.readDouble();
					double fz = buf.readDouble();
					// Subtracting one undoes the encoder's shift, so a written 0 comes back as
					// NO_FEATURED.
					int featured = buf.readVarInt() - 1;
					int n = buf.readVarInt();
					// The count is checked before the arrays are allocated, so a bad count can
					// never size them past 64 ids and 192 doubles.
					if (n < 0 || n > MAX_HITS) throw new IllegalArgumentException("Invalid Sword Rain hit count");
					int[] ids = new int[n];
					double[] hits = new double[3 * n];
					// Each hit id gets the same one-step unshift as featured.
					for (int i = 0; i < n; i++) ids[i] = buf.readVarInt() - 1;
					for (int i = 0; i < hits.length; i++) hits[i] = buf.readDouble();
					return new SwordRainPayload(casterId, startedAt, phaseAt, phase, x, y, z, yaw, seed,
							sky, radius, fx, fy, fz, featured, ids, hits);
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buf, SwordRainPayload v) {
					buf.writeVarInt(v.casterId);
					buf.writeLong(v.startedAt);
					buf.writeLong(v.phaseAt);
					buf.writeVarInt(v.phase);
					buf.writeDouble(v.x);
					buf.writeDouble(v.y);
					buf.writeDouble(v.z);
					buf.writeFloat(v.yaw);
					buf.writeLong(v.seed);
					buf.writeVarInt(v.skySwords);
					buf.writeDouble(v.radius);
					buf.writeDouble(v.fx);
					buf.writeDouble(v.fy);
					buf.writeDouble(v.fz);
					// Ids are shifted by one so that -1 is written as a non-negative VarInt.
					buf.writeVarInt(v.featured + 1);
					buf.writeVarInt(v.hitIds.length);
					for (int id : v.hitIds) buf.writeVarInt(id + 1);
					for (double h : v.hits) buf.writeDouble(h);
				}
			};

	public SwordRainPayload {
		// Rejects a phaseAt before startedAt, sky swords outside 500 to 10000 and a radius outside
		// 8 to 256. The negated comparisons also reject a NaN radius, because every comparison
		// with NaN is false.
		if (casterId < 0
				|| phaseAt < startedAt
				|| phase < 0 || phase > CANCEL
				|| skySwords < 500 || skySwords > 10000
				|| !(radius >= 8) || !(radius <= 256)
				|| featured < NO_FEATURED
				|| hitIds.length > MAX_HITS
				|| hits.length != 3 * hitIds.length) {
			throw new IllegalArgumentException("Invalid Sword Rain lifecycle");
		}
		for (double c : new double[]{x, y, z, fx, fy, fz}) requireWorld(c, "Invalid Sword Rain coordinate");
		// Hit values share the coordinate limit: finite and at most 3.0e7 in magnitude.
		for (double c : hits) requireWorld(c, "Invalid Sword Rain hit");
	}

	private static void requireWorld(double c, String message) {
		if (!Double.isFinite(c) || Math.abs(c) > 3.0e7) throw new IllegalArgumentException(message);
	}

	@Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
