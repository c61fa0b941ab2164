package com.quaranor.entity;

import com.quaranor.world.ecosystem.EcosystemCoordinator;
import com.quaranor.world.ecosystem.EcosystemSavedData;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {
    private BlockPos territoryCenter = BlockPos.ZERO;
    private BlockPos nestPosition = BlockPos.ZERO;
    @Nullable
    private UUID parentId;
    @Nullable
    private UUID coParentId;
    @Nullable
    private UUID mateId;
    @Nullable
    private UUID rememberedThreatId;
    @Nullable
    private Vec3 lastKnownTargetPosition;
    @Nullable
    private Vec3 investigationPosition;
    @Nullable
    private Vec3 patrolDestination;
    @Nullable
    private Vec3 waterDestination;
    @Nullable
    private Vec3 guardedKillPosition;
    @Nullable
    private Vec3 retreatDestination;
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int attackCooldown;
    private int ecosystemScanCooldown;
    private int roarCooldown;
    private int feedingAlignmentTicks;
    private int feedingPositionMissTicks;
    private int threatMemoryTicks;
    private int playCooldown;
    private int retreatTicks;
    private int carcassFoodRemaining;
    private float thirst;
    private int drinkingTicks;
    private int attachedRaptorPressureTicks;
    private int raptorCounterCooldown;
    private int lastAttachedRaptorCount;
    private int lastHarassingRaptorCount;
    private String lastAttackDecision = "none";
    private String lastRaptorCounterDecision = "none";
    private String lastTargetAssessment = "none";
    private DinosaurAiPriority activeAiPriority = DinosaurAiPriority.IDLE;

    /**
     * Checks run in priority order and each branch returns, so only one behaviour runs per tick.
     * Raptor riders come first, then immediate threats, committed and timed states, the hunt,
     * owned and shared carcasses, guarding, the remembered search, and finally parenting and
     * territory.
     */
    private void tickAdult(ServerLevel level) {
        List<VelociraptorEntity> harassing = nearbyHarassingRaptors(level);
        int attached = (int) harassing.stream().filter(raptor -> raptor.isAttachedTo(this)).count();
        this.lastHarassingRaptorCount = harassing.size();
        this.lastAttachedRaptorCount = attached;
        if (attached > 0) {
            // Pressure builds by 3 per tick with two or more riders and by 1 with one, is capped
            // at 200, and drops to 0 on any tick with no rider. From zero, a single rider reaches
            // the shake threshold of 4 on its fourth tick in a row.
            this.attachedRaptorPressureTicks = Math.min(200, this.attachedRaptorPressureTicks + (attached >= 2 ? 3 : 1));
        } else {
            this.attachedRaptorPressureTicks = 0;
        }
        // Two riders force an immediate shake-off; a single rider only after pressure builds up.
        boolean mustShake = attached >= 2 || (attached == 1 && this.attachedRaptorPressureTicks >= 4);
        TyrannosaurusBehaviorState stateBeforeAutomatic = getBehaviorState();
        if (mustShake) {
            // A shake already running is left alone, so the 64-tick animation is not restarted on
            // every tick that riders stay attached.
            if (stateBeforeAutomatic == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS) {
                lastRaptorCounterDecision = "shake-active";
            } else {
                if (stateBeforeAutomatic == TyrannosaurusBehaviorState.GRAB_PREY) {
                    releaseGrabbedTarget(true);
                }
                this.attackCooldown = 0;
                lastAttackDecision = "mandatory-shake-off-attached-raptors-" + attached;
                lastRaptorCounterDecision = "selected-removal-animation-attached-" + attached;
                beginAttack(TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS, 64);
            }
        } else if (this.raptorCounterCooldown <= 0
                && attached == 0
                && harassing.size() >= 2
                && !isCommittedCombatAction()) {
            VelociraptorEntity anchor = harassing.stream()
                    .min(Comparator.comparingDouble(this::distanceToSqr))
                    .orElse(null);
            if (anchor != null) {
                setTarget(anchor);
                // The tail swipe needs the nearest raptor more than 95 degrees off the facing and
                // within 11 blocks. Otherwise a roar needs three or more raptors and a ready roar.
                // If neither holds, only the target changes.
                if (targetAngleDegrees(anchor) > 95.0 && distanceTo(anchor) <= 11.0) {
                    lastAttackDecision = "tail-defence-surrounding-raptors";
                    lastRaptorCounterDecision = "selected-tail-rear-harassers";
                    beginAttack(TyrannosaurusBehaviorState.TAIL_ATTACK, 44);
                } else if (harassing.size() >= 3 && this.roarCooldown <= 0) {
                    lastAttackDecision = "roar-defence-surrounding-raptors";
                    lastRaptorCounterDecision = "selected-roar-surrounded";
                    beginAttack(TyrannosaurusBehaviorState.ROAR, 84);
                }
            }
        }
        // Threat retargeting is checked every 10 ticks and never during a committed action.
        if (!isCommittedCombatAction() && this.tickCount % 10 == 0) {
            LivingEntity currentTarget = getTarget();
            LivingEntity immediateThreat = findImmediateThreat(level);
            // Only replaces the target if the current one is not itself an immediate threat. This
            // stops the animal from flipping between two threats.
            if (immediateThreat != null && immediateThreat != currentTarget && !isImmediateThreatEntity(currentTarget)) {
                setTarget(immediateThreat);
                this.rememberedThreatId = immediateThreat.getUUID();
                this.lastKnownTargetPosition = immediateThreat.position();
                // Keeps the threat in memory for 600 ticks, 30 seconds at 20 ticks per second.
                this.threatMemoryTicks = 600;
                resetHuntCommitment();
                this.lastTargetAssessment = "immediate-threat-superseded-prey";
                this.lastAttackDecision = "immediate-threat-priority";
            }
        }
        // Read again because the raptor handling above may have started an attack on this tick.
        TyrannosaurusBehaviorState state = getBehaviorState();
        if (state.isAttack() || state == TyrannosaurusBehaviorState.ROAR || state == TyrannosaurusBehaviorState.THREAT_DISPLAY) {
            this.activeAiPriority = DinosaurAiPriority.COMMITTED_ACTION;
            tickLockedAction(level);
            return;
        }
        if (state == TyrannosaurusBehaviorState.CALL_INFANT
                || state == TyrannosaurusBehaviorState.NUZZLE_INFANT
                || state == TyrannosaurusBehaviorState.HURT) {
            this.activeAiPriority = DinosaurAiPriority.COMMITTED_ACTION;
            stopNavigationIntent();
            if (this.behaviorTicks >= this.behaviorDuration) {
                enterState(TyrannosaurusBehaviorState.IDLE, 50);
            }
            return;
        }
        // Recovery holds still and damps motion, turning only toward valid prey within 24 blocks.
        // Once its time is up it falls through to normal selection.
        if (state == TyrannosaurusBehaviorState.RECOVER && this.behaviorTicks < this.behaviorDuration) {
            this.activeAiPriority = DinosaurAiPriority.COMMITTED_ACTION;
            stopNavigationIntent();
            settleHorizontalMotion(0.72D);
            LivingEntity recoveryFocus = getTarget();
            if (isValidPrey(recoveryFocus) && distanceTo(recoveryFocus) <= 24.0) {
                faceTarget(recoveryFocus, 0.04F);
            }
            return;
        }
        // Retreat applies only while retreatTicks is positive. After that the state falls through.
        if (state == TyrannosaurusBehaviorState.INJURED_RETREAT && this.retreatTicks > 0) {
            this.activeAiPriority = DinosaurAiPriority.IMMEDIATE_THREAT;
            tickRetreat();
            return;
        }
        if (state == TyrannosaurusBehaviorState.EVADE) {
            this.activeAiPriority = DinosaurAiPriority.IMMEDIATE_THREAT;
            tickEvade();
            return;
        }
        if (state == TyrannosaurusBehaviorState.APPROACH_KILL
                || state == TyrannosaurusBehaviorState.FEED
                || state == TyrannosaurusBehaviorState.GUARD_KILL) {
            this.activeAiPriority = DinosaurAiPriority.FEEDING;
            tickCarcassBehavior(level);
            return;
        }
        if (state == TyrannosaurusBehaviorState.DRINK) {
            this.activeAiPriority = DinosaurAiPriority.SURVIVAL_NEED;
            tickDrinking();
            return;
        }
        if (state == TyrannosaurusBehaviorState.GO_TO_SLEEP
                || state == TyrannosaurusBehaviorState.SLEEP
                || state == TyrannosaurusBehaviorState.GET_UP) {
            this.activeAiPriority = DinosaurAiPriority.SURVIVAL_NEED;
            tickSleepBehavior();
            return;
        }

        LivingEntity combatTarget = resolveTarget(level);
        if (combatTarget != null) {
            this.activeAiPriority = DinosaurAiPriority.IMMEDIATE_THREAT;
            tickHunt(level, combatTarget);
            return;
        }

        // A carcass this animal still owns with food left is resumed before any new scan, and the
        // feeding counters start over.
        if (this.guardedKillPosition != null && this.carcassFoodRemaining > 0) {
            this.activeAiPriority = DinosaurAiPriority.FEEDING;
            this.feedingAlignmentTicks = 0;
            this.feedingPositionMissTicks = 0;
            enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "resume-owned-carcass");
            tickCarcassBehavior(level);
            return;
        }

        if (this.ecosystemScanCooldown <= 0 && getHunger() >= 48.0F) {
            // Sets the next scan 100 to 139 ticks away. floorMod keeps the UUID offset
            // non-negative even for negative hashes, so animals scan on different ticks: a hash of
            // -5 gives 35, so 135 ticks.
            this.ecosystemScanCooldown = 100 + Math.floorMod(getUUID().hashCode(), 40);
            EcosystemSavedData.CarcassSnapshot shared = EcosystemCoordinator.acquireForTyrannosaurus(
                    level, this, 92.0);
            if (shared != null) {
                this.activeAiPriority = DinosaurAiPriority.FEEDING;
                adoptSharedCarcass(shared);
                tickCarcassBehavior(level);
                return;
            }
        }

        if (state == TyrannosaurusBehaviorState.GUARD_INFANT && this.patrolDestination != null && this.behaviorTicks < this.behaviorDuration) {
            navigateTo(this.patrolDestination, 0.82D, 4.5D);
            // Stops within 5 blocks of the patrol point (25 squared).
            if (position().distanceToSqr(this.patrolDestination) < 25.0D) {
                stopNavigationIntent();
            }
            return;
        }

        if (tickRememberedSearch()) {
            return;
        }
        tickParentingAndTerritory(level);
    }

    private boolean tickRememberedSearch() {
        // Once hunger falls below 28, the search goes on only while a threat UUID is remembered,
        // so a fed animal stops looking for lost prey.
        boolean satietyRequiresDirectMemory = getHunger() < 28.0F && this.rememberedThreatId == null;
        if (this.lastKnownTargetPosition == null || this.threatMemoryTicks <= 0 || satietyRequiresDirectMemory) {
            // Memory is wiped only when its timer has run out. The other exits leave the last
            // position in place for a later tick.
            if (this.threatMemoryTicks <= 0) {
                this.lastKnownTargetPosition = null;
                this.investigationPosition = null;
            }
            return false;
        }
        // Beyond 4 blocks (16 squared) it tracks the scent. Inside, it investigates for 55 ticks,
        // then forgets the position and idles.
        if (position().distanceToSqr(this.lastKnownTargetPosition) > 16.0D) {
            enterState(TyrannosaurusBehaviorState.SCENT_TRACK, Integer.MAX_VALUE);
            navigateTo(groundPoint(this.lastKnownTargetPosition), isLegInjured() ? 0.58D : 0.76D, 3.5D);
            return true;
        }
        this.investigationPosition = this.lastKnownTargetPosition;
        stopNavigationIntent();
        if (getBehaviorState() != TyrannosaurusBehaviorState.INVESTIGATE) {
            enterState(TyrannosaurusBehaviorState.INVESTIGATE, 55);
        } else if (this.behaviorTicks >= this.behaviorDuration) {
            this.lastKnownTargetPosition = null;
            this.investigationPosition = null;
            this.threatMemoryTicks = 0;
            enterState(TyrannosaurusBehaviorState.IDLE, 50);
        }
        return true;
    }

    private void tickRetreat() {
        if (this.retreatDestination == null) {
            // With no known threat position, the point one step behind the body makes "away" equal
            // to straight ahead.
            Vec3 threatPosition = this.lastKnownTargetPosition == null
                    ? position().subtract(getBodyForwardVector())
                    : this.lastKnownTargetPosition;
            Vec3 away = position().subtract(threatPosition);
            // With the threat at the animal's own position the away vector has no usable
            // direction, so it backs off opposite its facing instead.
            if (away.lengthSqr() < 0.01D) {
                away = getBodyForwardVector().scale(-1.0D);
            }
            // The destination is chosen once, 34 blocks away from the threat, and kept until the
            // retreat ends.
            this.retreatDestination = chooseOpenGround(position().add(away.normalize().scale(34.0D)), 10.0D);
        }
        navigateTo(this.retreatDestination, isLegInjured() ? 0.72D : 0.96D, 4.0D);
        // Ends when the timer runs out or within 5 blocks of the destination, then drops the
        // target and heads home.
        if (this.retreatTicks <= 0 || position().distanceToSqr(this.retreatDestination) < 25.0D) {
            this.retreatDestination = null;
            setTarget(null);
            enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE);
        }
    }

    private void tickEvade() {
        // Evasion ends in a 24-tick recovery when there is no destination, the time is up, or the
        // animal is within 4 blocks.
        if (this.retreatDestination == null || this.behaviorTicks >= this.behaviorDuration
                || position().distanceToSqr(this.retreatDestination) < 16.0D) {
            stopNavigationIntent();
            this.retreatDestination = null;
            enterState(TyrannosaurusBehaviorState.RECOVER, 24);
            return;
        }
        navigateTo(this.retreatDestination, isLegInjured() ? 0.80D : 1.08D, 3.5D);
    }

    private void tickInfant(ServerLevel level) {
        TyrannosaurusBehaviorState state = getBehaviorState();
        // A sleeping infant wakes into distress if a threat appears. Otherwise it wakes when the
        // sleep time ends or stamina reaches 92.
        if (state == TyrannosaurusBehaviorState.SLEEP) {
            stopNavigationIntent();
            LivingEntity threat = nearbyInfantThreat(level);
            if (threat != null) {
                this.rememberedThreatId = threat.getUUID();
                enterState(TyrannosaurusBehaviorState.DISTRESS, 30);
            } else if (this.behaviorTicks >= this.behaviorDuration || getStamina() >= 92.0F) {
                enterState(TyrannosaurusBehaviorState.IDLE, 60);
            }
            return;
        }
        if (state == TyrannosaurusBehaviorState.HURT
                || state == TyrannosaurusBehaviorState.DISTRESS
                || state == TyrannosaurusBehaviorState.PLAY_POUNCE) {
            // One-shot effects fire only on the tick where behaviorTicks is 1.
            if (this.behaviorTicks == 1) {
                if (state == TyrannosaurusBehaviorState.DISTRESS) {
                    playSound(SoundEvents.FOX_SCREECH, 0.8F, 0.72F);
                    TyrannosaurusEntity parentAtWarning = resolveParent(level);
                    if (parentAtWarning != null) {
                        // The warning passes only the infant's position, not the threat itself.
                        parentAtWarning.reportNestThreat(null, position());
                    }
                } else if (state == TyrannosaurusBehaviorState.PLAY_POUNCE && onGround()) {
                    setDeltaMovement(getBodyForwardVector().scale(0.34D).add(0.0D, 0.34D, 0.0D));
                }
            }
            if (this.behaviorTicks >= this.behaviorDuration) {
                enterState(TyrannosaurusBehaviorState.IDLE, 40);
            }
            return;
        }
        if (state == TyrannosaurusBehaviorState.DRINK) {
            tickDrinking();
            return;
        }
        if (state == TyrannosaurusBehaviorState.FEED) {
            TyrannosaurusEntity parentForFeeding = resolveParent(level);
            if (parentForFeeding != null && parentForFeeding.guardedKillPosition != null) {
                Vec3 position = parentForFeeding.guardedKillPosition;
                // 17.64 is 4.2 squared. Farther than that, the infant walks back to the kill
                // first.
                if (position().distanceToSqr(position) > 17.64D) {
                    enterState(TyrannosaurusBehaviorState.ROAM, 80);
                    navigateTo(position, 0.92D, 1.8D);
                    return;
                }
                stopNavigationIntent();
                facePoint(position, 0.14F);
                // Every 24 ticks the infant takes up to 8 food from the parent's carcass. Hunger
                // drops 0.82 per unit and healing is at least 0.5: 8 units gives hunger -6.56 and
                // heal 0.64.
                if (this.behaviorTicks % 24 == 0) {
                    int consumed = parentForFeeding == null ? 0 : parentForFeeding.consumeCarcass(8);
                    if (consumed <= 0) {
                        enterState(TyrannosaurusBehaviorState.IDLE, 80);
                        return;
                    }
                    setHunger(getHunger() - consumed * 0.82F);
                    heal(Math.max(0.5F, consumed * 0.08F));
                    playSound((SoundEvent) SoundEvents.GENERIC_EAT.value(), 0.55F, 1.2F);
                }
                if (this.behaviorTicks >= this.behaviorDuration || getHunger() <= 12.0F) {
                    enterState(TyrannosaurusBehaviorState.IDLE, 80);
                }
                return;
            }
            enterState(TyrannosaurusBehaviorState.IDLE, 80);
            return;
        }

        TyrannosaurusEntity parent = resolveParent(level);
        // Flight ends at 6.5 blocks from the parent (42.25 squared), or at once if there is no
        // parent.
        if (state == TyrannosaurusBehaviorState.FLEE_TO_PARENT && (parent == null || distanceToSqr(parent) <= 42.25D)) {
            stopNavigationIntent();
            enterState(TyrannosaurusBehaviorState.IDLE, 45);
            return;
        }
        LivingEntity threat = nearbyInfantThreat(level);
        if (threat != null) {
            this.rememberedThreatId = threat.getUUID();
            if (parent != null) {
                enterState(TyrannosaurusBehaviorState.FLEE_TO_PARENT, Integer.MAX_VALUE);
                navigateTo(parent, 1.25D, 3.0D);
                // Within 3.5 blocks (12.25 squared) the infant switches from running to distress
                // calls beside the parent.
                if (distanceToSqr(parent) < 12.25D) {
                    enterState(TyrannosaurusBehaviorState.DISTRESS, 30);
                }
            } else {
                // With no parent, it runs 12 blocks horizontally straight away from the threat.
                Vec3 away = position().subtract(threat.position()).normalize();
                navigateTo(new Vec3(getX() + away.x * 12.0D, getY(), getZ() + away.z * 12.0D), 1.25D, 2.5D);
                enterState(TyrannosaurusBehaviorState.DISTRESS, 30);
            }
            return;
        }

        // Beyond 11 blocks (121 squared) the infant returns to its follow slot.
        if (parent != null && distanceToSqr(parent) > 121.0D) {
            enterState(TyrannosaurusBehaviorState.FLEE_TO_PARENT, Integer.MAX_VALUE);
            navigateTo(infantFollowPosition(parent), 1.08D, 2.5D);
            return;
        }
        if (this.thirst > 72.0F && parent != null && parent.waterDestination != null) {
            Vec3 water = parent.waterDestination;
            navigateTo(water, 0.85D, 2.0D);
            enterState(TyrannosaurusBehaviorState.ROAM, 100);
            // Drinking and feeding start within 3 blocks (9 squared) of the target.
            if (position().distanceToSqr(water) < 9.0D) {
                this.drinkingTicks = 0;
                enterState(TyrannosaurusBehaviorState.DRINK, 70);
            }
            return;
        }
        if (getHunger() > 64.0F && parent != null && parent.guardedKillPosition != null) {
            Vec3 food = parent.guardedKillPosition;
            enterState(TyrannosaurusBehaviorState.ROAM, Integer.MAX_VALUE);
            navigateTo(food, 0.92D, 1.8D);
            if (position().distanceToSqr(food) < 9.0D) {
                enterState(TyrannosaurusBehaviorState.FEED, 100);
            }
            return;
        }
        // Naps only while within 8 blocks of a parent (64 squared).
        if (getStamina() < 34.0F && parent != null && distanceToSqr(parent) < 64.0D) {
            stopNavigationIntent();
            // Sleeps 360 to 820 ticks, since nextInt(24) gives 0 to 23.
            enterState(TyrannosaurusBehaviorState.SLEEP, 20 * (18 + this.random.nextInt(24)));
            return;
        }
        // Play starts with a 1.2% chance per tick once the 360-tick cooldown has run out.
        if (this.playCooldown <= 0 && this.random.nextFloat() < 0.012F) {
            this.playCooldown = 360;
            TyrannosaurusBehaviorState play = switch (this.random.nextInt(3)) {
                case 0 -> TyrannosaurusBehaviorState.PLAY_HOP;
                case 1 -> TyrannosaurusBehaviorState.TAIL_CHASE;
                default -> TyrannosaurusBehaviorState.PLAY_POUNCE;
            };
            enterState(play, play == TyrannosaurusBehaviorState.PLAY_POUNCE ? 36 : 80);
            return;
        }
        if ((state == TyrannosaurusBehaviorState.PLAY_HOP || state == TyrannosaurusBehaviorState.TAIL_CHASE)
                && this.behaviorTicks < this.behaviorDuration) {
            if (state == TyrannosaurusBehaviorState.PLAY_HOP
                    && this.behaviorTicks % 24 == 1
                    && onGround()) {
                setDeltaMovement(getBodyForwardVector().scale(0.12D).add(0.0D, 0.25D, 0.0D));
            }
            if (state == TyrannosaurusBehaviorState.TAIL_CHASE) {
                // Turning 7.5 degrees a tick makes a full circle in 48 ticks.
                float turned = getYRot() + 7.5F;
                setYRot(turned);
                this.yBodyRot = turned;
                this.yHeadRot = turned;
            }
            if (parent != null) {
                getLookControl().setLookAt(parent, 20.0F, 20.0F);
            }
            return;
        }

        if (parent != null && this.random.nextFloat() < 0.02F) {
            navigateTo(parent.position().add((this.random.nextDouble() - 0.5D) * 8.0D, 0.0D,
                    (this.random.nextDouble() - 0.5D) * 8.0D), 0.72D, 1.8D);
            enterState(TyrannosaurusBehaviorState.ROAM, 100);
        } else if (this.behaviorTicks >= this.behaviorDuration) {
            enterState(TyrannosaurusBehaviorState.IDLE, 60 + this.random.nextInt(80));
        }
    }

    // Slot behind the parent, offset to one side chosen from this infant's UUID.
    private Vec3 infantFollowPosition(TyrannosaurusEntity parent) {
        Vec3 forward = parent.getBodyForwardVector();
        // Forward turned 90 degrees in the horizontal plane. The slot sits 4.4 blocks behind the
        // parent and 3 to one side.
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        // floorMod keeps the side choice fixed for this UUID even when the hash is negative.
        double sign = Math.floorMod(getUUID().hashCode(), 2) == 0 ? -1.0D : 1.0D;
        return groundPoint(parent.position().subtract(forward.scale(4.4D)).add(side.scale(sign * 3.0D)));
    }

    /**
     * Lookup order is stored parent, stored co-parent, an adult whose mate is either of them, and
     * then, only if no id is stored, the nearest adult sharing the nest (18 blocks) or territory
     * (36 blocks) within 72 blocks.
     */
    @Nullable
    private TyrannosaurusEntity resolveParent(ServerLevel level) {
        if (this.parentId != null
                && level.getEntity(this.parentId) instanceof TyrannosaurusEntity knownParent) {
            // A dead parent's id is dropped. One that is simply not loaded keeps its id.
            if (knownParent.isAlive()) return knownParent;
            this.parentId = null;
        }
        if (this.coParentId != null
                && level.getEntity(this.coParentId) instanceof TyrannosaurusEntity knownCoParent) {
            if (knownCoParent.isAlive()) return knownCoParent;
            this.coParentId = null;
        }

        TyrannosaurusEntity mate = level.getEntitiesOfClass(
                TyrannosaurusEntity.class,
                getBoundingBox().inflate(72.0D),
                candidate -> candidate.isAlive()
                        && !candidate.isBaby()
                        && ((this.parentId != null && this.parentId.equals(candidate.mateId))
                        || (this.coParentId != null && this.coParentId.equals(candidate.mateId)))
                        && (candidate.getNestPosition().distSqr(this.nestPosition) <= 324.0D
                        || candidate.getTerritoryCenter().distSqr(this.territoryCenter) <= 1296.0D)
        ).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        if (mate != null) return mate;

        if (this.parentId == null && this.coParentId == null) {
            TyrannosaurusEntity inferred = level.getEntitiesOfClass(
                    TyrannosaurusEntity.class,
                    getBoundingBox().inflate(72.0D),
                    candidate -> candidate.isAlive()
                            && !candidate.isBaby()
                            && (candidate.getNestPosition().distSqr(this.nestPosition) <= 324.0D
                            || candidate.getTerritoryCenter().distSqr(this.territoryCenter) <= 1296.0D)
            ).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            if (inferred != null) {
                this.parentId = inferred.getUUID();
                // Adopts the inferred adult and its mate as parents. The mate id may be null.
                this.coParentId = inferred.mateId;
            }
            return inferred;
        }
        // Ids are kept even when none of them resolve on this tick.
        return null;
    }

}
