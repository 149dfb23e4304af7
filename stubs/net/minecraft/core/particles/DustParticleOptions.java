/* Stand-in for Minecraft's DustParticleOptions (cannot be had here): a dust particle of an RGB colour (as an int) and a scale. */
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    @Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
