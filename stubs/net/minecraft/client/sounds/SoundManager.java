/*
 * Stand-in for Minecraft's SoundManager (cannot be had here): keeps the sounds that are
 * playing. Sound is a device, so nothing is heard: plays are counted, tickable sounds are ticked
 * each client tick until they stop themselves, looping ones play until stopped, and a one-shot
 * counts as playing for ONE_SHOT_TICKS ticks (its real length is not known without audio). The
 * sound engine gives each sound's volume when it starts and, for a tickable one, after each tick.
 */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    public static final int ONE_SHOT_TICKS = 20;

    private final SoundEngine soundEngine = new SoundEngine();
    /** The playing sounds, each with the ticks it has played. */
    private final Map<SoundInstance, Integer> playing = new LinkedHashMap<>();
    /** The volume each playing sound plays at. */
    private final Map<SoundInstance, Float> volumes = new LinkedHashMap<>();
    /** For the host: how many sounds were started. */
    public int played;

    public void play(SoundInstance sound) {
        played++;
        playing.put(sound, 0);
        volumes.put(sound, soundEngine.calculateVolume(sound));
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
        volumes.remove(sound);
    }

    public boolean isActive(SoundInstance sound) { return playing.containsKey(sound); }

    /** One client tick: ticks the tickable sounds and drops those that ended. Minecraft.tick calls it. */
    public void tick() {
        for (SoundInstance sound : new ArrayList<>(playing.keySet())) {
            int age = playing.merge(sound, 1, Integer::sum);
            if (sound instanceof TickableSoundInstance t) {
                if (!t.isStopped()) t.tick();
                if (t.isStopped()) stop(sound);
                else volumes.put(sound, soundEngine.calculateVolume(sound));
            } else if (!sound.isLooping() && age >= ONE_SHOT_TICKS) {
                stop(sound);
            }
        }
    }

    /** For the host: the sounds playing now, each with its volume. */
    public Map<SoundInstance, Float> playing() { return volumes; }
}
