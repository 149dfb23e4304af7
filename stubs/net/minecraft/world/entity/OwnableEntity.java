/* Stand-in for Minecraft's OwnableEntity (not served by any registry): an entity that can have an owner. */
package net.minecraft.world.entity;

public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();
    LivingEntity getOwner();
}
