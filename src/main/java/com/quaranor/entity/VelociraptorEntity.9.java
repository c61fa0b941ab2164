package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Tamable GeckoLib raptor that hunts as a pack. Circle, pounce, pin and latch behaviour runs per
 * tick on the server, and latch slots are shared with other raptors near the target.
 */
public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    /**
     * Holds the entity id from getId(), not a UUID, because the slot checks compare it against
     * target.getId().
     */
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LATCH_SLOT = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ORBIT_SLOT = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private UUID packId = UUID.randomUUID();
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int orbitRepathCooldown;
    private int pounceCooldown;
    private int attachmentBiteCooldown;
    /**
     * -1 means no slot is claimed. Any other value must lie in 0..5, or the slot checks reject it.
     */
    private int pendingLatchSlot = -1;
    private int pounceSetupTicks;
    private int pounceSetupTargetEntityId = -1;
    private int pounceTargetEntityId = -1;
    private int missedPounces;
    private boolean largeLatchStanceLocked;
    private int orbitTargetEntityId = -1;
    @Nullable
    private Vec3 orbitWaypoint;
    @Nullable
    private Vec3 orbitLastProgressPosition;
    @Nullable
    private Vec3 pounceLaunchPosition;
    private int orbitProgressSampleTicks;
    private int orbitNoProgressTicks;
    private int orbitRecoveryAttempts;
    @Nullable
    private UUID pendingRestoreTargetId;
    @Nullable
    private CompoundTag pendingPackStateTag;
    private int restoreTargetTicks;
    private String lastPounceDecision = "none";
    private boolean playerFleeing;
    private int largeLatchPlanTicks;
    /**
     * Reports only the first failing check, in this fixed order. "formation setup reset" is
     * returned when every check passes.
     */
    private String pounceRejectionReason(LivingEntity target, int size, int slot, boolean inRing, boolean ownedSlot) {
        if (!inRing) {
            return "ring unstable";
        }
        if (!ownedSlot) {
            return "formation slot unstable";
        }
        if (target instanceof Player && this.playerFleeing) {
            return "player fleeing: chase required";
        }
        if (this.pounceCooldown > 0) {
            return "cooldown " + this.pounceCooldown;
        }
        if (!this.hasLineOfSight(target)) {
            return "line of sight blocked";
        }
        if (!this.isInPounceLane(target)) {
            return "invalid launch lane";
        }
        if (!this.isPounceRangeValid(target, size, slot)) {
            return "outside launch range or latch capacity";
        }
        if (!this.canPounceWithCurrentCondition()) {
            return "stamina or leg injury";
        }
        if (this.isLargeLatchTarget(target) && !this.canLatchWithCurrentCondition()) {
            return "latch stamina or claw injury";
        }
        return "formation setup reset";
    }

    /**
     * Always clears the setup counter and target. The latch plan is cleared only when no pounce is
     * under way.
     */
    private void resetPounceSetup(String reason) {
        this.pounceSetupTicks = 0;
        this.pounceSetupTargetEntityId = -1;
        // A committed pounce still needs pendingLatchSlot: large-target geometry and contact both
        // require it to be 0 or more, so clearing it mid-air would stop any latch.
        if (this.getBehaviorState() != VelociraptorBehaviorState.POUNCE_WINDUP && this.getBehaviorState() != VelociraptorBehaviorState.POUNCE_AIR) {
            this.pendingLatchSlot = -1;
            this.largeLatchPlanTicks = 0;
            this.largeLatchStanceLocked = false;
        }
        this.lastPounceDecision = reason;
    }

    /**
     * True only if this raptor passes every filter and ranks first. Each member needs at least 7
     * setup ticks, an unused cooldown and a free coordinator slot. A raptor that fails any filter
     * is never chosen.
     */
    private boolean isDesignatedPouncer(ServerLevel level, LivingEntity target, List<VelociraptorEntity> pack, int size) {
        List<VelociraptorEntity> candidates = new ArrayList<>();
        for (VelociraptorEntity pack_member : pack) {
            if (!pack_member.isAlive() || pack_member.isBaby() || pack_member.getTarget() != target || pack_member.getBehaviorState() != VelociraptorBehaviorState.CIRCLE || pack_member.pounceCooldown > 0 || pack_member.pounceSetupTicks < 7 || !pack_member.canPounceWithCurrentCondition() || this.isLargeLatchTarget(target) && !pack_member.canLatchWithCurrentCondition() || !pack_member.hasLineOfSight(target) || !pack_member.isInPounceLane(target) || !pack_member.isPounceRangeValid(target, pack.size(), size) || !VelociraptorPackCoordinator.isAttackCandidateAvailable(level, this.packId, pack_member.getUUID(), level.getGameTime())) {
                continue;
            }
            candidates.add(pack_member);
        }
        // Ties on score fall back to UUID order, so every pack member that runs this picks the
        // same winner.
        candidates.sort(Comparator.comparingDouble((VelociraptorEntity pack_member) -> pack_member.pounceCandidateScore(target)).thenComparing((Function<VelociraptorEntity, UUID>)Entity::getUUID));
        return !candidates.isEmpty() && candidates.get(0) == this;
    }

    /**
     * Lower is better. Example: a flanker 10 blocks from a small target, with 80 stamina and 1
     * miss, scores |10 - 8.4| * 3 + 0 + 20 * 0.025 + 2 = 7.3.
     */
    private double pounceCandidateScore(LivingEntity target) {
        double preferredDistance = this.isLargeLatchTarget(target) ? 17.5 : 8.4;
        double distanceError = Math.abs(this.distanceTo(target) - preferredDistance) * 3.0;
        double rankPenalty = switch (this.getPackRank()) {
            case LEADER -> 3.0;
            case FLANKER -> 0.0;
            case HUNTER -> 1.0;
            case SENTINEL -> 8.0;
            case JUVENILE -> 100.0;
            // The switch covers every rank, so this branch is not reached while the enum keeps
            // those constants.
            default -> throw new MatchException(null, null);
        };
        return distanceError + rankPenalty + (100.0 - this.getStamina()) * 0.025 + (double)this.missedPounces * 2.0;
    }

    /**
     * For each other live member within 3.8 blocks of the point, the point moves 2.6 blocks along
     * the orbit and 0.9 outward. Shifts add up, and members already checked are not checked again.
     */
    private Vec3 avoidOccupiedFormationDestination(Vec3 desired, LivingEntity target, List<VelociraptorEntity> pack, double side) {
        Vec3 adjusted = desired;
        for (VelociraptorEntity pack_member : pack) {
            // 14.44 is 3.8 squared. A member with a waypoint is compared by that waypoint rather
            // than by where it stands.
            if (pack_member == this || !pack_member.isAlive() || !(this.horizontalDistanceSqr(adjusted, pack_member.orbitWaypoint == null ? pack_member.position() : pack_member.orbitWaypoint) < 14.44)) {
                continue;
            }
            Vec3 outward = horizontalOffset(adjusted, target.position());
            // A point on top of the target has no outward direction, so +X is used to avoid
            // normalizing a zero vector.
            if (outward.lengthSqr() < 0.01) {
                outward = new Vec3(1.0, 0.0, 0.0);
            }
            Vec3 direction = outward.normalize();
            // The sign of side picks which perpendicular is used, so each raptor keeps its own
            // orbit direction.
            adjusted = adjusted.add((side > 0.0 ? new Vec3(-direction.z, 0.0, direction.x) : new Vec3(direction.z, 0.0, -direction.x)).scale(2.6)).add(direction.scale(0.9));
        }
        return this.groundPoint(adjusted, target.getY());
    }

    /**
     * Takes one sample every 12 ticks. A stalled sample adds 12 and a moving one removes 24, so
     * about 4 stalled samples in a row (48) are needed to start a recovery.
     */
    private void sampleOrbitProgress(LivingEntity target, double side) {
        ++this.orbitProgressSampleTicks;
        if (this.orbitProgressSampleTicks < 12) {
            return;
        }
        this.orbitProgressSampleTicks = 0;
        if (this.orbitLastProgressPosition == null) {
            this.orbitLastProgressPosition = this.position();
            return;
        }
        double movedSq = this.horizontalDistanceSqr(this.position(), this.orbitLastProgressPosition);
        // About 1.4 squared: within 1.4 blocks of the waypoint, standing still does not count as
        // stuck.
        boolean needsDestination = this.orbitWaypoint != null && this.horizontalDistanceSqr(this.position(), this.orbitWaypoint) > 1.9599999999999997;
        // 0.2025 is 0.45 squared, the least horizontal travel per sample that counts as progress.
        if (needsDestination && movedSq < 0.2025) {
            this.orbitNoProgressTicks += 12;
        } else {
            this.orbitNoProgressTicks = Math.max(0, this.orbitNoProgressTicks - 24);
        }
        this.orbitLastProgressPosition = this.position();
        if (this.orbitNoProgressTicks < 48) {
            return;
        }
        this.orbitNoProgressTicks = 0;
        ++this.orbitRecoveryAttempts;
        this.getNavigation().stop();
        Vec3 fallback = this.tangentFallback(target, side);
        // The first three recoveries repath to a tangent fallback at speeds 1.10, 1.14 and 1.18.
        // The fourth gives up the orbit slot instead.
        if (this.orbitRecoveryAttempts <= 3) {
            this.orbitWaypoint = this.avoidOccupiedFormationDestination(fallback, target, this.activePackMembers(target), side);
            this.getNavigation().moveTo(this.orbitWaypoint.x, this.orbitWaypoint.y, this.orbitWaypoint.z, 1.06 + (double)this.orbitRecoveryAttempts * 0.04);
            this.orbitRepathCooldown = 14;
            this.lastPounceDecision = "formation recovery " + this.orbitRecoveryAttempts;
            return;
        }
        // Clearing the slot and waypoint lets the formation give this raptor a new position.
        this.entityData.set(ORBIT_SLOT, -1);
        this.orbitTargetEntityId = -1;
        this.orbitRecoveryAttempts = 0;
        this.orbitWaypoint = null;
        this.resetPounceSetup("formation slot reassignment after obstruction");
    }

    /**
     * Runs once per loaded tag. The tag is dropped after it is handed to the coordinator.
     */
    private void restorePersistedPackState(ServerLevel level) {
        if (this.pendingPackStateTag == null) {
            return;
        }
        VelociraptorPackCoordinator.restorePersistentState(level, this.packId, this.pendingPackStateTag, level.getGameTime());
        this.pendingPackStateTag = null;
    }

    /**
     * Retries once per call until restoreTargetTicks runs out. It does nothing, and keeps the
     * pending id, while a target is already set.
     */
    private void restorePersistedTarget(ServerLevel level) {
        if (this.pendingRestoreTargetId == null || this.restoreTargetTicks <= 0 || this.getTarget() != null) {
            return;
        }
        --this.restoreTargetTicks;
        if (level.getEntity(this.pendingRestoreTargetId) instanceof LivingEntity target && this.isValidPrey(target) && this.shouldContinueHunt(target)) {
            // Calls the superclass setter directly, so any override of setTarget in this class is
            // not run.
            super.setTarget(target);
            VelociraptorPackCoordinator.shareTarget(level, this.packId, target, level.getGameTime());
            this.pendingRestoreTargetId = null;
            this.restoreTargetTicks = 0;
            this.lastPounceDecision = "restored persisted pack target";
            return;
        }
        // Gives up on the saved target once the retry budget reaches zero.
        if (this.restoreTargetTicks == 0) {
            this.pendingRestoreTargetId = null;
        }
    }

    /**
     * Checked every windup tick. Large targets skip the lane test but get a wider angle, 72
     * degrees instead of 58.
     */
    private boolean isCommittedPounceGeometryValid(LivingEntity target) {
        if (!target.isAlive() || !this.hasLineOfSight(target) || !this.isLargeLatchTarget(target) && !this.isInPounceLane(target)) {
            return false;
        }
        float allowedAngle = this.isLargeLatchTarget(target) ? 72.0f : 58.0f;
        if (Math.abs(this.targetAngleDegrees(target)) > allowedAngle) {
            return false;
        }
        double distance = this.distanceTo(target);
        // Only adults use the far bands, and they need a claimed slot that is still free. Babies
        // fall through to the 4.7 to 13.5 band.
        if (target instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby()) {
            return this.pendingLatchSlot >= 0 && distance >= 9.5 && distance <= 22.5 && this.isLatchSlotAvailableForThis(target, this.pendingLatchSlot);
        }
        if (target instanceof TyrannosaurusEntity tyrannosaurus && !tyrannosaurus.isBaby()) {
            return this.pendingLatchSlot >= 0 && distance >= 7.0 && distance <= 19.0 && this.isLatchSlotAvailableForThis(target, this.pendingLatchSlot);
        }
        if (target instanceof Player player) {
            // Updates playerFleeing first, so the check below uses this tick's sample.
            this.samplePlayerEngagement(player);
            return !this.playerFleeing && distance >= 4.7 && distance <= 13.5;
        }
        return distance >= 4.7 && distance <= 13.5;
    }

    /**
     * Only slots 0..5 exist. A slot is lost to a raptor latched there, or to one that holds the
     * token and has claimed it while setting up on this target or while pouncing.
     */
    private boolean isLatchSlotAvailableForThis(LivingEntity target, int slot) {
        if (slot < 0 || slot >= 6) {
            return false;
        }
        List<VelociraptorEntity> pack = this.level().getEntitiesOfClass(VelociraptorEntity.class, target.getBoundingBox().inflate(32.0), candidate -> candidate != this && candidate.isAlive());
        for (VelociraptorEntity other : pack) {
            boolean occupiedElsewhere = (other.getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT || other.getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE) && other.entityData.get(ATTACHED_TARGET_ID) == target.getId() && other.getLatchSlot() == slot;
            boolean claimedElsewhere = other.getTarget() == target && other.pendingLatchSlot == slot && other.ownsAttackToken() && (other.getBehaviorState() == VelociraptorBehaviorState.CIRCLE && other.pounceSetupTargetEntityId == target.getId() || other.getBehaviorState() == VelociraptorBehaviorState.POUNCE_WINDUP || other.getBehaviorState() == VelociraptorBehaviorState.POUNCE_AIR);
            if (!occupiedElsewhere && !claimedElsewhere) continue;
            return false;
        }
        return true;
    }

    /**
     * Counts only raptors actually latched, not claims, so a raptor already attached is not pushed
     * off by others still planning.
     */
    private boolean isLatchSlotExclusiveForAttached(LivingEntity target, int slot) {
        if (slot < 0 || slot >= 6) {
            return false;
        }
        List<VelociraptorEntity> pack = this.level().getEntitiesOfClass(VelociraptorEntity.class, target.getBoundingBox().inflate(32.0), candidate -> candidate != this && candidate.isAlive());
        for (VelociraptorEntity other : pack) {
            boolean occupiedElsewhere = (other.getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT || other.getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE) && other.entityData.get(ATTACHED_TARGET_ID) == target.getId() && other.getLatchSlot() == slot;
            if (!occupiedElsewhere) continue;
            return false;
        }
        return true;
    }

    private void tickPounceWindup(ServerLevel level, LivingEntity target) {
        this.getNavigation().stop();
        this.faceTarget(target, 0.58f);
        if (target instanceof Player player && this.packHasPlayerPin(player) && !this.isAttachedTo(player)) {
            this.abortCompetingPlayerPounce(level, player);
            return;
        }
        // The token and geometry are checked again every tick. Any change cancels the windup and
        // releases the slot claim.
        if (!this.ownsAttackToken() || !this.isCommittedPounceGeometryValid(target)) {
            this.releaseAttackToken(level, 18);
            this.pendingLatchSlot = -1;
            this.lastPounceDecision = "windup cancelled: launch geometry changed";
            this.enterState(VelociraptorBehaviorState.RECOVER, 26);
            return;
        }
        if (this.behaviorTicks == 1) {
            this.playSound(SoundEvents.PARROT_AMBIENT, 0.72f, 0.78f + this.random.nextFloat() * 0.12f);
        }
        // The air state lasts 32 ticks, matching the expiry check in tickPounceAir.
        if (this.behaviorTicks >= this.behaviorDuration) {
            this.playSound(SoundEvents.PARROT_AMBIENT, 0.58f, this.isLargeLatchTarget(target) ? 0.72f : 0.94f);
            this.launchPounce(target);
            this.enterState(VelociraptorBehaviorState.POUNCE_AIR, 32);
        }
    }

    private void tickPounceAir(ServerLevel level, LivingEntity target) {
        if (!target.isAlive() || this.pounceTargetEntityId != target.getId()) {
            this.failPounce(level, "target invalidated", 34);
            return;
        }
        if (target instanceof Player player && this.packHasPlayerPin(player) && !this.isAttachedTo(player)) {
            this.abortCompetingPlayerPounce(level, player);
            return;
        }
        // Abort once the raptor has flown more than 34 blocks from its launch point.
        if (this.pounceLaunchPosition != null && this.position().distanceToSqr(this.pounceLaunchPosition) > 1156.0) {
            this.failPounce(level, "travel bound exceeded", 42);
            return;
        }
        this.steerPounce(target);
        // Contact counts only on ticks 1 to 28. A large target with no claimed slot never latches
        // and falls through to the failure checks.
        if (this.behaviorTicks >= 1 && this.behaviorTicks <= 28) {
            if (this.isLargeLatchTarget(target)) {
                if (this.pendingLatchSlot >= 0 && this.hasSweptLargeLatchContact(target, this.pendingLatchSlot)) {
                    this.beginLargeLatch(level, target, this.pendingLatchSlot);
                    return;
                }
            } else if (this.hasSweptPounceContact(target)) {
                if (target instanceof Player targetPlayer) {
                    this.beginPlayerPinContact(level, targetPlayer);
                    return;
                }
                if (this.isImmediatePinTarget(target)) {
                    this.beginWeakPreyPinContact(level, target);
                    return;
                }
                // Example: an attack damage of 6 gives 7.5 before biteDamageMultiplier.
                target.hurtServer((ServerLevel)target.level(), this.damageSources().mobAttack(this), (float)this.getAttributeValue(Attributes.ATTACK_DAMAGE) * 1.25f * this.biteDamageMultiplier());
                if (!target.isAlive()) {
                    this.releaseAttackToken(level, 24);
                    return;
                }
                this.playSound(SoundEvents.FOX_BITE, 0.9f, 0.86f);
                this.releaseAttackToken(level, 24);
                this.lastPounceDecision = "impact hit";
                this.enterState(VelociraptorBehaviorState.RECOVER, 34);
                return;
            }
        }
        // Tick 2 and earlier are skipped, so brushing terrain at launch does not fail the pounce.
        if (this.horizontalCollision && this.behaviorTicks > 2) {
            this.failPounce(level, "terrain collision", 44);
            return;
        }
        // The first 7 ticks are skipped, because the raptor is still on the ground just after
        // take-off.
        if (this.onGround() && this.behaviorTicks > 7) {
            this.failPounce(level, "landed without contact", 42);
            return;
        }
        if (this.behaviorTicks >= 32) {
            this.failPounce(level, "air window expired", 46);
        }
    }

    /**
     * A 9-tick contact phase before the full pin. The first pin bite lands 15 ticks after it ends.
     */
    private void tickPlayerPinContact(ServerLevel level, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.isAlive() || player.isCreative() || player.isSpectator() || !this.canPhysicallyPinTarget(player)) {
            this.releaseAttachment(true);
            return;
        }
        this.updateAttachmentTransform();
        // Slowness lasts only 6 ticks but is renewed every tick, so it wears off soon after
        // release.
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 6, 6, false, false), this);
        if (this.behaviorTicks >= 9) {
            this.attachmentBiteCooldown = 15;
            this.enterState(VelociraptorBehaviorState.PIN_PLAYER, 74);
        }
    }

    private void tickPlayerPin(ServerLevel level, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.isAlive() || player.isCreative() || player.isSpectator() || !this.canPhysicallyPinTarget(player)) {
            this.releaseAttachment(true);
            return;
        }
        this.updateAttachmentTransform();
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 10, false, false), this);
        player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 8, 1, false, false), this);
        Vec3 movement = player.getDeltaMovement();
        // Keeps 2% of horizontal speed and removes upward speed, so the player cannot walk or jump
        // out of the pin.
        player.setDeltaMovement(movement.x * 0.02, Math.min(0.0, movement.y), movement.z * 0.02);
        // Marks the changed velocity so the server sends it to the player's client.
        player.hurtMarked = true;
        --this.attachmentBiteCooldown;
        if (this.attachmentBiteCooldown <= 0) {
            this.attachmentBiteCooldown = 20;
            player.hurtServer((ServerLevel)player.level(), this.damageSources().mobAttack(this), 1.75f * this.biteDamageMultiplier());
            if (!player.isAlive()) {
                this.releaseAttachment(false);
                return;
            }
            this.playSound(SoundEvents.FOX_BITE, 0.75f, 0.88f + this.random.nextFloat() * 0.1f);
        }
        // 74 matches the pin duration set on entry. Water ends the pin early.
        if (this.behaviorTicks >= 74 || player.isInWater()) {
            this.releaseAttachment(true);
        }
    }

    private void tickWeakPreyPinContact(ServerLevel level, LivingEntity entity) {
        if (!entity.isAlive() || !this.isImmediatePinTarget(entity) || !this.canPhysicallyPinTarget(entity)) {
            this.releaseAttachment(false);
            return;
        }
        this.updateAttachmentTransform();
        this.immobilizePinnedPrey(entity);
        if (this.behaviorTicks >= 9) {
            // Passes -1 in place of a latch slot. The result falls between the two bounds.
            int durationTicks = this.deterministicAttachmentDuration(78, 118, entity, -1);
            this.attachmentBiteCooldown = 10;
            this.enterState(VelociraptorBehaviorState.PIN_PREY, durationTicks);
        }
    }

    private void tickWeakPreyPin(ServerLevel level, LivingEntity entity) {
        if (!entity.isAlive() || !this.isImmediatePinTarget(entity) || !this.canPhysicallyPinTarget(entity)) {
            this.releaseAttachment(false);
            return;
        }
        this.updateAttachmentTransform();
        this.immobilizePinnedPrey(entity);
        --this.attachmentBiteCooldown;
        if (this.attachmentBiteCooldown <= 0) {
            // Bites come every 14 to 18 ticks, since nextInt(5) returns 0..4.
            this.attachmentBiteCooldown = 14 + this.random.nextInt(5);
            // Example: a genetic quality of 1.0 gives 3.4 before the multiplier.
            float damage = 2.6f + this.getGeneticQuality() * 0.8f;
            entity.hurtServer((ServerLevel)entity.level(), this.damageSources().mobAttack(this), damage * this.biteDamageMultiplier());
            this.playSound(SoundEvents.FOX_BITE, 0.82f, 0.86f + this.random.nextFloat() * 0.08f);
            if (!entity.isAlive()) {
                this.releaseAttachment(false);
                return;
            }
        }
        if (this.behaviorTicks >= this.behaviorDuration || entity.isInWater()) {
            this.releaseAttachment(true);
        }
    }

    /**
     * Movement is cut to 4% and upward speed is removed every tick. hurtMarked sends the change to
     * clients.
     */
    private void immobilizePinnedPrey(LivingEntity entity) {
        entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 8, false, false), this);
        Vec3 movement = entity.getDeltaMovement();
        entity.setDeltaMovement(movement.x * 0.04, Math.min(0.0, movement.y), movement.z * 0.04);
        entity.hurtMarked = true;
    }

    /**
     * Contact lasts for the duration set when the latch began. The full latch duration depends on
     * the latch slot.
     */
    private void tickLargeLatchContact(ServerLevel level, LivingEntity entity) {
        if (!this.largeLatchContractValid(entity)) {
            this.releaseAttachment(true);
            return;
        }
        this.updateAttachmentTransform();
        if (this.behaviorTicks >= this.behaviorDuration) {
            int durationTicks = this.deterministicAttachmentDuration(132, 188, entity, this.entityData.get(LATCH_SLOT));
            this.attachmentBiteCooldown = 14;
            this.enterState(VelociraptorBehaviorState.LATCH_LARGE, durationTicks);
        }
    }

    private void tickLargeLatch(ServerLevel level, LivingEntity entity) {
        if (!this.largeLatchContractValid(entity)) {
            this.releaseAttachment(true);
            return;
        }
        this.updateAttachmentTransform();
        --this.attachmentBiteCooldown;
        if (this.attachmentBiteCooldown <= 0) {
            // Bites every 30 to 36 ticks. The base damage is 3.1 plus 0.75 per unit of genetic
            // quality.
            this.attachmentBiteCooldown = 30 + this.random.nextInt(7);
            float damage = 3.1f + this.getGeneticQuality() * 0.75f;
            entity.hurtServer((ServerLevel)entity.level(), this.damageSources().mobAttack(this), damage * this.biteDamageMultiplier());
            if (!entity.isAlive()) {
                this.releaseAttachment(false);
                return;
            }
            this.playSound(SoundEvents.FOX_BITE, 0.86f, 0.8f + this.random.nextFloat() * 0.1f);
        }
        if (this.behaviorTicks >= this.behaviorDuration || entity.isInWater()) {
            this.releaseAttachment(true);
        }
    }

}
