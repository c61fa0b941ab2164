package com.quaranor.enclosure.fossil;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Shared base of the lab machines (fossil analyser, genetic incubator): a block entity block
 * with a {@link #WORKING} state that its block entity switches while a cycle runs.
 */
public abstract class LabMachineBlock extends BaseEntityBlock {

    /** On while the machine is running a cycle; the machines light up with it. */
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    protected LabMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(WORKING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WORKING);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * Writes WORKING only when it differs, so the machines can call this on every work step.
     * UPDATE_CLIENTS sends the change (and its light) without neighbour updates.
     */
    public static void setWorking(Level level, BlockPos pos, BlockState state, boolean working) {
        if (!state.hasProperty(WORKING) || state.getValue(WORKING) == working) {
            return;
        }
        level.setBlock(pos, state.setValue(WORKING, working), Block.UPDATE_CLIENTS);
    }
}
