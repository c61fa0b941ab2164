package com.quaranor.enclosure.creature.zone;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.creature.CreatureState;
import com.quaranor.enclosure.creature.Personality;
import com.quaranor.enclosure.species.SpeciesProfile;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Mob;

/**
 * What a creature is doing in the enclosure: the zone it goes to, how fast it walks there,
 * how long it stays and how much comfort and calm it gains while it stays.
 */
public enum Activity
{
    /** A tour along a route of waypoints. */
    PATROL(HabitatZone.OPEN, 1.0D),
    /** Head down working over the ground. */
    FORAGE(HabitatZone.OPEN, 0.85D),
    /** Sit in the water. */
    BATHE(HabitatZone.WATER, 0.9D),
    /** Step under cover. */
    SEEK_COVER(HabitatZone.COVER, 0.8D),
    /** Lie down for a while. */
    REST(HabitatZone.SHELTER, 0.6D),
    /** Go and look at rough ground. */
    INVESTIGATE(HabitatZone.ROUGH, 1.0D),
    /** Come to the viewing edge and stand there for people. */
    WATCH_GUESTS(HabitatZone.VIEWING_EDGE, 0.75D),
    /** Group animals tending each other. */
    SOCIALISE(HabitatZone.OPEN, 0.9D);

    private final HabitatZone zone;
    private final double speedMultiplier;

    Activity(HabitatZone zone, double speedMultiplier)
    {
        this.zone = zone;
        this.speedMultiplier = speedMultiplier;
    }

    /** How long the creature stands when it gets there, in ticks. */
    public int dwellTicks()
    {
        // Keep these even and multiples of 20. The goal subtracts 2 per call, applies effects when
        // dwell/20 changes and turns when dwell % 60 is 0.
        return switch (this)
        {
            case PATROL -> 60;
            case FORAGE -> 260;
            case BATHE -> 420;
            case SEEK_COVER -> 500;
            case REST -> 900;
            case INVESTIGATE -> 300;
            case WATCH_GUESTS -> 240;
            case SOCIALISE -> 380;
        };
    }

    /** Comfort gained per second of dwell. */
    public float comfortPerSecond()
    {
        // Added once per 20 dwell ticks and capped at 1: REST gives 45 × 0.010 = 0.45 comfort over
        // its 900 ticks. PATROL's 0 skips the update.
        return switch (this)
        {
            case BATHE -> 0.008F;
            case REST -> 0.010F;
            case SEEK_COVER -> 0.006F;
            case SOCIALISE -> 0.007F;
            case FORAGE -> 0.003F;
            case INVESTIGATE -> 0.005F;
            case WATCH_GUESTS -> 0.002F;
            case PATROL -> 0F;
        };
    }

    /** Agitation spent per second of dwell. */
    public float calming()
    {
        // Subtracted at the same cadence and floored at 0: SEEK_COVER takes 25 × 0.014 = 0.35
        // agitation.
        return switch (this)
        {
            case SEEK_COVER -> 0.014F;
            case REST -> 0.012F;
            case BATHE -> 0.008F;
            case SOCIALISE -> 0.006F;
            case INVESTIGATE -> 0.007F;
            default -> 0.002F;
        };
    }

    public HabitatZone zone()
    {
        return zone;
    }

    public double speedMultiplier()
    {
        return speedMultiplier;
    }

    public String lower()
    {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName()
    {
        // Renaming a constant changes its translation key.
        return Component.translatable(Enclosures.tk("activity." + lower()));
    }

    /**
     * How much the creature wants to do this right now; zero or less means not at all.
     */
    public double score(Mob mob, SpeciesProfile profile, Personality personality)
    {
        boolean night = !mob.level().isBrightOutside();
        float comfort = CreatureState.comfort(mob);
        float agitation = CreatureState.agitation(mob);
        boolean aquatic = profile.aquatic();

        return switch (this)
        {
            // A perimeter patroller with multiplier 1 by day at agitation 0.5 scores 1.4 + 0.2 =
            // 1.6. Night halves only the first term.
            case PATROL -> (profile.patrolsPerimeter() ? 1.4D : 0.6D)
                * personality.territoryMultiplier() * (night ? 0.5D : 1.0D) + agitation * 0.4D;
            case FORAGE -> profile.diet() == SpeciesProfile.Diet.HERBIVORE ? 1.1D : 0.4D;
            // Non-aquatic species that need water score 0.9 by day and 0.4 at night; all others
            // never bathe.
            case BATHE -> aquatic ? 1.6D : (profile.needsWaterAccess() ? 0.7D + (night ? -0.3D : 0.2D) : 0.0D);
            case SEEK_COVER -> aquatic ? 0.0D : (0.5D + agitation * 1.1D
                + (personality == Personality.SKITTISH ? 0.6D : 0.0D));
            // Agitation is capped at 0.9, so the factor never drops below 0.1. At night with
            // comfort 0.8 and agitation 0.5 this gives 1.3 × 0.8 × 0.5 = 0.52.
            case REST -> (night ? 1.3D : 0.35D) * comfort * (1.0D - Math.min(0.9D, agitation));
            case INVESTIGATE -> 0.5D
                + (personality == Personality.INTELLIGENT ? 0.8D : 0.0D)
                + (personality == Personality.ESCAPE_ARTIST ? 0.5D : 0.0D);
            // Below 0.6 comfort, or for a skittish creature (0.4 − 0.6), the score is not above
            // zero and guests are never watched.
            case WATCH_GUESTS -> comfort < 0.6F ? 0.0D : (0.4D + (personality == Personality.INTELLIGENT ? 0.5D : 0.0D)
                + (personality == Personality.SKITTISH ? -0.6D : 0.0D));
            case SOCIALISE -> profile.isSolitary() ? 0.0D : 0.8D * comfort;
        };
    }
}
