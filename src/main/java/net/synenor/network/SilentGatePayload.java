/*
 * Replicates a full Silent Gate cast: caster, timing, phase, origin and yaw, a seed, the sky
 * circle count, the barrage length, per-shot ids with hit points, and one featured index. The
 * compact constructor checks every field on each construction, including decode. The hand-written
 * codec writes a shot count, then all shot ids, then all hit coordinates, then the shifted
 * featured value.
 */
package net.synenor.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Complete replicated Silent Gate payload.
 *
 * <p>Values in {@code shots} below {@link #HEAVY} are ordinary shots; values offset by
 * {@link #HEAVY} are heavy shots. {@code hits} holds three coordinates per shot.
 */
public record SilentGatePayload(
        int casterId, long startedAt, long phaseAt, int phase,
        double x, double y, double z, float yaw,
        long seed, int skyCircles, int barrageTicks,
        int[] shots, double[] hits, int featured
) implements CustomPacketPayload {
    /**
     * CANCEL is the highest accepted phase value, so phases 0 to 4 are valid.
     */
    public static final int CANCEL = 4;
    /**
     * MAX_SHOTS caps both arrays, giving at most 104 shot ids and 312 hit coordinates.
     */
    public static final int MAX_SHOTS = 104;
    public static final int NO_FEATURED = -1;
    /**
     * HEAVY is added to a shot value to mark a heavy shot. SHOT_EXTRA widens each shot range past
     * skyCircles.
     */
    public static final int HEAVY = 0x1000;
    public static final int SHOT_EXTRA = 32;

    /**
     * Builds a payload with featured set to NO_FEATURED, for callers that have no featured shot.
     */
    public SilentGatePayload(
            int casterId, long startedAt, long phaseAt, int phase,
            double x, double y, double z, float yaw,
            long seed, int skyCircles, int barrageTicks,
            int[] shots, double[] hits
    ) {
        this(casterId, startedAt, phaseAt, phase, x, y, z, yaw, seed,
                skyCircles, barrageTicks, shots, hits, NO_FEATURED);
    }

    public SilentGatePayload {
        // skyCircles must lie in 8 to 256 and barrageTicks in 60 to 600. hits must hold exactly
        // three doubles per shot, so five shots need fifteen coordinates.
        if (casterId < 0 || phaseAt < startedAt || phase < 0 || phase > CANCEL
                || skyCircles < 8 || skyCircles > 256 || barrageTicks < 60 || barrageTicks > 600
                || featured < NO_FEATURED
                || shots.length > MAX_SHOTS || hits.length != shots.length * 3) {
            throw new IllegalArgumentException("Invalid Silent Gate lifecycle");
        }
        // With skyCircles 16, ordinary shots may be 0 to 47 and heavy shots 4096 to 4143. A
        // negative value, or a value between those two ranges, throws.
        for (int shot : shots) {
            boolean ordinary = shot >= 0 && shot < skyCircles + SHOT_EXTRA;
            boolean summoned = shot >= HEAVY && shot < HEAVY + skyCircles + SHOT_EXTRA;
            if (!ordinary && !summoned)
                throw new IllegalArgumentException("Invalid Silent Gate shot");
        }
        for (double coordinate : new double[]{x, y, z}) {
            if (!Double.isFinite(coordinate) || Math.abs(coordinate) > 30_000_000)
                throw new IllegalArgumentException("Invalid Silent Gate coordinate");
        }
        // Hit coordinates must meet the same finite, 30,000,000-magnitude bound as the origin.
        for (double coordinate : hits) {
            if (!Double.isFinite(coordinate) || Math.abs(coordinate) > 30_000_000)
                throw new IllegalArgumentException("Invalid Silent Gate hit");
        }
    }

    public static final Type<SilentGatePayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("synenor", "silent_gate"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SilentGatePayload> CODEC =
            new StreamCodec<>() {
                @Override public SilentGatePayload decode(RegistryFriendlyByteBuf b) {
                    int casterId = b.readVarInt();
                    long startedAt = b.readLong();
                    long phaseAt = b.readLong();
                    int phase = b.readVarInt();
                    double x = b.readDouble();
                    double y = b.readDouble();
                    double z = b.readDouble();
                    float yaw = b.readFloat();
                    long seed = b.readLong();
                    int skyCircles = b.readVarInt();
                    int barrageTicks = b.readVarInt();
                    int n = b.readVarInt();
                    // The count is checked before the arrays are allocated, so a huge or negative
                    // count throws instead of allocating.
                    if (n < 0 || n > MAX_SHOTS)
                        throw new IllegalArgumentException("Invalid Silent Gate shot count");
                    int[] shots = new int[n];
                    double[] hits = new double[n * 3];
                    // All shot ids are read before any hit coordinate, matching the two separate
                    // loops in encode.
                    for (int i = 0; i < n; i++) shots[i] = b.readVarInt();
                    for (int i = 0; i < hits.length; i++) hits[i] = b.readDouble();
                    // featured is sent shifted by one so NO_FEATURED encodes as 0
                    int featured = b.readVarInt() - 1;
                    return new SilentGatePayload(casterId, startedAt, phaseAt, phase,
                            x, y, z, yaw, seed, skyCircles, barrageTicks, shots, hits, featured);
                }

                @Override public void encode(RegistryFriendlyByteBuf b, SilentGatePayload v) {
                    b.writeVarInt(v.casterId);
                    b.writeLong(v.startedAt);
                    b.writeLong(v.phaseAt);
                    b.writeVarInt(v.phase);
                    b.writeDouble(v.x);
                    b.writeDouble(v.y);
                    b.writeDouble(v.z);
                    b.writeFloat(v.yaw);
                    b.writeLong(v.seed);
                    b.writeVarInt(v.skyCircles);
                    b.writeVarInt(v.barrageTicks);
                    b.writeVarInt(v.shots.length);
                    for (int s : v.shots) b.writeVarInt(s);
                    for (double h : v.hits) b.writeDouble(h);
                    b.writeVarInt(v.featured + 1);
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
