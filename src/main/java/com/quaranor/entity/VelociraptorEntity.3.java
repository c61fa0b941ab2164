package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pack raptor whose orbit slot and combat role are synced entity data, so clients see the same
 * formation state the server uses.
 */
public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    private static final EntityDataAccessor<Integer> ORBIT_SLOT = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> COMBAT_ROLE = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.INT);
    private UUID packId = UUID.randomUUID();
    private int targetSearchCooldown;
    private int pendingLatchSlot = -1;
    private int pounceTargetEntityId = -1;
    private int orbitNoProgressTicks;
    private BlockPos territoryCenter = BlockPos.ZERO;
    @Nullable
    private Vec3 patrolDestination;
    private int forcedTargetTicks;
    private boolean mealClaimedForCurrentTarget;
    private int territorialDisplayTicks;
    private String resetContactResult = "none";
    private int resetStableTicks;
    private int resetSettledTargetTicks;
    private int resetIdleCooldown;
    private String resetEngagementReason = "none";
    private double resetEngagementStrength;
    private double resetEngagementThreat;
    @Nullable
    private UUID resetRivalTargetId;
    @Nullable
    private Vec3 resetFormationLastProgressPosition;
    private int resetCircleTargetEntityId = -1;
    private boolean resetCircleMode;
    private int resetCircleEnterTicks;
    private int resetCircleExitTicks;
    private double resetCircleRadialError;
    private double resetCircleAngularError;
    private Vec3 resetSeparationSteering = Vec3.ZERO;

    /**
     * Rival packs never fight. Each tick drops the target, gives up the attack token, clears
     * pounce, latch and orbit state, and holds a standoff spot until the display resolves.
     */
    private void cleanTickRivalEncounter(ServerLevel level, VelociraptorEntity rival) {
        super.setTarget(null);
        if (ownsAttackToken()) releaseAttackToken(level, 32);
        resetPounceSetup("rival pack display");
        pendingLatchSlot = -1;
        pounceTargetEntityId = -1;
        entityData.set(ORBIT_SLOT, -1);
        entityData.set(COMBAT_ROLE, VelociraptorCombatRole.SUPPORT.id());
        // A new display, with one territorial call, starts only when the last one has run out or a
        // different rival appears. Repeating it every tick would spam calls.
        if (territorialDisplayTicks <= 0 || !rival.getUUID().equals(resetRivalTargetId)) {
            resetRivalTargetId = rival.getUUID();
            territorialDisplayTicks = 100;
            VelociraptorPackCoordinator.issueCall(level, packId, VelociraptorCallType.TERRITORIAL, this.position(), rival,
                    2, level.getGameTime(), 100);
            playPackCall(VelociraptorCallType.TERRITORIAL);
        }
        // Counts down from the 100 just set, so a fresh display shows 99 on its first tick.
        territorialDisplayTicks = Math.max(0, territorialDisplayTicks - 1);
        Vec3 away = this.position().subtract(rival.position());
        Vec3 flatAway = new Vec3(away.x, 0.0D, away.z);
        // Raptors closer than 0.1 blocks apart horizontally have no usable direction between them,
        // so the body's forward direction is used instead.
        if (flatAway.lengthSqr() < 0.01D) flatAway = horizontalBodyForward(this);
        Vec3 direction = flatAway.normalize();
        Vec3 lateral = new Vec3(-direction.z, 0.0D, direction.x);
        // The low bit of the UUID hash gives each raptor a fixed side, so its offset does not flip
        // between ticks.
        double side = (this.getUUID().hashCode() & 1) == 0 ? 1.0D : -1.0D;
        boolean territoryIntruder = isTerritoryIntruder(rival);
        double standoff = territoryIntruder ? 6.2D : 7.6D;
        cleanMoveTo(groundPoint(rival.position().add(direction.scale(standoff)).add(lateral.scale(side * 2.4D)), rival.getY()),
                territoryIntruder ? 0.98D : 0.84D, 8, 1.1D);
        cleanFacePoint(rival.getBoundingBox().getCenter(), 10.0F);
        cleanEnterState(VelociraptorBehaviorState.TERRITORIAL_DISPLAY, Integer.MAX_VALUE,
                "rival pack display and displacement");
        resetContactResult = "non-lethal rival display " + territorialDisplayTicks;
        // The outcome is decided only when the display runs out, the rival dies, or it gets more
        // than 34 blocks away.
        if (territorialDisplayTicks > 0 && rival.isAlive() && this.distanceToSqr(rival) <= 34.0D * 34.0D) return;
        double ownStrength = cleanRivalPackStrength(level, packId, this.position());
        double rivalStrength = cleanRivalPackStrength(level, rival.packId, rival.position());
        // The side whose territory is being intruded on gets a 1.25 defender bonus.
        if (territoryIntruder) ownStrength += 1.25D;
        if (rival.isTerritoryIntruder(this)) rivalStrength += 1.25D;
        // Near-equal strengths are settled by comparing pack ids so both sides agree on the outcome
        boolean ownPackWins = ownStrength > rivalStrength + 0.2D
                || Math.abs(ownStrength - rivalStrength) <= 0.2D && packId.toString().compareTo(rival.packId.toString()) < 0;
        // The losing pack retreats for 200 ticks, away from the winner's position.
        if (ownPackWins) {
            VelociraptorPackCoordinator.beginRetreat(level, rival.packId, this.position(), level.getGameTime(), 200);
            resetContactResult = "rival pack displaced";
        } else {
            VelociraptorPackCoordinator.beginRetreat(level, packId, rival.position(), level.getGameTime(), 200);
            resetContactResult = "own pack displaced";
        }
        // Clearing both fields makes the next tick against a rival open a fresh display.
        territorialDisplayTicks = 0;
        resetRivalTargetId = null;
    }

    /**
     * Each adult adds 1 + 0.55 × health fraction + stamina / 250. At full health and 125 stamina
     * that is 1 + 0.55 + 0.5 = 2.05. Babies are not counted. With no members the result is 0. The
     * max(1, ...) guards against a zero max health.
     */
    private double cleanRivalPackStrength(ServerLevel level, UUID pack, Vec3 center) {
        double strength = 0.0D;
        for (VelociraptorEntity member : level.getEntitiesOfClass(VelociraptorEntity.class,
                new AABB(center, center).inflate(30.0D, 12.0D, 30.0D),
                candidate -> candidate.isAlive() && !candidate.isBaby() && candidate.packId.equals(pack))) {
            strength += 1.0D + member.getHealth() / Math.max(1.0F, member.getMaxHealth()) * 0.55D + member.getStamina() / 250.0D;
        }
        return strength;
    }

    /**
     * Juveniles never hunt. They trail 2.5 blocks behind the nearest adult within 28 blocks once
     * more than 5.5 blocks away, and fall back to idle when no adult is near.
     */
    private void cleanTickJuvenile(ServerLevel level) {
        super.setTarget(null);
        if (ownsAttackToken()) releaseAttackToken(level, 20);
        entityData.set(ORBIT_SLOT, -1);
        entityData.set(COMBAT_ROLE, VelociraptorCombatRole.SUPPORT.id());
        VelociraptorEntity adult = nearestPackAdult(28.0D);
        if (adult == null) { cleanTickIdle(level); return; }
        if (this.distanceTo(adult) > 5.5D) {
            cleanMoveTo(adult.position().subtract(horizontalBodyForward(adult).scale(2.5D)), 0.92D, 8, 1.2D);
            cleanEnterState(VelociraptorBehaviorState.ROAM, Integer.MAX_VALUE, "juvenile follows adult");
        } else { this.getNavigation().stop(); cleanEnterState(VelociraptorBehaviorState.IDLE, 40, "juvenile settled with pack"); }
    }

    /**
     * Idle clears all circling and steering state, so the next engagement starts its hysteresis
     * counters from zero.
     */
    private void cleanTickIdle(ServerLevel level) {
        super.setTarget(null);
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
        if (ownsAttackToken()) releaseAttackToken(level, 16);
        VelociraptorEntity leader = cleanPackLeader(level);
        // 100 is 10 squared. Beyond 10 blocks a raptor regroups to a 4-block ring around the
        // leader, at an angle fixed by its UUID so members spread out.
        if (leader != null && leader != this && this.distanceToSqr(leader) > 100.0D) {
            double angle = Math.floorMod(this.getUUID().hashCode(), 360) * Math.PI / 180.0D;
            cleanMoveTo(leader.position().add(Math.cos(angle) * 4.0D, 0.0D, Math.sin(angle) * 4.0D), 0.88D, 10, 1.4D);
            cleanEnterState(VelociraptorBehaviorState.ROAM, Integer.MAX_VALUE, "regroup with pack leader");
            return;
        }
        // A new patrol point is 5 to 16 blocks from the leader, or from the territory center when
        // there is no leader. It is kept for 100 to 179 ticks unless it is reached first.
        if (patrolDestination == null || this.position().distanceToSqr(patrolDestination) < 2.2D * 2.2D || resetIdleCooldown <= 0) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = 5.0D + random.nextDouble() * 11.0D;
            Vec3 anchor = leader == null ? Vec3.atCenterOf(territoryCenter) : leader.position();
            patrolDestination = groundPoint(anchor.add(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance), anchor.y);
            resetIdleCooldown = 100 + random.nextInt(80);
        }
        // Uses the same 2.2-block arrival radius as above, so a reached point leads to stopping
        // rather than re-pathing.
        if (patrolDestination != null && this.position().distanceToSqr(patrolDestination) > 2.2D * 2.2D) {
            cleanMoveTo(patrolDestination, 0.72D, 16, 1.6D);
            cleanEnterState(VelociraptorBehaviorState.ROAM, Integer.MAX_VALUE, "bounded pack roam");
        } else {
            this.getNavigation().stop();
            cleanEnterState(VelociraptorBehaviorState.IDLE, 40, "idle near pack");
        }
    }

    @Nullable
    private VelociraptorEntity cleanPackLeader(ServerLevel level) {
        UUID leaderId = VelociraptorPackCoordinator.leaderId(level, packId);
        if (leaderId == null) return null;
        Entity entity = level.getEntity(leaderId);
        // An unloaded or dead leader counts as no leader.
        return entity instanceof VelociraptorEntity velociraptor && velociraptor.isAlive() ? velociraptor : null;
    }

    /**
     * Priority order: the pack's shared target within 64 blocks, then the raptor's own target
     * within 58, then a new search at most once per 28 ticks. Each step hands the target to the
     * pack coordinator.
     */
    @Nullable
    private LivingEntity cleanResolveOrAcquireTarget(ServerLevel level) {
        LivingEntity shared = VelociraptorPackCoordinator.resolveTarget(level, packId, level.getGameTime());
        if (isValidPrey(shared) && this.distanceToSqr(shared) <= 64.0D * 64.0D && (forcedTargetTicks > 0 || shouldJoinSharedHunt(shared))) { super.setTarget(shared); return shared; }
        LivingEntity current = this.getTarget();
        if (isValidPrey(current) && this.distanceToSqr(current) <= 58.0D * 58.0D && (forcedTargetTicks > 0 || shouldContinueHunt(current))) {
            // If the pack does not take this target, the raptor switches to the pack's target when
            // willing to join it; otherwise it drops its own.
            if (VelociraptorPackCoordinator.shareTarget(level, packId, current, level.getGameTime())) return current;
            LivingEntity updated = VelociraptorPackCoordinator.resolveTarget(level, packId, level.getGameTime());
            if (isValidPrey(updated) && shouldJoinSharedHunt(updated)) { super.setTarget(updated); return updated; }
        }
        super.setTarget(null);
        if (targetSearchCooldown > 0) return null;
        targetSearchCooldown = 28;
        LivingEntity found = findBestTarget();
        if (found == null) return null;
        if (VelociraptorPackCoordinator.shareTarget(level, packId, found, level.getGameTime())) {
            // The meal claim resets only when a newly found target is accepted by the pack.
            super.setTarget(found); mealClaimedForCurrentTarget = false; return found;
        }
        LivingEntity existing = VelociraptorPackCoordinator.resolveTarget(level, packId, level.getGameTime());
        if (isValidPrey(existing) && shouldJoinSharedHunt(existing)) { super.setTarget(existing); return existing; }
        return null;
    }

    @Nullable
    private LivingEntity findBestTarget() {
        // Searches 48 blocks out horizontally and 14 vertically. Large targets are only considered
        // when enough adults are nearby.
        AABB area = this.getBoundingBox().inflate(48.0D, 14.0D, 48.0D);
        return level().getEntitiesOfClass(LivingEntity.class, area, target -> isValidPrey(target)
                && shouldStartHunt(target)
                && (!isLargeLatchTarget(target) || nearbyAdultPackCount() >= requiredPackSizeForLargeTarget(target))
                && hasLineOfSight(target))
            .stream().min(Comparator.comparingDouble(this::targetScore)).orElse(null);
    }

    /**
     * Lower scores are preferred. The score is squared distance times a bias. A baby 10 blocks
     * away scores 100 × 0.12 = 12 and beats a player 5 blocks away at 25 × 0.78 = 19.5. Low-tier
     * prey is checked first, so its factor wins over the intruder factor.
     */
    private double targetScore(LivingEntity target) {
        double score = this.distanceToSqr(target);
        if (isLowTierOnSightTarget(target)) score *= target instanceof AgeableMob baby && baby.isBaby() ? 0.12D : 0.20D;
        else if (isTerritoryIntruder(target)) score *= 0.32D;
        else if (target instanceof Player) score *= 0.78D;
        else if (isLargeLatchTarget(target)) score *= 1.40D;
        return score;
    }

    private boolean isValidPrey(@Nullable LivingEntity target) {
        if (target == null || target == this || !target.isAlive() || isPackAlly(target)) return false;
        // Raptors are never prey, even from another pack.
        if (target instanceof VelociraptorEntity) return false;
        if (target instanceof Player player) return !player.isCreative() && !player.isSpectator() && (this.getOwnerReference() == null || this.getOwnerReference() != null && player.getUUID().equals(this.getOwnerReference().getUUID()));
        if (target instanceof BrachiosaurusEntity || target instanceof TyrannosaurusEntity) return true;
        if (target instanceof AgeableMob baby && baby.isBaby()) return true;
        return target instanceof Rabbit || target instanceof Chicken || target instanceof Pig || target instanceof Sheep || target instanceof Cow;
    }

    private boolean isLowTierOnSightTarget(LivingEntity target) {
        if (target instanceof VelociraptorEntity) return false;
        if (target instanceof AgeableMob baby && baby.isBaby()) return true;
        return target instanceof Rabbit || target instanceof Chicken || target instanceof Sheep
            || target instanceof Pig || target instanceof Cow;
    }

    private boolean isImmediatePinTarget(LivingEntity target) {
        if (!canPhysicallyPinTarget(target)) return false;
        // Brachiosaurus and Tyrannosaurus can only be pinned at once as babies.
        if (target instanceof BrachiosaurusEntity brachiosaurus) return brachiosaurus.isBaby();
        if (target instanceof TyrannosaurusEntity tyrannosaurus) return tyrannosaurus.isBaby();
        if (target instanceof AgeableMob baby && baby.isBaby() && !(target instanceof VelociraptorEntity)) return true;
        return target instanceof Rabbit || target instanceof Chicken || target instanceof Sheep
            || target instanceof Pig || target instanceof Cow;
    }

    /**
     * Hunger thresholds fall from start (62, or 54 for players at night) to join (24) to continue
     * (20). The gap keeps a hunt going after hunger drops, so it does not flicker on and off.
     */
    private boolean shouldStartHunt(LivingEntity target) {
        if (forcedTargetTicks > 0 || isTerritoryIntruder(target) || cleanPackForcedTarget(target)) return true;
        if (isLowTierOnSightTarget(target)) return true;
        if (target instanceof Player) return getHunger() >= (isNightHuntWindow() ? 54.0F : 62.0F);
        if (isLargeLatchTarget(target)) return cleanPackCanConsiderLargeTarget(target, 78.0F);
        return getHunger() >= 62.0F;
    }

    private boolean shouldContinueHunt(LivingEntity target) {
        if (forcedTargetTicks > 0 || isTerritoryIntruder(target) || cleanPackForcedTarget(target)) return true;
        if (isLowTierOnSightTarget(target)) return !isBeyondTerritoryLeash(target);
        if (isLargeLatchTarget(target)) return cleanPackCanConsiderLargeTarget(target, 52.0F) && !isBeyondTerritoryLeash(target);
        return getHunger() >= 20.0F && !isBeyondTerritoryLeash(target);
    }

    private boolean shouldJoinSharedHunt(LivingEntity target) {
        if (forcedTargetTicks > 0 || isTerritoryIntruder(target) || cleanPackForcedTarget(target)) return true;
        if (isLowTierOnSightTarget(target)) return !isBeyondTerritoryLeash(target);
        if (isLargeLatchTarget(target)) return cleanPackCanConsiderLargeTarget(target, 48.0F) && !isBeyondTerritoryLeash(target);
        return getHunger() >= 24.0F && !isBeyondTerritoryLeash(target);
    }

    private boolean cleanPackForcedTarget(LivingEntity target) {
        return level() instanceof ServerLevel level && VelociraptorPackCoordinator.isForcedTarget(level, packId, target, level.getGameTime());
    }

    /**
     * Order matters. Target validity and the 64-block pursuit limit are checked before the target
     * is shared again and formation slots are handed out.
     */
    private void cleanTickCombat(ServerLevel level, LivingEntity target) {
        if (!isValidPrey(target) || !target.isAlive()) { cleanClearTarget(level, "target invalid"); return; }
        if (this.distanceToSqr(target) > 64.0D * 64.0D) { cleanClearTarget(level, "target exceeded pursuit limit"); return; }
        VelociraptorPackCoordinator.shareTarget(level, packId, target, level.getGameTime());
        List<VelociraptorEntity> members = cleanCombatMembers(target);
        cleanAssignFormationSlots(target, members);

        if (isLowTierOnSightTarget(target)) {
            resetEngagementReason = "low-tier prey attacked on sight";
            resetEngagementStrength = members.size();
            resetEngagementThreat = 0.50D;
            cleanTickLowTierHunt(level, target, members);
            return;
        }
        if (isLargeLatchTarget(target)) {
            VelociraptorPackCoordinator.EngagementSnapshot snapshot =
                VelociraptorPackCoordinator.evaluateEngagement(level, packId, target, members, level.getGameTime());
            resetEngagementReason = snapshot.reason + " adults=" + snapshot.adults
                + " healthy=" + snapshot.healthyAdults + " losses=" + snapshot.casualties;
            resetEngagementStrength = snapshot.strength;
            resetEngagementThreat = snapshot.threat;
            // Retreat is checked before the latch plan, so a retreat decision overrides even the
            // raptor that owns the plan.
            if (snapshot.decision == VelociraptorPackCoordinator.EngagementDecision.RETREAT) {
                VelociraptorPackCoordinator.beginRetreat(level, packId, target.position(), level.getGameTime(), 240);
                super.setTarget(null);
                cleanEnterState(VelociraptorBehaviorState.RETREAT, Integer.MAX_VALUE, snapshot.reason);
                cleanTickRetreat(level);
                return;
            }
            // The owner of the large-target latch plan keeps circling even when the pack decision
            // is HOLD.
            if (cleanOwnsLargeLatchPlan(target)) {
                cleanTickCircle(level, target, members);
                return;
            }
            if (snapshot.decision == VelociraptorPackCoordinator.EngagementDecision.HOLD) {
                cleanTickThreatAssessment(target, members);
                return;
            }
        } else {
            resetEngagementReason = "ordinary prey engagement";
            resetEngagementStrength = members.size();
            resetEngagementThreat = 1.0D;
        }

        boolean playerFleeing = target instanceof Player player && cleanPlayerIsFleeing(level, player, members);
        if (cleanShouldCircle(target, this.distanceTo(target), playerFleeing, members.size())) cleanTickCircle(level, target, members);
        else cleanTickChase(level, target, members, playerFleeing);
    }

    /**
     * Circling uses hysteresis. Entering needs 5 points, gaining 2 per tick within ring + 0.8 and
     * 1 within ring + 2.2, and losing 2 otherwise. Leaving needs 9 points beyond ring + 5.2. A new
     * target resets both counters, and a fleeing player always forces a chase.
     */
    private boolean cleanShouldCircle(LivingEntity target, double distance, boolean playerFleeing, int occupancy) {
        if (resetCircleTargetEntityId != target.getId()) {
            resetCircleTargetEntityId = target.getId();
            resetCircleMode = false;
            resetCircleEnterTicks = 0;
            resetCircleExitTicks = 0;
        }
        if (playerFleeing) {
            resetCircleMode = false;
            resetCircleEnterTicks = 0;
            resetCircleExitTicks = 0;
            return false;
        }

        double ring = cleanFormationRadius(target, occupancy);
        if (resetCircleMode) {
            if (distance > ring + 5.2D) resetCircleExitTicks++;
            else resetCircleExitTicks = Math.max(0, resetCircleExitTicks - 2);
            if (resetCircleExitTicks >= 9) {
                resetCircleMode = false;
                resetCircleEnterTicks = 0;
                resetStableTicks = 0;
                resetSeparationSteering = Vec3.ZERO;
            }
        } else {
            if (distance <= ring + 2.2D) resetCircleEnterTicks += distance <= ring + 0.8D ? 2 : 1;
            else resetCircleEnterTicks = Math.max(0, resetCircleEnterTicks - 2);
            if (resetCircleEnterTicks >= 5) {
                resetCircleMode = true;
                resetCircleExitTicks = 0;
                resetFormationLastProgressPosition = position();
                orbitNoProgressTicks = 0;
                resetSeparationSteering = Vec3.ZERO;
            }
        }
        return resetCircleMode;
    }

    /**
     * Holds 4.5 blocks outside the formation point, plus separation scaled by 2.35, and gives up
     * the attack token while the pack assesses.
     */
    private void cleanTickThreatAssessment(LivingEntity target, List<VelociraptorEntity> members) {
        Vec3 hold = cleanFormationPoint(target, members, this);
        Vec3 away = hold.subtract(target.position());
        away = new Vec3(away.x, 0.0D, away.z);
        // Skipped when the hold point lies on the target horizontally, to avoid normalizing a
        // near-zero vector.
        if (away.lengthSqr() > 0.01D) hold = hold.add(away.normalize().scale(4.5D));
        Vec3 separation = cleanSeparationOffset(target, members);
        hold = hold.add(separation.scale(2.35D));
        cleanMoveTo(hold, 0.86D, 10, 1.4D);
        cleanFacePoint(target.getBoundingBox().getCenter(), 7.0F);
        if (ownsAttackToken() && level() instanceof ServerLevel level) releaseAttackToken(level, 24);
        cleanEnterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE, "assess large target from safety ring");
    }

}
