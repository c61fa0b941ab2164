package com.quaranor.entity;

import com.quaranor.animation.AnimationClipCache;
import com.quaranor.enclosure.util.ValueIn;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {
    /**
     * BEHAVIOR_STATE holds the state's id(), not the enum, so it can be synced as an int.
     */
    private static final EntityDataAccessor<Integer> BEHAVIOR_STATE =
            SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    /**
     * Bumped by advanceAnimationSequence to force a clip restart on clients.
     */
    private static final EntityDataAccessor<Integer> ANIMATION_SEQUENCE =
            SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID =
            SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LEG_INJURED =
            SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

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
    private Vec3 guardedKillPosition;
    @Nullable
    private UUID guardedCarcassId;

    private int behaviorTicks;
    /**
     * Starts at 1, the smallest duration a loaded state is allowed.
     */
    private int behaviorDuration = 1;
    private int attackCooldown;
    private int apexTerritoryScanCooldown;
    private int ecosystemScanCooldown;
    private int carcassGuardTicks;
    private int threatMemoryTicks;
    private int bleedingTicks;
    private int legInjuryTicks;
    private int dominanceCooldown;
    private int retreatTicks;
    private int carcassFoodRemaining;
    private int carcassMaxFood;
    /**
     * -1 means no locked target. The same convention applies to committedTargetId and
     * ATTACHED_TARGET_ID.
     */
    private int lockedAttackTargetId = -1;
    private float thirst;
    private int projectileMemoryTicks;
    private int fireMemoryTicks;
    private int elevationMemoryTicks;
    private int waterEscapeMemoryTicks;
    private int raptorCounterCooldown;
    private int apexAttackSequence;
    private boolean attackConnected;
    private boolean freshlyHatched;

    /**
     * Empty so that the first key computed always differs and the first clip is applied.
     */
    private String activeAnimationKey = "";
    /**
     * Starts far in the past so the 5-tick movement grace does not apply at tickCount 0: 0 -
     * (-1000) = 1000, which is greater than 5.
     */
    private int lastAnimationMovementTick = -1000;
    private TyrannosaurusBehaviorState previousBehaviorState = TyrannosaurusBehaviorState.IDLE;
    private String lastTransitionReason = "spawn";
    private String lastAttackDecision = "none";
    private String lastRaptorCounterDecision = "none";
    private String lastApexAssessment = "none";
    private String lastTargetAssessment = "none";
    @Nullable
    private Vec3 carcassApproachPosition;
    private int attachedRaptorPressureTicks;
    private int lastAttachedRaptorCount;
    private int lastHarassingRaptorCount;
    @Nullable
    private Vec3 navigationIntent;
    private int navigationRepathCooldown;
    private int navigationProgressCooldown;
    private int navigationNoProgressTicks;
    private int navigationFailureTicks;
    private int navigationRecoveryAttempts;
    private int committedTargetId = -1;
    private int huntCommitTicks;
    private double lastNavigationDistanceSqr = Double.MAX_VALUE;

    // Searches rings of growing radius around the position for a suitable, collision-free egg spot.
    @Nullable
    private BlockPos findEggPlacement(ServerLevel level,
                                      BlockPos spawnPosition,
                                      TyrannosaurusEggEntity egg) {
        // Rings are searched from the inside out, so the first spot that passes is one of the
        // nearest. A null result means nothing within 5 blocks worked.
        for (int radius = 0; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only cells on the ring's outer edge are tried, so each cell is visited once.
                    // Radius 0 is the spawn cell itself, and at most 121 cells are checked in
                    // total.
                    if (radius > 0 && Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    int x = spawnPosition.getX() + dx;
                    int z = spawnPosition.getZ() + dz;
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos candidate = new BlockPos(x, y, z);
                    if (!isNestSuitable(candidate)) {
                        continue;
                    }
                    // The egg is moved to the candidate's block centre so that its bounding box
                    // can be tested there. If no spot is found, the egg stays at the last
                    // candidate tried.
                    egg.absSnapTo(x + 0.5, y, z + 0.5, getYRot(), 0.0F);
                    if (level.noCollision(egg, egg.getBoundingBox())) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
                                                  DifficultyInstance difficulty,
                                                  EntitySpawnReason spawnReason,
                                                  @Nullable SpawnGroupData spawnGroupData) {
        // Territory and nest both start at the spawn block.
        territoryCenter = blockPosition();
        nestPosition = blockPosition();
        // Hunger starts between 48 and 72, thirst between 40 and 75, and stamina between 70 and
        // 100.
        setHunger(48.0F + random.nextFloat() * 24.0F);
        thirst = 40.0F + random.nextFloat() * 35.0F;
        setStamina(70.0F + random.nextFloat() * 30.0F);
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, EntitySpawnReason.NATURAL, spawnGroupData);
        // Runs after the superclass spawn setup has finished.
        ensureAgeAttributes();
        return result;
    }

    private PlayState animationController(AnimationTest<TyrannosaurusEntity> test) {
        TyrannosaurusBehaviorState behaviorState = getBehaviorState();
        TyrannosaurusBehaviorState displayState = behaviorState;
        double horizontalSpeed = getDeltaMovement().horizontalDistanceSqr();
        // 0.0009 is a squared horizontal speed, which means about 0.03 blocks per tick.
        boolean actuallyMoving = horizontalSpeed > 0.0009;
        if (actuallyMoving) {
            lastAnimationMovementTick = tickCount;
        }
        // Movement counts as visible for 5 ticks after the last real movement. This stops short
        // stalls from flickering the walk animation back to idle.
        boolean movementVisuallyActive = actuallyMoving || tickCount - lastAnimationMovementTick <= 5;
        boolean dying = isDeadOrDying()
                || behaviorState == TyrannosaurusBehaviorState.DYING
                || behaviorState == TyrannosaurusBehaviorState.DEAD;
        // Branches are checked in priority order: dying, feeding, action states, a hurt flash over
        // calm or moving states, locomotion, then idle or guarding while moving.
        if (dying) {
            displayState = TyrannosaurusBehaviorState.DYING;
        } else if (behaviorState == TyrannosaurusBehaviorState.FEED) {
            displayState = TyrannosaurusBehaviorState.FEED;
        } else if (behaviorState.isAttack()
                || behaviorState == TyrannosaurusBehaviorState.ROAR
                || behaviorState == TyrannosaurusBehaviorState.THREAT_DISPLAY
                || behaviorState == TyrannosaurusBehaviorState.HURT
                || behaviorState == TyrannosaurusBehaviorState.DYING
                || behaviorState == TyrannosaurusBehaviorState.DEAD) {
            displayState = behaviorState;
        } else if (hurtTime > 0 && (behaviorState == TyrannosaurusBehaviorState.IDLE
                || behaviorState.isLocomotion()
                || behaviorState == TyrannosaurusBehaviorState.GUARD_INFANT)) {
            displayState = TyrannosaurusBehaviorState.HURT;
        } else if (behaviorState.isLocomotion()) {
            if (!movementVisuallyActive) {
                displayState = (behaviorState == TyrannosaurusBehaviorState.SCENT_TRACK
                        || behaviorState == TyrannosaurusBehaviorState.INVESTIGATE)
                        ? TyrannosaurusBehaviorState.SCENT_TRACK
                        : TyrannosaurusBehaviorState.IDLE;
            } else if (behaviorState == TyrannosaurusBehaviorState.STALK
                    || behaviorState == TyrannosaurusBehaviorState.SCENT_TRACK) {
                displayState = TyrannosaurusBehaviorState.STALK;
            } else if (behaviorState == TyrannosaurusBehaviorState.CHASE
                    || behaviorState == TyrannosaurusBehaviorState.FLEE_TO_PARENT
                    || behaviorState == TyrannosaurusBehaviorState.EVADE) {
                // 0.0064 squared means about 0.08 blocks per tick. Below that speed, chase, flee
                // and evade play the roam clip.
                displayState = horizontalSpeed > 0.0064 ? TyrannosaurusBehaviorState.CHASE : TyrannosaurusBehaviorState.ROAM;
            } else if (behaviorState == TyrannosaurusBehaviorState.INJURED_RETREAT) {
                displayState = TyrannosaurusBehaviorState.INJURED_RETREAT;
            } else {
                displayState = TyrannosaurusBehaviorState.ROAM;
            }
        } else if (movementVisuallyActive
                && (behaviorState == TyrannosaurusBehaviorState.IDLE || behaviorState == TyrannosaurusBehaviorState.GUARD_INFANT)) {
            displayState = TyrannosaurusBehaviorState.ROAM;
        }

        String clip = "animation.tyrannosaurus." + displayState.clip(isBaby());
        boolean loop = displayState.looping() && !dying;
        // The key includes the synced sequence counter. Advancing it restarts the same clip, even
        // when the display state has not changed.
        String key = (isBaby() ? "infant:" : "adult:") + displayState.id()
                + ":" + entityData.get(ANIMATION_SEQUENCE)
                + ":" + clip;
        if (!key.equals(activeAnimationKey)) {
            // Only one-shot clips are reset, so they replay from the first frame. Looping clips
            // keep their phase when the key changes.
            if (!loop) {
                test.controller().reset();
            }
            activeAnimationKey = key;
        }
        // A dying creature always gets the non-looping clip form, whatever the state's looping
        // flag says.
        return test.setAndContinue(dying
                ? AnimationClipCache.json(clip)
                : loop ? AnimationClipCache.loop(clip) : AnimationClipCache.once(clip));
    }

    private void advanceAnimationSequence() {
        int current = entityData.get(ANIMATION_SEQUENCE);
        // Wraps to 0 instead of overflowing to a negative value. The key only needs the value to
        // change.
        entityData.set(ANIMATION_SEQUENCE, current == Integer.MAX_VALUE ? 0 : current + 1);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller blends between clips over 3 ticks.
        controllers.add(new AnimationController<>("behavior", 3, this::animationController));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("BehaviorState", getBehaviorState().id());
        output.putInt("BehaviorTicks", behaviorTicks);
        // Integer.MAX_VALUE marks an open-ended state and is not written. On load, the missing key
        // falls back to a default based on the state.
        if (behaviorDuration != Integer.MAX_VALUE) {
            output.putInt("BehaviorDuration", behaviorDuration);
        }
        output.putFloat("Hunger", getHunger());
        output.putFloat("Stamina", getStamina());
        output.putFloat("Thirst", thirst);
        output.putInt("TerritoryX", territoryCenter.getX());
        output.putInt("TerritoryY", territoryCenter.getY());
        output.putInt("TerritoryZ", territoryCenter.getZ());
        output.putInt("NestX", nestPosition.getX());
        output.putInt("NestY", nestPosition.getY());
        output.putInt("NestZ", nestPosition.getZ());
        if (parentId != null) {
            output.store("ParentId", UUIDUtil.CODEC, parentId);
        }
        if (coParentId != null) {
            output.store("CoParentId", UUIDUtil.CODEC, coParentId);
        }
        if (mateId != null) {
            output.store("MateId", UUIDUtil.CODEC, mateId);
        }
        if (rememberedThreatId != null) {
            output.store("ThreatId", UUIDUtil.CODEC, rememberedThreatId);
        }
        output.putInt("ThreatMemory", threatMemoryTicks);
        output.putInt("Bleeding", bleedingTicks);
        output.putInt("LegInjury", legInjuryTicks);
        output.putInt("AttackCooldown", attackCooldown);
        output.putInt("ApexTerritoryScanCooldown", apexTerritoryScanCooldown);
        output.putInt("ApexAttackSequence", apexAttackSequence);
        output.putInt("DominanceCooldown", dominanceCooldown);
        output.putInt("RaptorCounterCooldown", raptorCounterCooldown);
        output.putInt("RetreatTicks", retreatTicks);
        output.putInt("CarcassFood", carcassFoodRemaining);
        output.putInt("CarcassMaxFood", carcassMaxFood);
        output.putInt("CarcassGuard", carcassGuardTicks);
        output.putInt("EcosystemScanCooldown", ecosystemScanCooldown);
        if (guardedCarcassId != null) {
            output.store("GuardedCarcassId", UUIDUtil.CODEC, guardedCarcassId);
        }
        output.putInt("ProjectileMemory", projectileMemoryTicks);
        output.putInt("FireMemory", fireMemoryTicks);
        output.putInt("ElevationMemory", elevationMemoryTicks);
        output.putInt("WaterMemory", waterEscapeMemoryTicks);
        output.putBoolean("FreshlyHatched", freshlyHatched);
        if (lastKnownTargetPosition != null) {
            output.putDouble("LastTargetX", lastKnownTargetPosition.x);
            output.putDouble("LastTargetY", lastKnownTargetPosition.y);
            output.putDouble("LastTargetZ", lastKnownTargetPosition.z);
        }
        if (guardedKillPosition != null) {
            output.putDouble("KillX", guardedKillPosition.x);
            output.putDouble("KillY", guardedKillPosition.y);
            output.putDouble("KillZ", guardedKillPosition.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        TyrannosaurusBehaviorState savedState = TyrannosaurusBehaviorState.fromId(input.getIntOr("BehaviorState", 0));
        // Transient action states are not resumed after loading.
        if (savedState.isAttack()
                || savedState == TyrannosaurusBehaviorState.ROAR
                || savedState == TyrannosaurusBehaviorState.THREAT_DISPLAY
                || savedState == TyrannosaurusBehaviorState.HURT
                || savedState == TyrannosaurusBehaviorState.DISTRESS
                || savedState == TyrannosaurusBehaviorState.PLAY_POUNCE
                || savedState == TyrannosaurusBehaviorState.EVADE
                || savedState == TyrannosaurusBehaviorState.DYING
                || savedState == TyrannosaurusBehaviorState.DEAD) {
            savedState = TyrannosaurusBehaviorState.IDLE;
        }
        // The state is written to synced data so clients animate the corrected state, not the
        // saved one.
        entityData.set(BEHAVIOR_STATE, savedState.id());
        behaviorTicks = Math.max(0, input.getIntOr("BehaviorTicks", 0));
        // Open-ended states get Integer.MAX_VALUE again. Every other state gets 80 ticks. A
        // non-open-ended state saved with Integer.MAX_VALUE therefore comes back with 80.
        int defaultDuration = switch (savedState) {
            case ROAM, PATROL, SCENT_TRACK, STALK, CHASE, FEED, GUARD_KILL, RETURN_HOME,
                    FLEE_TO_PARENT, INJURED_RETREAT, APPROACH_KILL -> Integer.MAX_VALUE;
            default -> 80;
        };
        // Clamped to at least 1 so the duration is never zero or negative.
        behaviorDuration = ValueIn.hasInt(input, "BehaviorDuration")
                ? Math.max(1, input.getIntOr("BehaviorDuration", 0))
                : defaultDuration;
        // Old saves without these keys get hunger 24, stamina 100 and thirst 0.
        setHunger(ValueIn.hasFloat(input, "Hunger") ? input.getFloatOr("Hunger", 0f) : 24.0F);
        setStamina(ValueIn.hasFloat(input, "Stamina") ? input.getFloatOr("Stamina", 0f) : 100.0F);
        // Thirst is kept within 0 to 100.
        thirst = ValueIn.hasFloat(input, "Thirst")
                ? Mth.clamp(input.getFloatOr("Thirst", 0f), 0.0F, 100.0F)
                : 0.0F;
        // A position is only taken when all three coordinates are present. Otherwise the current
        // block is used.
        if (ValueIn.hasInt(input, "TerritoryX") && ValueIn.hasInt(input, "TerritoryY") && ValueIn.hasInt(input, "TerritoryZ")) {
            territoryCenter = new BlockPos(input.getIntOr("TerritoryX", 0), input.getIntOr("TerritoryY", 0), input.getIntOr("TerritoryZ", 0));
        } else {
            territoryCenter = blockPosition();
        }
        if (ValueIn.hasInt(input, "NestX") && ValueIn.hasInt(input, "NestY") && ValueIn.hasInt(input, "NestZ")) {
            nestPosition = new BlockPos(input.getIntOr("NestX", 0), input.getIntOr("NestY", 0), input.getIntOr("NestZ", 0));
        } else {
            nestPosition = blockPosition();
        }
        parentId = input.read("ParentId", UUIDUtil.CODEC).orElse(null);
        coParentId = input.read("CoParentId", UUIDUtil.CODEC).orElse(null);
        mateId = input.read("MateId", UUIDUtil.CODEC).orElse(null);
        rememberedThreatId = input.read("ThreatId", UUIDUtil.CODEC).orElse(null);
        threatMemoryTicks = Math.max(0, input.getIntOr("ThreatMemory", 0));
        bleedingTicks = Math.max(0, input.getIntOr("Bleeding", 0));
        legInjuryTicks = Math.max(0, input.getIntOr("LegInjury", 0));
        // The synced leg flag is derived from the ticks, so it cannot disagree with them after
        // loading.
        entityData.set(LEG_INJURED, legInjuryTicks > 0);
        attackCooldown = Math.max(0, input.getIntOr("AttackCooldown", 0));
        apexTerritoryScanCooldown = Math.max(0, input.getIntOr("ApexTerritoryScanCooldown", 0));
        apexAttackSequence = Math.max(0, input.getIntOr("ApexAttackSequence", 0));
        dominanceCooldown = Math.max(0, input.getIntOr("DominanceCooldown", 0));
        raptorCounterCooldown = Math.max(0, input.getIntOr("RaptorCounterCooldown", 0));
        retreatTicks = Math.max(0, input.getIntOr("RetreatTicks", 0));
        carcassFoodRemaining = Math.max(0, input.getIntOr("CarcassFood", 0));
        // The maximum is never below the amount remaining.
        carcassMaxFood = Math.max(carcassFoodRemaining, input.getIntOr("CarcassMaxFood", 0));
        carcassGuardTicks = Math.max(0, input.getIntOr("CarcassGuard", 0));
        ecosystemScanCooldown = Math.max(0, input.getIntOr("EcosystemScanCooldown", 0));
        guardedCarcassId = input.read("GuardedCarcassId", UUIDUtil.CODEC).orElse(null);
        projectileMemoryTicks = Math.max(0, input.getIntOr("ProjectileMemory", 0));
        fireMemoryTicks = Math.max(0, input.getIntOr("FireMemory", 0));
        elevationMemoryTicks = Math.max(0, input.getIntOr("ElevationMemory", 0));
        waterEscapeMemoryTicks = Math.max(0, input.getIntOr("WaterMemory", 0));
        freshlyHatched = input.getBooleanOr("FreshlyHatched", false);
        // Only the X key is checked. A missing Y or Z reads as 0.0.
        if (ValueIn.hasDouble(input, "LastTargetX")) {
            lastKnownTargetPosition = new Vec3(
                    input.getDoubleOr("LastTargetX", 0.0),
                    input.getDoubleOr("LastTargetY", 0.0),
                    input.getDoubleOr("LastTargetZ", 0.0)
            );
        } else {
            lastKnownTargetPosition = null;
        }
        if (ValueIn.hasDouble(input, "KillX")) {
            guardedKillPosition = new Vec3(
                    input.getDoubleOr("KillX", 0.0),
                    input.getDoubleOr("KillY", 0.0),
                    input.getDoubleOr("KillZ", 0.0)
            );
        } else {
            guardedKillPosition = null;
        }
        // Targets, attachment, navigation and assessment fields are not saved. They are reset here
        // so no stale entity id or path carries over after loading.
        carcassApproachPosition = null;
        entityData.set(ATTACHED_TARGET_ID, -1);
        lockedAttackTargetId = -1;
        attackConnected = false;
        // Matches the loaded state, so the previous and current states agree right after loading.
        previousBehaviorState = savedState;
        lastTransitionReason = "loaded-" + savedState;
        lastAttackDecision = "none";
        lastRaptorCounterDecision = "loaded";
        lastApexAssessment = "loaded";
        lastAttachedRaptorCount = 0;
        lastHarassingRaptorCount = 0;
        attachedRaptorPressureTicks = 0;
        navigationIntent = null;
        navigationRepathCooldown = 0;
        navigationProgressCooldown = 0;
        navigationNoProgressTicks = 0;
        navigationFailureTicks = 0;
        navigationRecoveryAttempts = 0;
        committedTargetId = -1;
        huntCommitTicks = 0;
        resetAttackPreparation();
        lastTargetAssessment = "loaded";
        // Starts at the maximum so that any first measured distance is smaller.
        lastNavigationDistanceSqr = Double.MAX_VALUE;
        ensureAgeAttributes();
    }
}
