/* Stand-in for Minecraft's SoundSource (not served by any registry): the category a sound is played in. */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, PLAYERS
}
