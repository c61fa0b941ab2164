/*
 * Maps an enclosure in two passes: scan breadth-first walks connected barrier blocks from a start
 * block, recording their x/z columns, footprint bounds, per-grade counts and gates, then hands the
 * columns to computeInterior. That method floods a 2D grid inward from a one-cell margin and marks
 * every non-barrier column the flood cannot reach as interior. packColumn is the shared key format
 * for the column set, exposed as columnKey. Each failure returns an empty Result built by
 * Result.failure.
 */
package com.quaranor.enclosure.core;

import com.quaranor.enclosure.fence.Barrier;
import com.quaranor.enclosure.fence.FenceGrade;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Maps an enclosure starting from a barrier block: flood-fills the connected barrier blocks, then works out which
 * columns they fully enclose.
 */
public final class BoundaryScanner {
    /** The largest number of barrier blocks the flood-fill will visit before giving up. */
    public static final int MAX_BARRIER_NODES = 96000;

    /** How many blocks up or down the search reaches into a horizontally neighbouring column. */
    public static final int VERTICAL_LINK = 3;

    /**
     * Only static methods are offered, so no instance is created.
     */
    private BoundaryScanner() {
    }

    /**
     * CLOSED needs at least one interior column; OPEN means barriers were found but they enclose
     * nothing; the other three come from Result.failure.
     */
    public enum Outcome {
        CLOSED,
        OPEN,
        NO_BARRIER,
        TOO_LARGE,
        CHUNKS_MISSING
    }

    /** A gate found on the boundary, with its size and whether it was open. */
    public static final class GateRecord {
        public final FenceGrade.GateSize size;
        public final boolean open;

        GateRecord(FenceGrade.GateSize size, boolean open) {
            this.size = size;
            this.open = open;
        }
    }

    public static final class Result {
        public final Outcome outcome;
        /** Barrier block positions, packed with {@link BlockPos#asLong}. */
        public final LongOpenHashSet barrier;
        public final InteriorMask interior;
        /** Barrier cell counts indexed by {@link FenceGrade#ordinal()}. */
        public final int[] gradeCounts;
        /** Every gate on the boundary. */
        public final Map<BlockPos, GateRecord> gates;

        /**
         * Stores the passed collections as they are, so the scanner's working sets become the
         * result's fields.
         */
        Result(Outcome outcome, LongOpenHashSet barrier, InteriorMask interior, int[] gradeCounts,
                Map<BlockPos, GateRecord> gates) {
            this.outcome = outcome;
            this.barrier = barrier;
            this.interior = interior;
            this.gradeCounts = gradeCounts;
            this.gates = gates;
        }

        public boolean isClosed() {
            return outcome == Outcome.CLOSED;
        }

        /**
         * Gives every failure an empty barrier set, an empty mask, zeroed counts sized to
         * FenceGrade and an immutable empty map, so readers need no null checks.
         */
        static Result failure(Outcome outcome) {
            return new Result(outcome, new LongOpenHashSet(), InteriorMask.empty(), new int[FenceGrade.values().length], Map.of());
        }
    }

    /**
     * Puts x in the high 32 bits and z in the low 32; the mask stops a negative z from
     * sign-extending over x, e.g. x=1, z=-1 gives 0x00000001FFFFFFFF rather than all ones.
     */
    private static long packColumn(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public static Result scan(Level level, BlockPos start) {
        if (!Barrier.is(level.getBlockState(start))) {
            return Result.failure(Outcome.NO_BARRIER);
        }
        // nodes is the visited set; positions are added when enqueued rather than when dequeued,
        // so each one enters the queue at most once.
        LongOpenHashSet nodes = new LongOpenHashSet();
        LongOpenHashSet columns = new LongOpenHashSet();
        Map<BlockPos, GateRecord> gates = new LinkedHashMap<>();
        int[] gradeCounts = new int[FenceGrade.values().length];
        LongArrayFIFOQueue frontier = new LongArrayFIFOQueue();
        frontier.enqueue(start.asLong());
        nodes.add(start.asLong());

        // Starting at the opposite extremes lets the first barrier processed set all four bounds.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int minBuildY = level.getMinY();
        // Neighbour heights outside minBuildY..maxBuildY are skipped before any block lookup.
        int maxBuildY = level.getMaxY() - 1;

        // One mutable cursor is reused for every block lookup, which is why gates are keyed by a
        // fresh BlockPos instead.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        while (!frontier.isEmpty()) {
            // Because nodes grows on enqueue, the limit counts discovered positions, so the scan
            // can stop while work is still queued.
            if (nodes.size() > MAX_BARRIER_NODES) {
                return Result.failure(Outcome.TOO_LARGE);
            }
            long packed = frontier.dequeueLong();
            int x = BlockPos.getX(packed);
            int y = BlockPos.getY(packed);
            int z = BlockPos.getZ(packed);
            BlockState state = level.getBlockState(cursor.set(x, y, z));
            Barrier barrier = Barrier.of(state);
            // A node whose state yields no Barrier adds nothing, but it stays in nodes and so in
            // the result's barrier set.
            if (barrier == null) {
                continue;
            }
            // Columns drop y, so a stack of barriers in one column counts once for the footprint,
            // while gradeCounts still counts each block.
            columns.add(packColumn(x, z));
            if (x < minX) minX = x;
            if (x > maxX) maxX = x;
            if (z < minZ) minZ = z;
            if (z > maxZ) maxZ = z;
            gradeCounts[barrier.grade().ordinal()]++;
            // LinkedHashMap keeps gates in the order the walk found them.
            if (barrier instanceof Barrier.Gate gate) {
                gates.put(new BlockPos(x, y, z), new GateRecord(gate.gateSize(), gate.isOpen(state)));
            }

            /*
             * Barriers directly above and below this one.
             */
            for (int dy = -1; dy <= 1; dy += 2) {
                // dy takes only -1 and +1, skipping the block itself.
                int ny = y + dy;
                if (ny < minBuildY || ny > maxBuildY) {
                    continue;
                }
                long neighbour = BlockPos.asLong(x, ny, z);
                if (nodes.contains(neighbour)) {
                    continue;
                }
                if (Barrier.is(level.getBlockState(cursor.set(x, ny, z)))) {
                    nodes.add(neighbour);
                    frontier.enqueue(neighbour);
                }
            }

            for (Direction direction : Direction.Plane.HORIZONTAL) {
                int nx = x + direction.getStepX();
                int nz = z + direction.getStepZ();
                /*
                 * An unloaded neighbour could hide a gap, so the scan gives up rather than report a closure it
                 * cannot see.
                 */
                if (!level.isLoaded(cursor.set(nx, y, nz))) {
                    // The load check is made only at the current block's height, and any partial
                    // result is discarded.
                    return Result.failure(Outcome.CHUNKS_MISSING);
                }
                /*
                 * A neighbouring column links to barriers up to VERTICAL_LINK blocks higher or lower, so uneven
                 * ground does not split the boundary.
                 */
                for (int dy = -VERTICAL_LINK; dy <= VERTICAL_LINK; dy++) {
                    // Seven heights are tried per direction; from y=64 the scan checks 61 to 67 in
                    // the next column, so steps of up to three blocks stay joined.
                    int ny = y + dy;
                    if (ny < minBuildY || ny > maxBuildY) {
                        continue;
                    }
                    long neighbour = BlockPos.asLong(nx, ny, nz);
                    if (nodes.contains(neighbour)) {
                        continue;
                    }
                    if (Barrier.is(level.getBlockState(cursor.set(nx, ny, nz)))) {
                        nodes.add(neighbour);
                        frontier.enqueue(neighbour);
                    }
                }
            }
        }

        if (nodes.isEmpty()) {
            return Result.failure(Outcome.NO_BARRIER);
        }

        // A null mask means the footprint is past the mask limits and is reported as TOO_LARGE.
        InteriorMask interior = computeInterior(columns, minX, minZ, maxX, maxZ);
        if (interior == null) {
            return Result.failure(Outcome.TOO_LARGE);
        }
        // A straight fence line gives zero area; OPEN still carries the nodes, counts and gates.
        if (interior.area() == 0) {
            return new Result(Outcome.OPEN, nodes, InteriorMask.empty(), gradeCounts, gates);
        }
        return new Result(Outcome.CLOSED, nodes, interior, gradeCounts, gates);
    }

    /**
     * Flood-fills the exterior from a one-cell margin around the barrier footprint; columns the fill cannot reach and
     * that hold no barrier are interior.
     *
     * @return {@code null} when the footprint is too large to analyse
     */
    @Nullable
    public static InteriorMask computeInterior(LongOpenHashSet columns, int minX, int minZ, int maxX, int maxZ) {
        // Footprint x 10..14 gives cols 5, and the margin grid is then 7 wide, spanning 9..15.
        int cols = maxX - minX + 1;
        int rows = maxZ - minZ + 1;
        // The edge checks run first, so cols + 2 cannot overflow, and the product is taken in long
        // for the same reason.
        if (cols <= 0 || rows <= 0 || cols > InteriorMask.MAX_EDGE || rows > InteriorMask.MAX_EDGE
                || (long) (cols + 2) * (rows + 2) > InteriorMask.MAX_CELLS) {
            return null;
        }
        // The exterior grid has its origin one cell before the footprint, adding a margin on every
        // side.
        InteriorMask exterior = InteriorMask.allocate(minX - 1, minZ - 1, cols + 2, rows + 2);
        // A mask whose width differs from the request is treated as a failure and yields null.
        if (exterior.sizeX() != cols + 2) {
            return null;
        }
        LongArrayFIFOQueue frontier = new LongArrayFIFOQueue();
        int filledMinX = minX - 1;
        int filledMaxX = maxX + 1;
        int filledMinZ = minZ - 1;
        int filledMaxZ = maxZ + 1;
        // Margin cells lie outside the footprint bounds and hold no barrier column, so every one
        // is seeded; corners pushed twice are deduplicated by pushExterior.
        for (int x = filledMinX; x <= filledMaxX; x++) {
            pushExterior(exterior, frontier, columns, x, filledMinZ);
            pushExterior(exterior, frontier, columns, x, filledMaxZ);
        }
        for (int z = filledMinZ; z <= filledMaxZ; z++) {
            pushExterior(exterior, frontier, columns, filledMinX, z);
            pushExterior(exterior, frontier, columns, filledMaxX, z);
        }
        // The fill moves only in the four horizontal directions, so a barrier line joined corner
        // to corner still seals the cells behind it.
        while (!frontier.isEmpty()) {
            long packed = frontier.dequeueLong();
            // The arithmetic shift recovers a signed x from the high half, and the int cast keeps
            // the low half as a signed z.
            int x = (int) (packed >> 32);
            int z = (int) packed;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                int nx = x + direction.getStepX();
                int nz = z + direction.getStepZ();
                // Neighbours are kept within the margin grid that was allocated.
                if (nx < filledMinX || nx > filledMaxX || nz < filledMinZ || nz > filledMaxZ) {
                    continue;
                }
                pushExterior(exterior, frontier, columns, nx, nz);
            }
        }
        // The result covers only the footprint, without the margin.
        InteriorMask result = InteriorMask.allocate(minX, minZ, cols, rows);
        if (result.sizeX() != cols) {
            return null;
        }
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                // With a ring of fence around (0,0), bounds -1..1, the flood fills the 16 margin
                // cells, stops at the fence and never reaches the centre, giving an interior area
                // of 1.
                if (!columns.contains(packColumn(x, z)) && !exterior.contains(x, z)) {
                    result.set(x, z);
                }
            }
        }
        return result;
    }

    /** Packs an x/z column the same way the scanner keys barrier columns. */
    public static long columnKey(int x, int z) {
        return packColumn(x, z);
    }

    /**
     * Marking before enqueueing keeps each cell in the queue at most once, and barrier columns are
     * never marked, so they stop the fill.
     */
    private static void pushExterior(InteriorMask exterior, LongArrayFIFOQueue frontier, LongOpenHashSet columns, int x, int z) {
        if (exterior.contains(x, z) || columns.contains(packColumn(x, z))) {
            return;
        }
        exterior.set(x, z);
        frontier.enqueue(packColumn(x, z));
    }
}
