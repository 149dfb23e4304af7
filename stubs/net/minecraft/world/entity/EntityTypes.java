/* Stand-in for Minecraft's built-in entity types (cannot be had here): the vanilla types SyneNor names, and a wolf as a tamable one. */
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {
    private EntityTypes() {}

    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display",
            new EntityType<>(Display.BlockDisplay::new, MobCategory.MISC, 0f, 0f));
    public static final EntityType<Creeper> CREEPER = register("creeper",
            new EntityType<>(Creeper::new, MobCategory.MONSTER, 0.6f, 1.7f));
    /**
     * In this stub the guardian, elder guardian and warden all create plain Monster objects, and
     * the wolf a plain TamableAnimal, where Minecraft makes an instance of each mob's own class.
     */
    public static final EntityType<Monster> GUARDIAN = register("guardian",
            new EntityType<>(Monster::new, MobCategory.MONSTER, 0.85f, 0.85f));
    public static final EntityType<Monster> ELDER_GUARDIAN = register("elder_guardian",
            new EntityType<>(Monster::new, MobCategory.MONSTER, 2f, 2f));
    public static final EntityType<Monster> WARDEN = register("warden",
            new EntityType<>(Monster::new, MobCategory.MONSTER, 0.9f, 2.9f));
    public static final EntityType<TamableAnimal> WOLF = register("wolf",
            new EntityType<>(TamableAnimal::new, MobCategory.CREATURE, 0.6f, 0.85f));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb",
            new EntityType<>((t, l) -> new ExperienceOrb(l, 0, 0, 0, 0), MobCategory.MISC, 0.5f, 0.5f));
    public static final EntityType<Player> PLAYER = register("player",
            new EntityType<>((t, l) -> null, MobCategory.MISC, 0.6f, 1.8f));

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), type);
    }

    /** Touched by BuiltInRegistries so that every type is registered before the registry is read. */
    public static void bootstrap() {}
}
