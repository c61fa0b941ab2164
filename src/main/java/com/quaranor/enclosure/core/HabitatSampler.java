package com.quaranor.enclosure.core;

import com.quaranor.enclosure.block.ShelterMarker;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Reads an enclosure's interior mask and decides what the place is actually like: how much of it is
 * water, how much is vegetation, how much is open ground, how much is sheltered, and how rough the
 * ground is. It only looks at loaded chunks, so the numbers it produces are best-effort.
 *
 * <p>The sampling is deterministic, so two passes over the same space give the same answer. It is
 * also bounded: a large mask is subsampled rather than examined cell by cell.
 */
public final class HabitatSampler
{
	/** The most surface cells examined per pass; a larger mask is subsampled. */
	public static final int SAMPLE_TARGET = 768;

	/** How far above the floor to look for cover. */
	private static final int SHELTER_SCAN_HEIGHT = 18;

	private HabitatSampler()
	{
	}

	/** Samples the loaded portion of the given mask. Returns {@link HabitatMetrics#UNKNOWN} for an
	 * empty mask rather than reporting an empty habitat as though it had been measured. */
	public static HabitatMetrics sample(final ServerLevel level, final InteriorMask mask)
	{
		final HabitatMetrics.Accumulator acc = new HabitatMetrics.Accumulator();
		if (mask.isEmpty()) return HabitatMetrics.UNKNOWN;

		final ChunkCache chunks = new ChunkCache(level);
		final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		mask.forEachSample(SAMPLE_TARGET, (x, z) -> {
			final LevelChunk chunk = chunks.at(x, z);
			// Unloaded columns are skipped without being counted, so a pass can end with fewer
			// samples than the mask offered.
			if (chunk == null) return;

			// The topmost motion-blocking block below any canopy is taken as the floor the residents live on.
			final int floorY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) - 1;
			// The heightmap is at or below the minimum when the column has no motion-blocking
			// block, so there is no floor to sample.
			if (floorY < level.getMinY()) return;

			pos.set(x, floorY, z);
			final BlockState floor = chunk.getBlockState(pos);

			// This reads the fluid state, so a waterlogged block also counts as wet.
			final boolean wet = floor.getFluidState().is(FluidTags.WATER);
			boolean planted = isVegetation(floor);
			if (!planted)
			{
				pos.set(x, floorY + 1, z);
				planted = isVegetation(chunk.getBlockState(pos));
			}

			// Scan upward from two blocks above the floor for cover. Solid cover within four blocks
			// also counts as a low ceiling.
			boolean sheltered = false;
			boolean lowCeiling = false;
			// Starts at dy 2, so the block directly above the floor never counts as cover; only
			// the vegetation check looks there.
			for (int dy = 2; dy <= SHELTER_SCAN_HEIGHT; dy++)
			{
				final int y = floorY + dy;
				if (y > level.getMaxY() - 1) break;
				pos.set(x, y, z);
				final BlockState overhead = chunk.getBlockState(pos);
				if (overhead.isAir()) continue;
				if (overhead.getBlock() instanceof ShelterMarker || overhead.isSolidRender())
				{
					sheltered = true;
					// Only solid cover or a marker can set a low ceiling. Leaves below shelter the
					// cell but leave it eligible as open ground.
					lowCeiling = dy <= 4;
					break;
				}
				// Leaves shelter without being solid.
				if (overhead.is(BlockTags.LEAVES))
				{
					sheltered = true;
					break;
				}
			}

			// A cell is rough when the ground around it is uneven, estimated as the height difference
			// to the column two blocks east rather than by scanning the whole patch.
			boolean rough = false;
			// The neighbour may lie in another chunk. If that chunk is unloaded, the cell counts
			// as level. For example, floors at 64 and 67 are rough, but 64 and 66 are not.
			final LevelChunk east = chunks.at(x + 2, z);
			if (east != null)
			{
				final int neighbourY = east.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (x + 2) & 15, z & 15) - 1;
				rough = Math.abs(neighbourY - floorY) > 2;
			}

			acc.addSample(wet, planted, !rough && !lowCeiling && !wet, sheltered, rough, floorY);
		});

		return acc.toMetrics(level.getGameTime());
	}

	private static boolean isVegetation(final BlockState state)
	{
		return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.is(BlockTags.SAPLINGS)
				|| state.is(BlockTags.FLOWERS) || state.is(BlockTags.CROPS)
				|| state.is(Blocks.SHORT_GRASS)
				|| state.is(Blocks.TALL_GRASS)
				|| state.is(Blocks.FERN)
				|| state.is(Blocks.LARGE_FERN)
				|| state.is(Blocks.MOSS_BLOCK)
				|| state.is(Blocks.MOSS_CARPET);
	}

	/**
	 * Remembers the last chunk looked up, since consecutive samples usually fall in the same chunk.
	 * Uses getChunkNow, so an unloaded chunk gives null instead of being loaded.
	 */
	private static final class ChunkCache
	{
		private final ServerLevel level;
		/**
		 * Chunk coordinates from x >> 4 can never reach Integer.MIN_VALUE, so the first lookup
		 * always misses the cache.
		 */
		private int lastX = Integer.MIN_VALUE;
		private int lastZ = Integer.MIN_VALUE;
		private LevelChunk last;

		ChunkCache(ServerLevel level) { this.level = level; }

		LevelChunk at(int x, int z)
		{
			// An arithmetic shift floors negatives, so x = -1 falls in chunk -1, at local x 15.
			int cx = x >> 4;
			int cz = z >> 4;
			if (cx == lastX && cz == lastZ) return last;
			lastX = cx;
			lastZ = cz;
			// A null result is cached too, so repeated samples in an unloaded chunk return null
			// without another lookup.
			last = level.getChunkSource().getChunkNow(cx, cz);
			return last;
		}
	}
}
