/* Stand-in for Minecraft's AbstractHurtingProjectile (cannot be had here): a projectile that speeds up by its acceleration power each tick. */
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override public void tick() {
        super.tick();
        var v = getDeltaMovement();
        setDeltaMovement(v.add(v.normalize().scale(accelerationPower)));
        setPos(position().add(getDeltaMovement()));
    }
}
