package com.quaranor.enclosure.block;

import com.quaranor.enclosure.core.EnclosureManager;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A security fixture — camera, floodlight, emergency beacon or maintenance station, one class
 * per {@link Kind}. Cameras and beacons register themselves with the enclosure they stand in;
 * beacons light while the enclosure has alerts.
 */
public class SecurityFixtureBlock extends Block {

    /** Whether the fixture glows, at its kind's {@link Kind#litLevel()}. */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The fixture kinds, each with its registry path and the light it gives when lit. */
    public enum Kind {
        CAMERA("security_camera", 3),
        FLOODLIGHT("floodlight", 15),
        /** Unlit until the manager lights it for an alert. */
        BEACON("emergency_beacon", 12),
        MAINTENANCE_STATION("maintenance_station", 6);

        private final String path;
        private final int litLevel;

        Kind(final String path, final int litLevel) {
            this.path = path;
            this.litLevel = litLevel;
        }

        public String path() {
            return this.path;
        }

        public int litLevel() {
            return this.litLevel;
        }
    }

    private final Kind kind;

    public SecurityFixtureBlock(final Kind kind, final BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // Beacons start dark and are switched by applyLit; nothing else switches the other kinds,
        // so they are lit from placement.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(LIT, kind != Kind.BEACON)
                .setValue(FACING, Direction.NORTH));
    }

    public Kind kind() {
        return this.kind;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The fixture faces back toward the placing player.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    /** The infrastructure this kind counts as, or null for the decorative kinds. */
    @Nullable
    public EnclosureManager.InfrastructureKind infrastructure() {
        return switch (this.kind) {
            case CAMERA -> EnclosureManager.InfrastructureKind.CAMERA;
            case BEACON -> EnclosureManager.InfrastructureKind.BEACON;
            default -> null;
        };
    }

    @Override
    public void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        final EnclosureManager.InfrastructureKind infrastructure = this.infrastructure();
        // The !oldState.is(this) check skips re-registration when only LIT or FACING changes.
        if (infrastructure != null && !level.isClientSide() && level instanceof ServerLevel server && !oldState.is(this)) {
            EnclosureManager.get(server).registerInfrastructure(pos, infrastructure);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos, final boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        final EnclosureManager.InfrastructureKind infrastructure = this.infrastructure();
        if (infrastructure != null) {
            EnclosureManager.get(level).unregisterInfrastructure(pos, infrastructure);
        }
    }

    /**
     * Returns true only when a block was written: false for other blocks or an unchanged state.
     * UPDATE_CLIENTS sends the change without neighbour updates.
     */
    public static boolean applyLit(final ServerLevel level, final BlockPos pos, final boolean lit) {
        final BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SecurityFixtureBlock) || state.getValue(LIT) == lit) {
            return false;
        }
        level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_CLIENTS);
        return true;
    }

    @Override
    protected MapCodec<? extends SecurityFixtureBlock> codec() {
        // Code-registered only; any request for a data-driven codec fails loudly.
        throw new UnsupportedOperationException("SecurityFixtureBlock is registered in code and has no data-driven form");
    }
}
