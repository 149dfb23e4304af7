/* Stand-in for Minecraft's ColorParticleOption (cannot be had here): a particle of a type that takes an ARGB colour. */
package net.minecraft.core.particles;

public record ColorParticleOption(ParticleType<ColorParticleOption> type, int color) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) { return new ColorParticleOption(type, argb); }

    @Override public ParticleType<ColorParticleOption> getType() { return type; }
}
