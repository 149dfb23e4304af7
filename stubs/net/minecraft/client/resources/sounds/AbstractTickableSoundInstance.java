/* Stand-in for Minecraft's AbstractTickableSoundInstance (cannot be had here): a sound that updates itself each tick and stops itself when done. */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        super(sound, source, random);
    }

    @Override public final boolean isStopped() { return stopped; }

    protected final void stop() {
        stopped = true;
        looping = false;
    }
}
