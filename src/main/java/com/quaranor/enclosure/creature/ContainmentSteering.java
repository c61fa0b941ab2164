package com.quaranor.enclosure.creature;

import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.core.InteriorMask;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.quaranor.enclosure.species.SpeciesProfiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps calm residents inside their enclosure's interior mask.
 *
 * <p>The resident roster is rebuilt only every {@link #ROSTER_REFRESH_TICKS};
 * per creature, the work is a few mask probes and a one-step look-ahead.
 *
 * <p>Steering is expressed as {@link PathNavigation#stop} and a look target
 * rather than raw motion, so the creature never teleports anywhere.
 */
public final class ContainmentSteering {
    /** How often the resident roster is rebuilt. */
    private static final int ROSTER_REFRESH_TICKS = 20;

    /** Minimum spacing between vetoes on one creature, to avoid hammering it. */
    private static final int VETO_COOLDOWN_TICKS = 10;

    /** Probe directions: the four axis offsets and the four diagonals. */
    private static final int[][] PROBES = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    /** Cap on the anti-clip margin, in blocks. */
    private static final int MAX_MARGIN = 28;
    /** Upper bound on the turn-radius look-ahead, in blocks. */
    private static final int MAX_LOOKAHEAD = 48;

    private ContainmentSteering() {}

    /** A resident paired with its enclosure and profile, resolved at refresh. */
    private record Resident(Mob mob, EnclosureData enclosure, SpeciesProfile profile) {}

    /**
     * Rosters hold Mob references, so a roster can be up to ROSTER_REFRESH_TICKS old when it is
     * steered.
     */
    private static final Map<ResourceKey<Level>, List<Resident>> ROSTERS = new HashMap<>();
    /** When each creature was last vetoed, to enforce {@link #VETO_COOLDOWN_TICKS}. */
    private static final Map<UUID, Long> LAST_VETO = new HashMap<>();

    /**
     * One steering pass for a level: refreshes the roster on schedule and
     * steers every resident.
     */
    public static void tick(ServerLevel level, EnclosureManager manager) {
        long now = level.getGameTime();
        List<Resident> roster = ROSTERS.get(level.dimension());
        // A null roster covers the first tick in each dimension. After that, rebuilds happen only
        // on ticks that are multiples of 20.
        if (roster == null || now % ROSTER_REFRESH_TICKS == 0L) {
            roster = rebuildRoster(level, manager);
            ROSTERS.put(level.dimension(), roster);
        }
        if (roster.isEmpty()) return;

        for (Resident resident : roster) {
            steer(level, resident, now);
        }
    }

    /**
     * Scans the enclosures once and resolves their living residents, so the
     * steering pass that follows never touches the enclosure registry.
     */
    private static List<Resident> rebuildRoster(ServerLevel level, EnclosureManager manager) {
        List<Resident> roster = new ArrayList<>();
        for (EnclosureData data : manager.all()) {
            if (data.residents().isEmpty() || data.interior().isEmpty()) continue;
            for (UUID id : data.residents()) {
                if (!(level.getEntity(id) instanceof Mob mob) || mob.isRemoved()) continue;
                SpeciesProfile profile = SpeciesProfiles.get(mob.getType());
                if (profile == null) continue;
                roster.add(new Resident(mob, data, profile));
            }
        }
        return roster;
    }

    /**
     * Contains one resident. A creature that wants out or has a breach target
     * is left alone.
     */
    private static void steer(ServerLevel level, Resident resident, long now) {
        Mob mob = resident.mob();
        // Agitated creatures and those stalking a breach are deliberately left free to break out.
        if (ComfortCalculator.wantsOut(mob) || CreatureState.breachTarget(mob) != null) return;

        // A creature with an attack target is not steered.
        if (mob.getTarget() != null) return;

        InteriorMask mask = resident.enclosure().interior();
        int bx = Mth.floor(mob.getX());
        int bz = Mth.floor(mob.getZ());
        // Only creatures currently standing inside the mask are steered.
        if (!mask.contains(bx, bz)) return;

        int margin = effectiveMargin(mob, resident.profile(), mask);
        // A creature clips when any probe at the margin leaves the mask. A margin of 0 never
        // clips.
        boolean clips = margin > 0 && !probeClear(mask, bx, bz, margin);

        PathNavigation nav = mob.getNavigation();
        Path path = nav.getPath();

        // PATH LOOK-AHEAD: veto a path whose target lies outside the mask.
        if (path != null && !nav.isDone()) {
            BlockPos target = path.getTarget();
            // While this creature is on cooldown, the bad path survives. The heading check also
            // fails its cooldown, and the running-path return then exits.
            if (!mask.contains(target.getX(), target.getZ()) && canVeto(mob, now)) {
                nav.stop();
                markVetoed(mob, now);
                return;
            }
        }

        // HEADING LOOK-AHEAD: project the current motion one turn radius ahead
        // and veto before the creature leaves.
        if (willLeave(mob, resident.profile(), mask) && canVeto(mob, now)) {
            nav.stop();
            markVetoed(mob, now);
            // The probe distance is raised to at least one block, so a zero margin can still
            // produce an inward heading.
            faceInward(mob, mask, bx, bz, Math.max(1, margin));
            return;
        }

        // With a path still running, leave the creature to it. Otherwise turn a
        // clipping creature inward without cancelling its goals.
        if (path != null && !nav.isDone()) return;
        if (clips && mob instanceof PathfinderMob) {
            faceInward(mob, mask, bx, bz, margin);
        }
    }

    /**
     * Projects the creature's horizontal heading out to its preferred turn
     * radius and reports whether that point leaves the mask.
     */
    private static boolean willLeave(Mob mob, SpeciesProfile profile, InteriorMask mask) {
        Vec3 velocity = mob.getDeltaMovement();
        double speed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // Headings below 0.02 blocks per tick are ignored. This also avoids dividing by a
        // near-zero speed.
        if (speed < 0.02) return false;
        // A turn radius of 0.3 rounds up to 1 and is then raised to the 2-block minimum.
        int radius = Mth.clamp(Mth.ceil(profile.spatial().preferredTurnRadius()), 2, MAX_LOOKAHEAD);
        double lx = mob.getX() + (velocity.x / speed) * radius;
        double lz = mob.getZ() + (velocity.z / speed) * radius;
        return !mask.contains(Mth.floor(lx), Mth.floor(lz));
    }

    /**
     * The anti-clip margin: the species' body margin for this mob's width,
     * capped at {@link #MAX_MARGIN} and at just under half the mask's short axis.
     */
    private static int effectiveMargin(Mob mob, SpeciesProfile profile, InteriorMask mask) {
        // A mask with a 10-block short axis caps the margin at 4. Masks 3 or fewer blocks across
        // get 0, which disables clip checks.
        int m = Math.min(MAX_MARGIN, profile.bodyMargin(mob.getBbWidth()));
        int shortAxis = Math.min(mask.sizeX(), mask.sizeZ());
        return Mth.clamp(Math.min(m, shortAxis / 2 - 1), 0, MAX_MARGIN);
    }

    /** True when all eight probes at {@code margin} fall inside the mask. */
    private static boolean probeClear(InteriorMask mask, int bx, int bz, int margin) {
        for (int[] p : PROBES) {
            // Diagonal probes sit a margin along both axes, about 1.41 × margin away.
            if (!mask.contains(bx + p[0] * margin, bz + p[1] * margin)) return false;
        }
        return true;
    }

    /**
     * Turns the creature's look toward the interior, opposite the probes that
     * fall outside the mask.
     */
    private static void faceInward(Mob mob, InteriorMask mask, int bx, int bz, int margin) {
        double dx = 0.0;
        double dz = 0.0;
        for (int[] p : PROBES) {
            // Each outside probe pushes the heading the opposite way. For example, outside probes
            // at (1, 0) and (1, 1) sum to (-2, -1).
            if (!mask.contains(bx + p[0] * margin, bz + p[1] * margin)) {
                dx -= p[0];
                dz -= p[1];
            }
        }
        // No outside probes, or outside probes that cancel symmetrically, leave the look
        // unchanged.
        if (dx == 0.0 && dz == 0.0) return;
        double len = Math.sqrt(dx * dx + dz * dz);
        // The look point is 8 blocks out at eye height, which turns the head without tilting it.
        double lookDistance = 8.0;
        mob.getLookControl().setLookAt(
                mob.getX() + (dx / len) * lookDistance,
                mob.getEyeY(),
                mob.getZ() + (dz / len) * lookDistance);
    }

    private static boolean canVeto(Mob mob, long now) {
        Long last = LAST_VETO.get(mob.getUUID());
        return last == null || now - last >= VETO_COOLDOWN_TICKS;
    }

    private static void markVetoed(Mob mob, long now) {
        LAST_VETO.put(mob.getUUID(), now);
        // Bound growth by dropping every entry past a high-water mark.
        if (LAST_VETO.size() > 512) LAST_VETO.clear();
    }

    /** Drops cached per-dimension state. */
    public static void clear() {
        ROSTERS.clear();
        LAST_VETO.clear();
    }

}
