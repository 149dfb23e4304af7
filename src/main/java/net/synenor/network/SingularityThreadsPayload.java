/*
 * Sends a list of beam entity ids and a recall duration from server to client. Both are checked in
 * the compact constructor, and the codec encodes a count, then each id, then the duration.
 */
package net.synenor.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → Client thread effect payload.
 *
 * @param beamIds     Beam entity IDs, at most 144.
 * @param recallTicks Recall duration in ticks, 0 to 20.
 */
public record SingularityThreadsPayload(List<Integer> beamIds, int recallTicks)
        implements CustomPacketPayload {
    public SingularityThreadsPayload {
        // At most 144 ids and a recall time of 0 to 20 ticks are accepted. A null list fails on
        // size() before any of these checks.
        if (beamIds.size() > 144 || recallTicks < 0 || recallTicks > 20)
            throw new IllegalArgumentException("Invalid thread effect");
        // List.copyOf stores an unmodifiable list and throws on null elements, so encode can unbox
        // every id.
        beamIds = List.copyOf(beamIds);
    }
    public static final CustomPacketPayload.Type<SingularityThreadsPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("synenor",
                    "singularity_threads"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SingularityThreadsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SingularityThreadsPayload decode(RegistryFriendlyByteBuf buf) {
                    int count = buf.readVarInt();
                    // The count is checked before the list is sized, so a bad count fails before
                    // any id is read.
                    if (count < 0 || count > 144)
                        throw new IllegalArgumentException("Too many thread references");
                    ArrayList<Integer> ids = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) ids.add(buf.readVarInt());
                    return new SingularityThreadsPayload(ids, buf.readVarInt());
                }
                @Override
                public void encode(RegistryFriendlyByteBuf buf, SingularityThreadsPayload value) {
                    buf.writeVarInt(value.beamIds.size());
                    for (int id : value.beamIds) buf.writeVarInt(id);
                    buf.writeVarInt(value.recallTicks);
                }
            };
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
}
