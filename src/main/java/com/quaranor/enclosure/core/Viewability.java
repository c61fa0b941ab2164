package com.quaranor.enclosure.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * How much of the enclosure's interior lies within sight range of at least one of its viewing
 * structures.
 *
 * <p>The estimate is deliberately cheap rather than a real ray cast. Each viewing position is a
 * source; an interior cell is credited when it is within {@link #SIGHT_RANGE} horizontally. It
 * ignores blocks that would break the line of sight, which overstates visibility on a solid-walled
 * enclosure.
 */
public final class Viewability
{
	/** Horizontal sight range in blocks. */
	private static final int SIGHT_RANGE = 52;

	/** Interior cells sampled, at constant stride, to estimate coverage rather than measure it exactly. */
	private static final int SAMPLES = 128;

	/** The most viewing positions tested, so the cost of a pass over every sample stays bounded. */
	private static final int MAX_NODES = 64;

	private Viewability()
	{
	}

	/**
	 * Returns the percentage of sampled interior cells within {@link #SIGHT_RANGE} of any viewing
	 * position, <tt>-1</tt> when the enclosure has no interior, or 0 when it has no viewing
	 * structure recorded.
	 *
	 * @param data the enclosure data; its interior mask and viewing structures are the inputs.
	 */
	public static int measure(final EnclosureData data)
	{
		final InteriorMask floor = data.interior();
		// Returns -1 so a missing interior reads as "unknown" in band, distinct from 0 for no
		// viewpoint.
		if (floor.isEmpty())
		{
			return -1;
		}
		final List<BlockPos> nodes = subsample(data.viewingStructures());
		if (nodes.isEmpty())
		{
			return 0;
		}
		final int[] seen = {0};
		final int[] total = {0};
		// Compares squared distances, with 52 squared being 2704, so no square root is needed.
		final int rangeSq = SIGHT_RANGE * SIGHT_RANGE;
		floor.forEachSample(SAMPLES, (x, z) -> {
			total[0]++;
			for (final BlockPos n : nodes)
			{
				final int dx = n.getX() - x;
				final int dz = n.getZ() - z;
				if (dx * dx + dz * dz <= rangeSq)
				{
					seen[0]++;
					// Stops at the first viewpoint in range, so each cell is credited at most
					// once.
					break;
				}
			}
		});
		// Integer percentage truncates. For example, 127 of 128 cells seen gives 99.
		return total[0] == 0 ? 0 : seen[0] * 100 / total[0];
	}

	/** The UI band for a visibility percentage: "excellent", "good", "fair" or "poor", or "unknown"
	 * for a value below zero. */
	public static String band(final int percent)
	{
		if (percent < 0) return "unknown";
		if (percent >= 70) return "excellent";
		if (percent >= 45) return "good";
		if (percent >= 20) return "fair";
		return "poor";
	}

	/** Thins the set to at most {@link #MAX_NODES} evenly spread positions on the same principle as
	 * {@link InteriorMask}'s samples, so a large structure's many cells do not each need a
	 * distance test. */
	private static List<BlockPos> subsample(final Set<BlockPos> set)
	{
		final List<BlockPos> out = new ArrayList<>(Math.min(MAX_NODES, set.size()));
		if (set.isEmpty()) return out;
		// For example, 200 positions give stride 3, which yields about 67 candidates capped at 64.
		// Which positions are chosen follows the set's iteration order.
		final int stride = Math.max(1, set.size() / MAX_NODES);
		int i = 0;
		for (final BlockPos p : set)
		{
			if (i++ % stride != 0) continue;
			out.add(p);
			if (out.size() >= MAX_NODES) break;
		}
		return out;
	}
}
