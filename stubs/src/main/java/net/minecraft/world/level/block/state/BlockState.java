// Stand-in for Minecraft's block state: one canonical instance per property combination of a block.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.StringJoiner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.TagMembers;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private static final double EPSILON = 1.0E-7;
    private final Block owner;
    private final StateDefinition<Block, BlockState> definition;
    private final int index;
    private final int globalId;
    private final int lightEmission;
    private Boolean solidRender;
    private Boolean blocksMotion;

    public BlockState(Block owner, StateDefinition<Block, BlockState> definition, int index) {
        this.owner = owner;
        this.definition = definition;
        this.index = index;
        synchronized (BlockBehaviour.STATE_IDS) {
            this.globalId = BlockBehaviour.STATE_IDS.size();
            BlockBehaviour.STATE_IDS.add(this);
        }
        this.lightEmission = owner.properties.lightEmission.applyAsInt(this);
    }

    /** Stand-in: this state's index in the global state id table. */
    public int globalId() {
        return globalId;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        // Membership is read from TagMembers on first use, not from tags bound by the game's data
        // loading.
        return TagMembers.contains(tag, BuiltInRegistries.BLOCK.getKey(owner));
    }

    public Collection<Property<?>> getProperties() {
        return definition.getProperties();
    }

    public boolean hasProperty(Property<?> property) {
        return definition.slot(property) >= 0;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int slot = definition.slot(property);
        if (slot < 0) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return definition.value(index, slot);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int slot = definition.slot(property);
        if (slot < 0) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        return definition.with(index, slot, value);
    }

    public boolean isAir() {
        return owner.properties.isAir;
    }

    public boolean canBeReplaced() {
        return owner.properties.replaceable;
    }

    public int getLightEmission() {
        return lightEmission;
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public boolean isRandomlyTicking() {
        return owner.isRandomlyTicking(this);
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getOcclusionShape() {
        return owner.properties.canOcclude ? owner.getOcclusionShape(this) : net.minecraft.world.phys.shapes.Shapes.empty();
    }

    public boolean propagatesSkylightDown() {
        return owner.propagatesSkylightDown(this);
    }

    /** Whether the block is an opaque full cube. */
    public boolean isSolidRender() {
        if (solidRender == null) solidRender = isFullBlock(getOcclusionShape());
        return solidRender;
    }

    /** Whether entities are stopped by this state (it has a non-empty collision shape). */
    public boolean blocksMotion() {
        // The collision shape is taken with a null level, where the game uses an empty block
        // getter.
        if (blocksMotion == null) blocksMotion = !getCollisionShape(null, BlockPos.ZERO).isEmpty();
        return blocksMotion;
    }

    /** Whether the face on {@code direction} is fully covered by the block's collision shape. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
        // A single collision box must cover the face here, while the game compares the union of
        // the block's support shape against the full face.
        for (AABB box : getCollisionShape(level, pos).toAabbs()) {
            if (coversFace(box, direction)) return true;
        }
        return false;
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) {
        return owner.properties.isValidSpawn.test(this, level, pos, type);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    // Entry points for the level: each runs the block's hook.

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    public BlockState updateShape(LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
                                  BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return owner.updateShape(this, level, ticks, pos, direction, neighborPos, neighborState, random);
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.randomTick(this, level, pos, random);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    static boolean isFullBlock(VoxelShape shape) {
        // One box must span the whole unit cube here, while the game tests whether the union of
        // boxes equals the full cube, so a cube built from several boxes counts there but not
        // here.
        for (AABB box : shape.toAabbs()) {
            if (box.minX <= EPSILON && box.minY <= EPSILON && box.minZ <= EPSILON
                    && box.maxX >= 1 - EPSILON && box.maxY >= 1 - EPSILON && box.maxZ >= 1 - EPSILON) return true;
        }
        return false;
    }

    private static boolean coversFace(AABB box, Direction direction) {
        boolean x = box.minX <= EPSILON && box.maxX >= 1 - EPSILON;
        boolean y = box.minY <= EPSILON && box.maxY >= 1 - EPSILON;
        boolean z = box.minZ <= EPSILON && box.maxZ >= 1 - EPSILON;
        return switch (direction) {
            case UP -> box.maxY >= 1 - EPSILON && x && z;
            case DOWN -> box.minY <= EPSILON && x && z;
            case NORTH -> box.minZ <= EPSILON && x && y;
            case SOUTH -> box.maxZ >= 1 - EPSILON && x && y;
            case WEST -> box.minX <= EPSILON && y && z;
            case EAST -> box.maxX >= 1 - EPSILON && y && z;
        };
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(owner.toString());
        if (!definition.getProperties().isEmpty()) {
            StringJoiner values = new StringJoiner(",", "[", "]");
            for (Property<?> property : definition.getProperties()) values.add(property.getName() + "=" + nameOf(property));
            out.append(values);
        }
        return out.toString();
    }

    private <T extends Comparable<T>> String nameOf(Property<T> property) {
        return property.getName(getValue(property));
    }
}
