/* Stand-in for Minecraft's SoundSource (cannot be had here): the category a sound is played in. */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, PLAYERS
}
