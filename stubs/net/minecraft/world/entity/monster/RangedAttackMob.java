/* Stand-in for Minecraft's RangedAttackMob (cannot be had here): a mob that attacks from range. */
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
