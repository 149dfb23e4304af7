/* Stand-in for Minecraft's DamageTypes (cannot be had here): the keys of the built-in damage types that SyneNor and the stand-ins use, and their definitions. */
package net.minecraft.world.damagesource;

import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;

/**
 * Declares eight damage type keys and hands each to bootstrap's consumer as only a message id and
 * tags; the game registers many more types, with exhaustion, scaling and effects, and takes tags
 * from tag data.
 */
public final class DamageTypes {
    private DamageTypes() {}

    public static final ResourceKey<DamageType> EXPLOSION = key("explosion");
    public static final ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("fell_out_of_world");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall");
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire");
    public static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");

    /** Hands each built-in damage type to the registry that keeps them. */
    public static void bootstrap(BiConsumer<ResourceKey<DamageType>, DamageType> register) {
        register.accept(EXPLOSION, new DamageType("explosion", Set.of()));
        register.accept(FALLING_BLOCK, new DamageType("falling_block", Set.of()));
        register.accept(FELL_OUT_OF_WORLD, new DamageType("fell_out_of_world", Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY)));
        register.accept(IN_WALL, new DamageType("in_wall", Set.of()));
        register.accept(INDIRECT_MAGIC, new DamageType("indirect_magic", Set.of()));
        register.accept(ON_FIRE, new DamageType("on_fire", Set.of(DamageTypeTags.IS_FIRE)));
        register.accept(SONIC_BOOM, new DamageType("sonic_boom", Set.of()));
        register.accept(PLAYER_ATTACK, new DamageType("player", Set.of()));
    }

    private static ResourceKey<DamageType> key(String name) { return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name)); }
}
