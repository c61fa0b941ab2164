/*
 * Builds a roughly circular island around a center held in PrehistoricIslandSavedData, in
 * resumable batches that store their progress as cursors in that data. generateTerrainBatch walks
 * a row-major cursor over a square grid of columns, shaping each column with hashed value noise,
 * and then switches the phase to decorating. decorateBatch runs a fixed number of seeded placement
 * attempts for trees, plants and mushrooms; when a fresh island's last attempt is done, it adds
 * nests, a ruin and a fossil patch and marks generation complete. Every batch derives the same
 * seed from the world seed and the center through islandSeed, so a resumed run repeats the same
 * noise and rolls. Decoration reads the heightmaps and soil blocks that terrain generation leaves
 * behind, so terrain must finish first.
 */
package com.quaranor.world.island;

import com.quaranor.QuaraNor;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.registry.ModEntities;
import com.quaranor.registry.ModItems;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class PrehistoricIslandGenerator {
    public static final int RADIUS = 176;
    public static final int LEGACY_RADIUS = 96;
    /**
     * On an expansion upgrade, terrain columns and decoration attempts at or within this distance
     * of the center are skipped, which leaves the existing core as it was.
     */
    public static final int LEGACY_CORE_PROTECTION_RADIUS = 112;
    /**
     * With RADIUS 176 this is 353, so the grid holds 124609 columns, and the cursor counts through
     * them row by row.
     */
    public static final int TERRAIN_DIAMETER = RADIUS * 2 + 1;
    public static final int TERRAIN_COLUMN_COUNT = TERRAIN_DIAMETER * TERRAIN_DIAMETER;
    /**
     * Each attempt is seeded only by the island seed and its own index.
     */
    public static final int DECORATION_ATTEMPTS = 4800;
    /**
     * Passed to every setBlock call in this class.
     */
    private static final int BLOCK_FLAGS = 2;

    private PrehistoricIslandGenerator() {
    }

    /**
     * Handles up to columnBudget cursor positions and returns how many it handled; skipped columns
     * count toward the budget.
     */
    public static int generateTerrainBatch(ServerLevel level, PrehistoricIslandSavedData data, int columnBudget) {
        int cursor = data.terrainCursor();
        int processed = 0;
        long seed = islandSeed(level, data);

        while (cursor < TERRAIN_COLUMN_COUNT && processed < columnBudget) {
            // Example: cursor 0 maps to local (-176, -176), cursor 353 to (-176, -175), and the
            // center column is cursor 62304.
            int localX = cursor % TERRAIN_DIAMETER - RADIUS;
            int localZ = cursor / TERRAIN_DIAMETER - RADIUS;
            // The cursor moves on before any skip, so a skipped column is never visited again.
            cursor++;
            processed++;

            double distance = Math.sqrt(localX * (double) localX + localZ * (double) localZ);
            if (data.isExpansionUpgrade() && distance <= LEGACY_CORE_PROTECTION_RADIUS) {
                continue;
            }

            // Each noise term lies between -1 and 1, so the coastline sits between about 153 and
            // 199 blocks out; the square grid cuts it off at 176 along the axes.
            double coastNoise = valueNoise(seed ^ 0x62a9d9ed799705f5L, localX, localZ, 48.0) * 18.0
                    + valueNoise(seed ^ 0xcb24d0a5c88c35b3L, localX, localZ, 16.0) * 5.0;
            // radialT is 0 at the center and 1 at the noisy coast; with coastNoise 4, a column 100
            // blocks out gives 100 / 180 ≈ 0.56.
            double radialT = distance / (RADIUS + coastNoise);
            if (radialT > 1.0) {
                continue;
            }

            // Noise is sampled at local coordinates, so the shape depends on the island seed and
            // not on where the center lies.
            generateColumn(level, seed, data.centerX() + localX, data.centerZ() + localZ, localX, localZ, radialT);
        }

        // Saving the cursor on every call lets the next batch continue where this one stopped.
        data.setTerrainCursor(cursor);
        if (cursor >= TERRAIN_COLUMN_COUNT) {
            data.setPhase(PrehistoricIslandSavedData.PHASE_DECORATING);
            QuaraNor.LOGGER.info("Prehistoric island terrain complete at {}, {}", data.centerX(), data.centerZ());
        }
        return processed;
    }

    /**
     * Sets one column's surface height, fills it with layered materials, then adds or clears water
     * around the surface.
     */
    private static void generateColumn(
            ServerLevel level,
            long seed,
            int x,
            int z,
            int localX,
            int localZ,
            double radialT
    ) {
        int seaLevel = level.getSeaLevel();
        double shape = valueNoise(seed ^ 0x718cb7d529a28b49L, localX, localZ, 42.0) * 6.4;
        double detail = valueNoise(seed ^ 0xb19b3155d2377a2dL, localX, localZ, 12.0) * 2.1;
        // Falls from 38 at the center to 0 at the coast; at radialT 0.5 it gives about 0.5^1.48 ×
        // 38 ≈ 13.6.
        double coastalRise = Math.pow(Math.max(0.0, 1.0 - radialT), 1.48) * 38.0;
        // A bowl centered at local (-34, 20): up to 15.5 blocks are subtracted at its middle,
        // about 4.8 at 22 blocks out, and nothing from 44 blocks out.
        double ridgeDistance = Math.sqrt(square(localX + 34.0) + square(localZ - 20.0));
        double ridge = ridgeDistance < 44.0 ? Math.pow(1.0 - ridgeDistance / 44.0, 1.7) * 15.5 : 0.0;
        double terrainHeight = coastalRise + shape + detail - ridge;

        // A terrain height of 0 puts the top block one below sea level, level with the water
        // surface.
        int surfaceY = seaLevel - 1 + (int) Math.round(terrainHeight);
        // Keeps the outer coastal band at most two blocks above sea level.
        if (radialT > 0.86) {
            surfaceY = Math.min(surfaceY, seaLevel + 2);
        }
        // Inside 30 blocks of the bowl center, half the detail noise rounds to -1, 0 or 1, so the
        // floor sits between two below and at sea level.
        if (ridgeDistance < 30.0) {
            surfaceY = Math.min(surfaceY, seaLevel - 1 + (int) Math.round(detail * 0.5));
        }

        // OCEAN_FLOOR height is one above the top floor block, hence the minus one.
        int oceanFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
        // The fill starts at the existing floor but never higher than 22 below sea level, so
        // shallow seabed is rebuilt from that depth; it also stays above the world's lowest row.
        int baseY = Math.max(level.getMinY() + 1, Math.min(oceanFloor, seaLevel - 22));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Every block from baseY up to the surface is overwritten whatever it held; if surfaceY is
        // below baseY, nothing is placed.
        for (int y = baseY; y <= surfaceY; y++) {
            int depth = surfaceY - y;
            BlockState state = columnMaterial(seed, x, z, radialT, ridgeDistance, depth, surfaceY, seaLevel);
            pos.set(x, y, z);
            level.setBlock(pos, state, BLOCK_FLAGS);
        }

        // Water fills only replaceable spots below sea level, and anything solid already there
        // stays.
        if (surfaceY < seaLevel) {
            for (int y = surfaceY + 1; y < seaLevel; y++) {
                pos.set(x, y, z);
                if (level.getBlockState(pos).canBeReplaced()) {
                    level.setBlock(pos, Blocks.WATER.defaultBlockState(), BLOCK_FLAGS);
                }
            }
        } else {
            // When land reaches sea level, only the one water block directly above the surface is
            // turned to air.
            pos.set(x, surfaceY + 1, z);
            if (level.getBlockState(pos).is(Blocks.WATER)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), BLOCK_FLAGS);
            }
        }
    }

    /**
     * Picks a block by its depth below the column's surface; wet is tested before steep, so a wet
     * spot never becomes sand.
     */
    private static BlockState columnMaterial(
            long seed,
            int x,
            int z,
            double radialT,
            double ridgeDistance,
            int depth,
            int surfaceY,
            int seaLevel
    ) {
        // Example: a surface one block above sea level counts as steep even far inland, and at
        // depth 0 it gives sand or gravel.
        boolean steep = radialT > 0.78 || surfaceY <= seaLevel + 1;
        boolean wet = ridgeDistance < 48.0 && surfaceY <= seaLevel + 4;
        // Unlike the other noise calls, this one samples world coordinates, so the material
        // pattern follows absolute position.
        double variation = valueNoise(seed ^ 0x34fea513ab43d95dL, x, z, 13.0);

        if (depth == 0) {
            if (wet) {
                return variation > 0.20 ? Blocks.MUD.defaultBlockState() : Blocks.CLAY.defaultBlockState();
            }
            if (steep) {
                return variation > 0.55 ? Blocks.GRAVEL.defaultBlockState() : Blocks.SAND.defaultBlockState();
            }
            // Example: on dry, gentle ground a variation of 0.6 gives podzol, -0.7 gives moss, and
            // 0 gives grass.
            if (variation > 0.58) {
                return Blocks.PODZOL.defaultBlockState();
            }
            if (variation < -0.62) {
                return Blocks.MOSS_BLOCK.defaultBlockState();
            }
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }

        // Depths 1 to 3 form the subsoil: mud then clay where wet, sandstone where steep,
        // otherwise dirt with some rooted dirt just under the top.
        if (depth <= 3) {
            if (wet) {
                return depth == 1 ? Blocks.MUD.defaultBlockState() : Blocks.CLAY.defaultBlockState();
            }
            if (steep) {
                return Blocks.SANDSTONE.defaultBlockState();
            }
            return depth == 1 && variation > 0.35 ? Blocks.ROOTED_DIRT.defaultBlockState() : Blocks.DIRT.defaultBlockState();
        }

        // Between depths 4 and 8 a low variation makes tuff pockets; everything deeper is stone.
        if (depth <= 8 && variation < -0.72) {
            return Blocks.TUFF.defaultBlockState();
        }
        return Blocks.STONE.defaultBlockState();
    }

    /**
     * Uses the same cursor and budget scheme as the terrain pass; every attempt counts toward the
     * budget, whether it places anything or is skipped.
     */
    public static int decorateBatch(ServerLevel level, PrehistoricIslandSavedData data, int attemptBudget) {
        int cursor = data.decorationCursor();
        int processed = 0;
        long seed = islandSeed(level, data);

        while (cursor < DECORATION_ATTEMPTS && processed < attemptBudget) {
            // Each attempt index gets its own 64-bit value, so the attempt gives the same rolls
            // whichever batch runs it.
            long random = mix64(seed + cursor * -7046029254386353131L);
            cursor++;
            processed++;

            double angle = toUnit(random) * Math.PI * 2.0;
            // Taking the square root of a uniform value spreads points evenly over the disc's
            // area; the largest radius is 163, keeping off the outer 13 blocks. Example: a unit
            // value of 0.25 gives radius 0.5 × 163 = 81.5.
            double radius = Math.sqrt(toUnit(mix64(random ^ 0xd6e8feb86659fd93L))) * (RADIUS - 13.0);
            if (data.isExpansionUpgrade() && radius <= LEGACY_CORE_PROTECTION_RADIUS) {
                continue;
            }
            int x = data.centerX() + (int) Math.round(Math.cos(angle) * radius);
            int z = data.centerZ() + (int) Math.round(Math.sin(angle) * radius);
            // This heightmap ignores leaves but counts fluids, so a water surface fails the soil
            // test below.
            int motionY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos groundPos = new BlockPos(x, motionY - 1, z);
            BlockState ground = level.getBlockState(groundPos);
            // Skips anything not on island soil or with something already above it, such as an
            // earlier plant.
            if (!isIslandSoil(ground) || !level.getBlockState(groundPos.above()).isAir()) {
                continue;
            }

            // roll runs from 0 to 99, and a failed radius or mud test falls through to the next
            // branch. Example: roll 2 at radius 130 misses the araucaria limit of about 126.7 but
            // passes the tree fern test (under 10 and 140.8), and roll 18 on grass becomes a
            // mushroom cluster. Rolls of 82 and above place nothing.
            int roll = (int) Math.floorMod(random >>> 24, 100L);
            // Seeding from the attempt's value keeps each plant's shape the same on a resumed run.
            Random local = new Random(random);
            if (roll < 4 && radius < RADIUS * 0.72) {
                placeAraucaria(level, groundPos.above(), local);
            } else if (roll < 10 && radius < RADIUS * 0.80) {
                placeTreeFern(level, groundPos.above(), local);
            } else if (roll < 16 && radius < RADIUS * 0.78) {
                placeCycad(level, groundPos.above(), local);
            } else if (roll < 23 && ground.is(Blocks.MUD)) {
                placeHorsetails(level, groundPos.above(), local);
            } else if (roll < 30) {
                placeMushroomCluster(level, groundPos.above(), local);
            } else if (roll < 82) {
                placeGroundPlant(level, groundPos.above(), roll, local);
            }
        }

        data.setDecorationCursor(cursor);
        if (cursor >= DECORATION_ATTEMPTS) {
            // Landmarks are placed only on fresh islands; an expansion keeps the ones it already
            // has.
            if (!data.isExpansionUpgrade()) {
                finishLandmarks(level, data, seed);
            }
            data.completeGeneration();
            QuaraNor.LOGGER.info("Prehistoric island decoration complete at {}, {}", data.centerX(), data.centerZ());
        }
        return processed;
    }

    /**
     * Places landmarks at fixed offsets from the center, and only the first nest's position is
     * stored in the data. placeNest looks up its own ground height, so it uses only x and z from
     * the position it is given.
     */
    private static void finishLandmarks(ServerLevel level, PrehistoricIslandSavedData data, long seed) {
        BlockPos nest = surface(level, data.centerX() + 23, data.centerZ() - 17);
        placeNest(level, nest, seed);
        data.setPrimaryNest(nest);
        placeNest(level, surface(level, data.centerX() - 34, data.centerZ() + 9), seed ^ 0x3313L);
        placeNest(level, surface(level, data.centerX() + 8, data.centerZ() + 39), seed ^ 0x7abcL);
        placeExpeditionRuin(level, surface(level, data.centerX() - 28, data.centerZ() - 31), seed);
        placeFossilCliff(level, surface(level, data.centerX() + 49, data.centerZ() + 18), seed);
    }

    /**
     * Returns the first position above the top non-leaf, motion-blocking block.
     */
    private static BlockPos surface(ServerLevel level, int x, int z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    /**
     * Dirt, coarse dirt, clay and gravel are left out, so those surfaces are never decorated.
     */
    private static boolean isIslandSoil(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL) || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.MUD) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.SAND);
    }

    /**
     * The caller sends rolls from 30 to 81: 30–47 give a fern, 48–59 short grass, 60–67 a dead
     * bush, 68–74 a brown mushroom and 75–81 a red one.
     */
    private static void placeGroundPlant(ServerLevel level, BlockPos pos, int roll, Random random) {
        BlockState state = roll < 48 ? Blocks.FERN.defaultBlockState()
                : roll < 60 ? Blocks.SHORT_GRASS.defaultBlockState()
                : roll < 68 ? Blocks.DEAD_BUSH.defaultBlockState()
                : roll < 75 ? Blocks.BROWN_MUSHROOM.defaultBlockState()
                : Blocks.RED_MUSHROOM.defaultBlockState();
        if (state.canSurvive(level, pos)) {
            level.setBlock(pos, state, BLOCK_FLAGS);
        }
        // With a 16% chance a copy goes on a neighbor at the same height; an offset of (0, 0)
        // lands on the first plant and fails the air test.
        if (random.nextFloat() < 0.16F) {
            BlockPos second = pos.offset(random.nextInt(3) - 1, 0, random.nextInt(3) - 1);
            if (level.getBlockState(second).isAir() && state.canSurvive(level, second)) {
                level.setBlock(second, state, BLOCK_FLAGS);
            }
        }
    }

    private static void placeHorsetails(ServerLevel level, BlockPos pos, Random random) {
        // Stacks two to five bamboo blocks and stops at the first block that isn't air.
        int height = 2 + random.nextInt(4);
        for (int y = 0; y < height; y++) {
            BlockPos segment = pos.above(y);
            if (!level.getBlockState(segment).isAir()) {
                break;
            }
            level.setBlock(segment, Blocks.BAMBOO.defaultBlockState(), BLOCK_FLAGS);
        }
    }

    private static void placeMushroomCluster(ServerLevel level, BlockPos pos, Random random) {
        BlockState state = random.nextBoolean() ? Blocks.BROWN_MUSHROOM.defaultBlockState()
                : Blocks.RED_MUSHROOM.defaultBlockState();
        for (int i = 0; i < 3 + random.nextInt(5); i++) {
            // Each try picks a spot within three blocks on x and z at the same height, so on
            // sloped ground a spot may be inside a block or over a drop and is then skipped.
            BlockPos candidate = pos.offset(random.nextInt(7) - 3, 0, random.nextInt(7) - 3);
            if (level.getBlockState(candidate).isAir() && state.canSurvive(level, candidate)) {
                level.setBlock(candidate, state, BLOCK_FLAGS);
            }
        }
    }

    private static void placeAraucaria(ServerLevel level, BlockPos base, Random random) {
        // The trunk is 10 to 15 tall, and the space check covers the trunk plus the three leaf
        // tiers above it.
        int height = 10 + random.nextInt(6);
        if (!hasVerticalSpace(level, base, height + 3)) {
            return;
        }
        BlockState trunk = Blocks.SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState leaves = persistent(Blocks.SPRUCE_LEAVES.defaultBlockState());

        for (int y = 0; y < height; y++) {
            level.setBlock(base.above(y), trunk, BLOCK_FLAGS);
        }
        // Example: a height-12 trunk gets leaf discs of radius 3, 4, 2 and 1 at heights 10, 11, 12
        // and 13.
        for (int tier = 0; tier < 4; tier++) {
            int tierY = height - 2 + tier;
            int radius = tier == 0 ? 3 : tier == 1 ? 4 : tier == 2 ? 2 : 1;
            placeLeafDisc(level, base.above(tierY), radius, leaves, random);
        }
        // Branch levels come every two blocks from height-7 up to height-3; a height-12 tree
        // branches at 5, 7 and 9.
        for (int y = height - 7; y < height - 2; y += 2) {
            boolean firstSide = random.nextInt(2) == 0;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                // This reads as (axis is X) == firstSide, so each level branches either east and
                // west or north and south.
                if (direction.getAxis() == Direction.Axis.X == firstSide) {
                    placeBranch(level, base.above(y), direction, 2 + random.nextInt(2), trunk, leaves);
                }
            }
        }
    }

    private static void placeTreeFern(ServerLevel level, BlockPos base, Random random) {
        // The trunk is 4 to 7 tall, and the check clears it plus two blocks above.
        int trunkHeight = 4 + random.nextInt(4);
        if (!hasVerticalSpace(level, base, trunkHeight + 2)) {
            return;
        }
        BlockState trunk = Blocks.JUNGLE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState crown = persistent(Blocks.JUNGLE_LEAVES.defaultBlockState());
        for (int y = 0; y < trunkHeight; y++) {
            level.setBlock(base.above(y), trunk, BLOCK_FLAGS);
        }
        BlockPos top = base.above(trunkHeight);
        level.setBlock(top, crown, BLOCK_FLAGS);
        // Each of the four fronds is 3 or 4 steps long, and steps beyond the second drop one
        // block; every step but the last also gets a leaf on each side. These leaves overwrite
        // whatever is there.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos leaf = top;
            int length = 3 + random.nextInt(2);
            for (int step = 1; step <= length; step++) {
                leaf = leaf.relative(direction);
                level.setBlock(leaf.below(step > 2 ? 1 : 0), crown, BLOCK_FLAGS);
                if (step < length) {
                    Direction side = direction.getClockWise();
                    level.setBlock(leaf.relative(side), crown, BLOCK_FLAGS);
                    level.setBlock(leaf.relative(side.getOpposite()), crown, BLOCK_FLAGS);
                }
            }
        }
    }

    private static void placeCycad(ServerLevel level, BlockPos base, Random random) {
        // The check runs before the trunk height is rolled, so it always covers five blocks,
        // enough for the tallest trunk of 3 plus the crown.
        if (!hasVerticalSpace(level, base, 5)) {
            return;
        }
        int trunkHeight = 1 + random.nextInt(3);
        BlockState trunk = Blocks.JUNGLE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState crown = persistent(Blocks.JUNGLE_LEAVES.defaultBlockState());
        for (int y = 0; y < trunkHeight; y++) {
            level.setBlock(base.above(y), trunk, BLOCK_FLAGS);
        }
        BlockPos top = base.above(trunkHeight);
        level.setBlock(top, crown, BLOCK_FLAGS);
        // The crown is a plus shape reaching two blocks out, and each tip has an even chance of a
        // leaf hanging below it.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            level.setBlock(top.relative(direction), crown, BLOCK_FLAGS);
            level.setBlock(top.relative(direction, 2), crown, BLOCK_FLAGS);
            if (random.nextBoolean()) {
                level.setBlock(top.relative(direction, 2).below(), crown, BLOCK_FLAGS);
            }
        }
    }

    private static void placeBranch(
            ServerLevel level,
            BlockPos start,
            Direction direction,
            int length,
            BlockState trunk,
            BlockState leaves
    ) {
        // Turning the log's axis to the branch direction makes the branch lie sideways.
        BlockState branch = trunk.setValue(RotatedPillarBlock.AXIS, direction.getAxis());
        BlockPos pos = start;
        for (int i = 0; i < length; i++) {
            pos = pos.relative(direction);
            level.setBlock(pos, branch, BLOCK_FLAGS);
        }
        // The tip's leaf disc is seeded from its own position, so it does not use up the tree's
        // random draws.
        placeLeafDisc(level, pos, 1, leaves, new Random(pos.asLong()));
    }

    /**
     * A cell is filled when its distance is within the radius plus a jitter below 0.45, and only
     * where the block can be replaced. Example: with radius 1 the corners, at about 1.41, need a
     * jitter draw above about 0.92, which is about an 8% chance.
     */
    private static void placeLeafDisc(ServerLevel level, BlockPos center, int radius, BlockState leaves, Random random) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                if (distance <= radius + random.nextDouble() * 0.45
                        && level.getBlockState(center.offset(dx, 0, dz)).canBeReplaced()) {
                    level.setBlock(center.offset(dx, 0, dz), leaves, BLOCK_FLAGS);
                }
            }
        }
    }

    /**
     * Persistent leaves do not decay, even when no log is near them, such as the tips of a tree
     * fern.
     */
    private static BlockState persistent(BlockState state) {
        return state.hasProperty(LeavesBlock.PERSISTENT)
                ? state.setValue(LeavesBlock.PERSISTENT, true)
                : state;
    }

    /**
     * Checks height blocks, starting at base itself.
     */
    private static boolean hasVerticalSpace(ServerLevel level, BlockPos base, int height) {
        for (int y = 0; y < height; y++) {
            if (!level.getBlockState(base.above(y)).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    private static void placeNest(ServerLevel level, BlockPos center, long seed) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX(), center.getZ());
        BlockPos ground = new BlockPos(center.getX(), y - 1, center.getZ());
        Random random = new Random(seed);
        // The whole nest is built at the center's ground height, whatever height its neighbors
        // have.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                double distance = Math.sqrt(dx * dx + dz * dz);
                BlockPos soil = ground.offset(dx, 0, dz);
                // Inside radius 2.3 the ground becomes coarse dirt and any replaceable block above
                // it is cleared; from there out to 4.1, three cells in four get leaves or a moss
                // carpet placed above without a check.
                if (distance <= 2.3) {
                    level.setBlock(soil, Blocks.COARSE_DIRT.defaultBlockState(), BLOCK_FLAGS);
                    if (level.getBlockState(soil.above()).canBeReplaced()) {
                        level.setBlock(soil.above(), Blocks.AIR.defaultBlockState(), BLOCK_FLAGS);
                    }
                } else if (distance <= 4.1 && random.nextFloat() < 0.75F) {
                    BlockState detail = random.nextBoolean()
                            ? Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true)
                            : Blocks.MOSS_CARPET.defaultBlockState();
                    level.setBlock(soil.above(), detail, BLOCK_FLAGS);
                }
            }
        }
        // There is always one egg at the center, and a second at (+1, −1) half the time.
        spawnNestEgg(level, ground.above(), random);
        if (random.nextBoolean()) {
            spawnNestEgg(level, ground.above().offset(1, 0, -1), random);
        }
    }

    private static void spawnNestEgg(ServerLevel level, BlockPos pos, Random random) {
        // If create returns null, no egg is spawned and the nest keeps its blocks.
        VelociraptorEggEntity egg = ModEntities.VELOCIRAPTOR_EGG.get().create(level, EntitySpawnReason.COMMAND);
        if (egg == null) {
            return;
        }
        // The egg is centered on the block with a random yaw, and it is added only if its box
        // collides with nothing.
        egg.absSnapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        egg.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.NATURAL, null);
        if (level.noCollision(egg, egg.getBoundingBox())) {
            level.addFreshEntity(egg);
        }
    }

    private static void placeExpeditionRuin(ServerLevel level, BlockPos center, long seed) {
        Random random = new Random(seed ^ 0x5a91e3L);
        BlockState walls = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Only the ring of an 11 by 9 rectangle gets walls, each column 1 to 4 high.
                if (Math.abs(dx) == 5 || Math.abs(dz) == 4) {
                    int height = 1 + random.nextInt(4);
                    for (int y = 0; y < height; y++) {
                        BlockPos wall = center.offset(dx, y, dz);
                        // The cracked-brick draw happens only for replaceable cells, so the
                        // terrain around the ruin changes the later draws, including the barrel's
                        // item counts.
                        if (level.getBlockState(wall).canBeReplaced()) {
                            BlockState state = random.nextFloat() < 0.25F
                                    ? Blocks.CRACKED_STONE_BRICKS.defaultBlockState()
                                    : walls;
                            level.setBlock(wall, state, BLOCK_FLAGS);
                        }
                    }
                }
            }
        }

        level.setBlock(center.offset(0, 0, 0), Blocks.CAMPFIRE.defaultBlockState(), BLOCK_FLAGS);
        BlockPos barrel = center.offset(2, 0, 1);
        level.setBlock(barrel, Blocks.BARREL.defaultBlockState(), BLOCK_FLAGS);
        // Loot goes in only if the barrel's block entity is a Container; the even slots 0 to 10
        // are filled.
        if (level.getBlockEntity(barrel) instanceof Container container) {
            container.setItem(0, new ItemStack(ModItems.FOSSIL_RECORD_FRAGMENT.get(), 2 + random.nextInt(3)));
            container.setItem(2, new ItemStack(ModItems.RAPTOR_FIELD_JOURNAL.get()));
            container.setItem(4, new ItemStack(ModItems.RAPTOR_NOISEMAKER.get(), 2 + random.nextInt(3)));
            container.setItem(6, new ItemStack(ModItems.FIELD_FLARE.get(), 1 + random.nextInt(2)));
            container.setItem(8, new ItemStack(Items.COMPASS));
            container.setItem(10, new ItemStack(ModItems.SCENT_MASKING_PASTE.get(), 1 + random.nextInt(2)));
            container.setChanged();
        }
        level.setBlock(center.offset(-2, 0, -1), Blocks.CRAFTING_TABLE.defaultBlockState(), BLOCK_FLAGS);
    }

    private static void placeFossilCliff(ServerLevel level, BlockPos base, long seed) {
        Random random = new Random(seed ^ 0xa8b77cL);
        // Makes 35 tries in an 11 by 7 by 5 box around the surface position; only stone, tuff or
        // dirt is replaced, so just blocks in the ground change. About 72% become bone blocks with
        // a random axis, and the rest become calcite.
        for (int i = 0; i < 35; i++) {
            BlockPos pos = base.offset(random.nextInt(11) - 5, random.nextInt(7) - 3, random.nextInt(5) - 2);
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.STONE) || state.is(Blocks.TUFF) || state.is(Blocks.DIRT)) {
                BlockState fossil = random.nextFloat() < 0.72F
                        ? Blocks.BONE_BLOCK.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.values()[random.nextInt(3)])
                        : Blocks.CALCITE.defaultBlockState();
                level.setBlock(pos, fossil, BLOCK_FLAGS);
            }
        }
    }

    /**
     * The same world seed and center always give the same value, which keeps batches run over many
     * ticks or after a reload consistent.
     */
    public static long islandSeed(ServerLevel level, PrehistoricIslandSavedData data) {
        return mix64(level.getSeed() ^ (long) data.centerX() * 0x4f9939f508L ^ (long) data.centerZ() * 132897987541L);
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Returns smoothed value noise in [-1, 1) on a lattice spaced scale apart. Example: x = 60 at
     * scale 48 gives sample 1.25, lattice cell 1 and weight smooth(0.25) ≈ 0.156. Math.floor keeps
     * negative inputs in the right cell: −10 at scale 16 falls in cell −1 with fraction 0.375.
     */
    private static double valueNoise(long seed, int x, int z, double scale) {
        double sampleX = x / scale;
        double sampleZ = z / scale;
        int x0 = (int) Math.floor(sampleX);
        int z0 = (int) Math.floor(sampleZ);
        int x1 = x0 + 1;
        int z1 = z0 + 1;
        double tx = smooth(sampleX - x0);
        double tz = smooth(sampleZ - z0);
        double top = lerp(hashUnit(seed, x0, z0), hashUnit(seed, x1, z0), tx);
        double bottom = lerp(hashUnit(seed, x0, z1), hashUnit(seed, x1, z1), tx);
        return lerp(top, bottom, tz) * 2.0 - 1.0;
    }

    /**
     * Hashes one lattice corner, with both coordinates, into [0, 1).
     */
    private static double hashUnit(long seed, int x, int z) {
        return toUnit(mix64(seed ^ x * 7146057691288625177L ^ z * -7046029254386353131L));
    }

    private static double toUnit(long value) {
        // Keeps the top 53 bits and scales them by 2^-53, which gives an evenly spread double in
        // [0, 1).
        return (value >>> 11) * 0x1.0p-53;
    }

    private static double smooth(double value) {
        // This is 3t² − 2t³, which has zero slope at 0 and 1, so the noise shows no creases at
        // lattice lines.
        return value * value * (3.0 - 2.0 * value);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Alternating xor-shifts and multiplications spread every input bit across the whole output,
     * and the same input always gives the same result.
     */
    public static long mix64(long x) {
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        return x ^ (x >>> 31);
    }
}
