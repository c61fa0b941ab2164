/*
 * Six personalities, each with multipliers for stress gain, escape behaviour and wanted territory,
 * plus a weight for how often it is rolled. A personality is chosen deterministically from a UUID
 * by a weighted roll, or restored from its stored constant name. Both lookups fall back to
 * TERRITORIAL.
 */
package com.quaranor.enclosure.creature;

import com.quaranor.enclosure.Enclosures;

import java.util.UUID;

import net.minecraft.network.chat.Component;

/** A contained animal's personality, rolled once and persisted as a tag. */
public enum Personality {
    DOCILE("docile", 0.7f, 0.55f, 0.85f, 12),
    SKITTISH("skittish", 1.2f, 0.8f, 1.15f, 10),
    TERRITORIAL("territorial", 1.0f, 0.9f, 1.35f, 9),
    AGGRESSIVE("aggressive", 1.25f, 1.2f, 1.1f, 7),
    INTELLIGENT("intelligent", 0.9f, 1.5f, 1.0f, 4),
    ESCAPE_ARTIST("escape_artist", 1.05f, 2.0f, 1.0f, 2);

    private static final Personality[] VALUES = values();
    private static final int TOTAL_WEIGHT;

    static {
        int total = 0;
        for (Personality personality : VALUES) total += personality.weight;
        // Sum of all weights: 12+10+9+7+4+2 = 44, the modulus for the roll.
        TOTAL_WEIGHT = total;
    }

    private final String key;
    private final float stressMultiplier;
    private final float escapeMultiplier;
    private final float territoryMultiplier;
    private final int weight;

    Personality(String key, float stressMultiplier, float escapeMultiplier, float territoryMultiplier, int weight) {
        this.key = key;
        this.stressMultiplier = stressMultiplier;
        this.escapeMultiplier = escapeMultiplier;
        this.territoryMultiplier = territoryMultiplier;
        this.weight = weight;
    }

    /** Multiplier on stress gain (agitation builds faster). */
    public float stressMultiplier() {
        return stressMultiplier;
    }

    /** Multiplier for escape behaviour. */
    public float escapeMultiplier() {
        return escapeMultiplier;
    }

    /** Multiplier on the space the creature wants. */
    public float territoryMultiplier() {
        return territoryMultiplier;
    }

    public Component displayName() {
        return Component.translatable(Enclosures.tk("personality." + key));
    }

    /** Deterministic, weighted roll from the mob's UUID. */
    public static Personality fromUuid(UUID id) {
        // XOR folds both UUID halves together, and the int cast keeps the low 32 bits. floorMod
        // keeps the result in 0..43 even when that int is negative. Example: roll 25 goes
        // 25-12=13, 13-10=3, 3-9=-6, so rolls 22 to 30 give TERRITORIAL.
        int roll = Math.floorMod((int) (id.getMostSignificantBits() ^ id.getLeastSignificantBits()), TOTAL_WEIGHT);
        for (Personality personality : VALUES) {
            roll -= personality.weight;
            if (roll < 0) return personality;
        }
        return TERRITORIAL;
    }

    public static Personality byName(String name) {
        for (Personality personality : VALUES) {
            // Compares against the enum constant name, not the lowercase key. Case is ignored, and
            // an empty or unknown string falls through to TERRITORIAL.
            if (personality.name().equalsIgnoreCase(name)) return personality;
        }
        return TERRITORIAL;
    }
}
