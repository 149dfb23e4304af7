/*
 * Plays sword rain sounds for each caster, kept in CASTS by caster id and driven by the frame list
 * passed to each tick. A cast gets an active track early in its charge and an unleash track when
 * its attack begins, both scaled by distance. When a cast's frames disappear, or reset runs, its
 * tracks fade out instead of stopping at once.
 */
package net.synenor.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

final class SwordRainSoundscape {
    static final float ACTIVE = 1.0F, UNLEASH = 1.0F;
    /**
     * Gain is 1.25 - d/220, clamped to 0..1. That is full volume up to 55 units, 0.5 at 165 units
     * and silence from 275 units.
     */
    static final double REACH = 220.0;

    private SwordRainSoundscape() {}

    /**
     * Per-cast state; the two flags keep each track from playing twice for the same caster.
     */
    private static final class Cast {
        Track active, unleash;
        boolean started, unleashed;
    }

    private static final Map<Integer, Cast> CASTS = new HashMap<>();

    static void tick(Minecraft client, List<SwordRainRenderer.Frame> frames) {
        if (frames.isEmpty() && CASTS.isEmpty()) return;
        // Drops casts with no frame this tick and fades their tracks. This runs even when there is
        // no player.
        CASTS.entrySet().removeIf(e -> {
            for (SwordRainRenderer.Frame f : frames) if (f.casterId() == e.getKey()) return false;
            stop(e.getValue());
            return true;
        });
        if (client.player == null) return;
        for (SwordRainRenderer.Frame f : frames) {
            Cast c = CASTS.computeIfAbsent(f.casterId(), k -> new Cast());
            float gain = (float) Mth.clamp(1.25 - f.anchor().distanceTo(client.player.position()) / REACH, 0, 1);
            // Only a cast first seen within its first 40 ticks and before its attack starts the
            // active track, so a cast joined late does not replay it.
            if (!c.started && f.attackAge() < 0 && f.age() < 40) {
                c.started = true;
                c.active = play(client, "sword_active", ACTIVE * gain);
            }
            // Attack onset cuts the active track with a fast fade. The unleash sound plays only if
            // the attack is under 40 ticks old.
            if (!c.unleashed && f.attackAge() >= 0) {
                c.unleashed = true;
                if (c.active != null) c.active.cut();
                if (f.attackAge() < 40) c.unleash = play(client, "sword_unleash", UNLEASH * gain);
            }
            // Targets follow the distance gain each tick. The active track stops following once
            // the cast is unleashed, so its cut target stays at zero.
            if (c.active != null && !c.unleashed) c.active.target = ACTIVE * gain;
            if (c.unleash != null) c.unleash.target = UNLEASH * gain;
        }
    }

    private static Track play(Minecraft client, String sound, float volume) {
        Track t = new Track(id(sound), volume);
        client.getSoundManager().play(t);
        return t;
    }

    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("synenor", path); }

    /**
     * Only sets targets to zero; each Track then fades out and stops itself.
     */
    private static void stop(Cast c) {
        for (Track t : new Track[]{c.active, c.unleash}) if (t != null) t.target = 0;
    }

    static void reset() {
        if (CASTS.isEmpty()) return;
        CASTS.values().forEach(SwordRainSoundscape::stop);
        CASTS.clear();
    }

    /**
     * A one-shot, unattenuated, listener-relative sound whose volume moves toward target by at
     * most 0.03 per tick. At a zero target it instead drops by fade each tick until it stops. fade
     * is 0.03 normally and 0.25 after cut, so a full-volume track ends in four ticks instead of
     * about 34.
     */
    private static final class Track extends AbstractTickableSoundInstance {
        float target;
        float fade = 0.03F;
        void cut() {
            this.target = 0.0F;
            this.fade = 0.25F;
        }

        Track(Identifier sound, float start) {
            super(SoundEvent.createVariableRangeEvent(sound), SoundSource.PLAYERS, RandomSource.create());
            this.looping = false;
            this.delay = 0;
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
            this.volume = Math.max(0.001F, start);
            this.target = start;
        }

        @Override
        public void tick() {
            if (this.target <= 0.0F) {
                this.volume -= fade;
                if (this.volume <= 0.0F) {
                    this.volume = 0.0F;
                    this.stop();
                }
            } else this.volume += Mth.clamp(this.target - this.volume, -0.030F, 0.030F);
        }
    }
}
