package com.quaranor.enclosure.world;

import com.quaranor.enclosure.registry.EnclosureBlocks;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The prehistoric tree species. Each has a log, leaves and sapling block, and the largest
 * trunk and crown {@link TreeShapes} grows for it.
 */
public enum TreeSpecies {
    /** Trunk 4..7, fronds up to 4 out. */
    TREE_FERN("tree_fern", 7, 4),
    /** Trunk 6..10, a rounded crown of radius 3. */
    GINKGO("ginkgo", 10, 3),
    /** Trunk 10..15, tiered crown and branch tufts reaching 4 out. */
    ARAUCARIA("araucaria", 15, 4),
    /** Trunk 1..3, a low rosette reaching 2 out. */
    CYCAD("cycad", 3, 2);

    private final String name;
    private final int maxHeight;
    private final int maxCrown;

    TreeSpecies(String name, int maxHeight, int maxCrown) {
        this.name = name;
        this.maxHeight = maxHeight;
        this.maxCrown = maxCrown;
    }

    public String logName() {
        return name + "_log";
    }

    public String leavesName() {
        return name + "_leaves";
    }

    public String saplingName() {
        return name + "_sapling";
    }

    /** The tallest trunk this species grows. */
    public int maxHeight() {
        return maxHeight;
    }

    /** How far the crown reaches sideways from the trunk at most. */
    public int maxCrown() {
        return maxCrown;
    }

    /**
     * Looked up on every call and never held in a field: EnclosureBlocks calls values() from its
     * own static initialiser, and reading it back from here while that runs would see null slots.
     */
    public BlockState log() {
        return EnclosureBlocks.treeLog(this).defaultBlockState();
    }

    /** Persistent, so crowns placed as structure never decay. */
    public BlockState leaves() {
        return EnclosureBlocks.treeLeaves(this).defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
    }
}
