// Stand-in for Minecraft's fluid type (empty, water source, flowing water).
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    private final boolean empty;
    private final boolean source;
    private final int tickDelay;
    private final Supplier<Fluid> sourceFluid;
    private final Supplier<BlockState> legacyBlock;
    private final FluidState defaultState;

    Fluid(boolean empty, boolean source, int tickDelay, Supplier<Fluid> sourceFluid, Supplier<BlockState> legacyBlock) {
        this.empty = empty;
        this.source = source;
        this.tickDelay = tickDelay;
        this.sourceFluid = sourceFluid;
        this.legacyBlock = legacyBlock;
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public FluidState getSource(boolean falling) {
        // The falling flag is ignored here, while Minecraft's flowing fluids set the returned
        // source state's falling property from it.
        return sourceFluid.get().defaultFluidState();
    }

    public int getTickDelay(LevelReader level) {
        return tickDelay;
    }

    boolean isEmpty() {
        return empty;
    }

    boolean isSource() {
        return source;
    }

    BlockState createLegacyBlock() {
        return legacyBlock.get();
    }
}
