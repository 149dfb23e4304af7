/*
 * Pure functions of age in ticks that give the sizes, pulses and positions the blue/red renderer
 * draws. They keep no state, so the same input always gives the same result.
 */
package net.synenor.client;

import net.synenor.skill.BlueRedRules;
import net.minecraft.world.phys.Vec3;

/** Pure geometry behind the blue, red and shot visuals. The renderer owns camera state and
 * buffers; these functions are the deterministic part. */
final class BlueRedVisual {
    private BlueRedVisual() {
    }

    /** Constant-size blue. */
    static double blueRadius(BlueRedRules.BlueState state, double age) {
        // Returns 2.0 for every state and age.
        return 2.0;
    }

    /** 3-tick one-shot flash after becoming ready; 0 outside that window. */
    static double flash(double ticksSinceReady) {
        if (ticksSinceReady < 0.0 || ticksSinceReady >= 3.0) {
            return 0.0;
        }
        // Fades linearly to zero; for example, 1.5 ticks gives 0.5.
        return 1.0 - (ticksSinceReady / 3.0);
    }

    /** 20-tick cycle with two diminishing beats. Bounded to [0, 1]. */
    static double heartbeat(double age) {
        // Two Gaussian bumps of width 0.04 at phases 0.05 and 0.20, that is ticks 1 and 4 of each
        // 20-tick cycle, peaking at 1 and 0.7.
        double phase = (age % 20.0) / 20.0;
        double first = Math.exp(-Math.pow((phase - 0.05) / 0.04, 2.0));
        double second = 0.7 * Math.exp(-Math.pow((phase - 0.20) / 0.04, 2.0));
        return Math.max(first, second);
    }

    /** Linear interpolation with the partial tick clamped to [0, 1]. */
    static Vec3 interp(Vec3 previous, Vec3 current, double partial) {
        double p = Math.max(0.0, Math.min(1.0, partial));
        return previous.add(current.subtract(previous).scale(p));
    }

    /** The live shot uses the synced end point when there is one; otherwise it advances from the
     * origin at 3 blocks per tick, up to the range. */
    static Vec3 redHead(Vec3 origin, Vec3 dir, double age, double range, Vec3 synced) {
        if (synced != null) {
            return synced;
        }
        // Example: age 5 with range 10 gives min(10, 15) = 10 blocks from the origin.
        return origin.add(dir.scale(Math.min(range, age * 3.0)));
    }

    /** Smoothstep over the last 5 ticks of the charge. */
    static double redSqueeze(double chargeAge, double chargeTicks) {
        // Example: chargeTicks 30 gives 0 until age 25, 0.5 at age 27.5 and 1 from age 30.
        double t = Math.max(0.0, Math.min(1.0, (chargeAge - (chargeTicks - 5.0)) / 5.0));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Smoothstep growth over eight ticks with a small bulge along the way. */
    static double redChargeSize(double chargeAge, double chargeTicks) {
        double t = Math.max(0.0, Math.min(1.0, chargeAge / 8.0));
        double smooth = t * t * (3.0 - 2.0 * t);
        // Example: t 0 gives 0.03, t 0.5 gives 0.03 + 0.195 + 0.08 = 0.305, and t 1 gives 0.42.
        return 0.03 + 0.39 * smooth + 0.08 * Math.sin(Math.PI * t);
    }
}
