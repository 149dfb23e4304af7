/* Stand-in for Minecraft's player Abilities (cannot be had here): what the player's game mode allows. */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild;
}
