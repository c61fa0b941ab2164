/*
 * State behind the analyser: a fragment count, run progress and a one-item output slot, saved and
 * loaded with the block. The block adds fragments through insert and takes the genome through
 * takeOutput. serverTick advances a run every ten game ticks while the output slot is empty and a
 * full run's fragments are stored. A finished run rolls a species, spends the fragments and fills
 * the output slot. Removing the block drops the fragments and the genome.
 */
package com.quaranor.enclosure.fossil;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.registry.EnclosureBlockEntities;
import com.quaranor.enclosure.registry.EnclosureItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds the analyser's fragments, run progress and finished genome. Each run
 * consumes a fixed number of fragments and takes a long time.
 */
public class FossilAnalyserBlockEntity extends BlockEntity {
    public static final int FRAGMENTS_PER_RUN = 8;
    /**
     * 64 fragments, enough for eight runs.
     */
    public static final int CAPACITY = FRAGMENTS_PER_RUN * 8;
    /**
     * Progress counts in game ticks. Because it moves in steps of TICK_INTERVAL, a run takes 90
     * updates.
     */
    private static final int RUN_TICKS = 900;
    private static final int TICK_INTERVAL = 10;

    private int fragments;
    private int progress;
    private ItemStack output = ItemStack.EMPTY;

    public FossilAnalyserBlockEntity(BlockPos pos, BlockState state) {
        super(EnclosureBlockEntities.FOSSIL_ANALYSER, pos, state);
    }

    public int fragments() {
        return fragments;
    }

    public boolean hasOutput() {
        return !output.isEmpty();
    }

    public int progressPercent() {
        // Capped at 100 because progress can sit at RUN_TICKS while a roll keeps failing; 450
        // ticks reads as 50.
        return Math.min(100, progress * 100 / RUN_TICKS);
    }

    public int insert(int amount) {
        // Negative amounts count as zero, and a full store accepts nothing.
        int accepted = Math.min(CAPACITY - fragments, Math.max(0, amount));
        if (accepted > 0) {
            fragments += accepted;
            setChanged();
        }
        return accepted;
    }

    /**
     * Empties the slot and returns what it held, or an empty stack when there was nothing.
     */
    public ItemStack takeOutput() {
        ItemStack taken = output;
        output = ItemStack.EMPTY;
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    /**
     * Checked in order: a ready genome, then the shortfall (5 stored shows 3 needed), then working
     * percent and stored count.
     */
    public Component status() {
        if (!output.isEmpty()) {
            return Component.translatable(Enclosures.tk("analyser.ready"), output.getHoverName());
        }
        if (fragments < FRAGMENTS_PER_RUN) {
            return Component.translatable(Enclosures.tk("analyser.needs"),
                    FRAGMENTS_PER_RUN - fragments);
        }
        return Component.translatable(Enclosures.tk("analyser.working"), progressPercent(), fragments);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  FossilAnalyserBlockEntity analyser) {
        // Work happens only on game ticks divisible by 10, so every analyser updates on the same
        // ticks.
        if (!(level instanceof ServerLevel serverLevel) || level.getGameTime() % TICK_INTERVAL != 0) {
            return;
        }
        // A finished genome must be taken out before the next run can start.
        boolean busy = analyser.output.isEmpty() && analyser.fragments >= FRAGMENTS_PER_RUN;
        LabMachineBlock.setWorking(level, pos, state, busy);
        if (!busy) {
            // Whenever the machine is not busy, progress drops back to zero, so a stopped run
            // restarts from the beginning.
            if (analyser.progress != 0) {
                analyser.progress = 0;
                analyser.setChanged();
            }
            return;
        }
        analyser.progress += TICK_INTERVAL;
        if (analyser.progress < RUN_TICKS) {
            analyser.setChanged();
            return;
        }
        // If no species is rolled, progress is held at RUN_TICKS and the fragments are kept, so
        // the roll is retried at the next update.
        GenomeSpecies species = GenomeSpecies.roll(serverLevel.getRandom());
        if (species == null) {
            analyser.progress = RUN_TICKS;
            analyser.setChanged();
            return;
        }
        analyser.progress = 0;
        // Spends exactly one run's fragments; any extra stay for later runs.
        analyser.fragments -= FRAGMENTS_PER_RUN;
        analyser.output = new ItemStack(EnclosureItems.genome(species));
        analyser.setChanged();
        serverLevel.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.5f, 1.7f);
        serverLevel.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 1.1,
                pos.getZ() + 0.5, 14, 0.25, 0.2, 0.25, 0.01);
    }

    /** The level runs this as the block is removed, while this block entity is still there. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Uses the block entity's own level field.
        dropContents(level, pos);
    }

    /**
     * Clears both fields after dropping, so a second call drops nothing.
     */
    public void dropContents(Level level, BlockPos pos) {
        if (fragments > 0) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(),
                    new ItemStack(EnclosureItems.BONE_FRAGMENT, fragments));
        }
        if (!output.isEmpty()) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), output);
        }
        fragments = 0;
        output = ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("Fragments", fragments);
        output.putInt("Progress", progress);
        // The output is written only when present; loading treats a missing entry as an empty
        // slot.
        if (!this.output.isEmpty()) {
            output.store("Output", ItemStack.CODEC, this.output);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Loaded values are clamped: fragments to 0 through CAPACITY, and progress to no less than
        // zero.
        fragments = Math.max(0, Math.min(CAPACITY, input.getIntOr("Fragments", 0)));
        progress = Math.max(0, input.getIntOr("Progress", 0));
        this.output = input.read("Output", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
