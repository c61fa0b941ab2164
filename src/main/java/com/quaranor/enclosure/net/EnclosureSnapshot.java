/*
 * Builds a compact, read-only summary of one enclosure on the server and carries it across the
 * network. `of` pulls raw figures from EnclosureData, derives territory, social and water ratings
 * plus a threat level from species profiles and habitat metrics, stages everything in a mutable
 * Builder, and then freezes it into final fields. `write` and `read` must visit the fields in
 * exactly the same order because the buffer carries no field tags, so adding a field means editing
 * the Builder, the constructor, `of`, `write` and `read` together. Values that use -1 for unknown
 * are shifted up by one on the wire, and list lengths are clamped on read.
 */
package com.quaranor.enclosure.net;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.AlertType;
import com.quaranor.enclosure.core.ComfortTier;
import com.quaranor.enclosure.core.ContainmentTier;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureEvaluator;
import com.quaranor.enclosure.core.HabitatMetrics;
import com.quaranor.enclosure.core.Viewability;
import com.quaranor.enclosure.species.SpatialAssessment;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.quaranor.enclosure.species.SpeciesProfiles;
import com.quaranor.enclosure.util.Scoring;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Read-only summary of an enclosure: built on the server from {@link EnclosureData} together with
 * {@link SpeciesProfiles} and {@link EnclosureEvaluator}, and written to / read from a network
 * buffer. Enum members serialise as their ordinal; species names use the {@code entity.<ns>.<path>}
 * translation key.
 */
public final class EnclosureSnapshot {

    /** Cap on the species rows carried over the wire. */
    private static final int MAX_SPECIES_ROWS = 32;

    /** One roster line: species, headcount, and the profile's containment tier. */
    public record SpeciesRow(Identifier id, int count, ContainmentTier containment) {

        /**
         * For example, an id with namespace "foo" and path "bar" yields the key "entity.foo.bar".
         */
        public Component displayName() {
            return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
        }
    }

    /** Derived verdicts for the habitat ratings. */
    public enum Rating {
        /**
         * Each constant pairs a translation-key suffix with a colour int. Because the wire form is
         * the ordinal, inserting or reordering constants changes what a peer decodes.
         */
        CRITICAL("critical", -3584177),
        POOR("poor", -3050433),
        ADEQUATE("adequate", -3034561),
        GOOD("good", -6565510),
        EXCELLENT("excellent", -10497624);

        private final String key;
        private final int colour;

        Rating(String key, int colour) {
            this.key = key;
            this.colour = colour;
        }

        public int colour() {
            return this.colour;
        }

        public Component displayName() {
            return Component.translatable(Enclosures.tk("rating." + this.key));
        }

        /** Bands a 0..1 score into a verdict. */
        public static Rating fromScore(float score) {
            // Bands are checked from the top down, so 0.95 or above (including scores above 1)
            // gives EXCELLENT, 0.8 gives GOOD, exactly 0.5 gives ADEQUATE, and anything below
            // 0.25, including negatives and NaN (every comparison with NaN is false), gives
            // CRITICAL.
            if (score >= 0.95F) return EXCELLENT;
            if (score >= 0.75F) return GOOD;
            if (score >= 0.5F) return ADEQUATE;
            if (score >= 0.25F) return POOR;
            return CRITICAL;
        }
    }

    /** Escape pressure, read from the required containment tier. */
    public enum ThreatLevel {
        /**
         * The ordinal also travels on the wire here, so the constant order must match on both
         * sides.
         */
        NONE("none", -7697782),
        LOW("low", -6565510),
        MODERATE("moderate", -3034561),
        HIGH("high", -3050433),
        EXTREME("extreme", -3584177);

        private final String key;
        private final int colour;

        ThreatLevel(String key, int colour) {
            this.key = key;
            this.colour = colour;
        }

        public int colour() {
            return this.colour;
        }

        public Component displayName() {
            return Component.translatable(Enclosures.tk("threat." + this.key));
        }

        /**
         * TIER_2 and TIER_3 both map to MODERATE, so the threat level cannot be turned back into a
         * tier. The switch expression has no default, so a new ContainmentTier constant fails to
         * compile until it is mapped here, and a null tier throws.
         */
        static ThreatLevel fromTier(ContainmentTier tier) {
            return switch (tier) {
                case NONE -> NONE;
                case TIER_1 -> LOW;
                case TIER_2, TIER_3 -> MODERATE;
                case TIER_4 -> HIGH;
                case TIER_5 -> EXTREME;
            };
        }
    }

    /**
     * The display number, rendered with at least two digits by title().
     */
    public final int number;
    public final EnclosureData.Status status;
    public final int area;

    public final ContainmentTier nominalTier;
    /** The tier actually held right now. */
    public final ContainmentTier effectiveTier;
    /** The tier the resident roster requires, independent of what the fence achieves. */
    public final ContainmentTier requiredTier;

    public final boolean powered;
    /** Whether the enclosure needs power at all. */
    public final boolean powerRequired;
    public final boolean onBackupPower;

    /**
     * Escaped holds only the size of the enclosure's escaped collection, not its members.
     */
    public final int residents;
    public final int present;
    public final int escaped;
    /**
     * Holds at most MAX_SPECIES_ROWS rows in the iteration order of the species-count map; species
     * past the cap are dropped, so this list may not cover every species present.
     */
    public final List<SpeciesRow> species;

    /** Mean and minimum resident comfort, or {@code -1} when unknown. */
    public final int comfortAverage;
    public final int comfortMinimum;

    /**
     * Never negative when built by of, which clamps it at zero.
     */
    public final int foodPercent;
    public final int waterPercent;
    public final int vegetationPercent;
    public final int openPercent;
    public final HabitatMetrics.ShelterQuality shelter;

    /**
     * Derived by territoryRating, socialRating and waterRating rather than stored in
     * EnclosureData.
     */
    public final Rating territory;
    public final Rating social;
    public final Rating water;
    /**
     * Taken from requiredTier, not effectiveTier, so it reflects what the roster demands.
     */
    public final ThreatLevel threat;

    public final int fenceIntegrity;
    public final int damagedSegments;
    public final int gatesTotal;
    public final int gatesOpen;
    public final int breaches;

    /** The quality scores from {@link EnclosureEvaluator#quality}. */
    public final int qualitySecurity;
    public final int qualityHabitat;
    public final int qualityComfort;
    public final int qualityMaintenance;
    public final int qualityOverall;

    /**
     * Serialised by SpatialAssessment's own write and read, inline between the power flags and
     * viewability.
     */
    public final SpatialAssessment spatial;
    /** The viewing grade, or {@code -1} when unknown. */
    public final int viewability;
    public final int cameras;

    /**
     * Built from an EnumSet in of, so it holds no duplicates and is in ordinal order.
     */
    public final List<AlertType> alerts;

    /**
     * Copies each Builder field across; the species and alerts lists are the Builder's own
     * instances, so a Builder is used for one snapshot only.
     */
    private EnclosureSnapshot(Builder b) {
        this.number = b.number;
        this.status = b.status;
        this.area = b.area;
        this.nominalTier = b.nominalTier;
        this.effectiveTier = b.effectiveTier;
        this.requiredTier = b.requiredTier;
        this.powered = b.powered;
        this.powerRequired = b.powerRequired;
        this.onBackupPower = b.onBackupPower;
        this.residents = b.residents;
        this.present = b.present;
        this.escaped = b.escaped;
        this.species = b.species;
        this.comfortAverage = b.comfortAverage;
        this.comfortMinimum = b.comfortMinimum;
        this.foodPercent = b.foodPercent;
        this.waterPercent = b.waterPercent;
        this.vegetationPercent = b.vegetationPercent;
        this.openPercent = b.openPercent;
        this.shelter = b.shelter;
        this.territory = b.territory;
        this.social = b.social;
        this.water = b.water;
        this.threat = b.threat;
        this.fenceIntegrity = b.fenceIntegrity;
        this.damagedSegments = b.damagedSegments;
        this.gatesTotal = b.gatesTotal;
        this.gatesOpen = b.gatesOpen;
        this.breaches = b.breaches;
        this.qualitySecurity = b.qualitySecurity;
        this.qualityHabitat = b.qualityHabitat;
        this.qualityComfort = b.qualityComfort;
        this.qualityMaintenance = b.qualityMaintenance;
        this.qualityOverall = b.qualityOverall;
        this.spatial = b.spatial;
        this.viewability = b.viewability;
        this.cameras = b.cameras;
        this.alerts = b.alerts;
    }

    /** Mutable staging for {@link #of(EnclosureData)} and {@link #read}; frozen into a snapshot at the end. */
    private static final class Builder {
        /**
         * The defaults follow the snapshot's unknown conventions (-1 comfort and viewability,
         * UNKNOWN spatial, empty lists). Both of and read assign every field, so these values only
         * surface for a field that is added here but not populated.
         */
        int number;
        EnclosureData.Status status = EnclosureData.Status.INCOMPLETE;
        int area;
        ContainmentTier nominalTier = ContainmentTier.NONE;
        ContainmentTier effectiveTier = ContainmentTier.NONE;
        ContainmentTier requiredTier = ContainmentTier.NONE;
        boolean powered;
        boolean powerRequired;
        boolean onBackupPower;
        int residents;
        int present;
        int escaped;
        List<SpeciesRow> species = List.of();
        int comfortAverage = -1;
        int comfortMinimum = -1;
        int foodPercent;
        int waterPercent;
        int vegetationPercent;
        int openPercent;
        HabitatMetrics.ShelterQuality shelter = HabitatMetrics.ShelterQuality.INADEQUATE;
        Rating territory = Rating.ADEQUATE;
        Rating social = Rating.ADEQUATE;
        Rating water = Rating.ADEQUATE;
        ThreatLevel threat = ThreatLevel.NONE;
        int fenceIntegrity;
        int damagedSegments;
        int gatesTotal;
        int gatesOpen;
        int breaches;
        int qualitySecurity;
        int qualityHabitat;
        int qualityComfort;
        int qualityMaintenance;
        int qualityOverall;
        SpatialAssessment spatial = SpatialAssessment.UNKNOWN;
        int viewability = -1;
        int cameras;
        List<AlertType> alerts = List.of();
    }

    /** The translated viewing band for the current viewability. */
    public Component viewingBand() {
        // Passes viewability unchanged, including -1 when unknown, so the band chosen for the
        // unknown case is decided by Viewability.band.
        return Component.translatable(Enclosures.tk("viewing." + Viewability.band(this.viewability)));
    }

    /** Whether a comfort average is known. */
    public boolean comfortKnown() {
        // Only the average is checked; comfortMinimum is assumed to be known whenever the average
        // is.
        return this.comfortAverage >= 0;
    }

    /** The comfort grade's tier; unknown comfort counts as zero. */
    public ComfortTier comfortTier() {
        // An unknown average of -1 is clamped to 0, so it lands in the same tier as a real 0;
        // callers use comfortKnown() to tell the two apart.
        return ComfortTier.fromPercent(Math.max(0, this.comfortAverage));
    }

    /** The enclosure's title with its two-digit number. */
    public Component title() {
        // %02d pads only: 7 becomes "07", 123 stays "123", and -3 becomes "-3".
        return Component.translatable(Enclosures.tk("enclosure.name"),
                String.format("%02d", this.number));
    }

    /** Reduces an enclosure to its snapshot form. */
    public static EnclosureSnapshot of(EnclosureData data) {
        Builder b = new Builder();
        b.number = data.displayNumber();
        b.status = data.status();
        b.area = data.area();
        b.nominalTier = data.nominalTier();
        b.effectiveTier = data.effectiveTier();
        // Computed by the evaluator rather than read from the data; threat at the end of this
        // method depends on it being set first.
        b.requiredTier = EnclosureEvaluator.requiredTier(data);
        b.powered = data.isPowered();
        b.powerRequired = data.powerRequired();
        b.onBackupPower = data.isOnBackupPower();
        b.spatial = data.spatial();
        b.viewability = data.viewability();
        // Only the camera count is kept, not the camera entries.
        b.cameras = data.cameras().size();

        b.residents = data.residentCount();
        b.present = data.presentCount();
        b.escaped = data.escaped().size();
        // Stops adding rows at the cap; a species with no registered profile gets
        // ContainmentTier.NONE rather than being skipped.
        b.species = new ArrayList<>();
        for (var entry : data.speciesCounts().entrySet()) {
            if (b.species.size() >= MAX_SPECIES_ROWS) break;
            SpeciesProfile profile = SpeciesProfiles.get(entry.getKey());
            b.species.add(new SpeciesRow(entry.getKey(), entry.getValue(),
                    profile == null ? ContainmentTier.NONE : profile.containment()));
        }
        b.comfortAverage = data.averageComfort();
        b.comfortMinimum = data.minComfort();
        // Any negative food value reported by the data is reported as 0.
        b.foodPercent = Math.max(0, data.foodPercent());

        HabitatMetrics h = data.habitat();
        // Each habitat fraction is converted to an integer percent by Scoring.percent before
        // sending.
        b.waterPercent = Scoring.percent(h.waterFraction());
        b.vegetationPercent = Scoring.percent(h.vegetationFraction());
        b.openPercent = Scoring.percent(h.openFraction());
        b.shelter = h.shelterQuality();
        b.territory = territoryRating(data);
        b.social = socialRating(data);
        b.water = waterRating(data, h);
        b.threat = ThreatLevel.fromTier(b.requiredTier);

        b.fenceIntegrity = data.fenceIntegrityPercent();
        b.damagedSegments = data.damagedSegmentCount();
        b.gatesTotal = data.gates().size();
        b.gatesOpen = data.openGateCount();
        b.breaches = data.breachCount();

        // The evaluator is asked once, and all five scores come from that single Quality result.
        EnclosureEvaluator.Quality q = EnclosureEvaluator.quality(data);
        b.qualitySecurity = q.security();
        b.qualityHabitat = q.habitat();
        b.qualityComfort = q.comfort();
        b.qualityMaintenance = q.maintenance();
        b.qualityOverall = q.overall();
        // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not itself
        // an EnumSet, so an empty alert set is replaced by noneOf first. The copy also sorts by
        // ordinal and removes duplicates.
        b.alerts = new ArrayList<>(EnumSet.copyOf(
                data.alerts().isEmpty() ? EnumSet.noneOf(AlertType.class) : data.alerts()));
        return new EnclosureSnapshot(b);
    }

    private static Rating territoryRating(EnclosureData data) {
        // A required area of zero or less gives GOOD outright; otherwise the rating comes from
        // Scoring.supply of actual over required area, so a supply score of 0.8 would band to
        // GOOD.
        int required = EnclosureEvaluator.requiredArea(data);
        if (required <= 0) return Rating.GOOD;
        return Rating.fromScore(Scoring.supply(data.area(), required));
    }

    private static Rating socialRating(EnclosureData data) {
        // Each profiled species scores count/min when below its social minimum, max/count when
        // above its maximum, and 1 inside the range. For example, with min 3 and count 2 the score
        // is 0.667, with max 4 and count 8 it is 0.5, and their unweighted mean of 0.583 gives
        // ADEQUATE. An empty roster, or one with no known profiles, rates GOOD.
        if (data.speciesCounts().isEmpty()) return Rating.GOOD;
        float sum = 0;
        int groups = 0;
        for (var entry : data.speciesCounts().entrySet()) {
            SpeciesProfile profile = SpeciesProfiles.get(entry.getKey());
            if (profile == null) continue;
            int count = entry.getValue();
            float score;
            if (count < profile.socialMin()) score = (float) count / profile.socialMin();
            else if (count > profile.socialMax()) score = (float) profile.socialMax() / count;
            else score = 1.0F;
            sum += score;
            groups++;
        }
        return groups == 0 ? Rating.GOOD : Rating.fromScore(sum / groups);
    }

    private static Rating waterRating(EnclosureData data, HabitatMetrics h) {
        // Unlike socialRating, unknown habitat or an empty roster yields ADEQUATE rather than
        // GOOD.
        if (!h.isKnown()) return Rating.ADEQUATE;
        if (data.speciesCounts().isEmpty()) return Rating.ADEQUATE;
        float sum = 0;
        int groups = 0;
        for (Identifier id : data.speciesCounts().keySet()) {
            SpeciesProfile profile = SpeciesProfiles.get(id);
            if (profile == null) continue;
            // Each profiled species counts once regardless of headcount, scored on where the
            // shared water fraction falls against its own water range.
            sum += Scoring.rangeScore(h.waterFraction(), profile.waterMin(), profile.waterMax());
            groups++;
        }
        return groups == 0 ? Rating.ADEQUATE : Rating.fromScore(sum / groups);
    }

    // --- wire ---

    public void write(FriendlyByteBuf buf) {
        // The field order here is the wire format and must match read() field for field.
        buf.writeVarInt(this.number);
        buf.writeEnum(this.status);
        buf.writeVarInt(this.area);
        buf.writeEnum(this.nominalTier);
        buf.writeEnum(this.effectiveTier);
        buf.writeEnum(this.requiredTier);
        buf.writeBoolean(this.powered);
        buf.writeBoolean(this.powerRequired);
        buf.writeBoolean(this.onBackupPower);
        this.spatial.write(buf);
        buf.writeVarInt(this.viewability + 1); // the unknown -1 shifted to zero
        buf.writeVarInt(this.cameras);
        buf.writeVarInt(this.residents);
        buf.writeVarInt(this.present);
        buf.writeVarInt(this.escaped);
        // A length prefix for the rows; the reader clamps it to MAX_SPECIES_ROWS, which of never
        // exceeds.
        buf.writeVarInt(this.species.size());
        for (SpeciesRow row : this.species) {
            buf.writeIdentifier(row.id);
            buf.writeVarInt(row.count);
            buf.writeEnum(row.containment);
        }
        buf.writeVarInt(this.comfortAverage + 1); // the "not yet known" -1 shifted to zero
        // The minimum uses the same +1 shift as the average, so read() subtracts one from both. A
        // negative VarInt takes five bytes, while the shifted zero takes one.
        buf.writeVarInt(this.comfortMinimum + 1);
        buf.writeVarInt(this.foodPercent);
        buf.writeVarInt(this.waterPercent);
        buf.writeVarInt(this.vegetationPercent);
        buf.writeVarInt(this.openPercent);
        buf.writeEnum(this.shelter);
        buf.writeEnum(this.territory);
        buf.writeEnum(this.social);
        buf.writeEnum(this.water);
        buf.writeEnum(this.threat);
        buf.writeVarInt(this.fenceIntegrity);
        buf.writeVarInt(this.damagedSegments);
        buf.writeVarInt(this.gatesTotal);
        buf.writeVarInt(this.gatesOpen);
        buf.writeVarInt(this.breaches);
        buf.writeVarInt(this.qualitySecurity);
        buf.writeVarInt(this.qualityHabitat);
        buf.writeVarInt(this.qualityComfort);
        buf.writeVarInt(this.qualityMaintenance);
        buf.writeVarInt(this.qualityOverall);
        // A length prefix for the alerts, followed by one ordinal per alert.
        buf.writeVarInt(this.alerts.size());
        for (AlertType alert : this.alerts) buf.writeEnum(alert);
    }

    /**
     * Reads the fields in the order write() produced them; any mismatch shifts every later value.
     */
    public static EnclosureSnapshot read(FriendlyByteBuf buf) {
        Builder b = new Builder();
        b.number = buf.readVarInt();
        b.status = buf.readEnum(EnclosureData.Status.class);
        b.area = buf.readVarInt();
        b.nominalTier = buf.readEnum(ContainmentTier.class);
        b.effectiveTier = buf.readEnum(ContainmentTier.class);
        b.requiredTier = buf.readEnum(ContainmentTier.class);
        b.powered = buf.readBoolean();
        b.powerRequired = buf.readBoolean();
        b.onBackupPower = buf.readBoolean();
        b.spatial = SpatialAssessment.read(buf);
        b.viewability = buf.readVarInt() - 1;
        b.cameras = buf.readVarInt();
        b.residents = buf.readVarInt();
        b.present = buf.readVarInt();
        b.escaped = buf.readVarInt();
        // Clamping the count bounds the list allocation whatever count arrives in the buffer.
        int rows = Math.min(MAX_SPECIES_ROWS, buf.readVarInt());
        b.species = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            // Java evaluates the arguments left to right, so id, count and tier are read in the
            // order write() emitted them.
            b.species.add(new SpeciesRow(buf.readIdentifier(), buf.readVarInt(), buf.readEnum(ContainmentTier.class)));
        }
        // Undoes the +1 shift, so a received 0 becomes the unknown -1 again.
        b.comfortAverage = buf.readVarInt() - 1;
        b.comfortMinimum = buf.readVarInt() - 1;
        b.foodPercent = buf.readVarInt();
        b.waterPercent = buf.readVarInt();
        b.vegetationPercent = buf.readVarInt();
        b.openPercent = buf.readVarInt();
        b.shelter = buf.readEnum(HabitatMetrics.ShelterQuality.class);
        b.territory = buf.readEnum(Rating.class);
        b.social = buf.readEnum(Rating.class);
        b.water = buf.readEnum(Rating.class);
        b.threat = buf.readEnum(ThreatLevel.class);
        b.fenceIntegrity = buf.readVarInt();
        b.damagedSegments = buf.readVarInt();
        b.gatesTotal = buf.readVarInt();
        b.gatesOpen = buf.readVarInt();
        b.breaches = buf.readVarInt();
        b.qualitySecurity = buf.readVarInt();
        b.qualityHabitat = buf.readVarInt();
        b.qualityComfort = buf.readVarInt();
        b.qualityMaintenance = buf.readVarInt();
        b.qualityOverall = buf.readVarInt();
        // Clamped to the number of AlertType constants; write() sends distinct alerts, so a
        // genuine count never exceeds this.
        int alertCount = Math.min(AlertType.values().length, buf.readVarInt());
        b.alerts = new ArrayList<>(alertCount);
        for (int i = 0; i < alertCount; i++) b.alerts.add(buf.readEnum(AlertType.class));
        return new EnclosureSnapshot(b);
    }
}
