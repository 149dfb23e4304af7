/* Stand-in for Minecraft's ParticleType (cannot be had here): a kind of particle, known by its identifier. */
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public class ParticleType<T extends ParticleOptions> {
    private final Identifier id;

    ParticleType(Identifier id) { this.id = id; }

    /** The identifier, so particles can be counted and printed by type. */
    @Override public String toString() { return id.toString(); }
}
