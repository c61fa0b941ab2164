package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    private static final EntityDataAccessor<Integer> ORBIT_SLOT = SynchedEntityData.defineId(
        VelociraptorEntity.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> COMBAT_ROLE = SynchedEntityData.defineId(
        VelociraptorEntity.class,
        EntityDataSerializers.INT
    );

    /**
     * Packmates are those whose packId is equal to this one.
     */
    private UUID packId = UUID.randomUUID();
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int pounceCooldown;
    /**
     * -1 means no latch slot is chosen.
     */
    private int pendingLatchSlot = -1;
    private int pounceSetupTicks;
    private int pounceSetupTargetEntityId = -1;
    private int pounceTargetEntityId = -1;
    private int missedPounces;
    private int largeLatchRepositionAttempts;
    private boolean largeLatchStanceLocked;
    @Nullable
    private Vec3 actionNavigationDestination;
    @Nullable
    private Vec3 pounceLaunchPosition;
    private int actionNavigationFailures;
    private String lastPounceDecision = "none";
    private BlockPos territoryCenter = BlockPos.ZERO;
    private int feedingCycleTicks;
    private String resetTransitionReason = "spawn";
    private String resetContactResult = "none";
    @Nullable private Vec3 resetRecoveryOrigin;
    private int resetStableTicks;
    private int resetSettledTargetTicks;
    private int resetRepathCooldown;
    private int resetCircleTargetEntityId = -1;
    private boolean resetCircleMode;
    private int resetCircleEnterTicks;
    private int resetCircleExitTicks;
    private double resetCircleRadialError;
    private double resetCircleAngularError;
    private Vec3 resetSeparationSteering = Vec3.ZERO;
    private int largeLatchPlanTicks;

    private void cleanTickPounceAir(final ServerLevel level, @Nullable final LivingEntity target) {
        if (target == null || !target.isAlive() || pounceTargetEntityId != target.getId()) {
            cleanFailPounce(level, "airborne target lost", 38);
            return;
        }
        // Guidance may only steer horizontally. The vertical speed captured beforehand is put
        // back, so steering never changes the height of the arc.
        final double preservedVertical = getDeltaMovement().y;
        cleanApplyPounceGuidance(target);
        final Vec3 guidedMotion = getDeltaMovement();
        if (Math.abs(guidedMotion.y - preservedVertical) > 1.0e-7D) {
            setDeltaMovement(guidedMotion.x, preservedVertical, guidedMotion.z);
        }
 
        // Contact is tested only on air ticks 1 to 28. After that, only the failure checks below
        // can end the pounce.
        if (behaviorTicks >= 1 && behaviorTicks <= 28) {
            if (isLargeLatchTarget(target)) {
                // Large targets are latched at the slot chosen before the pounce.
                if (pendingLatchSlot >= 0 && isLatchSlotExclusiveForAttached(target, pendingLatchSlot)
            && hasSweptLargeLatchContact(target, pendingLatchSlot))
        {
                    resetContactResult = "large-target contact";
                    beginLargeLatch(level, target, pendingLatchSlot);
                    return;
                }
            } else if (hasSweptPinContact(target)) {
                // Pin capacity is checked before the player or prey branch, so an oversized target
                // fails with the same reason either way.
                if (!canPhysicallyPinTarget(target)) {
                    cleanFailPounce(level, "target exceeds pin contract", 42);
                    return;
                }
                if (target instanceof Player player) {
                    // A pack holds at most one pin per player. A second raptor making contact
                    // fails instead.
                    if (packHasPlayerPin(player)) {
                        cleanFailPounce(level, "player already pinned", 40);
                        return;
                    }
                    resetContactResult = "player torso contact";
                    beginPlayerPinContact(level, player);
                } else if (isImmediatePinTarget(target)) {
                    resetContactResult = "small-prey torso contact";
                    beginWeakPreyPinContact(level, target);
                } else {
                    cleanFailPounce(level, "non-pinnable ordinary target", 42);
                }
                return;
            } else if (hasSweptPounceContact(target)) {
                // Contact with a target that cannot be pinned or latched still bites for 4 times
                // the multiplier, then ends as a miss.
                target.hurtServer(
                    (ServerLevel) target.level(),
                    damageSources().mobAttack(this),
                    4.0F * biteDamageMultiplier()
                );
                resetContactResult = "impact without pin eligibility";
                cleanFailPounce(level, resetContactResult, 34);
                return;
            }
        }
 
        // Failure order is terrain collision (after a 2-tick grace), then landing (after 5 ticks,
        // so launch ticks on the ground do not count), then the expired window.
        if (horizontalCollision && behaviorTicks > 2) {
            cleanFailPounce(level, "terrain collision after no valid contact", 44);
        } else if (onGround() && behaviorTicks > 5) {
            cleanFailPounce(level, "landed without contact", 42);
        } else if (behaviorTicks >= behaviorDuration) {
            cleanFailPounce(level, "air window expired", 46);
        }
    }

    private void cleanApplyPounceGuidance(final LivingEntity target) {
        Vec3 velocity = getDeltaMovement();
        final Vec3 horizontal = new Vec3(velocity.x, 0.0D, velocity.z);
        // Below 0.1 blocks per tick of horizontal speed there is no heading to rotate, so guidance
        // does nothing.
        if (horizontal.lengthSqr() < 0.01D) return;

        final boolean largeTarget = isLargeLatchTarget(target);
        final double closeDistance = largeTarget ? 0.75D : 1.25D;
        final Vec3 aim = cleanPounceAimPoint(target, pendingLatchSlot, closeDistance);
        final Vec3 origin = getBoundingBox().getCenter();
        final Vec3 toAimToward = aim.subtract(origin);
        final Vec3 horizontalToTarget = new Vec3(toAimToward.x, 0.0D, toAimToward.z);
        final double distance = toAimToward.length();
        if (horizontalToTarget.lengthSqr() < 0.01D) return;

        // Homing works within 10 blocks during the first 20 ticks. The balance window allows small
        // corrections in the first 4 ticks, or 7 for large targets, whatever the distance.
        final boolean inHomingWindow = distance <= 10.0D && behaviorTicks <= 20;
        final boolean emergencyBalanceWindow = behaviorTicks <= 4
            || (largeTarget && behaviorTicks <= 7);
        if (!inHomingWindow && !emergencyBalanceWindow) return;

        // If a block sits more than the allowance away from the aim point, the target is behind
        // cover and steering is skipped. For a large target that is 1.65 blocks, compared squared
        // as 2.7225.
        final HitResult obstruction = level().clip(new ClipContext(
            origin,
            aim,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            this
        ));
        final double obstructionAllowance = largeTarget ? 1.65D : 0.95D;
        if (obstruction.getType() == HitResult.Type.BLOCK
            && obstruction.getLocation().distanceToSqr(aim)
                > obstructionAllowance * obstructionAllowance) {
            return;
        }

        final double currentAngle = Math.atan2(velocity.z, velocity.x);
        final double errorDegrees = Mth.wrapDegrees((float) Math.toDegrees(
            Math.atan2(horizontalToTarget.z, horizontalToTarget.x) - currentAngle
        ));
        final double maximumTurnDegrees;
        if (inHomingWindow) {
            maximumTurnDegrees = largeTarget ? 10.5D : 13.5D;
        } else {
            maximumTurnDegrees = largeTarget ? 4.0D : 5.5D;
        }
        // Homing turns harder the closer the aim point is.
        final double congruenceWeight = inHomingWindow
            ? maximumTurnDegrees * (1.0D + (10.0D - distance) / 10.0D * 0.35D)
            : maximumTurnDegrees;
        final double turnDegrees = Mth.clamp(
            errorDegrees,
            -congruenceWeight,
            congruenceWeight
        );
        final double newAngle = currentAngle + Math.toRadians(turnDegrees);
        double horizontalSpeed = Math.sqrt(horizontal.lengthSqr());
        // Far from the aim point, speed grows by 0.045 per tick (0.06 for large targets), capped
        // by the target-specific maximum.
        if (inHomingWindow && distance >= 2.75D) {
            final double lift = largeTarget ? 0.06D : 0.045D;
            horizontalSpeed = Math.min(
                maximumPounceHorizontalSpeed(target),
                horizontalSpeed + lift
            );
        }

        // Close in, bleed off some speed when already heading fast at the aim point
        // so the pounce does not overshoot it.
        if (inHomingWindow && distance < 2.75D
            && horizontal.dot(horizontalToTarget.normalize()) > Math.max(0.52D, distance * 0.62D)) {
            horizontalSpeed = Math.max(0.52D, horizontalSpeed * 0.90D);
        }
        velocity = new Vec3(
            Math.cos(newAngle) * horizontalSpeed,
            velocity.y,
            Math.sin(newAngle) * horizontalSpeed
        );
        setDeltaMovement(velocity.x, velocity.y, velocity.z);
        // Marks the entity so the changed velocity is sent to clients.
        hurtMarked = true;
        // The debug decision string is refreshed only every fourth tick.
        if (inHomingWindow && (behaviorTicks & 3) == 0) {
            lastPounceDecision = "10-block homing"
                + " distance=" + String.format(Locale.ROOT, "%.2f", distance)
                + " turn=" + String.format(Locale.ROOT, "%.1f", turnDegrees);
        }
    }

    /**
     * Clears all pounce and latch state. It holds the attack token for at least 28 ticks, sets the
     * pounce cooldown to at least 52 ticks, caps misses at 20, and recovers for the given
     * cooldown.
     */
    private void cleanFailPounce(final ServerLevel level, final String reason, final int cooldown) {
        resetContactResult = "miss: " + reason;
        // Recovery backs off from the current target, or from this raptor's own position when
        // there is none.
        resetRecoveryOrigin = getTarget() == null ? position() : getTarget().position();
        pendingLatchSlot = -1;
        pounceSetupTargetEntityId = -1;
        pounceSetupTicks = 0;
        largeLatchPlanTicks = 0;
        largeLatchRepositionAttempts = 0;
        largeLatchStanceLocked = false;
        pounceTargetEntityId = -1;
        pounceLaunchPosition = null;
        releaseAttackToken(level, Math.max(28, cooldown));
        pounceCooldown = Math.max(pounceCooldown, 20 * 2 + 12);
        missedPounces = Math.min(20, missedPounces + 1);
        cleanEnterState(VelociraptorBehaviorState.RECOVER, cooldown, resetContactResult);
    }

    // --- Recovery: back off from the target or the miss point, then resume.
    private void cleanTickRecovery(final ServerLevel level, @Nullable final LivingEntity target) {
        // Backs off 5 blocks during the first 14 ticks, then stands still until the duration ends.
        if (behaviorTicks <= 14) {
            final Vec3 center = target == null ? resetRecoveryOrigin : target.position();
            if (center != null) {
                Vec3 away = position().subtract(center);
                away = new Vec3(away.x, 0.0D, away.z);
                // When standing on the center there is no away direction, so the raptor backs up
                // against its facing.
                if (away.lengthSqr() < 0.01D) {
                    away = horizontalForward(this).scale(-1.0D);
                }
                cleanMoveTo(position().add(away.normalize().scale(5.0D)), 1.02D, 6, 1.0D);
            }
        } else {
            getNavigation().stop();
        }
 
        if (behaviorTicks >= behaviorDuration) {
            // A finished dismount chains into a 28-tick recovery rather than resuming combat.
            if (getBehaviorState() == VelociraptorBehaviorState.DISMOUNT) {
                cleanEnterState(VelociraptorBehaviorState.RECOVER, 14 * 2, "dismount completed");
                return;
            }

            resetRecoveryOrigin = null;
            if (target != null && target.isAlive() && isValidPrey(target)) {
                cleanEnterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE, "recovery complete");
            } else {
                cleanEnterState(VelociraptorBehaviorState.IDLE, 20, "recovery complete without target");
            }
        }
    }

    // --- Disengagement: pack-requested withdrawal, biased toward the territory.
    private void cleanTickRetreat(final ServerLevel level) {
        // Retreat drops the target and all circling state on every tick, so nothing can re-engage
        // mid-withdrawal.
        super.setTarget(null);
        resetCircleTargetEntityId = -1;
        resetCircleMode = false;
        resetCircleEnterTicks = 0;
        resetCircleExitTicks = 0;
        resetStableTicks = 0;
        resetSeparationSteering = Vec3.ZERO;
        entityData.set(ORBIT_SLOT, -1);
        entityData.set(COMBAT_ROLE, VelociraptorCombatRole.SUPPORT.id());
        if (ownsAttackToken()) {
            releaseAttackToken(level, 36);
        }
 
        final Vec3 threat = VelociraptorPackCoordinator.retreatOrigin(level, packId);
        Vec3 away = position().subtract(threat);
        away = new Vec3(away.x, 0.0D, away.z);
        if (away.lengthSqr() < 0.01D) {
            away = horizontalBodyForward(this).scale(-1.0D);
        }
        final Vec3 territory = Vec3.atCenterOf(territoryCenter).subtract(position());
        final Vec3 homeDirection = new Vec3(territory.x, 0.0D, territory.z);
        final Vec3 direction = away.normalize();
        // The territory bias applies only when home is not behind the escape direction (dot above
        // -0.15). Retreat is then 78% away and 22% homeward, so it never turns back toward the
        // threat.
        if (homeDirection.lengthSqr() > 0.01D && homeDirection.normalize().dot(direction) > -0.15D) {
            away = direction.scale(0.78D).add(homeDirection.normalize().scale(0.22D));
        }
        final Vec3 destination = groundPoint(position().add(away.normalize().scale(18.0D)), getY());
        cleanMoveTo(destination, 1.18D, 8, 1.8D);
 
        if (!VelociraptorPackCoordinator.isRetreating(level, packId, level.getGameTime())) {
            cleanEnterState(VelociraptorBehaviorState.IDLE, 20 * 2, "pack retreat completed");
        }
    }

    // --- Feeding execution: one eligible velociraptor consumes at a deterministic offset.
    private void cleanTickFeeding(
        final ServerLevel level,
        final VelociraptorPackCoordinator.CarcassSnapshot carcass
    ) {
        if (getBehaviorState().isCombatState()) {
            releaseAttackToken(level, 24);
        }
        super.setTarget(null);
        entityData.set(ORBIT_SLOT, -1);
        entityData.set(COMBAT_ROLE, VelociraptorCombatRole.SUPPORT.id());
        VelociraptorPackCoordinator.touchCarcassClaim(level, packId, position());

        final List<VelociraptorEntity> packmates = level.getEntitiesOfClass(
            VelociraptorEntity.class,
            new AABB(carcass.position, carcass.position).inflate(24.0D),
            entity -> entity.isAlive() && entity.packId.equals(packId)
        );
        // Sorting by UUID string gives every packmate the same order each tick. That keeps feeding
        // slots and angles stable.
        packmates.sort(Comparator.comparing(entity -> entity.getUUID().toString()));
        // indexOf returns -1 when this raptor is outside the 24-block box, and that is clamped to
        // slot 0.
        final int feedingIndex = Math.max(0, packmates.indexOf(this));
        // Distance to the carcass times 10, capped at 500, plus 1000 for adults. Babies always
        // fall in 0..500 and adults in 1000..1500. Example: an adult 3.2 blocks away at index 2
        // gets 32 + 1000 + 2 = 1034.
        final int rankInCurrentGroup = Math.max(
            0,
            (int) Math.min(
                500.0D,
                Math.sqrt(position().distanceToSqr(carcass.position)) * 10.0D
            ) + (isBaby() ? 0 : 1_000)
        );
        final int rank = rankInCurrentGroup + feedingIndex;
        final boolean eligibleToEat = VelociraptorPackCoordinator.requestFeedingTurn(
            level,
            packId,
            getUUID(),
            rank,
            level.getGameTime()
        );
        // Slots are spread evenly around the carcass, for example 90 degrees apart for four
        // packmates.
        final double angle = Math.PI * 2.0D * feedingIndex / Math.max(1, packmates.size());
        // Eaters stand 1.65 blocks out. Waiters alternate between 4.0 and 4.55 by index parity,
        // because the modulo binds before the addition.
        final double radius = eligibleToEat ? 1.65D : 4.0D + feedingIndex % 2 * 0.55D;
        final Vec3 desired = groundPoint(carcass.position.add(
            Math.cos(angle) * radius,
            0.0D,
            Math.sin(angle) * radius
        ), carcass.position.y);
        // Within 1.15 blocks of the slot counts as arrived.
        if (position().distanceToSqr(desired) > 1.15D * 1.15D) {
            setFeedingActive(false);
            feedingCycleTicks = 0;
            cleanMoveTo(desired, eligibleToEat ? 0.82D : 0.72D, 10, 0.9D);
            cleanEnterState(
                VelociraptorBehaviorState.FEED,
                Integer.MAX_VALUE,
                eligibleToEat ? "approach assigned feeding point" : "wait at feeding slot"
            );
            return;
        }

        getNavigation().stop();
        cleanFacePoint(carcass.position, 10.0F);
        cleanEnterState(
            VelociraptorBehaviorState.FEED,
            Integer.MAX_VALUE,
            eligibleToEat ? "consume shared carcass" : "wait for feeding turn"
        );
        if (!eligibleToEat) {
            setFeedingActive(false);
            feedingCycleTicks = 0;
            return;
        }

        final boolean beginningFeeding = !isActivelyFeeding();
        setFeedingActive(true);
        if (beginningFeeding) {
            feedingCycleTicks = 0;
            advanceAnimationSequence();
        }
        ++feedingCycleTicks;
        // One feeding cycle is 32 ticks. The bite lands on tick 7, and the animation advances at
        // the first bite and at each cycle restart.
        if (feedingCycleTicks > 32) {
            feedingCycleTicks = 1;
            advanceAnimationSequence();
        }
        if (feedingCycleTicks == 7) {
            final float consumed = VelociraptorPackCoordinator.consumeCarcass(
                level,
                packId,
                getUUID(),
                isBaby() ? 1.7F : 2.4F,
                level.getGameTime()
            );
            if (consumed > 0.0F) {
                final float nutrition = isBaby() ? 1.75F : 1.35F;
                // Babies gain more per unit eaten (1.75 against 1.35).
                setHunger(getHunger() - consumed * nutrition);
                setStamina(getStamina() + consumed * 0.75F);
                playSound(
                    SoundEvents.FOX_BITE,
                    0.55F,
                    isBaby() ? 1.3F : 0.82F
                );
            } else {
                // Nothing left to eat: stop feeding and give up the turn.
                setFeedingActive(false);
                VelociraptorPackCoordinator.releaseFeedingTurn(level, packId, getUUID());
            }
        }
        // Checked every eating tick. Reaching 5 hunger releases the turn for the next packmate.
        if (getHunger() <= 5.0F) {
            setFeedingActive(false);
            VelociraptorPackCoordinator.releaseFeedingTurn(level, packId, getUUID());
            cleanEnterState(VelociraptorBehaviorState.IDLE, 20 * 2, "sated");
            return;
        }
    }

    // --- Shared support helpers.
    private void cleanClearTarget(final ServerLevel level, final String reason) {
        if (ownsAttackToken()) {
            releaseAttackToken(level, 24);
        }
        super.setTarget(null);
        resetTransitionReason = reason;
        resetStableTicks = 0;
        resetSettledTargetTicks = 0;
        resetCircleTargetEntityId = -1;
        resetCircleMode = false;
        resetCircleEnterTicks = 0;
        resetCircleExitTicks = 0;
        resetCircleRadialError = 0.0D;
        resetCircleAngularError = 0.0D;
        resetSeparationSteering = Vec3.ZERO;
        entityData.set(ORBIT_SLOT, -1);
        entityData.set(COMBAT_ROLE, VelociraptorCombatRole.SUPPORT.id());
        cleanEnterState(VelociraptorBehaviorState.IDLE, 20, reason);
    }

    private boolean cleanMoveTo(
        final Vec3 destination,
        final double speed,
        final int repathCooldown,
        final double blockDistance
    ) {
        // Skip repathing while the destination barely moved and the cooldown runs.
        final boolean destinationChanged = actionNavigationDestination == null
            || horizontalDistanceSqr(actionNavigationDestination, destination)
                > blockDistance * blockDistance;
        // While the destination has moved no more than blockDistance horizontally and the cooldown
        // runs, the call reports whether the current path is still active.
        if (!destinationChanged && resetRepathCooldown > 0) return !getNavigation().isDone();
 
        actionNavigationDestination = destination;
        // The repath cooldown is never shorter than 3 ticks.
        resetRepathCooldown = Math.max(3, repathCooldown);
        final boolean started = getNavigation().moveTo(
            destination.x,
            destination.y,
            destination.z,
            speed
        );
        // Counts consecutive failed path starts, and any success resets the count.
        actionNavigationFailures = started ? 0 : actionNavigationFailures + 1;
        return started;
    }

    private void cleanFacePoint(final Vec3 point, final float yawLimit) {
        final Vec3 delta = point.subtract(getEyePosition());
        final float desired = Mth.wrapDegrees(
            (float) (Mth.atan2(delta.z, delta.x) * (180.0D / Math.PI)) - 90.0F - getYRot()
        );
        final float limited = Mth.clamp(desired, -yawLimit, yawLimit);
        final float yaw = getYRot() + limited;
        setYRot(yaw);
        yBodyRot = yaw;
        yHeadRot = yaw;
    }

    private float cleanAngleToPointDegrees(final Vec3 point) {
        final Vec3 delta = point.subtract(getEyePosition());
        return Mth.wrapDegrees(
            (float) (Mth.atan2(delta.z, delta.x) * (180.0D / Math.PI)) - 90.0F - getYRot()
        );
    }

    private void cleanEnterState(
        final VelociraptorBehaviorState state,
        final int durationTicks,
        final String reason
    ) {
        // The reason is recorded only on an actual state change, so repeated calls keep the first
        // reason.
        if (getBehaviorState() != state) resetTransitionReason = reason;
        enterState(state, durationTicks);
    }

    // --- Combat coordinator: dispatches the current combat state.
    private void tickCombatState(final ServerLevel level, final LivingEntity target) {
        final VelociraptorBehaviorState state = getBehaviorState();
        // Engagement is tracked only while a player is the target.
        if (target instanceof Player player) samplePlayerEngagement(player);
        else resetPlayerEngagementTracking();
        // If a packmate already pins this player, the raptor switches to support before any other
        // dispatch.
        if (target instanceof Player player
                && packHasPlayerPin(player)
                && !isAttachedTo(player)) {
            tickPlayerPinSupport(level, player);
            return;
        }
        // Immediate pin targets skip circling unless a pounce, attachment, dismount or recovery is
        // in progress.
        if (isImmediatePinTarget(target)
                && !state.isAttachedState()
                && state != VelociraptorBehaviorState.POUNCE_WINDUP
                && state != VelociraptorBehaviorState.POUNCE_AIR
                && state != VelociraptorBehaviorState.DISMOUNT
                && state != VelociraptorBehaviorState.RECOVER) {
            tickImmediatePinApproach(level, target);
            return;
        }
        // Player targets are stalked first and chased only from CHASE_PLAYER. Circling and the
        // excluded states keep their own handling.
        if (target instanceof Player player
                && !state.isAttachedState()
                && state != VelociraptorBehaviorState.POUNCE_WINDUP
                && state != VelociraptorBehaviorState.POUNCE_AIR
                && state != VelociraptorBehaviorState.DISMOUNT
                && state != VelociraptorBehaviorState.RECOVER
                && state != VelociraptorBehaviorState.CIRCLE) {
            if (state == VelociraptorBehaviorState.CHASE_PLAYER) {
                tickPlayerChase(level, player);
            } else {
                if (state != VelociraptorBehaviorState.STALK_PLAYER) {
                    enterState(VelociraptorBehaviorState.STALK_PLAYER, Integer.MAX_VALUE);
                }
                tickPlayerStalk(level, player);
            }
            return;
        }
        switch (state) {
            case CIRCLE -> tickCircle(level, target);
            case POUNCE_WINDUP -> tickPounceWindup(level, target);
            case POUNCE_AIR -> tickPounceAir(level, target);
            case PIN_CONTACT -> tickPlayerPinContact(level, target);
            case PIN_PLAYER -> tickPlayerPin(level, target);
            case PIN_PREY_CONTACT -> tickWeakPreyPinContact(level, target);
            case PIN_PREY -> tickWeakPreyPin(level, target);
            case LATCH_CONTACT -> tickLargeLatchContact(level, target);
            case LATCH_LARGE -> tickLargeLatch(level, target);
            case DISMOUNT -> tickDismount(level, target);
            case RECOVER -> tickRecover(level, target);
            // Any non-combat state reaching here is turned into open-ended circling.
            case RETREAT, RETURN_TERRITORY, IDLE, ROAM, ALERT, PATROL_TERRITORY, FEED, STALK_PLAYER,
                    CHASE_PLAYER, RALLY, SENTINEL, REST, DRINK, GUARD_NEST, CARRY_FOOD, PRACTICE_STALK,
                    SCENT_MARK, TERRITORIAL_DISPLAY, SOCIAL_CALL ->
                enterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
            default -> {
            }
        }
    }
}
