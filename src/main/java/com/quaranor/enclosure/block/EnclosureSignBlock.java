/*
 * Wall-plate signs. Each instance carries one Kind, and each Kind is registered as its own block.
 * FACING is set toward the placing player, and getShape picks a one-pixel plate on the opposite
 * side. rotate and mirror change only FACING, so the plate follows the new facing.
 */
package com.quaranor.enclosure.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A decorative enclosure sign — one class, one block per {@link Kind}. The plate sits on the
 * side opposite {@link #FACING} and reads toward it.
 */
public class EnclosureSignBlock extends Block {

    /**
     * Horizontal only, so getShape's switch meets just these four values, and its default stands
     * for NORTH.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** One-pixel plates, each against the side the sign faces away from. */
    private static final VoxelShape NORTH_SHAPE = Block.box(1.0, 2.0, 15.0, 15.0, 14.0, 16.0);
    /**
     * Each plate is 14 pixels wide and 12 pixels tall. SOUTH sits at z 0 to 1, the north edge,
     * which is opposite its facing.
     */
    private static final VoxelShape SOUTH_SHAPE = Block.box(1.0, 2.0, 0.0, 15.0, 14.0, 1.0);
    private static final VoxelShape WEST_SHAPE = Block.box(15.0, 2.0, 1.0, 16.0, 14.0, 15.0);
    private static final VoxelShape EAST_SHAPE = Block.box(0.0, 2.0, 1.0, 1.0, 14.0, 15.0);

    /** The sign kinds; each path is the block's registry path. */
    public enum Kind {
        /**
         * Each constant names the registry path of its own block, so adding a Kind means
         * registering another block.
         */
        DANGER("danger_sign"),
        RESTRICTED("restricted_sign"),
        TIER("tier_sign"),
        VIEWING("viewing_sign"),
        ELECTRIFIED("electrified_sign"),
        FEEDING("feeding_sign");

        private final String path;

        Kind(final String path) {
            this.path = path;
        }

        public String path() {
            return this.path;
        }
    }

    /**
     * Set once per block; for all placed copies of one sign, kind() returns the same value.
     */
    private final Kind kind;

    public EnclosureSignBlock(final Kind kind, final BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // NORTH is only the default; getStateForPlacement sets FACING on every placement.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public Kind kind() {
        return this.kind;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // FACING is the only property, so each sign block has exactly four states.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The sign reads toward the placing player.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // The shape comes from FACING alone, so the same lookup also serves rotated or mirrored
        // states.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            case EAST -> EAST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        // Since getShape derives the plate from FACING, rotating FACING moves the plate with it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        // A mirror flips FACING and the plate follows it through getShape.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }

    @Override
    protected MapCodec<? extends EnclosureSignBlock> codec() {
        // Code-registered only; any request for a data-driven codec fails loudly.
        throw new UnsupportedOperationException("EnclosureSignBlock is registered in code and has no data-driven form");
    }
}
