/* Stand-in for Minecraft's Mth (cannot be had here): the math helpers SyneNor calls. */
package net.minecraft.util;

/**
 * Maps each helper onto java.lang.Math; sin, cos and atan2 are exact here, whereas the game reads
 * sin and cos from a lookup table and approximates atan2, so results can differ slightly.
 */
public final class Mth {
    private Mth() {}

    public static float sin(float a) { return (float) Math.sin(a); }
    public static float cos(float a) { return (float) Math.cos(a); }
    public static float sqrt(float a) { return (float) Math.sqrt(a); }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int clamp(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }
    public static long clamp(long v, long lo, long hi) { return Math.min(Math.max(v, lo), hi); }
    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    /** The angle in (-180, 180] equal to a in degrees. */
    public static float wrapDegrees(float a) {
        float w = a % 360f;
        if (w >= 180f) w -= 360f;
        if (w < -180f) w += 360f;
        return w;
    }
    public static double wrapDegrees(double a) {
        double w = a % 360.0;
        if (w >= 180.0) w -= 360.0;
        if (w < -180.0) w += 360.0;
        return w;
    }
    /** Turns from a toward b by t along the shorter way round, in degrees. */
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
}
