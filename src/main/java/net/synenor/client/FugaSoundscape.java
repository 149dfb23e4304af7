/*
 * Drives per-caster cast sounds each client tick from the map of active FugaFxPayload entries. A
 * Cast for each caster id remembers the startedAt token, the last phase seen and the sound
 * instances it started. A new token restarts it, a phase change plays that phase's sound, and a
 * repeated phase checks the timed cues. Each phase plays the mod's Ogg when its SHA-256 differs
 * from PLACEHOLDER_SHA, and otherwise a vanilla sound at the payload's position. State is cleared
 * when the level changes or reset() runs, and casters missing from the map are dropped once their
 * release and end sounds finish.
 */
package net.synenor.client;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.synenor.network.FugaFxPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class FugaSoundscape {
    static final String CHARGE = "fuga_charge";
    static final String HOLD = "fuga_hold";
    static final String RELEASE = "fuga_release";
    static final String END = "fuga_end";
    static final String PLACEHOLDER_SHA =
            "9dfd4844812c24144949e8743103d18ff27928717aab16c69fabbc7225934eeb";

    private static final class Cast {
        final long token;
        /**
         * Starts at -1 so the first tick always counts as a phase change.
         */
        int phase = -1;
        SimpleSoundInstance charge;
        SimpleSoundInstance release;
        SimpleSoundInstance end;
        Hold hold;
        /**
         * One-shot flags, so each cue plays at most once per cast.
         */
        boolean readyCue, exploded;
        Vec3 impact;
        long impactAt;

        Cast(long token) {
            this.token = token;
        }
    }

    /**
     * Keyed by caster entity id.
     */
    private static final Map<Integer, Cast> CASTS = new LinkedHashMap<>();
    /**
     * Results per sound name, kept until reset(); a changed resource is only noticed after that.
     */
    private static final Map<String, Boolean> CUSTOM = new LinkedHashMap<>();
    private static ClientLevel world;

    private FugaSoundscape() {
    }

    private static Identifier id(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    // An Ogg file that is not the bundled placeholder.
    static boolean isCustomAudio(byte[] bytes) {
        // Input shorter than 4 bytes or not starting with "OggS" returns false without hashing.
        if (bytes.length >= 4 && bytes[0] == 'O' && bytes[1] == 'g' && bytes[2] == 'g' && bytes[3] == 'S') {
            try {
                // Hashes the whole file; only a digest equal to PLACEHOLDER_SHA gives false.
                return !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes))
                        .equals(PLACEHOLDER_SHA);
            } catch (NoSuchAlgorithmException e) {
                // Turns the checked exception into an unchecked one, since the caller has no path
                // for it.
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    private static boolean custom(Minecraft client, String name) {
        // False is cached too, so a missing or unreadable file is not read again.
        return CUSTOM.computeIfAbsent(name, n -> {
            Optional<Resource> resource = client.getResourceManager()
                    .getResource(id("synenor", "sounds/" + n + ".ogg"));
            if (resource.isEmpty()) return false;
            try (InputStream input = resource.get().open()) {
                return isCustomAudio(input.readAllBytes());
            } catch (IOException e) {
                return false;
            }
        });
    }

    static void tick(Minecraft client, ClientLevel level, Map<Integer, FugaFxPayload> active) {
        // Runs before the null guard, so leaving a world (level becomes null) still stops and
        // clears every cast.
        if (level != world) {
            reset();
            world = level;
        }
        SoundManager sounds = client.getSoundManager();
        if (level == null || client.player == null || sounds == null || client.getResourceManager() == null) return;
        long now = level.getGameTime();
        for (Map.Entry<Integer, FugaFxPayload> entry : active.entrySet()) {
            FugaFxPayload p = entry.getValue();
            Cast cast = CASTS.get(entry.getKey());
            // A different startedAt for the same caster means a new cast; the old one's charge,
            // hold and release are stopped and a fresh Cast starts at phase -1.
            if (cast == null || cast.token != p.startedAt()) {
                if (cast != null) stop(cast, true);
                cast = new Cast(p.startedAt());
                CASTS.put(entry.getKey(), cast);
            }
            if (p.phase() == cast.phase) {
                // Phase 0 held for 200 ticks or more starts the looping Hold once, and plays the
                // fallback ready cue once when there is no custom charge audio.
                if (p.phase() == 0 && now - p.startedAt() >= 200L) {
                    if (cast.hold == null) {
                        cast.hold = new Hold(id("synenor", HOLD), gain(client, p, false));
                        sounds.play(cast.hold);
                    }
                    if (!cast.readyCue && !custom(client, CHARGE)) {
                        cast.readyCue = true;
                        cue(client, "entity.blaze.shoot", p, 1, .7F);
                    }
                }
                // The fallback explosion plays once, 80 ticks after phase 2 began.
                if (p.phase() == 2 && !cast.exploded && now - p.phaseAt() >= 80L) {
                    cast.exploded = true;
                    if (!custom(client, END)) cue(client, "entity.generic.explode", p, 6, .55F);
                }
                continue;
            }
            // Kept so the fallback phase 2 cue plays only when coming straight from phase 1.
            int previous = cast.phase;
            cast.phase = p.phase();
            if (p.phase() == 0) {
                if (custom(client, CHARGE)) cast.charge = play(client, CHARGE, gain(client, p, false));
                else cue(client, "entity.blaze.ambient", p, 1.5F, .65F);
            } else if (p.phase() == 1) {
                fadeHold(cast);
                if (cast.charge != null) {
                    sounds.stop(cast.charge);
                    cast.charge = null;
                }
                // Release gain uses the nearer of the caster and the target.
                if (custom(client, RELEASE)) cast.release = play(client, RELEASE, gain(client, p, true));
                else cue(client, "item.firecharge.use", p, 3, .6F);
            } else if (p.phase() == 2) {
                fadeHold(cast);
                stop(cast, false);
                if (custom(client, END)) cast.end = play(client, END, gain(client, p, false));
                else if (previous == 1) cue(client, "entity.blaze.shoot", p, 3, .5F);
            }
        }
        // Casters that never got past phase 0 are silenced at once; later ones are kept until
        // their release and end sounds stop playing, so those sounds are not cut short.
        CASTS.entrySet().removeIf(entry -> {
            if (active.containsKey(entry.getKey())) return false;
            Cast cast = entry.getValue();
            if (cast.phase <= 0) {
                fadeHold(cast);
                stop(cast, true);
                return true;
            }
            fadeHold(cast);
            return (cast.release == null || !sounds.isActive(cast.release))
                    && (cast.end == null || !sounds.isActive(cast.end));
        });
    }

    private static float gain(Minecraft client, FugaFxPayload p, boolean target) {
        // The caster always hears full volume; others get AtomicRenderer.distanceGain of the
        // distance.
        if (client.player.getId() == p.casterId()) return 1;
        Vec3 ear = client.player.position();
        double distance = ear.distanceTo(new Vec3(p.x(), p.y(), p.z()));
        if (target) distance = Math.min(distance, ear.distanceTo(new Vec3(p.tx(), p.ty(), p.tz())));
        return AtomicRenderer.distanceGain(distance);
    }

    private static SimpleSoundInstance play(Minecraft client, String name, float gain) {
        // Returns null when inaudible; later checks treat a null sound as finished.
        if (gain <= 0) return null;
        // Relative at 0, 0, 0 with no attenuation, so loudness comes only from gain.
        SimpleSoundInstance sound = new SimpleSoundInstance(id("synenor", name), SoundSource.PLAYERS, gain, 1,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        client.getSoundManager().play(sound);
        return sound;
    }

    private static void cue(Minecraft client, String vanilla, FugaFxPayload p, float volume, float pitch) {
        // Placed at the caster with linear attenuation, and not kept, so it plays out untouched.
        client.getSoundManager().play(new SimpleSoundInstance(id("minecraft", vanilla), SoundSource.PLAYERS,
                volume, pitch, RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR,
                p.x(), p.y(), p.z(), false));
    }

    /**
     * Hands the fade to the instance's own tick; dropping the reference keeps stop() from cutting
     * it off.
     */
    private static void fadeHold(Cast cast) {
        if (cast.hold != null) {
            cast.hold.fading = true;
            cast.hold = null;
        }
    }

    /**
     * all only decides whether release stops; end is never stopped here. Without a sound manager
     * it just drops the references.
     */
    private static void stop(Cast cast, boolean all) {
        Minecraft client = Minecraft.getInstance();
        SoundManager sounds = client == null ? null : client.getSoundManager();
        if (sounds == null) {
            cast.charge = null;
            cast.hold = null;
            return;
        }
        if (cast.charge != null) sounds.stop(cast.charge);
        if (cast.hold != null) sounds.stop(cast.hold);
        if (all && cast.release != null) sounds.stop(cast.release);
        cast.charge = null;
        cast.hold = null;
    }

    public static void reset() {
        for (Cast cast : CASTS.values()) stop(cast, true);
        CASTS.clear();
        CUSTOM.clear();
        world = null;
    }

    /**
     * A looping, relative hold that the sound manager ticks. It fades in by target/16 each tick
     * and out by target/4. With gain 1 the target is .6, so it takes 16 ticks in and 4 out before
     * stopping itself.
     */
    private static final class Hold extends AbstractTickableSoundInstance {
        final float target;
        boolean fading;

        Hold(Identifier sound, float gain) {
            super(SoundEvent.createVariableRangeEvent(sound), SoundSource.PLAYERS, RandomSource.create());
            looping = true;
            delay = 0;
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
            target = .6F * gain;
            volume = .001F;
        }

        @Override
        public void tick() {
            if (fading) {
                volume -= target / 4;
                if (volume <= 0) {
                    volume = 0;
                    stop();
                }
            } else {
                volume = Math.min(target, volume + target / 16);
            }
        }
    }
}
