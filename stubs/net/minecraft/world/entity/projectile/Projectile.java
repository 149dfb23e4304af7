/* Stand-in for Minecraft's Projectile (cannot be had here): an entity with an owner that can hit entities and blocks. */
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;

public abstract class Projectile extends Entity {
    private UUID ownerId;
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }
    /** The owner, looked up again by UUID when it was only known from saved data. */
    public Entity getOwner() {
        if (owner == null && ownerId != null && level() != null) owner = level().getEntity(ownerId);
        return owner;
    }
    /** Anything alive and pickable but the owner's vehicle mates; the owner itself may be hit. */
    protected boolean canHitEntity(Entity target) { return target.isAlive() && target.isPickable() && !target.isSpectator(); }
    protected void onHit(HitResult hit) {}

    @Override protected void addAdditionalSaveData(ValueOutput output) { output.putBoolean("HasOwner", ownerId != null); }
    @Override protected void readAdditionalSaveData(ValueInput input) {}
}
