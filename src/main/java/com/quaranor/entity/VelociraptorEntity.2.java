package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    private static final EntityDataAccessor<Boolean> FRESHLY_HATCHED = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LATCH_SLOT = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ORBIT_SLOT = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> INJURY_MASK = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COMBAT_ROLE = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);

    private DinosaurAiPriority activeAiPriority = DinosaurAiPriority.IDLE;

    private UUID packId = UUID.randomUUID();
    private int freshHatchTicks;
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int targetSearchCooldown;
    private int pounceCooldown;
    /**
     * A value of -1 means no pending slot; the entity-id fields below use the same marker.
     */
    private int pendingLatchSlot = -1;
    private int pounceSetupTicks;
    private int pounceSetupTargetEntityId = -1;
    private int pounceTargetEntityId = -1;
    private int missedPounces;
    private int largeLatchRepositionAttempts;
    private boolean largeLatchStanceLocked;
    @Nullable private Vec3 orbitWaypoint;
    @Nullable private Vec3 actionNavigationDestination;
    @Nullable private Vec3 pounceLaunchPosition;
    private int actionNavigationFailures;
    private int orbitNoProgressTicks;
    private int orbitRecoveryAttempts;
    private String lastPounceDecision = "none";
    private BlockPos territoryCenter = BlockPos.ZERO;
    private float territoryRadius = 48.0F;
    private int forcedTargetTicks;
    private boolean mealClaimedForCurrentTarget;
    private int packProfileCooldown;
    private int territorialDisplayTicks;
    private float carriedFood;
    private String resetTransitionReason = "spawn";
    private String resetContactResult = "none";
    private int resetStableTicks;
    private int resetRepathCooldown;
    private int resetIdleCooldown;
    private String resetEngagementReason = "none";
    private double resetEngagementStrength;
    private double resetEngagementThreat;
    private int resetPackEscapeTicks;
    private int resetPackSettledTicks;
    private int resetRivalScanCooldown;
    @Nullable private UUID resetRivalTargetId;
    private int resetFormationBypassTicks;
    private boolean resetCircleMode;
    private double resetCircleRadialError;
    private double resetCircleAngularError;
    private int largeLatchPlanTicks;
    private String lastLatchContactRejection = "none";

    // True while in a large-target latch state with a synced attachment target.
    public boolean isLatchedToLargeDinosaur() {
        // Both latch states count here, but only while a target id is synced; a negative id means
        // the raptor is not attached to anything.
        return (getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT || getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE)
                && entityData.get(ATTACHED_TARGET_ID) >= 0;
    }

    // Roll toward the latch side; the magnitude depends on the slot pair.
    public float getLatchRollDegrees() {
        return getLatchSide()
                * switch (Math.max(0, getLatchSlot()) / 2) {
                    case 0 -> 74.0F;
                    case 1 -> 79.0F;
                    default -> 76.0F;
                };
    }

    public double getLatchRenderPivotY() {
        return 1.775;
    }

    public int getOrbitSlot() {
        return entityData.get(ORBIT_SLOT);
    }

    public VelociraptorCombatRole getCombatRole() {
        return VelociraptorCombatRole.fromId(entityData.get(COMBAT_ROLE));
    }

    public int getLatchSide() {
        int slot = entityData.get(LATCH_SLOT);
        if (slot < 0) {
            return 0;
        }
        // Even slots sit on the -1 side and odd slots on the +1 side, so slot 3 gives +1. Any
        // negative slot means no latch and gives side 0.
        return (slot & 1) == 0 ? -1 : 1;
    }

    public int getLatchSlot() {
        int slot = entityData.get(LATCH_SLOT);
        return slot;
    }

    public boolean isAttachedTo(LivingEntity living) {
        // A null argument returns false.
        return living != null
                && getBehaviorState().isAttachedState()
                && entityData.get(ATTACHED_TARGET_ID) == living.getId();
    }

    public void forceApexDismount(TyrannosaurusEntity apex) {
        if (apex == null || !isAttachedTo(apex)) {
            return;
        }
        // The attachment is released first so isAttachedTo is false before the state changes.
        // Recovery lasts 34 to 51 ticks and is set only on the server.
        releaseAttachment(true);
        if (!level().isClientSide()) {
            enterState(VelociraptorBehaviorState.RECOVER, 34 + random.nextInt(18));
        }
    }

    public String debugSummary() {
        LivingEntity target = getTarget();
        int orbitSlot = getOrbitSlot();
        Vec3 driver = orbitWaypoint != null ? orbitWaypoint : actionNavigationDestination;
        float targetAngle = target == null ? 0.0F : targetAngleDegrees(target);
        double nearestPackDistance = target == null ? -1.0 : cleanNearestPackMemberDistance(cleanCombatMembers(target));
        // When no slot is synced yet, the pending slot is shown instead.
        int displayedLatchSlot = getLatchSlot() >= 0 ? getLatchSlot() : pendingLatchSlot;
        // A value of -1 marks cases where the anchor error does not apply; nearestPackDistance
        // uses the same marker.
        double anchorError = target != null && isLargeLatchTarget(target) && displayedLatchSlot >= 0
                ? position().distanceTo(getLargeLatchPosition(target, displayedLatchSlot)) : -1.0;
        return String.format(Locale.ROOT,
                "priority=%s state=%s engagement=%s reason=%s strength=%.2f threat=%.2f rank=%s role=%s juvenile=%s pack=%s target=%s angle=%.1f hunger=%.1f stamina=%.1f injury=%d call=%s food=%.1f feeding=%s territory=%d,%d,%d/r%.0f circle=%s mode=%s orbit=%d radialErr=%.2f angularErr=%.1f nearest=%.2f stable=%d setup=%d packEscape=%d packSettle=%d stuck=%d recoveries=%d nav=%s navFails=%d phaseTicks=%d latch=%d anchorErr=%.2f token=%s planTicks=%d repositions=%d stance=%s pounce=%s latchReject=%s misses=%d rival=%s bypass=%d",
                activeAiPriority,
                getBehaviorState(),
                engagementMode(target),
                resetEngagementReason,
                resetEngagementStrength,
                resetEngagementThreat,
                getPackRank(),
                getCombatRole(),
                getJuvenileStage(),
                packId.toString().substring(0, 8),
                target == null ? "NONE" : target.getDisplayName().getString(),
                targetAngle,
                getHunger(),
                getStamina(),
                entityData.get(INJURY_MASK),
                getActiveCall(),
                carriedFood,
                isActivelyFeeding(),
                territoryCenter.getX(),
                territoryCenter.getY(),
                territoryCenter.getZ(),
                territoryRadius,
                circlesLeft() ? "LEFT" : "RIGHT",
                resetCircleMode,
                orbitSlot,
                resetCircleRadialError,
                Math.toDegrees(resetCircleAngularError),
                nearestPackDistance,
                resetStableTicks,
                pounceSetupTicks,
                resetPackEscapeTicks,
                resetPackSettledTicks,
                orbitNoProgressTicks,
                orbitRecoveryAttempts,
                driver == null ? "NONE" : String.format(Locale.ROOT, "%.1f,%.1f,%.1f", driver.x, driver.y, driver.z),
                actionNavigationFailures,
                behaviorTicks,
                getLatchSlot(),
                anchorError,
                ownsAttackToken(),
                largeLatchPlanTicks,
                largeLatchRepositionAttempts,
                largeLatchStanceLocked,
                lastPounceDecision + " reset=" + resetTransitionReason + " contact=" + resetContactResult,
                lastLatchContactRejection,
                missedPounces,
                resetRivalTargetId == null ? "NONE" : resetRivalTargetId.toString().substring(0, 8),
                resetFormationBypassTicks);
    }

    // Server entry point for externally assigned hunts: sets the target for this raptor and its pack.
    public void forcePackTarget(LivingEntity target) {
        // Hunts are refused on the client, for a null target, for pack allies, and for any
        // velociraptor.
        if (!(level() instanceof ServerLevel level) || target == null || isPackAlly(target) || target instanceof VelociraptorEntity) {
            return;
        }
        super.setTarget(target);
        // 20 * 90 is 1800 ticks, which is 90 seconds at 20 ticks per second.
        forcedTargetTicks = 20 * 90;
        // Hunger is raised to at least 82 and never lowered.
        setHunger(Math.max(getHunger(), 82.0F));
        mealClaimedForCurrentTarget = false;
        VelociraptorPackCoordinator.forceTarget(level, packId, target, level.getGameTime());
        // Babies and attached raptors keep their current state; only the target and pack contract
        // change.
        if (!isBaby() && !getBehaviorState().isAttachedState()) {
            // A duration of Integer.MAX_VALUE means the tick-count check never ends this state.
            enterState(target instanceof Player ? VelociraptorBehaviorState.STALK_PLAYER : VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);

        if (!isAlive() || getBehaviorState() == VelociraptorBehaviorState.DYING || getBehaviorState() == VelociraptorBehaviorState.DEAD) {
            activeAiPriority = DinosaurAiPriority.TERMINAL;
            return;
        }

        // The flag is cleared only on the tick the counter reaches zero. A counter that is already
        // 0 leaves the flag untouched.
        if (freshHatchTicks > 0 && --freshHatchTicks == 0) {
            entityData.set(FRESHLY_HATCHED, false);
        }
        if (pounceCooldown > 0) {
            pounceCooldown--;
        }
        if (targetSearchCooldown > 0) {
            targetSearchCooldown--;
        }
        if (resetRepathCooldown > 0) {
            resetRepathCooldown--;
        }
        if (resetIdleCooldown > 0) {
            resetIdleCooldown--;
        }
        if (forcedTargetTicks > 0) {
            forcedTargetTicks--;
        }
        if (packProfileCooldown > 0) {
            packProfileCooldown--;
        }
        if (resetRivalScanCooldown > 0) {
            resetRivalScanCooldown--;
        }

        // Persisted pack and target state is restored before hunger, pack profile and behaviour
        // run, so those steps see the restored values.
        restorePersistedPackState(level);
        restorePersistedTarget(level);

        tickHunger();
        tickStaminaAndInjuries(level);
        refreshPackProfile(level);

        // This is incremented before any state logic, so duration checks such as behaviorTicks >=
        // behaviorDuration include the current tick.
        behaviorTicks++;
        // Priority order is committed action, pack retreat, rival intruder, carcass, juvenile, and
        // finally combat or idle. Committed states handle pack retreat themselves, so they must
        // run before the general retreat check.
        if (cleanTickCommittedState(level)) {
            return;
        }

        if (VelociraptorPackCoordinator.isRetreating(level, packId, level.getGameTime())) {
            activeAiPriority = DinosaurAiPriority.IMMEDIATE_THREAT;
            cleanEnterState(VelociraptorBehaviorState.RETREAT, Integer.MAX_VALUE, "pack retreat contract");
            cleanTickRetreat(level);
            return;
        }

        if (!isBaby() && cleanResolveRivalPackIntruder(level) instanceof VelociraptorEntity rival) {
            activeAiPriority = DinosaurAiPriority.IMMEDIATE_THREAT;
            cleanTickRivalEncounter(level, rival);
            return;
        }
        VelociraptorPackCoordinator.CarcassSnapshot carcass = VelociraptorPackCoordinator.carcass(level, packId, level.getGameTime());
        // A carcass draws adults only when hunger is above 5, but it always draws babies.
        if (carcass.available() && (getHunger() > 5.0F || isBaby())) {
            activeAiPriority = DinosaurAiPriority.FEEDING;
            cleanTickFeeding(level, carcass);
            return;
        }

        if (isBaby()) {
            activeAiPriority = DinosaurAiPriority.SOCIAL_OR_FAMILY;
            cleanTickJuvenile(level);
            return;
        }

        LivingEntity target = cleanResolveOrAcquireTarget(level);
        if (target == null) {
            activeAiPriority = DinosaurAiPriority.IDLE;
            cleanTickIdle(level);
        } else {
            activeAiPriority = DinosaurAiPriority.IMMEDIATE_THREAT;
            cleanTickCombat(level, target);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Attached raptors follow their host's transform and skip all facing logic.
        if (getBehaviorState().isAttachedState()) {
            updateAttachmentTransform();
            return;
        }
        LivingEntity target = getTarget();
        VelociraptorBehaviorState state = getBehaviorState();
        // Still circling, but already lined up for a large-target latch pounce.
        boolean latchSetupWhileCircling = target != null && target.isAlive() && state == VelociraptorBehaviorState.CIRCLE
                && isLargeLatchTarget(target) && pendingLatchSlot >= 0 && pounceSetupTargetEntityId == target.getId();
        // Aiming at the latch point takes precedence over general target facing.
        if (target != null && target.isAlive() && isLargeLatchTarget(target) && pendingLatchSlot >= 0
                && (state == VelociraptorBehaviorState.POUNCE_WINDUP || latchSetupWhileCircling)) {
            cleanFacePoint(cleanPounceAimPoint(target, pendingLatchSlot, 1.0), 12.0F);
        } else if (target != null && target.isAlive() && (state == VelociraptorBehaviorState.CIRCLE
                || state == VelociraptorBehaviorState.STALK_PLAYER
                || state == VelociraptorBehaviorState.CHASE_PLAYER
                || state == VelociraptorBehaviorState.POUNCE_WINDUP)) {
            faceTarget(target, 0.34F);
        } else if (state == VelociraptorBehaviorState.POUNCE_AIR) {
            // Turn toward the direction of flight.
            Vec3 motion = getDeltaMovement();
            if (motion.horizontalDistanceSqr() > 0.01) {
                // This converts the atan2 result from radians to degrees and subtracts 90 to match
                // entity yaw. Near-zero horizontal motion is skipped because its direction is
                // unstable.
                float flightYaw = (float) (Mth.atan2(motion.z, motion.x) * 57.29577951308232) - 90.0F;
                // The yaw is eased toward the flight direction rather than snapped. Body and head
                // then copy it so the model does not twist mid-air.
                setYRot(Mth.rotLerp(0.45F, getYRot(), flightYaw));
                yBodyRot = getYRot();
                yHeadRot = getYRot();
            }
        }
    }

    private boolean tickCommittedState(ServerLevel level, VelociraptorBehaviorState state, @Nullable LivingEntity target) {
        if (state.isAttachedState()) {
            // An attached state whose target is gone or dead releases the attachment. The method
            // still returns true, so no other behaviour runs this tick.
            if (level.getEntity(entityData.get(ATTACHED_TARGET_ID)) instanceof LivingEntity living && living.isAlive()) {
                if (target != living) {
                    super.setTarget(living);
                }
                activeAiPriority = DinosaurAiPriority.EXTERNAL_CONTROL;
                tickCombatState(level, living);
            } else {
                activeAiPriority = DinosaurAiPriority.EXTERNAL_CONTROL;
                releaseAttachment(false);
            }
            return true;
        }
        // Only these four states, plus attached states, count as committed; anything else returns
        // false.
        if (state != VelociraptorBehaviorState.POUNCE_WINDUP && state != VelociraptorBehaviorState.POUNCE_AIR && state != VelociraptorBehaviorState.DISMOUNT && state != VelociraptorBehaviorState.RECOVER) {
            return false;
        }

        activeAiPriority = DinosaurAiPriority.COMMITTED_ACTION;
        if (target == null || !target.isAlive()) {
            getNavigation().stop();
            if (state == VelociraptorBehaviorState.POUNCE_WINDUP || state == VelociraptorBehaviorState.POUNCE_AIR) {
                failPounce(level, "committed target lost", 34);
            } else {
                Vec3 motion = getDeltaMovement();
                // With no target, horizontal motion is damped by 0.72 each tick while vertical
                // motion is kept.
                setDeltaMovement(motion.x * 0.72, motion.y, motion.z * 0.72);
                if (behaviorTicks >= behaviorDuration) {
                    enterState(VelociraptorBehaviorState.IDLE, 40);
                }
            }
            return true;
        }
        tickCombatState(level, target);
        return true;
    }

    private boolean cleanTickCommittedState(ServerLevel level) {
        VelociraptorBehaviorState state = getBehaviorState();
        // A pack retreat overrides pounces, attachments, dismounts and recovery. It drops every
        // latch and pounce reference and hands back the attack token before fleeing.
        if (VelociraptorPackCoordinator.isRetreating(level, packId, level.getGameTime())
                && (state == VelociraptorBehaviorState.POUNCE_WINDUP
                || state == VelociraptorBehaviorState.POUNCE_AIR
                || state.isAttachedState()
                || state == VelociraptorBehaviorState.DISMOUNT
                || state == VelociraptorBehaviorState.RECOVER)) {
            if (state.isAttachedState()) {
                releaseAttachment(true);
            }
            pendingLatchSlot = -1;
            largeLatchStanceLocked = false;
            pounceTargetEntityId = -1;
            pounceLaunchPosition = null;
            releaseAttackToken(level, 40);
            // Math.max never shortens a cooldown that is already longer.
            pounceCooldown = Math.max(pounceCooldown, 56);
            cleanEnterState(VelociraptorBehaviorState.RETREAT, Integer.MAX_VALUE, "committed action cancelled by pack retreat");
            cleanTickRetreat(level);
            return true;
        }

        LivingEntity action = cleanExplicitActionTarget(level);
        switch (state) {
            case POUNCE_WINDUP -> cleanTickPounceWindup(level, action);
            case POUNCE_AIR -> cleanTickPounceAir(level, action);
            case PIN_CONTACT -> { if (action == null) { cleanAbortAttachment(level, "pin target missing"); } else tickPlayerPinContact(level, action); }
            case PIN_PLAYER -> { if (action == null) { cleanAbortAttachment(level, "pinned player missing"); } else tickPlayerPin(level, action); }
            case PIN_PREY_CONTACT -> { if (action == null) { cleanAbortAttachment(level, "prey contact missing"); } else tickWeakPreyPinContact(level, action); }
            case PIN_PREY -> { if (action == null) { cleanAbortAttachment(level, "pinned prey missing"); } else tickWeakPreyPin(level, action); }
            case LATCH_CONTACT -> { if (action == null) { cleanAbortAttachment(level, "latch target missing"); } else tickLargeLatchContact(level, action); }
            case LATCH_LARGE -> { if (action == null) { cleanAbortAttachment(level, "latched target missing"); } else tickLargeLatch(level, action); }
            // Dismount and recovery use the plain target, not the attached or pounce target.
            case DISMOUNT, RECOVER -> cleanTickRecovery(level, getTarget());
            case RETREAT, RETURN_TERRITORY -> cleanTickRetreat(level);
            // States not listed return false, so the caller falls through to the normal priority
            // chain.
            default -> { return false; }
        }
        return true;
    }

    @Nullable
    private LivingEntity cleanExplicitActionTarget(ServerLevel level) {
        // The action target is picked in this order: the synced attached id, then the pounce id,
        // then the current target. Dead or missing entities are skipped at each step, and null is
        // returned if none is alive.
        int attached = entityData.get(ATTACHED_TARGET_ID);
        if (attached >= 0 && level.getEntity(attached) instanceof LivingEntity living && living.isAlive()) {
            return living;
        }
        if (pounceTargetEntityId >= 0 && level.getEntity(pounceTargetEntityId) instanceof LivingEntity living && living.isAlive()) {
            return living;
        }
        LivingEntity target = getTarget();
        return target != null && target.isAlive() ? target : null;
    }

    private void cleanAbortAttachment(ServerLevel level, String result) {
        // The synced fields are cleared so clients stop treating the raptor as attached. Physics
        // and gravity are restored before recovery begins.
        entityData.set(ATTACHED_TARGET_ID, -1);
        entityData.set(LATCH_SLOT, -1);
        pendingLatchSlot = -1;
        noPhysics = false;
        setNoGravity(false);
        resetContactResult = result;
        resetTransitionReason = result;
        releaseAttackToken(level, 36);
        // The cooldown is raised to at least 48 and never lowered.
        pounceCooldown = Math.max(pounceCooldown, 48);
        enterState(VelociraptorBehaviorState.RECOVER, 32);
    }

    @Nullable
    private VelociraptorEntity cleanResolveRivalPackIntruder(ServerLevel level) {
        // A cached rival is checked again every tick and kept only while it stays within 34
        // blocks. It must also be intruding or within 14 blocks. Otherwise it is dropped and the
        // territorial display resets.
        if (resetRivalTargetId != null) {
            if (level.getEntity(resetRivalTargetId) instanceof VelociraptorEntity rival
                    && rival.isAlive()
                    && !rival.isBaby()
                    && !isPackAlly(rival)
                    && !VelociraptorPackCoordinator.isRetreating(level, rival.packId, level.getGameTime())
                    && distanceToSqr(rival) <= 34.0D * 34.0D
                    && (isTerritoryIntruder(rival) || distanceToSqr(rival) <= 14.0D * 14.0D)) {
                return rival;
            }
            resetRivalTargetId = null;
            territorialDisplayTicks = 0;
        }
        // A new search runs at most once every 18 ticks, and only when no cached rival is still
        // valid.
        if (resetRivalScanCooldown > 0) {
            return null;
        }
        resetRivalScanCooldown = 18;
        // The search box extends 26 blocks sideways and 10 vertically, and the nearest match wins.
        // Matches must be territory intruders or within 14 blocks.
        VelociraptorEntity rival = level.getEntitiesOfClass(VelociraptorEntity.class, getBoundingBox().inflate(26.0D, 10.0D, 26.0D),
                        other -> other != this && other.isAlive()
                                && !other.isBaby()
                                && !isPackAlly(other)
                                && !VelociraptorPackCoordinator.isRetreating(level, other.packId, level.getGameTime())
                                && (isTerritoryIntruder(other) || distanceToSqr(other) <= 14.0D * 14.0D))
                .stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
        // The UUID is stored so the same rival is tracked across ticks. A null result clears it.
        resetRivalTargetId = rival == null ? null : rival.getUUID();
        return rival;
    }

}
