package com.quaranor.entity;
import com.quaranor.world.ecosystem.EcosystemCoordinator;
import com.quaranor.world.ecosystem.EcosystemSavedData;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {
    private BlockPos territoryCenter = BlockPos.ZERO;
    /**
     * BlockPos.ZERO means no nest chosen; isNestSuitable never accepts it.
     */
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
    private Vec3 guardedKillPosition;
    @Nullable
    private UUID guardedCarcassId;
    @Nullable
    private Vec3 carcassApproachPosition;
    @Nullable
    private Vec3 navigationIntent;
    private int feedingTicks;
    private int feedingAlignmentTicks;
    private int feedingPositionMissTicks;
    private int nestingCooldown;
    private int carcassFoodRemaining;
    private int carcassMaxFood;
    private int navigationRepathCooldown;
    private int navigationProgressCooldown;
    private int navigationNoProgressTicks;
    private int navigationFailureTicks;
    private int navigationRecoveryAttempts;
    private double lastNavigationDistanceSqr = Double.MAX_VALUE;
    private String lastAttackDecision = "none";
    private DinosaurAiPriority activeAiPriority = DinosaurAiPriority.IDLE;
    @Nullable
    private UUID lastHandledKillId;
    private long lastHandledKillGameTime = Long.MIN_VALUE;

    private void clearCarcass(ServerLevel level, boolean releaseClaim) {
        // Passing false keeps the coordinator's family claim while clearing local state.
        if (releaseClaim && this.guardedCarcassId != null) {
            EcosystemCoordinator.releaseTyrannosaurusFamilyClaim(level, this.guardedCarcassId, this);
        }
        this.guardedCarcassId = null;
        this.guardedKillPosition = null;
        this.carcassApproachPosition = null;
        this.carcassFoodRemaining = 0;
        this.carcassMaxFood = 0;
        this.feedingTicks = 0;
        this.feedingAlignmentTicks = 0;
        this.feedingPositionMissTicks = 0;
    }

    private Vec3 feedingApproachPosition() {
        if (this.guardedKillPosition == null) {
            return this.position();
        }
        Vec3 outward = this.position().subtract(this.guardedKillPosition);
        Vec3 horizontal = new Vec3(outward.x, 0.0, outward.z);
        // Directly over the kill the outward vector is near zero and normalising it gives no
        // direction. The rex then backs off behind its own body instead.
        if (horizontal.lengthSqr() < 1.0E-2) {
            horizontal = this.getBodyForwardVector().scale(-1.0);
        }

        double distance = this.isBaby() ? 1.85 : 11.074561403508772;
        return this.chooseOpenGround(this.guardedKillPosition.add(horizontal.normalize().scale(distance)), this.isBaby() ? 1.25 : 1.75);
    }

    private boolean isMouthNearCarcass() {
        if (this.guardedKillPosition == null) {
            return false;
        }

        Vec3 carcassJaw = this.guardedKillPosition.add(0.0, this.isBaby() ? 0.30 : 0.55, 0.0);
        Vec3 mouthOffset = carcassJaw.subtract(this.getBodyZoneCenter(TyrannosaurusBodyZone.LOWER_JAW));
        Vec3 horizontalOffset = new Vec3(mouthOffset.x, 0.0, mouthOffset.z);
        double mouthReach = this.isBaby() ? 1.45 : 3.15;
        if (horizontalOffset.lengthSqr() <= mouthReach * mouthReach) {
            return true;
        }

        Vec3 centerOffset = this.guardedKillPosition.subtract(this.position());
        Vec3 horizontalCenterOffset = new Vec3(centerOffset.x, 0.0, centerOffset.z);
        double centerDistance = horizontalCenterOffset.length();
        // Standing on the carcass centre gives no direction to face, so this counts as not near.
        // The jaw test above has already failed by this point.
        if (centerDistance < 1.0E-3) {
            return false;
        }

        // This must stay equal to the standoff in feedingApproachPosition, or a rex parked at its
        // approach point fails this fallback test. For an adult, any centre distance from about
        // 8.07 to 14.07 passes.
        double preferredDistance = this.isBaby() ? 1.85 : 11.074561403508772;
        double distanceTolerance = this.isBaby() ? 1.35 : 3.0;
        // A dot product of at least 0.68 means the body faces within about 47 degrees of the
        // carcass centre.
        double facingAlignment = this.getBodyForwardVector().dot(horizontalCenterOffset.scale(1.0 / centerDistance));
        return Math.abs(centerDistance - preferredDistance) <= distanceTolerance && facingAlignment >= 0.68;
    }

    private int consumeCarcass(int requested) {
        if (requested <= 0 || this.carcassFoodRemaining <= 0) {
            return 0;
        }

        if (this.guardedCarcassId != null && this.level() instanceof ServerLevel serverLevel2) {
            float consumed = EcosystemCoordinator.consumeForTyrannosaurus(serverLevel2, this.guardedCarcassId, this, requested);
            // This keeps carcassFoodRemaining current, because the empty check above reads the
            // local field even for shared carcasses.
            this.synchroniseSharedCarcass(serverLevel2);
            // The coordinator decides how much a shared carcass yields. A fractional result is
            // floored, so 2.7 gives 2.
            return Mth.floor(consumed);
        } else {
            // For a local carcass, asking for 10 with 4 left returns 4 and empties it.
            int eaten = Math.min(requested, this.carcassFoodRemaining);
            this.carcassFoodRemaining -= eaten;
            return eaten;
        }
    }

    public void recordPredatorKill(ServerLevel level, LivingEntity victim) {
        this.onKill(level, victim);
    }

    private void handleObservedTargetDeath(ServerLevel level, LivingEntity victim) {
        super.setTarget(null);
        this.resetHuntCommitment();
        this.stopNavigationIntent();
        EcosystemSavedData.CarcassSnapshot observed = EcosystemCoordinator.snapshot(level, victim.getUUID());
        // The carcass is adopted only if the coordinator tracks it and lets this rex feed.
        // Otherwise the rex idles for 32 and records why.
        if (observed != null && EcosystemCoordinator.canAccessForTyrannosaurus(level, this, observed)) {
            this.adoptSharedCarcass(observed);
        } else {
            this.enterState(TyrannosaurusBehaviorState.IDLE, 32, "target-died-without-owned-carcass");
            this.lastAttackDecision = "death-observed-without-rex-attribution";
        }
    }

    private void onKill(ServerLevel level, LivingEntity victim) {
        UUID victimId = victim.getUUID();
        long gameTime = level.getGameTime();
        // A second report of the same victim within 40 game ticks is ignored, but only while a
        // shared carcass is held. A kill handled through the local fallback, which has no carcass
        // id, is processed again.
        if (victimId.equals(this.lastHandledKillId) && gameTime - this.lastHandledKillGameTime <= 40L && this.guardedCarcassId != null) {
            return;
        }

        this.lastHandledKillId = victimId;
        this.lastHandledKillGameTime = gameTime;
        UUID sharedCarcassId = EcosystemCoordinator.registerKill(level, victim, this);
        this.releaseGrabbedTarget(false);
        super.setTarget(null);
        this.resetHuntCommitment();
        this.stopNavigationIntent();
        this.settleHorizontalMotion(0.18);
        EcosystemSavedData.CarcassSnapshot snapshot = EcosystemCoordinator.snapshot(level, sharedCarcassId);
        if (snapshot != null) {
            this.adoptSharedCarcass(snapshot);
        } else {
            this.guardedCarcassId = null;
            this.guardedKillPosition = victim.position();
            this.carcassApproachPosition = this.feedingApproachPosition();
            this.feedingTicks = 0;
            this.feedingAlignmentTicks = 0;
            this.feedingPositionMissTicks = 0;
            // The food is floored and at least 1, so every kill yields an edible carcass. An adult
            // Brachiosaurus gives 460.
            this.carcassMaxFood = Math.max(1, Mth.floor(this.nutrition(victim)));
            this.carcassFoodRemaining = this.carcassMaxFood;
        }

        // These counters are zeroed after both branches so the approach always starts fresh,
        // whichever way the carcass was set up.
        this.activeAiPriority = DinosaurAiPriority.FEEDING;
        this.feedingAlignmentTicks = 0;
        this.feedingPositionMissTicks = 0;
        // An Integer.MAX_VALUE duration keeps the approach state until something else changes it.
        this.enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "kill-secured-feed-approach");
        this.playSound(SoundEvents.RAVAGER_CELEBRATE, 1.2F, 0.62F);
    }

    private float nutrition(LivingEntity victim) {
        if (victim instanceof BrachiosaurusEntity sauropod) {
            return sauropod.isBaby() ? 105.0F : 460.0F;
        }

        if (victim instanceof Cow || victim instanceof Sheep || victim instanceof Pig) {
            return 78.0F;
        }

        if (victim instanceof Player) {
            return 86.0F;
        } else if (victim instanceof VelociraptorEntity) {
            return 42.0F;
        } else {
            return 32.0F;
        }
    }

    @Nullable
    private TyrannosaurusEggEntity nearestOwnedEgg(ServerLevel level) {
        // An egg with no recorded parent is claimed when its nest lies within 6 blocks of this
        // nest.
        AABB area = new AABB(this.nestPosition).inflate(96.0, 32.0, 96.0);
        return level.getEntitiesOfClass(
                TyrannosaurusEggEntity.class,
                area,
                egg -> egg.isAlive() && (egg.belongsToParent(this.getUUID()) || !egg.hasRecordedParent() && egg.getNestPosition().distSqr(this.nestPosition) <= 36.0)
            )
            .stream()
            .min(Comparator.comparingDouble(this::distanceToSqr))
            .orElse(null);
    }

    @Nullable
    private TyrannosaurusEntity nearestDependentInfant(ServerLevel level) {
        AABB area = new AABB(this.nestPosition).inflate(96.0, 32.0, 96.0);
        // Infants of this rex or its mate qualify. An infant with no recorded parents qualifies if
        // its nest is within 18 blocks or its territory centre within 36.
        return level.getEntitiesOfClass(
                TyrannosaurusEntity.class,
                area,
                infant -> infant.isAlive()
                    && infant.isBaby()
                    && (
                        infant.parentId != null && (infant.parentId.equals(this.getUUID()) || this.mateId != null && this.mateId.equals(infant.parentId))
                            || infant.coParentId != null && (infant.coParentId.equals(this.getUUID()) || this.mateId != null && this.mateId.equals(infant.coParentId))
                            || infant.parentId == null
                                && infant.coParentId == null
                                && (infant.getNestPosition().distSqr(this.nestPosition) <= 324.0 || infant.getTerritoryCenter().distSqr(this.territoryCenter) <= 1296.0)
                    )
            )
            .stream()
            .min(Comparator.comparingDouble(this::distanceToSqr))
            .orElse(null);
    }

    @Nullable
    private LivingEntity nearestThreatTo(ServerLevel level, Vec3 center, double range) {
        AABB area = new AABB(center, center).inflate(range, range * 0.5, range);
        return level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                entity -> entity.isAlive() && entity != this && !this.isFamily(entity) && (entity instanceof Player player && !player.isCreative() && !player.isSpectator() || entity instanceof VelociraptorEntity || entity instanceof TyrannosaurusEntity adult && !adult.isBaby())
            )
            .stream()
            .min(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(center)))
            .orElse(null);
    }

    /**
     * Only self, mate, parent and co-parent match; children are not recognised here, and null
     * never matches.
     */
    public boolean isFamilyIdentifier(@Nullable UUID identifier) {
        return identifier != null
            && (
                identifier.equals(this.getUUID())
                    || identifier.equals(this.mateId)
                    || identifier.equals(this.parentId)
                    || identifier.equals(this.coParentId)
            );
    }

    public boolean isFamilyMember(TyrannosaurusEntity other) {
        return this.isFamily(other);
    }

    public boolean isNaturalMate(TyrannosaurusEntity other) {
        // A link in either direction counts, so a one-sided mate id is enough.
        return other != null && (other.getUUID().equals(this.mateId) || this.getUUID().equals(other.mateId));
    }

    public void establishNaturalMate(TyrannosaurusEntity other) {
        if (other == null || other == this || this.isBaby() || other.isBaby()) {
            return;
        }

        // The link is set both ways, and each rex stops targeting the other and forgets its
        // remembered threat.
        this.mateId = other.getUUID();
        other.mateId = this.getUUID();
        if (this.getTarget() == other) {
            this.setTarget(null);
        }
        if (other.getTarget() == this) {
            other.setTarget(null);
        }
        this.rememberedThreatId = null;
        other.rememberedThreatId = null;
    }

    /**
     * Counts self, a mate linked in either direction, parent and child either way, and siblings
     * through any shared parent or co-parent. Non-rex entities never count.
     */
    private boolean isFamily(Entity entity) {
        if (entity instanceof TyrannosaurusEntity other) {
            if (other == this) {
                return true;
            } else {
                UUID selfId = this.getUUID();
                UUID otherId = other.getUUID();
                if (this.mateId != null && this.mateId.equals(otherId) || other.mateId != null && other.mateId.equals(selfId)) {
                    return true;
                } else if (this.parentId != null && this.parentId.equals(otherId) || this.coParentId != null && this.coParentId.equals(otherId)) {
                    return true;
                } else if (other.parentId != null && other.parentId.equals(selfId) || other.coParentId != null && other.coParentId.equals(selfId)) {
                    return true;
                } else {
                    return sharesParent(this.parentId, other.parentId, other.coParentId)
                        || sharesParent(this.coParentId, other.parentId, other.coParentId);
                }
            }
        } else {
            return false;
        }
    }

    private static boolean sharesParent(@Nullable UUID candidate, @Nullable UUID otherParent, @Nullable UUID otherCoParent) {
        return candidate != null && (candidate.equals(otherParent) || candidate.equals(otherCoParent));
    }

    private boolean isTerritoryRival(TyrannosaurusEntity other) {
        if (this.isFamily(other)) {
            return false;
        }

        double sharedTerritoryRadius = 98.6;
        // Only non-family rexes within 98.6 blocks of the territory block's centre are rivals.
        return other.position().distanceToSqr(Vec3.atCenterOf(this.territoryCenter)) < sharedTerritoryRadius * sharedTerritoryRadius;
    }

    private void attemptNesting(ServerLevel level) {
        if (this.nestingCooldown > 0 || this.isBaby() || !this.isInLove()) {
            return;
        }

        // The cooldown is set before searching, so a failed search still waits 3600 ticks.
        this.nestingCooldown = 3_600;
        BlockPos chosen = this.findShelteredNest(level);
        // findShelteredNest falls back to the rex's own position, so its result is checked again.
        // An unsuitable result leaves the old nest in place.
        if (this.isNestSuitable(chosen)) {
            this.nestPosition = chosen;
        }
    }

    private boolean isNestSuitable(BlockPos candidate) {
        if (candidate == null || candidate.equals(BlockPos.ZERO)) {
            return false;
        }

        // Nests farther than 70 blocks from the parent are rejected.
        if (candidate.distSqr(this.blockPosition()) > 70.0 * 70.0) {
            return false;
        }

        if (!this.isFlatEnough(candidate)) {
            return false;
        }

        // Needs a solid-render block below and replaceable blocks at and above the nest.
        return this.level().getBlockState(candidate.below()).isSolidRender()
            && this.level().getBlockState(candidate).canBeReplaced()
            && this.level().getBlockState(candidate.above()).canBeReplaced();
    }

    private BlockPos findShelteredNest(ServerLevel level) {
        RandomSource random = this.getRandom();
        BlockPos bestPosition = this.blockPosition();
        double bestScore = Double.NEGATIVE_INFINITY;

        // Makes 24 random samples on a ring 10 to 38 blocks from the territory centre, at the
        // first free block above the surface.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 10.0 + random.nextDouble() * 28.0;
            int x = this.territoryCenter.getX() + Mth.floor(Math.cos(angle) * distance);
            int z = this.territoryCenter.getZ() + Mth.floor(Math.sin(angle) * distance);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, y, z);
            if (!this.isNestSuitable(candidate)) {
                continue;
            }

            // A covered spot gets +3 and pays 0.002 per squared block of distance. Covered at 30
            // blocks scores 7.2, open at 10 blocks scores 5.8.
            double score = 6.0;
            if (!level.canSeeSky(candidate.above())) {
                score += 3.0;
            }

            score -= candidate.distSqr(this.blockPosition()) * 0.002;
            if (score > bestScore) {
                bestScore = score;
                bestPosition = candidate;
            }
        }

        return bestPosition;
    }

    /**
     * Each cardinal sample 2 blocks out must be within 1 block of the candidate's height.
     */
    private boolean isFlatEnough(BlockPos position) {
        int baseY = position.getY();

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos sample = position.relative(direction, 2);
            int sampleHeight = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sample.getX(), sample.getZ());
            if (Math.abs(sampleHeight - baseY) > 1) {
                return false;
            }
        }

        return true;
    }

    private Vec3 chooseOpenGround(Vec3 requested, double maximumSearchRadius) {
        Vec3 requestedGround = this.groundPoint(requested);
        if (this.isOpenGround(requestedGround)) {
            return requestedGround;
        }

        for (int i = 0; i < 14; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            double distance = 2.5 + this.random.nextDouble() * maximumSearchRadius;
            Vec3 candidate = this.groundPoint(requested.add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance));
            if (this.isOpenGround(candidate)) {
                return candidate;
            }
        }

        // If no open spot is found, the requested ground point is returned anyway, so callers
        // always get a position.
        return requestedGround;
    }

    /**
     * The footprint is 3x3 for a baby and 5x5 for an adult. Every column must lie within 2 blocks
     * of the centre height and be clear 3 or 5 blocks up from the centre height.
     */
    private boolean isOpenGround(Vec3 location) {
        int centreX = Mth.floor(location.x);
        int centreZ = Mth.floor(location.z);
        int centreHeight = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centreX, centreZ);
        int horizontalRadius = this.isBaby() ? 1 : 2;
        int requiredClearance = this.isBaby() ? 3 : 5;

        for (int x = -horizontalRadius; x <= horizontalRadius; x++) {
            for (int z = -horizontalRadius; z <= horizontalRadius; z++) {
                int localHeight = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centreX + x, centreZ + z);
                if (Math.abs(localHeight - centreHeight) > 2) {
                    return false;
                }
                for (int dy = 0; dy < requiredClearance; dy++) {
                    BlockPos check = new BlockPos(centreX + x, centreHeight + dy, centreZ + z);
                    if (!this.level().getBlockState(check).canBeReplaced()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private Vec3 groundPoint(Vec3 near) {
        // Off the server the point is returned unchanged. On the server only y is replaced, with
        // the heightmap top.
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return near;
        }

        int x = Mth.floor(near.x);
        int z = Mth.floor(near.z);
        int y = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(near.x, y, near.z);
    }

    private void settleHorizontalMotion(double retention) {
        Vec3 motion = this.getDeltaMovement();
        double clampedRetention = Mth.clamp(retention, 0.0, 1.0);
        double x = motion.x * clampedRetention;
        double z = motion.z * clampedRetention;
        // Horizontal speed below 0.02 blocks per tick is zeroed. Vertical motion is kept.
        if (x * x + z * z < 0.0004) {
            x = 0.0;
            z = 0.0;
        }

        this.setDeltaMovement(x, motion.y, z);
    }

    private void navigateTo(Vec3 requestedTarget, double speed, double arrivalDistance) {
        Vec3 target = this.groundPoint(requestedTarget);
        // Arrival distance is at least 1 block.
        double safeArrivalDistance = Math.max(1.0, arrivalDistance);
        if (this.position().distanceToSqr(target) <= safeArrivalDistance * safeArrivalDistance) {
            this.stopNavigationIntent();
            return;
        }

        // The intent only counts as changed when the target moves more than 3 blocks. Small drifts
        // of a moving target keep the stall counters and the cooldown.
        boolean targetChanged = this.navigationIntent == null || this.navigationIntent.distanceToSqr(target) > 3.0 * 3.0;
        if (targetChanged) {
            this.navigationIntent = target;
            this.navigationRepathCooldown = 0;
            this.navigationProgressCooldown = 0;
            this.navigationNoProgressTicks = 0;
            this.navigationFailureTicks = 0;
            this.lastNavigationDistanceSqr = Double.MAX_VALUE;
        }

        // While the cooldown runs and a path is active, no new path is requested. A finished path
        // repaths at once.
        if (this.navigationRepathCooldown > 0 && !this.getNavigation().isDone()) {
            return;
        }

        boolean started = this.getNavigation().moveTo(target.x, target.y, target.z, speed);
        // Success waits 12 before the next repath and failure waits 4. Each failure also adds 8 to
        // the failure counter, capped at 280.
        this.navigationRepathCooldown = started ? 12 : 4;
        if (!started) {
            this.navigationFailureTicks = Math.min(280, this.navigationFailureTicks + 8);
        }
    }

    private void navigateTo(LivingEntity target, double speed, double arrivalDistance) {
        this.navigateTo(target.position(), speed, arrivalDistance);
    }

    private void stopNavigationIntent() {
        this.getNavigation().stop();
        this.navigationIntent = null;
        this.navigationNoProgressTicks = 0;
        this.navigationFailureTicks = 0;
        this.lastNavigationDistanceSqr = Double.MAX_VALUE;
    }

    private void tickNavigationWatchdog() {
        if (this.navigationIntent == null) {
            return;
        }

        // States that lock movement drop the intent instead of letting it stall.
        if (this.getBehaviorState().locksMovement()) {
            this.stopNavigationIntent();
            return;
        }

        if (this.navigationProgressCooldown > 0) {
            return;
        }

        this.navigationProgressCooldown = 10;
        double distanceSqr = this.position().distanceToSqr(this.navigationIntent);
        // Within 2.5 blocks counts as arrived.
        if (distanceSqr <= 2.5 * 2.5) {
            this.stopNavigationIntent();
            return;
        }

        // Progress means the squared distance fell by more than 0.64 since the last sample. At 10
        // blocks out that is only about 0.032 blocks of real approach. The first sample after a
        // reset always counts as progress.
        boolean moved = this.lastNavigationDistanceSqr == Double.MAX_VALUE || distanceSqr + 0.64 < this.lastNavigationDistanceSqr;
        if (moved) {
            // Progress drains both counters and a stall builds them. Failure only grows while
            // navigation has stopped.
            this.navigationNoProgressTicks = Math.max(0, this.navigationNoProgressTicks - 10);
            this.navigationFailureTicks = Math.max(0, this.navigationFailureTicks - 5);
        } else {
            this.navigationNoProgressTicks = Math.min(280, this.navigationNoProgressTicks + 10);
            if (this.getNavigation().isDone()) {
                this.navigationFailureTicks = Math.min(280, this.navigationFailureTicks + 10);
            }
        }

        this.lastNavigationDistanceSqr = distanceSqr;
        if (this.navigationNoProgressTicks >= 50) {
            // Force a repath once progress has stalled.
            this.navigationRepathCooldown = 0;
        }
    }

    private boolean recoverStuckHunt(LivingEntity target, double baseSpeed) {
        // Recovery starts once either counter reaches 50.
        if (this.navigationNoProgressTicks < 50 && this.navigationFailureTicks < 50) {
            return false;
        }

        this.navigationRecoveryAttempts++;
        Vec3 toward = target.position().subtract(this.position());
        Vec3 horizontal = new Vec3(toward.x, 0.0, toward.z);
        if (horizontal.lengthSqr() < 1.0E-2) {
            horizontal = this.getBodyForwardVector();
        }

        Vec3 forward = horizontal.normalize();
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        // Java parses this as (hash + attempts) & 1, so the detour side flips on each attempt. The
        // UUID hash makes different rexes try different sides first.
        double direction = (this.getUUID().hashCode() + this.navigationRecoveryAttempts & 1) == 0 ? 1.0 : -1.0;
        // The detour widens by 1.5 per attempt and is capped at 10: 6.5, 8, 9.5, then 10. The aim
        // point sits 7 blocks short of the target and that far to the side.
        double detour = 5.0 + Math.min(5.0, this.navigationRecoveryAttempts * 1.5);
        Vec3 recovery = this.chooseOpenGround(target.position().subtract(forward.scale(7.0)).add(side.scale(direction * detour)), 9.0);
        // Forget the failed destination entirely before heading for the detour point.
        this.navigationIntent = null;
        this.navigationRepathCooldown = 0;
        this.navigationProgressCooldown = 0;
        this.navigationNoProgressTicks = 0;
        this.navigationFailureTicks = 0;
        this.lastNavigationDistanceSqr = Double.MAX_VALUE;
        this.lastAttackDecision = "repath-around-obstruction-" + this.navigationRecoveryAttempts;
        // The detour speed is 86% of the base but never below 0.68.
        this.navigateTo(recovery, Math.max(0.68, baseSpeed * 0.86), 3.5);
        return true;
    }

    private double targetAngleDegrees(LivingEntity target) {
        Vec3 offset = target.position().subtract(this.position());
        // Returns 0, meaning dead ahead, when the target is under 0.1 blocks away. Otherwise the
        // unsigned angle runs from 0 to 180, and the clamp keeps acos defined despite rounding.
        if (offset.lengthSqr() < 1.0E-2) {
            return 0.0;
        }

        Vec3 horizontal = new Vec3(offset.x, 0.0, offset.z);
        if (horizontal.lengthSqr() < 1.0E-2) {
            return 0.0;
        }
        Vec3 direction = horizontal.normalize();
        return Math.toDegrees(Math.acos(Mth.clamp(direction.dot(this.getBodyForwardVector()), -1.0, 1.0)));
    }

}
