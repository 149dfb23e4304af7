/* Stand-in for Minecraft's SoundEngine (cannot be had here): the audio device behind the sound manager; none is opened here, the class is only a mixin target. */
package net.minecraft.client.sounds;

public class SoundEngine {}
