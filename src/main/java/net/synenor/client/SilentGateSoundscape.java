/*
 * Plays the client sounds for each active gate cast and is driven once per tick by the renderer's
 * frame list. Per-caster Cast records hold the looping beds and one-shot latches. tick first drops
 * records whose caster has no frame and lets their loops fade. It then scales each cast by its
 * distance from the player, starts the build and end beds at most once, keeps the rain loop alive
 * during the barrage, and fires the command and strike cues. Loop instances ease their own volume
 * toward a target every sound tick and stop themselves once they fade to zero.
 */
package net.synenor.client;

import java.util.HashMap;
import java.util.Map;

/** Client sounds for the silent gate cast: build, rain and end beds plus command, strike and kill cues. */
final class SilentGateSoundscape {
    /**
     * built and ended latch so each bed starts at most once per record. lastCommand is the
     * previous tick's commandAge and starts at -1.
     */
    private static final class Cast {
        Loop rain, build, end;
        boolean built, ended;
        double lastCommand = -1;
    }

    private static final Map<Integer, Cast> CASTS = new HashMap<>();
    private static final net.minecraft.util.RandomSource RANDOM = net.minecraft.util.RandomSource.create();

    static final float RAIN = 0.75f, BUILD = 1.0f;
    static final float END = 0.55f;
    static final float COMMAND = 0.9f;
    static final float STRIKE = 0.60f, STRIKE_FAR = 0.35f, KILL = 1f;
    /** Distance at which strike sounds fade out; cast sounds fade over CAST_REACH from the player. */
    static final double STRIKE_REACH = 240.0, CAST_REACH = 220.0;

    private SilentGateSoundscape() {
    }

    /**
     * Example: at a distance of 120, k is 0.5 and the result is 0.25; at 240 or more it is 0.
     */
    static double near(double d) {
        double k = net.minecraft.util.Mth.clamp(1 - d / STRIKE_REACH, 0, 1);
        return k * k; // quadratic falloff
    }

    /** Distant strikes are voiced only every other tick. */
    static boolean voiced(double near, long tick) {
        // near above 0.30 means closer than about 108 blocks; anything further only sounds on even
        // ticks.
        return near > 0.30 || tick % 2 == 0;
    }

    static void tick(net.minecraft.client.Minecraft client,
                     java.util.List<SilentGateRenderer.Frame> frames) {
        if (frames.isEmpty() && CASTS.isEmpty()) return;
        // Casters missing from this tick's frames are removed, and their loops are set to fade
        // rather than cut off.
        CASTS.entrySet().removeIf(e -> {
            for (SilentGateRenderer.Frame f : frames) {
                if (f.casterId() == e.getKey()) return false;
            }
            stop(e.getValue());
            return true;
        });
        net.minecraft.world.phys.Vec3 ear = client.gameRenderer.mainCamera().position();
        for (SilentGateRenderer.Frame f : frames) {
            // Frames without an anchor are skipped, but their Cast records are kept, because the
            // removal above matches only caster ids.
            if (f.anchor() == null) continue;
            Cast c = CASTS.computeIfAbsent(f.casterId(), ignored -> new Cast());
            net.minecraft.world.phys.Vec3 body = client.player != null ? client.player.position() : ear;
            // Gain is full within 55 blocks of the player and reaches zero at 275; at 165 blocks
            // it is 0.5.
            float gain = (float) net.minecraft.util.Mth.clamp(
                    1.25 - f.anchor().distanceTo(body) / CAST_REACH, 0, 1);
            double command = f.commandAge();
            double rain = command - net.synenor.skill.SilentGateSequence.ACTIVATE_TICKS;
            // Rain plays from the command start until 12 + barrageTicks after it.
            boolean raining = command >= 0 && rain < f.barrageTicks();
            // Only play the build if the cast is seen from near its start.
            if (!c.built && command < 0 && f.age() < 40.0) {
                c.built = true;
                c.build = track(client, "gate_build", BUILD * gain);
            }
            double end = net.synenor.skill.SilentGateSequence.ACTIVATE_TICKS + f.barrageTicks();
            // The end bed can still start up to 40 ticks late, so a player who arrives just after
            // the barrage still hears it.
            if (!c.ended && command >= end && command < end + 40.0) {
                c.ended = true;
                c.end = track(client, "gate_end", END * gain);
            }
            if (c.build != null) {
                // Once the command starts, the build is cut quickly at 0.25 per tick; before that
                // it follows the gain.
                if (command >= 0) c.build.cut();
                else c.build.target = BUILD * gain;
            }
            if (c.end != null) c.end.target = END * gain;
            c.rain = keep(client, c.rain, raining, "gate_rain", RAIN * gain);
            // Fires on the tick where commandAge first turns non-negative. Because lastCommand
            // starts at -1, a cast first seen with command in [0, 4) also fires it.
            if (c.lastCommand < 0 && command >= 0 && command < 4.0
                    && gain > 0) {
                // Play the command cue once when the command starts.
                at(client, "gate_command", f.anchor(), COMMAND * gain, 1f);
            }
            c.lastCommand = command;
            if (command >= 0 && gain > 0) strikes(client, f, ear);
        }
    }

    private static void strikes(net.minecraft.client.Minecraft client,
                                SilentGateRenderer.Frame f, net.minecraft.world.phys.Vec3 ear) {
        // Absolute time, matching the scale that beamLife is given.
        double now = f.startedAt() + f.age();
        double bestD = Double.MAX_VALUE;
        SilentGateRenderer.Shot best = null;
        for (SilentGateRenderer.Shot s : SilentGateRenderer.shots(f.casterId())) {
            // Each shot is handled while beamLife minus 2.5 lies in [0, 1). Heavy shots always
            // play the kill cue at full volume, while only the nearest light shot is voiced.
            double life = SilentGateRenderer.beamLife(s, now) - 2.5;
            if (life < 0 || life >= 1) continue;
            if (s.heavy()) {
                at(client, "gate_kill", s.hit(), KILL, 1f);
                continue;
            }
            double d = s.hit().distanceTo(ear);
            if (d < bestD) {
                bestD = d;
                best = s;
            }
        }
        if (best == null) return;
        double near = near(bestD);
        // Cuts every other tick by the parity of the truncated time, following voiced.
        if (!voiced(near, (long) now)) return;
        // near above 0.08 means within about 172 blocks. Example: at near 1 the volume is 0.6, and
        // at 0.08 it is about 0.16; the pitch is random between 0.85 and 1.15.
        if (near > 0.08) {
            at(client, "gate_strike", best.hit(), (float) (STRIKE * (0.2 + 0.8 * near)),
                    0.85f + 0.3f * RANDOM.nextFloat());
        } else {
            at(client, "gate_strike_far", best.hit(), STRIKE_FAR, 0.85f + 0.3f * RANDOM.nextFloat());
        }
    }

    /**
     * A one-shot bed whose target equals its start volume, so it holds steady until callers
     * retarget it.
     */
    private static Loop track(net.minecraft.client.Minecraft client, String name, float volume) {
        Loop t = new Loop(id(name), false, volume);
        t.target = volume;
        client.getSoundManager().play(t);
        return t;
    }

    /**
     * When the loop is off or silent, its reference is dropped and it fades itself out. A new or
     * replacement loop starts at 0.001 and fades in at most 0.03 per tick.
     */
    private static Loop keep(net.minecraft.client.Minecraft client, Loop loop, boolean on,
                             String name, float volume) {
        if (!on || volume <= 0) {
            if (loop != null) loop.target = 0;
            return null;
        }
        if (loop == null || loop.isStopped()) {
            loop = new Loop(id(name), true, 0.001f);
            client.getSoundManager().play(loop);
        }
        loop.target = volume;
        return loop;
    }

    private static void at(net.minecraft.client.Minecraft client, String name,
                           net.minecraft.world.phys.Vec3 pos, float volume, float pitch) {
        // Attenuation is NONE, so the volume the caller passes decides loudness no matter how far
        // away pos is.
        client.getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                id(name), net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch,
                net.minecraft.util.RandomSource.create(), false, 0,
                net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE,
                pos.x, pos.y, pos.z, false));
    }

    private static net.minecraft.resources.Identifier id(String path) {
        return net.minecraft.resources.Identifier.fromNamespaceAndPath("synenor", path);
    }

    private static void stop(Cast c) {
        for (Loop l : new Loop[]{c.rain, c.build, c.end}) {
            // Keeps the slow 0.03 fade, so loops of departed casters fade over many ticks.
            if (l != null) l.target = 0;
        }
    }

    static void reset() {
        if (CASTS.isEmpty()) return;
        CASTS.values().forEach(SilentGateSoundscape::stop);
        CASTS.clear();
    }

    /**
     * Relative and unattenuated, so it is heard at the same level wherever the listener is.
     */
    private static final class Loop extends net.minecraft.client.resources.sounds.AbstractTickableSoundInstance {
        float target;
        /** Per-tick volume drop while fading out. */
        float fade = 0.03f;

        /** Fade out quickly. */
        void cut() {
            target = 0;
            fade = 0.25f;
        }

        Loop(net.minecraft.resources.Identifier id, boolean loop, float start) {
            super(net.minecraft.sounds.SoundEvent.createVariableRangeEvent(id), net.minecraft.sounds.SoundSource.PLAYERS,
                    net.minecraft.util.RandomSource.create());
            this.looping = loop;
            this.delay = 0;
            this.relative = true;
            this.attenuation = net.minecraft.client.resources.sounds.SoundInstance.Attenuation.NONE;
            this.volume = Math.max(0.001f, start);
        }

        @Override
        public void tick() {
            // Fades by fade per tick and stops at zero. From 0.75, a plain fade takes 25 ticks and
            // a cut about 3.
            if (target <= 0) {
                volume -= fade;
                if (volume <= 0) {
                    volume = 0;
                    stop();
                }
                return;
            }
            // Moves toward target by at most 0.03 per tick, so going from 0.001 to 0.75 takes
            // about 25 ticks.
            volume += net.minecraft.util.Mth.clamp(target - volume, -0.03f, 0.03f);
        }
    }
}
