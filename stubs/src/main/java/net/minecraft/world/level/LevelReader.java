// Stand-in for Minecraft's read access to a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    int getHeight(Heightmap.Types type, int x, int z);

    int getMinY();

    int getMaxY();
}
