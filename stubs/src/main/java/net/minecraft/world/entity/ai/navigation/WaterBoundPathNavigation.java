// Stand-in for Minecraft's swimming navigation: straight through water to the target.
package net.minecraft.world.entity.ai.navigation;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

public class WaterBoundPathNavigation extends PathNavigation {
    public WaterBoundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Nullable
    @Override
    protected Path createPath(BlockPos target, int accuracy, float range) {
        // Unlike the game, which searches a route through water, this gives a one-node path
        // straight to the target and ignores accuracy, range and anything between.
        if (!level.getFluidState(target).is(FluidTags.WATER) && !level.getFluidState(target.below()).is(FluidTags.WATER)) {
            return null;
        }
        return new Path(List.of(target), target, true);
    }

    @Override
    public void tick() {
        if (path == null || path.isDone()) {
            return;
        }
        BlockPos node = path.getNextNodePos();
        double dx = node.getX() + 0.5 - mob.getX();
        double dy = node.getY() + 0.5 - mob.getY();
        double dz = node.getZ() + 0.5 - mob.getZ();
        double reach = Math.max(1.0, mob.getBbWidth() / 2.0 + 0.5);
        if (dx * dx + dy * dy + dz * dz < reach * reach) {
            path.advance();
            return;
        }
        mob.getMoveControl().setWantedPosition(node.getX() + 0.5, node.getY() + 0.5, node.getZ() + 0.5, speedModifier);
    }
}
