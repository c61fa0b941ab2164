/*
 * Holds one enclosure schematic, either a character grid with a palette or a procedural spec,
 * together with its recommendation, terrain expectations and containment tier. fromJson builds the
 * grid from layer rows bounded by MAX_EDGE and MAX_HEIGHT. It then counts the interior enclosed by
 * barrier columns through BoundaryScanner and stores that count as usableArea in a second
 * instance. stats() derives lazily cached water, forest and open fractions plus viewing and
 * service scores, which suitability() combines with a species profile unless a server verdict
 * arrived through read(). write and read must keep the same field order, and procedural blueprints
 * send their spec in place of palette and rows.
 */
package com.quaranor.enclosure.blueprint;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.block.EnclosureControllerBlock;
import com.quaranor.enclosure.block.PowerUnitBlock;
import com.quaranor.enclosure.block.ViewingStructureBlock;
import com.quaranor.enclosure.blueprint.proc.ModuleKind;
import com.quaranor.enclosure.blueprint.proc.ProcModule;
import com.quaranor.enclosure.blueprint.proc.ProceduralSpec;
import com.quaranor.enclosure.core.BoundaryScanner;
import com.quaranor.enclosure.core.ContainmentTier;
import com.quaranor.enclosure.core.InteriorMask;
import com.quaranor.enclosure.fence.Barrier;
import com.quaranor.enclosure.fence.EnclosureGateBlock;
import com.quaranor.enclosure.species.SizeClass;
import com.quaranor.enclosure.species.SpatialAssessment;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.quaranor.enclosure.species.SpeciesProfiles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A schematic for a built enclosure: either a block grid or a procedural spec,
 * plus the recommendation, terrain expectations and containment tier shown to
 * the player. Blueprints are parsed from JSON and can be written to and read
 * from the network.
 */
public final class Blueprint {

    /** char cell "leave the terrain as it is" */
    public static final char SKIP = '.';
    /** char cell "place air" */
    public static final char CLEAR = '-';

    /** parse/wire cap for each horizontal blueprint axis */
    public static final int MAX_EDGE = 64;
    /**
     * Cap on the number of layers (the vertical axis), enforced when parsing JSON and used to
     * clamp the height in read.
     */
    public static final int MAX_HEIGHT = 24;

    /**
     * Category used for grouping and display; the translation key is built from the lower-case
     * name.
     */
    public enum Category {
        HERBIVORE, PREDATOR, APEX, AQUATIC, LEVIATHAN, RESEARCH, MODULE;

        public Component displayName() {
            return Component.translatable(Enclosures.tk("blueprint.category." + lower()));
        }

        public String lower() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Case-insensitive match against the constant names; any unmatched name, including null
         * (equalsIgnoreCase returns false for it), falls back to MODULE, so "Predator" gives
         * PREDATOR and "zoo" gives MODULE.
         */
        public static Category byName(String s) {
            for (Category c : values()) if (c.name().equalsIgnoreCase(s)) return c;
            return MODULE;
        }
    }

    public enum Theme {
        PARK, SECURITY, RESEARCH;

        public Component displayName() {
            return Component.translatable(Enclosures.tk("blueprint.theme." + lower()));
        }

        public String lower() { return name().toLowerCase(Locale.ROOT); }

        /**
         * Same lookup as Category.byName, but unmatched names fall back to PARK.
         */
        public static Theme byName(String s) {
            for (Theme t : values()) if (t.name().equalsIgnoreCase(s)) return t;
            return PARK;
        }
    }

    /** What this blueprint is recommended for. */
    public record Recommendation(String diet, String sizeClass, int capacity,
                                 int socialMin, int socialMax, boolean water,
                                 @Nullable Identifier species, String preset) {

        /**
         * Converts the stored string through SizeClass.byName each call; the raw string is what
         * travels over the wire.
         */
        public SizeClass sizeClassValue() { return SizeClass.byName(sizeClass); }

        /**
         * Builds the recommendation line from the size-class and diet translation keys plus the
         * raw capacity number.
         */
        public Component summary() {
            return Component.translatable(Enclosures.tk("blueprint.recommend"),
                    Component.translatable(Enclosures.tk("blueprint.size." + sizeClass)),
                    Component.translatable(Enclosures.tk("diet." + diet)),
                    capacity);
        }

        /**
         * Field order here must match read exactly. Strings are capped at 32 chars, and the
         * optional species is preceded by a presence flag so the reader knows whether an
         * identifier follows.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeUtf(diet, 32);
            buf.writeUtf(sizeClass, 32);
            buf.writeVarInt(capacity);
            buf.writeVarInt(socialMin);
            buf.writeVarInt(socialMax);
            buf.writeBoolean(water);
            buf.writeBoolean(species != null);
            if (species != null) buf.writeIdentifier(species);
            buf.writeUtf(preset, 32);
        }

        /**
         * Mirrors write: species is read only when its flag is true, and preset is read last
         * because write sends it after the species.
         */
        static Recommendation read(FriendlyByteBuf buf) {
            String diet = buf.readUtf(32);
            String sizeClass = buf.readUtf(32);
            int capacity = buf.readVarInt();
            int socialMin = buf.readVarInt();
            int socialMax = buf.readVarInt();
            boolean water = buf.readBoolean();
            Identifier species = buf.readBoolean() ? buf.readIdentifier() : null;
            return new Recommendation(diet, sizeClass, capacity, socialMin, socialMax,
                    water, species, buf.readUtf(32));
        }
    }

    /** Terrain expectations. */
    public record Terrain(int maxSlope, boolean allowWater, int clearance, boolean requiresWater) {

        /**
         * Writes the four terrain fields in declaration order; read consumes them in the same
         * order.
         */
        void write(FriendlyByteBuf buf) {
            buf.writeVarInt(maxSlope);
            buf.writeBoolean(allowWater);
            buf.writeVarInt(clearance);
            buf.writeBoolean(requiresWater);
        }

        /**
         * Arguments are evaluated left to right, so the reads follow the write order maxSlope,
         * allowWater, clearance, requiresWater.
         */
        static Terrain read(FriendlyByteBuf buf) {
            return new Terrain(buf.readVarInt(), buf.readBoolean(),
                    buf.readVarInt(), buf.readBoolean());
        }
    }

    private final Identifier id;
    private final Category category;
    private final Theme theme;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    /** footprint-local anchor */
    private final int anchorX;
    private final int anchorZ;
    /** placement lift in blocks, clamped to 0..24 when parsed from JSON */
    private final int baseOffset;
    private final ContainmentTier tier;
    private final Recommendation recommendation;
    private final Terrain terrain;
    /** grid blueprints: char → state; procedural blueprints: empty */
    private final Map<Character, BlockState> palette;
    /** grid blueprints: [y][z][x]; procedural blueprints: empty 3-D array */
    private final char[][][] cells;
    /** null for grid blueprints */
    @Nullable
    private final ProceduralSpec procedural;
    /** measured interior cells — the species-fit input */
    private final int usableArea;
    /** server-computed verdict carried over the wire */
    @Nullable
    private SpatialAssessment.Verdict syncedSuitability;
    /** lazily computed; never on the wire */
    @Nullable
    private Stats cachedStats;

    /**
     * Stores the palette map and cells array as given without copying, so instances produced by
     * withUsableArea share them with their source.
     */
    private Blueprint(Identifier id, Category category, Theme theme, int sizeX, int sizeY, int sizeZ,
                      int anchorX, int anchorZ, int baseOffset, ContainmentTier tier,
                      Recommendation recommendation, Terrain terrain,
                      Map<Character, BlockState> palette, char[][][] cells,
                      @Nullable ProceduralSpec procedural, int usableArea) {
        this.id = id;
        this.category = category;
        this.theme = theme;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.anchorX = anchorX;
        this.anchorZ = anchorZ;
        this.baseOffset = baseOffset;
        this.tier = tier;
        this.recommendation = recommendation;
        this.terrain = terrain;
        this.palette = palette;
        this.cells = cells;
        this.procedural = procedural;
        this.usableArea = usableArea;
    }

    public Identifier id() { return id; }

    public Category category() { return category; }

    public Theme theme() { return theme; }

    public int sizeX() { return sizeX; }

    public int sizeY() { return sizeY; }

    public int sizeZ() { return sizeZ; }

    public int anchorX() { return anchorX; }

    public int anchorZ() { return anchorZ; }

    /** placement lift in blocks */
    public int baseOffset() { return baseOffset; }

    public ContainmentTier tier() { return tier; }

    public Recommendation recommendation() { return recommendation; }

    public Terrain terrain() { return terrain; }

    @Nullable
    public ProceduralSpec procedural() { return procedural; }

    public boolean isProcedural() { return procedural != null; }

    public int usableArea() { return usableArea; }

    /** Characteristic interior width the space verdict is scored against. */
    public int characteristicWidth() {
        // Delegates to SpatialAssessment.widthOf, so grid and procedural blueprints are both
        // scored from usableArea alone.
        return SpatialAssessment.widthOf(usableArea);
    }

    /**
     * Radius of the interior: 85% of the smaller shape radius for procedural
     * blueprints, half the characteristic width for grid blueprints.
     */
    public int inscribedRadius() {
        // Procedural example: radii 10 and 14 give min 10, 10 × 0.85 = 8.5, rounded to 9. Grid
        // blueprints use integer division, so a width of 15 gives 7.
        return procedural != null
                ? (int) Math.round(Math.min(procedural.shape().radiusX(), procedural.shape().radiusZ()) * 0.85)
                : characteristicWidth() / 2;
    }

    /**
     * Effective suitability against the recommended species: the synced server
     * verdict when present, recomputed from the local profiles otherwise.
     * UNKNOWN when no species is recommended or its profile is absent on this side.
     */
    public SpatialAssessment.Verdict suitability() {
        // syncedSuitability is only set by read, so a client copy uses the server's verdict and
        // never recomputes it.
        if (syncedSuitability != null) return syncedSuitability;
        Identifier species = recommendation.species();
        if (species == null) return SpatialAssessment.Verdict.UNKNOWN;
        SpeciesProfile profile = SpeciesProfiles.get(species);
        if (profile == null) return SpatialAssessment.Verdict.UNKNOWN;
        Stats stats = stats();
        // Favored area example: usableArea 200 with open 0.3 and forest 0.2 gives 0.3 + 0.1 = 0.4,
        // so 80 cells. With open 0.1 and no forest the 0.4 floor still yields 80. Aquatic species
        // use only the water fraction.
        int favored = profile.aquatic()
                ? Math.round(usableArea * stats.water())
                : Math.round(usableArea * Math.max(0.4f, stats.open() + stats.forest() * 0.5f));
        int inscribed = inscribedRadius();
        // Capacity is raised to at least 1, and the same inscribed radius is passed for both
        // radius arguments.
        SpatialAssessment assessment = SpatialAssessment.of(profile.spatial(),
                Math.max(1, recommendation.capacity()), favored, inscribed, inscribed);
        return assessment.verdict();
    }

    /**
     * The translation key comes from the id path only, so two ids that differ only in namespace
     * share a name.
     */
    public Component displayName() {
        return Component.translatable(Enclosures.tk("blueprint." + id.getPath()));
    }

    public Component description() {
        return Component.translatable(Enclosures.tk("blueprint." + id.getPath() + ".desc"));
    }

    /**
     * The state to place at (lx,ly,lz), or null for terrain-preserving cells,
     * cells outside the grid and procedural blueprints.
     */
    public BlockState stateAt(int lx, int ly, int lz) {
        // Procedural blueprints have no grid, so every query answers null and placement must go
        // through the spec.
        if (procedural != null) return null;
        if (lx < 0 || ly < 0 || lz < 0 || lx >= sizeX || ly >= sizeY || lz >= sizeZ) return null;
        char c = cells[ly][lz][lx];
        // A space is treated like SKIP, leaving the terrain untouched.
        if (c == SKIP || c == ' ') return null;
        // CLEAR yields an air state, which differs from null: the cell is actively emptied rather
        // than preserved.
        if (c == CLEAR) return Blocks.AIR.defaultBlockState();
        // A char with no palette entry gets null from the map, so the caller sees it as a
        // terrain-preserving cell.
        return palette.get(c);
    }

    /**
     * The raw palette char at (lx,ly,lz): {@link #SKIP} outside the grid (and the
     * whole answer for procedural blueprints, which have no grid).
     */
    public char charAt(int lx, int ly, int lz) {
        // Out-of-range coordinates and procedural blueprints both answer SKIP, so callers can scan
        // beyond the grid without checking bounds.
        if (procedural != null || lx < 0 || ly < 0 || lz < 0
                || lx >= sizeX || ly >= sizeY || lz >= sizeZ) return SKIP;
        return cells[ly][lz][lx];
    }

    /** estimated placed block count */
    public int blockCount() {
        // Grid count skips SKIP, space and CLEAR cells but includes chars that have no palette
        // entry.
        if (procedural != null) return procedural.estimatedBlocks();
        int n = 0;
        for (int ly = 0; ly < sizeY; ly++)
            for (int lz = 0; lz < sizeZ; lz++)
                for (int lx = 0; lx < sizeX; lx++) {
                    char c = cells[ly][lz][lx];
                    if (c != SKIP && c != ' ' && c != CLEAR) n++;
                }
        return n;
    }

    /** whether any module of the given kind contributes to this blueprint */
    public boolean hasModule(ModuleKind kind) {
        // Grid blueprints carry no modules, so they always answer false.
        if (procedural == null) return false;
        for (ProcModule module : procedural.modules()) {
            if (module.kind() == kind) return true;
        }
        return false;
    }

    // ---- rating stats ----

    public record Stats(int footprint, int usableArea, float water, float forest, float open,
                        int viewingQuality, int serviceAccess, int estimatedBlocks) {}

    /**
     * Displayed stats, computed pre-placement from the grid/spec: shape
     * arithmetic for procedurals, footprint classification for presets.
     */
    public Stats stats() {
        // Computed on first call and kept for the instance's lifetime; the blueprint's fields are
        // final, so the cached value stays consistent.
        Stats stats = cachedStats;
        if (stats != null) return stats;
        stats = computeStats();
        cachedStats = stats;
        return stats;
    }

    private Stats computeStats() {
        // Footprint is the full bounding rectangle, not the interior.
        int footprint = sizeX * sizeZ;
        if (procedural == null) return gridStats(footprint);
        // Floored at 1 so the fractions below never divide by zero.
        int interior = Math.max(1, procedural.shape().interiorArea());
        // Water fraction: EXISTING counts as fully watered; otherwise the ellipse area π·rx·rz is
        // rounded and divided by the interior, capped at 1. Example: radii 5 and 4 give 62.8,
        // rounded to 63, and over an interior of 300 that is 0.21.
        float water = procedural.waterMode() == ProceduralSpec.WaterMode.EXISTING
                ? 1f
                : Math.min(1f, (float) Math.round(Math.PI * procedural.waterRadiusX()
                * procedural.waterRadiusZ()) / interior);
        float forest = 0f;
        int viewing = 0;
        int service = 0;
        for (ProcModule module : procedural.modules()) {
            switch (module.kind()) {
                // Each tree cluster counts as circles of radius 6 × scale. Example: scale 1 and
                // count 2 give π·36·2 ≈ 226, which over an interior of 1000 is 0.226.
                case TREE_CLUSTER ->
                        forest += (float) (Math.PI * Math.pow(6d * module.scale(), 2) * module.count()) / interior;
                // Viewing weight scales with module count, 3 per unit for galleries and towers.
                case VIEWING_GALLERY, OBSERVATION_TOWER -> viewing += 3 * module.count();
                case OBSERVATION_DECK, UNDERWATER_GALLERY -> viewing += 2 * module.count();
                case VIEWING_SHELTER, GUEST_FRONTAGE -> viewing += module.count();
                // Service weights ignore count: a service compound adds 3 per module entry,
                // whatever its count.
                case SERVICE_COMPOUND -> service += 3;
                case AIRLOCK, EMERGENCY_BULKHEAD -> service += 2;
                case GATEHOUSE, CONTROLLER_STATION, RESEARCH_DOCK -> service++;
                default -> {}
            }
        }
        // Forest is capped before open is derived, so open is what remains after water plus
        // forest, never below 0.
        forest = Math.min(1f, forest);
        float open = Math.max(0f, 1f - Math.min(1f, water + forest));
        // Viewing and service scores are capped at 5; the block estimate comes from the spec.
        return new Stats(footprint, usableArea, water, forest, open,
                Math.min(5, viewing), Math.min(5, service), procedural.estimatedBlocks());
    }

    /**
     * Grid stats read placed states through stateAt, so SKIP, space and unknown palette chars
     * contribute nothing.
     */
    private Stats gridStats(int footprint) {
        int waterCols = 0;
        int viewingBlocks = 0;
        int serviceBlocks = 0;
        for (int lz = 0; lz < sizeZ; lz++) {
            for (int lx = 0; lx < sizeX; lx++) {
                boolean water = false;
                for (int ly = 0; ly < sizeY; ly++) {
                    BlockState state = stateAt(lx, ly, lz);
                    if (state == null) continue;
                    // The per-column flag makes a column count once no matter how many water
                    // blocks it stacks.
                    if (!water && state.is(Blocks.WATER)) water = true;
                    Block block = state.getBlock();
                    // Every viewing or service block is counted, not every column, so tall
                    // structures weigh more.
                    if (block instanceof ViewingStructureBlock) viewingBlocks++;
                    else if (block instanceof EnclosureControllerBlock
                            || block instanceof PowerUnitBlock
                            || block instanceof EnclosureGateBlock) serviceBlocks++;
                }
                if (water) waterCols++;
            }
        }
        // Water is measured against usableArea rather than the footprint. Example: 30 water
        // columns over 120 interior cells gives 0.25. A zero interior gives 0 instead of dividing.
        float water = usableArea <= 0 ? 0f : Math.min(1f, (float) waterCols / usableArea);
        // Grid blueprints report no forest. Viewing scores one point per 8 blocks and service one
        // per 4, both capped at 5; 20 viewing blocks give 2.
        return new Stats(footprint, usableArea, water, 0f, Math.max(0f, 1f - water),
                Math.min(5, viewingBlocks / 8), Math.min(5, serviceBlocks / 4),
                blockCount());
    }

    // ---- JSON parsing ----

    public static Blueprint fromJson(Identifier id, JsonObject root) {
        // Missing keys fall back to defaults, and unrecognised names fall back through byName as
        // well.
        Category category = Category.byName(GsonHelper.getAsString(root, "category", "module"));
        Theme theme = Theme.byName(GsonHelper.getAsString(root, "theme", "park"));
        // The tier comes from an integer level, defaulting to 1 when the key is absent.
        ContainmentTier tier = ContainmentTier.ofLevel(GsonHelper.getAsInt(root, "containment_tier", 1));
        JsonObject recObj = GsonHelper.getAsJsonObject(root, "recommended", new JsonObject());
        // Species is only looked up when the key exists; tryParse yields null for a malformed id,
        // which leaves the recommendation without a species.
        Identifier species = recObj.has("species")
                ? Identifier.tryParse(GsonHelper.getAsString(recObj, "species", ""))
                : null;
        Recommendation recommendation = new Recommendation(
                GsonHelper.getAsString(recObj, "diet", "herbivore"),
                GsonHelper.getAsString(recObj, "size_class", "medium"),
                GsonHelper.getAsInt(recObj, "capacity", 4),
                GsonHelper.getAsInt(recObj, "social_min", 1),
                GsonHelper.getAsInt(recObj, "social_max", 8),
                GsonHelper.getAsBoolean(recObj, "water", false),
                species,
                GsonHelper.getAsString(recObj, "preset", "standard"));
        JsonObject terrainObj = GsonHelper.getAsJsonObject(root, "terrain", new JsonObject());
        Terrain terrain = new Terrain(
                GsonHelper.getAsInt(terrainObj, "max_slope", 4),
                GsonHelper.getAsBoolean(terrainObj, "allow_water", false),
                GsonHelper.getAsInt(terrainObj, "clearance", 4),
                GsonHelper.getAsBoolean(terrainObj, "requires_water", false));

        // An explicit "format" wins; otherwise the presence of "shape" selects the procedural
        // path.
        String format = GsonHelper.getAsString(root, "format",
                root.has("shape") ? "procedural" : "grid");
        if ("procedural".equalsIgnoreCase(format)) {
            // Passes the id string's hash, so the value is the same every time for the same id.
            ProceduralSpec spec = ProceduralSpec.fromJson(root, id.toString().hashCode());
            // Rejects specs estimated above 400000 blocks before any instance is built.
            if (spec.estimatedBlocks() > 400000) {
                throw new IllegalArgumentException("procedural blueprint would place "
                        + spec.estimatedBlocks() + " blocks");
            }
            int sx = spec.shape().width();
            int sz = spec.shape().depth();
            // Anchor sits at the footprint centre by integer division; palette and cells are empty
            // because the spec drives placement.
            return new Blueprint(id, category, theme, sx, spec.totalHeight(), sz, sx / 2, sz / 2,
                    spec.baseOffset(), tier, recommendation, terrain,
                    Map.of(), new char[0][0][0], spec, spec.shape().interiorArea());
        }

        Map<Character, BlockState> palette = new HashMap<>();
        JsonObject paletteObj = GsonHelper.getAsJsonObject(root, "palette", new JsonObject());
        // Only the first char of each key is used, so "ab" and "ax" collide and the later entry
        // replaces the earlier; empty keys and unknown blocks are dropped.
        for (var entry : paletteObj.entrySet()) {
            if (entry.getKey().isEmpty()) continue;
            BlockState state = parseState(entry.getValue());
            if (state != null) palette.put(entry.getKey().charAt(0), state);
        }

        JsonArray layersArr = GsonHelper.getAsJsonArray(root, "layers", new JsonArray());
        if (layersArr.isEmpty()) throw new IllegalArgumentException("blueprint has no layers");

        // bounds before allocation: a hostile header must not demand the heap
        int declaredHeight = layersArr.size();
        // Width is the longest row in any layer and depth the most rows in any layer, so ragged
        // layers share one bounding box.
        int width = 0;
        int depth = 0;
        List<List<String>> layerRows = new ArrayList<>();
        for (JsonElement layerEl : layersArr) {
            // Each layer must be a JSON object; getAsJsonObject throws for any other element,
            // which aborts the parse.
            JsonArray rowsArr = GsonHelper.getAsJsonArray(layerEl.getAsJsonObject(), "rows", new JsonArray());
            List<String> rows = new ArrayList<>();
            for (JsonElement rowEl : rowsArr) {
                String row = rowEl.getAsString();
                rows.add(row);
                width = Math.max(width, row.length());
            }
            depth = Math.max(depth, rows.size());
            layerRows.add(rows);
        }
        // Checked before the cells array is allocated. Example: a 65-char row or 25 layers is
        // rejected, and a layer list whose rows are all empty gives width 0 and is rejected too.
        if (width <= 0 || depth <= 0 || width > MAX_EDGE || depth > MAX_EDGE || declaredHeight > MAX_HEIGHT) {
            throw new IllegalArgumentException("blueprint footprint out of range: "
                    + width + "x" + declaredHeight + "x" + depth);
        }

        // Indexed [y][z][x]; short rows and missing rows are padded with SKIP so they preserve the
        // terrain.
        char[][][] cells = new char[declaredHeight][depth][width];
        for (int ly = 0; ly < declaredHeight; ly++) {
            List<String> rows = layerRows.get(ly);
            for (int lz = 0; lz < depth; lz++) {
                String row = lz < rows.size() ? rows.get(lz) : "";
                for (int lx = 0; lx < width; lx++) {
                    cells[ly][lz][lx] = lx < row.length() ? row.charAt(lx) : SKIP;
                }
            }
        }

        // Anchors default to the centre and are clamped into the grid below; anchor_x 100 on width
        // 20 becomes 19.
        int anchorX = GsonHelper.getAsInt(root, "anchor_x", width / 2);
        int anchorZ = GsonHelper.getAsInt(root, "anchor_z", depth / 2);
        // Lift is clamped to 0..24, so negative values become 0.
        int offset = Math.max(0, Math.min(24,
                GsonHelper.getAsInt(root, "base_offset", 0)));
        // Built with usableArea 0 first because measureGridInterior reads cells through stateAt on
        // an instance; the measured value then goes into a copy.
        Blueprint blueprint = new Blueprint(id, category, theme, width, declaredHeight, depth,
                Math.max(0, Math.min(width - 1, anchorX)), Math.max(0, Math.min(depth - 1, anchorZ)),
                offset, tier, recommendation, terrain, palette, cells, null, 0);
        return blueprint.withUsableArea(measureGridInterior(blueprint));
    }

    /**
     * Copy differing only in usableArea; palette and cells are shared, not duplicated.
     */
    private Blueprint withUsableArea(int usable) {
        return new Blueprint(id, category, theme, sizeX, sizeY, sizeZ, anchorX, anchorZ, baseOffset,
                tier, recommendation, terrain, palette, cells, procedural, usable);
    }

    /**
     * Interior cells of a grid preset: the columns holding a barrier form the
     * boundary, the interior comes from {@link BoundaryScanner}.
     */
    private static int measureGridInterior(Blueprint blueprint) {
        // Barrier columns are packed into longs with x in the high 32 bits and z in the low 32
        // bits, and their bounding box is tracked alongside.
        LongOpenHashSet barriers = new LongOpenHashSet();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (int lz = 0; lz < blueprint.sizeZ; lz++) {
            for (int lx = 0; lx < blueprint.sizeX; lx++) {
                // Stops at the first barrier in a column, so each (x,z) is added once whatever the
                // barrier's height.
                for (int ly = 0; ly < blueprint.sizeY; ly++) {
                    BlockState state = blueprint.stateAt(lx, ly, lz);
                    if (state == null || !Barrier.is(state)) continue;
                    // The mask keeps a negative z from spilling into the x bits; lx=3 and lz=5
                    // pack to (3 << 32) | 5.
                    barriers.add((long) lx << 32 | (long) lz & 0xFFFFFFFFL);
                    minX = Math.min(minX, lx);
                    maxX = Math.max(maxX, lx);
                    minZ = Math.min(minZ, lz);
                    maxZ = Math.max(maxZ, lz);
                    break;
                }
            }
        }
        // Without barriers there is no boundary, so the interior is 0.
        if (barriers.isEmpty()) return 0;
        // A null mask from the scanner also counts as no interior.
        InteriorMask mask = BoundaryScanner.computeInterior(barriers, minX, minZ, maxX, maxZ);
        return mask == null ? 0 : mask.area();
    }

    @Nullable
    private static BlockState parseState(JsonElement element) {
        // Accepts either a bare block id string or an object with "block" and optional
        // "properties"; any other JSON type gives null.
        String blockId;
        JsonObject props = null;
        if (element.isJsonPrimitive()) {
            blockId = element.getAsString();
        } else if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            blockId = GsonHelper.getAsString(obj, "block", "");
            props = GsonHelper.getAsJsonObject(obj, "properties", new JsonObject());
        } else {
            return null;
        }
        Identifier key = Identifier.tryParse(blockId);
        // Unparseable or unregistered ids are logged and return null, so the palette entry is
        // skipped rather than failing the parse.
        if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) {
            Enclosures.LOGGER.warn("Blueprint palette references unknown block {}", blockId);
            return null;
        }
        Block block = BuiltInRegistries.BLOCK.getOptional(key).orElse(null);
        BlockState state = block.defaultBlockState();
        // Unknown property names are ignored, and values the property cannot parse leave the state
        // unchanged.
        if (props != null) {
            for (var prop : props.entrySet()) {
                Property<?> property = block.getStateDefinition().getProperty(prop.getKey());
                if (property != null) state = applyProperty(state, property, prop.getValue().getAsString());
            }
        }
        return state;
    }

    /**
     * Binding T lets the parsed value be passed to setValue with the property's own type; an empty
     * parse result returns the input state.
     */
    private static <T extends Comparable<T>> BlockState applyProperty(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    // ---- wire serialization ----

    /** max length of a row string on the wire */
    private static final int ROW_CAP = 72;

    /**
     * The order here is the wire contract with read. The suitability verdict is computed on the
     * writing side and sent, so the reader never needs species profiles.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeIdentifier(id);
        buf.writeEnum(category);
        buf.writeEnum(theme);
        buf.writeVarInt(sizeX);
        buf.writeVarInt(sizeY);
        buf.writeVarInt(sizeZ);
        buf.writeVarInt(anchorX);
        buf.writeVarInt(anchorZ);
        buf.writeVarInt(baseOffset);
        buf.writeEnum(tier);
        recommendation.write(buf);
        terrain.write(buf);
        buf.writeVarInt(usableArea);
        // Calling suitability() here may compute and cache stats on this instance.
        buf.writeEnum(suitability());
        buf.writeBoolean(procedural != null);
        if (procedural != null) {
            procedural.write(buf);
            return; // procedural blueprints carry no per-cell payload
        }
        // The palette is sent as char plus numeric block state id; read maps the id back through
        // Block.stateById.
        buf.writeVarInt(palette.size());
        for (Map.Entry<Character, BlockState> entry : palette.entrySet()) {
            buf.writeChar(entry.getKey());
            buf.writeVarInt(Block.getId(entry.getValue()));
        }
        // Rows go out in y-then-z order, one string per row, each limited to ROW_CAP chars.
        for (int ly = 0; ly < sizeY; ly++)
            for (int lz = 0; lz < sizeZ; lz++)
                buf.writeUtf(new String(cells[ly][lz]), ROW_CAP);
    }

    /**
     * Reads fields in the exact order write produced them.
     */
    public static Blueprint read(FriendlyByteBuf buf) {
        Identifier id = buf.readIdentifier();
        Category category = buf.readEnum(Category.class);
        Theme theme = buf.readEnum(Theme.class);
        int sizeX = buf.readVarInt();
        int sizeY = buf.readVarInt();
        int sizeZ = buf.readVarInt();
        int anchorX = buf.readVarInt();
        int anchorZ = buf.readVarInt();
        int baseOffset = buf.readVarInt();
        ContainmentTier tier = buf.readEnum(ContainmentTier.class);
        Recommendation recommendation = Recommendation.read(buf);
        Terrain terrain = Terrain.read(buf);
        int usableArea = buf.readVarInt();
        SpatialAssessment.Verdict suitability = buf.readEnum(SpatialAssessment.Verdict.class);
        // Procedural branch: no palette or rows follow, and the server verdict is attached so
        // suitability() returns it directly.
        if (buf.readBoolean()) {
            ProceduralSpec spec = ProceduralSpec.read(buf);
            Blueprint synced = new Blueprint(id, category, theme, sizeX, sizeY, sizeZ,
                    anchorX, anchorZ, baseOffset, tier, recommendation, terrain,
                    Map.of(), new char[0][0][0], spec, usableArea);
            synced.syncedSuitability = suitability;
            return synced;
        }
        // clamp dimensions to the parser's bounds before allocating
        int width = Math.min(MAX_EDGE, sizeX);
        int height = Math.min(MAX_HEIGHT, sizeY);
        int depth = Math.min(MAX_EDGE, sizeZ);
        // Reads at most 256 palette entries.
        int palCount = Math.min(256, buf.readVarInt());
        Map<Character, BlockState> palette = new HashMap<>();
        for (int i = 0; i < palCount; i++) {
            char c = buf.readChar();
            palette.put(c, Block.stateById(buf.readVarInt()));
        }
        // Allocation uses the clamped dimensions; rows shorter than the width are padded with
        // SKIP.
        char[][][] cells = new char[height][depth][width];
        for (int ly = 0; ly < height; ly++)
            for (int lz = 0; lz < depth; lz++) {
                String row = buf.readUtf(ROW_CAP);
                for (int lx = 0; lx < width; lx++)
                    cells[ly][lz][lx] = lx < row.length() ? row.charAt(lx) : SKIP;
            }
        // The synced usableArea is used as sent rather than re-measured, and the attached verdict
        // bypasses local recomputation.
        Blueprint synced = new Blueprint(id, category, theme, width, height, depth,
                anchorX, anchorZ, baseOffset, tier, recommendation, terrain, palette, cells, null,
                usableArea);
        synced.syncedSuitability = suitability;
        return synced;
    }
}
