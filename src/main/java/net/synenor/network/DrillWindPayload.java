/*
 * The spinning wind of one Earth Drill, re-sent while the drill runs. id is the packed drill centre
 * that keys the client's wind map; the centre is sent as three doubles and the radius, spin angle
 * and spin speed as floats.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server → Client payload with the drill-wind state of the Earth Drill. */
public record DrillWindPayload(long id, double x, double y, double z, float radius, float angle, float speed)
        implements CustomPacketPayload {

    public static final Type<DrillWindPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("synenor", "drill_wind"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DrillWindPayload> CODEC =
            new StreamCodec<>() {
                @Override public DrillWindPayload decode(RegistryFriendlyByteBuf buf) {
                    return new DrillWindPayload(buf.readLong(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat());
                }
                @Override public void encode(RegistryFriendlyByteBuf buf, DrillWindPayload v) {
                    buf.writeLong(v.id());
                    buf.writeDouble(v.x());
                    buf.writeDouble(v.y());
                    buf.writeDouble(v.z());
                    buf.writeFloat(v.radius());
                    buf.writeFloat(v.angle());
                    buf.writeFloat(v.speed());
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
