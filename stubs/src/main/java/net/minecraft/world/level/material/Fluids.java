// Stand-in for Minecraft's fluid table, registered under minecraft:<name>.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(true, false, 0, () -> Fluids.EMPTY, () -> Blocks.AIR.defaultBlockState()));
    /**
     * Water is registered before flowing_water here, the reverse of Minecraft's order, so anything
     * that depends on registration order sees the two swapped.
     */
    public static final Fluid WATER = register("water", new Fluid(false, true, 5, () -> Fluids.WATER, () -> Blocks.WATER.defaultBlockState()));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(false, false, 5, () -> Fluids.WATER, () -> Blocks.WATER.defaultBlockState()));

    private Fluids() {
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), fluid);
    }
}
