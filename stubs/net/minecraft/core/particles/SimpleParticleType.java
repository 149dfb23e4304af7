/* Stand-in for Minecraft's SimpleParticleType (cannot be had here): a particle type that takes no options, so it is its own options. */
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    SimpleParticleType(Identifier id) { super(id); }

    @Override public SimpleParticleType getType() { return this; }
}
