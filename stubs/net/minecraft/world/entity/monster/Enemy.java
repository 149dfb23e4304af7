/* Stand-in for Minecraft's Enemy marker (not served by any registry): hostile mobs implement it. */
package net.minecraft.world.entity.monster;

public interface Enemy {
}
