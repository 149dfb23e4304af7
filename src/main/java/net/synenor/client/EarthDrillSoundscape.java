/*
 * Plays the client-side earth drill audio, timed by the level game time recorded in start().
 * start() fixes a volume from the listener's distance and checks whether a usable custom recording
 * is packaged. If one is, it plays that once at the drill centre; otherwise tick() fires a
 * scripted run of built-in sounds by age. All state is static, and every started sound is
 * remembered so reset() can stop it when the run ends, the level changes or a new run starts.
 */
package net.synenor.client;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Earth drill sound sequence: custom audio when present, vanilla sound cues otherwise. */
public final class EarthDrillSoundscape {
    private static final Identifier AUDIO =
            Identifier.fromNamespaceAndPath("synenor", "earth_drill_sequence");
    private static final String PLACEHOLDER_SHA =
            "225b65ec21cc27259fd742d6e1488a69c28f4a0365301d533eeaf433e3c60443";
    /**
     * Every sound this class has started, kept so reset() can stop them.
     */
    private static final List<SoundInstance> voices =
            new ArrayList<>();
    private static ClientLevel world;
    private static long start;
    /**
     * Highest age already cued; tick() uses it to avoid replaying cues.
     */
    private static int lastAge;
    private static float gain;
    private static boolean custom;

    /**
     * Accepts only data that starts with the Ogg capture pattern OggS and whose SHA-256 differs
     * from PLACEHOLDER_SHA; a matching hash counts as no custom audio.
     */
    static boolean isCustomAudio(byte[] bytes) {
        if (bytes.length < 4 || bytes[0] != 'O' || bytes[1] != 'g' || bytes[2] != 'g'
                || bytes[3] != 'S') {
            return false;
        }
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            return !hash.equals(PLACEHOLDER_SHA);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static float distanceGain(double distance) {
        // Full volume within 48 blocks, silent from 160, linear in between: at 104 blocks,
        // (160-104)/112 = 0.5.
        return (float) Math.clamp((160.0 - distance) / 112.0, 0.0, 1.0);
    }

    public static void start(Vec3 center) {
        // Stops any earlier run first, which also clears custom, so a missing resource falls back
        // to the built-in cues.
        reset();
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) return;
        world = client.level;
        start = world.getGameTime();
        lastAge = -1;
        gain = distanceGain(client.player.position().distanceTo(center));
        Optional<Resource> resource = client.getResourceManager().getResource(
                Identifier.fromNamespaceAndPath("synenor", "sounds/earth_drill_sequence.ogg"));
        if (resource.isPresent()) {
            try (InputStream input = resource.get().open()) {
                custom = isCustomAudio(input.readAllBytes());
            } catch (IOException ignored) {
                custom = false;
            }
        }
        if (custom) {
            playAt(AUDIO, 0.9f, 1.0f, center);
        } else {
            cue(0);
        }
        // Age 0 has just been cued, so tick() starts from 1.
        lastAge = 0;
    }

    public static void tick(Minecraft client) {
        if (world == null) return;
        if (world != client.level || client.player == null) {
            reset();
            return;
        }
        int age = (int) (world.getGameTime() - start);
        if (!custom) {
            if (age < 0 || age > 200) {
                reset();
                return;
            }
            // After missed ticks only the last three ages are replayed: lastAge 160 and age 172
            // give first 170, so cues 161 to 169 are skipped.
            int first = Math.max(lastAge + 1, age - 2);
            // The cue at 167 is forced even when the catch-up window jumps past it.
            if (lastAge < 167 && 167 < first) cue(167);
            // Cues stop at 176, but the run is reset only after age 200, which stops anything
            // still playing.
            for (int tick = first; tick <= Math.min(age, 176); tick++) cue(tick);
        } else if (age < 0 || age > 1_200) {
            reset();
            return;
        }
        lastAge = Math.max(lastAge, age);
    }

    private static void cue(int age) {
        if (age == 0) { play(SoundEvents.HEAVY_CORE_BREAK, 0.7f, 0.7f);
            play(SoundEvents.BEACON_ACTIVATE, 0.35f, 0.85f); }
        // Basalt breaks sound every 12 ticks up to 84 with rising pitch (0.842 at 48), grindstone
        // every 20 from 40 to 140, and breeze air at 108, 126 and 144.
        if (age > 0 && age <= 88 && age % 12 == 0) play(SoundEvents.BASALT_BREAK, 0.38f, 0.65f + age * 0.004f);
        if (age >= 38 && age <= 158 && age % 20 == 0) play(SoundEvents.GRINDSTONE_USE, 0.38f + age * 0.001f, 0.65f + age * 0.004f);
        if (age >= 96 && age <= 158 && age % 18 == 0) play(SoundEvents.BREEZE_IDLE_AIR, 0.35f + (age - 96) * 0.003f, 0.8f + (age - 96) * 0.008f);
        if (age == 159) play(SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.8f, 1.15f);
        if (age == 167) { play(SoundEvents.GENERIC_EXPLODE.value(), 0.9f, 0.55f);
            play(SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.7f, 0.6f); }
    }

    private static void play(SoundEvent event, float volume, float pitch) {
        play(event.location(), volume, pitch);
    }

    private static void play(Identifier id, float volume, float pitch) {
        // No attenuation and a relative position of 0,0,0 play the sound at the listener at
        // volume*gain, wherever the drill is.
        SimpleSoundInstance sound = new SimpleSoundInstance(id, SoundSource.PLAYERS, volume * gain, pitch,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
        voices.add(sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    private static void playAt(Identifier id, float volume, float pitch, Vec3 pos) {
        // Placed at the drill centre in world coordinates but still with no falloff, so its
        // loudness comes only from gain.
        SimpleSoundInstance sound = new SimpleSoundInstance(id, SoundSource.PLAYERS, volume * gain, pitch,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, pos.x, pos.y, pos.z, false);
        voices.add(sound);
        Minecraft.getInstance().getSoundManager().play(sound);
    }

    public static void reset() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) for (var voice : voices) client.getSoundManager().stop(voice);
        voices.clear();
        // Clearing world makes tick() a no-op until the next start().
        world = null;
        custom = false;
    }
}
