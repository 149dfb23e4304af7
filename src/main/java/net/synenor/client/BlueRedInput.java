/*
 * Tracks whether the attack button counts as held for the blue/red skill, and sends a
 * BlueInputPayload to the server only when that state flips. tick runs each client tick: it merges
 * the attack key with attackHeld, gates the result on eligible and on the window and screen state
 * through the pure edge function, and keeps it in held. reset clears both flags between sessions.
 */
package net.synenor.client;

import net.synenor.item.SyneNorItem;
import net.synenor.network.BlueInputPayload;
import net.synenor.platform.Services;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side attack-button watcher for blue/red: sends changes of the held attack state to the
 * server.
 */
public final class BlueRedInput {
    /**
     * The last state sent to the server; it is compared every tick so that a packet goes out only
     * on a change.
     */
    private static boolean held;
    /**
     * Extra attack-held signal set from elsewhere in the client; combined with the attack key.
     */
    public static boolean attackHeld;

    private BlueRedInput() {
    }

    /**
     * The item must be a SyneNorItem in skill mode 8 in the main hand; the off hand is never
     * checked.
     */
    public static boolean eligible(Player player) {
        return player != null
                && !player.isSpectator()
                && player.getMainHandItem().getItem() instanceof SyneNorItem
                && SyneNorItem.getSkillMode(player.getMainHandItem()) == 8;
    }

    /**
     * Pure edge detection: returns the new held state when it changes, otherwise null. Attack only
     * counts while eligible, with no screen open and the window focused.
     */
    public static Boolean edge(boolean wasHeld, boolean attackDown, boolean eligible,
                               boolean screenOpen, boolean windowFocused) {
        boolean now = attackDown && eligible && !screenOpen && windowFocused;
        if (now == wasHeld) {
            return null;
        }
        return now;
    }

    public static void tick(Minecraft client) {
        // Without a player or connection, held is dropped without sending a packet, so the first
        // connected tick starts from released.
        if (client.player == null || client.getConnection() == null) {
            held = false;
            return;
        }
        Boolean next = edge(held,
                client.options.keyAttack.isDown() || attackHeld,
                eligible(client.player),
                client.gui.screen() != null,
                client.isWindowActive());
        if (next == null) {
            return;
        }
        held = next;
        // A release is sent as soon as eligibility, focus or the screen state drops, even while
        // the key is still down.
        Services.NETWORK.sendToServer(new BlueInputPayload(held));
    }

    /** Disconnect/world change: never carry a held attack edge into the next session. */
    public static void reset() {
        held = false;
        attackHeld = false;
    }
}
