/*
 * Controller block that links its position to an enclosure and opens that enclosure's terminal
 * when used. Its state holds FACING, set toward the placing player and kept in step by rotate and
 * mirror, and ALERT, which the block entity's server tick switches. The server ticker hands each
 * tick to EnclosureControllerBlockEntity.serverTick. A right-click on the server binds or rebinds,
 * refreshes the habitat, then sends a snapshot anchored at this position. Removing the block
 * unbinds the position from the EnclosureManager.
 */
package com.quaranor.enclosure.block;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.net.EnclosureNetwork;
import com.quaranor.enclosure.net.EnclosureSnapshot;
import com.quaranor.enclosure.registry.EnclosureBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The enclosure controller. Its block entity binds it to the enclosure it stands in and
 * drives {@link #ALERT} and the alarm; right-clicking it opens the enclosure terminal.
 */
public class EnclosureControllerBlock extends BaseEntityBlock {

    /**
     * Reuses the vanilla horizontal facing property, so FACING only takes NORTH, SOUTH, EAST or
     * WEST.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** On while the bound enclosure has a CRITICAL alert. */
    public static final BooleanProperty ALERT = BooleanProperty.create("alert");

    public EnclosureControllerBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // ALERT starts off, so a new controller shows no alarm until its block entity turns it on;
        // getStateForPlacement replaces the NORTH facing.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ALERT, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be added here, or the setValue calls in the constructor and in
        // getStateForPlacement throw, because the state definition would not contain them.
        builder.add(FACING, ALERT);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The panel faces back toward the placing player.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        // Only FACING turns, for example NORTH becomes EAST under CLOCKWISE_90; ALERT is carried
        // over unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        // A mirror flips FACING across its axis; ALERT is carried over unchanged.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        // MODEL draws the block from its state's model, so FACING and ALERT can each pick a
        // variant.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        // Each placed controller gets its own block entity; that entity holds the binding that
        // resolveOrRebind reads.
        return new EnclosureControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
                                                                   final BlockState state,
                                                                   final BlockEntityType<T> type) {
        // Binding, the alert state and the alarm are all server work; clients see ALERT through
        // the block state.
        if (level.isClientSide()) {
            // With no ticker on the client, binding and alarm logic never run there.
            return null;
        }
        // createTickerHelper returns the ticker only when the requested type is CONTROLLER, and
        // null otherwise, so the lambda always receives a controller entity.
        return createTickerHelper(type, EnclosureBlockEntities.CONTROLLER,
                (tickLevel, tickPos, tickState, blockEntity) ->
                        EnclosureControllerBlockEntity.serverTick(tickLevel, tickPos, tickState, blockEntity));
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)
                || !(level.getBlockEntity(pos) instanceof EnclosureControllerBlockEntity controller)) {
            // Every path returns SUCCESS, so a click counts as handled even when nothing is sent,
            // as on the client or when no controller entity is found.
            return InteractionResult.SUCCESS;
        }
        final ServerLevel server = (ServerLevel) level;
        // Binds on the spot, so a freshly placed controller answers before its first poll.
        final EnclosureData data = controller.resolveOrRebind(server);
        // With no enclosure found, the player gets a message and no terminal opens.
        if (data == null) {
            serverPlayer.sendSystemMessage(Component.translatable(Enclosures.tk("tablet.no_enclosure")));
            return InteractionResult.SUCCESS;
        }
        // Runs before EnclosureSnapshot.of, so whatever it refreshes is included in the snapshot
        // sent below.
        EnclosureManager.get(server).refreshHabitatNow(server, data);
        // The terminal is anchored at the controller, so its refresh requests resolve through
        // enclosureForController.
        EnclosureNetwork.sendTerminal(serverPlayer, EnclosureSnapshot.of(data), pos);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos, final boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Runs after the neighbour handling, so the manager keeps no binding for a position that
        // no longer holds a controller.
        EnclosureManager.get(level).unbindController(pos);
    }

    @Override
    protected MapCodec<? extends EnclosureControllerBlock> codec() {
        // Code-registered only; any request for a data-driven codec fails loudly.
        throw new UnsupportedOperationException("EnclosureControllerBlock is registered in code and has no data-driven form");
    }
}
