/*
 * Stand-in for Minecraft's ClientLevel (not served by any registry): the level as the client holds
 * it, a client-side Level (the same flat world) with its world clocks. Local sounds go to the sound
 * manager; particles are counted like the level's others.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.client.ClientClockManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ClientLevel extends Level {
    private final ClientClockManager clockManager = new ClientClockManager();
    private final EnvironmentAttributes environmentAttributes = new EnvironmentAttributes();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, type, true);
    }

    public ClientClockManager clockManager() { return clockManager; }
    public EnvironmentAttributes environmentAttributes() { return environmentAttributes; }

    /** One client tick: the level's entities and its clocks. */
    @Override public void tick() {
        super.tick();
        clockManager.tick();
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, getRandom(), x, y, z));
    }

    /** A particle shown however far away it is; counted, not drawn. */
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    /** The environment values (sky color, light, ...) the level derives from its clocks each tick; nothing is cached here. */
    public static final class EnvironmentAttributes {
        public void invalidateTickCache() {}
    }
}
