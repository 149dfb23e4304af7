/* Stand-in for Minecraft's DamageSources (cannot be had here): makes damage sources of the built-in types, taken from a level's damage type registry. */
package net.minecraft.world.damagesource;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSources {
    private final HolderLookup<DamageType> types;

    public DamageSources(HolderLookup.Provider registries) {
        this.types = registries.lookupOrThrow(Registries.DAMAGE_TYPE);
    }

    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(types.getOrThrow(key), direct, causing);
    }

    /** Magic sent by the causing entity through the direct one (a thrown potion, a spell). */
    public DamageSource indirectMagic(Entity direct, Entity causing) { return source(DamageTypes.INDIRECT_MAGIC, direct, causing); }
    /** A falling block hitting, dealt by the entity (which is both direct and causing). */
    public DamageSource fallingBlock(Entity entity) { return source(DamageTypes.FALLING_BLOCK, entity, entity); }
    public DamageSource explosion(Entity direct, Entity causing) { return source(DamageTypes.EXPLOSION, direct, causing); }
    public DamageSource inWall() { return source(DamageTypes.IN_WALL, null, null); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD, null, null); }
    /** A player's melee hit. */
    public DamageSource playerAttack(net.minecraft.world.entity.player.Player player) { return source(DamageTypes.PLAYER_ATTACK, player, player); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE, null, null); }
}
