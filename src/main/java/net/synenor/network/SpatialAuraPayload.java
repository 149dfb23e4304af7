/*
 * Turns a player's spatial aura visuals on or off and carries a hit normal vector. It is sent as a
 * varint id, a boolean and three floats.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Server → Client payload controlling spatial aura visuals. */
public record SpatialAuraPayload(int playerId, boolean active, Vec3 hitNormal)
        implements CustomPacketPayload {
    /**
     * Callers without a normal get Vec3.ZERO, which still encodes as three zero floats.
     */
    public SpatialAuraPayload(int playerId, boolean active) {
        this(playerId, active, Vec3.ZERO);
    }

    public static final Type<SpatialAuraPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("synenor", "spatial_aura"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpatialAuraPayload> CODEC =
            new StreamCodec<>() {
                @Override public SpatialAuraPayload decode(RegistryFriendlyByteBuf buf) {
                    // The floats are widened back into a new Vec3 in x, y, z order.
                    return new SpatialAuraPayload(buf.readVarInt(), buf.readBoolean(),
                            new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()));
                }
                @Override public void encode(RegistryFriendlyByteBuf buf, SpatialAuraPayload v) {
                    buf.writeVarInt(v.playerId());
                    buf.writeBoolean(v.active());
                    // Each component is narrowed to float, so the client receives the normal
                    // rounded to float precision. The three floats take twelve bytes instead of
                    // the twenty-four that three doubles would need.
                    buf.writeFloat((float) v.hitNormal.x);
                    buf.writeFloat((float) v.hitNormal.y);
                    buf.writeFloat((float) v.hitNormal.z);
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
