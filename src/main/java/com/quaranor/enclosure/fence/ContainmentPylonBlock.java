/*
 * A pylon barrier block that keeps three pieces of state: whether it holds water, whether it shows
 * as energised, and which wall segment form it takes. Placement reads the water and segment form
 * from the level, and later vertical neighbour changes recompute the segment form. Placing a new
 * pylon on the server reports the position to EnclosureManager with markBarrierChanged. Removal
 * first clears any enclosure segment at the position, then reports the change the same way. Other
 * code calls the static applyEnergised with a position to switch the energised flag.
 */
package com.quaranor.enclosure.fence;

import com.quaranor.enclosure.core.EnclosureManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A pylon barrier that takes part in wall segments and can show an energised
 * state for grades that need power.
 */
public class ContainmentPylonBlock extends Block implements Barrier, SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /** Energised state for grades that need power. Other pylons keep this off. */
    public static final BooleanProperty ENERGISED = BooleanProperty.create("energised");
    public static final EnumProperty<WallSegment> SEGMENT = EnumProperty.create("segment", WallSegment.class);

    /**
     * Fixed for the block instance, so every state of this block shares one grade.
     */
    private final FenceGrade grade;

    public ContainmentPylonBlock(FenceGrade grade, BlockBehaviour.Properties properties) {
        super(properties);
        this.grade = grade;
        // Default state is dry, unpowered and SOLO, and getStateForPlacement overrides the water
        // and segment values.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(WATERLOGGED, false)
                .setValue(ENERGISED, false)
                .setValue(SEGMENT, WallSegment.SOLO));
    }

    @Override
    public FenceGrade grade() {
        return grade;
    }

    @Override
    protected MapCodec<? extends ContainmentPylonBlock> codec() {
        // Anything that asks this block for its codec gets an exception, so the block can only be
        // built in code through its constructor.
        throw new UnsupportedOperationException("ContainmentPylonBlock is registered in code and has no data-driven form");
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be added here, or the setValue calls elsewhere in this class
        // fail for an unknown property.
        builder.add(WATERLOGGED, ENERGISED, SEGMENT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        LevelAccessor level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Fluids.WATER is the still source fluid, so only a water source block at the spot makes
        // the pylon waterlogged, and flowing water does not.
        return this.defaultBlockState()
                .setValue(WATERLOGGED, level.getFluidState(pos).getType() == Fluids.WATER)
                .setValue(SEGMENT, WallSegment.at(level, pos));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // The cast is needed because WallSegment.at and getTickDelay are called here with a
        // LevelAccessor, not a LevelReader.
        LevelAccessor access = (LevelAccessor) level;
        if (state.getValue(WATERLOGGED)) {
            // The usual waterlogged step: a water tick is scheduled on every neighbour update so
            // nearby water keeps flowing.
            scheduledTickAccess.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(access));
        }
        // Only an update from above or below recomputes the segment form, and horizontal neighbour
        // changes return the state unchanged.
        if (direction.getAxis().isVertical()) {
            return state.setValue(SEGMENT, WallSegment.at(access, pos));
        }
        return state;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // A waterlogged pylon reports a still, non-falling water source as its fluid.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state) {
        // Skylight passes straight down only while the pylon is dry.
        return !state.getValue(WATERLOGGED);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The check runs only on the server, and only when the previous block was something else,
        // so changing a pylon's own properties, such as ENERGISED, does not report it again.
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            EnclosureManager.get(server).markBarrierChanged(server, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        EnclosureManager manager = EnclosureManager.get(level);
        // Null when no enclosure claims this position, and then only the change is reported.
        var enclosure = manager.enclosureForBarrier(pos);
        if (enclosure != null) {
            enclosure.clearSegment(pos);
        }
        manager.markBarrierChanged(level, pos);
    }

    /**
     * Returns true only when a new state was actually written.
     */
    public static boolean applyEnergised(ServerLevel level, BlockPos pos, boolean energised) {
        BlockState state = level.getBlockState(pos);
        // Pylons whose grade does not need power, and any other block, are left untouched.
        if (!(state.getBlock() instanceof ContainmentPylonBlock pylon) || !pylon.grade().needsPower()) {
            return false;
        }
        // Skips the write when the flag already matches, which avoids a useless client update.
        if (state.getValue(ENERGISED) == energised) {
            return false;
        }
        // UPDATE_CLIENTS sends the new state to clients, and the neighbour-notify flag is not part
        // of it.
        level.setBlock(pos, state.setValue(ENERGISED, energised), Block.UPDATE_CLIENTS);
        return true;
    }
}
