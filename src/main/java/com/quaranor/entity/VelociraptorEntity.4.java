package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {

    private static final EntityDataAccessor<Boolean> CIRCLE_LEFT =
            SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ORBIT_SLOT =
            SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COMBAT_ROLE =
            SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);

    private UUID packId = UUID.randomUUID();
    private int pounceCooldown;
    private int pendingLatchSlot = -1;
    private int pounceSetupTicks;
    private int pounceSetupTargetEntityId = -1;
    private int largeLatchRepositionAttempts;
    private boolean largeLatchStanceLocked;
    private int orbitTargetEntityId = -1;
    private int actionNavigationFailures;
    private int orbitProgressSampleTicks;
    private int orbitNoProgressTicks;
    private int orbitRecoveryAttempts;
    private String lastPounceDecision = "none";
    private String resetContactResult = "none";
    @Nullable
    private Vec3 resetFormationDestination;
    private int resetStableTicks;
    private int resetPackEscapeTicks;
    private int resetPackSettledTicks;
    @Nullable
    private Vec3 resetFormationLastProgressPosition;
    @Nullable
    private Vec3 resetFormationBypassDestination;
    private int resetFormationBypassTicks;
    private boolean resetCircleMode;
    private int resetCircleEnterTicks;
    private int resetCircleExitTicks;
    private int largeLatchPlanTicks;
    private String lastLatchContactRejection = "none";

    private boolean cleanPlayerIsFleeing(ServerLevel level, Player player,
                                         List<VelociraptorEntity> members) {
        Vec3 centroid = Vec3.ZERO;
        for (VelociraptorEntity member : members) {
            centroid = centroid.add(member.position());
        }
        // An empty list would divide by zero, so use this raptor's own position instead.
        Vec3 packCentroid = members.isEmpty()
                ? position()
                : centroid.scale(1.0 / members.size());
        VelociraptorPackCoordinator.TargetMotionSnapshot motion =
                VelociraptorPackCoordinator.targetMotion(
                        level,
                        packId,
                        player,
                        packCentroid,
                        level.getGameTime());
        resetPackEscapeTicks = motion.escapeTicks;
        resetPackSettledTicks = motion.settledTicks;
        if (motion.escaping) {
            return true;
        }
        // A player that has not settled yet and is already far away counts as fleeing.
        return motion.settledTicks < 12
                && distanceTo(player) > 10.5;
    }

    private void cleanTickChase(ServerLevel level, LivingEntity target,
                                List<VelociraptorEntity> members, boolean playerFleeing) {
        resetStableTicks = 0;
        resetPounceSetup(playerFleeing
                ? "player escaped pressure ring"
                : "outside circle band");
        // Chasing breaks the ring, so any held pack token is given back.
        if (ownsAttackToken()) {
            releaseAttackToken(level, 18);
        }
        // Lead the target's motion, further ahead when it is fleeing.
        Vec3 motion = target.position().add(target.getDeltaMovement().scale(playerFleeing ? 7.0 : 3.0));
        // A negative slot is clamped to 0 so the lane and depth math stays in range.
        int slot = Math.max(0, cleanAssignedFormationSlot(target, members, this));
        Vec3 tangent = horizontalBodyForward(target);
        Vec3 side = new Vec3(-tangent.z, 0.0, tangent.x);
        // Three lanes per row: slot % 3 gives offsets -2.6, 0 and +2.6. Each group of three sits
        // 2.2 further back, so slot 4 is centred at depth 3.7.
        double sideOffset = ((slot % 3) - 1) * 2.6;
        double depth = 1.5 + (slot / 3) * 2.2;
        Vec3 destination = motion.add(side.scale(sideOffset)).subtract(tangent.scale(depth));
        cleanMoveTo(groundPoint(destination, target.getY())
                        .add(cleanSeparationOffset(target, members).scale(1.85)),
                playerFleeing ? 1.18 : 1.05,
                6,
                1.4);
        cleanEnterState(VelociraptorBehaviorState.CHASE_PLAYER,
                Integer.MAX_VALUE,
                playerFleeing ? "player escaping" : "formation approach");
    }

    private void cleanTickLowTierHunt(ServerLevel level, LivingEntity target,
                                      List<VelociraptorEntity> members) {
        // Low-tier hunting uses no circle hysteresis, so its enter/exit counters are cleared every
        // tick.
        resetCircleMode = false;
        resetCircleEnterTicks = 0;
        resetCircleExitTicks = 0;
        resetStableTicks = 0;
        if (packHasWeakPreyPin(target)) {
            resetPounceSetup("supporting active low-tier pin");
            int slot = Math.max(0, cleanAssignedFormationSlot(target, members, this));
            Vec3 forward = horizontalBodyForward(target);
            Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
            // Even slots take the left lane and odd slots the right. Each pair steps 0.75 further
            // out, so slot 3 is on the right at 3.35 from the line 3.2 behind the target.
            double lane = (slot & 1) == 0 ? -1.0 : 1.0;
            double distance = 2.6 + (slot / 2) * 0.75;
            Vec3 support = target.position()
                    .subtract(forward.scale(3.2))
                    .add(side.scale(lane * distance));
            cleanMoveTo(groundPointPrecise(support, target.getY()),
                    0.96,
                    7,
                    1.0);
            cleanEnterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE,
                    "supporting pinned low-tier prey");
            faceTargetLimited(target, 9.0F);
            return;
        }
        double horizontalDistance = distanceTo(target);
        boolean geometryReady = cleanPounceGeometryValid(target, -1);
        VelociraptorEntity pounceAuthority = ownsAttackToken()
                ? this
                : cleanDesignatedPouncer(target, members);
        if (pounceAuthority == this
                && pounceCooldown <= 0
                && !(getStamina() < 36.0F)
                && geometryReady) {
            getNavigation().stop();
            faceTargetLimited(target, 14.0F);
            // Same rule as the circle setup, but only 3 setup ticks are needed against low-tier
            // prey.
            if (pounceSetupTargetEntityId != target.getId()) {
                pounceSetupTargetEntityId = target.getId();
                pounceSetupTicks = 0;
            }
            pounceSetupTicks = Math.min(3, pounceSetupTicks + 1);
            lastPounceDecision = "direct low-tier setup " + pounceSetupTicks + "/3 range="
                    + String.format(Locale.ROOT, "%.1f", horizontalDistance);
            cleanEnterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE,
                    "direct low-tier pounce setup");
            if (pounceSetupTicks < 3) {
                return;
            }
            if (!VelociraptorPackCoordinator.requestAttackToken(
                    level,
                    packId,
                    getUUID(),
                    level.getGameTime(),
                    52)) {
                lastPounceDecision = "direct low-tier setup waiting for pack token";
                return;
            }
            // Clearing the latch slot keeps a direct pounce from counting as a large-latch plan,
            // which requires a slot of 0 or more.
            pendingLatchSlot = -1;
            cleanBeginPounceWindup(target);
            return;
        }
        resetPounceSetup(pounceAuthority == null
                ? "closing on low-tier prey"
                : "supporting direct pouncer");
        // Low-tier prey is always chased with the fleeing settings (7-tick lead, speed 1.18),
        // whatever the target type.
        cleanTickChase(level, target, members, true);
    }

    private void cleanTickCircle(ServerLevel level, LivingEntity target,
                                 List<VelociraptorEntity> members) {
        Vec3 authoritativeCentre = VelociraptorPackCoordinator.circleCentre(
                level,
                packId,
                target,
                level.getGameTime());
        double safeRadius = hardExclusionRadius(target) + 0.85;
        Vec3 selfOffset = horizontalOffset(position(), authoritativeCentre);
        if (selfOffset.lengthSqr() < safeRadius * safeRadius) {
            // Standing on the centre gives no usable direction, so push toward the rear of the
            // target's body.
            if (selfOffset.lengthSqr() < 0.01) {
                selfOffset = horizontalBodyForward(target).scale(-1.0);
            }
            Vec3 outward = selfOffset.normalize();
            double direction = VelociraptorPackCoordinator.circleDirection(level, packId);
            Vec3 tangent = new Vec3(-outward.z, 0.0, outward.x).scale(direction);
            Vec3 safePoint = authoritativeCentre
                    .add(outward.scale(safeRadius + 2.8))
                    .add(tangent.scale(1.65));
            resetStableTicks = 0;
            resetContactResult = "inside target exclusion zone";
            // Capacity is not checked here; a designated pouncer can reserve a plan while still
            // escaping the zone.
            if (isLargeLatchTarget(target)
                    && !cleanOwnsLargeLatchPlan(target)
                    && pounceCooldown <= 0
                    && getStamina() >= 52.0F
                    && hasLineOfSight(target)
                    && cleanDesignatedPouncer(target, members) == this) {
                cleanAcquireLargeLatchPlan(level, target);
            }
            if (cleanOwnsLargeLatchPlan(target)) {
                largeLatchStanceLocked = false;
                pounceSetupTicks = 0;
                largeLatchPlanTicks++;
                lastPounceDecision = "reserved pouncer escaping target exclusion zone";
                // Re-requested every tick the plan is held while escaping the zone; the result is
                // not checked here.
                VelociraptorPackCoordinator.requestAttackToken(
                        level,
                        packId,
                        getUUID(),
                        level.getGameTime(),
                        80);
                // A plan that accumulates more than 180 ticks is abandoned rather than kept
                // reserved indefinitely.
                if (largeLatchPlanTicks > 180) {
                    cleanFailPounce(level, "large latch setup trapped inside exclusion", 48);
                    return;
                }
            } else {
                resetPounceSetup(resetContactResult);
            }
            cleanMoveTo(groundPointPrecise(safePoint, target.getY()),
                    1.18,
                    3,
                    0.7);
            // Push outward directly when navigation alone is not moving the body out of the zone.
            Vec3 currentMotion = getDeltaMovement();
            Vec3 safeMotion = outward.scale(0.34).add(tangent.scale(0.12));
            double horizontalVelocity = new Vec3(currentMotion.x, 0.0, currentMotion.z)
                    .dot(outward);
            // Only the outward component is checked. Below 0.28, horizontal velocity is
            // overwritten and vertical kept. hurtMarked makes the server send the new velocity to
            // clients.
            if (horizontalVelocity < 0.28) {
                setDeltaMovement(safeMotion.x, currentMotion.y, safeMotion.z);
                hurtMarked = true;
            }
            cleanEnterState(VelociraptorBehaviorState.CIRCLE,
                    Integer.MAX_VALUE,
                    "restore safe pressure ring");
            faceTargetLimited(target, 8.0F);
            return;
        }
        if (isLargeLatchTarget(target)) {
            if (cleanOwnsLargeLatchPlan(target)) {
                cleanAdvanceLargeLatchPlan(level, target, members);
                return;
            }
            if (countAllLatchers(target) < cleanMaximumLatchers(target)
                    && pounceCooldown <= 0
                    && getStamina() >= 52.0F
                    && hasLineOfSight(target)
                    && cleanDesignatedPouncer(target, members) == this
                    && cleanAcquireLargeLatchPlan(level, target)) {
                cleanAdvanceLargeLatchPlan(level, target, members);
                return;
            }
        }
        Vec3 slotPoint = cleanFormationPoint(target, members, this);
        resetFormationDestination = slotPoint;
        Vec3 destination = slotPoint.add(cleanSeparationOffset(target, members)
                .scale(isLargeLatchTarget(target) ? 2.35 : 1.75));
        destination = cleanFormationTravelPoint(level, target, destination, members.size());
        double nearestNeighbour = cleanNearestPackMemberDistance(members);
        // Crowding takes priority over slot holding and bypasses, and any pounce setup is dropped.
        if (nearestNeighbour < 3.15) {
            resetStableTicks = 0;
            resetPounceSetup("anti-bunch spacing recovery");
            Vec3 antiBunch = cleanCircleBunchRecoveryPoint(level, target, members, slotPoint);
            cleanMoveTo(antiBunch, 0.82, 4, 0.72);
            cleanEnterState(VelociraptorBehaviorState.CIRCLE,
                    Integer.MAX_VALUE,
                    "restore body-clear circle spacing");
            faceTargetLimited(target, 8.0F);
            resetContactResult = "anti-bunch nearest="
                    + String.format(Locale.ROOT, "%.2f", nearestNeighbour);
            return;
        }
        cleanTrackFormationProgress(level, target, destination);
        if (resetFormationBypassTicks > 0 && resetFormationBypassDestination != null) {
            resetFormationBypassTicks--;
            cleanMoveTo(resetFormationBypassDestination, 1.02, 6, 0.9);
            cleanEnterState(VelociraptorBehaviorState.CIRCLE,
                    Integer.MAX_VALUE,
                    "bounded formation obstacle bypass");
            faceTargetLimited(target, 8.0F);
            resetPounceSetup("formation bypass active");
            // The bypass ends on reaching within 1.4 blocks or on timeout. The progress baseline
            // resets so the detour is not judged as a stuck sample.
            if (position().distanceToSqr(resetFormationBypassDestination) < 1.4 * 1.4
                    || resetFormationBypassTicks <= 0) {
                resetFormationBypassTicks = 0;
                resetFormationBypassDestination = null;
                resetFormationLastProgressPosition = position();
            }
            return;
        }
        // Move slower near neighbours around large targets, whose wider separation scale makes
        // collisions likelier.
        double formationSpeed = isLargeLatchTarget(target) && nearestNeighbour < 4.05
                ? 0.78
                : 0.94;
        cleanMoveTo(destination, formationSpeed, 8, 1.15);
        cleanEnterState(VelociraptorBehaviorState.CIRCLE,
                Integer.MAX_VALUE,
                "hold unique formation slot");
        faceTargetLimited(target, 8.0F);
        if (cleanIsAtFormationSlot(target, members, this)) {
            // Stable time is capped at 80 and decays by one tick off-slot, so brief drift does not
            // reset it. Twenty stable ticks clear the bypass escalation.
            resetStableTicks = Math.min(80, resetStableTicks + 1);
            if (resetStableTicks >= 20) {
                orbitRecoveryAttempts = 0;
            }
        } else {
            resetStableTicks = Math.max(0, resetStableTicks - 1);
        }
        // Only one pin at a time: the rest of the pack holds the ring.
        if (target instanceof Player player && packHasPlayerPin(player)) {
            resetContactResult = "support ring: player already pinned";
            resetPounceSetup(resetContactResult);
            return;
        }
        if (!(target instanceof Player) && packHasWeakPreyPin(target)) {
            resetContactResult = "support ring: prey already pinned";
            resetPounceSetup(resetContactResult);
            return;
        }
        int occupiedSlots = cleanStableMemberCount(target, members);
        boolean largeTarget = isLargeLatchTarget(target);
        int pressure = largeTarget
                ? cleanSafeLargePressureMemberCount(target, members)
                : occupiedSlots;
        // Example quorums: for 5 members, large needs max(3, ceil(1.9)) = 3 and small needs max(2,
        // 3) = 3. For 10 members, large needs 4 and small needs 6.
        int quorum = largeTarget
                ? Math.max(3, (int) Math.ceil(members.size() * 0.38))
                : Math.max(2, (int) Math.ceil(members.size() * 0.6));
        if (largeTarget) {
            // At latch capacity an owned plan is cancelled, releasing the reservation instead of
            // only stopping setup.
            if (countAllLatchers(target) >= cleanMaximumLatchers(target)) {
                resetContactResult = "support ring: latch capacity reached";
                if (cleanOwnsLargeLatchPlan(target)) {
                    cleanCancelLargeLatchPlan(
                            level,
                            "latch capacity reached",
                            24);
                } else {
                    resetPounceSetup(resetContactResult);
                }
                return;
            }
            if (cleanOwnsLargeLatchPlan(target)) {
                cleanAdvanceLargeLatchPlan(level, target, members);
                return;
            }
            if (pounceCooldown <= 0
                    && !(getStamina() < 52.0F)
                    && hasLineOfSight(target)) {
                VelociraptorEntity designated = cleanDesignatedPouncer(target, members);
                if (designated != this) {
                    resetPounceSetup("supporting designated pouncer; pressure "
                            + pressure + "/" + quorum);
                    return;
                }
                if (!cleanAcquireLargeLatchPlan(level, target)) {
                    resetPounceSetup("designated pouncer waiting for attack plan");
                    return;
                }
                cleanAdvanceLargeLatchPlan(level, target, members);
            } else {
                resetPounceSetup("large latch candidate recovering or obstructed");
            }
            return;
        }
        // A pounce needs at least 16 ticks of stable slot holding plus quorum. The setup then
        // needs 7 more counted ticks before the token is requested.
        if (resetStableTicks >= 16
                && pressure >= quorum
                && pounceCooldown <= 0
                && !(getStamina() < 36.0F)
                && hasLineOfSight(target)) {
            // A fleeing player overrides a ready pounce so the pack can switch to chasing.
            if (target instanceof Player player && cleanPlayerIsFleeing(level, player, members)) {
                resetPounceSetup("player escaping: chase required");
                return;
            }
            VelociraptorEntity designated = ownsAttackToken()
                    ? this
                    : cleanDesignatedPouncer(target, members);
            if (designated != this) {
                resetPounceSetup("supporting designated pouncer");
                return;
            }
            if (!cleanPounceGeometryValid(target, -1)) {
                resetContactResult = "setup rejected: invalid launch geometry";
                pounceSetupTicks = 0;
                lastPounceDecision = resetContactResult;
                return;
            }
            // As in the low-tier path, a direct pounce must not carry a latch slot.
            pendingLatchSlot = -1;
            // The setup counter restarts whenever the target changes, so progress on one target
            // never carries over to another.
            if (pounceSetupTargetEntityId != target.getId()) {
                pounceSetupTargetEntityId = target.getId();
                pounceSetupTicks = 0;
            }
            pounceSetupTicks = Math.min(7, pounceSetupTicks + 1);
            lastPounceDecision = "stable setup " + pounceSetupTicks + "/7";
            if (pounceSetupTicks < 7) {
                return;
            }
            if (!VelociraptorPackCoordinator.requestAttackToken(
                    level,
                    packId,
                    getUUID(),
                    level.getGameTime(),
                    52)) {
                lastPounceDecision = "setup complete: waiting for pack attack token";
                return;
            }
            cleanBeginPounceWindup(target);
        } else {
            resetPounceSetup("waiting for pressure-ring quorum "
                    + pressure + "/" + quorum);
        }
    }

    private void cleanTrackFormationProgress(ServerLevel level, LivingEntity target,
                                             Vec3 destination) {
        orbitProgressSampleTicks++;
        if (orbitProgressSampleTicks < 12) {
            return;
        }
        orbitProgressSampleTicks = 0;
        if (resetFormationLastProgressPosition == null) {
            resetFormationLastProgressPosition = position();
            return;
        }
        double movedSqr = horizontalDistanceSqr(position(), resetFormationLastProgressPosition);
        double remainingSqr = horizontalDistanceSqr(position(), destination);
        resetFormationLastProgressPosition = position();
        // Still far from the slot but barely moved since the last sample: count as stuck.
        if (remainingSqr > 2.8 * 2.8 && movedSqr < 0.34 * 0.34) {
            // Each stuck sample adds 12 and each good sample removes 24, so one good sample
            // cancels two stuck ones; reaching 48 takes four stuck samples in a row from zero.
            orbitNoProgressTicks += 12;
        } else {
            orbitNoProgressTicks = Math.max(0, orbitNoProgressTicks - 24);
        }
        // Three or more navigation failures force the bypass at once, without waiting for four
        // stuck samples.
        if (actionNavigationFailures >= 3) {
            orbitNoProgressTicks = 48;
        }
        // Never plan a new bypass while one is still running.
        if (orbitNoProgressTicks < 48
                || resetFormationBypassTicks > 0) {
            return;
        }
        orbitNoProgressTicks = 0;
        actionNavigationFailures = 0;
        // Attempts are capped at 3. Bypass length is 3.0 + 1.05 per attempt (4.05 blocks on the
        // first, 6.15 at the cap), and duration is 18 + 4 per attempt ticks (22 up to 30).
        orbitRecoveryAttempts = Math.min(3, orbitRecoveryAttempts + 1);
        Vec3 circleCentre = VelociraptorPackCoordinator.circleCentre(
                level,
                packId,
                target,
                level.getGameTime());
        Vec3 outward = horizontalOffset(position(), circleCentre);
        // The offset cannot be normalized near zero. Try the destination's offset next, then the
        // target's facing.
        if (outward.lengthSqr() < 0.01) {
            outward = horizontalOffset(destination, circleCentre);
        }
        if (outward.lengthSqr() < 0.01) {
            outward = horizontalBodyForward(target);
        }
        outward = outward.normalize();
        double direction = VelociraptorPackCoordinator.circleDirection(level, packId);
        Vec3 tangent = new Vec3(-outward.z, 0.0, outward.x).scale(direction);
        double bypassLength = 3.0 + orbitRecoveryAttempts * 1.05;
        resetFormationBypassDestination = groundPointPrecise(
                position()
                        .add(tangent.scale(bypassLength))
                        .add(outward.scale(0.85)),
                getY());
        resetFormationBypassTicks = 18 + orbitRecoveryAttempts * 4;
        resetContactResult = "formation bypass " + orbitRecoveryAttempts;
    }

    private List<VelociraptorEntity> cleanCombatMembers(LivingEntity target) {
        List<VelociraptorEntity> output = level().getEntitiesOfClass(
                VelociraptorEntity.class,
                target.getBoundingBox().inflate(56.0, 18.0, 56.0),
                candidate -> candidate.isAlive()
                        && !candidate.isBaby()
                        && candidate.packId.equals(packId));
        // The search box is centred on the target, so this raptor can be outside it; adding it
        // back keeps indexOf non-negative and counts it in centroid and quorum sizes.
        if (!output.contains(this)) {
            output.add(this);
        }
        // Sort by UUID string so every member sees the pack in the same order, which keeps
        // index-based slot fallbacks and any per-member iteration consistent across the pack.
        output.sort(Comparator.comparing(candidate -> candidate.getUUID().toString()));
        return output;
    }

    private void cleanAssignFormationSlots(LivingEntity target,
                                           List<VelociraptorEntity> members) {
        // floorMod keeps a negative hashCode in 0..1. The choice depends only on packId, so all
        // members circle the same way.
        boolean globalLeft = Math.floorMod(packId.hashCode(), 2) == 0;
        for (VelociraptorEntity member : members) {
            int slot = cleanAssignedFormationSlot(target, members, member);
            // A negative slot leaves the previously synced slot unchanged, but role and direction
            // are still written.
            if (slot >= 0 && member.entityData.get(ORBIT_SLOT) != slot) {
                member.entityData.set(ORBIT_SLOT, slot);
            }
            VelociraptorCombatRole role = VelociraptorCombatRole.fromSlot(
                    slot,
                    members.size());
            if (member.entityData.get(COMBAT_ROLE) != role.id()) {
                member.entityData.set(COMBAT_ROLE, role.id());
            }
            member.entityData.set(CIRCLE_LEFT, globalLeft);
            member.orbitTargetEntityId = target.getId();
        }
    }

    private int cleanAssignedFormationSlot(LivingEntity target,
                                           List<VelociraptorEntity> members,
                                           VelociraptorEntity member) {
        if (level() instanceof ServerLevel server) {
            return VelociraptorPackCoordinator.formationSlot(
                    server,
                    packId,
                    target,
                    members,
                    member.getUUID(),
                    server.getGameTime());
        }
        // Without a server level, fall back to the position in the sorted list; Math.max turns a
        // missing member into slot 0.
        return Math.max(0, members.indexOf(member));
    }

    private boolean cleanOwnsLargeLatchPlan(LivingEntity target) {
        // Owning a plan needs the pack token, the same target id, and a latch slot in 0..5.
        return target != null
                && isLargeLatchTarget(target)
                && ownsAttackToken()
                && pounceSetupTargetEntityId == target.getId()
                && pendingLatchSlot >= 0
                && pendingLatchSlot < 6;
    }

    private boolean cleanAcquireLargeLatchPlan(ServerLevel level, LivingEntity target) {
        if (!VelociraptorPackCoordinator.requestAttackToken(
                level,
                packId,
                getUUID(),
                level.getGameTime(),
                80)) {
            return false;
        }
        int slot = cleanCandidateLatchSlot(target);
        // Hand the token back when no slot is usable, so the pack is not blocked by a token with
        // no plan behind it.
        if (slot < 0 || !isLatchSlotAvailableForThis(target, slot)) {
            releaseAttackToken(level, 18);
            return false;
        }
        // Start each plan with fresh counters; a stale plan tick count would trigger the 180-tick
        // abort early.
        pendingLatchSlot = slot;
        pounceSetupTargetEntityId = target.getId();
        pounceSetupTicks = 0;
        largeLatchPlanTicks = 0;
        largeLatchRepositionAttempts = 0;
        largeLatchStanceLocked = false;
        lastLatchContactRejection = "not airborne";
        lastPounceDecision = "reserved large latch plan slot " + slot;
        return true;
    }

}
