/*
 * Holds coordination state for velociraptor packs in memory, one PackState per pack UUID inside a
 * per-level map, and exposes static operations that pack members call during their ticks. Entry
 * points get the pack's state through state(), which creates it on demand, so a query for an
 * unknown pack returns defaults instead of failing. The state covers territory sites, rank
 * assignment, formation slots and encircling geometry around a target, a shared target with an
 * engagement verdict, one attack token and one feeding turn at a time, pack calls, retreat,
 * carcass tracking synced with the ecosystem store, scent marks, egg spacing and remembered player
 * tactics. Time always arrives as game ticks, and several methods compare a stored update tick
 * with gameTime so repeated calls in one tick do not compound. A subset of fields round-trips
 * through NBT via savePersistentState and restorePersistentState, and maintenance prunes packs
 * left untouched longer than PACK_STATE_TTL.
 */
package com.quaranor.entity;

import com.quaranor.world.ecosystem.EcosystemCoordinator;
import com.quaranor.world.ecosystem.EcosystemSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Has only static members; the private constructor keeps it from being instantiated.
 */
final class VelociraptorPackCoordinator {
    /**
     * Each tactic is a distinct power of two so several fit in one int mask; recordPlayerTactics
     * ORs them together, so SHIELD plus FIRE is stored as 1 | 4 = 5.
     */
    static final int TACTIC_SHIELD = 1;
    static final int TACTIC_RANGED = 2;
    static final int TACTIC_FIRE = 4;
    static final int TACTIC_HEIGHT = 8;
    static final int TACTIC_WATER = 16;
    static final int TACTIC_SPRINT = 32;

    /**
     * The outer map has weak keys, so a ServerLevel referenced nowhere else can be collected
     * together with all of its pack states.
     */
    private static final Map<ServerLevel, Map<UUID, PackState>> LEVEL_STATES = new WeakHashMap<>();
    /**
     * Holds the tick of the last prune for each level, and gates how often maintenance scans that
     * level's packs.
     */
    private static final Map<ServerLevel, Long> LAST_PRUNE_AT = new WeakHashMap<>();
    /**
     * At 20 ticks per second this is ten minutes without a maintenance call before another pack's
     * prune removes the state.
     */
    private static final long PACK_STATE_TTL = 12000L;
    /**
     * While the current target was confirmed within this many ticks and is still alive,
     * shareTarget rejects a different candidate.
     */
    private static final long TARGET_LOCK_TICKS = 160L;
    /**
     * Sets the minimum spacing between formation rebuilds when the only trigger is a slot map that
     * no longer matches the attackers.
     */
    private static final long FORMATION_REFRESH_TICKS = 80L;

    private VelociraptorPackCoordinator() {}

    /**
     * Creates both map levels lazily, so even read-only queries such as leaderId or waterSite
     * leave an empty PackState behind for the given pack.
     */
    private static PackState state(ServerLevel level, UUID packId) {
        return LEVEL_STATES
                .computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(packId, ignored -> new PackState());
    }

    /**
     * Refreshes the calling pack's lastTouchedAt first, then may prune the other packs of the
     * level. The calling pack is excluded by key, so it survives even when its timestamp was old
     * before this call.
     */
    static void maintenance(ServerLevel level, UUID packId, long gameTime) {
        PackState current = state(level, packId);
        current.lastTouchedAt = gameTime;
        // Stale pack states are pruned at most once every 1200 ticks per level.
        Long lastPrune = LAST_PRUNE_AT.get(level);
        // With the last prune at 1000, a call at 2100 returns here because 1100 < 1200; a call at
        // 2200 goes on to prune.
        if (lastPrune != null && gameTime - lastPrune < 1200L) {
            return;
        }
        // The prune time is recorded before the scan, so the next scan on this level waits a full
        // 1200 ticks whatever the scan removes.
        LAST_PRUNE_AT.put(level, gameTime);
        Map<UUID, PackState> states = LEVEL_STATES.get(level);
        if (states == null) {
            return;
        }
        // An entry goes only when it is not the calling pack and more than 12000 ticks have passed
        // since any method last set its lastTouchedAt.
        states.entrySet().removeIf(entry ->
                !entry.getKey().equals(packId)
                        && gameTime - entry.getValue().lastTouchedAt > PACK_STATE_TTL);
    }

    /**
     * Rebuilds the territory layout only when the centre moved or the radius changed by more than
     * half a block. A rebuild overwrites the den, nest, lookout and patrol points, including a
     * nest placed by setNestSite.
     */
    static void configureTerritory(ServerLevel level, UUID packId, BlockPos centre, float radius) {
        PackState current = state(level, packId);
        if (current.territoryCentre != null
                && current.territoryCentre.equals(centre)
                && Math.abs(current.territoryRadius - radius) <= 0.5F) {
            return;
        }
        // An immutable copy is stored so later changes to a mutable BlockPos passed by the caller
        // cannot move the territory.
        current.territoryCentre = centre.immutable();
        current.territoryRadius = radius;
        buildTerritorySites(current, packId);
    }

    /**
     * Derives a fixed layout from the centre, the radius and an angle seeded by the pack UUID, so
     * the same pack gets the same sites on every rebuild. Example: with radius 48, the nest lies
     * about 8.6 blocks out, the two lookouts about 27.8 blocks out on opposite sides, and the
     * patrol points alternate between about 23.0 and 32.6 blocks. All sites keep the centre's Y.
     */
    private static void buildTerritorySites(PackState current, UUID packId) {
        BlockPos centre = current.territoryCentre == null ? BlockPos.ZERO : current.territoryCentre;
        // The radius is floored at 24, so a small territory still spreads its sites out; radius 10
        // is laid out as 24.
        double radius = Math.max(24.0D, current.territoryRadius);
        // floorMod keeps a negative hashCode in 0..359, giving a seed angle from 0 up to just
        // under 2π radians.
        double seed = Math.floorMod(packId.hashCode(), 360) * Math.PI / 180.0D;
        current.denSite = centre;
        current.nestSite = offset(centre, seed + 0.55D, radius * 0.18D);
        current.lookoutSites.clear();
        current.lookoutSites.add(offset(centre, seed + 0.15D, radius * 0.58D));
        // The second lookout is offset by π from the first, which puts the two on opposite sides
        // of the centre.
        current.lookoutSites.add(offset(centre, seed + Math.PI + 0.15D, radius * 0.58D));
        current.patrolRoute.clear();
        // Six points at 60-degree steps; even indices sit on the inner ring (0.48 × radius) and
        // odd ones on the outer ring (0.68 × radius), so the route zig-zags in and out.
        for (int i = 0; i < 6; i++) {
            double angle = seed + i * Math.PI * 2.0D / 6.0D;
            double distance = radius * (i % 2 == 0 ? 0.48D : 0.68D);
            current.patrolRoute.add(offset(centre, angle, distance));
        }
    }

    /**
     * Converts a polar offset on the XZ plane into a block position, rounding each axis to the
     * nearest block; Y is copied from the centre.
     */
    private static BlockPos offset(BlockPos centre, double angle, double distance) {
        return new BlockPos(
                centre.getX() + (int) Math.round(Math.cos(angle) * distance),
                centre.getY(),
                centre.getZ() + (int) Math.round(Math.sin(angle) * distance));
    }

    /**
     * Returns the caller's fallback until a territory has been configured or restored.
     */
    static BlockPos denSite(ServerLevel level, UUID packId, BlockPos fallback) {
        PackState current = state(level, packId);
        return current.denSite == null ? fallback : current.denSite;
    }

    /**
     * Returns the nest computed by buildTerritorySites or placed by setNestSite, otherwise the
     * caller's fallback.
     */
    static BlockPos nestSite(ServerLevel level, UUID packId, BlockPos fallback) {
        PackState current = state(level, packId);
        return current.nestSite == null ? fallback : current.nestSite;
    }

    /**
     * The override stays until the next territory rebuild recomputes the nest.
     */
    static void setNestSite(ServerLevel level, UUID packId, BlockPos site) {
        state(level, packId).nestSite = site.immutable();
    }

    /**
     * floorMod wraps any index, negative ones included: with two lookouts, index 3 gives entry 1
     * and index -1 also gives entry 1.
     */
    static BlockPos lookoutSite(ServerLevel level, UUID packId, int index, BlockPos fallback) {
        PackState current = state(level, packId);
        if (current.lookoutSites.isEmpty()) {
            return fallback;
        }
        return current.lookoutSites.get(Math.floorMod(index, current.lookoutSites.size()));
    }

    /**
     * Wraps the index around the six-point route, so a patroller can keep incrementing it: index 7
     * gives point 1 and index -2 gives point 4.
     */
    static BlockPos patrolPoint(ServerLevel level, UUID packId, int index, BlockPos fallback) {
        PackState current = state(level, packId);
        if (current.patrolRoute.isEmpty()) {
            return fallback;
        }
        return current.patrolRoute.get(Math.floorMod(index, current.patrolRoute.size()));
    }

    /**
     * A null site is ignored, so this method can set or move the water site but cannot clear it.
     */
    static void setWaterSite(ServerLevel level, UUID packId, @Nullable BlockPos site) {
        if (site != null) {
            state(level, packId).waterSite = site.immutable();
        }
    }

    /**
     * Stays null until setWaterSite or a restore supplies a position.
     */
    @Nullable
    static BlockPos waterSite(ServerLevel level, UUID packId) {
        return state(level, packId).waterSite;
    }

    /**
     * Ranks living members of this pack deterministically: members are sorted by UUID string,
     * babies become JUVENILE, and adults get ranks by their position in that order. A signature of
     * member UUIDs plus an A or B age flag lets the method skip recomputing when membership and
     * ages are unchanged and the last ranking is under 400 ticks old.
     */
    static void refreshRoles(ServerLevel level, UUID packId, List<VelociraptorEntity> members, long gameTime) {
        PackState current = state(level, packId);
        List<VelociraptorEntity> snapshot = new ArrayList<>();
        for (VelociraptorEntity member : members) {
            // Members that died or belong to another pack are dropped before the signature is
            // built, so they neither keep a rank nor change the signature.
            if (member.isAlive() && packId.equals(member.getPackId())) {
                snapshot.add(member);
            }
        }
        // Sorting by UUID string makes the ranking independent of the order the caller's list
        // happens to be in.
        snapshot.sort(Comparator.comparing(member -> member.getUUID().toString()));
        StringBuilder signature = new StringBuilder();
        for (VelociraptorEntity member : snapshot) {
            signature.append(member.getUUID()).append(member.isBaby() ? 'B' : 'A');
        }
        String nextSignature = signature.toString();
        // An identical signature still forces a recompute once 400 ticks have passed since the
        // last one.
        if (nextSignature.equals(current.roleSignature) && gameTime - current.rolesUpdatedAt < 400L) {
            return;
        }
        current.roleSignature = nextSignature;
        current.rolesUpdatedAt = gameTime;
        // Clearing first means a member that left the pack loses its entry and falls back to
        // HUNTER in role().
        current.roles.clear();
        List<VelociraptorEntity> adults = new ArrayList<>();
        for (VelociraptorEntity member : snapshot) {
            if (member.isBaby()) {
                current.roles.put(member.getUUID(), VelociraptorPackRank.JUVENILE);
            } else {
                adults.add(member);
            }
        }
        // The first adult in UUID order leads; a pack of only babies has no leader.
        current.leaderId = adults.isEmpty() ? null : adults.get(0).getUUID();
        for (int index = 0; index < adults.size(); index++) {
            VelociraptorPackRank role;
            if (index == 0) {
                role = VelociraptorPackRank.LEADER;
            } else if (index == 1 && adults.size() >= 3 || index == 6 && adults.size() >= 8) {
                role = VelociraptorPackRank.SENTINEL;
            } else {
                role = index % 2 == 0 ? VelociraptorPackRank.FLANKER : VelociraptorPackRank.HUNTER;
            }
            current.roles.put(adults.get(index).getUUID(), role);
        }
    }

    /**
     * A baby is always JUVENILE regardless of the stored map; an adult without an entry, for
     * example before the first refreshRoles, counts as HUNTER.
     */
    static VelociraptorPackRank role(ServerLevel level, UUID packId, UUID memberId, boolean baby) {
        if (baby) {
            return VelociraptorPackRank.JUVENILE;
        }
        return state(level, packId).roles.getOrDefault(memberId, VelociraptorPackRank.HUNTER);
    }

    /**
     * Null until refreshRoles has seen at least one adult, and after a refresh that finds none.
     */
    @Nullable
    static UUID leaderId(ServerLevel level, UUID packId) {
        return state(level, packId).leaderId;
    }

    /**
     * Returns this member's slot index in the ring around the target, or -1 when it is not a
     * living adult of the pack in the given list. Slots are rebuilt when the target changes, the
     * attacker set or its rank order changes, or the slot map no longer matches the attackers and
     * at least 80 ticks have passed since the last rebuild. Otherwise the stored slots are
     * returned untouched, so members calling in the same tick agree on them.
     */
    static int formationSlot(
            ServerLevel level,
            UUID packId,
            LivingEntity target,
            List<VelociraptorEntity> members,
            UUID memberId,
            long gameTime) {
        PackState current = state(level, packId);
        List<VelociraptorEntity> attackers = new ArrayList<>();
        for (VelociraptorEntity member : members) {
            if (!member.isAlive() || member.isBaby() || !packId.equals(member.getPackId())) {
                continue;
            }
            attackers.add(member);
        }
        // This rank-then-UUID order exists to build the signature, so a change of ranks alone also
        // counts as an attacker change.
        attackers.sort(Comparator
                .comparingInt((VelociraptorEntity member) -> formationPriority(current.roles.getOrDefault(member.getUUID(), VelociraptorPackRank.HUNTER)))
                .thenComparing(member -> member.getUUID().toString()));

        StringBuilder signatureBuilder = new StringBuilder();
        for (VelociraptorEntity attacker : attackers) {
            signatureBuilder.append(attacker.getUUID()).append(';');
        }
        String signature = signatureBuilder.toString();
        UUID targetId = target.getUUID();
        boolean targetChanged = !targetId.equals(current.formationTargetId);
        boolean attackersChanged = !signature.equals(current.formationSignature);
        // True when a slotted member has left or a new attacker has no slot yet, found by
        // comparing the key set with the current attacker UUIDs.
        boolean slotsIncomplete = current.formationSlots.size() != attackers.size()
                || !current.formationSlots.keySet().containsAll(attackers.stream().map(Entity::getUUID).toList());
        boolean refreshTooSoon = gameTime - current.formationUpdatedAt < FORMATION_REFRESH_TICKS;
        // && binds tighter than ||, so refreshTooSoon only throttles the slotsIncomplete case; a
        // new target or changed signature always rebuilds at once.
        if (targetChanged || attackersChanged || slotsIncomplete && !refreshTooSoon) {
            List<VelociraptorEntity> reordered = new ArrayList<>();
            if (targetChanged || current.formationSlots.isEmpty()) {
                // Order attackers by their angle around the target, starting from the leader.
                double sign = Math.floorMod(packId.hashCode(), 2) == 0 ? 1.0D : -1.0D;
                // The parity of the pack hash picks the winding direction, and sorting by the
                // directed angle lists attackers in the order they stand around the target.
                attackers.sort(Comparator.comparingDouble(member -> directedFormationAngle(target, member, sign)));
                // Rotates the angular order so the leader gets slot 0 while the neighbours keep
                // their order: [A, B, L, C] with the leader at index 2 becomes [L, C, A, B].
                int leaderIndex = -1;
                for (int i = 0; i < attackers.size(); i++) {
                    if (attackers.get(i).getUUID().equals(current.leaderId)) {
                        leaderIndex = i;
                        break;
                    }
                }
                if (leaderIndex >= 0) {
                    for (int i = 0; i < attackers.size(); i++) {
                        reordered.add(attackers.get((leaderIndex + i) % attackers.size()));
                    }
                } else {
                    // Without a leader among the attackers, the angular order is kept as sorted
                    // and slot 0 goes to the smallest angle.
                    reordered.addAll(attackers);
                }
                // circleDirection is set from the same parity here, so circlePhase advances the
                // phase the way the slots were laid out.
                current.circleDirection = sign;
            } else {
                // Keeps the existing relative order for attackers that already hold a slot, then
                // appends newcomers by rank priority and UUID; renumbering afterwards closes gaps
                // left by members that departed.
                attackers.stream()
                        .filter(member -> current.formationSlots.containsKey(member.getUUID()))
                        .sorted(Comparator.comparingInt(member -> current.formationSlots.get(member.getUUID())))
                        .forEach(reordered::add);
                attackers.stream()
                        .filter(member -> !current.formationSlots.containsKey(member.getUUID()))
                        .sorted(Comparator
                                .comparingInt((VelociraptorEntity member) ->
                                        formationPriority(current.roles.getOrDefault(member.getUUID(), VelociraptorPackRank.HUNTER)))
                                .thenComparing(member -> member.getUUID().toString()))
                        .forEach(reordered::add);
            }
            current.formationTargetId = targetId;
            current.formationSignature = signature;
            current.formationUpdatedAt = gameTime;
            // Slots are rewritten from 0 to n-1, so any previous numbering is discarded.
            current.formationSlots.clear();
            for (int i = 0; i < reordered.size(); i++) {
                current.formationSlots.put(reordered.get(i).getUUID(), i);
            }
            // The phase is reseeded from where the attackers actually stand, so the orbit begins
            // near their present positions instead of forcing everyone to run to preset angles.
            if (targetChanged || current.circleTargetId == null || !targetId.equals(current.circleTargetId)) {
                current.circleTargetId = targetId;
                current.circlePhase = initialCirclePhase(target, reordered, current.formationSlots, current.circleDirection);
                current.circlePhaseUpdatedAt = gameTime;
                current.circleCentre = target.position();
                current.circleCentreUpdatedAt = gameTime;
            }
        }
        return current.formationSlots.getOrDefault(memberId, -1);
    }

    /**
     * atan2 yields (-π, π]; adding 2π to negatives maps it into [0, 2π), and a negative sign
     * mirrors it so sorting walks the other way. Example: offset (0, 0, 1) gives π/2, or 3π/2 when
     * mirrored.
     */
    private static double directedFormationAngle(LivingEntity centre, VelociraptorEntity member, double sign) {
        Vec3 offset = member.position().subtract(centre.position());
        double angle = Math.atan2(offset.z, offset.x);
        if (angle < 0.0D) angle += Math.PI * 2.0D;
        return sign > 0.0D ? angle : Math.PI * 2.0D - angle;
    }

    /**
     * Estimates a common phase such that phase + direction·2π·slot/count lands near each member's
     * measured angle. Each member contributes its measured angle minus its slot offset; with 4
     * members, slot 1, direction +1 and a measured angle of π, that contribution is π − π/2 = π/2.
     * The contributions are averaged as unit vectors, so angles just either side of ±π average to
     * π rather than 0.
     */
    private static double initialCirclePhase(
            LivingEntity centre, List<VelociraptorEntity> members, Map<UUID, Integer> slots, double direction) {
        if (members.isEmpty()) {
            // An empty ring has no angles to average, so the phase starts at 0.
            return 0.0D;
        }
        double sinSum = 0.0D;
        double cosSum = 0.0D;
        int count = members.size();
        for (VelociraptorEntity member : members) {
            int slot = slots.getOrDefault(member.getUUID(), 0);
            Vec3 offset = member.position().subtract(centre.position());
            double measuredAngle = Math.atan2(offset.z, offset.x);
            double phase = measuredAngle - direction * Math.PI * 2.0D * slot / count;
            sinSum += Math.sin(phase);
            cosSum += Math.cos(phase);
        }
        // If every contribution cancels out, atan2(0, 0) returns 0 in Java, which becomes the
        // starting phase.
        return Math.atan2(sinSum, cosSum);
    }

    /**
     * Computes the point the ring orbits: the target position plus a horizontal lead along its
     * velocity. The velocity is capped at length 0.9, since 0.81 = 0.9², then scaled by 0.72 for
     * the two large species or 2.2 otherwise. Example: a small target moving (0.5, 0, 0) per tick
     * gives a desired centre 1.1 blocks ahead on X.
     */
    static Vec3 circleCentre(ServerLevel level, UUID packId, LivingEntity target, long gameTime) {
        PackState current = state(level, packId);
        UUID targetId = target.getUUID();
        Vec3 velocity = target.getDeltaMovement();
        Vec3 lead = new Vec3(velocity.x, 0.0D, velocity.z);
        if (lead.lengthSqr() > 0.81D) {
            lead = lead.normalize().scale(0.9D);
        }
        boolean largeTarget = target instanceof BrachiosaurusEntity || target instanceof TyrannosaurusEntity;
        double leadDistance = largeTarget ? 0.72D : 2.2D;
        Vec3 desired = target.position().add(lead.scale(leadDistance));
        // The centre snaps to the desired point for a new target, on the first call, or when it
        // has drifted more than 12 blocks away (144 = 12²); smaller differences are smoothed
        // below.
        if (!targetId.equals(current.circleTargetId)
                || current.circleCentre == null
                || current.circleCentre.distanceToSqr(desired) > 144.0D) {
            current.circleTargetId = targetId;
            current.circleCentre = desired;
            current.circleCentreUpdatedAt = gameTime;
            return desired;
        }
        // The once-per-tick guard stops several members calling in the same tick from applying the
        // blend repeatedly.
        if (current.circleCentreUpdatedAt != gameTime) {
            current.circleCentreUpdatedAt = gameTime;
            double blend;
            if (largeTarget) {
                // A lead above 0.025 squared, about 0.16 blocks per tick, counts as moving and
                // follows faster; large targets use the larger fractions. Example: a moving small
                // target closes 34% of the gap each tick.
                blend = lead.lengthSqr() > 0.025D ? 0.52D : 0.38D;
            } else {
                blend = lead.lengthSqr() > 0.025D ? 0.34D : 0.22D;
            }
            current.circleCentre = current.circleCentre.lerp(desired, blend);
        }
        return current.circleCentre;
    }

    /**
     * Returns the ring's rotating phase in radians, advanced once per tick by circleDirection ×
     * angularSpeed × elapsed ticks. circleDirection must already be set by formationSlot or
     * circleDirection(); while it is still 0 the phase does not move. When shouldOrbit is false
     * the tick stamp still advances, so a pause does not build up a jump when orbiting resumes.
     */
    static double circlePhase(
            ServerLevel level, UUID packId, LivingEntity target, double angularSpeed, boolean shouldOrbit, long gameTime) {
        PackState current = state(level, packId);
        UUID targetId = target.getUUID();
        if (!targetId.equals(current.circleTargetId)) {
            current.circleTargetId = targetId;
            // For a new target the phase seeds from the pack hash: floorMod by 6283 divided by
            // 1000 gives 0 to 6.282 radians, close to one full turn.
            current.circlePhase = Math.floorMod(packId.hashCode(), 6283) / 1000.0D;
            current.circlePhaseUpdatedAt = gameTime;
        }
        if (current.circlePhaseUpdatedAt != gameTime) {
            // Elapsed time is clamped to 1..5 ticks, so a gap of 100 ticks advances the phase as
            // if only 5 had passed.
            long elapsed = Math.max(1L, Math.min(5L, gameTime - current.circlePhaseUpdatedAt));
            current.circlePhaseUpdatedAt = gameTime;
            if (shouldOrbit) {
                current.circlePhase = normaliseAngle(
                        current.circlePhase + current.circleDirection * angularSpeed * elapsed);
            }
        }
        return current.circlePhase;
    }

    /**
     * Sets the direction lazily from the pack hash parity, which is the same rule formationSlot
     * uses, and returns ±1.
     */
    static double circleDirection(ServerLevel level, UUID packId) {
        PackState current = state(level, packId);
        if (current.circleDirection == 0.0D) {
            current.circleDirection = Math.floorMod(packId.hashCode(), 2) == 0 ? 1.0D : -1.0D;
        }
        return current.circleDirection;
    }

    /**
     * Follows the target's facing with a limited turn rate, so a ring laid out relative to where a
     * large target faces does not whip around when it turns. The limit is 1.25 degrees per tick
     * for a brachiosaurus and 1.75 otherwise, times the elapsed ticks clamped to 1..5. Example:
     * after a sudden 90-degree turn, a non-brachiosaurus target's heading catches up in about 52
     * ticks (90 / 1.75 ≈ 51.4).
     */
    static double largeTargetRingHeading(ServerLevel level, UUID packId, LivingEntity target, long gameTime) {
        PackState current = state(level, packId);
        UUID targetId = target.getUUID();
        // With pitch 0 the vector is horizontal, so atan2 of its Z and X gives the yaw as an angle
        // on the XZ plane.
        Vec3 facingVector = Vec3.directionFromRotation(0.0F, target.getYRot());
        double targetHeading = Math.atan2(facingVector.z, facingVector.x);
        if (!targetId.equals(current.largeRingHeadingTargetId)
                || current.largeRingHeadingUpdatedAt == Long.MIN_VALUE) {
            current.largeRingHeadingTargetId = targetId;
            current.largeRingHeading = targetHeading;
            current.largeRingHeadingUpdatedAt = gameTime;
            return targetHeading;
        }
        if (current.largeRingHeadingUpdatedAt != gameTime) {
            long elapsed = Math.max(1L, Math.min(5L, gameTime - current.largeRingHeadingUpdatedAt));
            current.largeRingHeadingUpdatedAt = gameTime;
            double maxTurn = target instanceof BrachiosaurusEntity
                    ? Math.toRadians(1.25D)
                    : Math.toRadians(1.75D);
            // The difference is normalised first so the heading turns the short way: from 170°
            // toward -170° it turns +20°, not -340°.
            double turn = normaliseAngle(targetHeading - current.largeRingHeading);
            turn = Math.max(-maxTurn * elapsed, Math.min(maxTurn * elapsed, turn));
            current.largeRingHeading = normaliseAngle(current.largeRingHeading + turn);
        }
        return current.largeRingHeading;
    }

    /**
     * Maps any angle into (-π, π] by whole 2π steps; each step is one loop pass, so a huge input
     * takes proportionally many passes.
     */
    private static double normaliseAngle(double angle) {
        while (angle <= -Math.PI) angle += Math.PI * 2.0D;
        while (angle > Math.PI) angle -= Math.PI * 2.0D;
        return angle;
    }

    /**
     * Lower numbers sort first: the leader leads formation order and juveniles would come last.
     */
    private static int formationPriority(VelociraptorPackRank role) {
        return switch (role) {
            case LEADER -> 0;
            case FLANKER -> 1;
            case HUNTER -> 2;
            case SENTINEL -> 3;
            case JUVENILE -> 4;
        };
    }

    /**
     * Samples the target's motion once per tick relative to the supplied mouth position and
     * returns counters describing whether it is fleeing or settling. Later callers in the same
     * tick receive the values computed from the first caller's mouth. Escape ticks rise by 1 per
     * escaping sample up to 40 and fall by 1 otherwise; settled ticks rise by 1 up to 60 when the
     * target is nearly still and keeps its distance, and fall by 2 otherwise.
     */
    static TargetMotionSnapshot targetMotion(ServerLevel level, UUID packId, LivingEntity target, Vec3 currentMouth, long gameTime) {
        PackState current = state(level, packId);
        UUID targetId = target.getUUID();
        if (!targetId.equals(current.motionTargetId)) {
            current.motionTargetId = targetId;
            // Switching targets resets the counters, and -1 in lastTargetDistance marks that there
            // is no previous sample, so the first distance trend is 0.
            current.lastMotionSampleAt = Long.MIN_VALUE;
            current.targetEscapeTicks = 0;
            current.targetSettledTicks = 0;
            current.lastTargetDistance = -1.0D;
        }
        if (current.lastMotionSampleAt != gameTime) {
            current.lastMotionSampleAt = gameTime;
            Vec3 velocity = target.getDeltaMovement();
            Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0D, velocity.z);
            Vec3 mouthToTarget = target.position().subtract(currentMouth);
            Vec3 horizontalOffset = new Vec3(mouthToTarget.x, 0.0D, mouthToTarget.z);
            double distance = Math.sqrt(horizontalOffset.lengthSqr());
            double distanceTrend = current.lastTargetDistance < 0.0D ? 0.0D : distance - current.lastTargetDistance;
            current.lastTargetDistance = distance;
            // A near-zero offset is not normalised, because its direction would be meaningless;
            // outward speed is taken as 0.
            double outwardSpeed = horizontalOffset.lengthSqr() < 0.01D
                    ? 0.0D
                    : horizontalVelocity.dot(horizontalOffset.normalize());
            // Escaping needs horizontal speed² above 0.03 (about 0.17 blocks per tick) plus either
            // outward speed above 0.085 or distance growing by more than 0.075 since the last
            // sample. Example: velocity (0.3, 0, 0) with the target 5 blocks along +X gives speed²
            // 0.09 and outward 0.3, so it escapes.
            boolean escaping = horizontalVelocity.lengthSqr() > 0.03D && (outwardSpeed
                    > 0.085D || distanceTrend > 0.075D);
            if (escaping) {
                current.targetEscapeTicks = Math.min(40, current.targetEscapeTicks + 1);
                current.targetSettledTicks = 0;
            } else {
                current.targetEscapeTicks = Math.max(0, current.targetEscapeTicks - 1);
                if (horizontalVelocity.lengthSqr() < 0.018D && Math.abs(distanceTrend) < 0.055D) {
                    current.targetSettledTicks = Math.min(60, current.targetSettledTicks + 1);
                } else {
                    current.targetSettledTicks = Math.max(0, current.targetSettledTicks - 2);
                }
            }
            current.targetOutwardSpeed = outwardSpeed;
            current.targetDistanceTrend = distanceTrend;
        }
        // escaping is reported only after four escaping samples net, which filters out single-tick
        // lurches.
        return new TargetMotionSnapshot(current.targetEscapeTicks >= 4, current.targetEscapeTicks, current.targetSettledTicks,
                current.targetOutwardSpeed, current.targetDistanceTrend);
    }

    /**
     * Decides whether the pack should attack, keep assessing or withdraw from this target,
     * re-evaluating at most every 8 ticks and otherwise returning the last verdict. Pack strength
     * adds the adult count, healthy adults, mean health and stamina, members attached to the
     * target and a hunger bonus; threat grows with the target's health ratio and with nearby adult
     * brachiosaurs. The branches are tried in order and the first match wins, so retreat
     * conditions outrank every engage condition.
     */
    static EngagementSnapshot evaluateEngagement(
            ServerLevel level, UUID packId, LivingEntity target, List<VelociraptorEntity> members, long gameTime) {
        PackState current = state(level, packId);
        UUID targetId = target.getUUID();
        if (!targetId.equals(current.engagementTargetId)) {
            current.engagementTargetId = targetId;
            current.engagementStartedAt = gameTime;
            current.engagementCasualties = 0;
            current.engagementDecision = EngagementDecision.HOLD;
            current.engagementReason = "new large target";
        }
        // recordCasualty sets engagementEvaluatedAt to Long.MIN_VALUE, which skips this throttle
        // so a loss is weighed on the next call.
        if (current.engagementEvaluatedAt != Long.MIN_VALUE && gameTime - current.engagementEvaluatedAt < 8L) {
            return engagementSnapshot(current);
        }
        current.engagementEvaluatedAt = gameTime;

        int adults = 0;
        int healthyAdults = 0;
        int attached = 0;
        double healthTotal = 0.0D;
        double staminaTotal = 0.0D;
        double hungerTotal = 0.0D;
        for (VelociraptorEntity member : members) {
            if (!member.isAlive() || member.isBaby() || !packId.equals(member.getPackId())) continue;
            adults++;
            // Max health is floored at 1 so the ratio cannot divide by zero; stamina is divided by
            // 100 and added as a fraction.
            double healthRatio = member.getHealth() / Math.max(1.0F, member.getMaxHealth());
            healthTotal += healthRatio;
            staminaTotal += member.getStamina() / 100.0D;
            hungerTotal += member.getHunger();
            // A healthy adult has at least 55% health and at least 32 stamina.
            if (healthRatio >= 0.55D && member.getStamina() >= 32.0F) healthyAdults++;
            if (member.isAttachedTo(target)) attached++;
        }
        double health = adults == 0 ? 0.0D : healthTotal / adults;
        double stamina = adults == 0 ? 0.0D : staminaTotal / adults;
        double hunger = adults == 0 ? 0.0D : hungerTotal / adults;
        // Tyrannosaurus needs 6 adults; any other target, brachiosaurus included, needs 8.
        int requiredAdults = target instanceof TyrannosaurusEntity ? 6 : 8;
        double targetHealthRatio = target.getHealth() / Math.max(1.0F, target.getMaxHealth());
        int defenders = 0;
        if (target instanceof BrachiosaurusEntity) {
            // Counts living adult brachiosaurs within 26 blocks of the target's box and subtracts
            // one for the target itself, clamped at 0.
            defenders = Math.max(0, level.getEntitiesOfClass(
                    BrachiosaurusEntity.class,
                    target.getBoundingBox().inflate(26.0D),
                    other -> other.isAlive() && !other.isBaby()).size() - 1);
        }
        // Pack strength is weighed against the target's threat, which grows with nearby herd defenders.
        double strength = adults
                + healthyAdults * 0.38D
                + health * 2.2D
                + stamina * 1.6D
                + attached * 0.55D
                + Math.max(0.0D, Math.min(1.4D, (hunger - 64.0D) / 20.0D));
        // Example: a full-health tyrannosaurus scores 8.2 + 3.1 = 11.3, while a full-health
        // brachiosaurus with one defender scores 10.8 + 3.8 + 2.7 = 17.3. Against that, 8 healthy
        // adults at 0.9 health, 0.8 stamina, 2 attached and hunger 80 reach 8 + 3.04 + 1.98 + 1.28
        // + 1.1 + 0.8 = 16.2.
        double threat = target instanceof TyrannosaurusEntity
                ? 8.2D + targetHealthRatio * 3.1D
                : 10.8D + targetHealthRatio * 3.8D + defenders * 2.7D;
        // The forced bonus applies only while this target is the pack's shared target and its
        // forceTarget window is open.
        boolean forced = targetId.equals(current.targetId) && current.forcedTargetUntil > gameTime;
        EngagementDecision decision;
        String reason;
        if (current.retreatUntil > gameTime) {
            decision = EngagementDecision.RETREAT;
            reason = "pack retreat active";
        } else if (adults < requiredAdults) {
            decision = EngagementDecision.RETREAT;
            reason = "insufficient adults " + adults + "/" + requiredAdults;
        } else if (current.engagementCasualties >= 2 || current.engagementCasualties >= 1 && adults <= requiredAdults) {
            decision = EngagementDecision.RETREAT;
            reason = "casualty threshold reached";
        } else if (health < 0.44D || stamina < 0.28D || healthyAdults < Math.max(3, requiredAdults - 2)) {
            decision = EngagementDecision.RETREAT;
            reason = "pack condition unsafe";
        } else if (target instanceof BrachiosaurusEntity && defenders > 0 && adults < requiredAdults + defenders * 2) {
            decision = EngagementDecision.RETREAT;
            reason = "protected brachiosaurus herd";
        } else if (forced && strength >= threat * 0.84D) {
            decision = EngagementDecision.ENGAGE;
            reason = "forced pack target with viable strength";
        } else if (hunger >= 74.0D && strength >= threat) {
            decision = EngagementDecision.ENGAGE;
            reason = "pack advantage confirmed";
        } else if (gameTime - current.engagementStartedAt > 160L) {
            decision = EngagementDecision.RETREAT;
            reason = "assessment timed out without advantage";
        } else {
            decision = EngagementDecision.HOLD;
            reason = "assessing strength and target exposure";
        }
        current.engagementDecision = decision;
        current.engagementReason = reason;
        current.engagementAdults = adults;
        current.engagementHealthyAdults = healthyAdults;
        current.engagementStrength = strength;
        current.engagementThreat = threat;
        return engagementSnapshot(current);
    }

    /**
     * Counts a loss only while the pack has a target confirmed within the last 400 ticks; the
     * count is capped at 12.
     */
    static void recordCasualty(ServerLevel level, UUID packId, long gameTime) {
        PackState current = state(level, packId);
        if (current.targetId == null || gameTime - current.targetLastConfirmedAt >= 400L) {
            return;
        }
        current.engagementCasualties = Math.min(12, current.engagementCasualties + 1);
        current.engagementEvaluatedAt = Long.MIN_VALUE;
    }

    private static EngagementSnapshot engagementSnapshot(PackState state) {
        return new EngagementSnapshot(state.engagementDecision, state.engagementReason,
                state.engagementAdults, state.engagementHealthyAdults, state.engagementCasualties,
                state.engagementStrength, state.engagementThreat);
    }

    /**
     * Proposes a shared pack target and returns whether the candidate is now that target. A
     * different candidate is refused while the current target was confirmed within
     * TARGET_LOCK_TICKS and still resolves to a living entity; otherwise the candidate replaces it
     * through assignTarget. Each accepted call re-confirms the target.
     */
    static boolean shareTarget(ServerLevel level, UUID packId, LivingEntity candidate, long gameTime) {
        PackState current = state(level, packId);
        UUID candidateId = candidate.getUUID();
        if (!candidateId.equals(current.targetId)) {
            if (current.targetId != null && gameTime - current.targetLastConfirmedAt < TARGET_LOCK_TICKS
                    && level.getEntity(current.targetId) instanceof LivingEntity currentTarget && currentTarget.isAlive()) {
                return false;
            }
            assignTarget(current, candidateId, gameTime);
        }
        current.targetLastConfirmedAt = gameTime;
        return true;
    }

    /**
     * Cancels any retreat and makes the target the pack's forced target for 1800 ticks.
     * assignTarget zeroes forcedTargetUntil, so the window has to be set after it.
     */
    static void forceTarget(ServerLevel level, UUID packId, LivingEntity target, long gameTime) {
        PackState current = state(level, packId);
        current.retreatUntil = 0L;
        assignTarget(current, target.getUUID(), gameTime);
        current.forcedTargetUntil = gameTime + 1800L;
        current.targetLastConfirmedAt = gameTime;
    }

    /**
     * Resets every per-target subsystem: no token holder, the first strike no earlier than 42
     * ticks away, and formation, circle and motion state cleared so formationSlot, circleCentre,
     * circlePhase and targetMotion reseed for the new target. The engagement assessment restarts
     * as HOLD with its clock starting now.
     */
    private static void assignTarget(PackState state, UUID targetId, long gameTime) {
        state.targetId = targetId;
        state.forcedTargetUntil = 0L;
        state.attackToken = null;
        state.tokenExpiresAt = 0L;
        state.nextAttackAt = gameTime + 42L;
        state.formationTargetId = null;
        state.formationSignature = "";
        state.formationSlots.clear();
        state.circleTargetId = null;
        state.circleCentre = null;
        state.circlePhaseUpdatedAt = Long.MIN_VALUE;
        state.circleCentreUpdatedAt = Long.MIN_VALUE;
        state.motionTargetId = null;
        state.targetEscapeTicks = 0;
        state.targetSettledTicks = 0;
        state.lastTargetDistance = -1.0D;
        state.engagementTargetId = targetId;
        state.engagementStartedAt = gameTime;
        state.engagementCasualties = 0;
        state.engagementDecision = EngagementDecision.HOLD;
        state.engagementReason = "new target";
    }

    static boolean isForcedTarget(ServerLevel level, UUID packId, LivingEntity target, long gameTime) {
        PackState current = state(level, packId);
        return target.getUUID().equals(current.targetId) && current.forcedTargetUntil > gameTime;
    }

    /**
     * Returns the live shared target, or clears all target state and returns null when there is
     * none, it has gone 400 ticks without confirmation, or its UUID no longer resolves to a living
     * entity in this level.
     */
    @Nullable
    static LivingEntity resolveTarget(ServerLevel level, UUID packId, long gameTime) {
        PackState current = state(level, packId);
        if (current.targetId == null || gameTime - current.targetLastConfirmedAt > 400L) {
            clearTarget(level, packId);
            return null;
        }
        if (level.getEntity(current.targetId) instanceof LivingEntity target && target.isAlive()) {
            return target;
        }
        clearTarget(level, packId);
        return null;
    }

    /**
     * Answers whether requestAttackToken would currently grant the token, without granting it; the
     * only side effect is clearing an expired token. The token holder always gets true; anyone
     * else needs no holder, the attack cooldown over, and not to be the last attacker still inside
     * its repeat block.
     */
    static boolean isAttackCandidateAvailable(ServerLevel level, UUID packId, UUID memberId, long gameTime) {
        PackState current = state(level, packId);
        if (current.retreatUntil > gameTime) {
            return false;
        }
        if (current.attackToken != null && gameTime >= current.tokenExpiresAt) {
            current.attackToken = null;
            current.tokenExpiresAt = 0L;
        }
        if (current.attackToken != null && !current.attackToken.equals(memberId)) {
            return false;
        }
        if (current.attackToken == null && gameTime < current.nextAttackAt) {
            return false;
        }
        return current.attackToken != null
                || !memberId.equals(current.lastAttackerId)
                || gameTime >= current.repeatAttackerBlockedUntil;
    }

    /**
     * Grants the pack's single attack token, so at most one member strikes at a time. The holder
     * asking again renews it, and the hold lasts at least 12 ticks: maximumTicks 5 expires at
     * gameTime + 12. Without a holder, the token waits for nextAttackAt, and the last attacker
     * also waits until repeatAttackerBlockedUntil, which passes the turn to another member.
     */
    static boolean requestAttackToken(ServerLevel level, UUID packId, UUID memberId, long gameTime, int maximumTicks) {
        PackState current = state(level, packId);
        if (current.retreatUntil > gameTime) {
            return false;
        }
        if (current.attackToken != null && gameTime >= current.tokenExpiresAt) {
            current.attackToken = null;
        }
        if (current.attackToken != null && !current.attackToken.equals(memberId)) {
            return false;
        }
        if (current.attackToken == null && gameTime < current.nextAttackAt) {
            return false;
        }
        if (current.attackToken == null && memberId.equals(current.lastAttackerId)
                && gameTime < current.repeatAttackerBlockedUntil) {
            return false;
        }
        current.attackToken = memberId;
        current.tokenExpiresAt = gameTime + Math.max(12, maximumTicks);
        return true;
    }

    /**
     * Expiry is checked here as well, so a holder whose time ran out stops owning the token even
     * if it never released it.
     */
    static boolean ownsAttackToken(ServerLevel level, UUID packId, UUID memberId, long gameTime) {
        PackState current = state(level, packId);
        if (current.attackToken != null && gameTime >= current.tokenExpiresAt) {
            current.attackToken = null;
        }
        return memberId.equals(current.attackToken);
    }

    /**
     * Only the holder can release. The cooldown is at least 8 ticks and never shortens a later
     * nextAttackAt, and the same member waits a further 14 ticks. Example: released at 1000 with
     * cooldown 20 and nextAttackAt 900 gives nextAttackAt 1020 and a repeat block until 1034.
     */
    static void releaseAttackToken(ServerLevel level, UUID packId, UUID memberId, long gameTime, int cooldownTicks) {
        PackState current = state(level, packId);
        if (memberId.equals(current.attackToken)) {
            current.attackToken = null;
            current.tokenExpiresAt = 0L;
            current.lastAttackerId = memberId;
            current.nextAttackAt = Math.max(current.nextAttackAt, gameTime + Math.max(8, cooldownTicks));
            current.repeatAttackerBlockedUntil = current.nextAttackAt + 14L;
        }
    }

    /**
     * Replaces the pack's current call when its priority allows. During the cooldown set by the
     * last accepted call, only a strictly higher priority gets through; while the current call is
     * unexpired, a lower priority is rejected. Urgency is clamped to 0..3 and duration to at least
     * 20 ticks. Example: duration 400 keeps the call for 400 ticks and the cooldown for 133.
     */
    static void issueCall(
            ServerLevel level,
            UUID packId,
            VelociraptorCallType type,
            Vec3 origin,
            @Nullable LivingEntity target,
            int urgency,
            long gameTime,
            int duration) {
        PackState current = state(level, packId);
        if (gameTime < current.nextCallAt && callPriority(type) <= callPriority(current.callType)) {
            return;
        }
        if (current.callExpiresAt > gameTime && callPriority(type) < callPriority(current.callType)) {
            return;
        }
        current.callType = type;
        current.callOrigin = origin;
        current.callTargetId = target == null ? null : target.getUUID();
        current.callUrgency = Math.max(0, Math.min(3, urgency));
        current.callExpiresAt = gameTime + Math.max(20, duration);
        current.nextCallAt = gameTime + Math.max(18, duration / 3);
    }

    /**
     * The default branch covers NONE and any other call type, ranking them below CONTACT.
     */
    private static int callPriority(VelociraptorCallType type) {
        return switch (type) {
            case RETREAT -> 7;
            case DISTRESS -> 6;
            case ALARM -> 5;
            case TERRITORIAL -> 4;
            case HUNT_RALLY -> 3;
            case FOOD -> 2;
            case CONTACT -> 1;
            default -> 0;
        };
    }

    /**
     * Expired calls are reset to NONE lazily here. An active call whose target died or cannot be
     * found is still returned, just with a null target.
     */
    static CallSnapshot activeCall(ServerLevel level, UUID packId, long gameTime) {
        PackState current = state(level, packId);
        if (current.callType == VelociraptorCallType.NONE || gameTime >= current.callExpiresAt) {
            current.callType = VelociraptorCallType.NONE;
            current.callTargetId = null;
            return CallSnapshot.NONE;
        }
        LivingEntity target = null;
        if (current.callTargetId != null && level.getEntity(current.callTargetId) instanceof LivingEntity resolved
                && resolved.isAlive()) {
            target = resolved;
        }
        return new CallSnapshot(current.callType, current.callOrigin, target, current.callUrgency, current.callExpiresAt);
    }

    /**
     * Starts or extends a retreat; max keeps a longer one already running. It drops the shared
     * target, token, formation, circle and motion state, then broadcasts a RETREAT call at full
     * urgency. A RETREAT within the cooldown of an earlier RETREAT extends retreatUntil but leaves
     * the existing call in place, since equal priority is refused during the cooldown.
     */
    static void beginRetreat(ServerLevel level, UUID packId, Vec3 origin, long gameTime, int duration) {
        PackState current = state(level, packId);
        current.retreatUntil = Math.max(current.retreatUntil, gameTime + duration);
        current.retreatOrigin = origin;
        current.targetId = null;
        current.targetLastConfirmedAt = 0L;
        current.attackToken = null;
        current.tokenExpiresAt = 0L;
        current.nextAttackAt = 0L;
        current.forcedTargetUntil = 0L;
        current.formationTargetId = null;
        current.formationSignature = "";
        current.formationSlots.clear();
        current.circleTargetId = null;
        current.circleCentre = null;
        current.circlePhaseUpdatedAt = Long.MIN_VALUE;
        current.circleCentreUpdatedAt = Long.MIN_VALUE;
        current.motionTargetId = null;
        issueCall(level, packId, VelociraptorCallType.RETREAT, origin, null, 3, gameTime, duration);
    }

    static boolean isRetreating(ServerLevel level, UUID packId, long gameTime) {
        return state(level, packId).retreatUntil > gameTime;
    }

    /**
     * Vec3.ZERO until the first retreat or a restore supplies a position.
     */
    static Vec3 retreatOrigin(ServerLevel level, UUID packId) {
        return state(level, packId).retreatOrigin;
    }

    /**
     * Lets one member claim a meal from a given prey and refuses repeat claims on the same prey
     * for 200 ticks; a different prey is always accepted.
     */
    static boolean claimMeal(ServerLevel level, UUID packId, UUID targetId, long gameTime) {
        PackState current = state(level, packId);
        if (targetId.equals(current.lastMealTargetId) && gameTime - current.lastMealAt < 200L) {
            return false;
        }
        current.lastMealTargetId = targetId;
        current.lastMealAt = gameTime;
        return true;
    }

    static void registerCarcass(
            ServerLevel level, UUID packId, UUID preyId, Vec3 position, float food, long gameTime) {
        registerCarcass(level, packId, preyId, position, food, gameTime, null);
    }

    /**
     * Registers a carcass for the pack to feed on. Re-registering the same prey while food remains
     * only attaches the ecosystem id; otherwise the carcass is replaced, the feeding turn is
     * reset, expiry is set 3000 ticks out, and a FOOD call is offered for 400 ticks, subject to
     * issueCall's priority gates.
     */
    static void registerCarcass(
            ServerLevel level, UUID packId, UUID preyId, Vec3 position, float food, long gameTime,
            @Nullable UUID ecosystemCarcassId) {
        PackState current = state(level, packId);
        if (current.carcassPreyId != null && current.carcassPreyId.equals(preyId) && current.carcassFood > 0.0F) {
            if (ecosystemCarcassId != null) {
                current.ecosystemCarcassId = ecosystemCarcassId;
            }
            return;
        }
        current.carcassPreyId = preyId;
        current.ecosystemCarcassId = ecosystemCarcassId;
        current.carcassPosition = position;
        // Takes the new carcass's food amount.
        current.carcassFood = food;
        current.carcassExpiresAt = gameTime + 3000L;
        current.feedingMember = null;
        current.feedingPriority = Integer.MAX_VALUE;
        current.feedingTurnExpiresAt = 0L;
        issueCall(level, packId, VelociraptorCallType.FOOD, position, null, 1, gameTime, 400);
    }

    static void adoptEcosystemCarcass(
            ServerLevel level,
            UUID packId,
            EcosystemSavedData.CarcassSnapshot carcass,
            long gameTime) {
        // registerCarcass may return early for a known prey, and it applies a 3000-tick expiry.
        // The canonical food and expiry are therefore written afterwards.
        registerCarcass(level, packId, carcass.id(), carcass.position(), carcass.remainingFood(), gameTime,
                carcass.id());
        PackState current = state(level, packId);
        // These writes also run when registerCarcass returned early for an already known carcass,
        // so adopting it again refreshes food and expiry from the ecosystem snapshot.
        current.carcassFood = carcass.remainingFood();
        current.carcassExpiresAt = carcass.expiresAt();
    }

    /**
     * Returns the pack's carcass after reconciling it with the ecosystem store. A carcass tracked
     * only locally is first migrated into the store. An ecosystem-backed one is re-read at most
     * every 10 ticks, or at once when no local position is known. A carcass that disappeared or is
     * owned by someone else is dropped; if it has a new owner, the pack also retreats from its
     * position for 300 ticks when a tyrannosaurus owns it, or 160 otherwise.
     */
    static CarcassSnapshot carcass(ServerLevel level, UUID packId, long gameTime) {
        PackState current = state(level, packId);
        if (current.ecosystemCarcassId == null
                && current.carcassPosition != null
                && current.carcassFood > 0.05F
                && gameTime < current.carcassExpiresAt) {
            // Without a prey id, a name-based UUID is derived from the pack id and position, so
            // migrating the same carcass again yields the same id.
            UUID legacyId = current.carcassPreyId != null
                    ? current.carcassPreyId
                    : UUID.nameUUIDFromBytes(("extinction_echoes:legacy_raptor_carcass:"
                    + packId + ":" + current.carcassPosition).getBytes(StandardCharsets.UTF_8));
            current.ecosystemCarcassId = EcosystemCoordinator.migrateLegacyCarcass(
                    level, legacyId, current.carcassPosition, current.carcassFood, EcosystemSavedData.OWNER_RAPTOR_PACK, packId,
                    current.carcassExpiresAt);
        }
        if (current.ecosystemCarcassId != null
                && (current.carcassPosition == null || gameTime >= current.ecosystemSyncAt)) {
            current.ecosystemSyncAt = gameTime + 10L;
            EcosystemSavedData.CarcassSnapshot canonical =
                    EcosystemCoordinator.snapshot(level, current.ecosystemCarcassId);
            if (canonical == null || !canonical.ownedBy(EcosystemSavedData.OWNER_RAPTOR_PACK, packId)) {
                if (canonical != null && canonical.ownerId() != null) {
                    int durationTicks = canonical.ownerType() == EcosystemSavedData.OWNER_TYRANNOSAURUS ? 300 : 160;
                    beginRetreat(level, packId, canonical.position(), gameTime, durationTicks);
                }
                clearCarcass(current);
                return CarcassSnapshot.NONE;
            }
            current.carcassPosition = canonical.position();
            current.carcassFood = canonical.remainingFood();
            current.carcassExpiresAt = canonical.expiresAt();
        }
        // The final check also covers the local-only path and any food or expiry just copied from
        // the canonical snapshot.
        if (current.carcassPosition == null
                || current.carcassFood <= 0.05F
                || gameTime >= current.carcassExpiresAt) {
            clearCarcass(current);
            return CarcassSnapshot.NONE;
        }
        return new CarcassSnapshot(current.carcassPosition, current.carcassFood, current.carcassExpiresAt);
    }

    /**
     * Leaves carcassExpiresAt, lastFeedingMember and feedingRepeatBlockedUntil unchanged, so a
     * member's repeat block carries over to the next carcass; the null position and zero food are
     * what the other methods test.
     */
    private static void clearCarcass(PackState current) {
        current.carcassPreyId = null;
        current.ecosystemCarcassId = null;
        current.ecosystemSyncAt = 0L;
        current.nextCarcassClaimTouchAt = 0L;
        current.carcassPosition = null;
        current.carcassFood = 0.0F;
        current.feedingMember = null;
        current.feedingPriority = Integer.MAX_VALUE;
        current.feedingTurnExpiresAt = 0L;
    }

    /**
     * Renews the pack's claim on its ecosystem carcass, at most once every 40 ticks and only from
     * within 40 blocks of the carcass (1600 = 40²). It reads the level's own game time, unlike the
     * other methods, which take a tick argument.
     */
    static void touchCarcassClaim(ServerLevel level, UUID packId, Vec3 position) {
        PackState current = state(level, packId);
        long now = level.getGameTime();
        if (now < current.nextCarcassClaimTouchAt || current.ecosystemCarcassId == null
                || current.carcassPosition == null
                || position.distanceToSqr(current.carcassPosition) > 1600.0D) {
            return;
        }
        current.nextCarcassClaimTouchAt = now + 40L;
        EcosystemCoordinator.touchClaim(level, current.ecosystemCarcassId, EcosystemSavedData.OWNER_RAPTOR_PACK, packId);
    }

    /**
     * Grants one member at a time the right to feed. A turn that ran out is closed as if released,
     * and that member then waits 24 ticks. The current feeder renews for 72 ticks; a new feeder
     * gets 96. A smaller priority number preempts: a feeder at 3 is displaced by a request at 1
     * but not by one at 3.
     */
    static boolean requestFeedingTurn(
            ServerLevel level, UUID packId, UUID memberId, int priority, long gameTime) {
        PackState current = state(level, packId);
        if (current.carcassFood <= 0.05F || current.carcassPosition == null) {
            return false;
        }
        if (current.feedingMember != null && gameTime >= current.feedingTurnExpiresAt) {
            current.lastFeedingMember = current.feedingMember;
            current.feedingRepeatBlockedUntil = gameTime + 24L;
            current.feedingMember = null;
            current.feedingPriority = Integer.MAX_VALUE;
        }
        if (memberId.equals(current.feedingMember)) {
            current.feedingTurnExpiresAt = gameTime + 72L;
            return true;
        }
        // The repeat block only applies when nobody is feeding, so it stops the same member from
        // retaking the turn it just finished.
        if (current.feedingMember == null && memberId.equals(current.lastFeedingMember)
                && gameTime < current.feedingRepeatBlockedUntil) {
            return false;
        }
        if (current.feedingMember != null && priority >= current.feedingPriority) {
            return false;
        }
        current.feedingMember = memberId;
        current.feedingPriority = priority;
        current.feedingTurnExpiresAt = gameTime + 96L;
        return true;
    }

    /**
     * The repeat block runs from the turn's scheduled end, not the release tick: a turn due to end
     * at 1096 and released at 1010 blocks that member until 1116.
     */
    static void releaseFeedingTurn(ServerLevel level, UUID packId, UUID memberId) {
        PackState current = state(level, packId);
        if (memberId.equals(current.feedingMember)) {
            current.lastFeedingMember = memberId;
            current.feedingRepeatBlockedUntil = current.feedingTurnExpiresAt + 20L;
            current.feedingMember = null;
            current.feedingPriority = Integer.MAX_VALUE;
            current.feedingTurnExpiresAt = 0L;
        }
    }

    /**
     * Gives food only to the current feeder while its turn is open. For an ecosystem carcass the
     * store decides how much is consumed, and local food is resynced from its snapshot; a missing
     * snapshot counts as empty. Locally the amount is clamped to 0..food: food 3 with amount 5
     * consumes 3. Each bite extends the turn by 72 ticks, and a remnant of 0.05 or less clears the
     * carcass.
     */
    static float consumeCarcass(ServerLevel level, UUID packId, UUID memberId, float amount, long gameTime) {
        PackState current = state(level, packId);
        if (!memberId.equals(current.feedingMember)
                || gameTime >= current.feedingTurnExpiresAt
                || current.carcassFood <= 0.0F) {
            return 0.0F;
        }
        float consumed;
        if (current.ecosystemCarcassId != null) {
            consumed = EcosystemCoordinator.consume(level, current.ecosystemCarcassId, EcosystemSavedData.OWNER_RAPTOR_PACK, packId, amount);
            EcosystemSavedData.CarcassSnapshot canonical =
                    EcosystemCoordinator.snapshot(level, current.ecosystemCarcassId);
            current.carcassFood = canonical == null ? 0.0F : canonical.remainingFood();
        } else {
            consumed = Math.min(Math.max(0.0F, amount), current.carcassFood);
            current.carcassFood -= consumed;
        }
        current.feedingTurnExpiresAt = gameTime + 72L;
        if (current.carcassFood <= 0.05F) {
            clearCarcass(current);
        }
        return consumed;
    }

    /**
     * Withdraws food with the same accounting as consumeCarcass but without a feeding turn, for
     * members carrying food away. It also honours the carcass expiry and does not extend anyone's
     * turn.
     */
    static float takeFoodForDelivery(ServerLevel level, UUID packId, float amount, long gameTime) {
        PackState current = state(level, packId);
        if (current.carcassPosition == null
                || current.carcassFood <= 0.0F
                || gameTime >= current.carcassExpiresAt) {
            return 0.0F;
        }
        float consumed;
        if (current.ecosystemCarcassId != null) {
            consumed = EcosystemCoordinator.consume(level, current.ecosystemCarcassId, EcosystemSavedData.OWNER_RAPTOR_PACK, packId, amount);
            EcosystemSavedData.CarcassSnapshot canonical =
                    EcosystemCoordinator.snapshot(level, current.ecosystemCarcassId);
            current.carcassFood = canonical == null ? 0.0F : canonical.remainingFood();
        } else {
            consumed = Math.min(Math.max(0.0F, amount), current.carcassFood);
            current.carcassFood -= consumed;
        }
        if (current.carcassFood <= 0.05F) {
            clearCarcass(current);
        }
        return consumed;
    }

    /**
     * Marking a position again resets its expiry to 3600 ticks from now; expired marks are pruned
     * on each new mark.
     */
    static void markScent(ServerLevel level, UUID packId, BlockPos position, long gameTime) {
        PackState current = state(level, packId);
        current.scentMarks.put(position.immutable(), gameTime + 3600L);
        current.scentMarks.entrySet().removeIf(entry -> entry.getValue() <= gameTime);
    }

    /**
     * True when an unexpired mark lies within a Euclidean distance of 6 blocks, inclusive (36 =
     * 6²), using integer block offsets and a linear scan over all marks.
     */
    static boolean hasFreshScent(ServerLevel level, UUID packId, BlockPos position, long gameTime) {
        PackState current = state(level, packId);
        for (Map.Entry<BlockPos, Long> entry : current.scentMarks.entrySet()) {
            BlockPos mark = entry.getKey();
            int x = mark.getX() - position.getX();
            int y = mark.getY() - position.getY();
            int z = mark.getZ() - position.getZ();
            if (entry.getValue() > gameTime && x * x + y * y + z * z <= 36) return true;
        }
        return false;
    }

    /**
     * Eggs need the 2400-tick spacing to have elapsed, no retreat, and no shared target.
     */
    static boolean canLayEgg(ServerLevel level, UUID packId, long gameTime) {
        PackState current = state(level, packId);
        return gameTime >= current.nextEggAt
                && current.retreatUntil <= gameTime
                && current.targetId == null;
    }

    static void markEggLaid(ServerLevel level, UUID packId, long gameTime) {
        state(level, packId).nextEggAt = gameTime + 2400L;
    }

    /**
     * Accumulates tactic bits per player: recording SHIELD (1) and later FIRE (4) leaves mask 5.
     * Each record pushes expiry to 2400 ticks after it, and a zero mask is ignored, so it neither
     * creates nor refreshes a memory.
     */
    static void recordPlayerTactics(ServerLevel level, UUID packId, UUID playerId, int tacticMask, long gameTime) {
        if (tacticMask == 0) {
            return;
        }
        PlayerMemory memory = state(level, packId).playerMemories.computeIfAbsent(playerId, ignored -> new PlayerMemory());
        memory.tacticMask |= tacticMask;
        memory.expiresAt = gameTime + 2400L;
    }

    /**
     * Expired or missing memories read as 0, and an expired one is removed on the way.
     */
    static int playerTactics(ServerLevel level, UUID packId, UUID playerId, long gameTime) {
        PackState current = state(level, packId);
        PlayerMemory memory = current.playerMemories.get(playerId);
        if (memory == null || memory.expiresAt <= gameTime) {
            current.playerMemories.remove(playerId);
            return 0;
        }
        return memory.tacticMask;
    }

    /**
     * Writes the fields that outlive a reload under the snapshot tick that restorePersistentState
     * uses for ordering. Sites are written only when set. The carcass is written only while still
     * valid. At most 8 live player memories and 16 live scents are written, chosen in sorted key
     * order so the same state always yields the same subset, each under an indexed key followed by
     * its count.
     */
    static void savePersistentState(ServerLevel level, UUID packId, CompoundTag tag, long gameTime) {
        PackState current = state(level, packId);
        tag.putLong("SnapshotTime", gameTime);
        tag.putLong("NextEggAt", current.nextEggAt);
        tag.putLong("RetreatUntil", current.retreatUntil);
        tag.putDouble("RetreatOriginX", current.retreatOrigin.x);
        tag.putDouble("RetreatOriginY", current.retreatOrigin.y);
        tag.putDouble("RetreatOriginZ", current.retreatOrigin.z);
        putBlockPos(tag, "Territory", current.territoryCentre);
        tag.putFloat("TerritoryRadius", current.territoryRadius);
        putBlockPos(tag, "Den", current.denSite);
        putBlockPos(tag, "Nest", current.nestSite);
        putBlockPos(tag, "Water", current.waterSite);
        if (current.carcassPosition != null && current.carcassFood > 0.05F && current.carcassExpiresAt > gameTime) {
            if (current.carcassPreyId != null) {
                tag.store("CarcassPrey", UUIDUtil.CODEC, current.carcassPreyId);
            }
            if (current.ecosystemCarcassId != null) {
                tag.store("EcosystemCarcass", UUIDUtil.CODEC, current.ecosystemCarcassId);
            }
            tag.putDouble("CarcassX", current.carcassPosition.x);
            tag.putDouble("CarcassY", current.carcassPosition.y);
            tag.putDouble("CarcassZ", current.carcassPosition.z);
            tag.putFloat("CarcassFood", current.carcassFood);
            tag.putLong("CarcassExpiresAt", current.carcassExpiresAt);
        }
        int savedPlayers = 0;
        List<Map.Entry<UUID, PlayerMemory>> playerMemories = new ArrayList<>(current.playerMemories.entrySet());
        // Sorting by UUID makes the cap of 8 keep a stable subset instead of depending on HashMap
        // iteration order.
        playerMemories.sort(Map.Entry.comparingByKey());
        for (Map.Entry<UUID, PlayerMemory> entry : playerMemories) {
            PlayerMemory memory = entry.getValue();
            // continue rather than break, so expired or empty entries are skipped without using up
            // any of the 8 places.
            if (memory.expiresAt <= gameTime || memory.tacticMask == 0 || savedPlayers >= 8) {
                continue;
            }
            CompoundTag player = new CompoundTag();
            player.store("Player", UUIDUtil.CODEC, entry.getKey());
            player.putInt("Tactics", memory.tacticMask);
            player.putLong("ExpiresAt", memory.expiresAt);
            tag.put("PlayerMemory" + savedPlayers, player);
            savedPlayers++;
        }
        tag.putInt("PlayerMemoryCount", savedPlayers);
        int savedScents = 0;
        List<Map.Entry<BlockPos, Long>> scentMarks = new ArrayList<>(current.scentMarks.entrySet());
        // Sorted by packed position so the 16 saved scents are chosen the same way each time.
        scentMarks.sort(Comparator.comparingLong(entry -> entry.getKey().asLong()));
        for (Map.Entry<BlockPos, Long> entry : scentMarks) {
            if (entry.getValue() <= gameTime || savedScents >= 16) continue;
            CompoundTag scent = new CompoundTag();
            scent.putLong("Pos", entry.getKey().asLong());
            scent.putLong("ExpiresAt", entry.getValue());
            tag.put("Scent" + savedScents, scent);
            savedScents++;
        }
        tag.putInt("ScentCount", savedScents);
    }

    /**
     * Applies a saved snapshot only if it is newer than the last one applied; the first restore
     * always applies, because persistentSnapshotAt starts at Long.MIN_VALUE. Anything already
     * expired by gameTime, such as a retreat, carcass, memory or scent, is dropped on load.
     */
    static void restorePersistentState(ServerLevel level, UUID packId, CompoundTag tag, long gameTime) {
        PackState current = state(level, packId);
        long snapshotTime = tag.getLongOr("SnapshotTime", 0L);
        if (snapshotTime <= current.persistentSnapshotAt) {
            return;
        }
        current.persistentSnapshotAt = snapshotTime;
        current.nextEggAt = tag.getLongOr("NextEggAt", 0L);
        // A retreat that ended before the current tick is restored as 0, meaning no retreat.
        current.retreatUntil = tag.getLongOr("RetreatUntil", 0L) > gameTime
                ? tag.getLongOr("RetreatUntil", 0L)
                : 0L;
        if (tag.contains("RetreatOriginX") && tag.contains("RetreatOriginY") && tag.contains("RetreatOriginZ")) {
            current.retreatOrigin = new Vec3(
                    tag.getDoubleOr("RetreatOriginX", 0.0D),
                    tag.getDoubleOr("RetreatOriginY", 0.0D),
                    tag.getDoubleOr("RetreatOriginZ", 0.0D));
        }
        // The territory is rebuilt before the saved den, nest and water sites are applied, so
        // those saved positions override the computed ones.
        BlockPos territory = getBlockPos(tag, "Territory");
        if (territory != null) {
            current.territoryCentre = territory;
            // A missing radius defaults to 48, and a stored one is floored at 24, matching
            // buildTerritorySites.
            current.territoryRadius = tag.contains("TerritoryRadius")
                    ? Math.max(24.0F, tag.getFloatOr("TerritoryRadius", 0.0F))
                    : 48.0F;
            buildTerritorySites(current, packId);
        }
        BlockPos den = getBlockPos(tag, "Den");
        BlockPos nest = getBlockPos(tag, "Nest");
        BlockPos water = getBlockPos(tag, "Water");
        if (den != null) current.denSite = den;
        if (nest != null) current.nestSite = nest;
        if (water != null) current.waterSite = water;
        // The in-memory carcass is always cleared first, so a tag without carcass data also
        // removes any carcass held in memory.
        clearCarcass(current);
        long expiresAt = tag.getLongOr("CarcassExpiresAt", 0L);
        float food = tag.getFloatOr("CarcassFood", 0.0F);
        if (expiresAt > gameTime && food > 0.05F
                && tag.contains("CarcassX") && tag.contains("CarcassY") && tag.contains("CarcassZ")) {
            current.carcassPreyId = tag.read("CarcassPrey", UUIDUtil.CODEC).isPresent()
                    ? tag.read("CarcassPrey", UUIDUtil.CODEC).orElse(null) : null;
            current.ecosystemCarcassId = tag.read("EcosystemCarcass", UUIDUtil.CODEC).isPresent()
                    ? tag.read("EcosystemCarcass", UUIDUtil.CODEC).orElse(null) : null;
            current.carcassPosition = new Vec3(
                    tag.getDoubleOr("CarcassX", 0.0D),
                    tag.getDoubleOr("CarcassY", 0.0D),
                    tag.getDoubleOr("CarcassZ", 0.0D));
            current.carcassFood = food;
            current.carcassExpiresAt = expiresAt;
        }
        current.playerMemories.clear();
        // The stored count is clamped to 0..8 (and scents below to 0..16), so a bad count cannot
        // drive an oversized loop.
        int playerCount = Math.min(8, Math.max(0, tag.getIntOr("PlayerMemoryCount", 0)));
        for (int i = 0; i < playerCount; i++) {
            CompoundTag player = tag.getCompoundOrEmpty("PlayerMemory" + i);
            if (player.read("Player", UUIDUtil.CODEC).isPresent()
                    && player.getLongOr("ExpiresAt", 0L) > gameTime) {
                PlayerMemory memory = new PlayerMemory();
                memory.tacticMask = player.getIntOr("Tactics", 0);
                memory.expiresAt = player.getLongOr("ExpiresAt", 0L);
                if (memory.tacticMask != 0) {
                    // Memories with a zero mask are dropped, matching recordPlayerTactics, which
                    // never stores one.
                    current.playerMemories.put(player.read("Player", UUIDUtil.CODEC).orElse(null), memory);
                }
            }
        }
        current.scentMarks.clear();
        int scentCount = Math.min(16, Math.max(0, tag.getIntOr("ScentCount", 0)));
        for (int i = 0; i < scentCount; i++) {
            CompoundTag scent = tag.getCompoundOrEmpty("Scent" + i);
            long scentExpiresAt = scent.getLongOr("ExpiresAt", 0L);
            if (scentExpiresAt > gameTime) {
                current.scentMarks.put(BlockPos.of(scent.getLongOr("Pos", 0L)), scentExpiresAt);
            }
        }
        // Touching the state here keeps a freshly restored pack from being pruned by maintenance.
        current.lastTouchedAt = gameTime;
    }

    /**
     * A null site writes no key, and getBlockPos reads a missing key back as null, so an unset
     * site stays unset across a save.
     */
    private static void putBlockPos(CompoundTag tag, String key, @Nullable BlockPos site) {
        if (site != null) {
            tag.putLong(key, site.asLong());
        }
    }

    @Nullable
    private static BlockPos getBlockPos(CompoundTag tag, String key) {
        return tag.contains(key) ? BlockPos.of(tag.getLongOr(key, 0L)) : null;
    }

    /**
     * Drops the shared target and every per-target subsystem, including the engagement verdict;
     * retreat timers and pack calls are left alone.
     */
    static void clearTarget(ServerLevel level, UUID packId) {
        PackState current = state(level, packId);
        current.targetId = null;
        current.targetLastConfirmedAt = 0L;
        current.attackToken = null;
        current.tokenExpiresAt = 0L;
        current.nextAttackAt = 0L;
        current.forcedTargetUntil = 0L;
        current.formationTargetId = null;
        current.formationSignature = "";
        current.formationSlots.clear();
        current.circleTargetId = null;
        current.circleCentre = null;
        current.circlePhaseUpdatedAt = Long.MIN_VALUE;
        current.circleCentreUpdatedAt = Long.MIN_VALUE;
        current.motionTargetId = null;
        current.engagementTargetId = null;
        current.engagementCasualties = 0;
        current.engagementDecision = EngagementDecision.HOLD;
        current.engagementReason = "no target";
    }

    /**
     * The three verdicts of evaluateEngagement; HOLD is also the value after a target is assigned
     * or cleared.
     */
    enum EngagementDecision { ENGAGE, HOLD, RETREAT }

    /**
     * Immutable copy of the motion counters from targetMotion, so callers cannot change the pack
     * state through it.
     */
    static final class TargetMotionSnapshot {
        final boolean escaping;
        final int escapeTicks;
        final int settledTicks;
        final double outwardSpeed;
        final double distanceTrend;
        TargetMotionSnapshot(boolean escaping, int escapeTicks, int settledTicks,
                double outwardSpeed, double distanceTrend) {
            this.escaping = escaping;
            this.escapeTicks = escapeTicks;
            this.settledTicks = settledTicks;
            this.outwardSpeed = outwardSpeed;
            this.distanceTrend = distanceTrend;
        }
    }

    /**
     * Immutable copy of the last engagement evaluation; between evaluations the same values are
     * handed out again.
     */
    static final class EngagementSnapshot {
        final EngagementDecision decision;
        final String reason;
        final int adults;
        final int healthyAdults;
        final int casualties;
        final double strength;
        final double threat;
        EngagementSnapshot(EngagementDecision decision, String reason, int adults, int healthyAdults,
                int casualties, double strength, double threat) {
            this.decision = decision;
            this.reason = reason;
            this.adults = adults;
            this.healthyAdults = healthyAdults;
            this.casualties = casualties;
            this.strength = strength;
            this.threat = threat;
        }
    }

    static final class CallSnapshot {
        /**
         * Shared result for no active call: type NONE, origin at zero, no target.
         */
        static final CallSnapshot NONE = new CallSnapshot(
                VelociraptorCallType.NONE, Vec3.ZERO, null, 0, 0L);
        final VelociraptorCallType type;
        final Vec3 origin;
        @Nullable
        final LivingEntity target;
        final int urgency;
        final long expiresAt;
        CallSnapshot(VelociraptorCallType type, Vec3 origin, @Nullable LivingEntity target,
                int urgency, long expiresAt) {
            this.type = type;
            this.origin = origin;
            this.target = target;
            this.urgency = urgency;
            this.expiresAt = expiresAt;
        }
    }

    static final class CarcassSnapshot {
        /**
         * Food 0 and expiry 0, so available() is false for this shared result.
         */
        static final CarcassSnapshot NONE = new CarcassSnapshot(Vec3.ZERO, 0.0F, 0L);
        final Vec3 position;
        final float food;
        final long expiresAt;
        CarcassSnapshot(Vec3 position, float food, long expiresAt) {
            this.position = position;
            this.food = food;
            this.expiresAt = expiresAt;
        }
        /**
         * Requires food above the same 0.05 threshold the coordinator uses; expiry is checked only
         * for being set, not against the current tick.
         */
        boolean available() {
            return food > 0.05F && expiresAt > 0L;
        }
    }

    /**
     * Per-player record of accumulated tactic bits and the tick when the record lapses.
     */
    private static final class PlayerMemory {
        private int tacticMask;
        private long expiresAt;
    }

    /**
     * Mutable state of one pack. Long.MIN_VALUE in the update stamps means never updated, so the
     * first call in any tick counts as new; Integer.MAX_VALUE in feedingPriority means no feeder,
     * so any request priority beats it.
     */
    private static final class PackState {
        @Nullable private UUID targetId;
        @Nullable private UUID attackToken;
        @Nullable private UUID lastAttackerId;
        /**
         * Tick of the last shareTarget or forceTarget for the current target; resolveTarget drops
         * targets older than 400 ticks.
         */
        private long targetLastConfirmedAt;
        private long forcedTargetUntil;
        private long tokenExpiresAt;
        /**
         * Earliest tick at which a member without the token may take it.
         */
        private long nextAttackAt;
        private long repeatAttackerBlockedUntil;
        @Nullable private UUID lastMealTargetId;
        private long lastMealAt;
        private final Map<UUID, VelociraptorPackRank> roles = new HashMap<>();
        @Nullable private UUID leaderId;
        /**
         * UUIDs plus age flags of the last ranked snapshot, compared by refreshRoles to skip
         * unchanged packs.
         */
        private String roleSignature = "";
        private long rolesUpdatedAt;
        @Nullable private UUID formationTargetId;
        private String formationSignature = "";
        private long formationUpdatedAt;
        /**
         * Maps attacker UUID to ring slot, numbered 0..n-1 with no gaps after each rebuild.
         */
        private final Map<UUID, Integer> formationSlots = new HashMap<>();
        @Nullable private UUID circleTargetId;
        @Nullable private Vec3 circleCentre;
        private long circleCentreUpdatedAt = Long.MIN_VALUE;
        private double circlePhase;
        /**
         * 0 until set, then +1 or -1; circlePhase multiplies its step by it.
         */
        private double circleDirection;
        private long circlePhaseUpdatedAt = Long.MIN_VALUE;
        @Nullable private UUID largeRingHeadingTargetId;
        private double largeRingHeading;
        private long largeRingHeadingUpdatedAt = Long.MIN_VALUE;
        @Nullable private UUID motionTargetId;
        private long lastMotionSampleAt = Long.MIN_VALUE;
        private int targetEscapeTicks;
        private int targetSettledTicks;
        /**
         * Distance from the mouth at the previous motion sample; -1 means no sample yet.
         */
        private double lastTargetDistance = -1.0D;
        private double targetOutwardSpeed;
        private double targetDistanceTrend;
        @Nullable private UUID engagementTargetId;
        private long engagementStartedAt;
        private long engagementEvaluatedAt = Long.MIN_VALUE;
        private int engagementCasualties;
        private int engagementAdults;
        private int engagementHealthyAdults;
        private double engagementStrength;
        private double engagementThreat;
        private EngagementDecision engagementDecision = EngagementDecision.HOLD;
        private String engagementReason = "none";
        private VelociraptorCallType callType = VelociraptorCallType.NONE;
        private Vec3 callOrigin = Vec3.ZERO;
        @Nullable private UUID callTargetId;
        private int callUrgency;
        private long callExpiresAt;
        private long nextCallAt;
        private long retreatUntil;
        private Vec3 retreatOrigin = Vec3.ZERO;
        @Nullable private BlockPos territoryCentre;
        /**
         * Default radius used until configureTerritory or a restore supplies one.
         */
        private float territoryRadius = 48.0F;
        @Nullable private BlockPos denSite;
        @Nullable private BlockPos nestSite;
        @Nullable private BlockPos waterSite;
        private final List<BlockPos> lookoutSites = new ArrayList<>();
        private final List<BlockPos> patrolRoute = new ArrayList<>();
        /**
         * Maps each marked block to the tick its scent expires.
         */
        private final Map<BlockPos, Long> scentMarks = new HashMap<>();
        @Nullable private UUID carcassPreyId;
        @Nullable private UUID ecosystemCarcassId;
        private long ecosystemSyncAt;
        private long nextCarcassClaimTouchAt;
        @Nullable private Vec3 carcassPosition;
        private float carcassFood;
        private long carcassExpiresAt;
        @Nullable private UUID feedingMember;
        @Nullable private UUID lastFeedingMember;
        private int feedingPriority = Integer.MAX_VALUE;
        private long feedingTurnExpiresAt;
        private long feedingRepeatBlockedUntil;
        private long nextEggAt;
        private long lastTouchedAt;
        /**
         * Snapshot tick of the last applied restore, used to ignore stale or repeated snapshots.
         */
        private long persistentSnapshotAt = Long.MIN_VALUE;
        private final Map<UUID, PlayerMemory> playerMemories = new HashMap<>();
    }
}
