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
 * A viewing structure — the viewing platform or the secure viewing window. Both register
 * themselves with the enclosure they stand in as viewing infrastructure.
 */
public class ViewingStructureBlock extends Block {

    /** True for the window, which is see-through like glass. */
    private final boolean window;

    public ViewingStructureBlock(final boolean window, final BlockBehaviour.Properties properties) {
        super(properties);
        this.window = window;
    }

    @Override
    public boolean propagatesSkylightDown(final BlockState state) {
        // The window lets skylight through; the platform behaves as a solid block.
        return this.window || super.propagatesSkylightDown(state);
    }

    @Override
    public void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!level.isClientSide() && level instanceof ServerLevel server && !oldState.is(this)) {
            EnclosureManager.get(server).registerInfrastructure(pos, EnclosureManager.InfrastructureKind.VIEWING);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos, final boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        EnclosureManager.get(level).unregisterInfrastructure(pos, EnclosureManager.InfrastructureKind.VIEWING);
    }

    @Override
    protected MapCodec<? extends ViewingStructureBlock> codec() {
        // Code-registered only; any request for a data-driven codec fails loudly.
        throw new UnsupportedOperationException("ViewingStructureBlock is registered in code and has no data-driven form");
    }
}
