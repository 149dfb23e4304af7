/* Stand-in for Minecraft's Mob (cannot be had here): a living entity that can have a target and a leash. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private boolean leashed;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() { return target; }
    public boolean isLeashed() { return leashed; }
}
