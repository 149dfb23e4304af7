/* Stand-in for Minecraft's TamableAnimal (cannot be had here): a mob that a player can own. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob implements OwnableEntity {
    private LivingEntity owner;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void tame(LivingEntity by) { owner = by; }
    public boolean isOwnedBy(LivingEntity e) { return e != null && owner != null && e.getUUID().equals(owner.getUUID()); }
    @Override public EntityReference<LivingEntity> getOwnerReference() { return owner == null ? null : new EntityReference<>(owner.getUUID()); }
    @Override public LivingEntity getOwner() { return owner; }
}
