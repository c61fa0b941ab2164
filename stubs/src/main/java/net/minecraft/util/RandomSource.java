// Stand-in for Minecraft's random source: deterministic per seed (SplitMix64 sequence).
package net.minecraft.util;

import java.util.concurrent.atomic.AtomicLong;

public interface RandomSource {
    /**
     * A given seed yields a SplitMix64 sequence here, while Minecraft's create(seed) returns a
     * legacy linear congruential source, so the values differ from the game's for the same seed.
     */
    static RandomSource create(long seed) {
        return new SplitMix(seed);
    }

    static RandomSource create() {
        return new SplitMix(SplitMix.SEEDS.addAndGet(0x2545F4914F6CDD1DL) ^ System.nanoTime());
    }

    long nextLong();

    default int nextInt() {
        return (int) (nextLong() >>> 32);
    }

    default int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive");
        long limit = (0x100000000L / bound) * bound;
        long r;
        do {
            r = nextLong() >>> 32;
        } while (r >= limit);
        return (int) (r % bound);
    }

    default int nextInt(int origin, int bound) {
        if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
        return origin + nextInt(bound - origin);
    }

    default boolean nextBoolean() {
        return nextLong() < 0;
    }

    default float nextFloat() {
        return (nextLong() >>> 40) * 0x1.0p-24f;
    }

    default double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    default double nextGaussian() {
        double u1 = nextDouble();
        double u2 = nextDouble();
        return Math.sqrt(-2.0 * Math.log(Math.max(u1, 1.0E-300))) * Math.cos(2.0 * Math.PI * u2);
    }

    final class SplitMix implements RandomSource {
        private static final AtomicLong SEEDS = new AtomicLong(0x5DEECE66DL);
        private long state;

        SplitMix(long seed) {
            this.state = seed;
        }

        @Override
        public long nextLong() {
            long z = (state += 0x9E3779B97F4A7C15L);
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }
    }
}
