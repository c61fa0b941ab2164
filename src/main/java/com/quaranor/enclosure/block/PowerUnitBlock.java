/*
 * Block for both main power units and backup generators, told apart by a final flag set at
 * construction. Its PowerUnitBlockEntity reads that flag through the block of its state. Only the
 * server ticks, and the ticker passes each tick to PowerUnitBlockEntity.serverTick, which writes
 * LIT when it changes. When the block is placed on a server it registers its position as POWER
 * infrastructure with the EnclosureManager, and on removal it unregisters that position.
 */
package com.quaranor.enclosure.block;

import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.registry.EnclosureBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A power unit — the main unit or the backup generator, one class with a flag. It registers
 * itself as the enclosure's power infrastructure; the block entity is the {@link PowerSource}.
 */
public class PowerUnitBlock extends BaseEntityBlock {

    /** On while the unit supplies power. */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /**
     * Set once in the constructor; main units and backups are separate block instances that share
     * this class.
     */
    private final boolean backup;

    public PowerUnitBlock(final boolean backup, final BlockBehaviour.Properties properties) {
        super(properties);
        this.backup = backup;
        // LIT starts off. A main unit always supplies power, so its first server tick turns LIT
        // on; a backup stays dark until it is engaged.
        this.registerDefaultState(this.stateDefinition.any().setValue(LIT, false));
    }

    /**
     * PowerUnitBlockEntity calls this from its constructor to fix its own backup flag.
     */
    public boolean isBackup() {
        return this.backup;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // LIT must be added here, or the setValue call in the constructor and the tick's state
        // writes throw.
        builder.add(LIT);
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        // MODEL draws the block from its state's model, so LIT can select a lit or unlit variant.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // The new block entity reads the backup flag from this block through the state given here.
        return new PowerUnitBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
                                                                   final BlockState state,
                                                                   final BlockEntityType<T> type) {
        // Only the server ticks; clients see LIT through the block state.
        if (level.isClientSide()) {
            // With no ticker on the client, LIT is only ever written on the server.
            return null;
        }
        // createTickerHelper returns null unless the requested type is POWER_UNIT, so serverTick
        // always receives a PowerUnitBlockEntity.
        return createTickerHelper(type, EnclosureBlockEntities.POWER_UNIT,
                (tickLevel, tickPos, tickState, blockEntity) ->
                        PowerUnitBlockEntity.serverTick(tickLevel, tickPos, tickState, blockEntity));
    }

    @Override
    public void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
        // The base placement logic runs first, and registration follows it.
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The !oldState.is(this) check skips re-registration when only LIT changes.
        if (!level.isClientSide() && level instanceof ServerLevel server && !oldState.is(this)) {
            // Entries are keyed by position, the same key that unregisterInfrastructure removes on
            // removal.
            EnclosureManager.get(server).registerInfrastructure(pos, EnclosureManager.InfrastructureKind.POWER);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos, final boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Runs after the neighbour handling, so the manager holds no POWER entry for a position
        // the unit has left.
        EnclosureManager.get(level).unregisterInfrastructure(pos, EnclosureManager.InfrastructureKind.POWER);
    }

    @Override
    protected MapCodec<? extends PowerUnitBlock> codec() {
        // Code-registered only; any request for a data-driven codec fails loudly.
        throw new UnsupportedOperationException("PowerUnitBlock is registered in code and has no data-driven form");
    }
}
