/*
 * Classifies an enclosure's ground into HabitatZones and keeps the result in a static cache keyed
 * by enclosure id, so that every creature in one enclosure reads one instance. get returns the
 * cached map while it is younger than REFRESH_TICKS and the enclosure area is unchanged; otherwise
 * it builds a new one. A build adds structure positions first, then puts each sampled interior
 * column into exactly one zone. Each zone keeps at most MAX_PER_ZONE points, first come first
 * served, read through points, has, pick and nearest. invalidate and clear drop entries so that
 * the next get rebuilds.
 */
package com.quaranor.enclosure.creature.zone;

import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.InteriorMask;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A sampled map of one enclosure's {@link HabitatZone}s.
 * <p>
 * Zones are derived, not stored. The map samples a bounded number of interior points and
 * caches the result per enclosure, so every creature in the enclosure asks the same object.
 * It is rebuilt when the enclosure's area changes, or after {@link #REFRESH_TICKS}.
 */
public final class HabitatZoneMap
{
    /**
     * Number of interior samples requested from the mask per build.
     */
    private static final int PROBES = 320;
    /**
     * 2400 game ticks: two minutes at 20 ticks per second.
     */
    private static final int REFRESH_TICKS = 20 * 120;
    /**
     * add drops points beyond this cap, so structures added before sampling take precedence; it
     * also caps the boundary depth.
     */
    private static final int MAX_PER_ZONE = 24;

    /**
     * Entries stay until they are invalidated, cleared or replaced by a rebuild.
     */
    private static final Map<UUID, HabitatZoneMap> CACHE = new ConcurrentHashMap<>();

    private final Map<HabitatZone, List<BlockPos>> points = new EnumMap<>(HabitatZone.class);
    private final long builtAt;
    private final int area;

    private HabitatZoneMap(long builtAt, int area)
    {
        this.builtAt = builtAt;
        this.area = area;
        for (HabitatZone zone : HabitatZone.values())
        {
            points.put(zone, new ArrayList<>());
        }
    }

    /** The enclosure's map, built on demand and shared by every creature in it. */
    public static HabitatZoneMap get(ServerLevel level, EnclosureData data)
    {
        HabitatZoneMap existing = CACHE.get(data.id());
        long now = level.getGameTime();
        // Only the area is compared, so a reshaped enclosure with the same area keeps its cached
        // map until that map ages out.
        if (existing != null && now - existing.builtAt < REFRESH_TICKS && existing.area == data.area())
        {
            return existing;
        }
        HabitatZoneMap built = build(level, data);
        CACHE.put(data.id(), built);
        return built;
    }

    public static void invalidate(UUID enclosure)
    {
        CACHE.remove(enclosure);
    }

    public static void clear()
    {
        CACHE.clear();
    }

    public List<BlockPos> points(HabitatZone zone)
    {
        // The constructor gives every zone a list, so the default only guards the lookup.
        return points.getOrDefault(zone, List.of());
    }

    public boolean has(HabitatZone zone)
    {
        return !points(zone).isEmpty();
    }

    /** A random point of the zone, or null if the sample found none. */
    @Nullable
    public BlockPos pick(HabitatZone zone, RandomSource random)
    {
        List<BlockPos> candidates = points(zone);
        return candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
    }

    /** The zone point nearest to the given position, null if the zone is absent. */
    @Nullable
    public BlockPos nearest(HabitatZone zone, BlockPos from)
    {
        BlockPos nearest = null;
        double best = Double.MAX_VALUE;
        for (BlockPos point : points(zone))
        {
            double d = point.distSqr(from);
            if (d < best)
            {
                best = d;
                nearest = point;
            }
        }
        return nearest;
    }

    private static HabitatZoneMap build(ServerLevel level, EnclosureData data)
    {
        InteriorMask mask = data.interior();
        HabitatZoneMap map = new HabitatZoneMap(level.getGameTime(), data.area());
        // An empty interior yields a map with every zone empty, and get still caches it.
        if (mask.isEmpty())
        {
            return map;
        }

        // Structures first: they are certainties, the sample only has to find the rest.
        for (BlockPos feeder : data.feeders())
        {
            map.add(HabitatZone.FEEDING, feeder.above());
        }
        for (BlockPos shelter : data.shelters())
        {
            map.add(HabitatZone.SHELTER, shelter.above());
        }
        for (BlockPos viewing : data.viewingStructures())
        {
            map.add(HabitatZone.VIEWING_EDGE, viewing);
        }

        // Boundary band width is ceil(sqrt(area) * 0.06) clamped to 2..24: area 10000 gives 6,
        // area 400 gives ceil(1.2) = 2.
        int boundaryDepth = Math.max(2, Math.min(MAX_PER_ZONE, Mth.ceil(Math.sqrt(data.area()) * 0.06F)));

        mask.forEachSample(PROBES, (x, z) ->
        {
            // getChunkNow returns null for unloaded chunks, so samples there are skipped rather
            // than loading the chunk.
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null)
            {
                return;
            }
            // With this heightmap, surface is the first block above the highest motion-blocking
            // non-leaf block, and below is that block, which may be water.
            int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
            BlockPos surface = new BlockPos(x, y, z);
            BlockState below = chunk.getBlockState(new BlockPos(x, y - 1, z));
            BlockState at = chunk.getBlockState(surface);

            // The order of these tests sets priority: boundary, water, cover, open, and rough as
            // the remainder.
            if (mask.clearanceAt(x, z, boundaryDepth) < boundaryDepth)
            {
                map.add(HabitatZone.BOUNDARY, surface);
                return;
            }
            if (at.getFluidState().is(FluidTags.WATER) || below.getFluidState().is(FluidTags.WATER))
            {
                map.add(HabitatZone.WATER, surface);
                return;
            }
            // Leaves three blocks above the surface count as an overhanging canopy.
            if (at.is(BlockTags.LEAVES) || at.is(BlockTags.LOGS) || chunk.getBlockState(surface.above(3)).is(BlockTags.LEAVES))
            {
                map.add(HabitatZone.COVER, surface);
                return;
            }
            // Ground that is not natural stone, stone bricks or mossy cobblestone counts as open.
            if (!below.is(BlockTags.BASE_STONE_OVERWORLD) && !below.is(BlockTags.STONE_BRICKS) && !below.is(Blocks.MOSSY_COBBLESTONE))
            {
                map.add(HabitatZone.OPEN, surface);
                return;
            }
            map.add(HabitatZone.ROUGH, surface);
        });
        return map;
    }

    private void add(HabitatZone zone, BlockPos pos)
    {
        List<BlockPos> list = points.get(zone);
        // Storing immutable() copies keeps a stored point from changing if a mutable position is
        // passed.
        if (list.size() < MAX_PER_ZONE)
        {
            list.add(pos.immutable());
        }
    }
}
