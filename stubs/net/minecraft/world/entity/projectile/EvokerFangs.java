/* Stand-in for Minecraft's EvokerFangs (cannot be had here): fangs summoned by an owner. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EvokerFangs extends Entity {
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) { super(type, level); }

    public LivingEntity getOwner() { return owner; }
    public void setOwner(LivingEntity o) { owner = o; }
}
