// Stand-in for Minecraft's random position helpers used by wandering and fleeing goals.
package net.minecraft.world.entity.ai.goal;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

final class RandomPos {
    private RandomPos() {
    }

    /** A ground position within the radius, biased away from {@code away} when given. */
    @Nullable
    static Vec3 land(PathfinderMob mob, int radius, @Nullable Vec3 away) {
        RandomSource random = mob.getRandom();
        for (int attempt = 0; attempt < 10; attempt++) {
            double dx = random.nextInt(2 * radius + 1) - radius;
            double dz = random.nextInt(2 * radius + 1) - radius;
            if (away != null) {
                Vec3 from = mob.position().subtract(away);
                if (from.x * dx + from.z * dz < 0.0) {
                    dx = -dx;
                    dz = -dz;
                }
            }
            int x = (int) Math.floor(mob.getX() + dx);
            int z = (int) Math.floor(mob.getZ() + dz);
            int y = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - mob.getY()) <= 6 && !mob.level().getFluidState(new BlockPos(x, y - 1, z)).is(FluidTags.WATER)) {
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }
        return null;
    }

    @Nullable
    static Vec3 water(PathfinderMob mob, int radius, int vertical) {
        RandomSource random = mob.getRandom();
        for (int attempt = 0; attempt < 10; attempt++) {
            BlockPos pos = BlockPos.containing(mob.getX() + random.nextInt(2 * radius + 1) - radius,
                    mob.getY() + random.nextInt(2 * vertical + 1) - vertical,
                    mob.getZ() + random.nextInt(2 * radius + 1) - radius);
            if (mob.level().getFluidState(pos).is(FluidTags.WATER)) {
                return Vec3.atBottomCenterOf(pos);
            }
        }
        return null;
    }
}
