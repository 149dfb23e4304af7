/* Stand-in for Minecraft's SoundEngine (cannot be had here): the audio device behind the sound manager; none is opened here, it gives the volume each sound plays at. */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.util.Mth;

public class SoundEngine {
    /** The sound's own volume, 0 to 1 (every sound category is at full volume here). */
    public float calculateVolume(SoundInstance sound) { return Mth.clamp(sound.getVolume(), 0.0F, 1.0F); }
}
