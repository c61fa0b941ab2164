package com.quaranor.enclosure.world;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * The shapes of the prehistoric trees, written through a {@link TreePlacer} so the same tree
 * can go into a procedural plan or into the world.
 *
 * <p>Every draw from the random source depends only on the species and earlier draws, never on
 * the placer's answers, so the same source state always gives the same tree.</p>
 */
public final class TreeShapes {

    private TreeShapes() {}

    /** Receives the blocks of one tree. */
    public interface TreePlacer {
        void placeTrunk(int x, int y, int z);

        void placeFoliage(int x, int y, int z);

        /** Asked before each leaf; false skips that leaf. */
        boolean canPlaceFoliage(int x, int y, int z);
    }

    /** Steps for the four horizontal directions: east, south, west, north. */
    private static final int[][] HORIZONTAL = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    /**
     * Grows one tree with its trunk base at (x, y, z); the block below is the ground.
     */
    public static void grow(TreeSpecies species, TreePlacer placer, RandomSource random, int x, int y, int z) {
        Tree tree = new Tree(placer);
        switch (species) {
            case TREE_FERN -> treeFern(tree, species, random, x, y, z);
            case GINKGO -> ginkgo(tree, species, random, x, y, z);
            case ARAUCARIA -> araucaria(tree, species, random, x, y, z);
            case CYCAD -> cycad(tree, species, random, x, y, z);
        }
    }

    private static void treeFern(Tree tree, TreeSpecies species, RandomSource random, int x, int y, int z) {
        // Trunk 4..7 for a maximum of 7.
        int height = species.maxHeight() - 3 + random.nextInt(4);
        tree.trunk(x, y, z, height);
        int top = y + height;
        tree.leaf(x, top, z);
        for (int[] step : HORIZONTAL) {
            // Fronds are maxCrown - 1 or maxCrown long, with a leaflet on each side of every step
            // but the tip, and the tip hanging one block down. Every leaf touches the one before
            // it face to face, so the whole frond stays within leaf reach of the trunk.
            int length = species.maxCrown() - 1 + random.nextInt(2);
            for (int n = 1; n <= length; n++) {
                int fx = x + step[0] * n;
                int fz = z + step[1] * n;
                tree.leaf(fx, top, fz);
                if (n < length) {
                    tree.leaf(fx + step[1], top, fz + step[0]);
                    tree.leaf(fx - step[1], top, fz - step[0]);
                }
            }
            tree.leaf(x + step[0] * length, top - 1, z + step[1] * length);
        }
    }

    private static void ginkgo(Tree tree, TreeSpecies species, RandomSource random, int x, int y, int z) {
        // Trunk 6..10 for a maximum of 10.
        int height = species.maxHeight() - 4 + random.nextInt(5);
        tree.trunk(x, y, z, height);
        int top = y + height - 1;
        // Five layers around the trunk top: narrow at the bottom and the cap, full width between.
        int crown = species.maxCrown();
        int[] radii = {crown - 1, crown, crown, crown - 1, 1};
        for (int layer = 0; layer < radii.length; layer++) {
            tree.disc(random, x, top - 3 + layer, z, radii[layer]);
        }
    }

    private static void araucaria(Tree tree, TreeSpecies species, RandomSource random, int x, int y, int z) {
        // Trunk 10..15 for a maximum of 15.
        int height = species.maxHeight() - 5 + random.nextInt(6);
        tree.trunk(x, y, z, height);
        // Tiers from two below the trunk top to one above it; the widest sits on the top trunk
        // block and the tiers taper above it.
        int[] radii = {species.maxCrown() - 1, species.maxCrown(), 2, 1};
        for (int tier = 0; tier < radii.length; tier++) {
            tree.disc(random, x, y + height - 2 + tier, z, radii[tier]);
        }
        // Branch levels at height - 7, - 5 and - 3; each level gets one opposite pair, along X or Z.
        for (int level = height - 7; level < height - 2; level += 2) {
            boolean alongX = random.nextBoolean();
            for (int sign = -1; sign <= 1; sign += 2) {
                int dx = alongX ? sign : 0;
                int dz = alongX ? 0 : sign;
                // Two or three logs out, then a tuft of radius 1 round the end, so the reach stays
                // within maxCrown.
                int length = 2 + random.nextInt(2);
                int bx = x;
                int bz = z;
                for (int n = 0; n < length; n++) {
                    bx += dx;
                    bz += dz;
                    tree.trunk(bx, y + level, bz, 1);
                }
                tree.disc(random, bx, y + level, bz, 1);
                tree.leaf(bx, y + level + 1, bz);
            }
        }
    }

    private static void cycad(Tree tree, TreeSpecies species, RandomSource random, int x, int y, int z) {
        // Trunk 1..3 for a maximum of 3.
        int height = 1 + random.nextInt(species.maxHeight());
        tree.trunk(x, y, z, height);
        int top = y + height;
        tree.leaf(x, top, z);
        for (int[] step : HORIZONTAL) {
            for (int n = 1; n <= species.maxCrown(); n++) {
                tree.leaf(x + step[0] * n, top, z + step[1] * n);
            }
            // Drawn for every frond, so the draw count is fixed; half the tips droop.
            if (random.nextBoolean()) {
                tree.leaf(x + step[0] * species.maxCrown(), top - 1, z + step[1] * species.maxCrown());
            }
        }
    }

    /** One tree in progress: remembers its logs so foliage never overwrites them. */
    private static final class Tree {
        private final TreePlacer placer;
        private final Set<Long> logs = new HashSet<>();

        Tree(TreePlacer placer) {
            this.placer = placer;
        }

        /** A column of logs, {@code height} blocks up from (x, y, z). */
        void trunk(int x, int y, int z, int height) {
            for (int dy = 0; dy < height; dy++) {
                logs.add(BlockPos.asLong(x, y + dy, z));
                placer.placeTrunk(x, y + dy, z);
            }
        }

        void leaf(int x, int y, int z) {
            if (!logs.contains(BlockPos.asLong(x, y, z)) && placer.canPlaceFoliage(x, y, z)) {
                placer.placeFoliage(x, y, z);
            }
        }

        /**
         * A rounded layer of leaves. Cells on the outer ring are dropped one time in three, which
         * roughens the edge; the draw is made for every ring cell whatever the placer says.
         */
        void disc(RandomSource random, int cx, int y, int cz, int radius) {
            int outer = radius * radius + 1;
            int inner = (radius - 1) * (radius - 1) + 1;
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    int d2 = dx * dx + dz * dz;
                    if (d2 > outer) {
                        continue;
                    }
                    if (radius > 1 && d2 > inner && random.nextInt(3) == 0) {
                        continue;
                    }
                    leaf(cx + dx, y, cz + dz);
                }
            }
        }
    }
}
