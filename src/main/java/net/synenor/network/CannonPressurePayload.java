/*
 * Carries a cannon pressure effect: a center point, a direction, a level and a surface normal. The
 * three-argument constructor uses the reversed direction as the normal. The codec sends the center
 * as doubles but the direction and normal as floats, so those two lose precision on the trip.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record CannonPressurePayload(Vec3 center, Vec3 direction, int level, Vec3 surfaceNormal)
		implements CustomPacketPayload {
	public CannonPressurePayload(Vec3 center, Vec3 direction, int level) {
		// With no normal given, the surface faces back along the direction: direction (0, 0, 1)
		// gives normal (0, 0, -1).
		this(center, direction, level, direction.reverse());
	}

	public static final Type<CannonPressurePayload> ID = new Type<>(
		Identifier.fromNamespaceAndPath("synenor", "cannon_pressure")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, CannonPressurePayload> CODEC =
		new StreamCodec<>() {
			@Override
			public CannonPressurePayload decode(RegistryFriendlyByteBuf b) {
				return new CannonPressurePayload(
				new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
				new Vec3(b.readFloat(), b.readFloat(), b.readFloat()),
				Math.clamp(b.readVarInt(), 1, 4),
				new Vec3(b.readFloat(), b.readFloat(), b.readFloat())
			);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf b, CannonPressurePayload p) {
				b.writeDouble(p.center.x);
				b.writeDouble(p.center.y);
				b.writeDouble(p.center.z);
				// Narrowing to float rounds each direction component.
				b.writeFloat((float) p.direction.x);
				b.writeFloat((float) p.direction.y);
				b.writeFloat((float) p.direction.z);
				b.writeVarInt(p.level);
				b.writeFloat((float) p.surfaceNormal.x);
				b.writeFloat((float) p.surfaceNormal.y);
				b.writeFloat((float) p.surfaceNormal.z);
			}
		};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
