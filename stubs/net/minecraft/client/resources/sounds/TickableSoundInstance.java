/* Stand-in for Minecraft's TickableSoundInstance (cannot be had here): a sound the sound manager ticks while it plays, until it reports itself stopped. */
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();
    void tick();
}
