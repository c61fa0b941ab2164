/*
 * Records where an enclosure's shelter is. When placed on the server, the block registers its
 * position with the level's EnclosureManager as SHELTER infrastructure, and after removal it
 * unregisters that same position. Through ShelterMarker it reports one fixed weight for every
 * instance.
 */
package com.quaranor.enclosure.block;

import com.quaranor.enclosure.core.EnclosureManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A dedicated shelter block.
 *
 * <p>It registers itself with the manager as shelter infrastructure on placement and
 * unregisters on removal, so the enclosure knows where its shelter is.</p>
 */
public class EnclosureShelterBlock extends Block implements ShelterMarker {

    public EnclosureShelterBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public int shelterWeight() {
        // The same constant for every shelter block; no state or position is consulted.
        return 4;
    }

    @Override
    public void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Skipped when the previous state was already this block, so a state-only update at the
        // same position does not register the shelter a second time.
        if (!level.isClientSide() && level instanceof ServerLevel server && !oldState.is(this)) {
            EnclosureManager.get(server).registerInfrastructure(pos, EnclosureManager.InfrastructureKind.SHELTER);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos, final boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        EnclosureManager.get(level).unregisterInfrastructure(pos, EnclosureManager.InfrastructureKind.SHELTER);
    }

    @Override
    protected MapCodec<? extends EnclosureShelterBlock> codec() {
        // Any request for this block's codec throws, so nothing may depend on serialising the
        // block type.
        throw new UnsupportedOperationException("EnclosureShelterBlock is registered in code and has no data-driven form");
    }
}
