/*
 * Runs one evaluation pass over an enclosure's stored data and writes the results back. Power is
 * read first, then the nominal tier is recomputed from it and the census runs. Spatial
 * feasibility, viewability and food follow, and then status and alerts. The required containment
 * tier is computed once and shared by the status and alert steps. `quality` reads the status,
 * spatial verdict and comfort that `evaluate` stores, so its score only reflects the most recent
 * pass.
 */
package com.quaranor.enclosure.core;

import com.quaranor.enclosure.block.FoodStore;
import com.quaranor.enclosure.block.PowerSource;
import com.quaranor.enclosure.species.SpatialAssessment;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.quaranor.enclosure.species.SpeciesProfiles;
import com.quaranor.enclosure.util.Scoring;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;

/**
 * Evaluation pipeline run for an enclosure: refreshes power, census, spatial
 * feasibility, viewability and food state, then derives the enclosure status,
 * its alerts and a composite quality score.
 */
public final class EnclosureEvaluator {
    private EnclosureEvaluator() {
    }

    /**
     * The order of steps matters. `recomputeNominalTier` is passed the powered flag that
     * `updatePower` has just written. The census runs before the steps that read species counts.
     * `collectAlerts` branches on the status stored one line before it.
     */
    public static void evaluate(ServerLevel level, EnclosureManager manager, EnclosureData data) {
        updatePower(level, data);
        data.recomputeNominalTier(data.isPowered());
        manager.census(level, data);

        updateSpatial(data);

        data.setViewability(Viewability.measure(data));

        ContainmentTier required = requiredTier(data);
        FoodState food = readFood(level, data);
        if (food.anyLoaded()) {
            // Only loaded feeders steer the reported fill; with no feeders at
            // all the enclosure reports an empty food store.
            data.setFoodPercent(Scoring.percent(food.fill()));
        } else if (food.feeders() == 0) {
            data.setFoodPercent(0);
        }

        data.setStatus(determineStatus(data, required));
        data.setAlerts(collectAlerts(data, required, food));
    }

    // --- Power ----------------------------------------------------------------

    /**
     * Reads the loaded power units: backup sources are engaged only while no
     * main source supplies power. If none of the units is loaded, the previous
     * power state is kept.
     */
    private static void updatePower(ServerLevel level, EnclosureData data) {
        // With no power units registered, the enclosure is marked unpowered outright instead of
        // keeping an old state.
        if (data.powerUnits().isEmpty()) {
            data.setPowered(false);
            data.setOnBackupPower(false);
            return;
        }
        boolean mainOnline = false;
        boolean anyLoaded = false;
        java.util.List<PowerSource> backups = new java.util.ArrayList<>();
        for (BlockPos pos : data.powerUnits()) {
            if (!level.isLoaded(pos)) {
                continue;
            }
            anyLoaded = true;
            // A loaded position that does not hold a PowerSource still counts as loaded. If every
            // loaded position is like that, the enclosure ends up unpowered.
            if (!(level.getBlockEntity(pos) instanceof PowerSource source)) {
                continue;
            }
            if (source.isBackup()) {
                backups.add(source);
            } else if (source.isSupplyingPower()) {
                mainOnline = true;
            }
        }
        if (!anyLoaded) {
            // No data on any unit (all chunks unloaded): preserve last state.
            return;
        }
        boolean backupLive = false;
        for (PowerSource backup : backups) {
            // Engagement is reset on every pass, so backups are switched off again as soon as any
            // main source supplies power.
            backup.setEngaged(!mainOnline);
            if (!mainOnline && backup.isSupplyingPower()) {
                backupLive = true;
            }
        }
        // Example: all main sources are offline and one engaged backup supplies power, so the
        // result is powered and on backup. If any main source is online, the result is powered and
        // not on backup, whatever the backups report.
        data.setPowered(mainOnline || backupLive);
        data.setOnBackupPower(!mainOnline && backupLive);
    }

    // --- Food -----------------------------------------------------------------

    private record FoodState(int feeders, float fill, boolean anyLoaded) {
        boolean critical() {
            return feeders == 0 || (anyLoaded && fill < 0.10F);
        }

        boolean low() {
            return anyLoaded && fill < 0.35F;
        }
    }

    private static FoodState readFood(ServerLevel level, EnclosureData data) {
        if (data.feeders().isEmpty()) {
            return new FoodState(0, 0.0F, false);
        }
        float sum = 0.0F;
        int loaded = 0;
        for (BlockPos pos : data.feeders()) {
            if (!level.isLoaded(pos)) {
                continue;
            }
            if (!(level.getBlockEntity(pos) instanceof FoodStore store)) {
                continue;
            }
            sum += store.fillFraction();
            loaded++;
        }
        // Example: three feeders, two of them loaded at 0.2 and 0.6, give feeders 3, fill 0.4 and
        // anyLoaded true.
        return new FoodState(data.feeders().size(), loaded == 0 ? 0.0F : sum / loaded, loaded > 0);
    }

    // --- Spatial feasibility ---------------------------------------------------

    private static void updateSpatial(EnclosureData data) {
        if (data.speciesCounts().isEmpty() || data.interior().isEmpty()) {
            data.setSpatial(SpatialAssessment.UNKNOWN);
            return;
        }
        // Judge the habitat against its most demanding resident, the species
        // with the largest required area.
        SpeciesProfile driver = null;
        // `driverCount` only takes effect once a driver is found, and the assignment below always
        // overwrites it then. On equal areas, the species met first in map iteration order stays
        // the driver.
        int driverCount = 1;
        int driverArea = -1;
        for (Map.Entry<Identifier, Integer> e : data.speciesCounts().entrySet()) {
            SpeciesProfile p = SpeciesProfiles.get(e.getKey());
            if (p == null) {
                continue;
            }
            int need = p.requiredAreaFor(e.getValue());
            if (need > driverArea) {
                driverArea = need;
                driver = p;
                driverCount = e.getValue();
            }
        }
        if (driver == null) {
            data.setSpatial(SpatialAssessment.UNKNOWN);
            return;
        }
        // With known habitat data only the navigable share of the area counts.
        int pathable = data.habitat().isKnown()
            ? Math.round(data.area() * data.habitat().navigableFraction(driver.aquatic()))
            : data.area();
        // The clearance window is twice the driver's preferred turn radius, clamped to 8..48. A
        // radius of 3 gives 8, a radius of 10 gives 20, and a radius of 30 gives 48.
        int window = Math.max(8, Math.min(48, Math.round(driver.spatial().preferredTurnRadius() * 2.0F)));
        data.setSpatial(SpatialAssessment.of(driver.spatial(), driverCount, pathable,
            data.interior().turningClearance(), data.interior().meanClearance(window)));
    }

    // --- Containment requirement ------------------------------------------------

    /**
     * Highest containment tier demanded by any resident. Residents without a
     * species profile are ignored.
     */
    public static ContainmentTier requiredTier(EnclosureData data) {
        // Starts at NONE, so an enclosure with no profiled residents requires nothing. Only a
        // strictly higher level replaces the current requirement.
        ContainmentTier required = ContainmentTier.NONE;
        for (Identifier species : data.speciesCounts().keySet()) {
            SpeciesProfile profile = SpeciesProfiles.get(species);
            if (profile != null && profile.containment().level() > required.level()) {
                required = profile.containment();
            }
        }
        return required;
    }

    /** Total required enclosure area in blocks for the current species mix. */
    public static int requiredArea(EnclosureData data) {
        // Each profiled species adds its own area need for its head count. Species without a
        // profile add nothing, so the result is 0 when none is profiled.
        int total = 0;
        for (Map.Entry<Identifier, Integer> entry : data.speciesCounts().entrySet()) {
            SpeciesProfile profile = SpeciesProfiles.get(entry.getKey());
            if (profile != null) {
                total += profile.requiredAreaFor(entry.getValue());
            }
        }
        return total;
    }

    // --- Status -----------------------------------------------------------------

    private static EnclosureData.Status determineStatus(EnclosureData data, ContainmentTier required) {
        // Checks run from most to least severe and the first match wins. A missing boundary or
        // interior therefore reports INCOMPLETE even if the topology is also invalid.
        if (data.boundary().isEmpty() || data.interior().isEmpty()) {
            return EnclosureData.Status.INCOMPLETE;
        }
        if (!data.isTopologyValid()) {
            return EnclosureData.Status.BREACHED;
        }
        if (data.effectiveTier().level() < required.level()) {
            return EnclosureData.Status.COMPROMISED;
        }
        if (anyOpenGateAdmittingResident(data)) {
            return EnclosureData.Status.COMPROMISED;
        }
        if (data.powerRequired() && !data.isPowered()) {
            return EnclosureData.Status.COMPROMISED;
        }
        return EnclosureData.Status.SECURE;
    }

    private static boolean anyOpenGateAdmittingResident(EnclosureData data) {
        // Without open gates there is nothing to admit a resident, so the registry lookups are
        // skipped.
        if (data.openGateCount() == 0) {
            return false;
        }
        for (Identifier species : data.speciesCounts().keySet()) {
            // The species identifier is looked up directly as an entity type id. The type's width
            // and height decide whether an open gate is large enough for it to pass.
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(species);
            if (type != null && data.hasOpenGateAdmitting(type.getWidth(), type.getHeight())) {
                return true;
            }
        }
        return false;
    }

    // --- Alerts ----------------------------------------------------------------

    private static EnumSet<AlertType> collectAlerts(EnclosureData data, ContainmentTier required, FoodState food) {
        // An EnumSet holds each alert at most once, so a second add of the same type, such as
        // HABITAT_UNDERSIZED, changes nothing.
        EnumSet<AlertType> alerts = EnumSet.noneOf(AlertType.class);

        switch (data.status()) {
            case INCOMPLETE -> alerts.add(AlertType.BOUNDARY_INCOMPLETE);
            case BREACHED -> alerts.add(AlertType.CONTAINMENT_BREACH);
            default -> {
            }
        }
        if (!data.escaped().isEmpty()) {
            alerts.add(AlertType.ESCAPED_CREATURE);
        }
        // Power failure and backup power are exclusive: backup is reported only while the
        // enclosure is powered.
        if (data.powerRequired() && !data.isPowered()) {
            alerts.add(AlertType.POWER_FAILURE);
        } else if (data.powerRequired() && data.isOnBackupPower()) {
            alerts.add(AlertType.POWER_ON_BACKUP);
        }
        if (data.damagedSegmentCount() > 0) {
            alerts.add(AlertType.FENCE_DAMAGED);
        }
        if (data.openGateCount() > 0) {
            alerts.add(AlertType.GATE_LEFT_OPEN);
        }
        if (!data.speciesCounts().isEmpty() && data.effectiveTier().level() < required.level()) {
            alerts.add(AlertType.CONTAINMENT_INSUFFICIENT);
        }
        // A negative minimum comfort skips this check.
        if (data.minComfort() >= 0 && ComfortTier.fromPercent(data.minComfort()).willTestBarrier()) {
            alerts.add(AlertType.CREATURE_AGITATED);
        }
        if (!data.speciesCounts().isEmpty()) {
            if (food.critical()) {
                alerts.add(AlertType.FOOD_CRITICAL);
            }
            // Example: a need of 100 with an area of 40 is below half, so TERRITORY_CRAMPED is
            // added. An area of 70 adds OVERCROWDING instead.
            int areaNeeded = requiredArea(data);
            if (areaNeeded > 0 && data.area() < areaNeeded) {
                alerts.add(data.area() < areaNeeded / 2 ? AlertType.TERRITORY_CRAMPED : AlertType.OVERCROWDING);
            }
            addSpatialAlerts(data, alerts);
            // Viewing alerts need a measured viewability, which is not negative, below 20, and at
            // least one viewing structure to be judged.
            if (data.viewability() >= 0 && data.viewability() < 20 && !data.viewingStructures().isEmpty()) {
                alerts.add(AlertType.VIEWING_POOR);
            }
            // Camera coverage is demanded only when the required tier's level is 4 or higher.
            if (data.cameras().isEmpty() && requiredTier(data).level() >= 4) {
                alerts.add(AlertType.NO_CAMERA_COVERAGE);
            }
            addHabitatAlerts(data, alerts);
            addConflictAlerts(data, alerts);
        }
        return alerts;
    }

    private static void addSpatialAlerts(EnclosureData data, EnumSet<AlertType> alerts) {
        SpatialAssessment spatial = data.spatial();
        if (!spatial.isKnown()) {
            return;
        }
        switch (spatial.verdict()) {
            case UNSUITABLE -> {
                alerts.add(AlertType.HABITAT_UNDERSIZED);
                // The turning-room alert is raised only together with an UNSUITABLE verdict.
                if (spatial.turningClearance() < spatial.requiredTurningClearance()) {
                    alerts.add(AlertType.NO_TURNING_ROOM);
                }
            }
            case TEMPORARY_ONLY -> alerts.add(AlertType.TEMPORARY_HOLDING_ONLY);
            case MARGINAL -> alerts.add(AlertType.HABITAT_UNDERSIZED);
            default -> {
            }
        }
    }

    private static void addHabitatAlerts(EnclosureData data, EnumSet<AlertType> alerts) {
        HabitatMetrics habitat = data.habitat();
        if (!habitat.isKnown()) {
            return;
        }
        for (Identifier species : data.speciesCounts().keySet()) {
            SpeciesProfile profile = SpeciesProfiles.get(species);
            if (profile == null) {
                continue;
            }
            // The water alert fires below 60% of the species minimum. For example, a waterMin of
            // 0.5 puts the threshold at 0.3.
            if (profile.needsWaterAccess() && habitat.waterFraction() < profile.waterMin() * 0.6F) {
                alerts.add(AlertType.WATER_INSUFFICIENT);
            }
            // The shelter alert needs all three: shelter required, habitat shelter rated
            // inadequate, and no placed shelters.
            if (profile.shelterRequired()
                    && habitat.shelterQuality() == HabitatMetrics.ShelterQuality.INADEQUATE
                    && data.shelters().isEmpty()) {
                alerts.add(AlertType.SHELTER_INADEQUATE);
            }
        }
    }

    private static void addConflictAlerts(EnclosureData data, EnumSet<AlertType> alerts) {
        // Species keys are copied into a list so that every ordered pair can be checked by index.
        // Both directions are tested, and the scan stops at the first warning because one alert
        // covers all conflicts.
        java.util.List<Identifier> species = new java.util.ArrayList<>(data.speciesCounts().keySet());
        for (int i = 0; i < species.size(); i++) {
            SpeciesProfile profile = SpeciesProfiles.get(species.get(i));
            if (profile == null) {
                continue;
            }
            for (int j = 0; j < species.size(); j++) {
                if (i == j) {
                    continue;
                }
                if (profile.relationTo(species.get(j)).warns()) {
                    alerts.add(AlertType.SPECIES_CONFLICT);
                    return;
                }
            }
        }
    }

    // --- Quality score (0-100) --------------------------------------------------

    /**
     * A composite husbandry quality score plus its components, for the
     * dashboard and enclosure reports.
     */
    public record Quality(int security, int habitat, int comfort, int maintenance, int overall) {
        /**
         * The thresholds are inclusive: 75 is "good", while 74 is "fair".
         */
        public String band() {
            if (overall >= 90) return "excellent";
            if (overall >= 75) return "good";
            if (overall >= 50) return "fair";
            if (overall >= 25) return "poor";
            return "critical";
        }
    }

    public static Quality quality(EnclosureData data) {
        // The switch lists all four statuses and has no default.
        int security = switch (data.status()) {
            case SECURE -> 100;
            case COMPROMISED -> 55;
            case BREACHED -> 10;
            case INCOMPLETE -> 0;
        };
        int securityScore = security;
        // Each missing containment level costs 20 points of security.
        int required = requiredTier(data).level();
        // Example: COMPROMISED gives 55. With required level 4 and effective level 2, the two
        // missing levels cost 40, leaving 15. A surplus tier never adds points.
        securityScore = Math.max(0, securityScore - Math.max(0, required - data.effectiveTier().level()) * 20);

        int habitat = habitatScore(data);
        // An unmeasured comfort, shown by a negative value, scores a neutral 50.
        int comfort = data.averageComfort() >= 0 ? data.averageComfort() : 50;
        // The spatial verdict caps both the habitat score and the overall score.
        int spatialScore = switch (data.spatial().verdict()) {
            case UNSUITABLE -> 35;
            case TEMPORARY_ONLY -> 55;
            case MARGINAL -> 80;
            default -> 100;
        };
        // Maintenance is 0 without a boundary and loses 30 when required power is off. It also
        // loses 5 per open gate, and it never goes below 0.
        int maintenance = data.boundary().isEmpty()
            ? 0 : data.fenceIntegrityPercent();
        if (data.powerRequired() && !data.isPowered()) {
            maintenance = Math.max(0, maintenance - 30);
        }
        maintenance = Math.max(0, maintenance - data.openGateCount() * 5);

        habitat = Math.min(habitat, spatialScore);
        // The weights sum to 1.0. Example: security 100, habitat 80, comfort 70 and maintenance 90
        // give 30 + 20 + 21 + 13.5 = 84.5, which rounds to 85 before the spatial cap.
        int overall = Math.round((securityScore * 0.30F + habitat * 0.25F + comfort * 0.30F + maintenance * 0.15F));
        overall = Math.min(overall, spatialScore);
        // The final clamp keeps the overall score within 0..100.
        return new Quality(securityScore, habitat, comfort, maintenance, Math.max(0, Math.min(100, overall)));
    }

    private static int habitatScore(EnclosureData data) {
        HabitatMetrics habitat = data.habitat();
        if (!habitat.isKnown() || data.speciesCounts().isEmpty()) {
            // Known habitat with no residents scores 70; unknown habitat scores 50.
            return habitat.isKnown() ? 70 : 50;
        }
        float total = 0.0F;
        int n = 0;
        for (Map.Entry<Identifier, Integer> entry : data.speciesCounts().entrySet()) {
            SpeciesProfile profile = SpeciesProfiles.get(entry.getKey());
            if (profile == null) {
                continue;
            }
            float area = Scoring.supply(data.area(), profile.requiredAreaFor(entry.getValue()));
            float water = Scoring.rangeScore(habitat.waterFraction(), profile.waterMin(), profile.waterMax());
            float veg = Scoring.rangeScore(habitat.vegetationFraction(), profile.vegetationMin(), profile.vegetationMax());
            float open = Scoring.atLeast(habitat.navigableFraction(profile.aquatic()), profile.openMin());
            // When shelter is required, any placed shelter gives full marks. Otherwise the score
            // depends on how the habitat's shelter fraction compares with 0.08.
            float shelter = !profile.shelterRequired()
                ? 1.0F
                : Math.max(Scoring.atLeast(habitat.shelterFraction(), 0.08F),
                    data.shelters().isEmpty() ? 0.0F : 1.0F);
            // Each species gets a weighted sum whose weights add up to 1.0. The species scores are
            // then averaged, so every profiled species counts equally, whatever its head count.
            total += area * 0.30F + water * 0.20F + veg * 0.15F + open * 0.20F + shelter * 0.15F;
            n++;
        }
        // If residents exist but none has a profile, the score falls back to 60.
        return n == 0 ? 60 : Scoring.percent(total / n);
    }
}
