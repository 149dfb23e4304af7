/* Stand-in for Minecraft's AbstractContainerMenu (cannot be had here): the menu a player has open; the player's own inventory when none is. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public class AbstractContainerMenu {
    private int broadcasts;

    public boolean stillValid(Player player) { return player.isAlive(); }
    public void broadcastChanges() { broadcasts++; }
}
