package com.quaranor.enclosure.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A prehistoric sapling. It stays only on dirt-like ground and, now and then on a random tick,
 * grows into its species' tree through {@link TreeShapes}.
 */
public class PrehistoricSaplingBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 12.0, 14.0);
    /** One random tick in this many grows the tree. */
    private static final int GROWTH_CHANCE = 7;

    private final TreeSpecies species;

    public PrehistoricSaplingBlock(TreeSpecies species, BlockBehaviour.Properties properties) {
        super(properties);
        this.species = species;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return isGround(level.getBlockState(pos.below()));
    }

    private static boolean isGround(BlockState ground) {
        return ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT) || ground.is(Blocks.COARSE_DIRT)
                || ground.is(Blocks.PODZOL) || ground.is(Blocks.ROOTED_DIRT) || ground.is(Blocks.MUD)
                || ground.is(Blocks.MOSS_BLOCK);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        // Losing the ground below breaks the sapling.
        if (direction == Direction.DOWN && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, scheduledTickAccess, pos, direction, neighborPos, neighborState, random);
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (random.nextInt(GROWTH_CHANCE) == 0) {
            grow(level, pos, random);
        }
    }

    /**
     * Grows the species' tree with its trunk base on the sapling. Logs and leaves only go where
     * nothing solid stands; the leaves are not persistent, so a felled tree's crown decays.
     */
    private void grow(ServerLevel level, BlockPos origin, RandomSource random) {
        BlockState log = species.log();
        BlockState leaves = species.leaves().setValue(LeavesBlock.PERSISTENT, false);
        TreeShapes.grow(species, new TreeShapes.TreePlacer() {
            @Override
            public void placeTrunk(int x, int y, int z) {
                BlockPos pos = new BlockPos(x, y, z);
                if (canGrowInto(level.getBlockState(pos))) {
                    level.setBlock(pos, log, Block.UPDATE_ALL);
                }
            }

            @Override
            public void placeFoliage(int x, int y, int z) {
                BlockPos pos = new BlockPos(x, y, z);
                // Each leaf starts with the distance its neighbours give it; leaves placed later
                // correct it through their shape updates.
                level.setBlock(pos, PrehistoricLeavesBlock.withDistance(leaves, level, pos), Block.UPDATE_ALL);
            }

            @Override
            public boolean canPlaceFoliage(int x, int y, int z) {
                return canGrowInto(level.getBlockState(new BlockPos(x, y, z)));
            }
        }, random, origin.getX(), origin.getY(), origin.getZ());
    }

    /** Air, plants and other leaves give way to the tree; so does the sapling itself. */
    private static boolean canGrowInto(BlockState state) {
        return state.isAir() || state.canBeReplaced() || state.is(BlockTags.LEAVES)
                || state.getBlock() instanceof PrehistoricSaplingBlock;
    }

    @Override
    protected MapCodec<? extends PrehistoricSaplingBlock> codec() {
        // Code-registered only; any request for a data-driven codec fails loudly.
        throw new UnsupportedOperationException("PrehistoricSaplingBlock is registered in code and has no data-driven form");
    }
}
