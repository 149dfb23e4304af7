package net.synenor.skill;

/**
 * Stateless timeline curves for the supernova sequence. All curves are
 * clamped smoothstep phases of the sequence age in ticks.
 */
public final class SupernovaSequence {
    public static final int CHARGE_TICKS = 140;

    /** Start of the sky release, relative to activation. */
    public static final int SKY_RELEASE = 348;

    /** Sky effects start closing. */
    public static final int SKY_CLOSE_START = 442;
    /** Sky effects are fully closed. */
    public static final int SKY_CLOSE_END = 534;

    public static final int BURST_TICKS = 280;
    public static final int SEQUENCE_END = 628;

    /** Earliest start of the swallow phase. */
    public static final int PEEL_END = 250;
    /** End of the swallow phase. */
    public static final int SWALLOW_END = 326;
    public static final int QUIET_START = 324;
    public static final int CUT_START = 328;
    /** The core radius reaches zero at this tick. */
    public static final int CUT_END = 330;
    public static final int FLARE_START = 332;
    /** Impact tick; the core radius growth is normalised against it. */
    public static final int IMPACT = 340;

    public static float phase(double age, double start, double end) {
        float t = (float) Math.clamp((age - start) / (end - start), 0.0, 1.0);
        return t * t * (3.0F - 2.0F * t);
    }

    /** Charge-only rift expansion. */
    public static float chargeRiftScale(double ticks) {
        return phase(ticks, 0.0, CHARGE_TICKS);
    }

    public static float skyCollapse(double age) {
        return phase(age, SKY_CLOSE_START, SKY_CLOSE_END);
    }

    public static float skyBlackout(double age) {
        return phase(age, SKY_RELEASE, SKY_RELEASE + 20) * (1.0F - skyCollapse(age));
    }

    /** Rift expands 1.0 → 1.65 during release lead, then closes to zero. */
    public static float skyScale(double age) {
        return (1.0F + 0.65F * phase(age, SKY_RELEASE, SKY_RELEASE + 20)) * (1.0F - skyCollapse(age));
    }

    /** 22-tick activation pulse: 2-tick rise, then fades out from tick 5 to 22. */
    public static float activationPulse(double age) {
        return phase(age, 0.0, 2.0) * (1.0F - phase(age, 5.0, 22.0));
    }

    public static float skyPulseRadius(double age) {
        return age < SKY_CLOSE_START
                ? 6.0F + 90.0F * phase(age, 0.0, 22.0)
                : 225.0F * (1.0F - skyCollapse(age));
    }

    public static float skyPulseStrength(double age) {
        return age < SKY_CLOSE_START
                ? activationPulse(age) * 0.65F
                : 0.65F * phase(age, SKY_CLOSE_START, SKY_CLOSE_START + 6)
                        * (1.0F - phase(age, SKY_CLOSE_END - 6, SKY_CLOSE_END));
    }

    /** Start of the swallow is delayed by up to 14 ticks depending on the seed. */
    public static float swallow(double age, double seed) {
        return phase(age, PEEL_END + Math.clamp(seed, 0.0, 1.0) * 14.0, SWALLOW_END);
    }

    public static float pressure(double age) {
        return phase(age, 12.0, 220.0) * (0.35F + 0.65F * phase(age, 175.0, 320.0));
    }

    /** Fades in over the first 25 ticks and out before the cut. */
    public static float ribbonVisibility(double age) {
        return phase(age, 0.0, 25.0) * (1.0F - phase(age, 322.0, CUT_START));
    }

    /** Core grows toward impact, then collapses during the cut. */
    public static float coreRadius(double age) {
        float grow = (float) Math.pow(Math.clamp(age / IMPACT, 0.0, 0.9647058823529412), 0.95);
        return (0.15F + grow * 8.35F) * (1.0F - phase(age, CUT_START, CUT_END));
    }

    /** Widens during the charge, then narrows toward 0.88 before the quiet phase. */
    public static float cameraFov(double age) {
        float wide = 0.96F + 0.09F * phase(age, 0.0, 80.0)
                + 0.03F * phase(age, 80.0, 220.0);
        return wide + (0.88F - wide) * phase(age, PEEL_END, QUIET_START) + 0.055F * activationPulse(age);
    }

    public static float environmentGain(double age) {
        return (1.0F - 0.20F * pressure(age)) * (1.0F - 0.96F * phase(age, 316.0, 324.0));
    }
}
