package com.quaranor.enclosure.core;

import com.quaranor.enclosure.Enclosures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;

/**
 * The habitat features of one enclosure, sampled from the loaded world inside the interior mask:
 * how much of it is water, how much is vegetation, how much is open ground, how much is sheltered,
 * and how rough it is.
 *
 * <p>The sampling is best-effort. A sample only counts where the chunk is loaded, so partially
 * loaded enclosures produce slightly noisy numbers.
 */
public final class HabitatMetrics
{
	/** The metrics of an enclosure that has not been sampled yet. */
	public static final HabitatMetrics UNKNOWN = new HabitatMetrics(0, 0, 0, 0, 0, 0, 0, Long.MIN_VALUE);

	/**
	 * The six counts are independent tallies over the same samples, so a cell can add to several
	 * and the fractions need not sum to 1.
	 */
	private final int samples;
	private final int water;
	private final int vegetation;
	private final int open;
	private final int shelter;
	private final int rough;
	private final int averageSurfaceY;
	private final long sampledAtGameTime;

	public HabitatMetrics(int samples, int water, int vegetation, int open, int shelter, int rough, int averageSurfaceY, long sampledAtGameTime)
	{
		this.samples = samples;
		this.water = water;
		this.vegetation = vegetation;
		this.open = open;
		this.shelter = shelter;
		this.rough = rough;
		this.averageSurfaceY = averageSurfaceY;
		this.sampledAtGameTime = sampledAtGameTime;
	}

	/** True once at least one sample has been taken. */
	public boolean isKnown()
	{
		return samples > 0;
	}

	public int samples()
	{
		return samples;
	}

	/** The game time at which the figures were taken. */
	public long sampledAtGameTime()
	{
		return sampledAtGameTime;
	}

	/** The average surface level across the sampled floor. */
	public int averageSurfaceY()
	{
		return averageSurfaceY;
	}

	private float fraction(final int count)
	{
		// With no samples every fraction is 0, which is what UNKNOWN reports for all of them.
		return samples <= 0 ? 0.0f : (float) count / (float) samples;
	}

	public float waterFraction()
	{
		return fraction(water);
	}

	/** The share of the enclosure that is not water. */
	public float landFraction()
	{
		// On UNKNOWN this is 1.0, because waterFraction is 0 there.
		return 1.0f - waterFraction();
	}

	/** The fraction of samples with vegetation at or just above the surface. */
	public float vegetationFraction()
	{
		return fraction(vegetation);
	}

	/** The fraction of open ground: dry, level, and without a low ceiling. */
	public float openFraction()
	{
		return fraction(open);
	}

	/** The fraction under cover. */
	public float shelterFraction()
	{
		return fraction(shelter);
	}

	/** The fraction where the ground is uneven. */
	public float roughFraction()
	{
		return fraction(rough);
	}

	/**
	 * Space the animal can actually move through, which for an aquatic creature is water rather than
	 * open ground.
	 */
	public float navigableFraction(final boolean aquatic)
	{
		return aquatic ? waterFraction() : openFraction();
	}

	/**
	 * How adequate the available shelter is, banded from the sheltered fraction.
	 */
	public ShelterQuality shelterQuality()
	{
		final float cover = shelterFraction();
		// Bands by share of samples under cover. For example, 30 sheltered of 200 gives 0.15,
		// which is SUFFICIENT; 36 of 200 gives 0.18, which is EXCELLENT.
		if (cover >= 0.18f) return ShelterQuality.EXCELLENT;
		if (cover >= 0.06f) return ShelterQuality.SUFFICIENT;
		return ShelterQuality.INADEQUATE;
	}

	public enum ShelterQuality
	{
		INADEQUATE("inadequate", 0xFFC94F4F),
		SUFFICIENT("sufficient", 0xFFD1B23F),
		EXCELLENT("excellent", 0xFF5FD1A8);

		private final String key;
		private final int colour;

		ShelterQuality(final String key, final int colour)
		{
			this.key = key;
			this.colour = colour;
		}

		public int colour()
		{
			return colour;
		}

		public Component displayName()
		{
			return Component.translatable(Enclosures.tk("shelter." + key));
		}
	}

	public CompoundTag save()
	{
		final CompoundTag tag = new CompoundTag();
		tag.putInt("Samples", samples);
		tag.putInt("Water", water);
		tag.putInt("Vegetation", vegetation);
		tag.putInt("Open", open);
		tag.putInt("Shelter", shelter);
		tag.putInt("Rough", rough);
		tag.putInt("SurfaceY", averageSurfaceY);
		tag.putLong("At", sampledAtGameTime);
		return tag;
	}

	public static HabitatMetrics load(final CompoundTag tag)
	{
		final int samples = tag.getIntOr("Samples", 0);
		// A non-positive count returns the shared UNKNOWN, and every other stored field, including
		// the game time, is dropped.
		if (samples <= 0) return UNKNOWN;
		return new HabitatMetrics(samples, tag.getIntOr("Water", 0), tag.getIntOr("Vegetation", 0),
				tag.getIntOr("Open", 0), tag.getIntOr("Shelter", 0), tag.getIntOr("Rough", 0),
				tag.getIntOr("SurfaceY", 0), tag.getLongOr("At", 0L));
	}

	/**
	 * The game time is not sent, and the field order here must match read exactly.
	 */
	public void write(final FriendlyByteBuf buf)
	{
		buf.writeVarInt(samples);
		buf.writeVarInt(water);
		buf.writeVarInt(vegetation);
		buf.writeVarInt(open);
		buf.writeVarInt(shelter);
		buf.writeVarInt(rough);
		buf.writeVarInt(averageSurfaceY);
	}

	public static HabitatMetrics read(final FriendlyByteBuf buf)
	{
		// sampledAtGameTime is not on the wire, so a copy read here always carries 0.
		return new HabitatMetrics(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
				buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), 0L);
	}

	/**
	 * Gathers samples one cell at a time as the mask is walked, and folds them into a result once
	 * the pass is done.
	 */
	public static final class Accumulator
	{
		private int samples;
		private int water;
		private int vegetation;
		private int open;
		private int shelter;
		private int rough;
		/**
		 * A long, so summing hundreds of surface heights cannot overflow.
		 */
		private long surfaceYSum;

		public void addSample(final boolean wet, final boolean planted, final boolean openPatch, final boolean sheltered, final boolean roughCell, final int surfaceY)
		{
			samples++;
			if (wet) water++;
			if (planted) vegetation++;
			if (openPatch) open++;
			if (sheltered) shelter++;
			if (roughCell) rough++;
			surfaceYSum += surfaceY;
		}

		public int samples()
		{
			return samples;
		}

		public HabitatMetrics toMetrics(final long gameTime)
		{
			if (samples <= 0) return UNKNOWN;
			// Integer division truncates toward zero. For example, a sum of -7 over 2 samples
			// gives -3.
			return new HabitatMetrics(samples, water, vegetation, open, shelter, rough,
					(int) (surfaceYSum / samples), gameTime);
		}
	}
}
