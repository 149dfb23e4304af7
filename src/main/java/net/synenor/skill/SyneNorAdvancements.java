/*
 * Grants this mod's advancements from in-game actions. award looks up an advancement in the
 * "synenor" namespace on the player's server and completes its "done" criterion. used does not
 * award right away: it queues a use_<mode> entry into the shared PENDING list, due at the current
 * server tick plus the delay from playsFor. tick must run every server tick to drain that list.
 * spellKill awards kill_1 or kill_2 right away when the killer holds a God Wand in skill mode 1 or
 * 2.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.List;

import net.synenor.item.SyneNorItem;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Central hook for mod-specific advancement triggers.
 *
 * These helpers grant God Wand advancements from in-game actions.
 */
public final class SyneNorAdvancements {
    private SyneNorAdvancements() {
    }

    /**
     * Grant an advancement to a player, if resolvable.
     *
     * @param player  The target player.
     * @param id      Advancement path (e.g. "use_0").
     *
     */
    public static void award(Entity player, String id) {
        // Any entity that is not a ServerPlayer, including null, returns here without effect.
        if (!(player instanceof ServerPlayer sp)) {return;}

        if (sp.level().getServer() == null) {return;}
        Identifier path = Identifier.fromNamespaceAndPath("synenor", id);
        // An id with no loaded advancement, such as "use_9", resolves to null and the grant is
        // skipped silently.
        AdvancementHolder advancement = sp.level().getServer().getAdvancements().get(path);
        if (advancement == null) {return;}
        // The criterion name "done" must match the criterion in the advancement's definition, or
        // nothing is completed.
        sp.getAdvancements().award(advancement, "done");

    }

    // ------------------------------------------------------------------
    // Delayed skill-use advancements
    // ------------------------------------------------------------------

    /**
     * Award use_&lt;n&gt; after the skill's delay from {@link #playsFor} has passed,
     * deferred via the server tick.
      */
    public static void used(ServerPlayer player, int mode) {
        // Only modes 0 to 7 are queued. Modes 0 and 7 fall through to the default delay of
        // playsFor.
        if (mode < 0 || mode >= 8 || player.level().getServer() == null) {return;}

        // For mode 3 queued at server tick 1000, the due tick is 1000 + 482 = 1482.
        PENDING.add(new Pending(player, "use_" + mode,
                player.level().getServer().getTickCount() + playsFor(mode)));
    }

    // Ticks to wait before awarding the use advancement of a skill mode;
    // 20 for modes without a delay of their own.
    static int playsFor(int mode) {
        // Returns a delay in server ticks. Modes 1 to 6 each have their own value, and every other
        // mode, including 0 and 7, gets 20.
        return switch (mode) {
            case 1 -> 100;
            case 2 -> 80;
            case 3 -> 482;
            case 4 -> 40;
            case 5 -> 438;
            case 6 -> 115;
            default -> 20;
        };
    }

    /**
     * Holds the live player reference, so tick can check whether that player has since
     * disconnected.
     */
    private record Pending(ServerPlayer player, String id, int due){}

    private static final List<Pending> PENDING = new ArrayList<>();

    /**
     * Drains PENDING and must be called once per server tick. Entries only leave the list here.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || PENDING.isEmpty()) {return;}
        int now = server.getTickCount();
        PENDING.removeIf(p -> {
            // A player who disconnected before the due tick is dropped without the award, and it
            // is not re-queued on rejoin.
            if (p.player().hasDisconnected()) {return true;}
            // Entries not yet due stay in the list. An entry whose due tick equals now is awarded
            // on this pass.
            if (now < p.due()) {return false;}
            award(p.player(), p.id());
            return true;
        });
    }

    /**
     * Milestone: a kill by a player holding the God Wand in skill mode 1 or 2.
     */
    public static void spellKill(Entity killer, LivingEntity dead) {
        if (!(killer instanceof ServerPlayer player)) {return;}
        ItemStack mainHand = player.getMainHandItem();
        if (!(mainHand.getItem() instanceof SyneNorItem)) {return;}
        int mode = SyneNorItem.getSkillMode(mainHand);
        // Yields the ids "kill_1" or "kill_2". A wand in any other mode grants nothing.
        if (mode == 1 || mode == 2) { award(player, "kill_" + mode); }
    }
}
