package com.quaranor.enclosure.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A prehistoric tree's log: a pillar whose axis follows the face it is placed against.
 */
public class PrehistoricLogBlock extends RotatedPillarBlock {
    public PrehistoricLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends PrehistoricLogBlock> codec() {
        // Code-registered only; any request for a data-driven codec fails loudly.
        throw new UnsupportedOperationException("PrehistoricLogBlock is registered in code and has no data-driven form");
    }
}
