/* Stand-in for Minecraft's DamageSource (cannot be had here): one hit's damage type, the entity that dealt it directly and the entity behind it. */
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    /** The entity behind the hit (the shooter of a projectile), or null. */
    public Entity getEntity() { return causingEntity; }
    /** The entity that hit (the projectile itself), or null. */
    public Entity getDirectEntity() { return directEntity; }
    /** Where the hit came from: the direct entity's position, or null without one. */
    public Vec3 getSourcePosition() { return directEntity == null ? null : directEntity.position(); }
    public boolean is(TagKey<DamageType> tag) { return type.value().is(tag); }
    /** Whether the type is the registered one with this key; a type held without a key is none. */
    public boolean is(ResourceKey<DamageType> key) { return type instanceof Holder.Reference<DamageType> ref && ref.is(key); }

    @Override public String toString() {
        return "DamageSource[" + type.value() + (causingEntity != null ? ", by " + causingEntity.getType() : "") + "]";
    }
}
