/* Stand-in for Minecraft's SoundInstance (cannot be had here): one playing of a sound, with its category and how it fades with distance. */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    SoundSource getSource();
    boolean isLooping();
    float getVolume();

    enum Attenuation { NONE, LINEAR }
}
