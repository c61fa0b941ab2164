/*
 * Runs one block class for four feeder kinds. Each kind fixes which diet classes it serves, how
 * much food it holds and what each item is worth. Right-clicking reports the stored level, rejects
 * food the kind does not take, or adds the item's value to the FeederBlockEntity. The server
 * ticker then pushes the matching FILL step into the block state. Placement and removal register
 * and unregister the position as FEEDER infrastructure with the EnclosureManager.
 */
package com.quaranor.enclosure.block;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.registry.EnclosureBlockEntities;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The feeder block — one class, four kinds. Each kind carries a diet-class acceptance
 * and a food capacity ({@link FeederKind}). The block's state is cosmetic (how full it
 * looks) and mirrors the BE's {@link FoodStore#foodLevel food} level quantised to
 * {@code 0..3}; the BE is the source of truth.
 *
 * <p>Filling it: right-click with food the kind accepts. Wrong food is rejected with a
 * message rather than silently swallowed.</p>
 */
public class FeederBlock extends BaseEntityBlock {

    /**
     * Written only by FeederBlockEntity.serverTick from the entity's visual step; the food count
     * itself lives in the block entity.
     */
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, 3);

    /** Shallow trough, ten pixels high. */
    private static final VoxelShape SHAPE = Block.box(1.0, 0.0, 1.0, 15.0, 10.0, 15.0);

    /** The four feeder kinds — one block, parameterised. */
    public enum FeederKind {
        /**
         * The path becomes part of the translation key in displayName, the capacity is the ceiling
         * addFood clamps to, and the diet is matched in feeds.
         */
        HERBIVORE("herbivore_feeder", 64, SpeciesProfile.Diet.HERBIVORE),
        CARNIVORE("carnivore_feeder", 64, SpeciesProfile.Diet.CARNIVORE),
        CARCASS("large_carcass_feeder", 256, SpeciesProfile.Diet.CARNIVORE), // a big carnivore feeder
        AQUATIC("aquatic_feeder", 96, SpeciesProfile.Diet.PISCIVORE);

        private final String path;
        private final int capacity;
        private final SpeciesProfile.Diet diet;

        FeederKind(final String path, final int capacity, final SpeciesProfile.Diet diet) {
            this.path = path;
            this.capacity = capacity;
            this.diet = diet;
        }

        public String path() {
            return this.path;
        }

        public int capacity() {
            return this.capacity;
        }

        public SpeciesProfile.Diet diet() {
            return this.diet;
        }

        /** A human-facing name for the feeder. */
        public Component displayName() {
            return Component.translatable(Enclosures.tk("feeder." + this.path));
        }

        /** Whether this feeder accepts food for the given diet class. */
        public boolean feeds(final SpeciesProfile.Diet dietClass) {
            // Acceptance order: omnivores take anything, then an exact diet match, then piscivores
            // at carnivore feeders. For example CARCASS.feeds(PISCIVORE) is true through the last
            // rule, while HERBIVORE.feeds(CARNIVORE) is false.
            if (dietClass == SpeciesProfile.Diet.OMNIVORE) {
                return true; // an omnivore eats any feeder
            }
            if (this.diet == dietClass) {
                return true;
            }
            return dietClass == SpeciesProfile.Diet.PISCIVORE
                    && this.diet == SpeciesProfile.Diet.CARNIVORE;
        }

        /**
         * The food value of the item in hand for this feeder, or {@code 0} if this
         * feeder does not accept it. Richer foods return a larger value.
         */
        public int foodValueOf(final ItemStack stack) {
            // CARNIVORE and CARCASS share one value table, so they differ only in capacity (64
            // against 256).
            return switch (this) {
                case HERBIVORE -> herbivoreValue(stack);
                case CARNIVORE, CARCASS -> carnivoreValue(stack);
                case AQUATIC -> aquaticValue(stack);
            };
        }

        private static int herbivoreValue(final ItemStack stack) {
            // A hay block is worth 9, crops and fruit 2, foliage 1; anything else is 0, which the
            // use handler treats as wrong food.
            if (stack.is(Items.HAY_BLOCK)) {
                return 9;
            }
            if (stack.is(Items.WHEAT) || stack.is(Items.CARROT) || stack.is(Items.POTATO)
                    || stack.is(Items.BEETROOT) || stack.is(Items.APPLE) || stack.is(Items.MELON_SLICE)
                    || stack.is(Items.SWEET_BERRIES)) {
                return 2;
            }
            if (stack.is(Items.OAK_LEAVES) || stack.is(Items.FERN) || stack.is(Items.TALL_GRASS)
                    || stack.is(Items.SHORT_GRASS)) {
                return 1;
            }
            return 0;
        }

        private static int carnivoreValue(final ItemStack stack) {
            // Raw red meats score 4, raw chicken or rabbit 3, rotten flesh 1, cooked beef or
            // porkchop 3; every other item, including other cooked meats, scores 0.
            if (stack.is(Items.BEEF) || stack.is(Items.PORKCHOP) || stack.is(Items.MUTTON)) {
                return 4;
            }
            if (stack.is(Items.CHICKEN) || stack.is(Items.RABBIT)) {
                return 3;
            }
            if (stack.is(Items.ROTTEN_FLESH)) {
                return 1;
            }
            if (stack.is(Items.COOKED_BEEF) || stack.is(Items.COOKED_PORKCHOP)) {
                return 3;
            }
            return 0;
        }

        private static int aquaticValue(final ItemStack stack) {
            // Cod and salmon score 3, tropical fish 2, pufferfish 1.
            if (stack.is(Items.COD) || stack.is(Items.SALMON)) {
                return 3;
            }
            if (stack.is(Items.TROPICAL_FISH)) {
                return 2;
            }
            if (stack.is(Items.PUFFERFISH)) {
                return 1;
            }
            return 0;
        }
    }

    private final FeederKind kind;

    public FeederBlock(final FeederKind kind, final BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // New feeders start at the empty fill step, matching a block entity with no food.
        this.registerDefaultState(this.stateDefinition.any().setValue(FILL, 0));
    }

    public FeederKind kind() {
        return this.kind;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILL);
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        // MODEL makes the block's baked model draw alongside its block entity.
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new FeederBlockEntity(pos, state, this.kind);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level,
                                                                   final BlockState state,
                                                                   final BlockEntityType<T> type) {
        // Only the server ticks, so FILL changes and their client updates come from one side.
        if (level.isClientSide()) {
            return null;
        }
        // The ticker is returned only when the requested type is the FEEDER block entity type.
        return createTickerHelper(type, EnclosureBlockEntities.FEEDER,
                (tickLevel, tickPos, tickState, blockEntity) ->
                        FeederBlockEntity.serverTick(tickLevel, tickPos, tickState, blockEntity));
    }

    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
                                          final Level level, final BlockPos pos,
                                          final Player player, final InteractionHand hand,
                                          final BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof FeederBlockEntity feeder)) {
            return InteractionResult.PASS;
        }
        // The hand's stack is read from the player rather than from the stack argument, and the
        // same reference is shrunk below.
        final ItemStack held = player.getItemInHand(hand);
        // Empty hand: the server sends a status line built from the current level, the capacity
        // and the kind's name; nothing changes.
        if (held.isEmpty()) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.translatable(Enclosures.tk("feeder.status"),
                        feeder.foodLevel(), feeder.foodCapacity(), this.kind.displayName()));
            }
            return InteractionResult.SUCCESS;
        }
        // A value of 0 means this kind does not take the item; the interaction is still consumed
        // so the player sees the wrong-food message.
        final int value = this.kind.foodValueOf(held);
        if (value <= 0) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.translatable(Enclosures.tk("feeder.wrong_food"),
                        this.kind.displayName()));
            }
            return InteractionResult.SUCCESS; // consumed the interaction — wrong food is rejected, not silent
        }
        // A full feeder answers SUCCESS with no message, and the item is kept.
        if (feeder.foodLevel() >= feeder.foodCapacity()) {
            return InteractionResult.SUCCESS;
        }
        if (!level.isClientSide()) {
            // addFood clamps to capacity, so a top-up can lose value: a herbivore feeder at 60 of
            // 64 given hay (9) ends at 64 and the hay is still used up.
            feeder.addFood(value);
            // Creative players (instabuild) add food without losing the item.
            if (!player.getAbilities().instabuild) {
                held.shrink(1);
            }
            level.playSound(null, pos, SoundEvents.COMPOSTER_FILL, SoundSource.BLOCKS, 0.7F, 1.1F);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // The guard against the old state being this block matters here because FILL changes
        // replace the state at this position; without it each fill step would register the feeder
        // again.
        if (!level.isClientSide() && level instanceof ServerLevel server && !oldState.is(this)) {
            EnclosureManager.get(server).registerInfrastructure(pos, EnclosureManager.InfrastructureKind.FEEDER);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos, final boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Unregistering uses the same position and kind as registration, so the two calls pair up.
        EnclosureManager.get(level).unregisterInfrastructure(pos, EnclosureManager.InfrastructureKind.FEEDER);
    }

    @Override
    protected MapCodec<? extends FeederBlock> codec() {
        // The block supplies no codec; asking for one throws.
        throw new UnsupportedOperationException("FeederBlock is registered in code and has no data-driven form");
    }
}
