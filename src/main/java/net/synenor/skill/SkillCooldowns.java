/*
 * Keeps each server player's cooldown timers and mirrors every change to that player's client.
 * ready checks and reports a cooldown, start begins one, and both push the slot through sync;
 * reset clears every slot and syncs all twelve. Time is player.tickCount, so every call for a
 * player uses that clock.
 */
package net.synenor.skill;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.synenor.item.SyneNorItem;
import net.synenor.network.SkillCooldownPayload;
import net.synenor.platform.Services;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Server-side cooldowns for each wand mode. */
public final class SkillCooldowns {
    /**
     * The owner is held weakly because a WeakHashMap value that strongly referenced its key would
     * keep the entry from being cleared.
     */
    private record Entry(WeakReference<ServerPlayer> owner, SkillCooldownState timers) {
    }

    private static final Map<ServerPlayer, Entry> STATES = new WeakHashMap<>();

    private SkillCooldowns() {
    }

    // Recreates the entry when the stored reference is not this exact player instance
    private static SkillCooldownState state(ServerPlayer player) {
        Entry entry = STATES.get(player);
        // An equal key can map to an entry made for another instance; that entry is replaced with
        // fresh, zeroed timers.
        if (entry == null || entry.owner().get() != player) {
            STATES.remove(player);
            entry = new Entry(new WeakReference<>(player), new SkillCooldownState());
            STATES.put(player, entry);
        }
        return entry.timers();
    }

    public static void reset(ServerPlayer player) {
        STATES.remove(player);
        // sync recreates an empty state, so every slot goes out as duration 0 and remaining 0.
        for (int mode = 0; mode < SkillCooldownState.SLOTS; mode++)
            sync(player, mode);
    }

    public static boolean ready(Player user, int mode) {
        if (!(user instanceof ServerPlayer player))
            return true;
        int left = state(player).remaining(mode, player.tickCount);
        if (left == 0)
            return true;
        // Resyncs so a client that showed the skill as ready sees the true cooldown.
        sync(player, mode);
        if (mode != SyneNorItem.MODE_BLUE_RED && mode != SkillCooldownState.RED_SLOT)
            player.sendOverlayMessage(Component.translatable(
                    "message.synenor.skill_cooldown",
                    Component.translatable("skill.synenor." + mode),
                    (left + 19) / 20));
        return false;
    }

    public static void start(Player user, int mode, int ticks) {
        if (!(user instanceof ServerPlayer player))
            return;
        SyneNorAdvancements.used(player, mode);
        // The full duration starts as remaining; an invalid mode or tick count makes set throw.
        state(player).set(mode, ticks, ticks, player.tickCount);
        sync(player, mode);
    }

    public static void sync(ServerPlayer player, int mode) {
        if (player == null || player.hasDisconnected())
            return;
        // Creates an entry if none exists, so an unseen player is sent zeros.
        SkillCooldownState state = state(player);
        // The last field is true only for mode 1 while ShockwaveSlicer reports an active task for
        // this player.
        Services.NETWORK.sendToPlayer(player, new SkillCooldownPayload(mode,
                state.duration(mode), state.remaining(mode, player.tickCount),
                mode == SyneNorItem.MODE_ARCANE_ORB && ShockwaveSlicer.hasActiveTask(player)));
    }
}
