package com.quaranor.enclosure.creature;

import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.HabitatMetrics;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.quaranor.enclosure.species.SpeciesProfiles;
import com.quaranor.enclosure.util.Scoring;

import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Computes each resident's comfort from real enclosure data, plus the derived
 * need states (hunger, thirst) and agitation, smoothly over time.
 *
 * <p>Comfort is a blended score of space, habitat fractions, shelter, food,
 * water, group size, enclosure security and the other species present. It
 * converges on its target rather than snapping to it.
 */
public final class ComfortCalculator {
    /** Cap on the elapsed ticks counted in one update. */
    private static final float DAY_TICKS = 24000.0f;
    /** In-game ticks after which an unfed animal is deeply hungry. */
    private static final float STARVE_TICKS = DAY_TICKS * 2.0f;
    /** In-game ticks after which an unwatered animal is parched. */
    private static final float PARCH_TICKS = DAY_TICKS * 1.5f;
    /** Smoothing rate applied each update. */
    private static final float COMFORT_SMOOTHING = 0.12f;

    private ComfortCalculator() {}

    /**
     * Recalculates comfort, hunger and thirst for every resident of one
     * enclosure and folds the result into the enclosure's cached aggregates.
     */
    public static void updateResidents(ServerLevel level, EnclosureData data) {
        // An empty roster marks the aggregates as unset with -1, the same marker resetAggregate
        // writes.
        if (data.residents().isEmpty()) {
            data.setComfort(-1, -1);
            return;
        }

        long now = level.getGameTime();
        int total = 0;
        int count = 0;
        int worst = 100;

        for (UUID id : data.residents()) {
            // Residents that are unloaded, not a Mob, or removed are skipped and do not count
            // toward the average or the worst value.
            if (!(level.getEntity(id) instanceof Mob mob) || mob.isRemoved()) continue;
            SpeciesProfile profile = SpeciesProfiles.get(mob.getType());
            if (profile == null) continue;

            // Needs must accrue before the target is computed, because targetComfort reads the
            // hunger and thirst written here.
            accrueNeeds(mob, profile, now);

            float target = targetComfort(mob, profile, data);
            float smoothed = Scoring.smooth(CreatureState.comfort(mob), target, COMFORT_SMOOTHING);
            CreatureState.setComfort(mob, smoothed);

            // Agitation reacts to the smoothed comfort, not the raw target, so one bad update does
            // not spike it.
            advanceAgitation(mob, profile, smoothed);

            int percent = Scoring.percent(smoothed);
            total += percent;
            count++;
            worst = Math.min(worst, percent);
        }

        // When no resident resolved, the previous aggregates are left as they were rather than
        // reset.
        if (count == 0) return;
        // Integer division floors the mean: residents at 70 and 75 give 72.
        data.setComfort(total / count, worst);
    }

    /**
     * Grows hunger and thirst from the time elapsed since the last update,
     * scaled by the species' appetite so small and large animals diverge.
     */
    private static void accrueNeeds(Mob mob, SpeciesProfile profile, long now) {
        long last = CreatureState.lastUpdateTick(mob);
        // The stamp is written before the early returns, so the first update after an unset clock
        // only records a baseline.
        CreatureState.setLastUpdateTick(mob, now);
        if (last <= 0L) return;

        long delta = now - last;
        if (delta <= 0L) return;
        // One update never counts more than a day, however long the creature was unloaded. With an
        // appetite of 1, a capped day adds 24000 / 48000 = 0.5 hunger.
        delta = Math.min(delta, (long) DAY_TICKS);

        // An animal with a larger daily portion gets hungry faster.
        float appetite = Math.max(0.25f, profile.dailyFood() / 4.0f);
        float hunger = CreatureState.hunger(mob) + (delta / STARVE_TICKS) * appetite;
        CreatureState.setHunger(mob, hunger);

        if (profile.needsWaterAccess() && !profile.aquatic()) {
            // Thirst ignores appetite. A full capped day adds 24000 / 36000 ≈ 0.67.
            float thirst = CreatureState.thirst(mob) + (delta / PARCH_TICKS);
            CreatureState.setThirst(mob, thirst);
        } else {
            // Aquatic species and species without a water-access need are held at zero thirst.
            CreatureState.setThirst(mob, 0.0f);
        }
    }

    /** Computes the instantaneous target comfort for one animal, in 0..1. */
    public static float targetComfort(Mob mob, SpeciesProfile profile, EnclosureData data) {
        HabitatMetrics metrics = data.habitat();
        // A species missing from the counts is treated as a group of one.
        int group = groupSize(data, profile.entityId());

        float spaceScore = adjustForPersonality(
                Scoring.supply(data.area(), profile.requiredAreaFor(Math.max(1, group))),
                CreatureState.personality(mob).territoryMultiplier());
        // While habitat metrics are unknown, each habitat term falls back to a neutral 0.6.
        float waterScore = metrics.isKnown()
                ? Scoring.rangeScore(metrics.waterFraction(), profile.waterMin(), profile.waterMax())
                : 0.6f;
        float vegScore = metrics.isKnown()
                ? Scoring.rangeScore(metrics.vegetationFraction(), profile.vegetationMin(), profile.vegetationMax())
                : 0.6f;
        float openScore = metrics.isKnown()
                ? Scoring.atLeast(metrics.navigableFraction(profile.aquatic()), profile.openMin())
                : 0.6f;
        float shelterScore = shelterScore(profile, data, metrics);
        float foodScore = 1.0f - CreatureState.hunger(mob);
        // Species without a thirst need score full marks here, so this weight never penalises
        // them.
        float waterAccess = profile.needsWaterAccess() && !profile.aquatic()
                ? (1.0f - CreatureState.thirst(mob)) : 1.0f;
        float socialScore = socialScore(profile, group);
        float securityScore = securityScore(data);
        float relationScore = relationScore(profile, data);

        // The weights sum to 1.0, so inputs in 0..1 give a blend in 0..1. Food carries the most
        // weight at 0.20 and space follows at 0.18.
        float blended = spaceScore * 0.18f
                + waterScore * 0.10f
                + vegScore * 0.07f
                + openScore * 0.08f
                + shelterScore * 0.07f
                + foodScore * 0.20f
                + waterAccess * 0.10f
                + socialScore * 0.10f
                + securityScore * 0.05f
                + relationScore * 0.05f;

        return Mth.clamp(blended, 0.0f, 1.0f);
    }

    /**
     * Scales the space supply by the personality's territory multiplier; a
     * higher multiplier makes the same area feel smaller.
     */
    private static float adjustForPersonality(float spaceSupply, float territoryMultiplier) {
        // The 0.1 floor guards against dividing by zero. A supply of 0.9 for a TERRITORIAL
        // creature (1.35) becomes about 0.67.
        return Mth.clamp(spaceSupply / Math.max(0.1f, territoryMultiplier), 0.0f, 1.0f);
    }

    private static int groupSize(EnclosureData data, Identifier speciesId) {
        Integer value = data.speciesCounts().get(speciesId);
        return value == null ? 1 : value;
    }

    /** Rewards living within the species' preferred social range. */
    private static float socialScore(SpeciesProfile profile, int group) {
        if (group < profile.socialMin()) {
            // Below the minimum, the score is the supply of the minimum that the group provides.
            return Scoring.supply(group, profile.socialMin());
        }
        if (group > profile.socialMax()) {
            // Crowding, not isolation, produces the stress.
            return Scoring.supply(profile.socialMax(), group);
        }
        return 1.0f;
    }

    private static float shelterScore(SpeciesProfile profile, EnclosureData data, HabitatMetrics metrics) {
        if (!profile.shelterRequired()) return 1.0f;
        // Any registered shelter satisfies the need in full, whatever the habitat fractions are.
        if (!data.shelters().isEmpty()) return 1.0f;
        // Without shelters, 8% shelter cover is the target. Unknown metrics give 0.5.
        return metrics.isKnown() ? Scoring.atLeast(metrics.shelterFraction(), 0.08f) : 0.5f;
    }

    private static float securityScore(EnclosureData data) {
        // The switch has no default, so adding a status constant will not compile until it is
        // scored here.
        float score = switch (data.status()) {
            case SECURE -> 1.0f;
            case COMPROMISED -> 0.7f;
            case BREACHED -> 0.4f;
            case INCOMPLETE -> 0.35f;
        };
        // An unpowered enclosure that needs power loses 0.15: SECURE becomes 0.85, and INCOMPLETE
        // becomes 0.2.
        if (data.powerRequired() && !data.isPowered()) score -= 0.15f;
        return Mth.clamp(score, 0.0f, 1.0f);
    }

    /**
     * Sums the relation comfort deltas against every other species present,
     * clamped to 0..1.
     */
    private static float relationScore(SpeciesProfile profile, EnclosureData data) {
        // The score starts at full, so only negative deltas can lower it. Each other species
        // counts once, regardless of its headcount.
        float score = 1.0f;
        for (Map.Entry<Identifier, Integer> entry : data.speciesCounts().entrySet()) {
            if (entry.getKey().equals(profile.entityId())) continue;
            score += profile.relationTo(entry.getKey()).comfortDelta();
        }
        return Mth.clamp(score, 0.0f, 1.0f);
    }

    /**
     * Lowers agitation while comfort is at least one half; below that, raises
     * it in proportion to the shortfall, temperament and personality.
     */
    private static void advanceAgitation(Mob mob, SpeciesProfile profile, float comfort) {
        float agitation = CreatureState.agitation(mob);
        if (comfort >= 0.5f) {
            // Calm creatures shed 0.05 per update, floored at 0 by the setter, so full agitation
            // takes 20 updates to clear.
            CreatureState.setAgitation(mob, agitation - 0.05f);
            return;
        }
        // Comfort 0.25 gives stress 0.5, which adds 0.5 × 0.035 = 0.0175 before the temperament
        // and personality multipliers.
        float stress = (0.5f - comfort) * 2.0f;
        float built = agitation + stress * 0.035f * profile.temperament().stressGain()
                * CreatureState.personality(mob).stressMultiplier();
        CreatureState.setAgitation(mob, built);
    }

    /** True once agitation is high enough that the creature is trying to leave. */
    public static boolean wantsOut(Mob mob) {
        // The steering pass also uses this threshold to stop containing a creature.
        return CreatureState.agitation(mob) >= 0.65f;
    }

    /** Comfort for a single animal, 0..100. */
    public static int comfortPercent(Mob mob) {
        return Scoring.percent(CreatureState.comfort(mob));
    }

    /** Marks the enclosure's comfort aggregates as unset when it has no residents. */
    public static void resetAggregate(EnclosureData data) {
        if (data.residents().isEmpty()) {
            data.setComfort(-1, -1);
        }
    }

    /** Stamps a freshly-contained creature's clocks so elapsed time starts now. */
    public static void initialise(Mob mob, ServerLevel level) {
        // The clocks are stamped here so the first update accrues from containment. A stamp of
        // tick 0 reads as unset and is treated as a fresh baseline.
        CreatureState.setLastUpdateTick(mob, level.getGameTime());
        CreatureState.setLastMealTick(mob, level.getGameTime());
    }
}
