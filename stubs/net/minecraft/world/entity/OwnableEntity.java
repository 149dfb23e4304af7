/* Stand-in for Minecraft's OwnableEntity (cannot be had here): an entity that can have an owner. */
package net.minecraft.world.entity;

public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();
    LivingEntity getOwner();
}
