/*
 * Plays the blue, red and purple sound clips on the client and keeps handles on the ones that must
 * be stopped later. One-shots go straight to the sound manager. The blue hum is kept in HUMS and a
 * cast's formation and loop in CASTING, both keyed by owner entity id, so that end, fire and reset
 * can cut them. Follow is a tickable sound that re-reads its position and volume every tick and
 * fades out. Near plays without position. A cast left without end or fire keeps looping until its
 * owner entity can no longer be found.
 */
package net.synenor.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class BlueRedSounds {
    private BlueRedSounds() {
    }

    static final SoundEvent BLUE_APPEAR = BlueRedSounds.event("blue_appear");
    static final SoundEvent BLUE_HOLD = BlueRedSounds.event("blue_hold");
    static final SoundEvent BLUE_READY = BlueRedSounds.event("blue_ready");
    static final SoundEvent BLUE_VANISH = BlueRedSounds.event("blue_vanish");
    static final SoundEvent RED_FORMATION = BlueRedSounds.event("red_formation");
    static final SoundEvent RED_FORMATION_STEREO = BlueRedSounds.event("red_formation_stereo");
    static final SoundEvent RED_HOLD = BlueRedSounds.event("red_hold");
    static final SoundEvent RED_FIRE = BlueRedSounds.event("red_fire");
    static final SoundEvent SHOT_FORMATION = BlueRedSounds.event("purple_formation");
    static final SoundEvent SHOT_FORMATION_STEREO = BlueRedSounds.event("purple_formation_stereo");
    static final SoundEvent SHOT_LOOP = BlueRedSounds.event("purple_loop");
    static final SoundEvent SHOT_FIRE = BlueRedSounds.event("purple_fire");
    static final SoundEvent PURPLE_MAX = BlueRedSounds.event("purple_max");
    static final SoundEvent PURPLE_SMALL = BlueRedSounds.event("purple_small");
    /**
     * Every event uses the synenor namespace and a variable range, so how far a clip carries grows
     * with the volume it is played at.
     */
    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("synenor", name));
    }

    /** A one-shot clip played at {@code at}. */
    static void play(Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Uses the PLAYERS category with a fresh RandomSource for each clip.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(
                sound, SoundSource.PLAYERS, volume, pitch, RandomSource.create(), at.x, at.y, at.z));
    }

    /** Live-following sounds per owner id: the blue hum, and the formation and loop of a cast. */
    private static final Map<Integer, Follow> HUMS = new HashMap<>();
    private static final Map<Integer, List<Follow>> CASTING = new HashMap<>();

    /** Starts the looping blue hum for an owner unless one is still playing. It eases in and fades
     * out once {@code active} turns false. */
    static void blueHum(int ownerId, Supplier<Vec3> at,
                        BooleanSupplier active, DoubleSupplier volume) {
        // A stopped hum left in the map is replaced. While one is still live, the new suppliers
        // are ignored, so the first caller's position, active check and volume stay in effect.
        Follow existing = HUMS.get(ownerId);
        if (existing != null && !existing.isStopped()) {
            return; // still playing
        }
        // Looping with fade-in: it starts almost silent and rises by a tenth of the target volume
        // each tick.
        Follow hum = new Follow(BLUE_HOLD, at, active, volume, true, true);
        HUMS.put(ownerId, hum);
        Minecraft.getInstance().getSoundManager().play(hum);
    }

    static void cast(int ownerId, SoundEvent formation, SoundEvent formationStereo, SoundEvent loop) {
        // Any earlier cast by the same owner is cut first, so loops never stack.
        end(ownerId);
        // The position is looked up by entity id on every tick; it returns null once the level or
        // entity is gone, which makes a Follow fade.
        Supplier<Vec3> at = () -> {
            ClientLevel level = Minecraft.getInstance().level;
            Entity who =
                    level == null ? null : level.getEntity(ownerId);
            return who == null ? null : who.getEyePosition();
        };
        // The caster hears their own formation as the non-positional stereo clip.
        LocalPlayer self = Minecraft.getInstance().player;
        // The local caster gets the listener-relative stereo clip; other players' casts are heard
        // positioned at their eyes.
        Follow form = self != null && self.getId() == ownerId
                ? new Follow(formationStereo, null, () -> true, () -> 1.0, false, false)
                : new Follow(formation, at, () -> true, () -> 1.0, false, false);
        // Both alive checks always return true, so these clips end only through cut, or by fading
        // when the owner cannot be found.
        List<Follow> set = List.of(
                form,
                new Follow(loop, at, () -> true, () -> 1.0, true, false));
        CASTING.put(ownerId, set);
        for (Follow each : set) {
            Minecraft.getInstance().getSoundManager().play(each);
        }
    }

    /** Stops the owner's formation and loop sounds at once. */
    static void end(int ownerId) {
        // The entry is removed, so a second end for the same owner does nothing.
        List<Follow> set = CASTING.remove(ownerId);
        if (set != null) {
            for (Follow each : set) {
                each.cut();
            }
        }
    }

    /** Stops the cast sounds and plays the release clip one-shot at {@code at}. */
    static void fire(int ownerId, Vec3 at, SoundEvent sound, float volume) {
        end(ownerId);
        play(at, sound, volume, 1f);
    }

    /** Stops the cast sounds and plays the release clip following {@code head}. */
    static void fireFollowing(int ownerId, Supplier<Vec3> head,
                              SoundEvent sound, float volume) {
        end(ownerId);
        Minecraft.getInstance().getSoundManager().play(
                new Follow(sound, head, () -> true, () -> (double) volume, false, false));
    }

    static void smallPurple(Vec3 at) {
        play(at, PURPLE_SMALL, 4f, 1f);
    }

    /** Full purple: a one-shot at {@code at}, or a non-attenuated clip during the cutscene. */
    static void purple(Vec3 at, boolean cutscene) {
        if (cutscene) {
            // Near ignores at and plays at the same level wherever the listener stands.
            Minecraft.getInstance().getSoundManager().play(new Near(PURPLE_MAX));
        } else {
            play(at, PURPLE_MAX, 8f, 1f);
        }
    }

    /** World change: stop every live blue/red sound. */
    static void reset() {
        SoundManager sounds =
                Minecraft.getInstance().getSoundManager();
        // Hums are stopped through the manager and cast sounds through cut. Both maps are then
        // cleared so stale ids from the old world cannot block new hums.
        HUMS.values().forEach(sounds::stop);
        CASTING.values().forEach(set -> set.forEach(Follow::cut));
        HUMS.clear();
        CASTING.clear();
    }

    /** No-attenuation clip (cutscene). */
    private static final class Near extends AbstractSoundInstance {
        Near(SoundEvent sound) {
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }
    }

    /** A clip that follows a supplied position and fades out once the position is gone or
     * {@code alive} turns false. Without a position supplier it plays relative to the listener
     * without attenuation. */
    private static final class Follow extends AbstractTickableSoundInstance {
        /**
         * A null supplier makes the clip listener-relative instead of positioned.
         */
        private final Supplier<Vec3> where;
        private final BooleanSupplier alive;
        private final DoubleSupplier gain;
        /**
         * Once set, fading is never cleared, so from then on the volume only goes down.
         */
        private boolean fading;

        Follow(SoundEvent sound, Supplier<Vec3> where,
               BooleanSupplier alive, DoubleSupplier gain, boolean looping, boolean fadeIn) {
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.where = where;
            this.alive = alive;
            this.gain = gain;
            this.looping = looping;
            this.delay = 0;
            // A fading-in clip starts at 0.001; otherwise it starts at the current gain.
            this.volume = fadeIn ? 0.001f : (float) gain.getAsDouble();
            if (where == null) {
                this.relative = true;
                this.attenuation = SoundInstance.Attenuation.NONE;
            } else {
                // If the supplier already returns null, the clip keeps its default coordinates.
                Vec3 at = where.get();
                if (at != null) {
                    this.x = at.x;
                    this.y = at.y;
                    this.z = at.z;
                }
            }
        }

        /** Instant stop: volume 0, marked stopped and removed from the sound manager. */
        void cut() {
            // The volume is zeroed before the stop, so nothing stays audible while the manager
            // removes the clip.
            this.volume = 0f;
            stop();
            Minecraft.getInstance().getSoundManager().stop(this);
        }

        @Override
        public void tick() {
            Vec3 at =
                    this.where == null ? Vec3.ZERO : this.where.get();
            // Relative clips follow the gain directly with no ramp, so a fade-in jumps to the
            // target on the first tick. Once alive is false, they lose 0.12 per tick, which takes
            // 9 ticks from volume 1.0.
            if (this.where == null) {
                float target = (float) this.gain.getAsDouble();
                if (!this.fading && !this.alive.getAsBoolean()) {
                    this.fading = true;
                }
                this.volume = this.fading ? Math.max(0f, this.volume - 0.12f) : target;
                if (this.volume <= 0f) {
                    stop();
                }
                return;
            }
            // A positioned clip starts fading when its position is lost or alive turns false.
            if (!this.fading && (at == null || !this.alive.getAsBoolean())) {
                this.fading = true;
            }
            // After the owner is lost, the clip stays at its last known point while it fades.
            if (at != null) {
                this.x = at.x;
                this.y = at.y;
                this.z = at.z;
            }
            float target = (float) this.gain.getAsDouble();
            if (this.fading) {
                this.volume -= 0.12f;
                if (this.volume <= 0f) {
                    this.volume = 0f;
                    stop();
                }
            } else {
                // Rises by target/10 per tick, so it reaches full volume in about 10 ticks; the
                // cap also drops it at once if the gain falls.
                this.volume = Math.min(target, this.volume + target / 10f);
            }
        }
    }

}
