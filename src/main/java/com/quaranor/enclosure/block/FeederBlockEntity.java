/*
 * Keeps a feeder's food count as a FoodStore and turns it into the block's FILL step. The kind
 * passed in, or read from the block at construction, sets capacity and diet acceptance, so it must
 * be known before load clamps the stored value. FeederBlock's use handler fills the store through
 * addFood, FoodStore callers draw it down through consume, and serverTick copies the step into the
 * block state only when it changes.
 */
package com.quaranor.enclosure.block;

import com.quaranor.enclosure.registry.EnclosureBlockEntities;
import com.quaranor.enclosure.species.SpeciesProfile;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A feeder's food store. Implements {@link FoodStore}.
 *
 * <p>Filling it: {@link FeederBlock}'s item-use handler calls {@link #addFood}. The
 * per-kind diet acceptance and capacity live on {@link FeederBlock.FeederKind}; this BE
 * just holds the number.</p>
 */
public class FeederBlockEntity extends BlockEntity implements FoodStore {

    private final FeederBlock.FeederKind kind;
    private int food;
    /**
     * Starts at -1, which no real step equals, so the first server tick always compares the step
     * against the block state.
     */
    private int lastVisualStep = -1;

    public FeederBlockEntity(final BlockPos pos, final BlockState blockState, final FeederBlock.FeederKind kind) {
        super(EnclosureBlockEntities.FEEDER, pos, blockState);
        this.kind = kind;
    }

    /**
     * Derives the kind from the block of the given state; a non-feeder state falls back
     * to herbivore.
     */
    public FeederBlockEntity(final BlockPos pos, final BlockState blockState) {
        // Any block that is not a FeederBlock gets herbivore settings, and with them a capacity of
        // 64.
        this(pos, blockState, blockState.getBlock() instanceof FeederBlock fb
                ? fb.kind()
                : FeederBlock.FeederKind.HERBIVORE);
    }

    public FeederBlock.FeederKind kind() {
        return this.kind;
    }

    @Override
    public int foodLevel() {
        return this.food;
    }

    @Override
    public int foodCapacity() {
        return this.kind.capacity();
    }

    @Override
    public boolean accepts(final SpeciesProfile.Diet dietClass) {
        return this.kind.feeds(dietClass);
    }

    @Override
    public boolean consume(final int amount) {
        // Refuses zero or negative requests and an empty store. Otherwise it succeeds even when
        // the request is larger than what is left: food 3, consume(4) leaves 0 and returns true.
        if (amount <= 0 || this.food <= 0) {
            return false;
        }
        this.food = Math.max(0, this.food - amount);
        this.setChanged();
        return true;
    }

    /** Adds food, clamped to capacity. */
    public void addFood(final int amount) {
        // The sum is clamped to 0..capacity, so a negative amount can lower the count but never
        // below zero.
        this.food = Mth.clamp(this.food + amount, 0, this.foodCapacity());
        this.setChanged();
    }

    public static void serverTick(final Level level, final BlockPos pos, final BlockState state,
                                  final FeederBlockEntity be) {
        // Caching the last step means the block state is touched only when the fill band changes,
        // not on every tick.
        final int step = be.visualStep();
        if (step == be.lastVisualStep) {
            return;
        }
        be.lastVisualStep = step;
        // The block state is written only if it still differs; UPDATE_CLIENTS sends the change to
        // clients without further neighbour updates.
        if (state.hasProperty(FeederBlock.FILL) && state.getValue(FeederBlock.FILL) != step) {
            level.setBlock(pos, state.setValue(FeederBlock.FILL, step), Block.UPDATE_CLIENTS);
        }
    }

    private int visualStep() {
        final float fill = this.fillFraction();
        // Bands over fillFraction(): up to 0.001 shows empty, below 0.34 is step 1, below 0.67 is
        // step 2, and the rest is step 3. For example 0.5 gives 2, and exactly 0.34 already gives
        // 2.
        if (fill <= 0.001F) {
            return 0;
        }
        if (fill < 0.34F) {
            return 1;
        }
        if (fill < 0.67F) {
            return 2;
        }
        return 3;
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("Food", this.food);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // Clamping against the kind's capacity keeps an out-of-range or negative saved value
        // inside 0..capacity.
        this.food = Mth.clamp(input.getIntOr("Food", 0), 0, this.foodCapacity());
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        final CompoundTag tag = super.getUpdateTag(registries);
        // Adds the food count to the data sent to clients, which
        // ClientboundBlockEntityDataPacket.create also builds its packet from.
        tag.putInt("Food", this.food);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
