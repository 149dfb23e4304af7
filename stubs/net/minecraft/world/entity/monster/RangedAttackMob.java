/* Stand-in for Minecraft's RangedAttackMob (not served by any registry): a mob that attacks from range. */
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
