package com.quaranor.enclosure.fossil;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.registry.EnclosureBlockEntities;
import com.quaranor.enclosure.registry.EnclosureItems;

import javax.annotation.Nullable;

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
 * The Genetic Incubator: deposit a genome and the incubator runs a gestation
 * cycle until it yields the species' egg. The cycle runs at full speed inside a
 * valid enclosure that is powered (where power is required), and slower otherwise.
 */
public class GeneticIncubatorBlockEntity extends BlockEntity {

    /** Ticks to an egg at full speed. */
    private static final int FACILITY_TICKS = 2_400;
    /** Outside a working facility the incubator runs this much slower. */
    private static final int OUTSIDE_FACILITY_DIVISOR = 3;
    /**
     * Work happens once every 20 game ticks, and each step adds a whole interval of progress. At
     * full speed 2400 takes 120 steps (2400 game ticks). Slow steps add 20 / 3 = 6, so 400 steps
     * (8000 game ticks).
     */
    private static final int TICK_INTERVAL = 20;

    @Nullable
    private GenomeSpecies species;
    private int progress;
    private boolean facility;

    /** The finished egg, waiting to be taken. Empty while still gestating. */
    private ItemStack egg = ItemStack.EMPTY;

    public GeneticIncubatorBlockEntity(BlockPos pos, BlockState state) {
        super(EnclosureBlockEntities.GENETIC_INCUBATOR, pos, state);
    }

    @Nullable
    public GenomeSpecies species() {
        return species;
    }

    public boolean hasEgg() {
        return !egg.isEmpty();
    }

    public int progressPercent() {
        // Integer percent, e.g. progress 1200 gives 50. Capped because progress can pass
        // FACILITY_TICKS, e.g. 2390 + 20, or hold there while the egg item is missing.
        return Math.min(100, progress * 100 / FACILITY_TICKS);
    }

    /** Load a genome for gestation. Refused while busy or holding an egg. */
    public boolean accept(GenomeSpecies genome) {
        // A second genome is refused rather than replacing the one in progress, and nothing loads
        // until the finished egg is taken.
        if (species != null || !egg.isEmpty()) return false;
        species = genome;
        progress = 0;
        setChanged();
        return true;
    }

    /** Take the finished egg. Empty when there is none. */
    public ItemStack takeEgg() {
        ItemStack taken = egg;
        egg = ItemStack.EMPTY;
        // Only marks the block changed when an egg actually left.
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    /** A one-line status line. */
    public Component status() {
        if (!egg.isEmpty()) {
            return Component.translatable(Enclosures.tk("incubator.ready"), egg.getHoverName());
        }
        if (species == null) {
            return Component.translatable(Enclosures.tk("incubator.empty"));
        }
        return Component.translatable(
                Enclosures.tk(facility ? "incubator.working" : "incubator.working_slow"),
                species.displayName(), progressPercent());
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  GeneticIncubatorBlockEntity be) {
        if (!(level instanceof ServerLevel server)) return;
        // Progress is added per interval, not per tick, so this gate does not change the overall
        // rate.
        if (level.getGameTime() % TICK_INTERVAL != 0L) return;

        boolean gestating = be.species != null && be.egg.isEmpty();
        // The working state is updated before the early return, so an empty incubator or one
        // holding an egg shows as idle.
        LabMachineBlock.setWorking(level, pos, state, gestating);
        if (!gestating) return;

        // The enclosure is looked up at the block's centre column.
        EnclosureData enclosure = EnclosureManager.get(server)
                .enclosureContaining(pos.getX() + 0.5, pos.getZ() + 0.5);
        // Recomputed every step and stored so that status() can pick the fast or slow wording.
        be.facility = enclosure != null
                && enclosure.isTopologyValid()
                && (!enclosure.powerRequired() || enclosure.isPowered());
        // The max keeps slow progress from rounding down to zero if the divisor ever exceeds the
        // interval.
        be.progress += be.facility ? TICK_INTERVAL : Math.max(1, TICK_INTERVAL / OUTSIDE_FACILITY_DIVISOR);

        if (be.progress < FACILITY_TICKS) {
            be.setChanged();
            return;
        }

        ItemStack result = be.species.egg();
        if (result.isEmpty()) {
            // The egg item is not registered; hold the cycle rather than lose it.
            be.progress = FACILITY_TICKS;
            be.setChanged();
            return;
        }
        // The species is cleared and progress reset together with storing the egg, so accept()
        // stays refused until the egg is taken.
        be.species = null;
        be.progress = 0;
        be.egg = result;
        be.setChanged();
        server.playSound(null, pos, SoundEvents.TURTLE_EGG_CRACK, SoundSource.BLOCKS, 0.9f, 0.9f);
        server.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                18, 0.3, 0.25, 0.3, 0.02);
    }

    /** The level runs this as the block is removed, while this block entity is still there. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        dropContents(level, pos);
    }

    /** Drop a loaded genome or a finished egg when the block is broken. */
    public void dropContents(Level level, BlockPos pos) {
        if (species != null) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(),
                    new ItemStack(EnclosureItems.genome(species)));
        }
        if (!egg.isEmpty()) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), egg);
        }
        // Cleared after dropping so a repeat call cannot drop the same items twice.
        species = null;
        egg = ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Saved by key. byName() on load also accepts the enum name.
        if (species != null) out.putString("Species", species.key());
        out.putInt("Progress", progress);
        out.putBoolean("Facility", facility);
        if (!egg.isEmpty()) out.store("Egg", ItemStack.CODEC, egg);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // An unrecognised key loads as no species, which ends the gestation. The stored progress
        // is still read.
        species = in.getString("Species").isPresent()
                ? GenomeSpecies.byName(in.getStringOr("Species", "")) : null;
        // Negative saved progress is clamped to zero.
        progress = Math.max(0, in.getIntOr("Progress", 0));
        facility = in.getBooleanOr("Facility", false);
        egg = in.read("Egg", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
