// Stand-in for Minecraft's spawn placement types.
package net.minecraft.world.entity;

import net.minecraft.tags.FluidTags;

public final class SpawnPlacementTypes {
    public static final SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    public static final SpawnPlacementType IN_WATER = (level, pos, type) ->
            level.getFluidState(pos).is(FluidTags.WATER) && !level.getBlockState(pos.above()).isSolidRender();
    /**
     * Stub needs air at pos; Minecraft also accepts passable plants.
     */
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            level.getBlockState(pos.below()).isSolidRender() && level.getBlockState(pos).isAir();

    private SpawnPlacementTypes() {
    }
}
