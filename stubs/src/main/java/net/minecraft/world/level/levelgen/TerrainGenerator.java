// Stand-in for Minecraft's world generation: plain terrain that is land near the origin and ocean far out.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Land lies within {@code landRadius} blocks of the origin, with gentle hills around Y 66; past it a beach slopes
 * into an ocean whose floor sits {@code oceanDepth} below the sea level. A radius of 0 gives ocean everywhere.
 */
public record TerrainGenerator(int minY, int maxY, int seaLevel, int landRadius, int oceanDepth, Biome oceanBiome) {
    public static final TerrainGenerator OVERWORLD = new TerrainGenerator(-64, 319, 63, 1024, 18, Biome.OCEAN);

    public int surfaceHeight(int x, int z) {
        int ocean = seaLevel - oceanDepth;
        if (landRadius <= 0) {
            return ocean;
        }
        double distance = Math.sqrt((double) x * x + (double) z * z);
        int hills = seaLevel + 3 + (int) Math.round(1.5 * Math.sin(x / 23.0) + 1.5 * Math.cos(z / 31.0));
        if (distance <= landRadius) {
            return hills;
        }
        double t = Math.min(1.0, (distance - landRadius) / 64.0);
        return (int) Math.round(hills + (ocean - hills) * t);
    }

    public Biome biomeAt(int x, int z) {
        return surfaceHeight(x, z) < seaLevel - 3 ? oceanBiome : Biome.PLAINS;
    }

    public void fill(LevelChunk chunk) {
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState water = Blocks.WATER.defaultBlockState();
        int baseX = chunk.getChunkX() * 16;
        int baseZ = chunk.getChunkZ() * 16;
        int lowest = Integer.MAX_VALUE;
        int[] heights = new int[256];
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int h = surfaceHeight(baseX + lx, baseZ + lz);
                heights[lx + lz * 16] = h;
                lowest = Math.min(lowest, h);
            }
        }
        int solidSections = Math.max(0, (lowest - 5 - minY) >> 4);
        for (int i = 0; i < solidSections; i++) {
            chunk.fillSection(i, stone);
        }
        int fromY = minY + solidSections * 16;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int h = heights[lx + lz * 16];
                boolean underwater = h < seaLevel;
                for (int y = fromY; y < Math.max(h, seaLevel); y++) {
                    BlockState state;
                    // Only the single bottom layer becomes bedrock here, whereas vanilla overworld
                    // generation scatters bedrock through its lowest five layers.
                    if (y == minY) {
                        state = Blocks.BEDROCK.defaultBlockState();
                    } else if (y < h - 4) {
                        state = stone;
                    } else if (y < h - 1) {
                        state = underwater ? Blocks.SAND.defaultBlockState() : Blocks.DIRT.defaultBlockState();
                    } else if (y == h - 1) {
                        state = underwater || h <= seaLevel + 1 ? Blocks.SAND.defaultBlockState()
                                : Blocks.GRASS_BLOCK.defaultBlockState();
                    } else {
                        state = water;
                    }
                    chunk.setBlockState(pos.set(baseX + lx, y, baseZ + lz), state);
                }
            }
        }
        chunk.recomputeHeights();
    }
}
