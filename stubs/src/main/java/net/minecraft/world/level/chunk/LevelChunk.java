// Stand-in for Minecraft's chunk: 16x16 columns of block states in sections, block entities, heightmaps.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private static final Heightmap.Types[] TYPES = Heightmap.Types.values();

    private final Level level;
    private final int chunkX;
    private final int chunkZ;
    private final int minY;
    private final Section[] sections;
    private final int[][] heights = new int[TYPES.length][256];
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minY = level.getMinY();
        this.sections = new Section[(level.getMaxY() + 1 - minY) >> 4];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new Section(Blocks.AIR.defaultBlockState());
        }
        for (int[] column : heights) {
            java.util.Arrays.fill(column, minY);
        }
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return getBlockState(pos.getX() & 15, pos.getY(), pos.getZ() & 15);
    }

    public BlockState getBlockState(int localX, int y, int localZ) {
        int index = (y - minY) >> 4;
        if (y < minY || index >= sections.length) {
            return Blocks.AIR.defaultBlockState();
        }
        return sections[index].get(localX, (y - minY) & 15, localZ);
    }

    /** Fills a whole section at once, as the generator does; heights are recomputed by the caller. */
    public void fillSection(int sectionIndex, BlockState state) {
        sections[sectionIndex] = new Section(state);
    }

    public int getSectionCount() {
        return sections.length;
    }

    /** Stores the state, keeps the heightmaps current and returns the previous state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int lx = pos.getX() & 15;
        int lz = pos.getZ() & 15;
        int y = pos.getY();
        int index = (y - minY) >> 4;
        if (y < minY || index >= sections.length) {
            return state;
        }
        BlockState old = sections[index].set(lx, (y - minY) & 15, lz, state);
        // An unchanged state is returned as the result here, where Minecraft's chunk returns null;
        // no block entities are added or removed and no placement or removal callbacks run.
        if (old != state) {
            updateHeights(lx, y, lz, state);
        }
        return old;
    }

    private void updateHeights(int lx, int y, int lz, BlockState state) {
        int column = lx + lz * 16;
        for (int t = 0; t < TYPES.length; t++) {
            int height = heights[t][column];
            if (TYPES[t].isOpaque().test(state)) {
                if (y >= height) {
                    heights[t][column] = y + 1;
                }
            } else if (y == height - 1) {
                int scan = y - 1;
                while (scan >= minY && !TYPES[t].isOpaque().test(getBlockState(lx, scan, lz))) {
                    scan--;
                }
                heights[t][column] = scan + 1;
            }
        }
    }

    /** Recomputes every column's heights from the blocks, after generation. */
    public void recomputeHeights() {
        int topSection = sections.length - 1;
        while (topSection >= 0 && sections[topSection].states == null && sections[topSection].uniform.isAir()) {
            topSection--;
        }
        int top = minY + (topSection + 1) * 16 - 1;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                for (int t = 0; t < TYPES.length; t++) {
                    int y = top;
                    while (y >= minY && !TYPES[t].isOpaque().test(getBlockState(lx, y, lz))) {
                        y--;
                    }
                    heights[t][lx + lz * 16] = y + 1;
                }
            }
        }
    }

    /** The first free Y above the highest block of this heightmap kind in the column. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        // This is the first free Y, while Minecraft's getHeight returns one less, the Y of the
        // highest matching block.
        return heights[type.ordinal()][(localX & 15) + (localZ & 15) * 16];
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        // Stored without checks, while Minecraft's chunk keeps a block entity only if its block
        // has one and marks any replaced entity as removed.
        blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
    }

    @Nullable
    public BlockEntity removeBlockEntity(BlockPos pos) {
        return blockEntities.remove(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** Picks a random position in every section that holds varied blocks, for random ticks. */
    public void forEachRandomTickCandidate(net.minecraft.util.RandomSource random, int perSection,
                                           java.util.function.Consumer<BlockPos> action) {
        for (int i = 0; i < sections.length; i++) {
            Section section = sections[i];
            if (section.states == null && !section.uniform.isRandomlyTicking()) {
                continue;
            }
            for (int n = 0; n < perSection; n++) {
                int lx = random.nextInt(16);
                int ly = random.nextInt(16);
                int lz = random.nextInt(16);
                if (section.get(lx, ly, lz).isRandomlyTicking()) {
                    action.accept(new BlockPos(chunkX * 16 + lx, minY + i * 16 + ly, chunkZ * 16 + lz));
                }
            }
        }
    }

    private static final class Section {
        private BlockState uniform;
        @Nullable
        private BlockState[] states;

        private Section(BlockState uniform) {
            this.uniform = uniform;
        }

        private BlockState get(int x, int y, int z) {
            return states == null ? uniform : states[(y << 8) | (z << 4) | x];
        }

        private BlockState set(int x, int y, int z, BlockState state) {
            if (states == null) {
                if (state == uniform) {
                    return state;
                }
                states = new BlockState[4096];
                java.util.Arrays.fill(states, uniform);
            }
            int index = (y << 8) | (z << 4) | x;
            BlockState old = states[index];
            states[index] = state;
            return old;
        }
    }
}
