package com.quaranor.enclosure.core;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * The set of enclosed floor cells, as a bitset over the containing box.
 */
public final class InteriorMask
{
	/** The largest size accepted on either axis. */
	public static final int MAX_EDGE = 1536;

	/** The largest number of cells accepted in the box; this is the binding limit on an allocation. */
	public static final int MAX_CELLS = 1_800_000;

	/**
	 * A single shared instance. With zero size, index rejects every cell, so set on it does
	 * nothing and it stays empty.
	 */
	private static final InteriorMask EMPTY = new InteriorMask(0, 0, 0, 0, new long[0], 0);

	private final int minX;
	private final int minZ;
	private final int sizeX;
	private final int sizeZ;
	private final long[] bits;
	/**
	 * Not final: only set changes it, and load recomputes it from the bits, because it is never
	 * saved.
	 */
	private int area;

	private InteriorMask(int minX, int minZ, int sizeX, int sizeZ, long[] bits, int area)
	{
		this.minX = minX;
		this.minZ = minZ;
		this.sizeX = sizeX;
		this.sizeZ = sizeZ;
		this.bits = bits;
		this.area = area;
	}

	public static InteriorMask empty()
	{
		return EMPTY;
	}

	public static InteriorMask allocate(final int minX, final int minZ, final int sizeX, final int sizeZ)
	{
		// An out-of-range size gives the shared read-only EMPTY rather than a writable mask, so
		// callers must check isEmpty.
		if (sizeX <= 0 || sizeZ <= 0 || sizeX > MAX_EDGE || sizeZ > MAX_EDGE) return EMPTY;
		final long cells = (long) sizeX * (long) sizeZ;
		if (cells > MAX_CELLS) return EMPTY;
		// One bit per cell, rounded up to whole words. For example, 100 by 100 is 10000 cells,
		// which needs 157 longs.
		return new InteriorMask(minX, minZ, sizeX, sizeZ, new long[(int) ((cells + 63L) >>> 6)], 0);
	}

	public boolean isEmpty()
	{
		return area == 0;
	}

	public int minX() { return minX; }

	public int minZ() { return minZ; }

	public int sizeX() { return sizeX; }

	public int sizeZ() { return sizeZ; }

	/** The largest x inside the box, inclusive. */
	public int maxX() { return minX + sizeX - 1; }

	public int maxZ() { return minZ + sizeZ - 1; }

	public int area()
	{
		return area;
	}

	public int centreX()
	{
		return minX + sizeX / 2;
	}

	public int centreZ()
	{
		return minZ + sizeZ / 2;
	}

	/** Index of a cell in the bitset, or -1 if out of bounds. Shared by every other method here so
	 * they can never disagree about where a cell lives in the bitset. */
	private int index(final int x, final int z)
	{
		final int dx = x - minX;
		final int dz = z - minZ;
		if (dx < 0 || dz < 0 || dx >= sizeX || dz >= sizeZ) return -1;
		// Row-major with x varying fastest. forEachCell and forEachSample invert this with i %
		// sizeX and i / sizeX. It fits in an int because cells are capped at MAX_CELLS.
		return dz * sizeX + dx;
	}

	public void set(final int x, final int z)
	{
		final int i = index(x, z);
		if (i < 0) return;
		final int word = i >>> 6;
		final long bit = 1L << (i & 63);
		// Area grows only when the bit was clear, so setting the same cell twice keeps it
		// accurate.
		if ((bits[word] & bit) == 0L)
		{
			bits[word] |= bit;
			area++;
		}
	}

	public boolean contains(final int x, final int z)
	{
		final int i = index(x, z);
		if (i < 0) return false;
		return (bits[i >>> 6] & (1L << (i & 63))) != 0L;
	}

	public boolean contains(final BlockPos pos)
	{
		return contains(pos.getX(), pos.getZ());
	}

	/** Whether the interior contains this world position, mapped through floor so negatives are correct. */
	public boolean containsPosition(final double x, final double z)
	{
		return contains(Mth.floor(x), Mth.floor(z));
	}

	/**
	 * True when the whole square patch of given radius around the cell is interior.
	 */
	public boolean isDeepInterior(final int x, final int z, final int radius)
	{
		if (radius <= 0) return contains(x, z);
		for (int dz = -radius; dz <= radius; dz++)
		{
			for (int dx = -radius; dx <= radius; dx++)
			{
				if (!contains(x + dx, z + dz)) return false;
			}
		}
		return true;
	}

	/**
	 * The first radius, up to the cap, at which the square ring around the cell leaves the
	 * interior, or the cap if it never does. Zero means the cell is not interior at all.
	 */
	public int clearanceAt(final int x, final int z, final int maxRadius)
	{
		if (!contains(x, z)) return 0;
		// Returning r means rings 1 to r-1 were fully interior and ring r has a gap.
		for (int r = 1; r <= maxRadius; r++)
		{
			for (int d = -r; d <= r; d++)
			{
				if (!contains(x + d, z - r) || !contains(x + d, z + r)
						|| !contains(x - r, z + d) || !contains(x + r, z + d))
				{
					return r;
				}
			}
		}
		return maxRadius;
	}

	/**
	 * Estimates the widest clearance anywhere in the interior, in blocks, without the per-cell scan
	 * of clearanceAt. The mask is reduced to a coarse grid of fully interior blocks, and a two-pass
	 * chamfer distance transform finds the coarse cell farthest from any gap.
	 */
	public int turningClearance()
	{
		if (area == 0) return 0;
		/* Size one coarse cell to fit the whole mask in at most 128 on a side, so the distance work
		 * below stays at most 128 * 128 entries regardless of how large the mask is. */
		final int cs = Math.max(1, Mth.ceil(Math.max(sizeX, sizeZ) / 128.0f));
		final int cw = (sizeX + cs - 1) / cs;
		final int cd = (sizeZ + cs - 1) / cs;
		if (cw <= 0 || cd <= 0) return 0;
		final int[] grid = new int[cw * cd];
		for (int cz = 0; cz < cd; cz++)
		{
			for (int cx = 0; cx < cw; cx++)
			{
				// A quarter of the int range, so adding 1 to a neighbour's value cannot overflow.
				grid[cz * cw + cx] = !coarseSolid(cx, cz, cs) ? 0
						: (cx == 0 || cz == 0 || cx + 1 == cw || cz + 1 == cd) ? 1 : Integer.MAX_VALUE / 4;
			}
		}
		/* A forward and a backward pass over the 8 neighbours give each coarse cell its distance
		 * to the nearest gap. */
		for (int cz = 0; cz < cd; cz++)
		{
			for (int cx = 0; cx < cw; cx++)
			{
				final int i = cz * cw + cx;
				if (grid[i] == 0) continue;
				int best = grid[i];
				if (cx > 0) best = Math.min(best, grid[i - 1] + 1);
				if (cz > 0) best = Math.min(best, grid[i - cw] + 1);
				if (cx > 0 && cz > 0) best = Math.min(best, grid[i - cw - 1] + 1);
				if (cx + 1 < cw && cz > 0) best = Math.min(best, grid[i - cw + 1] + 1);
				grid[i] = best;
			}
		}
		int widest = 0;
		for (int cz = cd - 1; cz >= 0; cz--)
		{
			for (int cx = cw - 1; cx >= 0; cx--)
			{
				final int i = cz * cw + cx;
				if (grid[i] == 0) continue;
				int best = grid[i];
				if (cx + 1 < cw) best = Math.min(best, grid[i + 1] + 1);
				if (cz + 1 < cd) best = Math.min(best, grid[i + cw] + 1);
				if (cx + 1 < cw && cz + 1 < cd) best = Math.min(best, grid[i + cw + 1] + 1);
				if (cx > 0 && cz + 1 < cd) best = Math.min(best, grid[i + cw - 1] + 1);
				grid[i] = best;
				// The maximum is taken only in the backward pass, once each cell has seen both
				// directions.
				if (best > widest) widest = best;
			}
		}
		/* Scale the coarse distance back to blocks. */
		return widest * cs;
	}

	/** True when every cell in one coarse block is interior, for turningClearance. */
	private boolean coarseSolid(final int cx, final int cz, final int cs)
	{
		final int x0 = minX + cx * cs;
		final int z0 = minZ + cz * cs;
		for (int dz = 0; dz < cs; dz++)
		{
			for (int dx = 0; dx < cs; dx++)
			{
				if (!contains(x0 + dx, z0 + dz)) return false;
			}
		}
		return true;
	}

	/** Receives the world x and z of a cell. */
	@FunctionalInterface
	public interface CellConsumer { void accept(int x, int z); }

	/** Visits every interior cell, by iterating the set bits directly rather than testing every cell
	 * of the box. */
	public void forEachCell(final CellConsumer consumer)
	{
		for (int word = 0; word < bits.length; word++)
		{
			long bitsLeft = bits[word];
			while (bitsLeft != 0L)
			{
				final int b = Long.numberOfTrailingZeros(bitsLeft);
				bitsLeft &= bitsLeft - 1;
				final int i = (word << 6) + b;
				consumer.accept(minX + (i % sizeX), minZ + (i / sizeX));
			}
		}
	}

	/**
	 * Visits up to maxCells interior cells, subsampled with a stride when the area
	 * is larger.
	 */
	public void forEachSample(final int maxCells, final CellConsumer consumer)
	{
		if (area == 0 || maxCells <= 0) return;
		// Integer stride, rounded up. For example, an area of 3000 with 768 wanted gives stride 4,
		// which yields 750 samples spread over the whole interior.
		final int stride = Math.max(1, (int) (((long) area + maxCells - 1L) / maxCells));
		int seen = 0;
		int taken = 0;
		for (int word = 0; word < bits.length && taken < maxCells; word++)
		{
			long bitsLeft = bits[word];
			while (bitsLeft != 0L && taken < maxCells)
			{
				final int b = Long.numberOfTrailingZeros(bitsLeft);
				bitsLeft &= bitsLeft - 1;
				if (seen++ % stride == 0)
				{
					final int i = (word << 6) + b;
					consumer.accept(minX + (i % sizeX), minZ + (i / sizeX));
					taken++;
				}
			}
		}
	}

	/** Mean clearance over interior samples, capped at maxRadius per sample. */
	public int meanClearance(final int maxRadius)
	{
		if (area == 0 || maxRadius <= 0) return 0;
		// Single-element arrays are used so the lambda can update the totals.
		final int[] total = {0};
		final int[] count = {0};
		forEachSample(96, (x, z) -> {
			total[0] += clearanceAt(x, z, maxRadius);
			count[0]++;
		});
		// The mean truncates toward zero.
		return count[0] == 0 ? 0 : total[0] / count[0];
	}

	/** Finds an interior cell near the centre, or null if there is none. */
	public int[] findInteriorNearCentre()
	{
		if (area == 0) return null;
		final int cx = centreX();
		final int cz = centreZ();
		if (contains(cx, cz)) return new int[] {cx, cz};
		final int max = Math.max(sizeX, sizeZ);
		// Searches square rings outward. Within a ring, the first hit in top, bottom, left, right
		// order wins.
		for (int r = 1; r <= max; r++)
		{
			for (int d = -r; d <= r; d++)
			{
				if (contains(cx + d, cz - r)) return new int[] {cx + d, cz - r};
				if (contains(cx + d, cz + r)) return new int[] {cx + d, cz + r};
				if (contains(cx - r, cz + d)) return new int[] {cx - r, cz + d};
				if (contains(cx + r, cz + d)) return new int[] {cx + r, cz + d};
			}
		}
		return null;
	}

	public CompoundTag save()
	{
		final CompoundTag tag = new CompoundTag();
		tag.putInt("MinX", minX);
		tag.putInt("MinZ", minZ);
		tag.putInt("SizeX", sizeX);
		tag.putInt("SizeZ", sizeZ);
		tag.putLongArray("Bits", bits);
		return tag;
	}

	public static InteriorMask load(final CompoundTag tag)
	{
		final int sizeX = tag.getIntOr("SizeX", 0);
		final int sizeZ = tag.getIntOr("SizeZ", 0);
		if (sizeX <= 0 || sizeZ <= 0 || sizeX > MAX_EDGE || sizeZ > MAX_EDGE) return EMPTY;
		final long cells = (long) sizeX * (long) sizeZ;
		if (cells > MAX_CELLS) return EMPTY;
		final long[] bits = tag.getLongArray("Bits").orElse(new long[0]);
		// The word count must match the stored size exactly, or the whole mask is rejected as
		// EMPTY.
		if (bits.length != (int) ((cells + 63L) >>> 6)) return EMPTY;
		int area = 0;
		for (final long w : bits) area += Long.bitCount(w);
		// Missing origin fields default to 0, but the sizes and bits have already been validated
		// above.
		return new InteriorMask(tag.getIntOr("MinX", 0), tag.getIntOr("MinZ", 0), sizeX, sizeZ, bits, area);
	}
}
