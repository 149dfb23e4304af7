/*
 * Moves the client's world clock toward midnight while a night effect is active and returns it to
 * the real time afterwards. tick() runs once per client tick: it starts driving on the first
 * positive depth, keeps the real time in truth through follow(), and writes shown(truth, k) into
 * the clock. frame() repeats that write between ticks, using the larger night value of the two
 * renderers. shown() turns depth into a share of the distance to midnight, matched to sky
 * brightness by along() and skyLight(), in the direction toward() holds in way. Only tick() starts
 * or ends driving.
 */
package net.synenor.client;

import java.util.Map;
import java.util.Optional;

import net.minecraft.client.ClientClockManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.ClockNetworkState;
import net.minecraft.world.clock.WorldClock;

/**
 * Turns the client's world clock toward midnight while the Silent Gate or the
 * sword rain darkens the sky, and hands the real time back once the night is
 * over.
 */
final class GateNight {
    private GateNight() {
    }

    /** The clock tick of midnight. */
    static final long MIDNIGHT = 18000L;
    /**
     * Length of one day cycle in ticks; every offset toward midnight is taken modulo this.
     */
    static final long DAY = 24000L;

    /** The real clock time being followed, or {@code -1} while the clock is not driven. */
    private static long truth = -1L;

    /** What was last written to the clock, to tell its own advance apart from an outside change. */
    private static long written;

    /** The latest night depth, {@code 0..1}. */
    private static double depthNow;

    /**
     * Which way the clock turns toward midnight ({@code 1} forward, {@code -1}
     * backward). Once chosen it is held while midnight is far away, and only
     * picked again when midnight is close enough.
     */
    private static int way;

    /**
     * Night depth for a gate frame: fades in with the frame's age and fades
     * out some time after the barrage has ended.
     */
    static double depth(SilentGateRenderer.Frame f) {
        // The fade-in argument is 0 at age 20 and 1 at age 120.
        double k = GateDraw.smooth((f.age() - 20.0) / 100.0);

        // This is the command age at which the barrage ends, the same value GatePose.endStart
        // gives. The fade-out argument runs from 0 at endStart + 178 to 1 at endStart + 233.
        int endStart = 12 + f.barrageTicks();
        return f.commandAge() < endStart
                ? k
                : k * (1.0 - GateDraw.smooth((f.commandAge() - endStart - 178.0) / 55.0));
    }

    /** Signed shortest offset from {@code time} to midnight, within half a day. */
    static long toMidnight(long time) {
        // The result lies in [-12000, 12000). Time 20000 gives floorMod(10000, 24000) - 12000 =
        // -2000, which turns the clock back. Time 6000, exactly opposite midnight, gives -12000.
        return Math.floorMod(MIDNIGHT - time + DAY / 2, DAY) - DAY / 2;
    }

    /// The offset from {@code truth} to midnight along the held direction.
    static long toward(long truth) {
        long to = toMidnight(truth);
        // While |to| is below 10500 ticks the nearer way is taken. Within 1500 ticks of noon the
        // held way stays, so a time drifting across noon does not flip the clock to the other side
        // of the day.
        if (way == 0
                // re-pick the direction only once midnight is near enough
                || Math.abs(to) < DAY * 7 / 16) {
            way = to >= 0 ? 1 : -1;
        }

        // This is the full way around in the held direction, so it can exceed half a day: truth
        // 7000 held backward gives -floorMod(-11000, 24000) = -13000.
        return way > 0 ? Math.floorMod(MIDNIGHT - truth, DAY) : -Math.floorMod(truth - MIDNIGHT, DAY);
    }

    /**
     * The tick the clock shows for the real time {@code truth} at night depth
     * {@code k}. Deep nights move by sky brightness, shallow ones blend toward
     * a plain linear share of the way.
     */
    static long shown(long truth, double k) {
        k = GateDraw.clamp01(k);

        // w weights the brightness-matched share against the linear share k; its argument reaches
        // 1 at k = 0.25.
        double w = GateDraw.smooth(k / 0.25);
        double a = along(truth, k) * w + k * (1.0 - w);
        long t = truth + Math.round(toward(truth) * a);
        // Only a backward move can go below zero, and by less than a day, so one added day brings
        // it back: truth 1000 moved by -7000 gives 18000.
        return t < 0 ? t + DAY : t;
    }

    /**
     * The share of the way toward midnight at which the sky light has made the
     * share {@code k} of its change, found by bisection. Falls back to
     * {@code k} when the light barely changes along the way.
     */
    static double along(long truth, double k) {
        if (k <= 0.0 || k >= 1.0) {
            return k;
        }

        long to = toward(truth);
        double b0 = skyLight(truth);
        double b1 = skyLight(truth + to);
        // With less than 0.05 of brightness between the two ends, the search target would hardly
        // differ from either end, so the linear share is used.
        if (Math.abs(b0 - b1) < 0.05) {
            return k;
        }

        double want = b0 + (b1 - b0) * k;
        double lo = 0.0;
        double hi = 1.0;
        for (int i = 0; i < 24; i++) {
            double mid = (lo + hi) / 2.0;
            double b = skyLight(truth + to * mid);
            // Multiplying by the overall change makes the test work whether brightness rises or
            // falls toward midnight. Once b has passed want in that direction, the answer lies
            // below mid. Twenty-four halvings narrow it to 2^-24 of the way.
            if ((b - want) * (b1 - b0) > 0.0) {
                hi = mid;
            } else {
                lo = mid;
            }
        }

        return (lo + hi) / 2.0;
    }

    /** Sky brightness for a clock tick, following the sun angle of the day cycle. */
    static double skyLight(double time) {
        // f is the day fraction shifted by a quarter and wrapped into [0, 1), since % keeps the
        // sign of a negative time. Tick 6000 gives f = 0, angle 0 and light clamp01(2.2) = 1. Tick
        // 18000 gives f = 0.5, angle 0.5 and light clamp01(-1.8) = 0.
        double f = (time / DAY - 0.25) % 1.0;
        if (f < 0.0) {
            f += 1.0;
        }

        double angle = (f * 2.0 + (0.5 - Math.cos(f * Math.PI) / 2.0)) / 3.0;
        return GateDraw.clamp01(Math.cos(angle * Math.PI * 2.0) * 2.0 + 0.2);
    }

    /**
     * The real time now: if the clock still shows what was written (or one
     * tick past it), the real time advances by the same step; otherwise the
     * clock was set from outside and its value is taken as is.
     */
    static long follow(long truth, long written, long now) {
        // Truth 5000, written 17000 and now 17001 give 5001; any other now, such as 1000, becomes
        // the new truth.
        return now == written || now == written + 1 ? truth + (now - written) : now;
    }

    /**
     * Called once per client tick with the current depth. Drives the clock
     * toward midnight by {@code k}, or restores the real time once {@code k}
     * has dropped to zero.
     */
    static void tick(ClientLevel level, double k) {
        Optional<Holder<WorldClock>> clockOpt = level.dimensionType().defaultClock();
        // A dimension without a default clock is left alone, and the driving state stays as it
        // was.
        if (clockOpt.isEmpty()) {
            return;
        }

        Holder<WorldClock> clock = clockOpt.get();
        ClientClockManager.ClientClockInstance inst = level.clockManager().getInstance(clock);
        long now = inst.totalTicks();
        float rate = inst.rate();
        if (truth < 0) {
            // Not driving the clock and no night asked for: nothing to do.
            if (k <= 0.0) {
                return;
            }

            truth = now;
        } else {
            truth = follow(truth, written, now);
        }

        if (k <= 0.0) {
            // The night is over, so hand the clock back at the real time.
            level.clockManager().handleUpdates(level.getGameTime(), Map.of(clock, new ClockNetworkState(truth, 0f, rate)));
            // Drops environment values cached for this tick so they are read again from the
            // restored clock.
            level.environmentAttributes().invalidateTickCache();
            truth = -1L;
            return;
        }

        depthNow = k;
        // Kept so the next follow() can tell this write apart from an outside change.
        written = shown(truth, k);
        level.clockManager().handleUpdates(level.getGameTime(), Map.of(clock, new ClockNetworkState(written, 0f, rate)));
        level.environmentAttributes().invalidateTickCache();
    }

    /**
     * Per-frame update while the clock is being driven, so the sky moves
     * smoothly between ticks. Does nothing once the night depth is zero; the
     * tick update hands the clock back.
     */
    static void frame(float partial) {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        // Only tick() starts driving, so a night value here has no effect until a tick has seen
        // it.
        if (truth < 0 || level == null) {
            return;
        }

        Optional<Holder<WorldClock>> clockOpt = level.dimensionType().defaultClock();
        if (clockOpt.isEmpty()) {
            return;
        }

        Holder<WorldClock> clock = clockOpt.get();
        ClientClockManager.ClientClockInstance inst = level.clockManager().getInstance(clock);

        long now = inst.totalTicks();
        float rate = inst.rate();
        truth = follow(truth, written, now);
        written = now;

        double k = Math.max(SilentGateRenderer.night(client, partial), SwordRainRenderer.night(client, partial));
        if (k <= 0.0) {
            return;
        }

        depthNow = k;
        written = shown(truth, k);
        level.clockManager().handleUpdates(level.getGameTime(), Map.of(clock, new ClockNetworkState(written, 0f, rate)));
        level.environmentAttributes().invalidateTickCache();
    }

    /** Stops driving the clock. */
    static void reset() {
        // way keeps its last direction, so the next night reuses it unless midnight is within
        // 10500 ticks.
        truth = -1L;
    }
}
