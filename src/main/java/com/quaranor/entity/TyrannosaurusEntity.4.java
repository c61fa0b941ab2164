package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {

    /**
     * BlockPos.ZERO marks an unset position throughout.
     */
    private BlockPos territoryCenter = BlockPos.ZERO;
    private BlockPos nestPosition = BlockPos.ZERO;
    private @Nullable UUID parentId;
    private @Nullable UUID rememberedThreatId;
    private @Nullable Vec3 lastKnownTargetPosition;
    private @Nullable Vec3 patrolDestination;
    private @Nullable Vec3 waterDestination;
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int targetScanCooldown;
    private int apexTerritoryScanCooldown;
    private int resourceScanCooldown;
    private int roarCooldown;
    private int socialCooldown;
    private int threatMemoryTicks;
    private int stalkCommitTicks;
    private float thirst;
    private int drinkingTicks;
    private int navigationRecoveryAttempts;
    /**
     * -1 means no entity id.
     */
    private int committedTargetId = -1;
    private int huntCommitTicks;
    private int attackSetupTicks;
    private int attackSetupTargetId = -1;
    private TyrannosaurusBehaviorState preparedAttackState = TyrannosaurusBehaviorState.IDLE;
    private String lastAttackDecision = "none";
    private String lastApexAssessment = "none";
    private String lastTargetAssessment = "none";

    /**
     * This returns the nearest threat within 16 blocks: a raptor, an adult rex, or a player who is
     * neither creative nor spectator. Family is excluded.
     */
    private @Nullable LivingEntity nearbyInfantThreat(ServerLevel level) {
        AABB threatBox = getBoundingBox().inflate(16.0);
        return level.getEntitiesOfClass(LivingEntity.class, threatBox, entity -> {
            if (entity == this || !entity.isAlive() || isFamily(entity)) {
                return false;
            }
            if (entity instanceof VelociraptorEntity) {
                return true;
            }
            return entity instanceof TyrannosaurusEntity rex
                ? !rex.isBaby()
                : entity instanceof Player player && (!player.isCreative() && !player.isSpectator());
        }).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    private void tickParentingAndTerritory(ServerLevel level) {
        TyrannosaurusEntity child = nearestDependentInfant(level);
        TyrannosaurusEggEntity egg = nearestOwnedEgg(level);
        Vec3 protectedCenter = child != null ? child.position() : egg != null ? egg.position() : Vec3.atCenterOf(nestPosition);
        // Guarding is done only while a child or owned egg exists. The nest fallback for the
        // center is then never searched.
        LivingEntity threat = child != null || egg != null ? nearestThreatTo(level, protectedCenter, 24.0) : null;
        if (threat != null) {
            setTarget(threat);
            rememberedThreatId = threat.getUUID();
            lastKnownTargetPosition = threat.position();
            threatMemoryTicks = 600;
            double threatDistance = distanceTo(threat);
            // The roar opener is used only for threats farther than 11 blocks and only when the
            // roar is off cooldown. A closer threat is fought immediately.
            if (threatDistance > 11.0 && roarCooldown <= 0) {
                enterState(TyrannosaurusBehaviorState.GUARD_INFANT, 18);
                faceTarget(threat, 0.12F);
                beginAttack(TyrannosaurusBehaviorState.ROAR, 84);
                return;
            }
            tickHunt(level, threat);
            return;
        }
        // 225 is 15 squared and 784 is 28 squared. Past 15 blocks the adult calls; past 28 it also
        // walks to the child.
        if (child != null && distanceToSqr(child) > 225.0) {
            enterState(TyrannosaurusBehaviorState.CALL_INFANT, 55);
            if (behaviorTicks == 0) {
                playSound(SoundEvents.POLAR_BEAR_WARNING, 1.1F, 0.72F);
            }
            // A child with no parent id is claimed by the first adult that calls it.
            if (child.parentId == null) {
                child.parentId = getUUID();
            }
            if (distanceToSqr(child) > 784.0) {
                patrolDestination = groundPoint(child.position());
            }
            return;
        }
        // 20.25 is 4.5 squared. The 0.6% chance per tick plus a 600-tick cooldown keeps nuzzling
        // rare.
        if (child != null && socialCooldown <= 0 && distanceToSqr(child) < 20.25 && random.nextFloat() < 0.006F) {
            socialCooldown = 600;
            enterState(TyrannosaurusBehaviorState.NUZZLE_INFANT, 60);
            getLookControl().setLookAt(child, 20.0F, 20.0F);
            return;
        }
        if (thirst > 68.0F) {
            // Rescanning every 100 ticks can replace the destination with null when no water is
            // found. Thirst handling then falls through to the other needs.
            if (waterDestination == null || resourceScanCooldown <= 0) {
                waterDestination = findWater(level);
                resourceScanCooldown = 100;
            }
            if (waterDestination != null) {
                navigateTo(waterDestination, 0.82, 3.5);
                enterState(TyrannosaurusBehaviorState.ROAM, 120);
                // Within 4 blocks (16 squared) the walk ends and drinking starts.
                if (position().distanceToSqr(waterDestination) < 16.0) {
                    drinkingTicks = 0;
                    enterState(TyrannosaurusBehaviorState.DRINK, 90);
                }
                return;
            }
        }
        if (shouldSleep() && getStamina() < 70.0F && isFlatEnough(blockPosition())) {
            enterState(TyrannosaurusBehaviorState.GO_TO_SLEEP, 120);
            return;
        }
        if (getHunger() > 72.0F && targetScanCooldown <= 0) {
            LivingEntity prey = findBestPrey(level);
            if (prey != null) {
                setTarget(prey);
                enterState(TyrannosaurusBehaviorState.SCENT_TRACK, 50);
                return;
            }
        }
        if (getHunger() < 38.0F && random.nextFloat() < 0.003F) {
            attemptNesting(level);
        }
        patrolTerritory(level, child != null || egg != null);
    }

    private boolean shouldSleep() {
        // The clock is taken modulo one 24000-tick day. Sleep is allowed strictly between 3500 and
        // 8500.
        long time = level().getOverworldClockTime() % 24000L;
        return time > 3500L && time < 8500L;
    }

    private void tickDrinking() {
        stopNavigationIntent();
        drinkingTicks++;
        // Thirst drops by 12 every 24 ticks and never below 0. A full 90-tick drink takes off 36
        // at most.
        if (drinkingTicks % 24 == 0) {
            thirst = Math.max(0.0F, thirst - 12.0F);
            playSound(SoundEvents.GENERIC_DRINK.value(), 0.9F, isBaby() ? 1.2F : 0.62F);
        }
        // Drinking also ends early once thirst is 8 or less.
        if (behaviorTicks >= behaviorDuration || thirst <= 8.0F) {
            waterDestination = null;
            enterState(TyrannosaurusBehaviorState.IDLE, 60);
        }
    }

    private @Nullable Vec3 findWater(ServerLevel level) {
        BlockPos origin = blockPosition();
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        // A 17 by 17 grid of columns, 3 blocks apart, is checked. Ranking uses squared horizontal
        // offset, and null means no water was found.
        for (int dx = -24; dx <= 24; dx += 3) {
            for (int dz = -24; dz <= 24; dz += 3) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos below = new BlockPos(x, y - 1, z);
                // The block at the surface height and the block under it are both checked.
                if (level.getBlockState(below).is(Blocks.WATER) || level.getBlockState(below.above()).is(Blocks.WATER)) {
                    double distance = dx * dx + dz * dz;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = new Vec3(x + 0.5, y, z + 0.5);
                    }
                }
            }
        }
        return best;
    }

    private void tickSleepBehavior() {
        stopNavigationIntent();
        TyrannosaurusBehaviorState state = getBehaviorState();
        LivingEntity nearbyThreat = null;
        // While asleep, threats within 13 blocks are checked once every 20 ticks.
        if (state == TyrannosaurusBehaviorState.SLEEP && tickCount % 20 == 0 && level() instanceof ServerLevel level) {
            nearbyThreat = nearestThreatTo(level, position(), 13.0);
            if (nearbyThreat != null) {
                setTarget(nearbyThreat);
            }
        }
        if (state == TyrannosaurusBehaviorState.GO_TO_SLEEP && behaviorTicks >= behaviorDuration) {
            // Sleep lasts 20 * (35..79), which is 700 to 1580 ticks.
            enterState(TyrannosaurusBehaviorState.SLEEP, 20 * (35 + random.nextInt(45)));
        } else if (state == TyrannosaurusBehaviorState.SLEEP && (behaviorTicks >= behaviorDuration || getTarget() != null || nearbyThreat != null)) {
            enterState(TyrannosaurusBehaviorState.GET_UP, 110);
        } else if (state == TyrannosaurusBehaviorState.GET_UP && behaviorTicks >= behaviorDuration) {
            enterState(TyrannosaurusBehaviorState.IDLE, 80);
        }
    }

    private void patrolTerritory(ServerLevel level, boolean nearNest) {
        Vec3 center = Vec3.atCenterOf(nearNest ? nestPosition : territoryCenter);
        double radius = nearNest ? 34.0 : 122.39999999999999;
        // squared distance of about 195.5 blocks from the patrol center
        if (position().distanceToSqr(center) > 38220.249999999985) {
            // Integer.MAX_VALUE keeps the return from timing out by duration.
            enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE);
            navigateTo(center, 0.9, 5.0);
            return;
        }
        // 20.25 is 4.5 squared. A new point is chosen on arrival, when none is set, or when the
        // patrol overruns its duration.
        if (patrolDestination == null || position().distanceToSqr(patrolDestination) < 20.25 || behaviorTicks > behaviorDuration) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Points fall at 22% to 90% of the radius. That is about 27 to 110 blocks for the
            // territory and 7.5 to 30.6 blocks near the nest.
            double distance = radius * (0.22 + random.nextDouble() * 0.68);
            double x = center.x + Math.cos(angle) * distance;
            double z = center.z + Math.sin(angle) * distance;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
            patrolDestination = chooseOpenGround(new Vec3(x, y, z), nearNest ? 6.0 : 12.0);
            enterState(TyrannosaurusBehaviorState.PATROL, 180 + random.nextInt(180));
        }
        if (patrolDestination != null) {
            navigateTo(patrolDestination, nearNest ? 0.66 : 0.76, 4.5);
        }
    }

    private @Nullable LivingEntity resolveTarget(ServerLevel level) {
        LivingEntity current = getTarget();
        // A valid current target is kept if it is inside the leash, is the remembered threat, or
        // is the committed target with fewer than 120 commit ticks. Keeping it refreshes the last
        // known position and holds threat memory at 240 ticks or more.
        if (isValidPrey(current) && (!beyondPursuitLeash(current) || isRememberedThreat(current) || committedTargetId == current.getId() && huntCommitTicks < 120)) {
            lastKnownTargetPosition = current.position();
            threatMemoryTicks = Math.max(threatMemoryTicks, 240);
            return current;
        }
        if (current != null) {
            setTarget(null);
            resetHuntCommitment();
        }
        if (targetScanCooldown > 0) {
            return null;
        }
        // Target scans run at most every 10 ticks. Until then no new target is picked up.
        targetScanCooldown = 10;
        LivingEntity immediateThreat = findImmediateThreat(level);
        if (immediateThreat != null) {
            setTarget(immediateThreat);
            rememberedThreatId = immediateThreat.getUUID();
            lastKnownTargetPosition = immediateThreat.position();
            threatMemoryTicks = 600;
            lastAttackDecision = "acquired-immediate-threat";
            return immediateThreat;
        }
        // A baby below 28 hunger reacts only to immediate threats.
        if (isBaby() && getHunger() < 28.0F) {
            return null;
        }
        LivingEntity prey = findBestPrey(level);
        if (prey != null) {
            setTarget(prey);
            lastKnownTargetPosition = prey.position();
            threatMemoryTicks = 240;
            lastAttackDecision = "acquired-prey";
        }
        return prey;
    }

    private @Nullable LivingEntity findImmediateThreat(ServerLevel level) {
        AABB immediateBox = getBoundingBox().inflate(30.0, 12.0, 30.0);
        return level.getEntitiesOfClass(LivingEntity.class, immediateBox, entity -> entity.isAlive() && entity != this && !isFamily(entity) && isImmediateThreatEntity(entity))
            .stream()
            .min(Comparator.comparingDouble(this::distanceToSqr))
            .orElse(null);
    }

    private boolean isImmediateThreatEntity(@Nullable LivingEntity entity) {
        if (entity == null || !entity.isAlive() || entity == this || isFamily(entity)) {
            return false;
        }
        if (isRememberedThreat(entity)) {
            return true;
        }
        if (entity instanceof VelociraptorEntity raptor) {
            return raptor.isAttachedTo(this) || raptor.getTarget() == this;
        }
        // An adult rival is a threat only if it targets this animal or contends for territory.
        if (entity instanceof TyrannosaurusEntity rival && !rival.isBaby()) {
            return rival.getTarget() == this || isTerritoryRival(rival);
        }
        return false;
    }

    private boolean isRememberedThreat(LivingEntity entity) {
        return rememberedThreatId != null && rememberedThreatId.equals(entity.getUUID()) && threatMemoryTicks > 0;
    }

    private void resetHuntCommitment() {
        committedTargetId = -1;
        huntCommitTicks = 0;
        stalkCommitTicks = 0;
        navigationRecoveryAttempts = 0;
        resetAttackPreparation();
    }

    private void resetAttackPreparation() {
        attackSetupTicks = 0;
        attackSetupTargetId = -1;
        preparedAttackState = TyrannosaurusBehaviorState.IDLE;
    }

    private @Nullable LivingEntity findBestPrey(ServerLevel level) {
        // Only adults get the wide apex scan, 170 across and 42 up, and only when its cooldown has
        // expired. Otherwise the box is 86 by 24.
        boolean apexPatrolScan = !isBaby() && apexTerritoryScanCooldown <= 0;
        double horizontalRadius = apexPatrolScan ? 170.0 : 86.0;
        double verticalRadius = apexPatrolScan ? 42.0 : 24.0;
        if (apexPatrolScan) {
            // floorMod keeps the offset in 0..19 even for a negative id, so the cooldown is 80..99
            // ticks. This spreads the wide scans of different adults across ticks.
            apexTerritoryScanCooldown = 80 + Math.floorMod(getId(), 20);
        }
        AABB preyBox = getBoundingBox().inflate(horizontalRadius, verticalRadius, horizontalRadius);
        LivingEntity best = level.getEntitiesOfClass(LivingEntity.class, preyBox, candidate -> isValidPrey(candidate) && worthHunting(candidate))
            .stream()
            .min(Comparator.comparingDouble(this::preyScore))
            .orElse(null);
        if (best != null) {
            // re-assess so the recorded assessment belongs to the chosen target
            worthHunting(best);
        }
        return best;
    }

    private boolean isValidPrey(@Nullable LivingEntity candidate) {
        if (candidate == null || candidate == this || !candidate.isAlive() || isFamily(candidate)) {
            return false;
        }
        if (candidate instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        // Apart from players, only animals or the remembered attacker qualify.
        return candidate instanceof Animal || isRememberedThreat(candidate);
    }

    private boolean worthHunting(LivingEntity candidate) {
        if (isRememberedThreat(candidate)) {
            lastTargetAssessment = "retaliation-threat";
            return true;
        }
        if (isBaby()) {
            boolean worth = getHunger() >= 28.0F
                && (candidate instanceof Cow
                || candidate instanceof Sheep
                || candidate instanceof Pig
                || candidate instanceof Rabbit
                || candidate instanceof Chicken
                || candidate instanceof VelociraptorEntity);
            lastTargetAssessment = worth ? "juvenile-prey" : "juvenile-rejected";
            return worth;
        }
        if (candidate instanceof BrachiosaurusEntity brachiosaurus) {
            boolean worth = getHunger() >= 74.0F && isTacticallyViableBrachiosaurusTarget(brachiosaurus);
            if (!worth) {
                lastApexAssessment = brachiosaurusRiskSummary(brachiosaurus);
            }
            lastTargetAssessment = worth ? "large-prey-opportunity" : "large-prey-risk-rejected";
            return worth;
        }
        if (candidate instanceof TyrannosaurusEntity rex) {
            boolean worth = !rex.isBaby() && isTerritoryRival(rex);
            lastTargetAssessment = worth ? "territorial-rival" : "non-rival-rex";
            return worth;
        }
        if (candidate instanceof VelociraptorEntity raptor) {
            boolean attached = raptor.isAttachedTo(this);
            boolean hostile = attached || raptor.getTarget() == this;
            boolean opportunistic = getHunger() >= 54.0F && isInsideTerritory(raptor.position());
            boolean worth = hostile || opportunistic;
            lastTargetAssessment = hostile ? "hostile-raptor" : opportunistic ? "raptor-prey" : "raptor-ignored";
            return worth;
        }
        if (candidate instanceof Player) {
            // 34 matches the nest patrol radius. A nest at BlockPos.ZERO counts as unset and gives
            // no extra aggression.
            boolean territoryAggro = !nestPosition.equals(BlockPos.ZERO) && candidate.position().distanceToSqr(Vec3.atCenterOf(nestPosition)) <= 34.0 * 34.0;
            boolean worth = isInsideTerritory(candidate.position()) && (getHunger() >= 52.0F || territoryAggro);
            lastTargetAssessment = worth ? "player-intruder" : "player-not-worth-chasing";
            return worth;
        }
        if (candidate instanceof Animal) {
            boolean worth = getHunger() >= 28.0F && (isInsideTerritory(candidate.position()) || isInApexSight(candidate));
            lastTargetAssessment = worth ? "ordinary-prey" : "not-hungry-or-outside-range";
            return worth;
        }
        lastTargetAssessment = "unsupported-target";
        return false;
    }

    private boolean isInsideTerritory(Vec3 position) {
        // With no territory center set, the territory is a circle around this animal's own
        // position.
        Vec3 center = territoryCenter.equals(BlockPos.ZERO) ? position() : Vec3.atCenterOf(territoryCenter);
        double radius = isBaby() ? 40.0 : 170.0;
        return position.distanceToSqr(center) <= radius * radius;
    }

    private boolean isInApexSight(LivingEntity candidate) {
        if (distanceToSqr(candidate) > 86.0 * 86.0) {
            return false;
        }
        if (Math.abs(candidate.getY() - getY()) > 24.0) {
            return false;
        }
        return hasLineOfSight(candidate);
    }

    private boolean isTacticallyViableBrachiosaurusTarget(BrachiosaurusEntity brachiosaurus) {
        int protectiveAdults = brachiosaurus.nearbyProtectiveAdults();
        // Dividing by at least 1 keeps the ratio finite when max health is zero or fractional.
        double preyHealth = brachiosaurus.getHealth() / Math.max(1.0F, brachiosaurus.getMaxHealth());
        double selfHealth = getHealth() / Math.max(1.0F, getMaxHealth());
        boolean defended = brachiosaurus.getBehaviorState().isDefensiveAttack();

        if (brachiosaurus.isBaby()) {
            return protectiveAdults == 0 && brachiosaurus.distanceToNearestAdult() > 28.0 && (getHunger() >= 62.0F || isRememberedThreat(brachiosaurus));
        }
        // While this animal is hurt, tired or leg-injured, it attacks only a remembered attacker
        // with no guards and under 30% health.
        if (selfHealth < 0.54 || getStamina() < 24.0F || isLegInjured()) {
            return isRememberedThreat(brachiosaurus) && protectiveAdults == 0 && preyHealth < 0.30;
        }
        if (protectiveAdults >= 2) {
            return false;
        }
        if (brachiosaurus.isCalfThreatActive() || defended) {
            return protectiveAdults == 0 && selfHealth >= 0.78 && getStamina() >= 42.0F && preyHealth < 0.38;
        }
        if (protectiveAdults == 1) {
            return selfHealth >= 0.86 && getStamina() >= 58.0F && getHunger() >= 94.0F && preyHealth < 0.42;
        }
        // && binds tighter than ||. An adult calf is taken if it is already below 58% health with
        // hunger of at least 68, or if this animal is fit and starving and the calf is below 78%.
        return preyHealth < 0.58 && getHunger() >= 68.0F || selfHealth >= 0.82 && getStamina() >= 58.0F && getHunger() >= 94.0F && preyHealth < 0.78;
    }

    private String brachiosaurusRiskSummary(BrachiosaurusEntity brachiosaurus) {
        return String.format(
            Locale.ROOT,
            "avoid-herd adults=%d herdAdults=%d calves=%d health=%.2f defensive=%s",
            brachiosaurus.nearbyProtectiveAdults(),
            brachiosaurus.getHerdAdultCount(),
            brachiosaurus.getHerdCalfCount(),
            brachiosaurus.getHealth() / Math.max(1.0F, brachiosaurus.getMaxHealth()),
            brachiosaurus.getBehaviorState().isDefensiveAttack()
        );
    }

    private double preyScore(LivingEntity candidate) {
        double distance = Math.sqrt(distanceToSqr(candidate));
        // This maps hunger 28..100 onto 0..1, so hunger 64 gives 0.5. Values below 28 clamp to 0,
        // and higher hunger shifts weight from danger to reward.
        double hunger = Mth.clamp((getHunger() - 28.0F) / 72.0, 0.0, 1.0);
        double reward;
        double danger;
        if (candidate instanceof BrachiosaurusEntity brachiosaurus) {
            reward = brachiosaurus.isBaby() ? 120.0 : 360.0;
            // Each protective adult adds 180 danger, so one guard brings an adult calf to 390.
            danger = brachiosaurus.isBaby() ? 42.0 : 210.0 + brachiosaurus.nearbyProtectiveAdults() * 180.0;
        } else if (candidate instanceof Cow || candidate instanceof Sheep) {
            reward = 78.0;
            danger = 12.0;
        } else if (candidate instanceof Pig) {
            reward = 78.0;
            danger = 12.0;
        } else if (candidate instanceof Rabbit || candidate instanceof Chicken) {
            reward = 18.0;
            danger = 2.0;
        } else if (candidate instanceof VelociraptorEntity raptor) {
            reward = 42.0;
            danger = raptor.getTarget() == this || raptor.isAttachedTo(this) ? 4.0 : 36.0;
        } else if (candidate instanceof Player) {
            reward = 70.0;
            danger = 55.0;
        } else if (candidate instanceof TyrannosaurusEntity rival) {
            reward = 35.0;
            danger = 190.0 * rival.dominanceScore();
        } else {
            // Unknown animals scale with max health. For example, 20 max health gives reward 32
            // and danger 13.
            reward = Mth.clamp(candidate.getMaxHealth() * 1.6, 16.0, 90.0);
            danger = Mth.clamp(candidate.getMaxHealth() * 0.65, 8.0, 95.0);
        }
        // Lower is better, because findBestPrey takes the minimum. At full hunger, a visible,
        // healthy cow 20 blocks away inside the territory scores 42 + 12 * 0.73 - 78 * 1.26 - 34 -
        // 18 ≈ -99.5. At zero hunger factor the same cow scores about -22.7.
        double score = distance * 2.1 + danger * (1.15 - hunger * 0.42) - reward * (0.34 + hunger * 0.92);
        if (isRememberedThreat(candidate)) {
            score -= 260.0;
        }
        if (isInsideTerritory(candidate.position())) {
            score -= 34.0;
        }
        if (hasLineOfSight(candidate)) {
            score -= 18.0;
        } else {
            score += 32.0;
        }
        if (candidate.getHealth() < candidate.getMaxHealth() * 0.45F) {
            score -= 38.0;
        }
        if (candidate instanceof AgeableMob ageable && ageable.isBaby()) {
            score -= 22.0;
        }
        return score;
    }

    private boolean beyondPursuitLeash(LivingEntity candidate) {
        if (territoryCenter.equals(BlockPos.ZERO)) {
            return false;
        }
        // The leash is compared as a squared distance: 246.5 blocks while hunger is above 86,
        // otherwise about 195.5. A territory center still at BlockPos.ZERO counts as unset, so no
        // leash applies.
        double leash = getHunger() > 86.0F ? 246.5 : 195.49999999999997;
        return candidate.position().distanceToSqr(Vec3.atCenterOf(territoryCenter)) > leash * leash;
    }

}
