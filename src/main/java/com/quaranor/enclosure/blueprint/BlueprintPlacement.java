/*
 * Plans where a blueprint's blocks would go in the live world without changing it, and separately
 * places an accepted plan. compute sends authored grid blueprints through computeGrid, which
 * positions each cell with transform and orient. Procedural blueprints go through
 * computeProcedural, where ProcBuilder produces the blocks against sampled terrain. Both paths
 * read the MOTION_BLOCKING heightmap, build on the median height, and reject on height range,
 * slope and water before checking enclosure overlap and materials. The resulting Plan carries the
 * blocks, build stages, bounds and per-item material counts, and apply places those blocks and
 * consumes the materials through consumeMaterials.
 */
package com.quaranor.enclosure.blueprint;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.blueprint.proc.BuildSector;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class BlueprintPlacement {

    private BlueprintPlacement() {}

    /**
     * Cap on blueprint.blockCount() for the grid path, checked before any world read.
     */
    private static final int MAX_PLANNED_BLOCKS = 24000;
    /**
     * Block budget handed to ProcContext; exceeding it makes the procedural path return TOO_LARGE.
     */
    public static final int MAX_PROCEDURAL_BLOCKS = 300000;
    /**
     * Sets the terrain sampling step as max(1, larger shape dimension / 48), e.g. a 200-wide shape
     * samples every 4th column and a 40-wide shape every column.
     */
    private static final int TERRAIN_SAMPLES_PER_AXIS = 48;

    /**
     * Outcome of planning; only NONE counts as ok, and each key becomes the suffix of the
     * translation key "blueprint.problem.<key>".
     */
    public enum Problem {
        NONE("ok"),
        OUT_OF_WORLD("out_of_world"),
        CHUNKS_MISSING("chunks_missing"),
        TOO_STEEP("too_steep"),
        BLOCKED("blocked"),
        WATER_CONFLICT("water_conflict"),
        NEEDS_WATER("needs_water"),
        OVERLAPS_ENCLOSURE("overlaps"),
        MISSING_MATERIALS("missing_materials"),
        TOO_LARGE("too_large");

        private final String key;

        Problem(String key) {
            this.key = key;
        }

        public boolean ok() {
            return this == NONE;
        }

        public Component message() {
            return Component.translatable(Enclosures.tk("blueprint.problem." + this.key));
        }
    }

    /**
     * One target cell and the state to set there; an air state means the cell is cleared.
     */
    public record PlannedBlock(BlockPos pos, BlockState state) {}

    /**
     * One build wave: the blocks belonging to a single sector.
     */
    public record Stage(BuildSector sector, List<PlannedBlock> blocks) {}

    /**
     * Result of compute. Plans rejected as BLOCKED, OVERLAPS_ENCLOSURE or MISSING_MATERIALS still
     * carry the full block list, bounds and materials, so a caller can show what was attempted;
     * only failed() plans are empty.
     */
    public static final class Plan {
        private final Problem problem;
        private final List<PlannedBlock> blocks;
        /**
         * The same blocks, grouped into build waves by sector.
         */
        private final List<Stage> stages;
        /**
         * min and max are inclusive corners of the planned volume.
         */
        private final BlockPos min;
        private final BlockPos max;
        /**
         * Difference between the highest and lowest sampled surface heights.
         */
        private final int slope;
        /** World Y of the blueprint's build floor. */
        private final int baseY;
        /**
         * Count per item of the non-air states to place; air-clearing entries and blocks without
         * an item form add nothing.
         */
        private final Map<Item, Integer> materials;
        /** The specific position that failed the blocked or overlap check. */
        @Nullable
        private final BlockPos problemPos;

        Plan(Problem problem, List<PlannedBlock> blocks, List<Stage> stages, BlockPos min, BlockPos max, int slope,
             int baseY, Map<Item, Integer> materials, @Nullable BlockPos problemPos) {
            this.problem = problem;
            this.blocks = blocks;
            this.stages = stages;
            this.min = min;
            this.max = max;
            this.slope = slope;
            this.baseY = baseY;
            this.materials = materials;
            this.problemPos = problemPos;
        }

        /**
         * Used for rejections that happen before any block list exists: empty lists and maps, zero
         * bounds, no problem position.
         */
        static Plan failed(Problem problem) {
            return new Plan(problem, List.of(), List.of(), BlockPos.ZERO, BlockPos.ZERO, 0, 0, Map.of(), null);
        }

        public Problem problem() {
            return problem;
        }

        public boolean ok() {
            return problem.ok();
        }

        public List<PlannedBlock> blocks() {
            return blocks;
        }

        public List<Stage> stages() {
            return stages;
        }

        public BlockPos min() {
            return min;
        }

        public BlockPos max() {
            return max;
        }

        public int slope() {
            return slope;
        }

        public int baseY() {
            return baseY;
        }

        public Map<Item, Integer> materials() {
            return materials;
        }

        @Nullable
        public BlockPos problemPos() {
            return problemPos;
        }
    }

    /**
     * Quarter turns swap the footprint axes, e.g. a 5 x 3 (X x Z) blueprint rotated 90 degrees
     * occupies 3 x 5.
     */
    public static int rotatedWidth(Blueprint blueprint, Rotation rotation) {
        return quarterTurn(rotation) ? blueprint.sizeZ() : blueprint.sizeX();
    }

    public static int rotatedDepth(Blueprint blueprint, Rotation rotation) {
        return quarterTurn(rotation) ? blueprint.sizeX() : blueprint.sizeZ();
    }

    private static boolean quarterTurn(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
    }

    /** Maps a local (x, z) cell to (dx, dz) offsets within the rotated footprint. */
    private static int[] transform(Blueprint blueprint, int x, int z, Rotation rotation, boolean mirrored) {
        int w = blueprint.sizeX();
        int d = blueprint.sizeZ();
        int mx = mirrored ? w - 1 - x : x;
        return switch (rotation) {
            case NONE -> new int[]{mx, z};
            case CLOCKWISE_90 -> new int[]{d - 1 - z, mx};
            case CLOCKWISE_180 -> new int[]{w - 1 - mx, d - 1 - z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, w - 1 - mx};
        };
    }

    /**
     * Orients one authored block state: mirrors it if requested, then rotates it.
     */
    private static BlockState orient(BlockState template, Rotation rotation, boolean mirrored) {
        // Mirror before rotate, the same order transform uses for positions, so facing-dependent
        // states line up with where their cells land.
        BlockState state = template;
        if (mirrored) {
            state = state.mirror(Mirror.FRONT_BACK);
        }
        return state.rotate(rotation);
    }

    /**
     * Computes the full placement plan without changing the world. Rejections
     * cover leaving the world's height range, unloaded chunks, steep terrain,
     * water conflicts, occupied cells, enclosure overlap, and — when a
     * non-creative player builds — missing materials.
     */
    public static Plan compute(Level level, Blueprint blueprint, BlockPos anchor,
                               Rotation rotation, boolean mirrored, @Nullable Player payer) {
        // Only dispatches on the blueprint kind; all checks live in the two path methods.
        return blueprint.isProcedural()
                ? computeProcedural(level, blueprint, anchor, rotation, mirrored, payer)
                : computeGrid(level, blueprint, anchor, rotation, mirrored, payer);
    }

    private static Plan computeGrid(Level level, Blueprint blueprint, BlockPos anchor,
                                    Rotation rotation, boolean mirrored, @Nullable Player payer) {
        // Rejecting here avoids reading any terrain for oversized grids.
        if (blueprint.blockCount() > MAX_PLANNED_BLOCKS) {
            return Plan.failed(Problem.TOO_LARGE);
        }
        int footprintX = rotatedWidth(blueprint, rotation);
        int footprintZ = rotatedDepth(blueprint, rotation);
        // Subtracting the anchor cell's transformed offset makes that cell land on the given
        // anchor, e.g. offset (2,4) with anchor x=100, z=50 gives origin (98,46).
        int[] anchorOffset = transform(blueprint, blueprint.anchorX(), blueprint.anchorZ(), rotation, mirrored);
        int originX = anchor.getX() - anchorOffset[0];
        int originZ = anchor.getZ() - anchorOffset[1];

        // Terrain gate: the whole footprint must be loaded; the build sits on
        // the median surface height.
        int[] surface = new int[footprintX * footprintZ];
        int sample = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        boolean touchesWater = false;
        for (int dz = 0; dz < footprintZ; dz++) {
            for (int dx = 0; dx < footprintX; dx++) {
                int worldX = originX + dx;
                int worldZ = originZ + dz;
                // Every footprint column must be loaded; one unloaded column fails the whole grid
                // plan, whereas the procedural path just skips such columns.
                if (!level.isLoaded(new BlockPos(worldX, level.getMinY(), worldZ))) {
                    return Plan.failed(Problem.CHUNKS_MISSING);
                }
                // The heightmap gives the first free Y above the top motion-blocking block, so y -
                // 1 is the surface block whose fluid decides the water flag.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ);
                surface[sample++] = y;
                min = Math.min(min, y);
                max = Math.max(max, y);
                if (level.getBlockState(new BlockPos(worldX, y - 1, worldZ)).getFluidState().is(FluidTags.WATER)) {
                    touchesWater = true;
                }
            }
        }
        int[] sorted = surface.clone();
        java.util.Arrays.sort(sorted);
        // Takes the upper median for even counts, e.g. [62, 63, 64, 70] gives index 2 and 64, then
        // sinks the build by baseOffset so its lower layers sit in the ground.
        int baseY = sorted[sorted.length / 2] - blueprint.baseOffset();
        int slope = max - min;
        // The whole height range baseY to baseY + sizeY must fit strictly inside the world's
        // limits, with at least two layers above minY.
        if (baseY + blueprint.sizeY() >= level.getMaxY() || baseY <= level.getMinY() + 1) {
            return Plan.failed(Problem.OUT_OF_WORLD);
        }
        // Checks run in this order, so a site that is both too steep and wet reports TOO_STEEP.
        if (slope > blueprint.terrain().maxSlope()) {
            return Plan.failed(Problem.TOO_STEEP);
        }
        if (touchesWater && !blueprint.terrain().allowWater()) {
            return Plan.failed(Problem.WATER_CONFLICT);
        }
        if (blueprint.terrain().requiresWater() && !touchesWater) {
            return Plan.failed(Problem.NEEDS_WATER);
        }

        List<PlannedBlock> blocks = new ArrayList<>();
        Map<Item, Integer> materials = new HashMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos blocked = null;
        // Walks authored coordinates; a null template marks a cell outside the blueprint, which
        // leaves the world untouched there.
        for (int y = 0; y < blueprint.sizeY(); y++) {
            for (int z = 0; z < blueprint.sizeZ(); z++) {
                for (int x = 0; x < blueprint.sizeX(); x++) {
                    BlockState template = blueprint.stateAt(x, y, z);
                    if (template == null) {
                        continue;
                    }
                    int[] offset = transform(blueprint, x, z, rotation, mirrored);
                    cursor.set(originX + offset[0], baseY + y, originZ + offset[1]);
                    BlockPos worldPos = cursor.immutable();
                    BlockState current = level.getBlockState(worldPos);
                    if (template.isAir()) {
                        // Authored air clears whatever currently occupies the cell.
                        if (!current.isAir()) {
                            blocks.add(new PlannedBlock(worldPos, Blocks.AIR.defaultBlockState()));
                        }
                        continue;
                    }
                    // Layers below the base offset may overwrite existing terrain.
                    boolean surplusBelow = y < blueprint.baseOffset();
                    // The first occupied cell is remembered for problemPos, but the loop continues
                    // so the returned plan still lists every other block and its materials.
                    if (!surplusBelow && !current.canBeReplaced() && !current.isAir()) {
                        if (blocked == null) {
                            blocked = worldPos;
                        }
                        continue;
                    }
                    BlockState oriented = orient(template, rotation, mirrored);
                    blocks.add(new PlannedBlock(worldPos, oriented));
                    // Blocks whose item is AIR have no item form and are planned without a
                    // material cost.
                    Item item = oriented.getBlock().asItem();
                    if (item != Items.AIR) {
                        materials.merge(item, 1, Integer::sum);
                    }
                }
            }
        }

        BlockPos planMin = new BlockPos(originX, baseY, originZ);
        // Bounds cover the rotated footprint from the origin and baseY up to the top authored
        // layer.
        BlockPos planMax = new BlockPos(originX + footprintX - 1, baseY + blueprint.sizeY() - 1, originZ + footprintZ - 1);
        // A grid plan is a single PERIMETER stage holding the same list as blocks.
        List<Stage> stages = List.of(new Stage(BuildSector.PERIMETER, blocks));
        if (blocked != null) {
            return new Plan(Problem.BLOCKED, blocks, stages, planMin, planMax, slope, baseY, materials, blocked);
        }

        // Never place on an existing valid enclosure.
        if (level instanceof ServerLevel server) {
            EnclosureManager manager = EnclosureManager.get(server);
            for (PlannedBlock placed : blocks) {
                EnclosureData claim = manager.enclosureContaining(placed.pos().getX() + 0.5, placed.pos().getZ() + 0.5);
                if (claim != null && claim.isTopologyValid()) {
                    return new Plan(Problem.OVERLAPS_ENCLOSURE, blocks, stages, planMin, planMax, slope, baseY, materials, placed.pos());
                }
            }
        }
        // A null payer or a creative player skips the material check.
        if (payer != null && !payer.getAbilities().instabuild && !hasMaterials(payer, materials)) {
            return new Plan(Problem.MISSING_MATERIALS, blocks, stages, planMin, planMax, slope, baseY, materials, null);
        }
        return new Plan(Problem.NONE, blocks, stages, planMin, planMax, slope, baseY, materials, null);
    }

    /**
     * The procedural path: samples the terrain across the shape's footprint,
     * then lets the procedural builder produce the blocks against it.
     */
    private static Plan computeProcedural(Level level, Blueprint blueprint, BlockPos anchor,
                                          Rotation rotation, boolean mirrored, @Nullable Player payer) {
        com.quaranor.enclosure.blueprint.proc.ProceduralSpec spec = blueprint.procedural();
        // A procedural blueprint without a spec is reported as TOO_LARGE.
        if (spec == null) {
            return Plan.failed(Problem.TOO_LARGE);
        }
        com.quaranor.enclosure.blueprint.proc.ProcShape shape = spec.shape();
        int step = Math.max(1, Math.max(shape.width(), shape.depth()) / TERRAIN_SAMPLES_PER_AXIS);
        List<Integer> samples = new ArrayList<>();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int water = 0;
        int sampled = 0;
        // Scans the bounding radii at the computed step, keeping only columns inside the shape;
        // unloaded columns are skipped rather than failing.
        for (int dz = -shape.radiusZ(); dz <= shape.radiusZ(); dz += step) {
            for (int dx = -shape.radiusX(); dx <= shape.radiusX(); dx += step) {
                if (!shape.inside(dx, dz)) {
                    continue;
                }
                int worldX = anchor.getX() + dx;
                int worldZ = anchor.getZ() + dz;
                if (!level.isLoaded(new BlockPos(worldX, level.getMinY(), worldZ))) {
                    continue;
                }
                sampled++;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, worldX, worldZ);
                samples.add(y);
                min = Math.min(min, y);
                max = Math.max(max, y);
                if (level.getBlockState(new BlockPos(worldX, y - 1, worldZ)).getFluidState().is(FluidTags.WATER)) {
                    water++;
                }
            }
        }
        // Fewer than 8 loaded samples means too little terrain was read to plan on.
        if (sampled < 8) {
            return Plan.failed(Problem.CHUNKS_MISSING);
        }
        int[] sorted = samples.stream().mapToInt(Integer::intValue).sorted().toArray();
        int baseY = sorted[sorted.length / 2] - spec.baseOffset();
        int slope = max - min;
        // For example, 9 water columns out of 30 gives 0.3, which fails a blueprint that disallows
        // water (above 0.25) and one that requires water (below 0.5).
        float waterFraction = (float) water / sampled;
        // The lower limit subtracts baseOffset once more, so it requires baseY - baseOffset to be
        // above minY + 1.
        if (baseY + blueprint.sizeY() >= level.getMaxY() || baseY - spec.baseOffset() <= level.getMinY() + 1) {
            return Plan.failed(Problem.OUT_OF_WORLD);
        }
        if (slope > blueprint.terrain().maxSlope()) {
            return Plan.failed(Problem.TOO_STEEP);
        }
        // Unlike the grid path, NEEDS_WATER is tested before WATER_CONFLICT.
        if (blueprint.terrain().requiresWater() && waterFraction < 0.5F) {
            return Plan.failed(Problem.NEEDS_WATER);
        }
        if (!blueprint.terrain().allowWater() && waterFraction > 0.25F) {
            return Plan.failed(Problem.WATER_CONFLICT);
        }

        // The context carries spec, theme, world, anchor, floor height, orientation and the block
        // budget; build returns the context that holds the results, and it replaces pctx.
        com.quaranor.enclosure.blueprint.proc.ProcContext pctx =
                new com.quaranor.enclosure.blueprint.proc.ProcContext(
                        spec, blueprint.theme(), level, anchor, baseY, rotation, mirrored, MAX_PROCEDURAL_BLOCKS);
        pctx.setDiet(com.quaranor.enclosure.species.SpeciesProfile.Diet.byName(blueprint.recommendation().diet()));
        pctx = com.quaranor.enclosure.blueprint.proc.ProcBuilder.build(pctx);
        if (pctx.overBudget()) {
            return Plan.failed(Problem.TOO_LARGE);
        }
        List<PlannedBlock> blocks = pctx.allBlocks();
        List<Stage> stages = new ArrayList<>();
        // Stages follow BuildSector declaration order, and empty sectors are dropped.
        for (BuildSector sector : BuildSector.values()) {
            List<PlannedBlock> wave = pctx.sectorBlocks(sector);
            if (!wave.isEmpty()) {
                stages.add(new Stage(sector, wave));
            }
        }
        Map<Item, Integer> materials = new HashMap<>();
        for (PlannedBlock block : blocks) {
            Item item = block.state().getBlock().asItem();
            // Air states are excluded explicitly as well as by item, so clearing entries cost
            // nothing.
            if (item != Items.AIR && !block.state().isAir()) {
                materials.merge(item, 1, Integer::sum);
            }
        }
        // worldBounds is read as min x, y, z followed by max x, y, z.
        int[] bounds = pctx.worldBounds();
        BlockPos planMin = new BlockPos(bounds[0], bounds[1], bounds[2]);
        BlockPos planMax = new BlockPos(bounds[3], bounds[4], bounds[5]);
        // No occupied-cell check on this path; only a sampled overlap check
        // against existing valid enclosures.
        if (level instanceof ServerLevel serverLevel && !blocks.isEmpty()) {
            EnclosureManager manager = EnclosureManager.get(serverLevel);
            // Samples about 512 evenly spaced blocks, e.g. 3000 blocks gives stride 5; below 1024
            // blocks the stride is 1 and every block is checked.
            int sampleStride = Math.max(1, blocks.size() / 512);
            for (int i = 0; i < blocks.size(); i += sampleStride) {
                BlockPos placed = blocks.get(i).pos();
                EnclosureData claim = manager.enclosureContaining(placed.getX() + 0.5, placed.getZ() + 0.5);
                if (claim != null && claim.isTopologyValid()) {
                    return new Plan(Problem.OVERLAPS_ENCLOSURE, blocks, stages, planMin, planMax, slope, baseY, materials, placed);
                }
            }
        }
        if (payer != null && !payer.getAbilities().instabuild && !hasMaterials(payer, materials)) {
            return new Plan(Problem.MISSING_MATERIALS, blocks, stages, planMin, planMax, slope, baseY, materials, null);
        }
        return new Plan(Problem.NONE, blocks, stages, planMin, planMax, slope, baseY, materials, null);
    }

    /**
     * Places the plan's blocks and charges non-creative players. Returns the
     * number of blocks placed (0 for a failed plan).
     */
    public static int apply(ServerLevel level, Player payer, Plan plan) {
        // A rejected plan places nothing and charges nothing; the plan is not re-validated against
        // the current world.
        if (!plan.ok()) {
            return 0;
        }
        for (PlannedBlock block : plan.blocks()) {
            // Places blocks in list order with full updates (neighbour notification and client
            // sync); materials are taken only after all placements.
            level.setBlock(block.pos(), block.state(), Block.UPDATE_ALL);
        }
        if (!payer.getAbilities().instabuild) {
            consumeMaterials(payer, plan.materials());
        }
        return plan.blocks().size();
    }

    /**
     * Each item is checked independently against its total count; an empty map passes.
     */
    public static boolean hasMaterials(Player player, Map<Item, Integer> materials) {
        for (Map.Entry<Item, Integer> need : materials.entrySet()) {
            if (countInInventory(player, need.getKey()) < need.getValue()) {
                return false;
            }
        }
        return true;
    }

    /** The first item the player does not have enough of, or null. */
    @Nullable
    public static Item firstMissing(Player player, Map<Item, Integer> materials) {
        for (Map.Entry<Item, Integer> need : materials.entrySet()) {
            if (countInInventory(player, need.getKey()) < need.getValue()) {
                return need.getKey();
            }
        }
        return null;
    }

    public static int countInInventory(Player player, Item item) {
        // Sums the counts of matching stacks among the inventory's non-equipment items, across any
        // number of stacks.
        int count = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Shrinks matching stacks in inventory order until each need is met; if the inventory holds
     * too few, it takes what is there and stops without error.
     */
    public static void consumeMaterials(Player player, Map<Item, Integer> materials) {
        for (Map.Entry<Item, Integer> need : materials.entrySet()) {
            int remaining = need.getValue();
            for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
                if (remaining <= 0) {
                    break;
                }
                if (stack.is(need.getKey())) {
                    int taken = Math.min(remaining, stack.getCount());
                    stack.shrink(taken);
                    remaining -= taken;
                }
            }
        }
    }
}
