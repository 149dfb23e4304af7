/* Stand-in for Minecraft's PowerParticleOption (cannot be had here): a particle of a type that takes a strength. */
package net.minecraft.core.particles;

public record PowerParticleOption(ParticleType<PowerParticleOption> type, float power) implements ParticleOptions {
    public static PowerParticleOption create(ParticleType<PowerParticleOption> type, float power) { return new PowerParticleOption(type, power); }

    @Override public ParticleType<PowerParticleOption> getType() { return type; }
}
