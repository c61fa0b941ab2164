// Stand-in for Minecraft's level renderer (only the light lookup).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public final class LevelRenderer {
    private LevelRenderer() {
    }

    /** Block and sky light at the position, packed as the shaders take them. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }
}
