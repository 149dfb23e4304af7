/* Stand-in for Minecraft's AbstractSoundInstance (cannot be had here): a sound's settings (volume, pitch, position, looping, delay, attenuation, relative to the listener), which subclasses set. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Unlike Minecraft's class, this stub offers no getters for pitch, position, delay, attenuation or
 * relative, so those fields are read only by toString.
 */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x, y, z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this(sound.location(), source, random);
    }

    protected AbstractSoundInstance(Identifier location, SoundSource source, RandomSource random) {
        this.location = location;
        this.source = source;
        this.random = random;
    }

    @Override public SoundSource getSource() { return source; }
    @Override public boolean isLooping() { return looping; }
    @Override public float getVolume() { return volume; }

    @Override public String toString() { return getClass().getSimpleName() + "[" + location + ", volume " + volume + ", pitch " + pitch + "]"; }
}
