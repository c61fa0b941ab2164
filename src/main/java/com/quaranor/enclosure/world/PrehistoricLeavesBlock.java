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
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A prehistoric tree's leaves. DISTANCE counts the steps to the nearest log (through other
 * leaves); leaves that are not persistent and are cut off from every log decay on a random tick.
 */
public class PrehistoricLeavesBlock extends LeavesBlock {
    /** The DISTANCE value that means no log within reach. */
    private static final int DECAY_DISTANCE = 7;

    public PrehistoricLeavesBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        BlockState updated = super.updateShape(state, level, scheduledTickAccess, pos, direction, neighborPos,
                neighborState, random);
        // The distance is recomputed a tick later rather than here, so a felled tree settles
        // step by step instead of in one deep chain of updates.
        scheduledTickAccess.scheduleTick(pos, this, 1);
        return updated;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState updated = withDistance(state, level, pos);
        // UPDATE_ALL passes a changed distance on to the neighbouring leaves.
        if (updated.getValue(DISTANCE) != state.getValue(DISTANCE)) {
            level.setBlock(pos, updated, Block.UPDATE_ALL);
        }
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Persistent leaves (placed by hand or as structure) never decay.
        if (!state.getValue(PERSISTENT) && state.getValue(DISTANCE) == DECAY_DISTANCE) {
            level.destroyBlock(pos, true);
        }
    }

    /**
     * The state with DISTANCE set from its six neighbours: one more than the nearest neighbour's,
     * where a log counts as 0 and any block without DISTANCE as 7. Capped at 7.
     */
    static BlockState withDistance(BlockState state, BlockGetter level, BlockPos pos) {
        int distance = DECAY_DISTANCE;
        for (Direction direction : Direction.values()) {
            distance = Math.min(distance, distanceAt(level.getBlockState(pos.relative(direction))) + 1);
            if (distance == 1) {
                break;
            }
        }
        return state.setValue(DISTANCE, distance);
    }

    private static int distanceAt(BlockState neighbour) {
        if (neighbour.is(BlockTags.LOGS)) {
            return 0;
        }
        return neighbour.hasProperty(DISTANCE) ? neighbour.getValue(DISTANCE) : DECAY_DISTANCE;
    }

    @Override
    protected MapCodec<? extends PrehistoricLeavesBlock> codec() {
        // Code-registered only; any request for a data-driven codec fails loudly.
        throw new UnsupportedOperationException("PrehistoricLeavesBlock is registered in code and has no data-driven form");
    }
}
