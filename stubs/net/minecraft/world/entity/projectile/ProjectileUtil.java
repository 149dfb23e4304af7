/* Stand-in for Minecraft's ProjectileUtil (cannot be had here): what a moving entity hits along its path this tick. */
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The first block or entity on the way from the entity's position along its velocity. */
    public static HitResult getHitResultOnMoveVector(Entity entity, Predicate<Entity> filter) {
        Level level = entity.level();
        Vec3 from = entity.position(), to = from.add(entity.getDeltaMovement());
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        Vec3 end = hit.getType() != HitResult.Type.MISS ? hit.getLocation() : to;
        EntityHitResult e = getEntityHitResult(level, entity, from, end,
                entity.getBoundingBox().expandTowards(entity.getDeltaMovement()).inflate(1.0), filter);
        return e != null ? e : hit;
    }

    /** The nearest entity, other than the shooter, whose box (grown by 0.3) the segment meets. */
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter) {
        EntityHitResult best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : level.getEntities(shooter, area, filter)) {
            var at = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < bestD) {
                bestD = from.distanceToSqr(at.get());
                best = new EntityHitResult(e, at.get());
            }
        }
        return best;
    }

    /** The nearest entity the shooter's look segment meets within maxDistanceSqr, or null. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB area, Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult hit = getEntityHitResult(shooter.level(), shooter, from, to, area, filter);
        return hit != null && from.distanceToSqr(hit.getLocation()) <= maxDistanceSqr ? hit : null;
    }
}
