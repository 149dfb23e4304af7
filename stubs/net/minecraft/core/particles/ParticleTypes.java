/* Stand-in for Minecraft's ParticleTypes (cannot be had here): the particle types SyneNor names, each with an identifier named after it. */
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/**
 * Each type here only holds its identifier, in no registry and with no codec; Minecraft enters
 * every particle type in its particle type registry with codecs for sending it.
 */
public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleType<BlockParticleOption> BLOCK = type("block");
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = simple("campfire_cosy_smoke");
    public static final SimpleParticleType CRIT = simple("crit");
    public static final ParticleType<PowerParticleOption> DRAGON_BREATH = type("dragon_breath");
    /** The type of every DustParticleOptions. */
    public static final ParticleType<DustParticleOptions> DUST = type("dust");
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType ENCHANTED_HIT = simple("enchanted_hit");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType EXPLOSION = simple("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = simple("explosion_emitter");
    public static final SimpleParticleType FLAME = simple("flame");
    public static final ParticleType<ColorParticleOption> FLASH = type("flash");
    public static final SimpleParticleType LAVA = simple("lava");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType SMOKE = simple("smoke");
    public static final SimpleParticleType SONIC_BOOM = simple("sonic_boom");
    public static final SimpleParticleType SOUL_FIRE_FLAME = simple("soul_fire_flame");
    public static final SimpleParticleType SWEEP_ATTACK = simple("sweep_attack");
    public static final SimpleParticleType WITCH = simple("witch");

    private static SimpleParticleType simple(String name) { return new SimpleParticleType(Identifier.withDefaultNamespace(name)); }
    private static <T extends ParticleOptions> ParticleType<T> type(String name) { return new ParticleType<>(Identifier.withDefaultNamespace(name)); }
}
