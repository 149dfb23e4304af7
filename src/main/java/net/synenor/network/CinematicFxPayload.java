/*
 * Carries a cinematic effect event: a type code, a world position, an intensity and a duration in
 * ticks. StreamCodec.composite pairs each field with a codec and an accessor, then builds the
 * record with the canonical constructor. The wire order is therefore the listed order.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CinematicFxPayload(int eventType, double x, double y, double z, float intensity, int durationTicks)
	implements CustomPacketPayload {
	public static final Type<CinematicFxPayload> ID = new Type<>(
		Identifier.fromNamespaceAndPath("synenor", "cinematic_fx"));
	public static final int EVENT_TRAUMA_SHAKE = 0;
	public static final int EVENT_FOV_PUNCH = 1;
	public static final int EVENT_VACUUM_SILENCE = 2;
	public static final int EVENT_METEOR_FOCUS = 3;
	public static final int EVENT_METEOR_SLAM = 4;
	public static final int EVENT_SUPERNOVA_COMPRESS = 5;
	public static final int EVENT_SUPERNOVA_BURST = 6;

	public static final StreamCodec<RegistryFriendlyByteBuf, CinematicFxPayload> CODEC =
		StreamCodec.composite(
		ByteBufCodecs.INT, CinematicFxPayload::eventType,
		ByteBufCodecs.DOUBLE, CinematicFxPayload::x,
		ByteBufCodecs.DOUBLE, CinematicFxPayload::y,
		ByteBufCodecs.DOUBLE, CinematicFxPayload::z,
		ByteBufCodecs.FLOAT, CinematicFxPayload::intensity,
		ByteBufCodecs.INT, CinematicFxPayload::durationTicks,
		CinematicFxPayload::new
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
