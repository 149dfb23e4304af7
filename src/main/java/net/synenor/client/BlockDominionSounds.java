/*
 * Plays the mod's client-side sounds: one-shots at a world point or on the listener, and tracked
 * FollowLoop instances that the sound engine ticks while they play. Two maps keyed by player id
 * each hold at most one persistent loop and one volley charge per player, and starting a new one
 * for a key cuts the old one first. A FollowLoop reads its position, liveness, gain and pitch from
 * suppliers on every tick, so callers steer it without holding it. Once the liveness check fails
 * or the position is null, it fades and stops itself, but it stays in its map until it is
 * replaced, stopped or reset.
 */
package net.synenor.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * All sounds of the Block Dominion system, client side: one-shots, per-player loops and volley charges.
 */
public final class BlockDominionSounds {
    private BlockDominionSounds() {}

    /**
     * Every custom event uses the synenor namespace, and a variable-range event has no fixed
     * range, so how far it carries depends on the volume it is played at.
     */
    private static SoundEvent event(String name) {
        Identifier id = Identifier.fromNamespaceAndPath("synenor", name);
        return SoundEvent.createVariableRangeEvent(id);
    }

    public static final SoundEvent ORBIT_LOOP = event("dominion_orbit_loop");
    public static final SoundEvent AUTO_LOOP = event("dominion_auto_loop");
    public static final SoundEvent PICKUP = event("dominion_pickup");
    public static final SoundEvent SURGE = event("dominion_surge");
    public static final SoundEvent FIRE = event("dominion_fire");
    public static final SoundEvent PARRY = event("dominion_parry");
    public static final SoundEvent VOLLEY_CHARGE = event("dominion_volley_charge");
    public static final SoundEvent VOLLEY_RELEASE = event("dominion_volley_release");
    public static final SoundEvent IMPACT = event("dominion_impact");
    public static final SoundEvent UNFOLD = event("dominion_unfold");
    public static final SoundEvent SHIELD_LOCK = event("dominion_shield_lock");
    public static final SoundEvent CAGE_FORGE = event("dominion_cage_forge");
    public static final SoundEvent CAGE_IMPALE = event("dominion_cage_impale");
    public static final SoundEvent WING_FLAP = event("dominion_wing_flap");
    public static final SoundEvent FLIGHT_BOOST = event("dominion_flight_boost");
    /** Vanilla's sound for Elytra flight, straight up. */
    public static final SoundEvent FLIGHT_LOOP = SoundEvents.ELYTRA_FLYING;
    public static final SoundEvent METEOR_IGNITE = event("dominion_meteor_ignite");
    public static final SoundEvent METEOR_CATACLYSM = event("dominion_meteor_cataclysm");
    public static final SoundEvent STEP = event("dominion_step");

    // ============================================================ One-shots

    /** A one-shot at a world position, with world attenuation. */
    public static void play(Vec3 at, SoundEvent sound, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        // Returns quietly while the client or its sound manager is not available, so such calls
        // play nothing.
        if (mc == null || mc.getSoundManager() == null) return;
        // Each one-shot gets its own fresh RandomSource.
        mc.getSoundManager().play(new SimpleSoundInstance(sound, SoundSource.PLAYERS,
                volume, pitch, RandomSource.create(), at.x, at.y, at.z));
    }

    /** A one-shot relative to the listener, without attenuation, regardless of position. */
    public static void playLocalFull(SoundEvent sound, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getSoundManager() == null) return;
        // The arguments are location, source, volume, pitch, random, looping false, delay 0, no
        // attenuation, position 0,0,0 and relative true. A relative position at the origin puts
        // the sound on the listener, so it is equally loud wherever the player stands.
        mc.getSoundManager().play(new SimpleSoundInstance(sound.location(), SoundSource.PLAYERS,
                volume, pitch, RandomSource.create(), false, 0,
                SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    // ============================================================ Sustaining loops

    /** Persistent player-bound loops, one per player. */
    private static final Map<Integer, FollowLoop> LOOPS = new HashMap<>();

    /** Non-looping volley charge sounds, one per player; restarted for every charge. */
    private static final Map<Integer, FollowLoop> VOLLEY_CHARGES = new HashMap<>();

    /** A sound that follows a position, eases towards its target volume and pitch and fades out once dead. */
    private static final class FollowLoop extends AbstractTickableSoundInstance {
        /**
         * Kept so that ensureLoop can tell by reference whether the running loop already plays the
         * requested event.
         */
        final SoundEvent soundEvent;
        private final Supplier<Vec3> where;
        private final BooleanSupplier alive;
        private final DoubleSupplier gain;
        private final DoubleSupplier targetPitch;
        /**
         * Latches to true and never clears, so once it is set, tick only lowers the volume.
         */
        private boolean fading;

        FollowLoop(SoundEvent sound, Supplier<Vec3> where, BooleanSupplier alive,
                   DoubleSupplier gain, DoubleSupplier pitch, boolean looping) {
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.soundEvent = sound;
            this.where = where;
            this.alive = alive;
            this.gain = gain;
            this.targetPitch = pitch;
            // looping and delay are fields of the vanilla base class, and delay 0 starts playback
            // at once. A non-looping instance plays the sound through once but is still ticked, so
            // it can fade like a loop.
            this.looping = looping;
            this.delay = 0;
            // Starting near silent lets tick ease the volume in instead of jumping. With the
            // volley gain of 0.72, the first tick gives 0.01 + 0.15 × 0.71 ≈ 0.117.
            this.volume = 0.01f;
            // Pitch starts at its clamped target, so the eased pitch does not glide in from
            // another value.
            this.pitch = (float) Mth.clamp(pitch.getAsDouble(), 0.5, 2.0);
            Vec3 p = where.get();
            // A null position leaves the base class's coordinates as they are until a tick
            // supplies one.
            if (p != null) { this.x = p.x; this.y = p.y; this.z = p.z; }
        }

        /** Stops at once, without fading out. */
        void cut() {
            // Volume goes to zero and the instance is marked stopped, and the sound manager is
            // then told to stop it directly, which ends it without waiting for a tick.
            this.volume = 0f;
            this.stop();
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.getSoundManager() != null) mc.getSoundManager().stop(this);
        }

        @Override
        public void tick() {
            Vec3 p = where.get();
            // A null position also counts as dead, so a loop whose source vanished fades out. The
            // check runs only while not yet fading, so the flag latches.
            if (!fading && (p == null || !alive.getAsBoolean())) fading = true;
            // The position keeps following during the fade for as long as the supplier returns
            // one.
            if (p != null) { this.x = p.x; this.y = p.y; this.z = p.z; }
            // Gain may go above 1, up to 1.5, while pitch stays between 0.5 and 2.0.
            float target = (float) Mth.clamp(gain.getAsDouble(), 0.0, 1.5);
            float rate = (float) Mth.clamp(targetPitch.getAsDouble(), 0.5, 2.0);
            float blend = 0.18f;
            // Pitch closes 18% of the remaining gap each tick, during the fade too. Easing from
            // 1.0 towards 2.0, the first tick gives 1.18.
            this.pitch = Mth.lerp(blend, this.pitch, rate);
            if (fading) {
                // The fade is linear at 0.06 per tick: a volley charge at 0.72 falls silent after
                // 12 ticks, and a loop at gain 1.5 after 25.
                this.volume = Math.max(0f, this.volume - 0.06f);
                // The small threshold lets the stop fire even if float subtraction leaves a tiny
                // positive remainder.
                if (this.volume <= 0.001f) this.stop();
            } else {
                // While alive, the volume closes 15% of the gap to the target each tick, so a
                // changed gain never jumps.
                this.volume = Mth.lerp(0.15f, this.volume, target);
            }
        }
    }

    /** Starts the player's loop, unless the same sound is already playing for that player. */
    public static void ensureLoop(int playerId, SoundEvent sound, Supplier<Vec3> where,
                                  BooleanSupplier alive, DoubleSupplier gain, DoubleSupplier pitch) {
        FollowLoop current = LOOPS.get(playerId);
        // The same event, compared by reference, restarts nothing. A loop that already faded out
        // by itself counts as gone.
        if (current != null && !current.isStopped() && current.soundEvent == sound) return;
        // Any other entry, whether stopped or playing a different event, is cut before the new
        // loop takes its key.
        if (current != null) current.cut();
        FollowLoop loop = new FollowLoop(sound, where, alive, gain, pitch, true);
        LOOPS.put(playerId, loop);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    public static void stopLoop(int playerId) {
        // Removing the entry first means a later ensureLoop starts afresh. An unknown id does
        // nothing.
        FollowLoop current = LOOPS.remove(playerId);
        if (current != null) current.cut();
    }

    /** Restarts the player's volley charge sound; it fades out once the charge ends. */
    public static void startVolleyCharge(int playerId, Supplier<Vec3> where, BooleanSupplier stillCharging) {
        // Every charge gets a new instance, so a charge still fading from the previous volley is
        // cut rather than overlapped.
        stopVolleyCharge(playerId);
        // Gain is fixed at 0.72 and pitch at 1.0. stillCharging drives the fade, and looping is
        // off, so the sound plays through once.
        FollowLoop loop = new FollowLoop(VOLLEY_CHARGE, where, stillCharging, () -> 0.72, () -> 1.0, false);
        VOLLEY_CHARGES.put(playerId, loop);
        Minecraft.getInstance().getSoundManager().play(loop);
    }

    /** Cuts the player's volley charge sound, if any. */
    public static void stopVolleyCharge(int playerId) {
        FollowLoop current = VOLLEY_CHARGES.remove(playerId);
        if (current != null) current.cut();
    }

    /** Cuts and forgets every loop and volley charge. */
    public static void reset() {
        // Every instance is cut before the maps are cleared, so nothing keeps sounding without an
        // entry to reach it.
        LOOPS.values().forEach(FollowLoop::cut);
        VOLLEY_CHARGES.values().forEach(FollowLoop::cut);
        LOOPS.clear();
        VOLLEY_CHARGES.clear();
    }

}
