/*
 * Defines the impact-effect packet: a position plus an effect type, a duration and an intensity. A
 * composite codec maps each record component to a fixed-size stream codec in declaration order.
 * The record has no compact constructor, so any int type, any duration and any intensity reach the
 * receiver unchecked.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → Client payload that triggers client-side impact visual effects at a given position.
 *
 * @param x              World X coordinate of the impact.
 * @param y              World Y coordinate of the impact.
 * @param z              World Z coordinate of the impact.
 * @param fxType         Effect type: {@link #TYPE_DETONATION}, {@link #TYPE_IMPLOSION},
 *                       {@link #TYPE_COLLAPSE}, {@link #TYPE_SUPERNOVA}, {@link #TYPE_BLACK_HOLE}, {@link #TYPE_SEISMIC_SLAM},
 *                       {@link #TYPE_GRAVITY_CORE}, {@link #TYPE_REASSEMBLY}, or {@link #TYPE_SUPERNOVA_IMPACT}.
 * @param durationTicks  Effect duration in ticks.
 * @param intensity      Visual intensity scale.
 */
public record ImpactFxPayload(
        double x, double y, double z,
        int fxType,
        int durationTicks,
        float intensity
) implements CustomPacketPayload {

    public static final Type<ImpactFxPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("synenor", "impact_fx"));

    /**
     * Effect type ids sent in fxType. Only the number travels on the wire, so sender and receiver
     * must both read it against these same values.
     */
    public static final int TYPE_DETONATION = 0;
    public static final int TYPE_IMPLOSION = 1;
    public static final int TYPE_COLLAPSE = 2;
    public static final int TYPE_SUPERNOVA = 3;
    public static final int TYPE_BLACK_HOLE = 4;
    public static final int TYPE_SEISMIC_SLAM = 5;
    public static final int TYPE_GRAVITY_CORE = 6;
    public static final int TYPE_REASSEMBLY = 7;
    public static final int TYPE_SUPERNOVA_IMPACT = 8;

    public static final int SUPERNOVA_IMPACT_TICKS = 4;

    /**
     * Three doubles, two fixed four-byte ints and a float give a constant 36-byte body, whatever
     * the position or type. The constructor reference receives the decoded values in component
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ImpactFxPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.DOUBLE, ImpactFxPayload::x,
                    ByteBufCodecs.DOUBLE, ImpactFxPayload::y,
                    ByteBufCodecs.DOUBLE, ImpactFxPayload::z,
                    ByteBufCodecs.INT, ImpactFxPayload::fxType,
                    ByteBufCodecs.INT, ImpactFxPayload::durationTicks,
                    ByteBufCodecs.FLOAT, ImpactFxPayload::intensity,
                    ImpactFxPayload::new);

    @Override
    public Type<ImpactFxPayload> type() { return ID; }
}
