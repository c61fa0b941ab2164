package com.quaranor.enclosure.core;

import com.quaranor.enclosure.Enclosures;

import net.minecraft.network.chat.Component;

/**
 * How hard a creature is to hold, and how strong a containment system is.
 */
public enum ContainmentTier {
    NONE(0, "none", 0.0, 0xFF6B6B6B),
    TIER_1(1, "tier_1", 1.0, 0xFF9BD17A),
    TIER_2(2, "tier_2", 2.2, 0xFFC9D17A),
    TIER_3(3, "tier_3", 4.6, 0xFFD1A85A),
    TIER_4(4, "tier_4", 9.0, 0xFFD1743F),
    TIER_5(5, "tier_5", 18.0, 0xFFC94F4F);

    private final int level;
    private final String key;
    private final double strength;
    private final int colour;

    ContainmentTier(int level, String key, double strength, int colour) {
        this.level = level;
        this.key = key;
        this.strength = strength;
        this.colour = colour;
    }

    public int level() {
        return this.level;
    }

    public double strength() {
        return this.strength;
    }

    public int colour() {
        return this.colour;
    }

    public Component displayName() {
        return Component.translatable(Enclosures.tk("tier." + this.key));
    }

    /**
     * Whether a containment system of this tier holds a creature of the given tier; an equal tier holds.
     */
    public boolean holds(ContainmentTier creature) {
        // Only levels are compared, so NONE holds only a NONE creature.
        return this.level >= creature.level;
    }

    /**
     * The breach multiplier when a containment system of this tier is faced with a stronger creature.
     *
     * <p>Doubles per tier of overmatch, capped at 16; zero when this tier holds the creature.
     */
    public double breachMultiplierAgainst(ContainmentTier creature) {
        // Overmatch 1 gives 2, 2 gives 4 and 3 gives 8. The cap of 16 is reached at overmatch 4,
        // and NONE against TIER_5 (overmatch 5) would be 32 but is capped to 16.
        int overmatch = creature.level - this.level;
        if (overmatch <= 0) {
            return 0.0;
        }
        return Math.min(16.0, Math.pow(2.0, overmatch));
    }

    public static ContainmentTier ofLevel(int level) {
        // Out-of-range levels are clamped, so -3 gives NONE and 9 gives TIER_5. This relies on
        // each constant's ordinal equalling its level, so the declaration order must not change.
        return ContainmentTier.values()[Math.max(0, Math.min(ContainmentTier.values().length - 1, level))];
    }

    /** The weaker of two tiers. */
    public static ContainmentTier weakest(ContainmentTier a, ContainmentTier b) {
        // On equal levels the first argument is returned.
        return a.level <= b.level ? a : b;
    }
}
