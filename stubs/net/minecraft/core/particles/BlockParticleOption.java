/* Stand-in for Minecraft's BlockParticleOption (cannot be had here): a particle showing a block state, such as block debris. */
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public record BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) implements ParticleOptions {
    @Override public ParticleType<BlockParticleOption> getType() { return type; }
}
