package com.quaranor.enclosure.block;

import com.quaranor.enclosure.species.SpeciesProfile;

import net.minecraft.util.Mth;

/**
 * Something an enclosure animal can eat from. {@link FeederBlockEntity} implements it; the
 * evaluator reads {@link #fillFraction()} and the needs goal eats through {@link #consume}.
 */
public interface FoodStore {

    int foodLevel();

    int foodCapacity();

    /** Whether an animal of the given diet class may eat here. */
    boolean accepts(SpeciesProfile.Diet dietClass);

    /** Takes food from the store; false when nothing was taken. */
    boolean consume(int amount);

    /**
     * How full the store is, from 0 to 1. A store without capacity reads as empty, e.g. 32 of 64
     * gives 0.5.
     */
    default float fillFraction() {
        final int capacity = this.foodCapacity();
        if (capacity <= 0) {
            return 0.0F;
        }
        return Mth.clamp((float) this.foodLevel() / capacity, 0.0F, 1.0F);
    }
}
