// Stand-in for Minecraft's fluid state (one per fluid type in the stand-in).
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.TagMembers;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return type.isSource();
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return TagMembers.contains(tag, BuiltInRegistries.FLUID.getKey(type));
    }

    public BlockState createLegacyBlock() {
        // This gives one fixed block per fluid type, so flowing water yields the default water
        // block, while Minecraft sets the block's level from the fluid's amount and falling flag.
        return type.createLegacyBlock();
    }

    @Override
    public String toString() {
        return "FluidState{" + BuiltInRegistries.FLUID.getKey(type) + "}";
    }
}
