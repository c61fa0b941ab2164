// Stand-in for Minecraft's container drop helpers: stacks become item entities in the level.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    /** Spawns every stack of the container in the block at pos, emptying its slots. */
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(slot));
        }
    }

    /** Spawns the stack as an item entity in the block that contains (x, y, z). */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (level.isClientSide() || stack.isEmpty()) return;
        double px = Math.floor(x) + 0.25 + level.getRandom().nextDouble() * 0.5;
        double py = Math.floor(y) + 0.25 + level.getRandom().nextDouble() * 0.5;
        double pz = Math.floor(z) + 0.25 + level.getRandom().nextDouble() * 0.5;
        level.addFreshEntity(new ItemEntity(level, px, py, pz, stack.copy()));
        stack.setCount(0);
    }
}
