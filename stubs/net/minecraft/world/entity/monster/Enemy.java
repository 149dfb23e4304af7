/* Stand-in for Minecraft's Enemy marker (cannot be had here): hostile mobs implement it. */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
