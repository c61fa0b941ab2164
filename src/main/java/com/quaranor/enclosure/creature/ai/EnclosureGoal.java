package com.quaranor.enclosure.creature.ai;

import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.core.InteriorMask;
import com.quaranor.enclosure.creature.CreatureState;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.quaranor.enclosure.species.SpeciesProfiles;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Base for goals that know about the enclosure. The pen lookup is cached, and
 * the helpers here give access to the species profile, body clearance and
 * interior target points.
 */
public abstract class EnclosureGoal extends Goal {
    /**
     * 40 ticks is about two seconds at 20 ticks per second.
     */
    private static final int CACHE_TICKS = 40;
    /** Upper bound on the body margin used for clearance checks. */
    protected static final int MAX_CLEARANCE_PROBE = 10;

    protected final Mob mob;

    private @Nullable EnclosureData cached;
    private long cachedAt = -CACHE_TICKS;

    protected EnclosureGoal(Mob mob) {
        this.mob = mob;
    }

    protected boolean onServer() {
        return mob.level() instanceof ServerLevel;
    }

    protected ServerLevel server() {
        return (ServerLevel) mob.level();
    }

    /**
     * This mob's enclosure, refreshed every couple of seconds. Falls back to a
     * spatial lookup so freshly spawned and pushed mobs still right themselves.
     */
    protected @Nullable EnclosureData enclosure() {
        if (!onServer()) return null;
        long now = server().getGameTime();
        // Within the window the previous result is returned, including null.
        if (now - cachedAt < CACHE_TICKS) return cached;
        cachedAt = now;

        EnclosureManager manager = EnclosureManager.get(server());
        EnclosureData data = manager.byId(CreatureState.enclosure(mob));
        if (data == null) {
            // A pen found by position is adopted only if its topology is valid. Otherwise it is
            // returned for this call but not assigned to the mob.
            data = manager.enclosureContaining(mob.getX(), mob.getZ());
            if (data != null && data.isTopologyValid()) {
                manager.assignResident(mob, data);
                CreatureState.setEnclosure(mob, data.id());
            }
        }
        cached = data;
        return data;
    }

    protected @Nullable SpeciesProfile profile() {
        return SpeciesProfiles.get(mob.getType());
    }

    /** Interior room required around this mob, capped at {@link #MAX_CLEARANCE_PROBE}. */
    protected int bodyMargin(SpeciesProfile p) {
        // The cap keeps clearance probes bounded even for very wide bodies.
        return Math.min(MAX_CLEARANCE_PROBE, p.bodyMargin(mob.getBbWidth()));
    }

    protected boolean tooCloseToBoundary(EnclosureData data, SpeciesProfile p) {
        InteriorMask interior = data.interior();
        // With no interior mask, the mob is never treated as too close.
        if (interior.isEmpty()) return false;
        int margin = bodyMargin(p);
        if (margin <= 0) return false;
        // Clearance below the margin means the body would overlap the boundary.
        return interior.clearanceAt(Mth.floor(mob.getX()), Mth.floor(mob.getZ()), margin) < margin;
    }

    /**
     * A random point inside the interior that keeps body clearance, with a
     * surface Y. Falls back to a point near the interior's centre; null when
     * neither is available.
     */
    protected @Nullable BlockPos findInteriorTarget(EnclosureData data, SpeciesProfile p, int attempts) {
        InteriorMask interior = data.interior();
        if (interior.isEmpty()) return null;
        int margin = bodyMargin(p);
        for (int i = 0; i < attempts; i++) {
            // The bounding box is sampled, so points outside the mask are skipped below. Math.max
            // keeps the nextInt bound positive when a size is zero.
            int x = interior.minX() + mob.getRandom().nextInt(Math.max(1, interior.sizeX()));
            int z = interior.minZ() + mob.getRandom().nextInt(Math.max(1, interior.sizeZ()));
            if (!interior.contains(x, z)) continue;
            if (margin > 0 && interior.clearanceAt(x, z, margin) < margin) continue;
            BlockPos surface = surfaceAt(x, z);
            if (surface != null) return surface;
        }
        // Fall back to a point near the centre rather than standing still.
        int[] centre = interior.findInteriorNearCentre();
        // The centre fallback skips the clearance check.
        return centre == null ? null : surfaceAt(centre[0], centre[1]);
    }

    /** Ground surface at a column from the heightmap, or null if unloaded. */
    protected @Nullable BlockPos surfaceAt(int x, int z) {
        // getChunkNow returns only chunks already loaded and never loads one. x >> 4 and x & 15
        // also work for negatives: x=-1 gives chunk -1, local 15.
        LevelChunk chunk = server().getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) return null;
        // This heightmap gives the first free Y above the topmost motion-blocking block that is
        // not leaves.
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        return new BlockPos(x, y, z);
    }
}
