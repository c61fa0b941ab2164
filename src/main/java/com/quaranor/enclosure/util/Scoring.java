package com.quaranor.enclosure.util;

import net.minecraft.util.Mth;

/**
 * Shared scoring helpers. Scores run from 0 (worst) to 1 (fully satisfied).
 */
public final class Scoring {

    private Scoring() {}

    /** A 0..1 score as a whole percentage, 0..100. */
    public static int percent(float score) {
        return Math.round(Mth.clamp(score, 0.0f, 1.0f) * 100.0f);
    }

    /**
     * How much of a need is met: {@code have / need}, capped at 1. A need of zero or less is
     * always met.
     */
    public static float supply(int have, int need) {
        if (need <= 0) return 1.0f;
        return Mth.clamp((float) have / need, 0.0f, 1.0f);
    }

    /**
     * 1 for a fraction inside {@code min..max}. Below the range it falls linearly to 0 at 0,
     * above it to 0 at 1.
     */
    public static float rangeScore(float value, float min, float max) {
        if (value < min) return Mth.clamp(value / min, 0.0f, 1.0f);
        if (value > max) return Mth.clamp((1.0f - value) / (1.0f - max), 0.0f, 1.0f);
        return 1.0f;
    }

    /** 1 for a fraction of at least {@code min}; below it, {@code value / min}. */
    public static float atLeast(float value, float min) {
        if (value >= min) return 1.0f;
        return Mth.clamp(value / min, 0.0f, 1.0f);
    }

    /**
     * Moves {@code current} the share {@code rate} of the way toward {@code target}, so repeated
     * calls converge on the target rather than snapping to it.
     */
    public static float smooth(float current, float target, float rate) {
        return current + (target - current) * rate;
    }
}
