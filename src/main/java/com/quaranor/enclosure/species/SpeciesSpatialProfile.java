/*
 * Holds a species' enclosure space numbers and derives any that are missing from body length and
 * size class. parse reads each JSON field and treats an absent or non-positive value as a request
 * to derive it; for extra area, water and deep water, only a negative value counts. Later defaults
 * build on earlier results, so the order of steps matters: turn radii come from length, while
 * roaming radius, per-adult area and boundary clearance come from the resolved minimum width. The
 * area methods scale these numbers by group size. write and read move all fifteen fields through a
 * network buffer in one fixed order that both must share.
 */
package com.quaranor.enclosure.species;

import com.google.gson.JsonObject;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

/** Spatial rules for how much room a species needs. */
public final class SpeciesSpatialProfile {
    private final SizeClass sizeClass;
    private final float bodyLength;
    private final float bodyWidth;
    private final float minimumTurnRadius;
    private final float preferredTurnRadius;
    private final int minimumRoamingRadius;
    private final int minimumAreaPerAdult;
    private final int additionalAreaPerExtraAnimal;
    private final int waterAreaRequirement;
    private final int deepWaterRequirement;
    private final int boundaryClearance;
    private final int viewingBuffer;
    private final int serviceBuffer;
    /** The narrowest acceptable width. */
    private final int minimumWidth;
    /** Recommended width; never below the minimum width. */
    private final int recommendedWidth;

    private SpeciesSpatialProfile(SizeClass sizeClass, float bodyLength, float bodyWidth,
                                  float minimumTurnRadius, float preferredTurnRadius, int minimumRoamingRadius,
                                  int minimumAreaPerAdult, int additionalAreaPerExtraAnimal,
                                  int waterAreaRequirement, int deepWaterRequirement, int boundaryClearance,
                                  int viewingBuffer, int serviceBuffer, int minimumWidth, int recommendedWidth) {
        this.sizeClass = sizeClass;
        this.bodyLength = bodyLength;
        this.bodyWidth = bodyWidth;
        this.minimumTurnRadius = minimumTurnRadius;
        this.preferredTurnRadius = preferredTurnRadius;
        this.minimumRoamingRadius = minimumRoamingRadius;
        this.minimumAreaPerAdult = minimumAreaPerAdult;
        this.additionalAreaPerExtraAnimal = additionalAreaPerExtraAnimal;
        this.waterAreaRequirement = waterAreaRequirement;
        this.deepWaterRequirement = deepWaterRequirement;
        this.boundaryClearance = boundaryClearance;
        this.viewingBuffer = viewingBuffer;
        this.serviceBuffer = serviceBuffer;
        this.minimumWidth = minimumWidth;
        this.recommendedWidth = recommendedWidth;
    }

    public SizeClass sizeClass() { return sizeClass; }
    public float bodyLength() { return bodyLength; }
    public float bodyWidth() { return bodyWidth; }
    public float minimumTurnRadius() { return minimumTurnRadius; }
    public float preferredTurnRadius() { return preferredTurnRadius; }
    public int minimumRoamingRadius() { return minimumRoamingRadius; }
    public int minimumAreaPerAdult() { return minimumAreaPerAdult; }
    public int additionalAreaPerExtraAnimal() { return additionalAreaPerExtraAnimal; }
    public int waterAreaRequirement() { return waterAreaRequirement; }
    public int deepWaterRequirement() { return deepWaterRequirement; }
    public int boundaryClearance() { return boundaryClearance; }
    public int viewingBuffer() { return viewingBuffer; }
    public int serviceBuffer() { return serviceBuffer; }
    public int minimumWidth() { return minimumWidth; }
    public int recommendedWidth() { return recommendedWidth; }

    /** Minimum area for a group of the given size. */
    public int requiredAreaFor(int animalCount) {
        // The first animal costs the per-adult area and each further one adds the extra area; for
        // example, with 100 and 35, three animals need 100 + 2*35 = 170, and a count of 0 or 1
        // gives 100.
        return minimumAreaPerAdult + Math.max(0, animalCount - 1) * additionalAreaPerExtraAnimal;
    }

    /** Recommended area for a group of the given size. */
    public int recommendedAreaFor(int animalCount) {
        int recommendedMinimum = SizeClass.areaForWidth(recommendedWidth);
        // The base is the area SizeClass gives for the recommended width rather than
        // minimumAreaPerAdult, and each extra animal adds 1.4 times the extra area, rounded: 35
        // becomes 49.
        return recommendedMinimum + Math.max(0, animalCount - 1) * Math.round(additionalAreaPerExtraAnimal * 1.4F);
    }

    public int requiredWaterAreaFor(int animalCount) {
        // A zero or negative requirement means no water for any group size.
        if (waterAreaRequirement <= 0) return 0;
        // Each extra animal adds half the base using integer division; a base of 15 adds 7 per
        // animal, so three animals need 15 + 2*7 = 29.
        return waterAreaRequirement + Math.max(0, animalCount - 1) * (waterAreaRequirement / 2);
    }

    public static SpeciesSpatialProfile parse(JsonObject object, boolean aquatic, boolean dangerous,
                                              float waterAreaRatio) {
        // Length defaults to 2.0 and is floored at 0.5, because every derived size below scales
        // from it.
        float length = Math.max(0.5F, GsonHelper.getAsFloat(object, "body_length", 2.0F));
        // An explicit size_class wins; otherwise the class is derived from length and the
        // dangerous flag.
        SizeClass sizeClass = object.has("size_class")
            ? SizeClass.byName(GsonHelper.getAsString(object, "size_class", "medium"))
            : SizeClass.derive(length, dangerous);

        float width = GsonHelper.getAsFloat(object, "body_width", -1F);
        // Length 2.0 gives 0.44, while length 1.0 gives 0.22, which is raised to the 0.4 floor.
        if (width <= 0F) width = Math.max(0.4F, length * 0.22F);

        float turnRadius = GsonHelper.getAsFloat(object, "minimum_turn_radius", -1F);
        if (turnRadius <= 0F) turnRadius = Math.max(1.0F, length * 0.55F);

        float preferredRadius = GsonHelper.getAsFloat(object, "preferred_turn_radius", -1F);
        // With length 2.0 and turn radius 1.1, this gives max(1.76, 3.0) = 3.0.
        if (preferredRadius <= 0F) preferredRadius = Math.max(turnRadius * 1.6F, length * 1.5F);

        int minimumWidth = GsonHelper.getAsInt(object, "minimum_width", -1);
        if (minimumWidth <= 0) {
            // Length 2.0 gives ceil(4.4) = 5, and the size class's own minimum wins if it is
            // larger.
            minimumWidth = Math.max(sizeClass.minimumWidth(), Mth.ceil(length * 2.2F));
        }
        int recommendedWidth = GsonHelper.getAsInt(object, "recommended_width", -1);
        if (recommendedWidth <= 0) {
            recommendedWidth = Math.max(sizeClass.recommendedWidth(), Mth.ceil(length * 3.0F));
        }
        // Keeps recommended width at or above minimum width, even when the JSON sets a smaller
        // recommended value.
        recommendedWidth = Math.max(recommendedWidth, minimumWidth);

        int roamingRadius = GsonHelper.getAsInt(object, "minimum_roaming_radius", -1);
        if (roamingRadius <= 0) {
            // Uses the already resolved minimum width; length 2.0 gives 6, and a minimum width of
            // 20 gives ceil(5.6) = 6.
            roamingRadius = Math.max(Mth.ceil(length * 3.0F),
                Mth.ceil(minimumWidth * 0.28F));
        }

        int perAdultArea = GsonHelper.getAsInt(object, "minimum_area_per_adult", -1);
        if (perAdultArea <= 0) perAdultArea = SizeClass.areaForWidth(minimumWidth);

        int perExtraArea = GsonHelper.getAsInt(object, "additional_area_per_extra_animal", -1);
        // Only a negative value is derived, so an explicit 0 keeps extra animals free; a per-adult
        // area of 100 gives 35.
        if (perExtraArea < 0) perExtraArea = Math.round(perAdultArea * 0.35F);

        int waterArea = GsonHelper.getAsInt(object, "water_area_requirement", -1);
        if (waterArea < 0) {
            // Aquatic species use a ratio of at least 0.85, so area 100 with ratio 0.5 gives 85;
            // for other species, a ratio of 0 gives no water.
            waterArea = aquatic ? Math.round(perAdultArea * Math.max(0.85F, waterAreaRatio)) : Math.round(perAdultArea * waterAreaRatio);
        }
        int deepWaterRequirement = GsonHelper.getAsInt(object, "deep_water_requirement", -1);
        if (deepWaterRequirement < 0) {
            // For aquatic species, length 2.0 gives max(4, 1) = 4; for other species, the default
            // is 0.
            deepWaterRequirement = aquatic ? Math.max(4, Mth.ceil(length * 0.35F)) : 0;
        }

        int boundaryClearance = GsonHelper.getAsInt(object, "boundary_clearance", -1);
        if (boundaryClearance <= 0) {
            // Preferred radius 3.0 gives ceil(2.4) = 3, which is capped at a quarter of the
            // minimum width but never below 1; a width of 8 caps it at 2.
            boundaryClearance = Mth.clamp(Mth.ceil(preferredRadius * 0.8F),
                1, Math.max(1, minimumWidth / 4));
        }
        int viewingBuffer = GsonHelper.getAsInt(object, "viewing_buffer", -1);
        // Length 2.0 gives ceil(1.6) = 2, which is raised to the floor of 3.
        if (viewingBuffer <= 0) viewingBuffer = Math.max(3, Mth.ceil(length * 0.8F));
        int serviceBuffer = GsonHelper.getAsInt(object, "service_buffer", -1);
        if (serviceBuffer <= 0) serviceBuffer = Math.max(4, Mth.ceil(length));

        return new SpeciesSpatialProfile(sizeClass, length, width, turnRadius, preferredRadius, roamingRadius,
            perAdultArea, perExtraArea, waterArea, deepWaterRequirement, boundaryClearance,
            viewingBuffer, serviceBuffer, minimumWidth, recommendedWidth);
    }

    public static SpeciesSpatialProfile fallback() {
        // An empty object derives every value from the 2.0 default length, with no water and no
        // deep water.
        return parse(new JsonObject(), false, false, 0F);
    }

    public void write(FriendlyByteBuf buf) {
        // Field order here must match the argument order in read exactly.
        buf.writeEnum(sizeClass);
        buf.writeFloat(bodyLength);
        buf.writeFloat(bodyWidth);
        buf.writeFloat(minimumTurnRadius);
        buf.writeFloat(preferredTurnRadius);
        buf.writeVarInt(minimumRoamingRadius);
        buf.writeVarInt(minimumAreaPerAdult);
        buf.writeVarInt(additionalAreaPerExtraAnimal);
        buf.writeVarInt(waterAreaRequirement);
        buf.writeVarInt(deepWaterRequirement);
        buf.writeVarInt(boundaryClearance);
        buf.writeVarInt(viewingBuffer);
        buf.writeVarInt(serviceBuffer);
        buf.writeVarInt(minimumWidth);
        buf.writeVarInt(recommendedWidth);
    }

    public static SpeciesSpatialProfile read(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the reads consume fields in the same order
        // write produced them.
        return new SpeciesSpatialProfile(buf.readEnum(SizeClass.class), buf.readFloat(), buf.readFloat(),
            buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
            buf.readVarInt(), buf.readVarInt());
    }
}
