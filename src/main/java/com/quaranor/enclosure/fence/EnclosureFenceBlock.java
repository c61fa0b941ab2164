/*
 * A containment fence block whose state holds four horizontal connection flags plus water, damage
 * tier, energised flag and wall segment form. The constructor builds selection shapes and wider,
 * taller collision shapes for all sixteen connection combinations. At run time maskOf turns a
 * state's connection flags into a 4-bit index into those arrays. Placement works out every
 * connection, and each later horizontal neighbour update changes only that one side. Vertical
 * updates recompute only the segment form. Placement and removal are reported to EnclosureManager
 * the same way the pylon does it. The static helpers turn segment health into a damage tier and
 * switch the energised flag. On the client, animateTick shows sparks and a hum while the fence is
 * energised.
 */
package com.quaranor.enclosure.fence;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.registry.EnclosureSounds;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A containment fence. It connects on four sides to other barriers and to any
 * non-air neighbour with a sturdy face. Each block carries a visual
 * {@link #DAMAGE} tier, a {@link #SEGMENT} form, and an {@link #ENERGISED}
 * state for grades that need power.
 */
public class EnclosureFenceBlock extends Block implements Barrier, SimpleWaterloggedBlock {
    /**
     * maskOf gives these four sides the bits NORTH=1, EAST=2, SOUTH=4 and WEST=8, and BY_DIRECTION
     * links each one to its Direction.
     */
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** Visual damage tier: 0 = healthy ... 3 = failing. */
    public static final IntegerProperty DAMAGE = IntegerProperty.create("damage", 0, 3);
    /** Energised visual for grades that need power. Other fences keep this off. */
    public static final BooleanProperty ENERGISED = BooleanProperty.create("energised");
    /** The wall segment form of this block, recomputed when its vertical neighbours change. */
    public static final EnumProperty<WallSegment> SEGMENT = EnumProperty.create("segment", WallSegment.class);

    /** A named condition band for segment health, with a display colour. */
    public enum SegmentCondition {
        GOOD("good", 0xFF5FD1A8),
        WORN("worn", 0xFF9BD17A),
        DAMAGED("damaged", 0xFFD1B23F),
        CRITICAL("critical", 0xFFD1743F),
        DESTROYED("destroyed", 0xFFC94F4F);

        /**
         * Joined as "condition." + key through Enclosures.tk to build the translation key used by
         * displayName.
         */
        private final String key;
        private final int colour;

        SegmentCondition(String key, int colour) {
            this.key = key;
            this.colour = colour;
        }

        public int colour() {
            return colour;
        }

        /** A player-facing label, resolved at display time. */
        public Component displayName() {
            return Component.translatable(Enclosures.tk("condition." + key));
        }

        /** The condition band for a 0-100 health percentage. */
        public static SegmentCondition fromPercent(int pct) {
            // The bands are tested from worst to best, for example: 0 or below is DESTROYED, 20 is
            // CRITICAL, 50 is DAMAGED, 99 is WORN, and 100 or above is GOOD.
            if (pct <= 0) {
                return DESTROYED;
            }
            if (pct <= 25) {
                return CRITICAL;
            }
            if (pct <= 50) {
                return DAMAGED;
            }
            if (pct < 100) {
                return WORN;
            }
            return GOOD;
        }
    }

    /**
     * Only the four horizontal directions are keys, so a lookup for UP or DOWN returns null, and
     * updateShape relies on that.
     */
    private static final Map<Direction, BooleanProperty> BY_DIRECTION = new EnumMap<>(Direction.class);

    static {
        BY_DIRECTION.put(Direction.NORTH, NORTH);
        BY_DIRECTION.put(Direction.EAST, EAST);
        BY_DIRECTION.put(Direction.SOUTH, SOUTH);
        BY_DIRECTION.put(Direction.WEST, WEST);
    }

    private final FenceGrade grade;
    /**
     * Both arrays have 16 entries and are indexed by maskOf.
     */
    private final VoxelShape[] shapes;
    private final VoxelShape[] collisionShapes;

    public EnclosureFenceBlock(FenceGrade grade, BlockBehaviour.Properties properties) {
        super(properties);
        this.grade = grade;
        // Selection shapes are 4 pixels wide and one block high; collision shapes are 6 pixels
        // wide and 24 pixels, which is 1.5 blocks, high.
        this.shapes = buildShapes(4.0f, 16.0f);
        this.collisionShapes = buildShapes(6.0f, 24.0f);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(NORTH, false)
                .setValue(EAST, false)
                .setValue(SOUTH, false)
                .setValue(WEST, false)
                .setValue(WATERLOGGED, false)
                .setValue(DAMAGE, 0)
                .setValue(ENERGISED, false)
                .setValue(SEGMENT, WallSegment.SOLO));
    }

    @Override
    public FenceGrade grade() {
        return grade;
    }

    @Override
    protected MapCodec<? extends EnclosureFenceBlock> codec() {
        throw new UnsupportedOperationException("EnclosureFenceBlock is registered in code and has no data-driven form");
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, EAST, SOUTH, WEST, WATERLOGGED, DAMAGE, ENERGISED, SEGMENT);
    }

    // Pre-built collision/selection shapes

    private static VoxelShape[] buildShapes(float width, float height) {
        // Centres the post on the block in 16-pixel units: a width of 4 gives 6 to 10, and a width
        // of 6 gives 5 to 11.
        float min = 8.0f - width / 2.0f;
        float max = 8.0f + width / 2.0f;
        VoxelShape core = Block.box(min, 0.0, min, max, height, max);

        // Each arm runs from the post out to one face: north is towards z=0, south towards z=16,
        // west towards x=0 and east towards x=16.
        VoxelShape nArm = Block.box(min, 0.0, 0.0, max, height, max);
        VoxelShape sArm = Block.box(min, 0.0, min, max, height, 16.0);
        VoxelShape wArm = Block.box(0.0, 0.0, min, max, height, max);
        VoxelShape eArm = Block.box(min, 0.0, min, 16.0, height, max);

        VoxelShape[] result = new VoxelShape[16];
        // The bits here match maskOf, so for example mask 5 (NORTH plus SOUTH) is the post joined
        // to the north and south arms, a straight north-south run.
        for (int mask = 0; mask < 16; mask++) {
            VoxelShape shape = core;
            if ((mask & 1) != 0) {
                shape = Shapes.or(shape, nArm);
            }
            if ((mask & 2) != 0) {
                shape = Shapes.or(shape, eArm);
            }
            if ((mask & 4) != 0) {
                shape = Shapes.or(shape, sArm);
            }
            if ((mask & 8) != 0) {
                shape = Shapes.or(shape, wArm);
            }
            result[mask] = shape;
        }
        return result;
    }

    /**
     * The result is always between 0 and 15, so it is always a valid index into the shape arrays.
     */
    private static int maskOf(BlockState state) {
        int mask = 0;
        if (state.getValue(NORTH)) {
            mask |= 1;
        }
        if (state.getValue(EAST)) {
            mask |= 2;
        }
        if (state.getValue(SOUTH)) {
            mask |= 4;
        }
        if (state.getValue(WEST)) {
            mask |= 8;
        }
        return mask;
    }

    // Selection / collision / culling shapes

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return this.shapes[maskOf(state)];
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Entities collide with the wider, taller shape, while outlines and clicks use the thinner
        // one from getShape.
        return this.collisionShapes[maskOf(state)];
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state) {
        // Culling uses the same thin, one-block-high shape as selection.
        return this.shapes[maskOf(state)];
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state) {
        return !state.getValue(WATERLOGGED);
    }

    // Connection logic

    /**
     * A fence connects to another barrier, or to any non-air neighbour whose
     * facing side is sturdy.
     */
    protected boolean connectsTo(BlockState neighbour, boolean neighbourSturdy, Direction direction) {
        // Any Barrier, including pylons and gates, connects whatever its faces are like, while any
        // other block needs a sturdy facing side and must not be air.
        if (neighbour.getBlock() instanceof Barrier) {
            return true;
        }
        return neighbourSturdy && !neighbour.isAir();
    }

    private BlockState computeConnections(LevelAccessor level, BlockPos pos, BlockState state) {
        BlockState result = state;
        // Goes over all four horizontal sides and overwrites each connection flag, so stale flags
        // in the incoming state do not survive.
        for (Map.Entry<Direction, BooleanProperty> entry : BY_DIRECTION.entrySet()) {
            Direction direction = entry.getKey();
            BlockPos neighbourPos = pos.relative(direction);
            BlockState neighbour = level.getBlockState(neighbourPos);
            // Sturdiness is tested on the neighbour's face that points back at this block, which
            // is the opposite of direction.
            boolean sturdy = neighbour.isFaceSturdy(level, neighbourPos, direction.getOpposite());
            result = result.setValue(entry.getValue(), connectsTo(neighbour, sturdy, direction));
        }
        return result;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        LevelAccessor level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        boolean waterlogged = level.getFluidState(pos).getType() == Fluids.WATER;
        // The water and segment form are set first, then computeConnections fills in the four
        // sides from the current neighbours.
        BlockState state = this.defaultBlockState().setValue(WATERLOGGED, waterlogged).setValue(SEGMENT, WallSegment.at(level, pos));
        return computeConnections(level, pos, state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess scheduledTickAccess, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        LevelAccessor access = (LevelAccessor) level;
        if (state.getValue(WATERLOGGED)) {
            scheduledTickAccess.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(access));
        }
        // A null here means the update came from above or below, so the segment form is recomputed
        // and the connections are kept as they are.
        BooleanProperty property = BY_DIRECTION.get(direction);
        if (property == null) {
            return state.setValue(SEGMENT, WallSegment.at(access, pos));
        }
        // A horizontal update changes only the side it came from, using the neighbour state it was
        // given; the segment form stays the same.
        return state.setValue(property, connectsTo(neighborState, neighborState.isFaceSturdy(access, neighborPos, direction.getOpposite()), direction));
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    // Placed/removed by this block

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Reported only when the previous block was different, so updates to DAMAGE, ENERGISED or
        // a connection flag on an existing fence are not reported again.
        if (level instanceof ServerLevel server && !oldState.is(this)) {
            EnclosureManager.get(server).markBarrierChanged(server, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        EnclosureManager manager = EnclosureManager.get(level);
        // Null when no enclosure owns this position, and then only markBarrierChanged runs.
        var enclosure = manager.enclosureForBarrier(pos);
        if (enclosure != null) {
            enclosure.clearSegment(pos);
        }
        manager.markBarrierChanged(level, pos);
    }

    // Damage + power visualisation

    /** Maps a 0-100 segment health onto the {@link #DAMAGE} tier (0 healthy .. 3 failing). */
    public static int damageStepFor(int percent) {
        // For example, 80 gives 0, 60 gives 1, 40 gives 2, and 25 or any negative value gives 3.
        // Values above 100 also give 0, so any int lands in the 0 to 3 range of DAMAGE.
        if (percent > 75) {
            return 0;
        }
        if (percent > 50) {
            return 1;
        }
        if (percent > 25) {
            return 2;
        }
        return 3;
    }

    /**
     * Sets the DAMAGE tier for the fence at {@code pos} from a 0-100 segment
     * health. Health of 25 or below maps to the worst tier. Returns whether it changed.
     */
    public static boolean applyVisualDamage(ServerLevel level, BlockPos pos, int percent) {
        BlockState state = level.getBlockState(pos);
        // Positions that hold anything other than this fence type are ignored.
        if (!(state.getBlock() instanceof EnclosureFenceBlock)) {
            return false;
        }
        int tier = damageStepFor(percent);
        // The block is only written when the tier actually changes, so repeated calls with similar
        // health cost nothing.
        if (state.getValue(DAMAGE) == tier) {
            return false;
        }
        // Only clients are told of the change; neighbours are not notified.
        level.setBlock(pos, state.setValue(DAMAGE, tier), Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * Sets the {@link #ENERGISED} visual on the fence at {@code pos} for grades
     * that need power. Returns false for other fences or when nothing changed.
     */
    public static boolean applyEnergised(ServerLevel level, BlockPos pos, boolean energised) {
        BlockState state = level.getBlockState(pos);
        // Fences whose grade does not need power always return false and keep ENERGISED off.
        if (!(state.getBlock() instanceof EnclosureFenceBlock fence) || !fence.grade().needsPower()) {
            return false;
        }
        if (state.getValue(ENERGISED) == energised) {
            return false;
        }
        level.setBlock(pos, state.setValue(ENERGISED, energised), Block.UPDATE_CLIENTS);
        return true;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Each display tick of an energised fence has a 1 in 18 chance of a spark, placed in the
        // middle half of the block across and from 0.35 to 0.95 of its height.
        if (state.getValue(ENERGISED) && random.nextInt(18) == 0) {
            double x = pos.getX() + 0.25 + random.nextDouble() * 0.5;
            double y = pos.getY() + 0.35 + random.nextDouble() * 0.6;
            double z = pos.getZ() + 0.25 + random.nextDouble() * 0.5;
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z, 0.0, 0.0, 0.0);
            // occasional quiet hum, rarer than the sparks
            if (random.nextInt(24) == 0) {
                // The hum can only play when a spark also fires, so it comes about once in 18 × 24
                // = 432 ticks, at volume 0.12 and pitch 1.6, with no distance delay.
                level.playLocalSound(x, y, z, EnclosureSounds.ELECTRIC_HUM,
                        SoundSource.BLOCKS, 0.12f, 1.6f, false);
            }
        }
    }
}
