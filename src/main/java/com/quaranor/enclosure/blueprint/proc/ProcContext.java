/*
 * Collects planned blocks for a procedural build, mapping each blueprint-local cell through
 * mirror, rotation and the centre offset to a world position and orienting its state to match. The
 * helpers clear, fill, frame, column and disc all go through set, which applies the block budget
 * and the world height limits, keeps one entry per world position in the flat list through a
 * position-to-slot index, and appends to the list of the sector last chosen with sector. Terrain
 * queries use the same transform, so they read the world where a block would land.
 */
package com.quaranor.enclosure.blueprint.proc;

import com.quaranor.enclosure.blueprint.Blueprint;
import com.quaranor.enclosure.blueprint.BlueprintPlacement;
import com.quaranor.enclosure.species.SpeciesProfile;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A build in progress: materials, the shape, and the transform from blueprint-local coordinates to world
 * positions.
 *
 * <p>Blocks are given in blueprint-local coordinates and recorded at their mirrored, rotated world
 * position, both in one flat list and per build sector.
 */
public final class ProcContext {

    private final ProceduralSpec spec;
    private final ThemeMaterials materials;
    private final LevelReader level;
    private final BlockPos centre;
    private final int baseY;
    private final Rotation rotation;
    private final boolean mirror;
    /**
     * Cap on the size of the flat list; replacing an already planned cell does not grow it.
     */
    private final int budget;
    private final Map<BuildSector, List<BlueprintPlacement.PlannedBlock>> sectors = new EnumMap<>(BuildSector.class);
    /**
     * Packed world position to slot in flat; -1 means no block has been planned there.
     */
    private final Long2IntOpenHashMap index = new Long2IntOpenHashMap();
    private final List<BlueprintPlacement.PlannedBlock> flat = new ArrayList<>();
    /**
     * Sector that newly set blocks are filed under, changed only by sector(...).
     */
    private BuildSector current = BuildSector.PERIMETER;
    /**
     * Set once the budget is reached and never cleared, so builders can stop early.
     */
    private boolean overBudget;
    // Result of the last transform call.
    private int transformedX, transformedZ;
    /** The perimeter ring in blueprint-local coordinates. */
    private List<int[]> ring = List.of();
    /** Diet setting for this build; herbivore by default. */
    private SpeciesProfile.Diet diet = SpeciesProfile.Diet.HERBIVORE;

    public ProcContext(
            ProceduralSpec spec,
            Blueprint.Theme theme,
            LevelReader level,
            BlockPos centre,
            int baseY,
            Rotation rotation,
            boolean mirror,
            int budget
    ) {
        this.spec = spec;
        this.materials = ThemeMaterials.of(theme);
        this.level = level;
        this.centre = centre;
        this.baseY = baseY;
        this.rotation = rotation;
        this.mirror = mirror;
        this.budget = budget;
        // Makes index.get report an absent position as -1, which set tests with slot >= 0.
        index.defaultReturnValue(-1);
        for (BuildSector sector : BuildSector.values()) {
            sectors.put(sector, new ArrayList<>());
        }
    }

    public ProceduralSpec spec() {
        return spec;
    }

    public ThemeMaterials materials() {
        return materials;
    }

    public ProcShape shape() {
        return spec.shape();
    }

    public SpeciesProfile.Diet diet() {
        return diet;
    }

    public void setDiet(SpeciesProfile.Diet diet) {
        this.diet = diet;
    }

    public void setRing(List<int[]> ring) {
        this.ring = ring;
    }

    public List<int[]> ring() {
        return ring;
    }

    /** The perimeter points within {@code radius} blocks of the given point, in the ring's coordinates. */
    public List<int[]> ringNear(int x, int z, int radius) {
        List<int[]> near = new ArrayList<>();
        // Inclusive circle test on squared distance; e.g. radius 2 keeps offsets (2,0) and (1,1)
        // but not (2,1).
        int squared = radius * radius;
        for (int[] point : ring) {
            int dx = point[0] - x;
            int dz = point[1] - z;
            if (dx * dx + dz * dz <= squared) {
                near.add(point);
            }
        }
        return near;
    }

    public int baseY() {
        return baseY;
    }

    public boolean overBudget() {
        return overBudget;
    }

    public void sector(BuildSector sector) {
        this.current = sector;
    }

    /** Seeded randomness for this build, derived from the spec's seed and a salt. */
    public RandomSource random(int salt) {
        // The seed shift and the salt product are done in long arithmetic and cannot overflow for
        // any int salt, so for one spec seed distinct salts give distinct RNG seeds and the same
        // pair always gives the same sequence.
        return RandomSource.create(((long) spec.seed() << 24) ^ (salt * 2654435769L));
    }

    /**
     * Places one blueprint-local block, replacing an earlier block at the same cell. Heights within one
     * block of the world's limits are skipped.
     */
    public void set(int x, int y, int z, BlockState state) {
        if (state == null) {
            return;
        }
        // The budget check comes before the height and duplicate checks, so once the list is full
        // every further non-null call only marks the build over budget.
        if (flat.size() >= budget) {
            overBudget = true;
            return;
        }
        int worldY = baseY + y;
        // Keeps worldY within minY + 1 to maxY - 2.
        if (worldY < level.getMinY() + 1 || worldY >= level.getMaxY() - 1) {
            return;
        }
        // transform writes into shared fields, so they must be read right after the call.
        transform(x, z);
        BlockPos pos = new BlockPos(centre.getX() + transformedX, worldY, centre.getZ() + transformedZ);
        BlueprintPlacement.PlannedBlock block = new BlueprintPlacement.PlannedBlock(pos, orient(state));
        // For a cell already planned, its entry in flat is overwritten in place, so the last write
        // wins and the count stays the same, while the current sector's list still gains the new
        // block.
        int slot = index.get(pos.asLong());
        if (slot >= 0) {
            flat.set(slot, block);
            sectors.get(current).add(block);
            return;
        }
        index.put(pos.asLong(), flat.size());
        flat.add(block);
        sectors.get(current).add(block);
    }

    /**
     * Records air, so clearing a cell uses budget and overrides whatever was planned there.
     */
    public void clear(int x, int y, int z) {
        set(x, y, z, Blocks.AIR.defaultBlockState());
    }

    /**
     * Bounds are inclusive and may be given in either order; cells are visited y, then z, then x.
     */
    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                    set(x, y, z, state);
                }
            }
        }
    }

    /** A hollow box: only the cells on the box's faces. */
    public void frame(int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                    // A cell is kept when any coordinate equals one of the given bounds, so a box
                    // one cell thick on any axis comes out solid.
                    boolean edge = x == x1 || x == x2 || z == z1 || z == z2 || y == y1 || y == y2;
                    if (edge) {
                        set(x, y, z, state);
                    }
                }
            }
        }
    }

    /**
     * Inclusive; nothing is placed when y1 is greater than y2.
     */
    public void column(int x, int z, int y1, int y2, BlockState state) {
        for (int y = y1; y <= y2; y++) {
            set(x, y, z, state);
        }
    }

    public void disc(int centreX, int centreZ, int y, double radius, BlockState state) {
        // Rounding the radius up makes the square cover the circle; e.g. radius 1.5 gives span 2
        // and keeps the nine cells whose squared offset is at most 2.25.
        int span = Mth.ceil(radius);
        for (int dz = -span; dz <= span; dz++) {
            for (int dx = -span; dx <= span; dx++) {
                if (dx * dx + dz * dz <= radius * radius) {
                    set(centreX + dx, y, centreZ + dz, state);
                }
            }
        }
    }

    /**
     * Ground height relative to the base level at a blueprint-local point, clamped to -6..6; 0 when the
     * chunk is not loaded.
     */
    public int groundOffset(int x, int z) {
        transform(x, z);
        int worldX = centre.getX() + transformedX;
        int worldZ = centre.getZ() + transformedZ;
        if (!level.hasChunkAt(new BlockPos(worldX, baseY, worldZ))) {
            return 0;
        }
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, worldX, worldZ);
        // E.g. a heightmap value of 67 with baseY 64 gives 3, while 80 is clamped to 6.
        return Mth.clamp(ground - baseY, -6, 6);
    }

    /** True where there is water at the base level of a blueprint-local point. */
    public boolean isWaterColumn(int x, int z) {
        transform(x, z);
        BlockPos surface = new BlockPos(centre.getX() + transformedX, baseY, centre.getZ() + transformedZ);
        if (!level.hasChunkAt(surface)) {
            return false;
        }
        // Only the block at baseY is checked, not the rest of the column.
        return level.getFluidState(surface).is(FluidTags.WATER);
    }

    private void transform(int x, int z) {
        // Mirroring negates local x before rotating; e.g. local (3, 5) under CLOCKWISE_90 becomes
        // (-5, 3), and with mirror on becomes (-5, -3).
        int mx = mirror ? -x : x;
        switch (rotation) {
            case CLOCKWISE_90 -> {
                transformedX = -z;
                transformedZ = mx;
            }
            case CLOCKWISE_180 -> {
                transformedX = -mx;
                transformedZ = -z;
            }
            case COUNTERCLOCKWISE_90 -> {
                transformedX = z;
                transformedZ = -mx;
            }
            default -> {
                transformedX = mx;
                transformedZ = z;
            }
        }
    }

    private BlockState orient(BlockState state) {
        BlockState out = state;
        if (mirror) {
            // Mirror first, then rotate, the same order transform applies to positions, so facings
            // stay in step with their cells.
            out = out.mirror(Mirror.FRONT_BACK);
        }
        return out.rotate(rotation);
    }

    public List<BlueprintPlacement.PlannedBlock> allBlocks() {
        // The live list, not a copy; later set calls change it.
        return flat;
    }

    public List<BlueprintPlacement.PlannedBlock> sectorBlocks(BuildSector sector) {
        return sectors.getOrDefault(sector, List.of());
    }

    /** {@code [minX, minY, minZ, maxX, maxY, maxZ]} in the world, degenerate to the centre when empty. */
    public int[] worldBounds() {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlueprintPlacement.PlannedBlock block : flat) {
            BlockPos pos = block.pos();
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
        }
        // Without blocks the min and max sentinels would still be in place, so the empty case
        // falls back to the centre cell at baseY.
        if (flat.isEmpty()) {
            return new int[] {centre.getX(), baseY, centre.getZ(), centre.getX(), baseY, centre.getZ()};
        }
        return new int[] {minX, minY, minZ, maxX, maxY, maxZ};
    }
}
