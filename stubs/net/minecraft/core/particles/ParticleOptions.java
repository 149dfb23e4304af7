/* Stand-in for Minecraft's ParticleOptions (not served by any registry): what a particle is spawned with, naming its type. */
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
