package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.Locale;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {
    @Nullable
    private Vec3 lastKnownTargetPosition;
    @Nullable
    private Vec3 investigationPosition;
    @Nullable
    private Vec3 retreatDestination;
    private int attackCooldown;
    private int roarCooldown;
    private int stalkCommitTicks;
    private int dominanceCooldown;
    private int projectileMemoryTicks;
    private int elevationMemoryTicks;
    private int waterEscapeMemoryTicks;
    private int navigationNoProgressTicks;
    private int navigationFailureTicks;
    private int navigationRecoveryAttempts;
    private int committedTargetId = -1;
    private int huntCommitTicks;
    private int attackSetupTicks;
    private int attackSetupTargetId = -1;
    private TyrannosaurusBehaviorState preparedAttackState = TyrannosaurusBehaviorState.IDLE;
    private int apexAttackSequence;
    private String lastAttackDecision = "none";
    private String lastApexAssessment = "none";

    /**
     * Parameters for one attack choice: the metric must fall within
     * minimumContact..maximumContact, the facing angle must not exceed maximumAngle, and
     * idealContact sets where to stand. centreDistance picks body-centre distance instead of
     * jaw-to-contact distance as the metric.
     */
    private record AttackPlan(
            TyrannosaurusBehaviorState state,
            int duration,
            double minimumContact,
            double maximumContact,
            double maximumAngle,
            double idealContact,
            boolean centreDistance,
            String reason
    ) {}

    /**
     * Runs once per tick while hunting. The checks are ordered by priority and each branch
     * returns, so an earlier match always overrides the attack logic further down.
     */
    private void tickHunt(ServerLevel level, LivingEntity target) {
        if (!target.isAlive()) {
            handleObservedTargetDeath(level, target);
            return;
        }
        // A new target restarts every commitment, stalk and navigation counter, so budgets spent
        // on the old target do not carry over.
        if (target.getId() != committedTargetId) {
            committedTargetId = target.getId();
            huntCommitTicks = 0;
            stalkCommitTicks = 0;
            navigationRecoveryAttempts = 0;
            navigationNoProgressTicks = 0;
            navigationFailureTicks = 0;
            resetAttackPreparation();
            lastAttackDecision = "new-target";
        }
        huntCommitTicks++;
        // Leaving the leash only ends the hunt after 120 ticks of commitment, and never for a
        // remembered threat.
        if (beyondPursuitLeash(target) && !isRememberedThreat(target) && huntCommitTicks >= 120) {
            setTarget(null);
            resetHuntCommitment();
            stopNavigationIntent();
            enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE, "target-left-territory");
            return;
        }
        lastKnownTargetPosition = target.position();
        double distance = distanceTo(target);
        double angle = targetAngleDegrees(target);
        if (distance <= 22.0 || getBehaviorState() == TyrannosaurusBehaviorState.STALK) {
            // Turning is slower mid-attack so an attack already in progress is not spun around.
            faceTarget(target, getBehaviorState().isAttack() ? 0.045F : 0.07F);
        } else {
            getLookControl().setLookAt(target, 35.0F, 24.0F);
        }

        if (target instanceof BrachiosaurusEntity apex) {
            if (!isTacticallyViableBrachiosaurusTarget(apex)) {
                lastApexAssessment = brachiosaurusRiskSummary(apex);
                lastAttackDecision = "tactical-disengage-" + lastApexAssessment;
                stopNavigationIntent();
                resetHuntCommitment();
                if (roarCooldown <= 0 && distance <= 34.0) {
                    beginAttack(TyrannosaurusBehaviorState.THREAT_DISPLAY, 84);
                } else {
                    super.setTarget(null);
                    enterState(TyrannosaurusBehaviorState.PATROL, 100, "refused-protected-brachiosaurus-herd");
                }
                return;
            }
        }
        lastApexAssessment = target instanceof BrachiosaurusEntity ? "brachiosaurus-opportunity-accepted" : "apex-commit";

        if (target instanceof TyrannosaurusEntity rival && !rival.isBaby()) {
            if (rival.getBehaviorState() == TyrannosaurusBehaviorState.INJURED_RETREAT) {
                setTarget(null);
                resetHuntCommitment();
                stopNavigationIntent();
                enterState(TyrannosaurusBehaviorState.PATROL, 80, "rival-yielded");
                return;
            }
            // A rival farther than 7.5 blocks gets a display first. A closer rival falls through
            // to normal attack selection.
            if (distance > 7.5 && dominanceCooldown <= 0) {
                lastAttackDecision = "threat-display-rival";
                beginAttack(TyrannosaurusBehaviorState.THREAT_DISPLAY, 84);
                return;
            }
        }

        if (target instanceof Player player) {
            // A player counts as elevated when more than 4 blocks above and within 13 blocks
            // horizontally.
            if (player.getY() - getY() > 4.0 && horizontalDistanceTo(player) < 13.0) {
                elevationMemoryTicks = 360;
                stopNavigationIntent();
                if (roarCooldown <= 0) {
                    lastAttackDecision = "roar-elevated-player";
                    beginAttack(TyrannosaurusBehaviorState.ROAR, 84);
                } else {
                    enterState(TyrannosaurusBehaviorState.STALK, 40, "hold-below-elevated-player");
                }
                return;
            }
            // A player in water is only pursued when hunger is at least 88.
            if (player.isInWater() && getHunger() < 88.0F) {
                waterEscapeMemoryTicks = 300;
                stopNavigationIntent();
                if (roarCooldown <= 0 && distance < 20.0) {
                    lastAttackDecision = "roar-water-player";
                    beginAttack(TyrannosaurusBehaviorState.ROAR, 84);
                } else {
                    enterState(TyrannosaurusBehaviorState.STALK, 50, "watch-water-player");
                }
                return;
            }
        }

        if (target instanceof BrachiosaurusEntity brachiosaurus
                && !brachiosaurus.isBaby()
                && brachiosaurus.getBehaviorState().isDefensiveAttack()
                && distance < 8.0
                && (getHealth() < getMaxHealth() * 0.48F || getStamina() < 16.0F)) {
            Vec3 away = position().subtract(brachiosaurus.position());
            // When the two positions nearly coincide, the difference cannot be normalised, so the
            // animal retreats backwards along its body axis instead.
            if (away.lengthSqr() < 0.01) away = getBodyForwardVector().scale(-1.0);
            retreatDestination = chooseOpenGround(position().add(away.normalize().scale(11.0)), 7.0);
            enterState(TyrannosaurusBehaviorState.EVADE, 36, "evade-defensive-brachiosaurus");
            navigateTo(retreatDestination, 1.08, 3.5);
            return;
        }

        if (!hasLineOfSight(target) && distance > 8.0) {
            Vec3 memory = lastKnownTargetPosition == null ? target.position() : lastKnownTargetPosition;
            enterState(TyrannosaurusBehaviorState.SCENT_TRACK, Integer.MAX_VALUE, "line-of-sight-lost");
            if (recoverStuckHunt(target, 0.82)) return;
            navigateTo(memory, 0.82, 3.5);
            // 12.25 is 3.5 squared, so this means within 3.5 blocks of the remembered position.
            if (position().distanceToSqr(memory) < 12.25) {
                investigationPosition = memory;
                stopNavigationIntent();
                enterState(TyrannosaurusBehaviorState.INVESTIGATE, 42, "reached-last-known-position");
            } else if (navigationRecoveryAttempts >= 4 && huntCommitTicks >= 280 && !isRememberedThreat(target)) {
                setTarget(null);
                resetHuntCommitment();
                stopNavigationIntent();
                enterState(TyrannosaurusBehaviorState.INVESTIGATE, 48, "prey-unreachable");
            }
            return;
        }

        if (target instanceof TyrannosaurusEntity && roarCooldown <= 0 && distance < 24.0 && getBehaviorState() != TyrannosaurusBehaviorState.THREAT_DISPLAY) {
            lastAttackDecision = "territorial-threat-display";
            beginAttack(TyrannosaurusBehaviorState.THREAT_DISPLAY, 84);
            return;
        }
        // Low stamina at range: trail behind the target and recover; a hungrier animal tolerates lower stamina.
        float recoveryDistance = getHunger() >= 82.0F ? 3.0F : 10.0F;
        if (getStamina() < recoveryDistance && distance > 14.0) {
            stalkCommitTicks = 0;
            navigateTo(target.position().subtract(getBodyForwardVector().scale(5.5)), 0.62, 4.0);
            enterState(TyrannosaurusBehaviorState.RECOVER, 30, "recover-chase-stamina");
            lastAttackDecision = "recover-low-stamina";
            return;
        }
        boolean aware = target instanceof Player player && isPlayerAware(player);
        double beginStalkDistance = target instanceof Player ? 17.0 : 15.0;
        // Stalking is only used when the target is not inside territory or apex sight of an adult.
        boolean shouldHoldForStalk = !(!isBaby()
                && (isInsideTerritory(target.position()) || isInApexSight(target)))
                && hasLineOfSight(target)
                && distance > beginStalkDistance
                && stalkCommitTicks < 30
                && huntCommitTicks < 70
                && (target instanceof Player ? !aware && !target.isSprinting() : distance > 19.0);
        // A stalk lasts at most 30 ticks per target and only within the first 70 hunt ticks. After
        // that the hunt moves on to an attack plan.
        if (shouldHoldForStalk) {
            stalkCommitTicks++;
            enterState(TyrannosaurusBehaviorState.STALK, Integer.MAX_VALUE, "controlled-stalk");
            Vec3 ambush = stalkingApproach(target);
            if (recoverStuckHunt(target, 0.86)) return;
            navigateTo(ambush, isLegInjured() ? 0.64 : 0.86, 4.0);
            lastAttackDecision = "stalk-commit-" + stalkCommitTicks;
            return;
        }

        double contactDistance = distanceToAttackContact(target);
        AttackPlan plan = selectAttackPlan(target, distance, contactDistance, angle);
        if (!isAttackPlanReady(plan, target, distance, contactDistance, angle)) {
            resetAttackPreparation();
            stalkCommitTicks = 0;
            enterState(TyrannosaurusBehaviorState.CHASE, Integer.MAX_VALUE, "physical-attack-approach");
            // Abandoning visible prey also needs 50 ticks without progress or 50 ticks of path
            // failure, on top of the scent-track limits.
            if (navigationRecoveryAttempts >= 4 && huntCommitTicks >= 280 && !isRememberedThreat(target)
                    && (navigationNoProgressTicks >= 50 || navigationFailureTicks >= 50)) {
                lastKnownTargetPosition = target.position();
                setTarget(null);
                resetHuntCommitment();
                stopNavigationIntent();
                enterState(TyrannosaurusBehaviorState.INVESTIGATE, 48, "visible-prey-unreachable");
                lastAttackDecision = "abandoned-unreachable-prey";
                return;
            }
            if (recoverStuckHunt(target, 1.28)) return;
            Vec3 destination = attackStandoffPosition(target, plan);
            // Already near the standoff but facing too far away: turn in place instead of pathing.
            if (position().distanceTo(destination) <= 2.4 && angle > plan.maximumAngle()) {
                stopNavigationIntent();
                settleHorizontalMotion(0.74);
                faceTarget(target, 0.075F);
                lastAttackDecision = "turn-to-contact-" + plan.reason();
                return;
            }
            navigateTo(destination, isLegInjured() ? 0.88 : 1.28, 1.65);
            if (distance < 24.0) faceTarget(target, 0.055F);
            lastAttackDecision = "approach-" + plan.reason()
                    + " contact=" + String.format(Locale.ROOT, "%.2f", contactDistance)
                    + " angle=" + String.format(Locale.ROOT, "%.1f", angle);
            return;
        }
        // During cooldown the attack setup is discarded, so a fresh 5-tick setup is needed once
        // the cooldown ends.
        if (attackCooldown > 0) {
            resetAttackPreparation();
            holdAttackPressure(target, plan, distance, contactDistance, angle);
            return;
        }
        // A hungry animal (hunger at least 82) attacks with as little as 1 stamina. Otherwise it
        // needs 7.
        float attackStamina = getHunger() >= 82.0F ? 1.0F : 7.0F;
        if (getStamina() < attackStamina) {
            resetAttackPreparation();
            enterState(TyrannosaurusBehaviorState.RECOVER, 20, "recover-attack-stamina");
            lastAttackDecision = "attack-rejected-stamina";
            return;
        }
        prepareAttack(target, plan);
    }

    /**
     * Aware means the player looks within about 52 degrees of the dinosaur (the dot product is
     * above 0.62) or stands within 9 blocks horizontally. Either way, line of sight is required.
     */
    private boolean isPlayerAware(Player player) {
        if (!hasLineOfSight(player)) return false;
        Vec3 toDinosaur = position().subtract(player.getEyePosition());
        // Positions this close cannot be normalised, so the player is treated as aware.
        if (toDinosaur.lengthSqr() < 0.01) return true;
        double facing = player.getLookAngle().normalize().dot(toDinosaur.normalize());
        return facing > 0.62 || horizontalDistanceTo(player) < 9.0;
    }

    private Vec3 stalkingApproach(LivingEntity target) {
        Vec3 forward = horizontalForward(target);
        double shotClearance = projectileMemoryTicks > 0 ? 9.0 : 5.5;
        // + binds tighter than &, so this is (hash + tickCount / 45) & 1. The side flips every 45
        // ticks, with a different phase per animal. For example, hash 6 at tick 90 gives 8 & 1 =
        // 0, which is the +1 side.
        double direction = (getUUID().hashCode() + tickCount / 45 & 1) == 0 ? 1.0 : -1.0;
        // (-z, 0, x) is forward turned 90 degrees horizontally. The offset widens to 9 blocks
        // while projectile memory is active.
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x).scale(direction * shotClearance);
        // Aims 10 blocks behind the target's facing, shifted to the chosen side.
        return chooseOpenGround(target.position().subtract(forward.scale(10.0)).add(side), 8.0);
    }

    /**
     * The first matching rule wins. A rear threat within 11.5 blocks therefore gets the tail even
     * from a blocking player or a large dinosaur.
     */
    private AttackPlan selectAttackPlan(LivingEntity target, double distance, double contactDistance, double angle) {
        if (angle >= 92.0 && distance <= 11.5) {
            return new AttackPlan(TyrannosaurusBehaviorState.TAIL_ATTACK, 44, 0.80, 11.5, 180.0, 7.5, true, "rear-tail-defence");
        }
        if (target instanceof Player player && player.isBlocking() && angle <= 58.0) {
            return new AttackPlan(TyrannosaurusBehaviorState.HEAD_BASH, 50, 0.80, 5.4, 58.0, 3.5, false, "shield-breaking-head-bash");
        }
        if (isLargeDinosaur(target)) {
            if (contactDistance < 3.2 && angle <= 62.0) {
                return new AttackPlan(TyrannosaurusBehaviorState.HEAD_BASH, 50, 0.80, 5.2, 62.0, 3.6, false, "large-target-close-shove");
            }
            return new AttackPlan(TyrannosaurusBehaviorState.LARGE_DINO_BITE, 76, 3.00, 8.80, 68.0, 5.4, false, "large-target-side-bite");
        }
        if (target instanceof VelociraptorEntity && distance <= 8.5 && angle > 58.0) {
            return new AttackPlan(TyrannosaurusBehaviorState.TAIL_ATTACK, 44, 0.80, 10.50, 180.0, 6.5, true, "raptor-tail-counter");
        }
        if (isGrabbable(target)) {
            if (contactDistance <= 4.80 && angle <= 62.0) {
                return new AttackPlan(TyrannosaurusBehaviorState.BITE, 34, 0.00, 4.80, 62.0, 2.85, false, "close-ordinary-prey-bite");
            }
            return new AttackPlan(TyrannosaurusBehaviorState.LUNGE_BITE, 54, 1.20, 7.20, 62.0, 4.60, false, "closing-ordinary-prey-lunge");
        }
        if (contactDistance <= 4.20) {
            return new AttackPlan(TyrannosaurusBehaviorState.HEAD_BASH, 50, 0.80, 5.20, 58.0, 3.50, false, "close-head-strike");
        }
        return new AttackPlan(TyrannosaurusBehaviorState.LUNGE_BITE, 60, 1.60, 7.20, 62.0, 4.80, false, "committed-lunge");
    }

    /**
     * Measures from the lower jaw to the nearest point of the target's box, or to the dedicated
     * contact point for large dinosaurs.
     */
    private double distanceToAttackContact(LivingEntity target) {
        Vec3 jaw = getBodyZoneCenter(TyrannosaurusBodyZone.LOWER_JAW);
        Vec3 point = isLargeDinosaur(target)
                ? largeTargetContactPoint(target)
                : closestPointOnBounds(target.getBoundingBox(), jaw);
        return jaw.distanceTo(point);
    }

    /**
     * Clamping each axis gives the nearest point of the box. A source inside the box is returned
     * unchanged, giving distance 0.
     */
    private Vec3 closestPointOnBounds(AABB box, Vec3 source) {
        return new Vec3(
                Mth.clamp(source.x, box.minX, box.maxX),
                Mth.clamp(source.y, box.minY, box.maxY),
                Mth.clamp(source.z, box.minZ, box.maxZ)
        );
    }

    private double attackMetric(AttackPlan plan, double centreDistance, double contactDistance) {
        return plan.centreDistance() ? centreDistance : contactDistance;
    }

    private boolean isAttackPlanReady(AttackPlan plan, LivingEntity target, double distance, double contactDistance, double angle) {
        double metric = attackMetric(plan, distance, contactDistance);
        if (metric < plan.minimumContact() || metric > plan.maximumContact()) return false;
        // A tail plan ignores maximumAngle and is ready once the angle reaches 72. A
        // raptor-counter plan chosen at angles just above 58 keeps approaching until then.
        if (plan.state() == TyrannosaurusBehaviorState.TAIL_ATTACK) return angle >= 72.0;
        if (angle > plan.maximumAngle()) return false;
        // Without line of sight, an attack only fires within 7 blocks.
        return hasLineOfSight(target) || distance <= 7.0;
    }

    private double jawForwardReach() {
        return 5.3 * bodyZoneScale();
    }

    private Vec3 attackStandoffPosition(LivingEntity target, AttackPlan plan) {
        Vec3 contact = isLargeDinosaur(target)
                ? largeTargetContactPoint(target)
                : target.position().add(0.0, Math.min(target.getBbHeight() * 0.45, 1.45), 0.0);
        // Lead the contact point by the target's horizontal motion, more so at range.
        contact = contact.add(new Vec3(target.getDeltaMovement().x, 0.0, target.getDeltaMovement().z).scale(Mth.clamp(horizontalDistanceTo(target) * 0.1, 0.0, 3.0)));
        Vec3 fromTarget = position().subtract(contact);
        Vec3 away = new Vec3(fromTarget.x, 0.0, fromTarget.z);
        if (away.lengthSqr() < 0.01) away = getBodyForwardVector().scale(-1.0);
        // Jaw plans stand off by jaw reach plus idealContact. At scale 1, a bite stands 5.3 + 2.85
        // = 8.15 blocks from the contact point. Centre-distance plans use idealContact alone.
        double reach = plan.centreDistance() ? plan.idealContact() : (jawForwardReach() + plan.idealContact());
        return groundPoint(contact.add(away.normalize().scale(reach)));
    }

    private void holdAttackPressure(LivingEntity target, AttackPlan plan, double distance, double contactDistance, double angle) {
        double metric = attackMetric(plan, distance, contactDistance);
        // The hold band is narrower than the ready band, and the angle gets 8 degrees of slack. A
        // bite holds between 0.35 and 4.35, so small drift during cooldown does not trigger
        // repositioning.
        double lowerBand = plan.minimumContact() + 0.35;
        double upperBand = plan.maximumContact() - 0.45;
        boolean validGeometry = metric >= lowerBand
                && metric <= upperBand
                && (plan.state() == TyrannosaurusBehaviorState.TAIL_ATTACK || angle <= plan.maximumAngle() + 8.0);
        if (validGeometry) {
            stopNavigationIntent();
            settleHorizontalMotion(0.68);
            if (plan.state() != TyrannosaurusBehaviorState.TAIL_ATTACK) faceTarget(target, 0.055F);
            enterState(TyrannosaurusBehaviorState.IDLE, Integer.MAX_VALUE, "attack-cooldown-hold");
            lastAttackDecision = "hold-contact-band-" + attackCooldown + "-" + plan.reason();
            return;
        }
        navigateTo(attackStandoffPosition(target, plan), isLegInjured() ? 0.70 : 0.92, 1.65);
        if (distance < 24.0) faceTarget(target, 0.045F);
        enterState(TyrannosaurusBehaviorState.CHASE, Integer.MAX_VALUE, "attack-cooldown-reposition");
        lastAttackDecision = "reposition-contact-band-" + attackCooldown + "-" + plan.reason();
    }

    private void prepareAttack(LivingEntity target, AttackPlan plan) {
        stopNavigationIntent();
        settleHorizontalMotion(0.62);
        if (plan.state() != TyrannosaurusBehaviorState.TAIL_ATTACK) faceTarget(target, 0.06F);
        // Setup restarts when the target or the chosen attack changes. Every other hunt branch
        // also resets it, so the 5 ticks must be consecutive.
        if (attackSetupTargetId != target.getId() || preparedAttackState != plan.state()) {
            attackSetupTargetId = target.getId();
            preparedAttackState = plan.state();
            attackSetupTicks = 0;
        }
        attackSetupTicks++;
        enterState(TyrannosaurusBehaviorState.IDLE, Integer.MAX_VALUE, "stable-attack-setup");
        lastAttackDecision = "setup-" + plan.state() + "-" + attackSetupTicks + "/5-" + plan.reason();
        // The attack begins on the fifth consecutive setup tick.
        if (attackSetupTicks < 5) return;
        apexAttackSequence++;
        lastAttackDecision = "geometry-selected-" + plan.state() + "-" + plan.reason()
                + "-hunger-" + String.format(Locale.ROOT, "%.1f", getHunger());
        resetAttackPreparation();
        beginAttack(plan.state(), plan.duration());
    }

    /**
     * States that are not attacks cost no stamina.
     */
    private float attackStaminaCost(TyrannosaurusBehaviorState state) {
        return switch (state) {
            case BITE -> 4.0F;
            case LUNGE_BITE -> 7.0F;
            case LARGE_DINO_BITE -> 12.0F;
            case HEAD_BASH -> 8.0F;
            case TAIL_ATTACK -> 9.0F;
            case SHAKE_OFF_RAPTORS -> 10.0F;
            case ROAR -> 6.0F;
            case THREAT_DISPLAY -> 5.0F;
            default -> 0.0F;
        };
    }

    /**
     * Roar, display and raptor shake-off are not offensive.
     */
    private boolean isOffensiveAttack(TyrannosaurusBehaviorState state) {
        return state == TyrannosaurusBehaviorState.BITE
                || state == TyrannosaurusBehaviorState.LUNGE_BITE
                || state == TyrannosaurusBehaviorState.LARGE_DINO_BITE
                || state == TyrannosaurusBehaviorState.HEAD_BASH
                || state == TyrannosaurusBehaviorState.TAIL_ATTACK;
    }

    private boolean usesActiveContactWindow(TyrannosaurusBehaviorState state) {
        return isOffensiveAttack(state) || state == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS;
    }

    /**
     * Roar and threat display count as committed along with every state that reports itself as an
     * attack.
     */
    private boolean isCommittedCombatAction() {
        TyrannosaurusBehaviorState state = getBehaviorState();
        return state.isAttack()
                || state == TyrannosaurusBehaviorState.ROAR
                || state == TyrannosaurusBehaviorState.THREAT_DISPLAY;
    }

}
