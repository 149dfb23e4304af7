/* Stand-in for NeoForge's PlayerEvent (cannot be had here): events about one player. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class PlayerEvent extends Event {
    private final Player player;

    public PlayerEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }

    /** The player left the server. */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player p) { super(p); }
    }

    /** The player came back after dying (or from the end). */
    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player p) { super(p); }
    }
}
