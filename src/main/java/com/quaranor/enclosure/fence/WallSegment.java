package com.quaranor.enclosure.fence;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;

/**
 * Which part of a barrier column a block is — derived live from its neighbours,
 * so a column needs no extra stored state.
 */
public enum WallSegment implements StringRepresentable {
    /** Lone post — no barrier directly above or below. */
    SOLO("solo"),
    FOOTING("footing"),
    LOWER("lower"),
    MID("mid"),
    UPPER("upper"),
    CAP("cap");

    private final String key;

    WallSegment(String key) {
        this.key = key;
    }

    @Override
    public String getSerializedName() {
        return key;
    }

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Columns of two to five blocks map bottom-up as follows. Two: FOOTING, CAP. Three: FOOTING,
     * LOWER, CAP. Four: FOOTING, LOWER, UPPER, CAP. Five: FOOTING, LOWER, MID, UPPER, CAP.
     */
    public static WallSegment at(BlockGetter level, BlockPos pos) {
        boolean below = isBarrier(level, pos.below());
        boolean above = isBarrier(level, pos.above());
        if (!below && !above) {
            return SOLO;
        }
        if (!below) {
            return FOOTING;
        }
        if (!above) {
            return CAP;
        }
        if (!isBarrier(level, pos.below(2))) {
            return LOWER;
        }
        return isBarrier(level, pos.above(2)) ? MID : UPPER;
    }

    private static boolean isBarrier(BlockGetter level, BlockPos pos) {
        // An unloaded position counts as no barrier, and the check never loads a chunk.
        if (level instanceof LevelReader reader && !reader.hasChunkAt(pos)) {
            return false;
        }
        return com.quaranor.enclosure.fence.Barrier.is(level.getBlockState(pos));
    }
}
