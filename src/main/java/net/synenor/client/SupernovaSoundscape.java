/*
 * Plays the sounds for the supernova charge and its activation through shared static state. When
 * the bundled sequence resource passes isCustomAudio, that one sequence sound covers both the
 * charge and the activation. Otherwise a looping beacon hum follows the charge. tick runs the
 * charge phase and start marks activation. Both keep the same sequence instance, so a sequence
 * begun while charging carries on after activation. reset stops every sound and clears all flags;
 * it also runs when tick finds no level, no player or a changed level.
 */
package net.synenor.client;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class SupernovaSoundscape {
    private static final Identifier AUDIO = Identifier.fromNamespaceAndPath("synenor", "supernova_sequence");
    /**
     * A lowercase hex SHA-256 digest; a resource whose hash matches it makes isCustomAudio return
     * false.
     */
    private static final String PLACEHOLDER_SHA = "225b65ec21cc27259fd742d6e1488a69c28f4a0365301d533eeaf433e3c60443";
    private static Charge chargeSound;
    private static SimpleSoundInstance sequence;
    private static ClientLevel world;
    private static boolean custom;
    private static boolean customChecked;
    private static boolean charging;
    private static boolean activated;
    private static int cancelGraceTicks;
    private static long activationTime;
    /**
     * Accepts the bytes only when they begin with the Ogg capture pattern "OggS" and their
     * lowercase hex SHA-256 differs from PLACEHOLDER_SHA. Arrays shorter than four bytes return
     * false before any hashing.
     */
    static boolean isCustomAudio(byte[] bytes) {
        if (bytes.length < 4 || bytes[0] != 'O' || bytes[1] != 'g' || bytes[2] != 'g' || bytes[3] != 'S') {
            return false;
        }
        try {
            return !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(PLACEHOLDER_SHA);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads and hashes the resource once and caches the result in custom. Later calls return that
     * cached flag until reset clears customChecked. A read failure counts as not custom.
     */
    private static boolean checkCustom(Minecraft client) {
        if (customChecked) return custom;
        Optional<Resource> resource = client.getResourceManager().getResource(Identifier.fromNamespaceAndPath("synenor", "sounds/supernova_sequence.ogg"));
        if (resource.isPresent()) {
            try (InputStream input = resource.get().open()) {
                custom = isCustomAudio(input.readAllBytes());
            } catch (IOException ignored) { custom = false; }
        }
        customChecked = true;
        return custom;
    }

    /**
     * Loudness of the fallback hum, nonzero only while age is negative and charge is positive. A
     * charge of 0.5 gives 0.080 + 0.5 * 0.180 = 0.17. Charge is clamped to 1, so the loudest value
     * is 0.26.
     */
    static float volume(double age, float charge) {
        return age < 0.0 && charge > 0.0F ? 0.080F + Math.clamp(charge, 0.0F, 1.0F) * 0.180F : 0.0F;
    }

    /**
     * Marks the effect activated and silences the hum. On the custom path, a sequence still
     * playing from the charge phase is kept so it runs on uninterrupted. Otherwise a fresh
     * one-shot, unattenuated, listener-relative sequence starts.
     */
    public static void start(Vec3 center) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return;
        checkCustom(client);
        activated = true;
        charging = false;
        cancelGraceTicks = 0;
        // Records the level so that tick can later detect a change of level and reset.
        if (client.level != null) { world = client.level; activationTime = client.level.getGameTime(); }
        if (chargeSound != null) { client.getSoundManager().stop(chargeSound); chargeSound = null; }
        if (custom) {
            if (sequence != null && client.getSoundManager().isActive(sequence)) return;
            if (sequence != null) { client.getSoundManager().stop(sequence); sequence = null; }
            sequence = new SimpleSoundInstance(AUDIO, SoundSource.PLAYERS, 1.0F, 1.0F, RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
            client.getSoundManager().play(sequence);
        }
    }

    /**
     * Drives the charge-phase sound.
     */
    static void tick(double age, float charge, float novaFactor) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null || client.player == null) { reset(); return; }
        if (world == null) world = client.level;
        if (world != client.level) { reset(); return; }
        checkCustom(client);
        if (custom) {
            // A sequence that has finished on its own clears the flags, so a later charge can
            // start it again.
            if (sequence != null && !client.getSoundManager().isActive(sequence)) {
                sequence = null;
                activated = false;
                charging = false;
                cancelGraceTicks = 0;
            }
            if (charge > 0.0F) {
                cancelGraceTicks = 0;
                // Starts the sequence at most once per charge, and never after start has marked
                // the effect activated.
                if (!charging && !activated) {
                    if (sequence != null) { client.getSoundManager().stop(sequence); sequence = null; }
                    charging = true;
                    sequence = new SimpleSoundInstance(AUDIO, SoundSource.PLAYERS, 1.0F, 1.0F, RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
                    client.getSoundManager().play(sequence);
                }
                if (chargeSound != null) { client.getSoundManager().stop(chargeSound); chargeSound = null; }
            } else if (charging && !activated) {
                cancelGraceTicks++;
                if (cancelGraceTicks > 15) {
                    if (sequence != null) { client.getSoundManager().stop(sequence); sequence = null; }
                    charging = false;
                    cancelGraceTicks = 0;
                }
            }
        } else {
        // Without custom audio a looping beacon hum is used. It is recreated whenever the sound
        // manager has stopped it.
        float target = volume(age, charge);
        if (target <= 0.0F) {
            if (chargeSound != null) client.getSoundManager().stop(chargeSound);
            chargeSound = null;
            return;
        }
        if (chargeSound == null || chargeSound.isStopped()) {
            chargeSound = new Charge(target);
            client.getSoundManager().play(chargeSound);
        }
        chargeSound.target = target;
        // Pitch rises with charge; a charge of 1 gives 0.75 + 0.3 = 1.05. The Charge instance
        // eases toward this value rather than jumping to it.
        chargeSound.tone = 0.750F + charge * 0.300F;
        }
    }

    /**
     * Also clears customChecked, so the resource is read and hashed again on the next check.
     */
    public static void reset() {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            if (chargeSound != null) client.getSoundManager().stop(chargeSound);
            if (sequence != null) client.getSoundManager().stop(sequence);
        }
        chargeSound = null; sequence = null; customChecked = false; charging = false; activated = false; cancelGraceTicks = 0; world = null;
    }
    /**
     * A looping, listener-relative hum whose volume and pitch ease toward target and tone, which
     * tick sets from outside.
     */
    private static final class Charge extends AbstractTickableSoundInstance {
        float target;
        float tone = 0.750F;

        Charge(float initial) {
            super(SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, RandomSource.create());
            this.relative = true;
            this.looping = true;
            this.delay = 0;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.target = initial;
            this.volume = initial;
            this.pitch = this.tone;
        }

        @Override
        public void tick() {
            // Closes 15% of the remaining volume gap per tick: from 0.10 toward 0.26, the next
            // volume is 0.124. Pitch closes 10% of its gap per tick.
            this.volume += (this.target - this.volume) * 0.150F;
            this.pitch += (this.tone - this.pitch) * 0.100F;
        }
    }
}
