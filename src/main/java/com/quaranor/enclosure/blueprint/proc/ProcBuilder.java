/*
 * Plans an enclosure into a ProcContext in two phases. The perimeter ring is laid first as pylons
 * and fence panels on ground-reaching plinths, then every other sector follows in BuildSector
 * order, and within each sector its modules in spec order, each copy handed to ProcModules with
 * its angle and a salt. The context is switched to each sector before placing, so blocks are filed
 * under it, and the build stops as soon as the context reports its budget spent.
 */
package com.quaranor.enclosure.blueprint.proc;

import com.quaranor.enclosure.fence.ContainmentPylonBlock;
import com.quaranor.enclosure.fence.EnclosureFenceBlock;
import com.quaranor.enclosure.fence.FenceGrade;
import com.quaranor.enclosure.fence.WallSegment;
import com.quaranor.enclosure.registry.EnclosureBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns a {@link ProceduralSpec} into planned blocks on a {@link ProcContext}: the perimeter first, then
 * the modules sector by sector.
 */
public final class ProcBuilder {

    /**
     * Pylon interval in ring points, used when the spec gives a spacing of zero or less.
     */
    private static final int DEFAULT_PYLON_SPACING = 8;
    /** Cosine below which the ring counts as turning, so a pylon is placed there. */
    private static final double TURN_COSINE = 0.82D;
    /**
     * Ring points looked back and ahead when judging a turn; rings with fewer than twice this plus
     * one points never report a turn.
     */
    private static final int TURN_WINDOW = 6;

    private ProcBuilder() {}

    public static ProcContext build(ProcContext context) {
        ProceduralSpec spec = context.spec();

        // The whole perimeter first, then the other sectors in order.
        context.sector(BuildSector.PERIMETER);
        buildPerimeter(context);

        for (BuildSector sector : BuildSector.values()) {
            if (sector == BuildSector.PERIMETER) {
                continue;
            }
            context.sector(sector);
            // One-based position of the module in the whole spec list, counted across all sectors,
            // so a module's salt does not depend on which sector is being built; e.g. the third
            // module's second copy gets 3 * 131 + 1 = 394.
            int index = 0;
            for (ProcModule module : spec.modules()) {
                index++;
                if (module.sector() != sector) {
                    continue;
                }
                for (int copy = 0; copy < module.count(); copy++) {
                    ProcModules.build(context, module, module.angleOf(copy), index * 131 + copy);
                    // Returns at once, leaving later copies, modules and sectors unbuilt.
                    if (context.overBudget()) {
                        return context;
                    }
                }
            }
        }
        return context;
    }

    /**
     * Walls along the outline ring: pylons at every spacing step and where the ring turns, fence panels
     * elsewhere, each standing on a plinth reaching down to the ground.
     */
    private static void buildPerimeter(ProcContext context) {
        ProceduralSpec spec = context.spec();
        List<int[]> ring = context.shape().outline();
        // With no outline nothing is set and the context ring stays empty.
        if (ring.isEmpty()) {
            return;
        }
        context.setRing(ring);
        // Packed ring cells, for the neighbour lookups that decide panel connections.
        LongOpenHashSet ringKeys = new LongOpenHashSet(ring.size() * 2);
        for (int[] point : ring) {
            ringKeys.add(key(point[0], point[1]));
        }

        FenceGrade grade = spec.grade();
        EnclosureFenceBlock fence = EnclosureBlocks.fence(grade);
        ContainmentPylonBlock pylon = EnclosureBlocks.pylon(grade);
        int spacing = spec.pylonSpacing() > 0 ? spec.pylonSpacing() : DEFAULT_PYLON_SPACING;
        int wallHeight = spec.wallHeight();

        for (int index = 0; index < ring.size(); index++) {
            int[] point = ring.get(index);
            // Every spacing-th point and every turn becomes a pylon, which stands pylonExtra
            // blocks taller than the fence.
            boolean post = index % spacing == 0 || turnsAt(ring, index);
            int height = post ? wallHeight + spec.pylonExtra() : wallHeight;
            // The plinth runs from one below the ground offset up to y = -1 and is at least one
            // block; e.g. a ground offset of -3 fills y = -4..-1, while an offset of 2 fills only
            // y = -1.
            for (int dug = Math.min(-1, context.groundOffset(point[0], point[1]) - 1); dug < 0; dug++) {
                context.set(point[0], dug, point[1], context.materials().plinth());
            }
            if (post) {
                for (int y = 0; y < height; y++) {
                    BlockState state = pylon
                            .defaultBlockState()
                            .setValue(ContainmentPylonBlock.SEGMENT, segmentAt(y, height));
                    context.set(point[0], y, point[1], state);
                }
            } else {
                BlockState state = connections(fence.defaultBlockState(), ringKeys, point[0], point[1]);
                for (int y = 0; y < height; y++) {
                    context.set(point[0], y, point[1], state.setValue(EnclosureFenceBlock.SEGMENT, segmentAt(y, height)));
                }
            }
        }
    }

    /**
     * Height 1 gives SOLO; otherwise y 0 is FOOTING, the top is CAP, y 1 is LOWER and the second
     * from the top is UPPER, checked in that order; e.g. height 3 gives FOOTING, LOWER, CAP and
     * height 5 gives FOOTING, LOWER, MID, UPPER, CAP.
     */
    public static WallSegment segmentAt(int y, int height) {
        if (height <= 1) {
            return WallSegment.SOLO;
        }
        if (y == 0) {
            return WallSegment.FOOTING;
        }
        if (y == height - 1) {
            return WallSegment.CAP;
        }
        if (y == 1) {
            return WallSegment.LOWER;
        }
        if (y == height - 2) {
            return WallSegment.UPPER;
        }
        return WallSegment.MID;
    }

    /** True where the ring bends, using points {@link #TURN_WINDOW} either side so voxel noise is not a corner. */
    private static boolean turnsAt(List<int[]> ring, int index) {
        int size = ring.size();
        if (size < TURN_WINDOW * 2 + 1) {
            return false;
        }
        // floorMod wraps the window around the closed ring, so index 2 on a 20-point ring looks
        // back to index 16.
        int[] behind = ring.get(Math.floorMod(index - TURN_WINDOW, size));
        int[] here = ring.get(index);
        int[] ahead = ring.get(Math.floorMod(index + TURN_WINDOW, size));
        double ax = here[0] - behind[0];
        double az = here[1] - behind[1];
        double bx = ahead[0] - here[0];
        double bz = ahead[1] - here[1];
        double la = Math.sqrt(ax * ax + az * az);
        double lb = Math.sqrt(bx * bx + bz * bz);
        if (la < 0.001 || lb < 0.001) {
            return false;
        }
        // Cosine of the angle between incoming and outgoing directions: a straight run gives 1 and
        // a right-angle corner gives 0, so bends sharper than about 35 degrees count as turns.
        return (ax * bx + az * bz) / (la * lb) < TURN_COSINE;
    }

    private static BlockState connections(BlockState state, LongOpenHashSet ring, int x, int z) {
        BlockState out = state;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // A side connects only when the neighbouring cell is itself on the ring, so panels
            // link along the wall and not outward.
            boolean connected = ring.contains(key(x + side.getStepX(), z + side.getStepZ()));
            out = switch (side) {
                case NORTH -> out.setValue(EnclosureFenceBlock.NORTH, connected);
                case SOUTH -> out.setValue(EnclosureFenceBlock.SOUTH, connected);
                case EAST -> out.setValue(EnclosureFenceBlock.EAST, connected);
                default -> out.setValue(EnclosureFenceBlock.WEST, connected);
            };
        }
        return out;
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; masking z keeps a negative z from
     * sign-extending over x, e.g. x = 1, z = -1 gives 0x00000001FFFFFFFF.
     */
    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
