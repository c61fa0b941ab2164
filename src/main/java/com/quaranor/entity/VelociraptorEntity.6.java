package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pack raptor whose pounce runs in stages: choose one designated pouncer, hold a 12-tick windup,
 * then launch with a velocity solved against per-tick drag and gravity. Large latch targets carry
 * a reserved latch slot through every stage.
 */
public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    /**
     * Key this raptor uses with VelociraptorPackCoordinator, starting random for each instance.
     */
    private UUID packId = UUID.randomUUID();
    private int behaviorTicks;
    private int pounceCooldown;
    /**
     * -1 means no reserved latch slot. The entity-id fields use -1 the same way.
     */
    private int pendingLatchSlot = -1;
    private int pounceSetupTicks;
    private int pounceSetupTargetEntityId = -1;
    private int pounceTargetEntityId = -1;
    private int missedPounces;
    private int largeLatchRepositionAttempts;
    private boolean largeLatchStanceLocked;
    @Nullable
    private Vec3 pounceLaunchPosition;
    private String lastPounceDecision = "none";
    private String resetContactResult = "none";
    private int resetStableTicks;

    /**
     * Counts circling members at their formation slot. Members in any other state are not counted
     * even if they stand in position.
     */
    private int cleanStableMemberCount(LivingEntity entity, List<VelociraptorEntity> list) {
        int result = 0;

        for(VelociraptorEntity member : list) {
            if (member.getBehaviorState() == VelociraptorBehaviorState.CIRCLE) {
                if (cleanIsAtFormationSlot(entity, list, member)) {
                    ++result;
                }
            }
        }

        return result;
    }

    /**
     * Picks the lowest-cost eligible member, or null. Role priority times 1000 dominates, so a
     * POUNCER-slot member (0) beats a flank (1000) unless distance or stamina terms differ by that
     * much. The 5000 exclusion penalty pushes a raptor already inside a large target's exclusion
     * ring behind most others rather than removing it.
     */
    @Nullable
    private VelociraptorEntity cleanDesignatedPouncer(LivingEntity entity, List<VelociraptorEntity> list) {
        VelociraptorEntity best = null;
        double bestCost = Double.MAX_VALUE;

        boolean largeTarget = isLargeLatchTarget(entity);

        for(VelociraptorEntity candidate : list) {
            // Large targets demand more stamina (52 against 36), and their launch also costs more
            // (22 against 14).
            float minimumStamina = largeTarget ? 52.0F : 36.0F;
            // Low-tier on-sight raptors may pounce straight out of a chase. Every other raptor
            // must be circling.
            boolean inCircle =
                    candidate.getBehaviorState() == VelociraptorBehaviorState.CIRCLE
                            || (candidate.isLowTierOnSightTarget(entity)
                            && candidate.getBehaviorState() == VelociraptorBehaviorState.CHASE_PLAYER);
            if (!candidate.isAlive() || candidate.isBaby() || candidate.pounceCooldown > 0 || candidate.getStamina() < minimumStamina || !inCircle || !candidate.hasLineOfSight(entity)) {
                continue;
            }

            double exclusionCost = 0.0;
            int latchSlot = -1;
            // Large targets need only a free latch slot. For other targets, low-tier on-sight
            // raptors need valid pounce geometry. The rest also need 16 stable reset ticks and
            // must stand at their own formation slot.
            if (isLargeLatchTarget(entity)) {
                Vec3 toTarget = horizontalOffset(candidate.position(), entity.position());
                double exclusion = candidate.hardExclusionRadius(entity) + 0.75D;

                if (toTarget.lengthSqr() < exclusion * exclusion) {
                    exclusionCost = 5000.0D;
                }

                latchSlot = candidate.cleanCandidateLatchSlot(entity);
                if (latchSlot < 0) {
                    continue;
                }
            } else if (candidate.isLowTierOnSightTarget(entity)
                    ? !candidate.cleanPounceGeometryValid(entity)
                    : candidate.resetStableTicks < 16
                    || !candidate.cleanIsAtFormationSlot(entity, list, candidate)
                    || !candidate.cleanPounceGeometryValid(entity)) {
                continue;
            }

            // The coordinator is only consulted on a server level.
            if (level() instanceof ServerLevel serverLevel
                    && !VelociraptorPackCoordinator.isAttackCandidateAvailable(
                    serverLevel,
                    packId,
                    candidate.getUUID(),
                    serverLevel.getGameTime()
            )) {
                continue;
            }

            int slotIndex = cleanAssignedFormationSlot(entity, list, candidate);
            VelociraptorCombatRole role = VelociraptorCombatRole.fromSlot(slotIndex, list.size());
            double cost = cleanPouncerRolePriority(role) * 1000.0D
                    + exclusionCost
                    + candidate.missedPounces * 45.0D;

            if (isLargeLatchTarget(entity)) {
                Vec3 launch = candidate.cleanLargeLatchLaunchPoint(entity, latchSlot);
                cost += horizontalDistanceSqr(candidate.position(), launch) * 0.20D;
            } else {
                cost += candidate.distanceToSqr(entity) * 0.08D;
            }

            cost -= candidate.getStamina() * 0.45D;
            // Adds at most 0.0999 from the UUID hash, a stable tie-breaker that only matters when
            // the other terms nearly tie.
            cost += (Math.floorMod(candidate.getUUID().hashCode(), 1000) * 0.0001D);
            if (candidate.getPackRank() == VelociraptorPackRank.HUNTER) {
                cost -= 8.0D;
            }
            if (candidate.getPackRank() == VelociraptorPackRank.LEADER) {
                cost += 12.0D;
            }

            // Strict less-than keeps the earlier list member on an exact tie.
            if (cost < bestCost) {
                bestCost = cost;
                best = candidate;
            }
        }

        return best;
    }

    private int cleanPouncerRolePriority(VelociraptorCombatRole role) {
        return switch (role) {
            case POUNCER -> 0;
            case LEFT_FLANK, RIGHT_FLANK -> 1;
            case REAR_PRESSURE -> 2;
            case SUPPORT -> 3;
            case COORDINATOR -> 4;
        };
    }

    private int cleanMaximumLatchers(LivingEntity entity) {
        return entity instanceof TyrannosaurusEntity ? 3 : 5;
    }

    private int cleanCandidateLatchSlot(LivingEntity entity) {
        if (!isLargeLatchTarget(entity)) {
            return -1;
        }

        // An already reserved slot is kept while it stays available, so a planned approach is not
        // switched to another anchor.
        if (pendingLatchSlot >= 0 && isLatchSlotAvailableForThis(entity, pendingLatchSlot)) {
            return pendingLatchSlot;
        }

        return chooseLatchSlot(entity);
    }

    /**
     * Adult brachiosaurus and tyrannosaurus get wider bands. Babies fall back to the small-target
     * 4.2 to 10.5 range.
     */
    private double cleanMinimumPounceDistance(LivingEntity entity) {
        if (entity instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby()) {
            return 7.4D;
        }
        if (entity instanceof TyrannosaurusEntity tyrannosaurus && !tyrannosaurus.isBaby()) {
            return 5.6D;
        }

        return 4.2D;
    }

    private double cleanMaximumPounceDistance(LivingEntity entity) {
        if (entity instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby()) {
            return 22.5D;
        }
        if (entity instanceof TyrannosaurusEntity tyrannosaurus && !tyrannosaurus.isBaby()) {
            return 19.0D;
        }

        return 10.5D;
    }

    private boolean cleanPounceGeometryValid(LivingEntity entity) {
        int latchSlot = isLargeLatchTarget(entity) ? cleanCandidateLatchSlot(entity) : -1;

        return cleanPounceGeometryValid(entity, latchSlot);
    }

    private boolean cleanPounceGeometryValid(LivingEntity entity, int latchSlot) {
        return cleanPounceGeometryValid(entity, latchSlot, true);
    }

    /**
     * This selection-time check is stricter than cleanCommittedPounceReservationValid, and its aim
     * uses a 2-tick lead. requireTargetFacing only affects the 64-degree facing test on large
     * targets.
     */
    private boolean cleanPounceGeometryValid(LivingEntity entity, int latchSlot, boolean requireTargetFacing) {
        if (!entity.isAlive() || !hasLineOfSight(entity)) {
            return false;
        }

        boolean largeTarget = isLargeLatchTarget(entity);
        if (largeTarget && (latchSlot < 0 || !isLatchSlotAvailableForThis(entity, latchSlot))) {
            return false;
        }

        Vec3 aimPoint = cleanPounceAimPoint(entity, latchSlot, 2.0D);
        Vec3 horizontal = aimPoint.subtract(position());
        double horizontalDistance = Math.sqrt(horizontal.x * horizontal.x + horizontal.z * horizontal.z);
        // Effective reach is bounded by both the per-target distance cap and the
        // drag-corrected reach of the longest flight. Either constraint may bind first.
        double maximumReach = Math.min(
                cleanMaximumPounceDistance(entity),
                dragCorrectedMaximumHorizontalReach(entity)
        );

        if (horizontalDistance < cleanMinimumPounceDistance(entity) || horizontalDistance > maximumReach) {
            return false;
        }

        // The gap is measured from 52% of this raptor's own height, the same point the corridor
        // rays start from.
        double targetTop = getY() + getBbHeight() * 0.52D;
        double maximumVerticalGap = entity instanceof BrachiosaurusEntity
                ? 10.5D
                : largeTarget ? 8.0D : 2.8D;
        if (Math.abs(aimPoint.y - targetTop) > maximumVerticalGap) {
            return false;
        }

        if (largeTarget) {
            if (!latchApproachMatchesSlot(entity, latchSlot)) {
                return false;
            }
            if (requireTargetFacing && Math.abs(cleanAngleToPointDegrees(aimPoint)) > 64.0F) {
                return false;
            }
        } else if (!isInPounceLane(entity)) {
            return false;
        }

        return cleanPounceCorridorClear(entity, aimPoint);
    }

    private Vec3 cleanPounceAimPoint(LivingEntity entity) {
        return cleanPounceAimPoint(
                entity,
                pendingLatchSlot,
                0.0D
        );
    }

    private Vec3 cleanPounceAimPoint(
            LivingEntity entity,
            int latchSlot
    ) {
        return cleanPounceAimPoint(
                entity,
                latchSlot,
                0.0D
        );
    }

    private Vec3 cleanPounceAimPoint(LivingEntity entity, int latchSlot, double leadTicks) {
        if (isLargeLatchTarget(entity) && latchSlot >= 0) {
            return predictedLargeLatchPosition(
                    entity,
                    latchSlot,
                    leadTicks
            );
        }

        Vec3 current = entity.getBoundingBox().getCenter();
        Vec3 velocity = entity.getDeltaMovement();
        Vec3 horizontal = new Vec3(velocity.x, 0.0D, velocity.z)
                .scale(Math.max(0.0D, leadTicks));

        // Small-target lead is capped at 1.35 blocks horizontally. Vertical lead is scaled by 0.35
        // and kept within -0.35..0.45.
        double maximumHorizontalLead = 1.35D;
        if (horizontal.lengthSqr() > maximumHorizontalLead * maximumHorizontalLead) {
            horizontal = horizontal.normalize().scale(maximumHorizontalLead);
        }

        double vertical = Mth.clamp(velocity.y * leadTicks * 0.35D, -0.35D, 0.45D);

        return current.add(horizontal).add(0.0D, vertical, 0.0D);
    }

    // Predict where a large target's latch anchor will be `leadTicks` (at most 12)
    // into the future, including the target's current yaw rate. The yaw offset
    // is clamped to a per-species limit.
    private Vec3 predictedLargeLatchPosition(
            LivingEntity entity,
            int latchSlot,
            double leadTicks
    ) {
        double lead = Mth.clamp(leadTicks, 0.0D, 12.0D);

        Vec3 velocity = entity.getDeltaMovement();
        Vec3 horizontal = new Vec3(velocity.x, 0.0D, velocity.z).scale(lead);
        double maximumHorizontalLead = entity instanceof BrachiosaurusEntity
                ? 3.2D
                : 2.5D;
        if (horizontal.lengthSqr() > maximumHorizontalLead * maximumHorizontalLead) {
            horizontal = horizontal.normalize().scale(maximumHorizontalLead);
        }

        double verticalVelocity = Mth.clamp(
                velocity.y * lead * 0.45D,
                -0.45D,
                0.65D
        );

        Vec3 predictedPosition = entity.position().add(horizontal).add(0.0D, verticalVelocity, 0.0D);
        // wrapDegrees keeps the per-tick turn within -180..180, so yaw going from -170 to 170
        // counts as -20, not 340. Over a 12-tick lead that is -240, clamped to -24 (-28 for
        // brachiosaurus).
        float yawRate = Mth.wrapDegrees(entity.getYRot() - entity.yRotO);
        double maximumYawOffset = entity instanceof BrachiosaurusEntity ? 28.0D : 24.0D;
        float predictedYaw = entity.getYRot()
                + (float) Mth.clamp(yawRate * lead, -maximumYawOffset, maximumYawOffset);

        return getLargeLatchPositionAt(
                entity,
                latchSlot,
                predictedPosition,
                predictedYaw
        );
    }

    /**
     * Gives the blocks covered at unit launch speed when speed is multiplied by 0.91 each tick. 1
     * tick gives 1.0, 2 give 1.91, 7 about 5.37, 16 about 8.65 and 24 about 9.96. Multiply by the
     * launch speed to get the distance.
     */
    private double pounceHorizontalTravelFactor(int flightTicks) {
        double travel = 0.0D;
        double speed = 1.0D;

        for (int tick = 0; tick < flightTicks; ++tick) {
            travel += speed;
            speed *= 0.91D;
        }

        return travel;
    }

    /**
     * Velocity is added, then reduced by 0.08 gravity and multiplied by 0.98, once per tick.
     */
    private double simulatedPounceVerticalDisplacement(
            double initialVelocity,
            int flightTicks
    ) {
        double displacement = 0.0D;
        double velocity = initialVelocity;

        for (int tick = 0; tick < flightTicks; ++tick) {
            displacement += velocity;
            velocity = (velocity - 0.08D) * 0.98D;
        }

        return displacement;
    }

    /**
     * Bisects the vertical launch velocity between -0.10 and maximumVelocity, which works because
     * displacement grows with initial velocity. It returns NaN when even the maximum falls more
     * than 0.30 short. Eighteen halvings narrow a 0.72-wide range (maximum 0.62) to about 3e-6.
     * The result is raised to at least 0.18 so every pounce leaves the ground.
     */
    private double solvePounceVerticalVelocity(
            double requiredDelta,
            int flightTicks,
            double maximumVelocity
    ) {
        double low = -0.10D;
        double high = maximumVelocity;
        if (simulatedPounceVerticalDisplacement(high, flightTicks) < requiredDelta - 0.30D) {
            return Double.NaN;
        }

        for (int i = 0; i < 18; ++i) {
            double middle = (low + high) * 0.5D;
            if (simulatedPounceVerticalDisplacement(middle, flightTicks) < requiredDelta) {
                low = middle;
            } else {
                high = middle;
            }
        }

        return Mth.clamp((low + high) * 0.5D, 0.18D, maximumVelocity);
    }

    private double maximumPounceHorizontalSpeed(LivingEntity entity) {
        if (entity instanceof BrachiosaurusEntity) {
            return 1.68D;
        }

        if (entity instanceof TyrannosaurusEntity) {
            return 1.68D;
        }

        return 1.12D;
    }

    private int maximumPounceFlightTicks(LivingEntity entity) {
        return isLargeLatchTarget(entity) ? 24 : 16;
    }

    /**
     * Sample values: a small target gives 1.12 * 8.65 ≈ 9.69 blocks, under its 10.5 cap. An adult
     * tyrannosaurus gives 1.68 * 9.96 ≈ 16.7, under 19.0.
     */
    private double dragCorrectedMaximumHorizontalReach(LivingEntity entity) {
        return maximumPounceHorizontalSpeed(entity)
                * pounceHorizontalTravelFactor(maximumPounceFlightTicks(entity));
    }

    /**
     * Returns the shortest flight whose required launch speed fits the cap, or -1 if none does.
     * For example, 6 blocks at cap 1.12 needs 6 / 5.37 ≈ 1.117 at 7 ticks, so 7 is returned.
     */
    private int selectPounceFlightTicks(
            double horizontalDistance,
            double maximumHorizontalSpeed,
            boolean largeTarget
    ) {
        int minimumTicks = largeTarget ? 10 : 7;
        int maximumTicks = largeTarget ? 24 : 16;

        for (int ticks = minimumTicks; ticks <= maximumTicks; ++ticks) {
            double requiredSpeed = horizontalDistance / Math.max(
                    0.01D,
                    pounceHorizontalTravelFactor(ticks)
            );

            if (requiredSpeed <= maximumHorizontalSpeed) {
                return ticks;
            }
        }

        return -1;
    }

    /**
     * Casts six parallel rays (centre, both sides, top and two upper corners) sized from this
     * raptor's box. A block hit within allowedBlockError of a ray's end is tolerated, so terrain
     * right at the target does not block the pounce.
     */
    private boolean cleanPounceCorridorClear(LivingEntity entity, Vec3 aimPoint) {
        Vec3 eye = position().add(0.0D, getBbHeight() * 0.52D, 0.0D);
        Vec3 aim = aimPoint.subtract(eye);
        Vec3 horizontal = new Vec3(aim.x, 0.0D, aim.z);

        // This also guards the side vector, since normalizing a near-zero horizontal offset gives
        // no usable direction.
        if (aim.lengthSqr() < 0.04D || horizontal.lengthSqr() < 0.01D) {
            return false;
        }

        Vec3 side = new Vec3(-horizontal.z, 0.0D, horizontal.x).normalize();

        double halfWidth = getBbWidth() * 0.46D + 0.10D;
        double halfHeight = getBbHeight() * 0.34D;
        Vec3[] offsets = new Vec3[] {
                Vec3.ZERO,
                side.scale(halfWidth),
                side.scale(-halfWidth),
                new Vec3(0.0D, halfHeight, 0.0D),
                side.scale(halfWidth * 0.72D).add(0.0D, halfHeight * 0.72D, 0.0D),
                side.scale(-halfWidth * 0.72D).add(0.0D, halfHeight * 0.72D, 0.0D)
        };

        double allowedBlockError = isLargeLatchTarget(entity) ? 1.80D : 1.10D;

        for (Vec3 offset : offsets) {
            HitResult hit = level().clip(
                    new ClipContext(
                            eye.add(offset),
                            aimPoint.add(offset),
                            ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE,
                            this
                    )
            );

            if (hit.getType() == HitResult.Type.BLOCK
                    && hit.getLocation().distanceToSqr(aimPoint.add(offset))
                    > allowedBlockError * allowedBlockError) {
                return false;
            }
        }

        return true;
    }

    /**
     * This looser envelope holds during windup so small target drift does not cancel the pounce.
     * Small targets allow 2.8 to 12.0 blocks (4.2 - 1.6 raised to 2.8, and 10.5 + 1.5), with a 3.2
     * vertical gap instead of 2.8.
     */
    private boolean cleanCommittedPounceReservationValid(
            LivingEntity entity,
            int reservedLatchSlot
    ) {
        if (!entity.isAlive()) {
            return false;
        }

        boolean largeTarget = isLargeLatchTarget(entity);
        if (largeTarget && (reservedLatchSlot < 0 || !isLatchSlotAvailableForThis(entity, reservedLatchSlot))) {
            return false;
        }

        Vec3 aimPoint = cleanPounceAimPoint(
                entity,
                reservedLatchSlot,
                2.0D
        );
        Vec3 horizontal = aimPoint.subtract(position());
        double horizontalDistance = Math.sqrt(horizontal.x * horizontal.x + horizontal.z * horizontal.z);

        double minimumDistance = largeTarget
                ? 2.40D
                : Math.max(2.80D, cleanMinimumPounceDistance(entity) - 1.60D);
        double maximumDistance = cleanMaximumPounceDistance(entity) + (largeTarget ? 5.00D : 1.50D);

        if (horizontalDistance < minimumDistance || horizontalDistance > maximumDistance) {
            return false;
        }

        double targetTop = getY() + getBbHeight() * 0.52D;
        double acquisitionHeight = entity instanceof BrachiosaurusEntity
                ? 11.80D
                : largeTarget
                ? 9.00D
                : 3.20D;
        if (Math.abs(aimPoint.y - targetTop) > acquisitionHeight) {
            return false;
        }

        // The launch corridor is checked at launch; during windup only small
        // targets additionally require line of sight.
        if (!largeTarget) {
            return hasLineOfSight(entity);
        }

        return true;
    }

    private void cleanBeginPounceWindup(LivingEntity entity) {
        pounceTargetEntityId = entity.getId();
        // A slot is reserved only if none is held, so a slot kept through repositioning is reused.
        if (isLargeLatchTarget(entity) && pendingLatchSlot < 0) {
            pendingLatchSlot = cleanCandidateLatchSlot(entity);
        }

        if (isLargeLatchTarget(entity)
                && (pendingLatchSlot < 0 || !cleanPounceGeometryValid(entity, pendingLatchSlot, true))) {
            if (level() instanceof ServerLevel serverLevel) {
                if (pendingLatchSlot < 0) {
                    cleanFailPounce(serverLevel, "no free latch anchor", 34);
                } else {
                    cleanRepositionLargeLatchPlan(
                            serverLevel,
                            entity,
                            "reserved anchor moved before windup"
                    );
                }
            }
            return;
        }

        resetContactResult = "windup";
        largeLatchStanceLocked = false;
        getNavigation().stop();
        cleanEnterState(
                VelociraptorBehaviorState.POUNCE_WINDUP,
                12,
                "designated pouncer acquired token"
        );
        // Assigned again after the state change so the windup always ends holding this target's
        // id.
        pounceTargetEntityId = entity.getId();
    }

    // Sends the raptor back to circling to reposition for its reserved latch
    // anchor, keeping the attack token. After three attempts, or if the anchor
    // or token is lost, the pounce fails instead.
    private void cleanRepositionLargeLatchPlan(
            ServerLevel level,
            LivingEntity entity,
            String reason
    ) {
        if (!isLargeLatchTarget(entity)
                || pendingLatchSlot < 0
                || !isLatchSlotAvailableForThis(entity, pendingLatchSlot)
                || largeLatchRepositionAttempts >= 3) {
            cleanFailPounce(level, reason + " after reposition limit", 44);
            return;
        }

        if (!VelociraptorPackCoordinator.requestAttackToken(
                level,
                packId,
                getUUID(),
                level.getGameTime(),
                80
        )) {
            cleanFailPounce(level, reason + ": token lost", 40);
            return;
        }

        // Counted only after the token is renewed, so a failed request ends the pounce without
        // using an attempt.
        ++largeLatchRepositionAttempts;
        largeLatchStanceLocked = false;
        pounceTargetEntityId = -1;
        pounceSetupTargetEntityId = entity.getId();
        pounceSetupTicks = 0;
        resetContactResult = "reposition " + largeLatchRepositionAttempts + ": " + reason;
        getNavigation().stop();
        // Gravity and physics are switched back on whatever state this is called from.
        setNoGravity(false);
        noPhysics = false;
        cleanEnterState(
                VelociraptorBehaviorState.CIRCLE,
                Integer.MAX_VALUE,
                resetContactResult
        );
        // Assigned again after the state change so circling always ends holding this setup target.
        pounceSetupTargetEntityId = entity.getId();
        lastPounceDecision = resetContactResult;
    }

    private void cleanTickPounceWindup(
            ServerLevel level,
            @Nullable LivingEntity entity
    ) {
        getNavigation().stop();
        // Horizontal motion is zeroed every windup tick while vertical velocity is kept, so the
        // raptor still falls or lands normally.
        Vec3 velocity = getDeltaMovement();
        setDeltaMovement(0.0D, velocity.y, 0.0D);

        if (entity == null || !isValidPrey(entity) || !ownsAttackToken()) {
            cleanFailPounce(level, "windup target or token lost", 34);
            return;
        }

        int reservedLatchSlot = isLargeLatchTarget(entity)
                ? pendingLatchSlot
                : -1;

        if (reservedLatchSlot >= 0) {
            cleanFacePoint(
                    cleanPounceAimPoint(
                            entity,
                            reservedLatchSlot,
                            1.0D
                    ),
                    11.0F
            );
        } else {
            faceTargetLimited(entity, 11.0F);
        }

        if (!cleanCommittedPounceReservationValid(entity, reservedLatchSlot)) {
            if (isLargeLatchTarget(entity) && reservedLatchSlot >= 0) {
                cleanRepositionLargeLatchPlan(
                        level,
                        entity,
                        "target left committed launch envelope"
                );
            } else {
                cleanFailPounce(level, "target left committed launch envelope", 34);
            }
            return;
        }

        // Launches once behaviorTicks reaches 12, matching the windup duration set on entry.
        if (behaviorTicks >= 12) {
            cleanLaunchPounce(level, entity);
        }
    }

    private void cleanLaunchPounce(ServerLevel level, LivingEntity entity) {
        int reservedLatchSlot = isLargeLatchTarget(entity)
                ? pendingLatchSlot
                : -1;

        if (isLargeLatchTarget(entity)
                && (reservedLatchSlot < 0 || !isLatchSlotAvailableForThis(entity, reservedLatchSlot))) {
            cleanFailPounce(
                    level,
                    "reserved latch anchor unavailable",
                    38
            );
            return;
        }

        Vec3 aimPoint = cleanPounceAimPoint(
                entity,
                reservedLatchSlot,
                0.0D
        );
        Vec3 rawHorizontalOffset = new Vec3(
                aimPoint.x - getX(),
                0.0D,
                aimPoint.z - getZ()
        );
        double rawHorizontalDistance = rawHorizontalOffset.length();
        boolean largeLatchTarget = isLargeLatchTarget(entity);
        double maximumHorizontalSpeed = maximumPounceHorizontalSpeed(entity);

        // The first pass picks a flight time from the un-led aim point. That time sets the lead,
        // and flight ticks are then chosen again for the led point because its distance differs.
        int initialFlightTicks = selectPounceFlightTicks(
                rawHorizontalDistance,
                maximumHorizontalSpeed,
                largeLatchTarget
        );

        if (initialFlightTicks < 0) {
            if (largeLatchTarget) {
                cleanRepositionLargeLatchPlan(
                        level,
                        entity,
                        "target outside drag-corrected launch envelope"
                );
            } else {
                cleanFailPounce(
                        level,
                        "target outside drag-corrected launch envelope",
                        42
                );
            }
            return;
        }

        // Large targets lead by the full flight time, up to 12 ticks. Small targets lead by 0.35
        // per flight tick, up to 4. A 10-tick flight leads 10 ticks on a large target and 3.5 on a
        // small one.
        Vec3 launchAimPoint = cleanPounceAimPoint(
                entity,
                reservedLatchSlot,
                largeLatchTarget
                        ? Math.min(12.0D, initialFlightTicks * 1.00D)
                        : Math.min(4.0D, initialFlightTicks * 0.35D)
        );
        Vec3 horizontalOffset = launchAimPoint.subtract(position());
        Vec3 horizontal = new Vec3(horizontalOffset.x, 0.0D, horizontalOffset.z);
        double horizontalDistance = horizontal.length();
        int flightTicks = selectPounceFlightTicks(
                horizontalDistance,
                maximumHorizontalSpeed,
                largeLatchTarget
        );

        if (horizontalDistance < 0.01D || flightTicks < 0) {
            if (largeLatchTarget) {
                cleanRepositionLargeLatchPlan(
                        level,
                        entity,
                        "invalid drag-corrected launch vector"
                );
            } else {
                cleanFailPounce(level, "invalid drag-corrected launch vector", 38);
            }
            return;
        }

        if (!cleanPounceCorridorClear(entity, launchAimPoint)) {
            if (largeLatchTarget) {
                cleanRepositionLargeLatchPlan(
                        level,
                        entity,
                        "launch corridor blocked"
                );
            } else {
                cleanFailPounce(level, "launch corridor blocked", 42);
            }
            return;
        }

        // Dividing by the travel factor makes the drag-reduced horizontal motion cover exactly
        // horizontalDistance in flightTicks. For example, 6 blocks in 7 ticks needs about 1.117
        // per tick.
        double horizontalSpeed = horizontalDistance
                / pounceHorizontalTravelFactor(flightTicks);
        Vec3 horizontalVelocity = horizontal.normalize().scale(horizontalSpeed);

        double maximumVerticalVelocity = entity instanceof BrachiosaurusEntity
                ? 1.22D
                : entity instanceof TyrannosaurusEntity ? 0.94D : 0.62D;
        // The vertical target is measured from this raptor's feet to the led aim point.
        double verticalVelocity = solvePounceVerticalVelocity(
                horizontalOffset.y,
                flightTicks,
                maximumVerticalVelocity
        );

        if (!Double.isFinite(verticalVelocity)) {
            if (largeLatchTarget) {
                cleanRepositionLargeLatchPlan(
                        level,
                        entity,
                        "reserved anchor vertically unreachable"
                );
            } else {
                cleanFailPounce(
                        level,
                        "reserved anchor vertically unreachable",
                        42
                );
            }
            return;
        }

        verticalVelocity = Mth.clamp(
                verticalVelocity,
                0.18D,
                maximumVerticalVelocity
        );

        setStamina(getStamina() - (largeLatchTarget ? 22.0F : 14.0F));
        pounceLaunchPosition = position();
        pounceTargetEntityId = entity.getId();
        setDeltaMovement(
                horizontalVelocity.x,
                verticalVelocity,
                horizontalVelocity.z
        );
        // Flags the velocity change so the server sends it to clients.
        this.hurtMarked = true;

        resetContactResult = "airborne flight=" + flightTicks;
        // The state lasts 7 ticks past the planned flight, capped at 32. A 16-tick flight gives 23
        // and a 24-tick flight gives 31.
        cleanEnterState(
                VelociraptorBehaviorState.POUNCE_AIR,
                Math.min(32, flightTicks + 7),
                "drag-corrected bounded pounce launch"
        );
    }

}
