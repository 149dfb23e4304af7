/*
 * Reports one skill's cooldown as a total tick count, a remaining tick count and a recall flag. It
 * is validated on construction, so a decoded packet with out-of-range values throws.
 */
package net.synenor.network;

import net.synenor.item.SyneNorItem;
import net.synenor.skill.SkillCooldownState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Cooldown snapshot for one skill slot. Only mode 1 may carry the recall flag.
 */
public record SkillCooldownPayload(int mode, int durationTicks, int remainingTicks, boolean recall)
        implements CustomPacketPayload {
    public SkillCooldownPayload {
        // mode must be 0 to 11, durationTicks 0 to 720000, and remainingTicks no greater than
        // durationTicks. Mode 1 with duration 200, remaining 50 and recall set passes; the same
        // values with mode 2 throw.
        if (mode < 0 || mode >= SkillCooldownState.SLOTS || durationTicks < 0
                || durationTicks > SkillCooldownState.MAX_TICKS
                || remainingTicks < 0 || remainingTicks > durationTicks
                || (recall && mode != SyneNorItem.MODE_ARCANE_ORB)) {
            throw new IllegalArgumentException("Invalid skill cooldown packet");
        }
    }

    public static final Type<SkillCooldownPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("synenor", "skill_cooldown"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SkillCooldownPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SkillCooldownPayload decode(RegistryFriendlyByteBuf b) {
                    // Arguments are read in component order, three varints then a boolean,
                    // matching encode.
                    return new SkillCooldownPayload(b.readVarInt(), b.readVarInt(),
                            b.readVarInt(), b.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf b, SkillCooldownPayload p) {
                    b.writeVarInt(p.mode);
                    b.writeVarInt(p.durationTicks);
                    b.writeVarInt(p.remainingTicks);
                    b.writeBoolean(p.recall);
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
