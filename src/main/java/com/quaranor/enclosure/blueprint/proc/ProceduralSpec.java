/*
 * Holds the full seeded description of a procedural enclosure: the footprint shape, wall fence
 * settings, water settings, an interior-landscaping flag, the seed, and facility modules. The
 * constructor clamps the numeric settings and keeps an unmodifiable copy of the module list.
 * totalHeight and estimatedBlocks derive build size from these values, using per-module-kind
 * lookup tables. fromJson reads the nested "shape", "barrier", "water" and "modules" sections and
 * passes the spec's seed down as the shape's default seed. write and read mirror each other field
 * for field, with the shape first and the module list last, capped at 256 entries.
 */
package com.quaranor.enclosure.blueprint.proc;

import com.quaranor.enclosure.fence.FenceGrade;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

/**
 * The seeded description behind a procedural enclosure: one footprint shape, a
 * wall fence, water, and a list of facility modules.
 */
public final class ProceduralSpec {

    /** Caps the excavated-water share of the block estimate. */
    public static final int MAX_BLOCKS = 400_000;

    /**
     * Only EXCAVATE adds water blocks to estimatedBlocks.
     */
    public enum WaterMode {
        NONE,
        EXCAVATE,
        EXISTING;

        /**
         * Matches case-insensitively; a null or unrecognised mode becomes NONE.
         */
        public static WaterMode byName(String value) {
            for (WaterMode mode : values()) {
                if (mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return NONE;
        }
    }

    private final ProcShape shape;

    // Wall fence around the whole shape.
    private final FenceGrade grade;
    private final int wallHeight;
    private final int pylonSpacing;
    private final int pylonExtra;
    private final int baseOffset;

    // Water.
    private final WaterMode waterMode;
    /**
     * Water radii are only floored at 0 and have no upper clamp; the EXCAVATE estimate is capped
     * by MAX_BLOCKS instead.
     */
    private final int waterRadiusX;
    private final int waterRadiusZ;
    private final int waterDepth;
    private final int shoreWidth;

    private final boolean landscapeInterior;
    private final int seed;

    private final List<ProcModule> modules;

    private ProceduralSpec(ProcShape shape, FenceGrade grade, int wallHeight,
                           int pylonSpacing, int pylonExtra, int baseOffset,
                           WaterMode waterMode, int waterRadiusX, int waterRadiusZ,
                           int waterDepth, int shoreWidth, boolean landscapeInterior,
                           int seed, List<ProcModule> modules) {
        this.shape = shape;
        this.grade = grade;
        // Wall height is clamped to 2..24, pylon spacing to 0..64 (0 turns pylons off), pylon
        // extra height to 0..8, and base offset to 0..48.
        this.wallHeight = Mth.clamp(wallHeight, 2, 24);
        this.pylonSpacing = Mth.clamp(pylonSpacing, 0, 64);
        this.pylonExtra = Mth.clamp(pylonExtra, 0, 8);
        this.baseOffset = Mth.clamp(baseOffset, 0, 48);
        this.waterMode = waterMode;
        this.waterRadiusX = Math.max(0, waterRadiusX);
        this.waterRadiusZ = Math.max(0, waterRadiusZ);
        this.waterDepth = Mth.clamp(waterDepth, 0, 48);
        this.shoreWidth = Mth.clamp(shoreWidth, 0, 12);
        this.landscapeInterior = landscapeInterior;
        this.seed = seed;
        // Takes an unmodifiable copy, so later changes to the caller's list do not reach the spec,
        // and modules() cannot be modified.
        this.modules = List.copyOf(modules);
    }

    public ProcShape shape() { return shape; }
    public FenceGrade grade() { return grade; }
    public int wallHeight() { return wallHeight; }
    public int pylonSpacing() { return pylonSpacing; }
    public int pylonExtra() { return pylonExtra; }
    public int baseOffset() { return baseOffset; }
    public WaterMode waterMode() { return waterMode; }
    public int waterRadiusX() { return waterRadiusX; }
    public int waterRadiusZ() { return waterRadiusZ; }
    public int waterDepth() { return waterDepth; }
    public int shoreWidth() { return shoreWidth; }
    public boolean landscapeInterior() { return landscapeInterior; }
    public int seed() { return seed; }
    public List<ProcModule> modules() { return modules; }

    /** Total height in layers: base offset plus the tallest of wall and modules, capped at 64. */
    public int totalHeight() {
        // Starts from the pylon top (wall plus extra), then raises it to the tallest module. With
        // wall 5, extra 2 and one scale-1 tower (18), the result is 0 + 18 + 1 = 19.
        int top = wallHeight + pylonExtra;
        for (ProcModule module : modules) {
            top = Math.max(top, moduleHeight(module));
        }
        return Math.min(64, baseOffset + top + 1);
    }

    private static int moduleHeight(ProcModule module) {
        // Module heights grow linearly with scale. Kinds not listed here stay at 5 regardless of
        // scale.
        return switch (module.kind()) {
            case OBSERVATION_TOWER -> Math.round(18.0f * module.scale());
            case VIEWING_GALLERY, OBSERVATION_DECK -> Math.round(9.0f * module.scale());
            case GATEHOUSE, AIRLOCK, EMERGENCY_BULKHEAD -> Math.round(12.0f * module.scale());
            case POWER_SUBSTATION, BACKUP_POWER, SERVICE_COMPOUND -> Math.round(7.0f * module.scale());
            case TREE_CLUSTER -> Math.round(11.0f * module.scale());
            default -> 5;
        };
    }

    /**
     * Rough block count for the whole spec.
     */
    public int estimatedBlocks() {
        int outline = shape.perimeterEstimate();
        // One course per wall layer plus one more, running along the padded perimeter estimate.
        int wall = outline * (wallHeight + 1);
        // A spacing of 0 skips pylons and avoids dividing by zero. For a radius-40 circle, the
        // perimeter is 271, giving 271 / 8 = 33 pylons of 5 + 2 + 2 = 9 blocks, or 297 blocks.
        if (pylonSpacing > 0) {
            wall += (outline / pylonSpacing) * (wallHeight + pylonExtra + 2);
        }
        int water = 0;
        if (waterMode == WaterMode.EXCAVATE) {
            // Treats the water as an elliptical prism of depth + 1 layers, capped at MAX_BLOCKS
            // before it is converted to int.
            water = (int) Math.min((double) MAX_BLOCKS,
                Math.PI * waterRadiusX * waterRadiusZ * (waterDepth + 1));
        }
        int modulesTotal = 0;
        for (ProcModule module : modules) {
            modulesTotal += module.count() * moduleBlocks(module);
        }
        // Landscaping counts one block per 12 square blocks of interior area.
        int interior = landscapeInterior ? shape.interiorArea() / 12 : 0;
        return wall + water + modulesTotal + interior;
    }

    private static int moduleBlocks(ProcModule module) {
        // The base counts are for scale 1, and unlisted kinds cost 12.
        int base = switch (module.kind()) {
            case SERVICE_COMPOUND -> 420;
            case VIEWING_GALLERY -> 320;
            case OBSERVATION_TOWER -> 260;
            case GATEHOUSE -> 220;
            case UNDERWATER_GALLERY -> 380;
            case RESEARCH_DOCK -> 190;
            case OBSERVATION_DECK -> 150;
            case TREE_CLUSTER -> 90;
            case PATH_SEGMENT -> 140;
            case GUEST_FRONTAGE -> 120;
            case ROCK_CLUSTER -> 60;
            case SHELTER_ZONE -> 70;
            case FEEDING_ZONE -> 45;
            case VIEWING_SHELTER -> 60;
            case WATER_BASIN -> 900;
            case DEEP_WATER_ZONE -> 700;
            case AIRLOCK, EMERGENCY_BULKHEAD -> 300;
            default -> 12;
        };
        // Cost grows with scale squared, so a tower at scale 1.5 costs 260 × 2.25 = 585.
        return Math.round(base * module.scale() * module.scale());
    }

    // -----------------------------------------------------------------
    // Serialisation
    // -----------------------------------------------------------------

    public static ProceduralSpec fromJson(JsonObject obj, int globalSeed) {
        // A seed in the spec overrides the global seed, and this seed is also the shape's default.
        int seed = GsonHelper.getAsInt(obj, "seed", globalSeed);
        ProcShape shape = ProcShape.fromJson(GsonHelper.getAsJsonObject(obj, "shape", new JsonObject()), seed);

        // Missing sections are replaced by empty objects, so every key inside them falls back to
        // its default.
        JsonObject barrier = GsonHelper.getAsJsonObject(obj, "barrier", new JsonObject());
        FenceGrade grade = gradeByPath(GsonHelper.getAsString(barrier, "grade", "heavy_steel_fence"));
        int wallHeight = GsonHelper.getAsInt(barrier, "height", 5);
        int pylonSpacing = GsonHelper.getAsInt(barrier, "pylon_spacing", 8);
        int pylonExtra = GsonHelper.getAsInt(barrier, "pylon_extra", 2);

        JsonObject water = GsonHelper.getAsJsonObject(obj, "water", new JsonObject());
        WaterMode mode = WaterMode.byName(GsonHelper.getAsString(water, "mode", "none"));
        int waterRx = GsonHelper.getAsInt(water, "radius_x", 0);
        // The water radius_z defaults to radius_x, giving a circular basin.
        int waterRz = GsonHelper.getAsInt(water, "radius_z", waterRx);

        List<ProcModule> modules = new ArrayList<>();
        for (JsonElement moduleElement : GsonHelper.getAsJsonArray(obj, "modules", new JsonArray())) {
            // Non-object entries in the modules array are skipped silently.
            if (moduleElement.isJsonObject()) {
                modules.add(ProcModule.fromJson(moduleElement.getAsJsonObject()));
            }
        }

        return new ProceduralSpec(
            shape,
            grade,
            wallHeight,
            pylonSpacing,
            pylonExtra,
            GsonHelper.getAsInt(obj, "base_offset", 0),
            mode,
            waterRx,
            waterRz,
            GsonHelper.getAsInt(water, "depth", 0),
            GsonHelper.getAsInt(water, "shore", 2),
            GsonHelper.getAsBoolean(obj, "landscape_interior", true),
            seed,
            modules
        );
    }

    /**
     * Accepts either the grade's path or its enum name, case-insensitively. Anything else becomes
     * HEAVY_STEEL.
     */
    private static FenceGrade gradeByPath(String path) {
        for (FenceGrade grade : FenceGrade.values()) {
            if (grade.path().equalsIgnoreCase(path) || grade.name().equalsIgnoreCase(path)) {
                return grade;
            }
        }
        return FenceGrade.HEAVY_STEEL;
    }

    public void write(FriendlyByteBuf buf) {
        shape.write(buf);
        buf.writeEnum(grade);
        buf.writeVarInt(wallHeight);
        buf.writeVarInt(pylonSpacing);
        buf.writeVarInt(pylonExtra);
        buf.writeVarInt(baseOffset);
        buf.writeEnum(waterMode);
        buf.writeVarInt(waterRadiusX);
        buf.writeVarInt(waterRadiusZ);
        buf.writeVarInt(waterDepth);
        buf.writeVarInt(shoreWidth);
        buf.writeBoolean(landscapeInterior);
        buf.writeInt(seed);
        // Sends at most the first 256 modules; any further modules are dropped.
        int moduleCount = Math.min(256, modules.size());
        buf.writeVarInt(moduleCount);
        for (ProcModule module : modules.subList(0, moduleCount)) {
            module.write(buf);
        }
    }

    public static ProceduralSpec read(FriendlyByteBuf buf) {
        ProcShape shape = ProcShape.read(buf);
        FenceGrade grade = buf.readEnum(FenceGrade.class);
        int wallHeight = buf.readVarInt();
        int pylonSpacing = buf.readVarInt();
        int pylonExtra = buf.readVarInt();
        int baseOffset = buf.readVarInt();
        WaterMode waterMode = buf.readEnum(WaterMode.class);
        int waterRadiusX = buf.readVarInt();
        int waterRadiusZ = buf.readVarInt();
        int waterDepth = buf.readVarInt();
        int shoreWidth = buf.readVarInt();
        boolean landscapeInterior = buf.readBoolean();
        int seed = buf.readInt();
        // The count is capped at 256 on read as well, and every value is re-clamped by the
        // constructor.
        int moduleCount = Math.min(256, buf.readVarInt());
        List<ProcModule> modules = new ArrayList<>(moduleCount);
        for (int i = 0; i < moduleCount; i++) {
            modules.add(ProcModule.read(buf));
        }
        return new ProceduralSpec(shape, grade, wallHeight, pylonSpacing, pylonExtra,
            baseOffset, waterMode, waterRadiusX, waterRadiusZ, waterDepth, shoreWidth,
            landscapeInterior, seed, modules);
    }
}
