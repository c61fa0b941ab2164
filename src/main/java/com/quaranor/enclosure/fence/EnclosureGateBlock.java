/*
 * Gate block built on the fence block: a player's click flips OPEN on the clicked block and on
 * every face-connected block of this same block instance. The connected set comes from a
 * breadth-first search capped at 256 positions that skips unloaded chunks. The search, the block
 * changes and the enclosure update all run on the server. setPanelOpen first rewrites the block
 * states, then copies the flag into the gate records of the enclosure found at the clicked
 * position, then tells the manager the barrier changed. While a block is open it has no collision,
 * so entities walk through it.
 */
package com.quaranor.enclosure.fence;

import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.registry.EnclosureSounds;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A gate panel — a short barrier run that opens as a unit. Placing one block is
 * enough: when toggled, every connected block of the same gate type swings with
 * it (capped, so a mis-interaction can't wire up a whole fence line).
 */
public class EnclosureGateBlock extends EnclosureFenceBlock implements Barrier.Gate {
    /**
     * Placement sets this to the opposite of the placer's horizontal direction, and the
     * constructor sets NORTH as the default.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /**
     * Caps both the collected panel list and the set of visited positions, so one click can never
     * touch more than 256 blocks.
     */
    private static final int MAX_LINKED_PANELS = 256;

    /**
     * Reported through gateSize(); GateSize.admits decides whether a creature fits through the
     * opening.
     */
    private final FenceGrade.GateSize size;

    public EnclosureGateBlock(FenceGrade grade, FenceGrade.GateSize size, BlockBehaviour.Properties properties) {
        super(grade, properties);
        this.size = size;
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(OPEN, false));
    }

    @Override
    public FenceGrade.GateSize gateSize() {
        return size;
    }

    @Override
    public boolean isOpen(BlockState state) {
        // Checking hasProperty first makes a state without OPEN read as closed instead of
        // throwing.
        return state.hasProperty(OPEN) && state.getValue(OPEN);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, OPEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // A null from the fence placement means placement was refused, so it is passed on
        // unchanged.
        if (state == null) {
            return null;
        }
        // The gate faces the placer: placing while looking north gives a gate facing south.
        return state.setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(OPEN, false);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An open gate gets an empty collision shape; a closed one keeps the fence's collision.
        return isOpen(state) ? Shapes.empty() : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state) {
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The target comes from the clicked block alone. In a panel that mixes open and closed
        // blocks, every block is set to the opposite of the clicked one.
        boolean opening = !isOpen(state);
        if (!level.isClientSide()) {
            // The cast works because a non-client Level here is a ServerLevel; the world only
            // changes on the server.
            setPanelOpen((ServerLevel) level, pos, opening);
        }
        // Passing the player plays the sound locally on the client and, on the server, to everyone
        // except that player, so each player hears it once.
        level.playSound(player, pos, opening ? EnclosureSounds.GATE_OPEN : EnclosureSounds.GATE_CLOSE,
                SoundSource.BLOCKS, 0.8f, 1.0f);
        return InteractionResult.SUCCESS;
    }

    /** Swing every connected block of this gate type the same way. */
    public void setPanelOpen(ServerLevel level, BlockPos from, boolean open) {
        List<BlockPos> panels = collectPanel(level, from);
        for (BlockPos panel : panels) {
            BlockState state = level.getBlockState(panel);
            // Blocks already in the target state are skipped to avoid redundant updates. The block
            // check drops positions that changed after collection.
            if (state.getBlock() == this && state.getValue(OPEN) != open) {
                // UPDATE_ALL notifies neighbours and sends the new state to clients.
                level.setBlock(panel, state.setValue(OPEN, open), Block.UPDATE_ALL);
            }
        }
        // Mirror the open state onto the enclosure's gate records.
        EnclosureManager manager = EnclosureManager.get(level);
        // The enclosure is looked up by the clicked position only; panel blocks with no gate
        // record in it are left alone.
        EnclosureData data = manager.enclosureForBarrier(from);
        if (data != null) {
            for (BlockPos panel : panels) {
                EnclosureData.GateState state = data.gates().get(panel);
                if (state != null) {
                    state.open = open;
                }
            }
            // The manager is marked dirty only when an enclosure matched.
            manager.setDirty();
        }
        // Runs even when no enclosure owns the position.
        manager.markBarrierChanged(level, from);
    }

    /** Connected panel members (BFS, face-adjacent, capped, chunk-safe). */
    private List<BlockPos> collectPanel(Level level, BlockPos from) {
        List<BlockPos> panel = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> frontier = new ArrayDeque<>();
        // Positions are stored as immutable copies because they go into a hash set and a queue.
        frontier.add(from.immutable());
        seen.add(from.immutable());
        while (!frontier.isEmpty() && panel.size() < MAX_LINKED_PANELS) {
            BlockPos pos = frontier.poll();
            // Rechecks the block when it is taken from the queue. A start position holding another
            // block therefore yields an empty list.
            if (level.getBlockState(pos).getBlock() != this) {
                continue;
            }
            panel.add(pos);
            // All six faces are searched, so stacked blocks join too: a 3-wide, 4-tall gate yields
            // 12 positions.
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = pos.relative(direction).immutable();
                // Once 256 positions have been seen, further neighbours are ignored. Already-seen
                // positions are never queued twice.
                if (seen.size() >= MAX_LINKED_PANELS || !seen.add(neighbor)) {
                    continue;
                }
                // isLoaded keeps the search out of unloaded chunks; only matching blocks are
                // queued.
                if (level.isLoaded(neighbor) && level.getBlockState(neighbor).getBlock() == this) {
                    frontier.add(neighbor);
                }
            }
        }
        return panel;
    }

    @Override
    protected MapCodec<? extends EnclosureGateBlock> codec() {
        // Always throws; the block is only created in code.
        throw new UnsupportedOperationException("EnclosureGateBlock is registered in code and has no data-driven form");
    }
}
