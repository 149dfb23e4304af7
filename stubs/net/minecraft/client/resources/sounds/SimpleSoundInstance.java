/* Stand-in for Minecraft's SimpleSoundInstance (cannot be had here): a sound with fixed settings, played once or looped. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    /** Played once at a point, fading with distance. */
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, double x, double y, double z) {
        this(sound.location(), source, volume, pitch, random, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false);
    }

    public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random, boolean looping,
                               int delay, SoundInstance.Attenuation attenuation, double x, double y, double z, boolean relative) {
        super(location, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }
}
