/*
 * Divides a comfort score into five tiers, each with a lowest score (floor), a translation key and
 * a colour. fromPercent maps a score to its tier, and willTestBarrier flags the two lowest tiers.
 */
package com.quaranor.enclosure.core;

import com.quaranor.enclosure.Enclosures;

import net.minecraft.network.chat.Component;

public enum ComfortTier {
    BREAKOUT_RISK("breakout_risk", 0, 0xFFC94F4F),
    AGITATED("agitated", 25, 0xFFD1743F),
    STRESSED("stressed", 50, 0xFFD1B23F),
    COMFORTABLE("comfortable", 75, 0xFF9BD17A),
    THRIVING("thriving", 90, 0xFF5FD1A8);

    private final String key;
    private final int floor;
    private final int colour;

    ComfortTier(String key, int floor, int colour) {
        this.key = key;
        this.floor = floor;
        this.colour = colour;
    }

    /** The lowest comfort score that lands in this tier. */
    public int floor() {
        return this.floor;
    }

    public int colour() {
        return this.colour;
    }

    public Component displayName() {
        return Component.translatable(Enclosures.tk("comfort." + this.key));
    }

    /** Whether occupants in this tier test the barrier. */
    public boolean willTestBarrier() {
        // True only for scores below 50 once mapped through fromPercent, the two tiers under
        // STRESSED.
        return this == AGITATED || this == BREAKOUT_RISK;
    }

    /**
     * Checks floors from highest to lowest, so 74 falls past THRIVING and COMFORTABLE to STRESSED;
     * scores below 0 give BREAKOUT_RISK and scores above 100 give THRIVING, with no clamping
     * needed.
     */
    public static ComfortTier fromPercent(int score) {
        if (score >= THRIVING.floor) {
            return THRIVING;
        }
        if (score >= COMFORTABLE.floor) {
            return COMFORTABLE;
        }
        if (score >= STRESSED.floor) {
            return STRESSED;
        }
        if (score >= AGITATED.floor) {
            return AGITATED;
        }
        return BREAKOUT_RISK;
    }
}
