package com.quaranor.enclosure.fence;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.state.BlockState;

/**
 * A block that acts as an enclosure barrier and has a fence grade.
 */
public interface Barrier {
    FenceGrade grade();

    /** The barrier implemented by a block, or {@code null} if it is not one. */
    @Nullable
    static Barrier of(BlockState state) {
        return state.getBlock() instanceof Barrier barrier ? barrier : null;
    }

    /** Whether a block is a barrier. */
    static boolean is(BlockState state) {
        return state.getBlock() instanceof Barrier;
    }

    /** A gate barrier, which can open or close. */
    interface Gate extends Barrier {
        /** The size of this gate. */
        FenceGrade.GateSize gateSize();

        /** Whether the gate is open. */
        boolean isOpen(BlockState state);

        /**
         * The gate implemented by a block, or null if it is not one. A gate is also a Barrier, so
         * Barrier.of and Barrier.is accept it too.
         */
        @Nullable
        static Gate of(BlockState state) {
            return state.getBlock() instanceof Gate gate ? gate : null;
        }
    }
}
