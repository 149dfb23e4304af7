/*
 * Carries a requested skill mode and inventory slot from client to server. The record accepts any
 * pair when built or decoded, and matchesHeldSlot is the check that bounds them.
 */
package net.synenor.network;

import net.synenor.item.SyneNorItem;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client → Server payload to set the player's selected skill.
 * The slot must be the offhand slot (40) or the currently selected hotbar slot.
 */
public record SelectSkillPayload(int mode, int slot) implements CustomPacketPayload {

    public static final Type<SelectSkillPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("synenor", "select_skill"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SelectSkillPayload> CODEC =
            new StreamCodec<>() {
                @Override public SelectSkillPayload decode(RegistryFriendlyByteBuf b) {
                    return new SelectSkillPayload(b.readVarInt(), b.readVarInt());
                }
                @Override public void encode(RegistryFriendlyByteBuf b, SelectSkillPayload p) {
                    b.writeVarInt(p.mode());
                    b.writeVarInt(p.slot());
                }
            };

    /** Returns whether mode/slot can affect the slot the player is holding. */
    public boolean matchesHeldSlot(int selectedSlot) {
        // Mode must lie in 0 to 10. Slot 40 always passes, and a hotbar slot 0 to 8 passes only
        // when it equals selectedSlot. So mode 3 with slot 5 passes for selectedSlot 5 and fails
        // for selectedSlot 2.
        return mode >= 0
                && mode < SyneNorItem.TOTAL_MODES
                && (slot == 40
                || (slot >= 0 && slot < 9 && slot == selectedSlot));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
