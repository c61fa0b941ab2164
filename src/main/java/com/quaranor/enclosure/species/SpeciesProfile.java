/*
 * Holds everything an enclosure must give one species: containment tier, area per group,
 * environment ranges, social limits, temperament, diet, escape traits, a spatial profile and
 * relations to other species. Instances are immutable and are made only through Builder, either
 * directly in code or by fromJson, which reads datapack JSON, clamps values and fills in defaults.
 * Area requirements combine this class's linear per-head formula with the spatial profile's
 * figures, taking whichever is larger. relationTo layers a same-species rule and a NEUTRAL default
 * over the authored map.
 */
package com.quaranor.enclosure.species;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.ContainmentTier;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

/**
 * What a creature needs from an enclosure, read from datapack JSON or built in code.
 *
 * <p>The {@linkplain #FALLBACK fallback} is a modest default profile.
 *
 * <p>{@link #relationTo} reads this profile's authored relations, while
 * {@link #compatibility()} exposes the authored map as is.
 */
public final class SpeciesProfile {
    /**
     * Without a spatial profile, the constructor fills in SpeciesSpatialProfile.fallback(). The
     * two area values set here match the builder defaults.
     */
    public static final SpeciesProfile FALLBACK = new Builder(
            Identifier.fromNamespaceAndPath("minecraft", "fallback"))
        .containment(ContainmentTier.TIER_1)
        .minimumArea(64)
        .areaPerIndividual(32)
        .build();

    public enum Temperament {
        /**
         * Each temperament carries a stress gain that rises from DOCILE to APEX.
         */
        DOCILE(0.35F), SKITTISH(0.6F), TERRITORIAL(1.0F), AGGRESSIVE(1.35F), APEX(1.7F);

        private final float stressGain;
        Temperament(final float stressGain) { this.stressGain = stressGain; }
        public float stressGain() { return stressGain; }
        public Component displayName() {
            return Component.translatable(Enclosures.tk("temperament." + name().toLowerCase(Locale.ROOT)));
        }

        /**
         * Matches by enum name, ignoring case. Unknown names or null give TERRITORIAL, which is
         * also the JSON default.
         */
        public static Temperament byName(final String name) {
            for (final Temperament value : values()) {
                if (value.name().equalsIgnoreCase(name)) return value;
            }
            return TERRITORIAL;
        }
    }

    public enum Diet {
        HERBIVORE, CARNIVORE, PISCIVORE, OMNIVORE;

        public Component displayName() {
            return Component.translatable(Enclosures.tk("diet." + name().toLowerCase(Locale.ROOT)));
        }

        /**
         * Unknown or null names give HERBIVORE.
         */
        public static Diet byName(final String name) {
            for (final Diet value : values()) {
                if (value.name().equalsIgnoreCase(name)) return value;
            }
            return HERBIVORE;
        }
    }

    /**
     * Each relation has a comfort delta (positive only for COMPATIBLE) and a flag for whether it
     * warns. PREY neither changes comfort nor warns.
     */
    public enum Relation {
        COMPATIBLE(0.05F, false),
        NEUTRAL(0.0F, false),
        COMPETITIVE(-0.12F, true),
        PREY(0.0F, false),
        PREDATOR(-0.30F, true),
        HOSTILE(-0.45F, true);

        private final float comfortDelta;
        private final boolean warns;

        Relation(final float comfortDelta, final boolean warns) {
            this.comfortDelta = comfortDelta;
            this.warns = warns;
        }

        public float comfortDelta() { return comfortDelta; }
        public boolean warns() { return warns; }

        /**
         * Unknown or null names give NEUTRAL, the same value relationTo uses for species that have
         * no entry.
         */
        public static Relation byName(final String name) {
            for (final Relation value : values()) {
                if (value.name().equalsIgnoreCase(name)) return value;
            }
            return NEUTRAL;
        }
    }

    private final Identifier entityId;
    private final ContainmentTier containment;

    // area
    private final int minimumArea;
    private final int areaPerIndividual;

    // environment
    private final float waterMin;
    private final float waterMax;
    private final float vegetationMin;
    private final float vegetationMax;
    private final float openMin;
    private final boolean shelterRequired;

    // social
    private final int socialMin;
    private final int socialMax;
    private final Temperament temperament;
    private final Diet diet;

    // behaviour / escape
    private final int bodyMargin;  // -1 = derive from entity size
    private final float breakForce;
    private final float escapeSkill;
    private final float dailyFood;
    private final boolean needsWaterAccess;
    private final boolean captureAllowed;
    private final boolean aquatic;
    private final boolean patrolsPerimeter;
    private final boolean externalMovement;

    private final SpeciesSpatialProfile spatial;
    /**
     * Unmodifiable in both branches, so compatibility() can return it directly without a copy.
     */
    private final Map<Identifier, Relation> compatibility;

    private SpeciesProfile(final Builder b) {
        this.entityId = b.entityId;
        this.containment = b.containment;
        this.minimumArea = b.minimumArea;
        this.areaPerIndividual = b.areaPerIndividual;
        this.waterMin = b.waterMin;
        this.waterMax = b.waterMax;
        this.vegetationMin = b.vegetationMin;
        this.vegetationMax = b.vegetationMax;
        this.openMin = b.openMin;
        this.shelterRequired = b.shelterRequired;
        this.socialMin = b.socialMin;
        this.socialMax = b.socialMax;
        this.temperament = b.temperament;
        this.diet = b.diet;
        this.bodyMargin = b.bodyMargin;
        this.breakForce = b.breakForce;
        this.escapeSkill = b.escapeSkill;
        this.dailyFood = b.dailyFood;
        this.needsWaterAccess = b.needsWaterAccess;
        this.captureAllowed = b.captureAllowed;
        this.aquatic = b.aquatic;
        this.patrolsPerimeter = b.patrolsPerimeter;
        this.externalMovement = b.externalMovement;
        // A profile always has a spatial profile, so callers never need a null check.
        this.spatial = b.spatial != null ? b.spatial : SpeciesSpatialProfile.fallback();
        // Copying makes the profile independent of later changes to the builder. Map.copyOf
        // rejects null keys or relations passed to compatible().
        this.compatibility = b.compatibility.isEmpty() ? Collections.emptyMap() : Map.copyOf(b.compatibility);
    }

    public Identifier entityId() { return entityId; }
    public ContainmentTier containment() { return containment; }
    public int minimumArea() { return minimumArea; }
    public int areaPerIndividual() { return areaPerIndividual; }
    public SpeciesSpatialProfile spatial() { return spatial; }

    /** Space owed to a group: the authored base area plus a share per extra head, but never
     *  less than the spatial profile's requirement. */
    public int requiredAreaFor(final int inhabitants) {
        // For example, with minimum 64 and 32 per head, three animals need 64 + 2·32 = 128 before
        // the spatial floor is applied. Zero or one animal needs 64.
        final int linear = minimumArea + Math.max(0, inhabitants - 1) * areaPerIndividual;
        return Math.max(linear, spatial.requiredAreaFor(inhabitants));
    }

    /** The spatial recommendation, never below the required area. */
    public int recommendedAreaFor(final int inhabitants) {
        // This calls requiredAreaFor again, so a recommendation can never fall below what is
        // required.
        return Math.max(requiredAreaFor(inhabitants), spatial.recommendedAreaFor(inhabitants));
    }

    public SizeClass sizeClass() { return spatial.sizeClass(); }

    public float waterMin() { return waterMin; }
    public float waterMax() { return waterMax; }
    public float vegetationMin() { return vegetationMin; }
    public float vegetationMax() { return vegetationMax; }
    public float openMin() { return openMin; }
    public boolean shelterRequired() { return shelterRequired; }

    public int socialMin() { return socialMin; }
    public int socialMax() { return socialMax; }
    /**
     * fromJson raises socialMax to at least 1, so a solitary species from JSON has socialMax
     * exactly 1.
     */
    public boolean isSolitary() { return socialMax <= 1; }
    public Temperament temperament() { return temperament; }
    public Diet diet() { return diet; }

    public int bodyMargin(final float bodyWidth) {
        // An authored margin of zero or more is used as is. Otherwise the margin is one and a half
        // body widths rounded up, kept within 1..24: width 0.6 gives 1, width 3 gives 5 and width
        // 20 gives 24.
        return bodyMargin >= 0 ? bodyMargin : Mth.clamp(Mth.ceil(bodyWidth * 1.5F), 1, 24);
    }

    public float breakForce() { return breakForce; }

    public float escapeSkill() { return escapeSkill; }

    /** Food items needed per day. */
    public float dailyFood() { return dailyFood; }

    public boolean needsWaterAccess() { return needsWaterAccess; }
    public boolean captureAllowed() { return captureAllowed; }
    public boolean aquatic() { return aquatic; }
    public boolean patrolsPerimeter() { return patrolsPerimeter; }
    public boolean externalMovement() { return externalMovement; }

    /** The same species is always compatible; others use the authored relation, else neutral. */
    public Relation relationTo(final Identifier other) {
        // The identity check runs first, so a self entry in the authored map never applies here.
        if (entityId.equals(other)) return Relation.COMPATIBLE;
        return compatibility.getOrDefault(other, Relation.NEUTRAL);
    }

    /**
     * Shows authored entries only, including any self entry that relationTo overrides.
     */
    public Map<Identifier, Relation> compatibility() { return compatibility; }

    public Component displayName() {
        // Builds the entity's standard translation key from the namespace and path of its id.
        return Component.translatable("entity." + entityId.getNamespace() + "." + entityId.getPath());
    }

    /** Fluent construction for Java callers; the datapack path uses {@link #fromJson}. */
    public static final class Builder {
        private final Identifier entityId;
        /**
         * These defaults match the JSON defaults in fromJson, except that JSON derives
         * area_per_individual from the minimum area.
         */
        private ContainmentTier containment = ContainmentTier.TIER_1;
        private int minimumArea = 64;
        private int areaPerIndividual = 32;
        private float waterMin = 0.0F;
        private float waterMax = 1.0F;
        private float vegetationMin = 0.0F;
        private float vegetationMax = 1.0F;
        private float openMin = 0.0F;
        private boolean shelterRequired = false;
        private int socialMin = 1;
        private int socialMax = 64;
        private Temperament temperament = Temperament.TERRITORIAL;
        private Diet diet = Diet.HERBIVORE;
        private int bodyMargin = -1;
        private float breakForce = 6.0F;
        private float escapeSkill = 0.35F;
        private float dailyFood = 4.0F;
        private boolean needsWaterAccess = true;
        private boolean captureAllowed = true;
        private boolean aquatic = false;
        private boolean patrolsPerimeter = false;
        private boolean externalMovement = false;
        private SpeciesSpatialProfile spatial;
        private final Map<Identifier, Relation> compatibility = new HashMap<>();

        public Builder(final Identifier entityId) { this.entityId = entityId; }

        public Builder containment(final ContainmentTier value) { this.containment = value; return this; }
        public Builder minimumArea(final int value) { this.minimumArea = value; return this; }
        public Builder areaPerIndividual(final int value) { this.areaPerIndividual = value; return this; }
        /**
         * The maximum is raised to the minimum before clamping, so the range never inverts. (0.8,
         * 0.3) becomes 0.8..0.8, and (1.5, 2) becomes 1..1.
         */
        public Builder water(final float min, final float max) {
            this.waterMin = Mth.clamp(min, 0.0F, 1.0F);
            this.waterMax = Mth.clamp(Math.max(max, min), 0.0F, 1.0F);
            return this;
        }

        public Builder vegetation(final float min, final float max) {
            this.vegetationMin = Mth.clamp(min, 0.0F, 1.0F);
            this.vegetationMax = Mth.clamp(Math.max(max, min), 0.0F, 1.0F);
            return this;
        }

        public Builder openMin(final float value) { this.openMin = Mth.clamp(value, 0.0F, 1.0F); return this; }
        public Builder shelterRequired(final boolean value) { this.shelterRequired = value; return this; }
        /**
         * No lower bound is applied here; fromJson raises both values to at least 1 first. A
         * maximum below the minimum is raised to match it.
         */
        public Builder social(final int min, final int max) {
            this.socialMin = min;
            this.socialMax = Math.max(min, max);
            return this;
        }

        public Builder temperament(final Temperament value) { this.temperament = value; return this; }
        public Builder diet(final Diet value) { this.diet = value; return this; }
        public Builder bodyMargin(final int value) { this.bodyMargin = value; return this; }
        public Builder breakForce(final float value) { this.breakForce = value; return this; }
        public Builder escapeSkill(final float value) { this.escapeSkill = value; return this; }
        public Builder dailyFood(final float value) { this.dailyFood = value; return this; }
        public Builder needsWaterAccess(final boolean value) { this.needsWaterAccess = value; return this; }
        public Builder captureAllowed(final boolean value) { this.captureAllowed = value; return this; }
        public Builder aquatic(final boolean value) { this.aquatic = value; return this; }
        public Builder patrolsPerimeter(final boolean value) { this.patrolsPerimeter = value; return this; }
        public Builder externalMovement(final boolean value) { this.externalMovement = value; return this; }
        public Builder spatial(final SpeciesSpatialProfile value) { this.spatial = value; return this; }
        /**
         * Adding the same species again replaces its earlier relation.
         */
        public Builder compatible(final Identifier other, final Relation relation) {
            this.compatibility.put(other, relation); return this;
        }

        /**
         * The builder can be reused, since each build copies the relation map.
         */
        public SpeciesProfile build() { return new SpeciesProfile(this); }
    }

    public static SpeciesProfile fromJson(final Identifier fileId, final JsonObject json) {
        // Without an "entity" field, the datapack file's own id names the entity.
        final String entityName = GsonHelper.getAsString(json, "entity", fileId.toString());
        final Identifier entityId = Identifier.tryParse(entityName);
        // tryParse returns null for malformed text, and the profile is then rejected outright.
        if (entityId == null) {
            throw new IllegalArgumentException("Invalid entity id: " + entityName);
        }

        final Builder b = new Builder(entityId)
            .containment(ContainmentTier.ofLevel(GsonHelper.getAsInt(json, "containment_tier", 1)))
            .minimumArea(Math.max(1, GsonHelper.getAsInt(json, "minimum_area", 64)));
        // The default is half of the minimum area after clamping, so minimumArea must be set
        // first. For example, minimum_area 200 gives a default of 100.
        b.areaPerIndividual(Math.max(0, GsonHelper.getAsInt(json, "area_per_individual", b.minimumArea / 2)));

        b.water(GsonHelper.getAsFloat(json, "water_min", 0.0F), GsonHelper.getAsFloat(json, "water_max", 1.0F));
        b.vegetation(GsonHelper.getAsFloat(json, "vegetation_min", 0.0F), GsonHelper.getAsFloat(json, "vegetation_max", 1.0F));
        b.openMin(GsonHelper.getAsFloat(json, "open_min", 0.0F));
        b.shelterRequired(GsonHelper.getAsBoolean(json, "shelter_required", false));

        // Both bounds are raised to at least 1 before social() raises the maximum to the minimum.
        // Min 4 with max 2 becomes 4..4.
        b.social(Math.max(1, GsonHelper.getAsInt(json, "social_min", 1)),
            Math.max(1, GsonHelper.getAsInt(json, "social_max", 64)));
        b.temperament(Temperament.byName(GsonHelper.getAsString(json, "temperament", "territorial")));
        b.diet(Diet.byName(GsonHelper.getAsString(json, "diet", "herbivore")));

        b.bodyMargin(GsonHelper.getAsInt(json, "body_margin", -1));
        b.breakForce(GsonHelper.getAsFloat(json, "break_force", 6.0F));
        // The escape skill is kept within 0..1 and daily food is at least 0. The break force is
        // taken as written.
        b.escapeSkill(Mth.clamp(GsonHelper.getAsFloat(json, "escape_skill", 0.35F), 0.0F, 1.0F));
        b.dailyFood(Math.max(0.0F, GsonHelper.getAsFloat(json, "daily_food", 4.0F)));
        b.needsWaterAccess(GsonHelper.getAsBoolean(json, "needs_water_access", true));
        b.captureAllowed(GsonHelper.getAsBoolean(json, "capture_allowed", true));
        b.aquatic(GsonHelper.getAsBoolean(json, "aquatic", false));
        b.patrolsPerimeter(GsonHelper.getAsBoolean(json, "patrols_perimeter", false));
        b.externalMovement(GsonHelper.getAsBoolean(json, "external_movement", false));

        // A missing "spatial" object is parsed as empty, so every profile gets its spatial data
        // from parse. The aquatic flag, the APEX check and waterMin are read from the builder, so
        // they must be set before this call.
        final JsonObject spatial = GsonHelper.getAsJsonObject(json, "spatial", new JsonObject());
        b.spatial(SpeciesSpatialProfile.parse(spatial, b.aquatic, b.temperament == Temperament.APEX,
            b.waterMin));

        // Keys that are not valid ids, and values that are not primitives, are skipped. Unknown
        // relation names become NEUTRAL.
        final JsonObject compatibility = GsonHelper.getAsJsonObject(json, "compatibility", new JsonObject());
        for (final Map.Entry<String, JsonElement> entry : compatibility.entrySet()) {
            final Identifier other = Identifier.tryParse(entry.getKey());
            if (other == null || !entry.getValue().isJsonPrimitive()) continue;
            b.compatible(other, Relation.byName(entry.getValue().getAsString()));
        }
        return b.build();
    }
}
