/* Stand-in for Minecraft's RandomSource (cannot be had here): a source of random numbers, backed by java.util.Random. */
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
    private final Random random;

    private RandomSource(Random random) { this.random = random; }

    public static RandomSource create() { return new RandomSource(new Random()); }
    /** A source for one thread's use, starting from the seed. */
    public static RandomSource createThreadLocalInstance(long seed) { return new RandomSource(new Random(seed)); }

    public void setSeed(long seed) { random.setSeed(seed); }
    public int nextInt(int bound) { return random.nextInt(bound); }
    public float nextFloat() { return random.nextFloat(); }
    public double nextDouble() { return random.nextDouble(); }
}
