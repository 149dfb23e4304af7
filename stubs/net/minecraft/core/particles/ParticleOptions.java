/* Stand-in for Minecraft's ParticleOptions (cannot be had here): what a particle is spawned with, naming its type. */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
