/*
 * Holds the skill's timing and geometry as constants and pure functions of tick age, measured from
 * the start of a phase. The manager uses them to gate charging, move the projectile, size the
 * damage column and time terrain work.
 */
package net.synenor.skill;

import net.minecraft.world.phys.Vec3;

public final class FugaSequence {
    public static final int CHARGE_TICKS = 200;
    public static final int ORB_TICKS = 80;
    public static final int RETRACT_TICK = 225;
    public static final int END_TICK = 305;
    public static final int COLUMN_HEIGHT = 384;
    public static final int SETTLE_TICKS = 240;
    public static final int TRANSITION_TICKS = 14;
    public static final double SPEED = 4.0;
    public static final double MAX_RANGE = 160.0;
    public static final double RADIUS = 48.0;

    static final double FLIGHT_EASE = 6.0;

    private FugaSequence() {
    }

    public static boolean movementLocked(int phase) {
        return phase == 0;
    }

    /**
     * Also false when the world clock is behind the start tick.
     */
    public static boolean ready(long world, long started) {
        return world >= started && world - started >= CHARGE_TICKS;
    }

    public static double impactAge(double world, long phaseAt) {
        return Math.max(0, world - phaseAt);
    }

    /**
     * Ages 72 through 544.
     */
    public static boolean terrainActive(double age) {
        return age >= 72.0 && age < 545.0;
    }

    /**
     * Zero before 80, the full 48 up to 225, then linear down to zero at 305; at age 265 it is 24.
     */
    public static float columnRadius(double age) {
        if (age < ORB_TICKS || age >= END_TICK) {
            return 0;
        } else if (age <= RETRACT_TICK) {
            return (float) RADIUS;
        }
        return (float) (RADIUS * ((END_TICK - age) / (END_TICK - RETRACT_TICK)));
    }

    /**
     * 160 blocks along the look, shortened so that no coordinate passes ±29,999,999.
     */
    public static Vec3 launchTarget(Vec3 eyes, Vec3 look) {
        Vec3 direction = look.normalize();
        double distance = MAX_RANGE;
        double[] start = {eyes.x, eyes.y, eyes.z};
        double[] vector = {direction.x, direction.y, direction.z};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(vector[i]) > 1.0e-9) {
                double wall = vector[i] > 0 ? 29_999_999 : -29_999_999;
                distance = Math.min(distance, Math.max(0, (wall - start[i]) / vector[i]));
            }
        }
        return eyes.add(direction.scale(distance));
    }

    /**
     * Non-positive or NaN ages give 0. The 18-block easing term slows the start: at age 6 the
     * distance is 24 - 18 * 0.632 ≈ 12.6, and the lag behind 4 per tick settles at 18 blocks.
     */
    public static double flightDistance(double age) {
        if (!(age > 0)) {
            return 0;
        }
        return SPEED * age - 18.0 * (1 - Math.exp(-age / FLIGHT_EASE));
    }

    public static Vec3 arrowPosition(Vec3 origin, Vec3 target, double age) {
        double total = origin.distanceTo(target);
        if (total < 1.0e-9) {
            return origin;
        }
        double progress = Math.max(0, Math.min(1, flightDistance(age) / total));
        return origin.lerp(target, progress);
    }

    /**
     * Slopes of 0.5, 0.8 and 0.5, continuous at 80 (40) and 105 (60).
     */
    public static double visualAge(double age) {
        return age < ORB_TICKS ? age * 0.5
            : age < ORB_TICKS + 25 ? 40 + (age - ORB_TICKS) * 0.8
            : 60 + (age - ORB_TICKS - 25) * 0.5;
    }

    /**
     * Maps CHARGE_TICKS to 120.
     */
    public static double chargeAge(double world) {
        return world * 120.0 / CHARGE_TICKS;
    }
}
