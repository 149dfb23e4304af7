/*
 * Carries one Fuga effect update from caster to client: the caster entity id, the tick the cast
 * started, an origin point and a target point, and the current phase with the tick that phase
 * began. The compact constructor runs on every construction, including decode, so a malformed
 * packet is rejected as it is read. CODEC writes the fields in exactly the order decode reads
 * them.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record FugaFxPayload(int casterId, long startedAt, double x, double y, double z,
        double tx, double ty, double tz, int phase, long phaseAt) implements CustomPacketPayload {
    /**
     * Phase must be one of CHARGE through END, and phaseAt may not come before startedAt. For
     * example, with startedAt 1000, FIRE at phaseAt 1150 throws while FIRE at 1200 passes. CHARGE
     * and CANCEL have no minimum gap.
     */
    public FugaFxPayload {
        // FIRE, IMPACT and END must come at least 200 ticks after the start
        if (casterId < 0 || startedAt < 0 || phaseAt < startedAt
                || phase < CHARGE || phase > END
                || ((phase == FIRE || phase == IMPACT || phase == END)
                && phaseAt - startedAt < 200)) {
            throw new IllegalArgumentException("Invalid Fuga lifecycle");
        }
        // Both the origin and the target must be finite with magnitude at most 30,000,000, so NaN
        // or infinity in any of the six doubles fails.
        for (double coordinate : new double[]{x, y, z, tx, ty, tz}) {
            if (!Double.isFinite(coordinate) || Math.abs(coordinate) > 30_000_000) {
                throw new IllegalArgumentException("Invalid Fuga coordinate");
            }
        }
    }

    public static final int CHARGE = 0;
    public static final int FIRE = 1;
    public static final int IMPACT = 2;
    public static final int CANCEL = 3;
    public static final int END = 4;
    public static final Type<FugaFxPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("synenor", "fuga_fx"));
    public static final StreamCodec<RegistryFriendlyByteBuf, FugaFxPayload> CODEC =
            new StreamCodec<>() {
                @Override public FugaFxPayload decode(RegistryFriendlyByteBuf buf) {
                    return new FugaFxPayload(
                            buf.readVarInt(), buf.readLong(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readVarInt(), buf.readLong());
                }

                @Override public void encode(RegistryFriendlyByteBuf buf, FugaFxPayload value) {
                    buf.writeVarInt(value.casterId);
                    buf.writeLong(value.startedAt);
                    buf.writeDouble(value.x);
                    buf.writeDouble(value.y);
                    buf.writeDouble(value.z);
                    buf.writeDouble(value.tx);
                    buf.writeDouble(value.ty);
                    buf.writeDouble(value.tz);
                    buf.writeVarInt(value.phase);
                    buf.writeLong(value.phaseAt);
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
