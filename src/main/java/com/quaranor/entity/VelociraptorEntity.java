package com.quaranor.entity;

import com.quaranor.animation.AnimationClipCache;
import com.quaranor.enclosure.util.ValueIn;
import com.quaranor.registry.ModEntities;
import com.quaranor.registry.ModItems;
import com.quaranor.world.ecosystem.EcosystemCoordinator;
import com.quaranor.world.ecosystem.EcosystemSavedData;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A tamable raptor animated through GeckoLib. Most of its state is per-instance tick counters and
 * cached positions. What clients must also see, such as behavior state, hunger, stamina, injuries
 * and latch or orbit slots, is kept in synced entity data instead.
 */
public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    /**
     * Holds movement and look control while the raptor has a target or is in a combat,
     * territory, feeding or pack-life behavior state.
     */
    private final class CombatControlGoal extends Goal {
        private CombatControlGoal() {
            // With MOVE and LOOK claimed at priority 1, this goal blocks LookAtPlayerGoal and
            // RandomLookAroundGoal while it runs. FloatGoal does not compete for these flags and
            // keeps working. The goal has no tick or start logic, so it only reserves the controls
            // and moves nothing itself.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /**
         * Any single condition is enough, so a live target keeps the controls reserved even when
         * the behavior state is IDLE.
         */
        @Override
        public boolean canUse() {
            return getTarget() != null
                || getBehaviorState().isCombatState()
                || getBehaviorState().isTerritoryState()
                || getBehaviorState() == VelociraptorBehaviorState.FEED
                || getBehaviorState().isPackLifeState();
        }

        @Override
        public boolean canContinueToUse() {
            // This is re-checked each tick, so the controls are released on the first tick that
            // none of the conditions hold.
            return canUse();
        }
    }
    /**
     * GeckoLib keeps the per-entity animation state in this cache, bound to this instance.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private String activeAnimationKey = "";
    private int lastAnimationMovementTick = -1000;
    private int lastAnimationHurtTime;
    private int hurtAnimationRevision;
    private DinosaurAiPriority activeAiPriority = DinosaurAiPriority.IDLE;
    @Nullable private UUID lastHandledPackKillId;
    /**
     * Long.MIN_VALUE lies below any game time, so at first no pack kill counts as already handled.
     */
    private long lastHandledPackKillGameTime = Long.MIN_VALUE;
    /**
     * Each raptor starts in a pack of its own until setPackId gives it a shared id.
     */
    private UUID packId = UUID.randomUUID();
    @Nullable private UUID imprintOwnerId;
    @Nullable private UUID motherId;
    @Nullable private UUID fatherId;
    private BlockPos hatchPosition = BlockPos.ZERO;
    private int freshHatchTicks;
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int targetSearchCooldown;
    private int orbitRepathCooldown;
    /** Ticks before another pounce may start. */
    private int pounceCooldown;
    private int attachmentBiteCooldown;
    /**
     * Peers read this in chooseLatchSlot to avoid claiming the same slot. A value of -1 means no
     * slot is pending.
     */
    private int pendingLatchSlot = -1;
    private int failedOrbitTicks;
    private int orbitStableTicks;
    private int pounceSetupTicks;
    /**
     * Entity id fields use -1 for "no entity".
     */
    private int pounceSetupTargetEntityId = -1;
    private int pounceTargetEntityId = -1;
    private int missedPounces;
    private int largeLatchRepositionAttempts;
    /** Once locked, the launch stance is only checked with the looser hold test. */
    private boolean largeLatchStanceLocked;
    private int orbitTargetEntityId = -1;
    @Nullable private Vec3 orbitWaypoint;
    @Nullable private Vec3 orbitLastProgressPosition;
    @Nullable private Vec3 actionNavigationDestination;
    @Nullable private Vec3 pounceLaunchPosition;
    private int actionNavigationRepathCooldown;
    private int actionNavigationFailures;
    private int orbitProgressSampleTicks;
    private int orbitNoProgressTicks;
    private int orbitRecoveryAttempts;
    @Nullable private UUID pendingRestoreTargetId;
    @Nullable private CompoundTag pendingPackStateTag;
    private int restoreTargetTicks;
    private String lastPounceDecision = "none";
    private final List<VelociraptorEntity> cachedCombatPackMembers = new ArrayList<>();
    private int cachedCombatPackTargetId = -1;
    /**
     * Long.MIN_VALUE lies below any game time, so the cached member list starts out behind every
     * possible refresh time.
     */
    private long cachedCombatPackRefreshAt = Long.MIN_VALUE;
    private BlockPos territoryCenter = BlockPos.ZERO;
    /**
     * DEFAULT_TERRITORY_RADIUS is declared further down. As a compile-time constant it is already
     * usable in this field initializer.
     */
    private float territoryRadius = DEFAULT_TERRITORY_RADIUS;
    @Nullable private Vec3 patrolDestination;
    private int patrolRepathCooldown;
    private int hungerTickCounter;
    private int forcedTargetTicks;
    private boolean mealClaimedForCurrentTarget;
    @Nullable private Vec3 playerLastSeenPosition;
    private int playerMemoryTicks;
    /**
     * -1 means no engagement sample has been taken yet.
     */
    private int playerEngagementSampleTick = -1;
    private int playerEngagementTargetId = -1;
    /**
     * Negative means no previous distance, so the gap-opening test is skipped on the first sample.
     */
    private double lastPlayerDistance = -1.0D;
    private int playerEscapeTicks;
    private int playerCircleSettleTicks;
    private boolean playerFleeing;
    private int stalkRepathCooldown;
    private int packProfileCooldown;
    private int scentMarkCooldown;
    private int reproductionCheckCooldown;
    private int ecosystemScanCooldown;
    private int injuryRecoveryTicks;
    private int bleedPulseCooldown;
    private int socialCallCooldown;
    private int patrolRouteIndex;
    private int nestRepathCooldown;
    private int waterSearchCooldown;
    private int practiceCooldown;
    private int territorialDisplayTicks;
    private int feedingCycleTicks;
    private float carriedFood;
    @Nullable private BlockPos cachedWaterSite;
    private String resetTransitionReason = "spawn";
    private String resetContactResult = "none";
    @Nullable private Vec3 resetFormationDestination;
    @Nullable private Vec3 resetRecoveryOrigin;
    private int resetStableTicks;
    private int resetSettledTargetTicks;
    private int resetRepathCooldown;
    private int resetIdleCooldown;
    private String resetEngagementReason = "none";
    private double resetEngagementStrength;
    private double resetEngagementThreat;
    private int resetPackEscapeTicks;
    private int resetPackSettledTicks;
    private int resetRivalScanCooldown;
    @Nullable private UUID resetRivalTargetId;
    @Nullable private Vec3 resetFormationLastProgressPosition;
    @Nullable private Vec3 resetFormationBypassDestination;
    private int resetFormationBypassTicks;
    private int resetCircleTargetEntityId = -1;
    private boolean resetCircleMode;
    private int resetCircleEnterTicks;
    private int resetCircleExitTicks;
    private double resetCircleRadialError;
    private double resetCircleAngularError;
    private Vec3 resetSeparationSteering = Vec3.ZERO;
    /** Ticks spent in the current large-target latch plan. */
    private int largeLatchPlanTicks;
    private String lastLatchContactRejection = "none";

    public VelociraptorEntity(EntityType<? extends VelociraptorEntity> type, Level level) {
        super(type, level);
        this.xpReward = 8;
    }

    /**
     * These values must be registered for the entity type. They extend the base set from
     * Mob.createMobAttributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 30.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.315D)
            .add(Attributes.ATTACK_DAMAGE, 5.6D)
            .add(Attributes.FOLLOW_RANGE, 46.0D)
            .add(Attributes.ARMOR, 3.5D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.18D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every accessor this class reads must be defined here, because a get on an undefined
        // accessor throws. The defaults below are what a fresh raptor and each new client copy
        // start with.
        builder.define(REVIVED, false);
        builder.define(GENETIC_QUALITY, 0.5F);
        builder.define(FRESHLY_HATCHED, false);
        builder.define(BEHAVIOR_STATE, VelociraptorBehaviorState.IDLE.id());
        builder.define(ANIMATION_SEQUENCE, 0);
        builder.define(CIRCLE_LEFT, true);
        // -1 means no attached target. The pinning checks require an id of at least 0, so a pin
        // state on its own is not reported as pinning.
        builder.define(ATTACHED_TARGET_ID, -1);
        // Latch and orbit slots start unassigned at -1.
        builder.define(LATCH_SLOT, -1);
        builder.define(ATTACHMENT_YAW, 0.0F);
        builder.define(ORBIT_SLOT, -1);
        // Starting hunger of 46 sits above HUNGER_WEAK_PREY_THRESHOLD (26) and below
        // HUNGER_PLAYER_THRESHOLD (62).
        builder.define(HUNGER, 46.0F);
        builder.define(STAMINA, 100.0F);
        builder.define(PACK_RANK, VelociraptorPackRank.HUNTER.id());
        builder.define(INJURY_MASK, 0);
        builder.define(JUVENILE_STAGE, VelociraptorJuvenileStage.FOLLOW.id());
        builder.define(ACTIVE_CALL, VelociraptorCallType.NONE.id());
        builder.define(FEEDING_ACTIVE, false);
        builder.define(COMBAT_ROLE, VelociraptorCombatRole.SUPPORT.id());
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new CombatControlGoal());
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 10.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    public VelociraptorBehaviorState getBehaviorState() {
        return VelociraptorBehaviorState.fromId(this.entityData.get(BEHAVIOR_STATE));
    }

    public UUID getPackId() {
        return this.packId;
    }

    public void setPackId(UUID packId) {
        // A null argument falls back to a fresh random id, so packId is never null.
        this.packId = packId == null ? UUID.randomUUID() : packId;
    }

    public boolean circlesLeft() {
        return this.entityData.get(CIRCLE_LEFT);
    }

    public boolean isPinningPlayer() {
        return (getBehaviorState() == VelociraptorBehaviorState.PIN_CONTACT || getBehaviorState() == VelociraptorBehaviorState.PIN_PLAYER)
            && this.entityData.get(ATTACHED_TARGET_ID) >= 0;
    }

    public boolean isPinningWeakPrey() {
        return (getBehaviorState() == VelociraptorBehaviorState.PIN_PREY_CONTACT || getBehaviorState() == VelociraptorBehaviorState.PIN_PREY)
            && this.entityData.get(ATTACHED_TARGET_ID) >= 0;
    }

    public float getHunger() {
        return this.entityData.get(HUNGER);
    }

    public void setHunger(float hunger) {
        // The value is clamped to 0..100 before syncing, so clients never see hunger out of range.
        // For example, 130 is stored as 100.
        this.entityData.set(HUNGER, Mth.clamp(hunger, 0.0F, 100.0F));
    }

    public float getStamina() {
        return this.entityData.get(STAMINA);
    }

    public void setStamina(float stamina) {
        // Same 0..100 clamp as hunger. A negative drain result is stored as 0.
        this.entityData.set(STAMINA, Mth.clamp(stamina, 0.0F, 100.0F));
    }

    public VelociraptorPackRank getPackRank() {
        return VelociraptorPackRank.fromId(this.entityData.get(PACK_RANK));
    }

    public VelociraptorJuvenileStage getJuvenileStage() {
        return VelociraptorJuvenileStage.fromId(this.entityData.get(JUVENILE_STAGE));
    }

    public VelociraptorCallType getActiveCall() {
        return VelociraptorCallType.fromId(this.entityData.get(ACTIVE_CALL));
    }

    public boolean isActivelyFeeding() {
        return this.entityData.get(FEEDING_ACTIVE);
    }

    public boolean hasInjury(VelociraptorInjury injury) {
        // Injuries are bit flags packed into one synced int. Any overlapping bit counts as having
        // the injury.
        return (this.entityData.get(INJURY_MASK) & injury.mask()) != 0;
    }

    public float getCarriedFood() {
        return carriedFood;
    }

    public BlockPos getTerritoryCenter() {
        return territoryCenter;
    }

    public float getTerritoryRadius() {
        return territoryRadius;
    }

    public void setTerritory(BlockPos center, float radius) {
        // A null center falls back to the raptor's current block. immutable() stops a mutable
        // position passed in from changing the stored center later.
        this.territoryCenter = center == null ? blockPosition() : center.immutable();
        // The radius is clamped to 24..96, so 10 becomes 24 and 120 becomes 96.
        this.territoryRadius = Mth.clamp(radius, 24.0F, 96.0F);
        // This drops any patrol destination and cooldown chosen for the previous territory.
        this.patrolDestination = null;
        this.patrolRepathCooldown = 0;
        // Only the server copy informs the pack coordinator. Client copies just update the local
        // fields.
        if (level() instanceof ServerLevel serverLevel) {
            VelociraptorPackCoordinator.configureTerritory(serverLevel, packId, territoryCenter, territoryRadius);
        }
    }

    public static final float ADULT_WIDTH = 1.4F;
    public static final float ADULT_HEIGHT = 2.4F;
    public static final float INFANT_WIDTH = 0.9F;
    public static final float INFANT_HEIGHT = 1.5F;
    /**
     * Accessor ids are assigned in declaration order after those of the superclasses. Inserting or
     * reordering one shifts every later id, so client and server must run the same order.
     */
    private static final EntityDataAccessor<Boolean> REVIVED =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> GENETIC_QUALITY =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> FRESHLY_HATCHED =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> BEHAVIOR_STATE =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ANIMATION_SEQUENCE =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    /**
     * Synced flag holding the orbit direction chosen from the pack id's parity, so every raptor
     * sharing a packId reports the same direction.
     */
    private static final EntityDataAccessor<Boolean> CIRCLE_LEFT =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds the entity id from getId(), not a UUID, because the slot checks compare it against
     * target.getId().
     */
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LATCH_SLOT =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ATTACHMENT_YAW =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.FLOAT);
    /**
     * The slot is synced entity data. It is written only during slot reallocation.
     */
    private static final EntityDataAccessor<Integer> ORBIT_SLOT =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HUNGER =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> STAMINA =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> PACK_RANK =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> INJURY_MASK =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> JUVENILE_STAGE =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTIVE_CALL =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FEEDING_ACTIVE =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> COMBAT_ROLE =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final int TARGET_SEARCH_INTERVAL = 28;
    private static final int MIN_CIRCLE_TICKS = 52;
    private static final int RING_STABLE_TICKS = 24;
    private static final int POUNCE_SETUP_TICKS = 7;
    private static final int POUNCE_WINDUP_TICKS = 12;
    private static final int POUNCE_AIR_TICKS = 32;
    private static final int POUNCE_AIR_CONTROL_TICKS = 4;
    private static final int LARGE_POUNCE_AIR_CONTROL_TICKS = 7;
    private static final double POUNCE_HOMING_RANGE = 10.0D;
    private static final int POUNCE_HOMING_MAX_TICKS = 20;
    private static final double POUNCE_HOMING_MAX_TURN_DEGREES = 13.5D;
    private static final double LARGE_POUNCE_HOMING_MAX_TURN_DEGREES = 10.5D;
    private static final double POUNCE_TERMINAL_GUIDANCE_DISTANCE = 2.75D;
    private static final double POUNCE_HOMING_ACCELERATION = 0.045D;
    private static final double LARGE_POUNCE_HOMING_ACCELERATION = 0.060D;
    /**
     * The contact window covers air ticks 1 through 28, inside the 32 ticks of POUNCE_AIR_TICKS.
     */
    private static final int POUNCE_CONTACT_START_TICK = 1;
    private static final int POUNCE_CONTACT_END_TICK = 28;
    /**
     * Together with the next two values, this matches vanilla air friction (0.91), vertical drag
     * (0.98) and gravity (0.08) for living entities, so a simulated pounce arc follows ordinary
     * falling motion.
     */
    private static final double POUNCE_HORIZONTAL_DRAG = 0.91D;
    private static final double POUNCE_VERTICAL_DRAG = 0.98D;
    private static final double POUNCE_GRAVITY = 0.08D;
    private static final int POUNCE_MAX_FLIGHT_TICKS = 24;
    private static final int ORBIT_REPATH_INTERVAL = 10;
    private static final int ORBIT_PROGRESS_SAMPLE_INTERVAL = 12;
    private static final int ORBIT_STUCK_THRESHOLD_TICKS = 48;
    private static final int MAX_ORBIT_RECOVERY_ATTEMPTS = 3;
    private static final int PIN_CONTACT_TICKS = 9;
    private static final int PLAYER_PIN_TICKS = 74;
    private static final int LATCH_CONTACT_TICKS = 10;
    /**
     * With the maximum below, a large latch spans 132 to 188 ticks, about 6.6 to 9.4 seconds.
     */
    private static final int LARGE_LATCH_MIN_TICKS = 132;
    private static final int LARGE_LATCH_MAX_TICKS = 188;
    private static final int MAX_LATCHERS = 5;
    private static final int WEAK_PIN_CONTACT_TICKS = 9;
    /**
     * A weak-prey pin spans 78 to 118 ticks, about 3.9 to 5.9 seconds.
     */
    private static final int WEAK_PIN_MIN_TICKS = 78;
    private static final int WEAK_PIN_MAX_TICKS = 118;
    private static final double PIN_MAX_TARGET_WIDTH = 1.55D;
    private static final double PIN_MAX_TARGET_HEIGHT = 2.45D;
    private static final double PIN_MAX_KNOCKBACK_RESISTANCE = 0.82D;
    private static final double PIN_MAX_HEALTH_RATIO = 1.65D;
    private static final double PIN_CONTACT_INFLATE = 0.20D;
    private static final double TYRANNOSAURUS_LATCH_HORIZONTAL_REACH = 1.82D;
    private static final double TYRANNOSAURUS_LATCH_VERTICAL_REACH = 2.02D;
    private static final double BRACHIOSAURUS_LATCH_HORIZONTAL_REACH = 2.18D;
    private static final double BRACHIOSAURUS_LATCH_VERTICAL_REACH = 2.48D;
    private static final double TYRANNOSAURUS_LATCH_LAUNCH_RADIUS = 11.4D;
    private static final double BRACHIOSAURUS_LATCH_LAUNCH_RADIUS = 15.0D;
    /**
     * 20 ticks is once per second.
     */
    private static final int HUNGER_TICK_INTERVAL = 20;
    private static final int FEEDING_CYCLE_TICKS = 32;
    private static final int FEEDING_BITE_TICK = 7;
    private static final float HUNGER_WEAK_PREY_THRESHOLD = 26.0F;
    private static final float HUNGER_PLAYER_THRESHOLD = 62.0F;
    private static final float HUNGER_LARGE_PREY_THRESHOLD = 78.0F;
    private static final float DEFAULT_TERRITORY_RADIUS = 48.0F;

    /**
     * 160 ticks is eight seconds.
     */
    private static final int PLAYER_MEMORY_TICKS = 160;
    private static final double PLAYER_STALK_DISTANCE = 16.0D;
    /**
     * Entering at 9.5 and exiting at 13.5 leaves a 4-block band, so a player hovering near one
     * distance does not flip circling on and off.
     */
    private static final double PLAYER_CIRCLE_ENTER_DISTANCE = 9.5D;
    private static final double PLAYER_CIRCLE_EXIT_DISTANCE = 13.5D;
    private static final int PLAYER_ESCAPE_CONFIRM_TICKS = 5;
    private static final int PLAYER_CIRCLE_SETTLE_TICKS = 8;
    /**
     * This is a squared speed. 0.030 is about 0.173 blocks per tick, roughly 3.5 blocks per
     * second.
     */
    private static final double PLAYER_ESCAPE_SPEED_SQR = 0.030D;

    private static final double BRACHIOSAURUS_ORBIT_RADIUS = 18.5D;
    private static final double TYRANNOSAURUS_ORBIT_RADIUS = 14.5D;
    private static final double LARGE_TARGET_PURSUIT_DISTANCE = 31.0D;
    private static final double LATCH_RENDER_PIVOT_Y = 1.775D;

    private static final int PACK_PROFILE_INTERVAL = 100;
    /**
     * 900 ticks is 45 seconds.
     */
    private static final int SCENT_MARK_INTERVAL = 900;
    private static final int EGG_CHECK_INTERVAL = 240;
    /**
     * Together with the next two values, these are ordered on the 0..100 stamina scale: forced
     * rest at 20, pouncing from 36 and latching from 52.
     */
    private static final float STAMINA_MIN_POUNCE = 36.0F;
    private static final float STAMINA_MIN_LATCH = 52.0F;
    private static final float STAMINA_FORCE_REST = 20.0F;
    private static final float FOOD_DELIVERY_AMOUNT = 12.0F;
    /**
     * 2,400 ticks is two minutes at 20 ticks per second.
     */
    private static final int PLAYER_TACTIC_MEMORY_TICKS = 2_400;

    private static final int RIVAL_SCAN_INTERVAL = 18;
    private static final int RIVAL_DISPLAY_TICKS = 100;
    private static final int FORMATION_BYPASS_BASE_TICKS = 18;
    /**
     * Leaving the circle takes longer to confirm (9 ticks) than entering it (5 ticks). The exit
     * margin of 5.2 is also wider than the enter margin of 2.2.
     */
    private static final int CIRCLE_ENTER_CONFIRM_TICKS = 5;
    private static final int CIRCLE_EXIT_CONFIRM_TICKS = 9;
    private static final double CIRCLE_ENTER_MARGIN = 2.2D;
    private static final double CIRCLE_EXIT_MARGIN = 5.2D;
    private static final double CIRCLE_SLOT_TOLERANCE = 2.15D;
    private static final double CIRCLE_PHASE_SPEED = 0.0048D;
    private static final double CIRCLE_DESIRED_BODY_SPACING = 4.9D;
    /**
     * Bunching starts below 3.15 and releases only above 4.05, leaving a 0.9-block band between
     * the two.
     */
    private static final double CIRCLE_BUNCH_DISTANCE = 3.15D;
    private static final double CIRCLE_BUNCH_RELEASE_DISTANCE = 4.05D;

    private static final int LOW_TIER_POUNCE_SETUP_TICKS = 3;

    private static final int LARGE_LATCH_PLAN_MAX_TICKS = 180;
    private static final double LARGE_LAUNCH_POINT_TOLERANCE = 4.25D;
    private static final double LARGE_LAUNCH_MIN_CLEARANCE = 1.35D;
    private static final int LARGE_LATCH_MAX_REPOSITION_ATTEMPTS = 3;
    private static final float LARGE_LATCH_ALIGNMENT_ANGLE = 34.0F;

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
        return LATCH_RENDER_PIVOT_Y;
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
        return entityData.get(LATCH_SLOT);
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
        resetRivalScanCooldown = RIVAL_SCAN_INTERVAL;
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
            territorialDisplayTicks = RIVAL_DISPLAY_TICKS;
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
        targetSearchCooldown = TARGET_SEARCH_INTERVAL;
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
        if (target instanceof Player player) return !player.isCreative() && !player.isSpectator() && (this.getOwnerReference() == null || !player.getUUID().equals(this.getOwnerReference().getUUID()));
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
        if (target instanceof Player) return getHunger() >= (isNightHuntWindow() ? 54.0F : HUNGER_PLAYER_THRESHOLD);
        if (isLargeLatchTarget(target)) return cleanPackCanConsiderLargeTarget(target, HUNGER_LARGE_PREY_THRESHOLD);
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
            if (distance > ring + CIRCLE_EXIT_MARGIN) resetCircleExitTicks++;
            else resetCircleExitTicks = Math.max(0, resetCircleExitTicks - 2);
            if (resetCircleExitTicks >= CIRCLE_EXIT_CONFIRM_TICKS) {
                resetCircleMode = false;
                resetCircleEnterTicks = 0;
                resetStableTicks = 0;
                resetSeparationSteering = Vec3.ZERO;
            }
        } else {
            if (distance <= ring + CIRCLE_ENTER_MARGIN) resetCircleEnterTicks += distance <= ring + 0.8D ? 2 : 1;
            else resetCircleEnterTicks = Math.max(0, resetCircleEnterTicks - 2);
            if (resetCircleEnterTicks >= CIRCLE_ENTER_CONFIRM_TICKS) {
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

    private boolean cleanPlayerIsFleeing(ServerLevel level, Player player,
                                         List<VelociraptorEntity> members) {
        Vec3 centroid = Vec3.ZERO;
        for (VelociraptorEntity member : members) {
            centroid = centroid.add(member.position());
        }
        // An empty list would divide by zero, so use this raptor's own position instead.
        Vec3 packCentroid = members.isEmpty()
                ? position()
                : centroid.scale(1.0 / members.size());
        VelociraptorPackCoordinator.TargetMotionSnapshot motion =
                VelociraptorPackCoordinator.targetMotion(
                        level,
                        packId,
                        player,
                        packCentroid,
                        level.getGameTime());
        resetPackEscapeTicks = motion.escapeTicks;
        resetPackSettledTicks = motion.settledTicks;
        if (motion.escaping) {
            return true;
        }
        // A player that has not settled yet and is already far away counts as fleeing.
        return motion.settledTicks < 12
                && distanceTo(player) > 10.5;
    }

    private void cleanTickChase(ServerLevel level, LivingEntity target,
                                List<VelociraptorEntity> members, boolean playerFleeing) {
        resetStableTicks = 0;
        resetPounceSetup(playerFleeing
                ? "player escaped pressure ring"
                : "outside circle band");
        // Chasing breaks the ring, so any held pack token is given back.
        if (ownsAttackToken()) {
            releaseAttackToken(level, 18);
        }
        // Lead the target's motion, further ahead when it is fleeing.
        Vec3 leadPoint = target.position().add(target.getDeltaMovement().scale(playerFleeing ? 7.0 : 3.0));
        // A negative slot is clamped to 0 so the lane and depth math stays in range.
        int slot = Math.max(0, cleanAssignedFormationSlot(target, members, this));
        Vec3 tangent = horizontalBodyForward(target);
        Vec3 side = new Vec3(-tangent.z, 0.0, tangent.x);
        // Three lanes per row: slot % 3 gives offsets -2.6, 0 and +2.6. Each group of three sits
        // 2.2 further back, so slot 4 is centred at depth 3.7.
        double sideOffset = ((slot % 3) - 1) * 2.6;
        double depth = 1.5 + (slot / 3) * 2.2;
        Vec3 destination = leadPoint.add(side.scale(sideOffset)).subtract(tangent.scale(depth));
        cleanMoveTo(groundPoint(destination, target.getY())
                        .add(cleanSeparationOffset(target, members).scale(1.85)),
                playerFleeing ? 1.18 : 1.05,
                6,
                1.4);
        cleanEnterState(VelociraptorBehaviorState.CHASE_PLAYER,
                Integer.MAX_VALUE,
                playerFleeing ? "player escaping" : "formation approach");
    }

    private void cleanTickLowTierHunt(ServerLevel level, LivingEntity target,
                                      List<VelociraptorEntity> members) {
        // Low-tier hunting uses no circle hysteresis, so its enter/exit counters are cleared every
        // tick.
        resetCircleMode = false;
        resetCircleEnterTicks = 0;
        resetCircleExitTicks = 0;
        resetStableTicks = 0;
        if (packHasWeakPreyPin(target)) {
            resetPounceSetup("supporting active low-tier pin");
            int slot = Math.max(0, cleanAssignedFormationSlot(target, members, this));
            Vec3 forward = horizontalBodyForward(target);
            Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
            // Even slots take the left lane and odd slots the right. Each pair steps 0.75 further
            // out, so slot 3 is on the right at 3.35 from the line 3.2 behind the target.
            double lane = (slot & 1) == 0 ? -1.0 : 1.0;
            double distance = 2.6 + (slot / 2) * 0.75;
            Vec3 support = target.position()
                    .subtract(forward.scale(3.2))
                    .add(side.scale(lane * distance));
            cleanMoveTo(groundPointPrecise(support, target.getY()),
                    0.96,
                    7,
                    1.0);
            cleanEnterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE,
                    "supporting pinned low-tier prey");
            faceTargetLimited(target, 9.0F);
            return;
        }
        double horizontalDistance = distanceTo(target);
        boolean geometryReady = cleanPounceGeometryValid(target, -1);
        VelociraptorEntity pounceAuthority = ownsAttackToken()
                ? this
                : cleanDesignatedPouncer(target, members);
        if (pounceAuthority == this
                && pounceCooldown <= 0
                && !(getStamina() < STAMINA_MIN_POUNCE)
                && geometryReady) {
            getNavigation().stop();
            faceTargetLimited(target, 14.0F);
            // Same rule as the circle setup, but only 3 setup ticks are needed against low-tier
            // prey.
            if (pounceSetupTargetEntityId != target.getId()) {
                pounceSetupTargetEntityId = target.getId();
                pounceSetupTicks = 0;
            }
            pounceSetupTicks = Math.min(LOW_TIER_POUNCE_SETUP_TICKS, pounceSetupTicks + 1);
            lastPounceDecision = "direct low-tier setup " + pounceSetupTicks + "/3 range="
                    + String.format(Locale.ROOT, "%.1f", horizontalDistance);
            cleanEnterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE,
                    "direct low-tier pounce setup");
            if (pounceSetupTicks < LOW_TIER_POUNCE_SETUP_TICKS) {
                return;
            }
            if (!VelociraptorPackCoordinator.requestAttackToken(
                    level,
                    packId,
                    getUUID(),
                    level.getGameTime(),
                    52)) {
                lastPounceDecision = "direct low-tier setup waiting for pack token";
                return;
            }
            // Clearing the latch slot keeps a direct pounce from counting as a large-latch plan,
            // which requires a slot of 0 or more.
            pendingLatchSlot = -1;
            cleanBeginPounceWindup(target);
            return;
        }
        resetPounceSetup(pounceAuthority == null
                ? "closing on low-tier prey"
                : "supporting direct pouncer");
        // Low-tier prey is always chased with the fleeing settings (7-tick lead, speed 1.18),
        // whatever the target type.
        cleanTickChase(level, target, members, true);
    }

    private void cleanTickCircle(ServerLevel level, LivingEntity target,
                                 List<VelociraptorEntity> members) {
        Vec3 authoritativeCentre = VelociraptorPackCoordinator.circleCentre(
                level,
                packId,
                target,
                level.getGameTime());
        double safeRadius = hardExclusionRadius(target) + 0.85;
        Vec3 selfOffset = horizontalOffset(position(), authoritativeCentre);
        if (selfOffset.lengthSqr() < safeRadius * safeRadius) {
            // Standing on the centre gives no usable direction, so push toward the rear of the
            // target's body.
            if (selfOffset.lengthSqr() < 0.01) {
                selfOffset = horizontalBodyForward(target).scale(-1.0);
            }
            Vec3 outward = selfOffset.normalize();
            double direction = VelociraptorPackCoordinator.circleDirection(level, packId);
            Vec3 tangent = new Vec3(-outward.z, 0.0, outward.x).scale(direction);
            Vec3 safePoint = authoritativeCentre
                    .add(outward.scale(safeRadius + 2.8))
                    .add(tangent.scale(1.65));
            resetStableTicks = 0;
            resetContactResult = "inside target exclusion zone";
            // Capacity is not checked here; a designated pouncer can reserve a plan while still
            // escaping the zone.
            if (isLargeLatchTarget(target)
                    && !cleanOwnsLargeLatchPlan(target)
                    && pounceCooldown <= 0
                    && getStamina() >= STAMINA_MIN_LATCH
                    && hasLineOfSight(target)
                    && cleanDesignatedPouncer(target, members) == this) {
                cleanAcquireLargeLatchPlan(level, target);
            }
            if (cleanOwnsLargeLatchPlan(target)) {
                largeLatchStanceLocked = false;
                pounceSetupTicks = 0;
                largeLatchPlanTicks++;
                lastPounceDecision = "reserved pouncer escaping target exclusion zone";
                // Re-requested every tick the plan is held while escaping the zone; the result is
                // not checked here.
                VelociraptorPackCoordinator.requestAttackToken(
                        level,
                        packId,
                        getUUID(),
                        level.getGameTime(),
                        80);
                // A plan that accumulates more than 180 ticks is abandoned rather than kept
                // reserved indefinitely.
                if (largeLatchPlanTicks > LARGE_LATCH_PLAN_MAX_TICKS) {
                    cleanFailPounce(level, "large latch setup trapped inside exclusion", 48);
                    return;
                }
            } else {
                resetPounceSetup(resetContactResult);
            }
            cleanMoveTo(groundPointPrecise(safePoint, target.getY()),
                    1.18,
                    3,
                    0.7);
            // Push outward directly when navigation alone is not moving the body out of the zone.
            Vec3 currentMotion = getDeltaMovement();
            Vec3 safeMotion = outward.scale(0.34).add(tangent.scale(0.12));
            double horizontalVelocity = new Vec3(currentMotion.x, 0.0, currentMotion.z)
                    .dot(outward);
            // Only the outward component is checked. Below 0.28, horizontal velocity is
            // overwritten and vertical kept. hurtMarked makes the server send the new velocity to
            // clients.
            if (horizontalVelocity < 0.28) {
                setDeltaMovement(safeMotion.x, currentMotion.y, safeMotion.z);
                hurtMarked = true;
            }
            cleanEnterState(VelociraptorBehaviorState.CIRCLE,
                    Integer.MAX_VALUE,
                    "restore safe pressure ring");
            faceTargetLimited(target, 8.0F);
            return;
        }
        if (isLargeLatchTarget(target)) {
            if (cleanOwnsLargeLatchPlan(target)) {
                cleanAdvanceLargeLatchPlan(level, target, members);
                return;
            }
            if (countAllLatchers(target) < cleanMaximumLatchers(target)
                    && pounceCooldown <= 0
                    && getStamina() >= STAMINA_MIN_LATCH
                    && hasLineOfSight(target)
                    && cleanDesignatedPouncer(target, members) == this
                    && cleanAcquireLargeLatchPlan(level, target)) {
                cleanAdvanceLargeLatchPlan(level, target, members);
                return;
            }
        }
        Vec3 slotPoint = cleanFormationPoint(target, members, this);
        resetFormationDestination = slotPoint;
        Vec3 destination = slotPoint.add(cleanSeparationOffset(target, members)
                .scale(isLargeLatchTarget(target) ? 2.35 : 1.75));
        destination = cleanFormationTravelPoint(level, target, destination, members.size());
        double nearestNeighbour = cleanNearestPackMemberDistance(members);
        // Crowding takes priority over slot holding and bypasses, and any pounce setup is dropped.
        if (nearestNeighbour < CIRCLE_BUNCH_DISTANCE) {
            resetStableTicks = 0;
            resetPounceSetup("anti-bunch spacing recovery");
            Vec3 antiBunch = cleanCircleBunchRecoveryPoint(level, target, members, slotPoint);
            cleanMoveTo(antiBunch, 0.82, 4, 0.72);
            cleanEnterState(VelociraptorBehaviorState.CIRCLE,
                    Integer.MAX_VALUE,
                    "restore body-clear circle spacing");
            faceTargetLimited(target, 8.0F);
            resetContactResult = "anti-bunch nearest="
                    + String.format(Locale.ROOT, "%.2f", nearestNeighbour);
            return;
        }
        cleanTrackFormationProgress(level, target, destination);
        if (resetFormationBypassTicks > 0 && resetFormationBypassDestination != null) {
            resetFormationBypassTicks--;
            cleanMoveTo(resetFormationBypassDestination, 1.02, 6, 0.9);
            cleanEnterState(VelociraptorBehaviorState.CIRCLE,
                    Integer.MAX_VALUE,
                    "bounded formation obstacle bypass");
            faceTargetLimited(target, 8.0F);
            resetPounceSetup("formation bypass active");
            // The bypass ends on reaching within 1.4 blocks or on timeout. The progress baseline
            // resets so the detour is not judged as a stuck sample.
            if (position().distanceToSqr(resetFormationBypassDestination) < 1.4 * 1.4
                    || resetFormationBypassTicks <= 0) {
                resetFormationBypassTicks = 0;
                resetFormationBypassDestination = null;
                resetFormationLastProgressPosition = position();
            }
            return;
        }
        // Move slower near neighbours around large targets, whose wider separation scale makes
        // collisions likelier.
        double formationSpeed = isLargeLatchTarget(target) && nearestNeighbour < 4.05
                ? 0.78
                : 0.94;
        cleanMoveTo(destination, formationSpeed, 8, 1.15);
        cleanEnterState(VelociraptorBehaviorState.CIRCLE,
                Integer.MAX_VALUE,
                "hold unique formation slot");
        faceTargetLimited(target, 8.0F);
        if (cleanIsAtFormationSlot(target, members, this)) {
            // Stable time is capped at 80 and decays by one tick off-slot, so brief drift does not
            // reset it. Twenty stable ticks clear the bypass escalation.
            resetStableTicks = Math.min(80, resetStableTicks + 1);
            if (resetStableTicks >= 20) {
                orbitRecoveryAttempts = 0;
            }
        } else {
            resetStableTicks = Math.max(0, resetStableTicks - 1);
        }
        // Only one pin at a time: the rest of the pack holds the ring.
        if (target instanceof Player player && packHasPlayerPin(player)) {
            resetContactResult = "support ring: player already pinned";
            resetPounceSetup(resetContactResult);
            return;
        }
        if (!(target instanceof Player) && packHasWeakPreyPin(target)) {
            resetContactResult = "support ring: prey already pinned";
            resetPounceSetup(resetContactResult);
            return;
        }
        int occupiedSlots = cleanStableMemberCount(target, members);
        boolean largeTarget = isLargeLatchTarget(target);
        int pressure = largeTarget
                ? cleanSafeLargePressureMemberCount(target, members)
                : occupiedSlots;
        // Example quorums: for 5 members, large needs max(3, ceil(1.9)) = 3 and small needs max(2,
        // 3) = 3. For 10 members, large needs 4 and small needs 6.
        int quorum = largeTarget
                ? Math.max(3, (int) Math.ceil(members.size() * 0.38))
                : Math.max(2, (int) Math.ceil(members.size() * 0.6));
        if (largeTarget) {
            // At latch capacity an owned plan is cancelled, releasing the reservation instead of
            // only stopping setup.
            if (countAllLatchers(target) >= cleanMaximumLatchers(target)) {
                resetContactResult = "support ring: latch capacity reached";
                if (cleanOwnsLargeLatchPlan(target)) {
                    cleanCancelLargeLatchPlan(
                            level,
                            "latch capacity reached",
                            24);
                } else {
                    resetPounceSetup(resetContactResult);
                }
                return;
            }
            if (cleanOwnsLargeLatchPlan(target)) {
                cleanAdvanceLargeLatchPlan(level, target, members);
                return;
            }
            if (pounceCooldown <= 0
                    && !(getStamina() < STAMINA_MIN_LATCH)
                    && hasLineOfSight(target)) {
                VelociraptorEntity designated = cleanDesignatedPouncer(target, members);
                if (designated != this) {
                    resetPounceSetup("supporting designated pouncer; pressure "
                            + pressure + "/" + quorum);
                    return;
                }
                if (!cleanAcquireLargeLatchPlan(level, target)) {
                    resetPounceSetup("designated pouncer waiting for attack plan");
                    return;
                }
                cleanAdvanceLargeLatchPlan(level, target, members);
            } else {
                resetPounceSetup("large latch candidate recovering or obstructed");
            }
            return;
        }
        // A pounce needs at least 16 ticks of stable slot holding plus quorum. The setup then
        // needs 7 more counted ticks before the token is requested.
        if (resetStableTicks >= 16
                && pressure >= quorum
                && pounceCooldown <= 0
                && !(getStamina() < STAMINA_MIN_POUNCE)
                && hasLineOfSight(target)) {
            // A fleeing player overrides a ready pounce so the pack can switch to chasing.
            if (target instanceof Player player && cleanPlayerIsFleeing(level, player, members)) {
                resetPounceSetup("player escaping: chase required");
                return;
            }
            VelociraptorEntity designated = ownsAttackToken()
                    ? this
                    : cleanDesignatedPouncer(target, members);
            if (designated != this) {
                resetPounceSetup("supporting designated pouncer");
                return;
            }
            if (!cleanPounceGeometryValid(target, -1)) {
                resetContactResult = "setup rejected: invalid launch geometry";
                pounceSetupTicks = 0;
                lastPounceDecision = resetContactResult;
                return;
            }
            // As in the low-tier path, a direct pounce must not carry a latch slot.
            pendingLatchSlot = -1;
            // The setup counter restarts whenever the target changes, so progress on one target
            // never carries over to another.
            if (pounceSetupTargetEntityId != target.getId()) {
                pounceSetupTargetEntityId = target.getId();
                pounceSetupTicks = 0;
            }
            pounceSetupTicks = Math.min(POUNCE_SETUP_TICKS, pounceSetupTicks + 1);
            lastPounceDecision = "stable setup " + pounceSetupTicks + "/7";
            if (pounceSetupTicks < POUNCE_SETUP_TICKS) {
                return;
            }
            if (!VelociraptorPackCoordinator.requestAttackToken(
                    level,
                    packId,
                    getUUID(),
                    level.getGameTime(),
                    52)) {
                lastPounceDecision = "setup complete: waiting for pack attack token";
                return;
            }
            cleanBeginPounceWindup(target);
        } else {
            resetPounceSetup("waiting for pressure-ring quorum "
                    + pressure + "/" + quorum);
        }
    }

    private void cleanTrackFormationProgress(ServerLevel level, LivingEntity target,
                                             Vec3 destination) {
        orbitProgressSampleTicks++;
        if (orbitProgressSampleTicks < ORBIT_PROGRESS_SAMPLE_INTERVAL) {
            return;
        }
        orbitProgressSampleTicks = 0;
        if (resetFormationLastProgressPosition == null) {
            resetFormationLastProgressPosition = position();
            return;
        }
        double movedSqr = horizontalDistanceSqr(position(), resetFormationLastProgressPosition);
        double remainingSqr = horizontalDistanceSqr(position(), destination);
        resetFormationLastProgressPosition = position();
        // Still far from the slot but barely moved since the last sample: count as stuck.
        if (remainingSqr > 2.8 * 2.8 && movedSqr < 0.34 * 0.34) {
            // Each stuck sample adds 12 and each good sample removes 24, so one good sample
            // cancels two stuck ones; reaching 48 takes four stuck samples in a row from zero.
            orbitNoProgressTicks += 12;
        } else {
            orbitNoProgressTicks = Math.max(0, orbitNoProgressTicks - 24);
        }
        // Three or more navigation failures force the bypass at once, without waiting for four
        // stuck samples.
        if (actionNavigationFailures >= 3) {
            orbitNoProgressTicks = ORBIT_STUCK_THRESHOLD_TICKS;
        }
        // Never plan a new bypass while one is still running.
        if (orbitNoProgressTicks < ORBIT_STUCK_THRESHOLD_TICKS
                || resetFormationBypassTicks > 0) {
            return;
        }
        orbitNoProgressTicks = 0;
        actionNavigationFailures = 0;
        // Attempts are capped at 3. Bypass length is 3.0 + 1.05 per attempt (4.05 blocks on the
        // first, 6.15 at the cap), and duration is 18 + 4 per attempt ticks (22 up to 30).
        orbitRecoveryAttempts = Math.min(MAX_ORBIT_RECOVERY_ATTEMPTS, orbitRecoveryAttempts + 1);
        Vec3 circleCentre = VelociraptorPackCoordinator.circleCentre(
                level,
                packId,
                target,
                level.getGameTime());
        Vec3 outward = horizontalOffset(position(), circleCentre);
        // The offset cannot be normalized near zero. Try the destination's offset next, then the
        // target's facing.
        if (outward.lengthSqr() < 0.01) {
            outward = horizontalOffset(destination, circleCentre);
        }
        if (outward.lengthSqr() < 0.01) {
            outward = horizontalBodyForward(target);
        }
        outward = outward.normalize();
        double direction = VelociraptorPackCoordinator.circleDirection(level, packId);
        Vec3 tangent = new Vec3(-outward.z, 0.0, outward.x).scale(direction);
        double bypassLength = 3.0 + orbitRecoveryAttempts * 1.05;
        resetFormationBypassDestination = groundPointPrecise(
                position()
                        .add(tangent.scale(bypassLength))
                        .add(outward.scale(0.85)),
                getY());
        resetFormationBypassTicks = FORMATION_BYPASS_BASE_TICKS + orbitRecoveryAttempts * 4;
        resetContactResult = "formation bypass " + orbitRecoveryAttempts;
    }

    private List<VelociraptorEntity> cleanCombatMembers(LivingEntity target) {
        List<VelociraptorEntity> output = level().getEntitiesOfClass(
                VelociraptorEntity.class,
                target.getBoundingBox().inflate(56.0, 18.0, 56.0),
                candidate -> candidate.isAlive()
                        && !candidate.isBaby()
                        && candidate.packId.equals(packId));
        // The search box is centred on the target, so this raptor can be outside it; adding it
        // back keeps indexOf non-negative and counts it in centroid and quorum sizes.
        if (!output.contains(this)) {
            output.add(this);
        }
        // Sort by UUID string so every member sees the pack in the same order, which keeps
        // index-based slot fallbacks and any per-member iteration consistent across the pack.
        output.sort(Comparator.comparing(candidate -> candidate.getUUID().toString()));
        return output;
    }

    private void cleanAssignFormationSlots(LivingEntity target,
                                           List<VelociraptorEntity> members) {
        // floorMod keeps a negative hashCode in 0..1. The choice depends only on packId, so all
        // members circle the same way.
        boolean globalLeft = Math.floorMod(packId.hashCode(), 2) == 0;
        for (VelociraptorEntity member : members) {
            int slot = cleanAssignedFormationSlot(target, members, member);
            // A negative slot leaves the previously synced slot unchanged, but role and direction
            // are still written.
            if (slot >= 0 && member.entityData.get(ORBIT_SLOT) != slot) {
                member.entityData.set(ORBIT_SLOT, slot);
            }
            VelociraptorCombatRole role = VelociraptorCombatRole.fromSlot(
                    slot,
                    members.size());
            if (member.entityData.get(COMBAT_ROLE) != role.id()) {
                member.entityData.set(COMBAT_ROLE, role.id());
            }
            member.entityData.set(CIRCLE_LEFT, globalLeft);
            member.orbitTargetEntityId = target.getId();
        }
    }

    private int cleanAssignedFormationSlot(LivingEntity target,
                                           List<VelociraptorEntity> members,
                                           VelociraptorEntity member) {
        if (level() instanceof ServerLevel server) {
            return VelociraptorPackCoordinator.formationSlot(
                    server,
                    packId,
                    target,
                    members,
                    member.getUUID(),
                    server.getGameTime());
        }
        // Without a server level, fall back to the position in the sorted list; Math.max turns a
        // missing member into slot 0.
        return Math.max(0, members.indexOf(member));
    }

    private boolean cleanOwnsLargeLatchPlan(LivingEntity target) {
        // Owning a plan needs the pack token, the same target id, and a latch slot in 0..5.
        return target != null
                && isLargeLatchTarget(target)
                && ownsAttackToken()
                && pounceSetupTargetEntityId == target.getId()
                && pendingLatchSlot >= 0
                && pendingLatchSlot < 6;
    }

    private boolean cleanAcquireLargeLatchPlan(ServerLevel level, LivingEntity target) {
        if (!VelociraptorPackCoordinator.requestAttackToken(
                level,
                packId,
                getUUID(),
                level.getGameTime(),
                80)) {
            return false;
        }
        int slot = cleanCandidateLatchSlot(target);
        // Hand the token back when no slot is usable, so the pack is not blocked by a token with
        // no plan behind it.
        if (slot < 0 || !isLatchSlotAvailableForThis(target, slot)) {
            releaseAttackToken(level, 18);
            return false;
        }
        // Start each plan with fresh counters; a stale plan tick count would trigger the 180-tick
        // abort early.
        pendingLatchSlot = slot;
        pounceSetupTargetEntityId = target.getId();
        pounceSetupTicks = 0;
        largeLatchPlanTicks = 0;
        largeLatchRepositionAttempts = 0;
        largeLatchStanceLocked = false;
        lastLatchContactRejection = "not airborne";
        lastPounceDecision = "reserved large latch plan slot " + slot;
        return true;
    }

    /**
     * Clears every piece of large-latch plan state so the next plan starts from zero, then gives
     * up the pack attack token. The cooldown is only ever raised here: a longer cooldown already
     * running is kept.
     */
    private void cleanCancelLargeLatchPlan(ServerLevel level, String reason, int cooldownTicks) {
        this.pendingLatchSlot = -1;
        this.pounceSetupTargetEntityId = -1;
        this.pounceSetupTicks = 0;
        this.largeLatchPlanTicks = 0;
        this.largeLatchRepositionAttempts = 0;
        this.largeLatchStanceLocked = false;
        releaseAttackToken(level, cooldownTicks);
        this.pounceCooldown = Math.max(this.pounceCooldown, cooldownTicks);
        this.lastPounceDecision = reason;
    }

    /**
     * Drives the raptor owning the large-target latch plan to its reserved launch stance and
     * counts down the setup before the pounce windup.
     */
    private void cleanAdvanceLargeLatchPlan(ServerLevel level, LivingEntity target, List<VelociraptorEntity> packMembers) {
        // Ownership is checked first, so a raptor that has lost the plan cancels before it
        // requests the attack token again.
        if (!cleanOwnsLargeLatchPlan(target)) {
            cleanCancelLargeLatchPlan(level, "large latch plan ownership lost", 28);
            return;
        }
        // The token request is repeated on every tick the plan runs, for as long as this raptor
        // keeps ownership.
        VelociraptorPackCoordinator.requestAttackToken(level, this.packId, getUUID(), level.getGameTime(), 80);
        this.largeLatchPlanTicks++;
        // The plan gives up after 180 ticks, which is 9 seconds at 20 ticks per second.
        if (this.largeLatchPlanTicks > LARGE_LATCH_PLAN_MAX_TICKS) {
            cleanFailPounce(level, "large latch setup timeout", 52);
            return;
        }

        if (!isLatchSlotAvailableForThis(target, this.pendingLatchSlot)) {
            cleanFailPounce(level, "reserved latch slot became occupied", 42);
            return;
        }

        // Move to a launch standoff, not to the latch anchor itself.
        Vec3 launchStance = cleanLargeLatchLaunchPoint(target, this.pendingLatchSlot);
        this.resetFormationDestination = launchStance;
        double launchRadialError = Math.sqrt(horizontalDistanceSqr(position(), launchStance));

        // A locked stance is kept under the looser hold test so small target motion does not break it.
        boolean launchStanceGood = this.largeLatchStanceLocked
                ? cleanLargeLaunchHoldValid(target, this.pendingLatchSlot)
                : cleanLargeLaunchStanceValid(target, this.pendingLatchSlot);
        if (!launchStanceGood) {
            this.largeLatchStanceLocked = false;
            this.pounceSetupTicks = 0;

            // Far from the launch stance, travel around the ring first instead of crossing the target;
            // near it, head straight for the stance.
            Vec3 movementGoal = launchRadialError > 5.5
                    ? cleanFormationTravelPoint(level, target, launchStance, packMembers.size())
                    : launchStance;

            boolean pathAccepted = cleanMoveTo(movementGoal, 1.12, 4, 0.65);
            // Fallback when the path is refused or navigation has failed 3 or more times. The
            // raptor is pushed straight at the goal while on the ground, and vertical speed is
            // left alone.
            if ((!pathAccepted || this.actionNavigationFailures >= 3) && onGround()) {
                Vec3 correction = horizontalOffset(movementGoal, position());
                // 0.04 is 0.2 blocks squared. Within that distance no push is applied, and
                // normalize is never called on a near-zero vector.
                if (correction.lengthSqr() > 0.04) {
                    Vec3 motion = getDeltaMovement();
                    Vec3 step = correction.normalize().scale(0.18);
                    setDeltaMovement(step.x, motion.y, step.z);
                }
            }
            cleanFacePoint(cleanPounceAimPoint(target, this.pendingLatchSlot, 1.0), 9.0F);
            // Rounds the error to one decimal for the decision text, e.g. 3.46 becomes 3.5.
            this.lastPounceDecision = "moving to latch launch stance slot " + this.pendingLatchSlot + " error=" + Math.round(launchRadialError * 10.0) / 10.0;
            return;
        }

        // From now on the stance is judged with the looser hold test, until a failing check clears
        // the lock in the !launchStanceGood branch above.
        this.largeLatchStanceLocked = true;
        getNavigation().stop();
        // Brake once in position without stopping completely.
        Vec3 motion = getDeltaMovement();
        // Keeps 22% of horizontal speed per tick, so speed decays towards zero over a few ticks.
        setDeltaMovement(motion.x * 0.22, motion.y, motion.z * 0.22);
        Vec3 aimPoint = cleanPounceAimPoint(target, this.pendingLatchSlot, 1.0);
        cleanFacePoint(aimPoint, 15.0F);
        float yawError = Math.abs(cleanAngleToPointDegrees(aimPoint));
        // While yaw is off by more than 34 degrees, or horizontal speed is above about 0.19 blocks
        // per tick, setup progress drops by one per tick and does not reset. A brief wobble
        // therefore costs little, while losing the stance entirely resets it in the
        // !launchStanceGood branch above.
        if (yawError > LARGE_LATCH_ALIGNMENT_ANGLE || getDeltaMovement().horizontalDistanceSqr() > 0.035) {
            this.pounceSetupTicks = Math.max(0, this.pounceSetupTicks - 1);
            this.lastPounceDecision = "aligning at reserved launch stance angle=" + Math.round(yawError);
            return;
        }

        // Capped at 7; the windup starts on the tick the count reaches 7.
        this.pounceSetupTicks = Math.min(POUNCE_SETUP_TICKS, this.pounceSetupTicks + 1);
        this.lastPounceDecision = "large latch setup " + this.pounceSetupTicks + "/7 slot " + this.pendingLatchSlot;
        if (this.pounceSetupTicks >= POUNCE_SETUP_TICKS) {
            cleanBeginPounceWindup(target);
        }
    }

    /** Whether this raptor stands at a usable launch stance for the given latch slot. */
    private boolean cleanLargeLaunchStanceValid(
            LivingEntity target,
            int slot
    ) {
        // Slots run from 0 to 5; any other index fails before the slot lookup.
        if (!isLargeLatchTarget(target)
                || slot < 0
                || slot >= 6
                || !isLatchSlotAvailableForThis(target, slot)
                || !hasLineOfSight(target)
                || !onGround()) {
            return false;
        }
        Vec3 targetPosition = target.position();
        double standoff = Math.sqrt(horizontalDistanceSqr(position(), targetPosition));
        // The raptor must stand at least 1.35 blocks beyond the target's hard exclusion radius.
        if (standoff < hardExclusionRadius(target) + LARGE_LAUNCH_MIN_CLEARANCE) {
            return false;
        }
        Vec3 idealPoint = cleanLargeLatchLaunchPoint(target, slot);
        // The raptor must also be within 4.25 blocks of the ideal launch point for this slot.
        if (Math.sqrt(horizontalDistanceSqr(position(), idealPoint)) > LARGE_LAUNCH_POINT_TOLERANCE) {
            return false;
        }
        return latchApproachMatchesSlot(target, slot) && cleanPounceGeometryValid(target, slot, false);
    }

    /**
     * Same gates as the stance test, but neither the distance to the ideal launch point nor the
     * slot approach match is checked.
     */
    private boolean cleanLargeLaunchHoldValid(
            LivingEntity target,
            int slot
    ) {
        if (!isLargeLatchTarget(target)
                || slot < 0
                || slot >= 6
                || !isLatchSlotAvailableForThis(target, slot)
                || !hasLineOfSight(target)
                || !onGround()) {
            return false;
        }
        if (Math.sqrt(horizontalDistanceSqr(position(), target.position())) < hardExclusionRadius(target) + LARGE_LAUNCH_MIN_CLEARANCE) {
            return false;
        }
        // The held stance is judged relative to the live target, without the distance check to the
        // ideal launch point.
        return cleanPounceGeometryValid(target, slot, false);
    }

    private Vec3 cleanFormationPoint(
            LivingEntity target,
            List<VelociraptorEntity> packMembers,
            VelociraptorEntity self
    ) {
        // Size is at least 1 so the slot division below never divides by zero. A negative
        // slot from the assignment is treated as slot 0.
        int size = Math.max(1, packMembers.size());
        int assignedSlot = Math.max(0, cleanAssignedFormationSlot(target, packMembers, self));
        // Off the server there is no pack state, so the ground point at the target itself is
        // returned.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return self.groundPointPrecise(target.position(), target.getY());
        }

        double direction = VelociraptorPackCoordinator.circleDirection(serverLevel, this.packId);
        boolean largeTarget = isLargeLatchTarget(target);

        // Large targets keep the ring still; other prey get a slow orbit unless the pack is busy.
        double baseAngle = VelociraptorPackCoordinator.circlePhase(
                serverLevel,
                this.packId,
                target,
                largeTarget ? 0.0 : CIRCLE_PHASE_SPEED,
                !largeTarget && cleanPackOrbitMayAdvance(packMembers, target),
                serverLevel.getGameTime()
        );
        double angle;
        if (largeTarget) {
            // Lay out the slots relative to the target's ring heading.
            double targetHeading = VelociraptorPackCoordinator.largeTargetRingHeading(serverLevel, this.packId, target, serverLevel.getGameTime());
            angle = targetHeading + cleanLargeTargetAngle(target, assignedSlot, size, serverLevel);
        } else {
            angle = baseAngle + direction * (Math.PI * 2.0 * assignedSlot / size);
        }
        // Large targets get four radius offsets from the two parity bits: slots 0, 1, 2, 3 give
        // -0.88, +0.56, -0.56, +0.88. Other prey cycle through -0.26, 0 and +0.26 by slot modulo
        // 3.
        double radialJitter = largeTarget ? (assignedSlot & 1) == 0 ? -0.72 : 0.72 : ((assignedSlot % 3) - 1) * 0.26;
        radialJitter += largeTarget ? (assignedSlot / 2 & 1) == 0 ? -0.16 : 0.16 : 0.0;
        double radius = cleanFormationRadius(target, size) + radialJitter;
        Vec3 centre = VelociraptorPackCoordinator.circleCentre(serverLevel, this.packId, target, serverLevel.getGameTime());
        Vec3 proposed = centre.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
        return self.groundPointPrecise(proposed, target.getY());
    }

    /**
     * Angle of a pack slot around a large target: slots are spread evenly over the ring outside the
     * frontal exclusion arc, mirrored by the pack's circling direction.
     */
    private double cleanLargeTargetAngle(
            LivingEntity target,
            int assignedSlot,
            int size,
            ServerLevel level
    ) {
        int safeSize = Math.max(1, size);
        // A lone raptor is placed at pi, opposite the ring heading.
        if (safeSize == 1) {
            return Math.PI;
        }
        double frontalExclusion = cleanLargeTargetFrontalExclusion(target);
        double span = Math.PI * 2.0 - frontalExclusion * 2.0;
        // Slots are spread evenly from the exclusion edge to the far edge. For example, 3 slots
        // with a 62 degree exclusion land at 62, 180 and 298 degrees. Clamping the slot keeps
        // progress within 0 to 1.
        double progress = Mth.clamp(assignedSlot, 0, safeSize - 1) / (double) (safeSize - 1);
        double magnitude = frontalExclusion + span * progress;
        return VelociraptorPackCoordinator.circleDirection(level, this.packId) > 0.0 ? magnitude : -magnitude;
    }

    private double cleanLargeTargetFrontalExclusion(LivingEntity target) {
        if (target instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby()) {
            return Math.toRadians(64.0);
        }
        return Math.toRadians(62.0);
    }

    private boolean cleanPackOrbitMayAdvance(List<VelociraptorEntity> packMembers, LivingEntity target) {
        // The orbit stays still while a pin is held or any member is setting up, pouncing or attached.
        if (target instanceof Player player && packHasPlayerPin(player)) {
            return false;
        }
        if (!(target instanceof Player) && packHasWeakPreyPin(target)) {
            return false;
        }
        for (VelociraptorEntity member : packMembers) {
            VelociraptorBehaviorState state = member.getBehaviorState();
            if (member.pounceSetupTicks > 0
                    || state == VelociraptorBehaviorState.POUNCE_WINDUP
                    || state == VelociraptorBehaviorState.POUNCE_AIR
                    || state.isAttachedState()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the assigned point unchanged when the straight line to it stays outside the
     * exclusion radius. Otherwise it returns a waypoint one bounded arc along the ring.
     */
    private Vec3 cleanFormationTravelPoint(
            ServerLevel level,
            LivingEntity target,
            Vec3 assignedPoint,
            int packSize
    ) {
        Vec3 centre = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
        double exclusionRadius = hardExclusionRadius(target) + 1.15;
        if (!segmentCrossesRadius(position(), assignedPoint, centre, exclusionRadius)) {
            return assignedPoint;
        }

        Vec3 selfOffset = horizontalOffset(position(), centre);
        // If this raptor sits on the centre, its angle is taken from the assigned point instead,
        // and failing that from the target's facing.
        if (selfOffset.lengthSqr() < 0.01) {
            selfOffset = horizontalOffset(assignedPoint, centre);
        }
        if (selfOffset.lengthSqr() < 0.01) {
            selfOffset = horizontalBodyForward(target);
        }
        double selfAngle = Math.atan2(selfOffset.z, selfOffset.x);
        Vec3 assignedOffset = horizontalOffset(assignedPoint, centre);
        double assignedAngle = assignedOffset.lengthSqr() < 0.01
                ? selfAngle
                : Math.atan2(assignedOffset.z, assignedOffset.x);

        // Large targets are rounded the shorter way; other prey follow the pack's circling direction.
        double travelDirection = VelociraptorPackCoordinator.circleDirection(level, this.packId);
        double angularGap;
        if (isLargeLatchTarget(target)) {
            double orderedGap = normaliseAngle(assignedAngle - selfAngle);
            // For gaps under 0.015 radians the pack direction is kept, since signum would
            // otherwise give 0 and stall the orbit.
            travelDirection = Math.abs(orderedGap) < 0.015 ? travelDirection : Math.signum(orderedGap);
            angularGap = Math.abs(orderedGap);
        } else {
            angularGap = directedAngularDistance(selfAngle, assignedAngle, travelDirection);
        }

        // Advance by a bounded arc per step so the path stays outside the exclusion radius.
        double waypointAngle = Math.min(angularGap, 0.48 + this.orbitRecoveryAttempts * 0.06);
        // The waypoint radius stays between 1.35 blocks outside the exclusion radius and 2.8
        // blocks beyond the formation radius.
        double radius = Mth.clamp(Math.sqrt(selfOffset.lengthSqr()), exclusionRadius + 1.35, cleanFormationRadius(target, packSize) + 2.8);
        double targetAngle = selfAngle + travelDirection * waypointAngle;
        Vec3 waypoint = centre.add(Math.cos(targetAngle) * radius, 0.0, Math.sin(targetAngle) * radius);
        return groundPointPrecise(waypoint, target.getY());
    }

    private Vec3 cleanSeparationOffset(LivingEntity target, List<VelociraptorEntity> packMembers) {
        Vec3 separation = Vec3.ZERO;
        if (packMembers.size() <= 1) {
            return separation;
        }

        Vec3 targetPosition = target.position();
        if (level() instanceof ServerLevel level) {
            // Use axes centred on the pack's circle centre.
            targetPosition = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
        }
        Vec3 centreDelta = horizontalOffset(position(), targetPosition);
        if (centreDelta.lengthSqr() < 0.01) {
            centreDelta = horizontalBodyForward(target);
        }
        Vec3 radialAxis = centreDelta.normalize();
        Vec3 tangentAxis = new Vec3(-radialAxis.z, 0.0, radialAxis.x);

        // Compare positions predicted three ticks ahead.
        Vec3 predictedPosition = position().add(getDeltaMovement().scale(3.0));
        double minimumSpacing = cleanMinimumFormationSpacing(target, packMembers);
        for (VelociraptorEntity other : packMembers) {
            if (other == this || !other.isAlive()) {
                continue;
            }
            Vec3 otherDelta = horizontalOffset(predictedPosition, other.position().add(other.getDeltaMovement().scale(3.0)));
            double distanceSquared = otherDelta.lengthSqr();
            if (distanceSquared < 0.0001) {
                // Overlapping members pick a side from both UUIDs so they split apart.
                int relationSign = ((getUUID().hashCode() ^ other.getUUID().hashCode()) & 1) == 0 ? 1 : -1;
                otherDelta = tangentAxis.scale(relationSign);
                // Overlapping members are treated as exactly 1 block apart along the chosen
                // tangent.
                distanceSquared = 1.0;
            }
            if (distanceSquared > minimumSpacing * minimumSpacing) {
                continue;
            }
            double distance = Math.sqrt(distanceSquared);
            Vec3 away = otherDelta.scale(1.0 / distance);
            double tangential = away.dot(tangentAxis);
            // Mostly tangential push, with a damped radial part.
            double radial = away.dot(radialAxis) * 0.32;
            Vec3 desiredSteer = tangentAxis.scale(tangential).add(radialAxis.scale(radial));
            // The push is weighted by the squared overlap fraction, e.g. a member at half the
            // spacing contributes 0.25.
            double overlap = (minimumSpacing - distance) / minimumSpacing;
            separation = separation.add(desiredSteer.scale(overlap * overlap));
        }
        // The summed push is limited to unit length.
        if (separation.lengthSqr() > 1.0) {
            separation = separation.normalize();
        }

        // Smooth the steering over ticks to avoid jitter.
        this.resetSeparationSteering = this.resetSeparationSteering.scale(0.62).add(separation.scale(0.38));
        if (this.resetSeparationSteering.lengthSqr() < 0.0025) {
            this.resetSeparationSteering = Vec3.ZERO;
        }
        return this.resetSeparationSteering;
    }

    private Vec3 cleanCircleBunchRecoveryPoint(
            ServerLevel level,
            LivingEntity target,
            List<VelociraptorEntity> packMembers,
            Vec3 assignedPoint
    ) {
        VelociraptorEntity nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (VelociraptorEntity other : packMembers) {
            if (other == this || !other.isAlive()) {
                continue;
            }
            double candidateDistance = horizontalDistanceSqr(position(), other.position());
            if (candidateDistance < nearestDistance) {
                nearestDistance = candidateDistance;
                nearest = other;
            }
        }

        Vec3 centre = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
        Vec3 centreOffset = horizontalOffset(position(), centre);
        if (centreOffset.lengthSqr() < 0.01) {
            centreOffset = horizontalOffset(assignedPoint, centre);
        }
        if (centreOffset.lengthSqr() < 0.01) {
            centreOffset = horizontalBodyForward(target).scale(-1.0);
        }
        Vec3 radialAxis = centreOffset.normalize();
        Vec3 assignedOffset = horizontalOffset(assignedPoint, centre);
        double currentAngle = Math.atan2(radialAxis.z, radialAxis.x);
        double preferredAngle = assignedOffset.lengthSqr() < 0.01 ? currentAngle : Math.atan2(assignedOffset.z, assignedOffset.x);
        double angularGap = normaliseAngle(preferredAngle - currentAngle);
        // For gaps under 0.04 radians the side is picked from the UUID hash parity. floorMod keeps
        // negative hashes at 0 or 1.
        double direction = Math.abs(angularGap) > 0.04
                ? Math.signum(angularGap)
                : Math.floorMod(getUUID().hashCode(), 2) == 0 ? 1.0 : -1.0;
        Vec3 sideAxis = new Vec3(-radialAxis.z, 0.0, radialAxis.x).scale(direction);

        // Also bias away from the nearest neighbour, so opposed corrections break the face-off rather than
        // cancelling out.
        Vec3 neighbourAxis = Vec3.ZERO;
        if (nearest != null) {
            neighbourAxis = horizontalOffset(position(), nearest.position());
            if (neighbourAxis.lengthSqr() > 0.01) {
                neighbourAxis = neighbourAxis.normalize();
            }
        }
        // The recovery point is 3.2 blocks sideways, 1.15 blocks outward and 1.35 blocks away from
        // the nearest neighbour.
        Vec3 recoveryPoint = position()
                .add(sideAxis.scale(3.2))
                .add(radialAxis.scale(1.15))
                .add(neighbourAxis.scale(1.35));
        return groundPointPrecise(recoveryPoint, target.getY());
    }

    /**
     * Returns Double.MAX_VALUE when there is no other living member.
     */
    private double cleanNearestPackMemberDistance(List<VelociraptorEntity> packMembers) {
        double nearest = Double.MAX_VALUE;
        for (VelociraptorEntity other : packMembers) {
            if (other != this && other.isAlive()) {
                nearest = Math.min(nearest, Math.sqrt(horizontalDistanceSqr(position(), other.position())));
            }
        }
        return nearest;
    }

    private double cleanFormationRadius(LivingEntity target, int size) {
        int safeSize = Math.max(1, size);
        double baseRadius = preferredOrbitRadius(target);
        if (safeSize <= 1) {
            return baseRadius;
        }

        // Radius at which neighbouring slots sit about 4.9 blocks apart, never below the preferred
        // orbit and at most 8 beyond it.
        double angularStep;
        if (isLargeLatchTarget(target)) {
            double frontalExclusion = cleanLargeTargetFrontalExclusion(target);
            angularStep = (Math.PI * 2.0 - frontalExclusion * 2.0) / Math.max(1, safeSize - 1);
        } else {
            angularStep = Math.PI * 2.0 / safeSize;
        }
        // The sine and chord floors keep very large packs from producing huge radii. For example,
        // 8 raptors around small prey give a step of pi/4, a chord of about 0.765, and a required
        // radius of about 6.4.
        double chord = 2.0 * Math.sin(Math.max(0.04, angularStep * 0.5));
        double requiredRadius = CIRCLE_DESIRED_BODY_SPACING / Math.max(0.08, chord);
        return Math.max(baseRadius, Math.min(baseRadius + 8.0, requiredRadius));
    }

    private double cleanMinimumFormationSpacing(LivingEntity target, List<VelociraptorEntity> packMembers) {
        int size = Math.max(1, packMembers.size());
        double radius = cleanFormationRadius(target, size);
        double angularStep;
        if (isLargeLatchTarget(target) && size > 1) {
            double frontalExclusion = cleanLargeTargetFrontalExclusion(target);
            angularStep = (Math.PI * 2.0 - frontalExclusion * 2.0) / (size - 1);
        } else {
            angularStep = Math.PI * 2.0 / size;
        }
        double chord = 2.0 * radius * Math.sin(angularStep * 0.5);
        // 82% of the slot chord, kept between max(4.9, 3.25 + 0.85 x body width) and 6.2.
        return Mth.clamp(chord * 0.82, Math.max(4.9, 3.25 + getBbWidth() * 0.85), 6.2);
    }

    private boolean cleanIsAtFormationSlot(
            LivingEntity target,
            List<VelociraptorEntity> packMembers,
            VelociraptorEntity self
    ) {
        Vec3 slot = cleanFormationPoint(target, packMembers, self);
        double horizontalDistance = Math.sqrt(horizontalDistanceSqr(self.position(), slot));

        Vec3 selfOffset = Vec3.ZERO;
        Vec3 slotOffset = Vec3.ZERO;
        if (level() instanceof ServerLevel level) {
            Vec3 targetCentre = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
            selfOffset = horizontalOffset(self.position(), targetCentre);
            slotOffset = horizontalOffset(slot, targetCentre);
        }
        if (self == this) {
            this.resetCircleRadialError = horizontalDistance;
            // When either offset is degenerate, the angular error is reported as the maximum, pi.
            this.resetCircleAngularError = selfOffset.lengthSqr() < 0.01 || slotOffset.lengthSqr() < 0.01
                    ? Math.PI
                    : Math.abs(normaliseAngle(Math.atan2(slotOffset.z, slotOffset.x) - Math.atan2(selfOffset.z, selfOffset.x)));
        }

        if (isLargeLatchTarget(target)) {
            double radialDistance = Math.sqrt(selfOffset.lengthSqr());
            double expectedRadius = cleanFormationRadius(target, packMembers.size());
            double minimumRadius = hardExclusionRadius(target) + 2.1;
            // Large prey get a loose ring: only the distance from the ring centre is checked, with a
            // wide tolerance around the formation radius.
            double radiusTolerance = target instanceof BrachiosaurusEntity ? 5.2 : 4.3;
            if (radialDistance < minimumRadius || Math.abs(radialDistance - expectedRadius) > radiusTolerance) {
                return false;
            }

            // Stay out of the cone in front of the target's body.
            Vec3 bodyForward = horizontalBodyForward(target);
            if (selfOffset.lengthSqr() < 0.01
                    || bodyForward.dot(selfOffset.normalize()) > (target instanceof BrachiosaurusEntity ? 0.28 : 0.40)) {
                return false;
            }
        } else if (horizontalDistance > CIRCLE_SLOT_TOLERANCE) {
            return false;
        }

        // Personal-space guard against the other pack members.
        double comfortableSpacing = isLargeLatchTarget(target) ? 0.72 : 0.72;
        double minimumSpacing = cleanMinimumFormationSpacing(target, packMembers) * comfortableSpacing;
        for (VelociraptorEntity other : packMembers) {
            // This check uses full 3D distance, unlike the horizontal checks above.
            if (other != self && self.distanceToSqr(other) < minimumSpacing * minimumSpacing) {
                return false;
            }
        }
        return true;
    }

    private boolean cleanIsSafeLargePressurePosition(
            LivingEntity target,
            List<VelociraptorEntity> packMembers,
            VelociraptorEntity actor
    ) {
        if (!isLargeLatchTarget(target) || !actor.isAlive() || actor.isBaby()) {
            return false;
        }
        Vec3 preyCentre = target.position();
        if (level() instanceof ServerLevel level) {
            preyCentre = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
        }
        Vec3 preyOffset = horizontalOffset(actor.position(), preyCentre);
        double radius = Math.sqrt(preyOffset.lengthSqr());
        double minimumRadius = hardExclusionRadius(target) + 1.55;
        double maximumRadius = cleanFormationRadius(target, packMembers.size()) + 6.0;
        if (radius < minimumRadius || radius > maximumRadius || preyOffset.lengthSqr() < 0.01) {
            return false;
        }
        // A dot product above 0.52 puts the actor within about 59 degrees of the target's forward
        // direction.
        if (horizontalBodyForward(target).dot(preyOffset.normalize()) > 0.52) {
            return false;
        }
        for (VelociraptorEntity other : packMembers) {
            if (other != actor
                    && other.isAlive()
                    && horizontalDistanceSqr(actor.position(), other.position()) < 5.522500000000001) {
                // Too close to another living pack member.
                return false;
            }
        }
        return actor.hasLineOfSight(target);
    }

    private int cleanSafeLargePressureMemberCount(LivingEntity target, List<VelociraptorEntity> packMembers) {
        int count = 0;
        for (VelociraptorEntity member : packMembers) {
            if (cleanIsSafeLargePressurePosition(target, packMembers, member)) {
                count++;
            }
        }
        return count;
    }

    private Vec3 cleanLargeLatchLaunchPoint(LivingEntity target, int slot) {
        // The anchor is taken at the target's current position and yaw, so the launch point moves
        // and turns with the target.
        Vec3 anchor = getLargePhysicalLatchAnchorAt(target, slot, target.position(), target.getYRot());
        Vec3 outward = horizontalOffset(anchor, target.position());
        if (outward.lengthSqr() < 0.01) {
            outward = horizontalBodyForward(target).scale(-1.0);
        }
        Vec3 direction = outward.normalize();
        // Launch from well outside the latch anchor, along the outward direction from the target.
        double launchDistance = Math.max(target instanceof BrachiosaurusEntity ? BRACHIOSAURUS_LATCH_LAUNCH_RADIUS : TYRANNOSAURUS_LATCH_LAUNCH_RADIUS, hardExclusionRadius(target) + 2.4);
        return groundPointPrecise(target.position().add(direction.scale(launchDistance)), target.getY());
    }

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
            float minimumStamina = largeTarget ? STAMINA_MIN_LATCH : STAMINA_MIN_POUNCE;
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
        return entity instanceof TyrannosaurusEntity ? 3 : MAX_LATCHERS;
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
        double launchOriginY = getY() + getBbHeight() * 0.52D;
        double maximumVerticalGap = entity instanceof BrachiosaurusEntity
                ? 10.5D
                : largeTarget ? 8.0D : 2.8D;
        if (Math.abs(aimPoint.y - launchOriginY) > maximumVerticalGap) {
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
            speed *= POUNCE_HORIZONTAL_DRAG;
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
            velocity = (velocity - POUNCE_GRAVITY) * POUNCE_VERTICAL_DRAG;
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

        double launchOriginY = getY() + getBbHeight() * 0.52D;
        double acquisitionHeight = entity instanceof BrachiosaurusEntity
                ? 11.80D
                : largeTarget
                ? 9.00D
                : 3.20D;
        if (Math.abs(aimPoint.y - launchOriginY) > acquisitionHeight) {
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
                POUNCE_WINDUP_TICKS,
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
                || largeLatchRepositionAttempts >= LARGE_LATCH_MAX_REPOSITION_ATTEMPTS) {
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
        if (behaviorTicks >= POUNCE_WINDUP_TICKS) {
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
        Vec3 launchOffset = launchAimPoint.subtract(position());
        Vec3 horizontal = new Vec3(launchOffset.x, 0.0D, launchOffset.z);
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
                launchOffset.y,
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
                Math.min(POUNCE_AIR_TICKS, flightTicks + 7),
                "drag-corrected bounded pounce launch"
        );
    }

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
        if (behaviorTicks >= POUNCE_CONTACT_START_TICK && behaviorTicks <= POUNCE_CONTACT_END_TICK) {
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
            } else if (!isImmediatePinTarget(target) && !(target instanceof Player && canPhysicallyPinTarget(target))
                    && hasSweptPounceContact(target)) {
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
        final double leadTicks = largeTarget ? 0.75D : 1.25D;
        final Vec3 aim = cleanPounceAimPoint(target, pendingLatchSlot, leadTicks);
        final Vec3 origin = getBoundingBox().getCenter();
        final Vec3 toAimToward = aim.subtract(origin);
        final Vec3 horizontalToTarget = new Vec3(toAimToward.x, 0.0D, toAimToward.z);
        final double distance = toAimToward.length();
        if (horizontalToTarget.lengthSqr() < 0.01D) return;

        // Homing works within 10 blocks during the first 20 ticks. The balance window allows small
        // corrections in the first 4 ticks, or 7 for large targets, whatever the distance.
        final boolean inHomingWindow = distance <= POUNCE_HOMING_RANGE && behaviorTicks <= POUNCE_HOMING_MAX_TICKS;
        final boolean emergencyBalanceWindow = behaviorTicks <= POUNCE_AIR_CONTROL_TICKS
            || (largeTarget && behaviorTicks <= LARGE_POUNCE_AIR_CONTROL_TICKS);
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
            maximumTurnDegrees = largeTarget ? LARGE_POUNCE_HOMING_MAX_TURN_DEGREES : POUNCE_HOMING_MAX_TURN_DEGREES;
        } else {
            maximumTurnDegrees = largeTarget ? 4.0D : 5.5D;
        }
        // Homing turns harder the closer the aim point is.
        final double turnLimitDegrees = inHomingWindow
            ? maximumTurnDegrees * (1.0D + (10.0D - distance) / 10.0D * 0.35D)
            : maximumTurnDegrees;
        final double turnDegrees = Mth.clamp(
            errorDegrees,
            -turnLimitDegrees,
            turnLimitDegrees
        );
        final double newAngle = currentAngle + Math.toRadians(turnDegrees);
        double horizontalSpeed = Math.sqrt(horizontal.lengthSqr());
        // Far from the aim point, speed grows by 0.045 per tick (0.06 for large targets), capped
        // by the target-specific maximum.
        if (inHomingWindow && distance >= POUNCE_TERMINAL_GUIDANCE_DISTANCE) {
            final double speedGain = largeTarget ? LARGE_POUNCE_HOMING_ACCELERATION : POUNCE_HOMING_ACCELERATION;
            horizontalSpeed = Math.min(
                maximumPounceHorizontalSpeed(target),
                horizontalSpeed + speedGain
            );
        }

        // Close in, bleed off some speed when already heading fast at the aim point
        // so the pounce does not overshoot it.
        if (inHomingWindow && distance < POUNCE_TERMINAL_GUIDANCE_DISTANCE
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
        if (feedingCycleTicks > FEEDING_CYCLE_TICKS) {
            feedingCycleTicks = 1;
            advanceAnimationSequence();
        }
        if (feedingCycleTicks == FEEDING_BITE_TICK) {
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

    private void tickImmediatePinApproach(ServerLevel level, LivingEntity target) {
        if (getBehaviorState() != VelociraptorBehaviorState.CIRCLE) {
            enterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
        }
        List<VelociraptorEntity> members = activePackMembers(target);
        ensureOrbitSlots(target, members);
        // Once another member has pinned the prey, this raptor only holds the support ring and
        // never starts its own pounce.
        boolean followerPhase = packHasWeakPreyPin(target);
        if (followerPhase) {
            resetPounceSetup("another pack member secured prey");
            maintainWeakPreySupportRing(target);
            return;
        }
        // The clamps turn a missing slot into 0 and keep total at least 1, so the spacing below
        // never divides by zero. Headings are spread evenly: with 4 members, slot 1 sits 90
        // degrees from the prey's facing.
        int slot = Math.max(0, getOrbitSlot());
        int total = Math.max(1, members.size());
        double heading = Math.atan2(horizontalBodyForward(target).z, horizontalBodyForward(target).x)
                + Math.PI * 2.0D * slot / total;
        // Odd slots sit 0.45 further out (6.1 vs 6.55), so neighbours are not on the same circle.
        double radius = 6.1D + (slot % 2) * 0.45D;
        // Aims where the prey will be about two ticks ahead, not where it is now.
        Vec3 launchSlot = groundPoint(target.position().add(target.getDeltaMovement().scale(2.0D))
                .add(Math.cos(heading) * radius, 0.0D, Math.sin(heading) * radius), target.getY());
        double distSq = horizontalDistanceSqr(position(), launchSlot);
        faceTargetLimited(target, 7.0F);
        if (distSq > 1.65D * 1.65D) {
            moveToPaced(launchSlot, 1.18D, 7, 1.1D);
            resetPounceSetup("moving to prey launch slot");
            return;
        }
        getNavigation().stop();
        if (pounceCooldown <= 0 && hasLineOfSight(target) && isInPounceLane(target)
                && isPounceRangeValid(target, total) && canPounceWithCurrentCondition()) {
            pounceSetupTargetEntityId = target.getId();
            // Capped at 7, so the pounce waits for 7 qualifying ticks.
            pounceSetupTicks = Math.min(POUNCE_SETUP_TICKS, pounceSetupTicks + 1);
            lastPounceDecision = "prey setup " + pounceSetupTicks + "/7";
            // Short-circuit order matters: a token is requested only by the designated pouncer
            // after full setup, so other members never take it.
            if (pounceSetupTicks >= POUNCE_SETUP_TICKS && isDesignatedPouncer(level, target, members, 0)
                    && VelociraptorPackCoordinator.requestAttackToken(level, packId, getUUID(), level.getGameTime(), 54)) {
                pendingLatchSlot = -1;
                lastPounceDecision = "reserved prey pounce";
                enterState(VelociraptorBehaviorState.POUNCE_WINDUP, POUNCE_WINDUP_TICKS);
            }
        } else {
            resetPounceSetup("prey launch geometry unavailable");
            maintainWeakPreySupportRing(target);
        }
    }

    private void maintainWeakPreySupportRing(LivingEntity target) {
        List<VelociraptorEntity> members = activePackMembers(target);
        // Uses list order, not the orbit slot; a raptor absent from the list falls back to slot 0.
        int slot = Math.max(0, members.indexOf(this));
        int total = Math.max(1, members.size());
        double heading = Math.atan2(horizontalBodyForward(target).z, horizontalBodyForward(target).x)
                + Math.PI * 2.0D * slot / total;
        double radius = 5.8D + (slot % 2) * 0.65D;
        moveToPaced(groundPoint(target.position().add(Math.cos(heading) * radius, 0.0D,
                Math.sin(heading) * radius), target.getY()), 1.02D, 8, 1.25D);
        faceTargetLimited(target, 7.0F);
    }

    private void tickPlayerPinSupport(ServerLevel level, Player player) {
        VelociraptorBehaviorState state = getBehaviorState();
        // A raptor already winding up or airborne while the player is pinned backs off instead of
        // joining in.
        if (state == VelociraptorBehaviorState.POUNCE_WINDUP || state == VelociraptorBehaviorState.POUNCE_AIR) {
            abortCompetingPlayerPounce(level, player);
            return;
        }
        List<VelociraptorEntity> members = new ArrayList<>(activePackMembers(player));
        // Raptors attached to the player are left out, so only free members share the ring.
        members.removeIf(entity -> entity.isAttachedTo(player));
        int slot = Math.max(0, members.indexOf(this));
        int total = Math.max(1, members.size());
        // Same parity rule as the circle state, so all members of one pack rotate the same way.
        double direction = Math.floorMod(packId.hashCode(), 2) == 0 ? 1.0D : -1.0D;
        // The ring turns by 0.012 radians per game tick, about 524 ticks per full lap.
        double heading = level.getGameTime() * 0.012D * direction + Math.PI * 2.0D * slot / total;
        double radius = 8.7D + (slot % 2) * 0.65D;
        Vec3 support = groundPoint(player.position().add(Math.cos(heading) * radius, 0.0D,
                Math.sin(heading) * radius), player.getY());
        if (state != VelociraptorBehaviorState.CIRCLE) {
            enterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
        }
        moveToPaced(support, 0.96D, 8, 1.25D);
        faceTarget(player, 0.48F);
    }

    private void abortCompetingPlayerPounce(ServerLevel level, Player player) {
        releaseAttackToken(level, 18);
        pendingLatchSlot = -1;
        // Raises the cooldown to at least 30 but never shortens a longer one.
        pounceCooldown = Math.max(pounceCooldown, 30);
        Vec3 away = position().subtract(player.position());
        Vec3 flat = new Vec3(away.x, 0.0D, away.z);
        // When the raptor stands on the player's position there is no usable away direction, so it
        // hops opposite the player's facing.
        if (flat.lengthSqr() < 0.01D) {
            flat = horizontalBodyForward(player).scale(-1.0D);
        }
        getNavigation().stop();
        // Hop of 0.52 horizontally, with more lift (0.18) when already airborne than on the ground
        // (0.1).
        setDeltaMovement(flat.normalize().scale(0.52D).add(0.0D, onGround() ? 0.1D : 0.18D, 0.0D));
        // Marks the entity so the new velocity is sent to clients.
        hurtMarked = true;
        enterState(VelociraptorBehaviorState.RECOVER, 24);
    }

    private void cancelCompetingPlayerPounces(ServerLevel level, Player player) {
        // Only other live members of the same pack within 24 blocks that target this player are
        // aborted; this raptor is never.
        for (VelociraptorEntity other : level.getEntitiesOfClass(VelociraptorEntity.class,
                player.getBoundingBox().inflate(24.0D),
                entity -> entity != this && entity.isAlive() && entity.packId.equals(packId)
                        && entity.getTarget() == player)) {
            VelociraptorBehaviorState otherState = other.getBehaviorState();
            if (otherState == VelociraptorBehaviorState.POUNCE_WINDUP
                    || otherState == VelociraptorBehaviorState.POUNCE_AIR) {
                other.abortCompetingPlayerPounce(level, player);
            }
        }
    }

    /**
     * Ignores height, so slot distances hold on slopes.
     */
    private double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    private void tickPlayerStalk(ServerLevel level, Player player) {
        boolean seen = hasLineOfSight(player);
        if (seen) {
            playerLastSeenPosition = player.position();
            playerMemoryTicks = PLAYER_MEMORY_TICKS;
        }
        // The target is dropped only when it is unseen and the 160-tick memory has run out.
        if (!seen && playerMemoryTicks <= 0) {
            clearCurrentTarget(level);
            return;
        }
        samplePlayerEngagement(player);
        // Chase starts at 16 blocks, but chase returns to stalk only past 23 blocks after 28
        // ticks; the gap stops flip-flopping.
        if (distanceTo(player) <= PLAYER_STALK_DISTANCE || playerFleeing || isPlayerLookingAtRaptor(player)) {
            enterState(VelociraptorBehaviorState.CHASE_PLAYER, Integer.MAX_VALUE);
            tickPlayerChase(level, player);
            return;
        }
        // remembered tactic flags widen and deepen the stalking offset behind the player
        int directives = rememberedPlayerTactics(player);
        Vec3 focus = playerLastSeenPosition == null ? player.position() : playerLastSeenPosition;
        Vec3 forward = horizontalBodyForward(player);
        // The player's forward turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        int slot = Math.max(0, activePackMembers(player).indexOf(this));
        double lean = (slot & 1) == 0 ? -1.0D : 1.0D;
        // Example: slot 4 with directive bit 1 set gives 3.2 + 2.2 + 1.1 = 6.5 blocks to the side.
        double farSide = 3.2D + ((directives & 1) == 0 ? 0.0D : 2.2D) + (slot % 3) * 1.1D;
        // Example: slot 4 with bit 2 set gives 10 + 2.8 + 0 = 12.8 blocks behind.
        double depth = 10.0D + ((directives & 2) == 0 ? 0.0D : 2.8D) + (slot % 2) * 2.0D;
        Vec3 stalk = focus.subtract(forward.scale(depth)).add(side.scale(lean * farSide));
        Vec3 ground = groundPoint(stalk, player.getY());
        // Repaths when the cooldown has run out or the current path has finished.
        if (stalkRepathCooldown <= 0 || getNavigation().isDone()) {
            stalkRepathCooldown = 8;
            getNavigation().moveTo(ground.x, ground.y, ground.z, 0.82D);
        }
        faceTarget(player, 0.30F);
    }

    private void tickPlayerChase(ServerLevel level, Player player) {
        boolean seen = hasLineOfSight(player);
        if (seen) {
            playerLastSeenPosition = player.position();
            playerMemoryTicks = PLAYER_MEMORY_TICKS;
        }
        if (!seen && playerMemoryTicks <= 0) {
            clearCurrentTarget(level);
            return;
        }
        samplePlayerEngagement(player);
        double distance = distanceTo(player);
        if (seen && distance <= PLAYER_CIRCLE_ENTER_DISTANCE && !playerFleeing && playerCircleSettleTicks >= PLAYER_CIRCLE_SETTLE_TICKS) {
            enterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
            return;
        }
        if (distance > 23.0D && !playerFleeing && !isPlayerLookingAtRaptor(player) && behaviorTicks > 28) {
            enterState(VelociraptorBehaviorState.STALK_PLAYER, Integer.MAX_VALUE);
            return;
        }
        int directives = rememberedPlayerTactics(player);
        Vec3 source = seen ? player.position() : (playerLastSeenPosition == null ? player.position() : playerLastSeenPosition);
        double speed = Math.sqrt(player.getDeltaMovement().horizontalDistanceSqr());
        // Lead counts ticks of player velocity to aim ahead. When fleeing, speed 0.28 gives 9.24
        // ticks and anything above 0.375 caps at 10; otherwise 7 with bit 32 set, else 5.
        double lead = playerFleeing ? Mth.clamp(7.0D + speed * 8.0D, 7.0D, 10.0D)
                : (directives & 32) != 0 ? 7.0D : 5.0D;
        Vec3 predicted = source.add(player.getDeltaMovement().x * lead, 0.0D, player.getDeltaMovement().z * lead);
        if ((directives & 1) != 0) {
            Vec3 forward = horizontalBodyForward(player);
            // UUID parity sends different raptors to opposite flanks, 4 blocks out.
            predicted = predicted.add(new Vec3(-forward.z, 0.0D, forward.x)
                    .scale((getUUID().hashCode() & 1) == 0 ? 4.0D : -4.0D));
        }
        if ((directives & 8) != 0 && player.getY() - getY() > 3.0D) {
            enterState(VelociraptorBehaviorState.STALK_PLAYER, Integer.MAX_VALUE);
            return;
        }
        // Bit 4 wins over fleeing, keeping the slower 1.12 pace.
        double speedScale = (directives & 4) != 0 ? 1.12D : playerFleeing ? 1.42D : 1.30D;
        moveToPaced(groundPoint(predicted, player.getY()), speedScale, 6, 1.5D);
        faceTarget(player, 0.52F);
    }

    private void samplePlayerEngagement(Player player) {
        // A new target clears the counters so escape and settle state never carries over between
        // players.
        if (playerEngagementTargetId != player.getId()) {
            resetPlayerEngagementTracking();
            playerEngagementTargetId = player.getId();
        }
        // Samples at most once per tick; circle calls this and then chase, which calls it again.
        if (playerEngagementSampleTick == tickCount) {
            return;
        }
        playerEngagementSampleTick = tickCount;
        double distance = distanceTo(player);
        Vec3 velocity = new Vec3(player.getDeltaMovement().x, 0.0D, player.getDeltaMovement().z);
        Vec3 fromRaptor = player.position().subtract(position());
        fromRaptor = new Vec3(fromRaptor.x, 0.0D, fromRaptor.z);
        // Needs horizontal speed of at least about 0.173 per tick and a velocity component away
        // from the raptor above 0.06.
        boolean movingAway = velocity.lengthSqr() >= PLAYER_ESCAPE_SPEED_SQR && fromRaptor.lengthSqr() > 0.01D
                && velocity.dot(fromRaptor.normalize()) > 0.06D;
        boolean gapOpening = lastPlayerDistance >= 0.0D && distance - lastPlayerDistance > 0.08D;
        // && binds before ||: sprinting alone counts, otherwise moving away plus either an opening
        // gap or speed of at least about 0.2.
        boolean escaping = player.isSprinting() || movingAway && (gapOpening || velocity.lengthSqr() >= 0.0405D);
        if (escaping) {
            // Rises by 2 and decays by 1, so three escaping samples (0, 2, 4, 6) mark fleeing,
            // while recovery from the cap of 20 takes 16 calm samples.
            playerEscapeTicks = Math.min(20, playerEscapeTicks + 2);
            playerCircleSettleTicks = 0;
        } else {
            playerEscapeTicks = Math.max(0, playerEscapeTicks - 1);
            // Settling needs the player within 10.3 blocks and nearly still (speed under about
            // 0.128).
            if (distance <= 10.3D && velocity.lengthSqr() < 0.0165D) {
                playerCircleSettleTicks = Math.min(20, playerCircleSettleTicks + 1);
            } else {
                playerCircleSettleTicks = Math.max(0, playerCircleSettleTicks - 1);
            }
        }
        playerFleeing = playerEscapeTicks >= PLAYER_ESCAPE_CONFIRM_TICKS;
        lastPlayerDistance = distance;
    }

    private void resetPlayerEngagementTracking() {
        playerEngagementSampleTick = -1;
        playerEngagementTargetId = -1;
        lastPlayerDistance = -1.0D;
        playerEscapeTicks = 0;
        playerCircleSettleTicks = 0;
        playerFleeing = false;
    }

    private String engagementMode(@Nullable LivingEntity target) {
        if (target == null) {
            return "NONE";
        }
        VelociraptorBehaviorState state = getBehaviorState();
        if (target instanceof Player) {
            // Pin states are checked first, so a pinning raptor never reports chase.
            if (state == VelociraptorBehaviorState.PIN_CONTACT || state == VelociraptorBehaviorState.PIN_PLAYER) {
                return "PLAYER_PIN";
            }
            if (state == VelociraptorBehaviorState.CHASE_PLAYER || playerFleeing) {
                return "PLAYER_CHASE";
            }
            if (state == VelociraptorBehaviorState.STALK_PLAYER) {
                return "PLAYER_STALK";
            }
            return "PLAYER_CIRCLE";
        }
        if (isLargeLatchTarget(target)) {
            return state == VelociraptorBehaviorState.LATCH_CONTACT || state == VelociraptorBehaviorState.LATCH_LARGE
                    ? "LARGE_LATCH" : "LARGE_CIRCLE";
        }
        return state.isPinState() ? "PREY_PIN" : "PREY_HUNT";
    }

    private boolean isPlayerLookingAtRaptor(Player player) {
        if (!hasLineOfSight(player)) {
            return false;
        }
        Vec3 toRaptor = getEyePosition().subtract(player.getEyePosition());
        // Coincident eye positions count as being looked at.
        if (toRaptor.lengthSqr() < 0.001D) {
            return true;
        }
        // A dot above 0.72 means within roughly 44 degrees of the player's look direction.
        return player.getLookAngle().normalize().dot(toRaptor.normalize()) > 0.72D;
    }

    private void tickCircle(ServerLevel level, LivingEntity target) {
        if (target instanceof Player player) {
            samplePlayerEngagement(player);
            // The first 10 ticks in the circle cannot break it, which keeps a fresh circle from
            // bouncing straight back to chase.
            if (behaviorTicks > 10 && (distanceTo(player) > PLAYER_CIRCLE_EXIT_DISTANCE || playerFleeing)) {
                resetPounceSetup(playerFleeing ? "player fleeing: chase" : "player broke circle range");
                enterState(VelociraptorBehaviorState.CHASE_PLAYER, Integer.MAX_VALUE);
                tickPlayerChase(level, player);
                return;
            }
        }
        // Large targets beyond 31 blocks are closed on directly, aiming five ticks of their
        // movement ahead.
        if (isLargeLatchTarget(target) && distanceTo(target) > LARGE_TARGET_PURSUIT_DISTANCE) {
            resetPounceSetup("closing on large target");
            moveToPaced(groundPoint(target.position().add(target.getDeltaMovement().scale(5.0D)),
                    target.getY()), target instanceof BrachiosaurusEntity ? 1.26D : 1.34D, 7, 2.0D);
            faceTargetLimited(target, 8.0F);
            return;
        }
        if (distanceToSqr(target) > 52.0D * 52.0D) {
            resetPounceSetup("target outside formation range");
            moveToPaced(groundPoint(target.position(), target.getY()), 1.20D, 7, 2.0D);
            return;
        }
        List<VelociraptorEntity> members = activePackMembers(target);
        ensureOrbitSlots(target, members);
        int slot = Math.max(0, getOrbitSlot());
        int total = Math.max(1, members.size());
        int latchers = countLatchersInMembers(members, target);
        boolean left = Math.floorMod(packId.hashCode(), 2) == 0;
        double direction = left ? 1.0D : -1.0D;
        entityData.set(CIRCLE_LEFT, left);
        boolean needsRepath = orbitWaypoint == null || orbitRepathCooldown <= 0;
        if (needsRepath) {
            orbitRepathCooldown = ORBIT_REPATH_INTERVAL;
            orbitWaypoint = computeOrbitWaypoint(target, slot, total, direction)
                    .add(separationOffset(members).scale(2.45D));
            orbitWaypoint = groundPoint(orbitWaypoint, target.getY());
            orbitWaypoint = avoidOccupiedFormationDestination(orbitWaypoint, target, members, direction);
            boolean moving = getNavigation().moveTo(orbitWaypoint.x, orbitWaypoint.y, orbitWaypoint.z,
                    target instanceof BrachiosaurusEntity ? 1.08D : 0.98D);
            // Each failed repath adds 10, so three failures in a row set 48 no-progress ticks; any
            // success clears the count.
            failedOrbitTicks = moving ? 0 : failedOrbitTicks + 10;
            if (failedOrbitTicks >= 30) {
                orbitNoProgressTicks = ORBIT_STUCK_THRESHOLD_TICKS;
                failedOrbitTicks = 0;
            }
        }
        sampleOrbitProgress(target, direction);
        faceTarget(target, 0.34F);
        // A lone raptor's ring always counts as stable.
        boolean ringStable = total <= 1 || isPackRingStable(target, members, direction);
        boolean memberStable = isMemberAtStableOrbit(this, target, members, slot, total, direction);
        // Stability is lost twice as fast as it builds and is capped at 80.
        orbitStableTicks = ringStable && memberStable ? Math.min(80, orbitStableTicks + 1)
                : Math.max(0, orbitStableTicks - 2);
        if (orbitStableTicks >= RING_STABLE_TICKS) {
            orbitRecoveryAttempts = 0;
        }
        boolean playerReadyForPounce = !(target instanceof Player) || !playerFleeing;
        boolean canPounce = pounceCooldown <= 0 && hasLineOfSight(target) && isInPounceLane(target)
                && playerReadyForPounce && isPounceRangeValid(target, total, latchers)
                && canPounceWithCurrentCondition() && (!isLargeLatchTarget(target) || canLatchWithCurrentCondition());
        if (canPounce && memberStable && orbitStableTicks >= 8) {
            if (pounceSetupTargetEntityId != target.getId()) {
                pounceSetupTargetEntityId = target.getId();
                pounceSetupTicks = 0;
            }
            pounceSetupTicks = Math.min(POUNCE_SETUP_TICKS, pounceSetupTicks + 1);
            lastPounceDecision = "setup " + pounceSetupTicks + "/7";
            // The setup count stays at 7 while waiting, so the pounce fires on the first tick once
            // 52 ticks have passed in the state.
            if (behaviorTicks < MIN_CIRCLE_TICKS || pounceSetupTicks < POUNCE_SETUP_TICKS) {
                return;
            }
            if (target instanceof Player player) {
                int directives = rememberedPlayerTactics(player);
                if ((directives & 4) != 0 && distanceTo(player) < 8.5F) {
                    resetPounceSetup("player fire spacing");
                    return;
                }
                if ((directives & 8) != 0 && player.getY() - getY() > 2.5D) {
                    resetPounceSetup("player height advantage");
                    return;
                }
                if ((directives & 16) != 0 && player.isInWater()) {
                    resetPounceSetup("player in water");
                    return;
                }
            }
            if (!isDesignatedPouncer(level, target, members, latchers)) {
                lastPounceDecision = "holding formation for designated pouncer";
                return;
            }
            if (VelociraptorPackCoordinator.requestAttackToken(level, packId, getUUID(), level.getGameTime(), 54)) {
                pendingLatchSlot = isLargeLatchTarget(target) ? chooseLatchSlot(target) : -1;
                // With no free latch slot the token is given back at once rather than held through
                // a cancelled pounce.
                if (isLargeLatchTarget(target) && pendingLatchSlot < 0) {
                    releaseAttackToken(level, 16);
                    resetPounceSetup("no free latch slot");
                    return;
                }
                lastPounceDecision = pendingLatchSlot >= 0
                                ? "reserved latch slot " + pendingLatchSlot : "reserved pounce";
                enterState(VelociraptorBehaviorState.POUNCE_WINDUP, POUNCE_WINDUP_TICKS);
            } else {
                lastPounceDecision = "pack attack token unavailable";
            }
        } else {
            resetPounceSetup(pounceRejectionReason(target, total, latchers, ringStable, memberStable));
        }
    }

    private boolean isPounceRangeValid(LivingEntity target) {
        List<VelociraptorEntity> members = activePackMembers(target);
        return isPounceRangeValid(target, Math.max(1, members.size()), countLatchersInMembers(members, target));
    }

    /**
     * Assumes no latchers.
     */
    private boolean isPounceRangeValid(LivingEntity target, int totalPack) {
        return isPounceRangeValid(target, totalPack, 0);
    }

    private boolean isPounceRangeValid(LivingEntity target, int totalPack, int latchers) {
        double distance = distanceTo(target);
        // Babies skip these bands and use the default 5.4 to 12.5 range.
        if (target instanceof BrachiosaurusEntity brachiosaur && !brachiosaur.isBaby()) {
            return totalPack >= requiredPackSizeForLargeTarget(target) && latchers < MAX_LATCHERS
                    && distance >= 11.0D && distance <= 20.5D;
        }
        if (target instanceof TyrannosaurusEntity tyrannosaur && !tyrannosaur.isBaby()) {
            return totalPack >= requiredPackSizeForLargeTarget(target) && latchers < MAX_LATCHERS
                    && distance >= 8.5D && distance <= 17.5D;
        }
        // Players cannot be pounced while the pack already holds a pin on them.
        return distance >= 5.4D && distance <= 12.5D
                && (!(target instanceof Player) || !packHasPlayerPin(target));
    }

    /**
     * Reports only the first failing check, in this fixed order. "formation setup reset" is
     * returned when every check passes.
     */
    private String pounceRejectionReason(LivingEntity target, int size, int latchers, boolean inRing, boolean ownedSlot) {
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
        if (!this.isPounceRangeValid(target, size, latchers)) {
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
    private boolean isDesignatedPouncer(ServerLevel level, LivingEntity target, List<VelociraptorEntity> pack, int latchers) {
        List<VelociraptorEntity> candidates = new ArrayList<>();
        for (VelociraptorEntity pack_member : pack) {
            if (!pack_member.isAlive() || pack_member.isBaby() || pack_member.getTarget() != target || pack_member.getBehaviorState() != VelociraptorBehaviorState.CIRCLE || pack_member.pounceCooldown > 0 || pack_member.pounceSetupTicks < POUNCE_SETUP_TICKS || !pack_member.canPounceWithCurrentCondition() || this.isLargeLatchTarget(target) && !pack_member.canLatchWithCurrentCondition() || !pack_member.hasLineOfSight(target) || !pack_member.isInPounceLane(target) || !pack_member.isPounceRangeValid(target, pack.size(), latchers) || !VelociraptorPackCoordinator.isAttackCandidateAvailable(level, this.packId, pack_member.getUUID(), level.getGameTime())) {
                continue;
            }
            candidates.add(pack_member);
        }
        // Ties on score fall back to UUID order, so every pack member that runs this picks the
        // same winner.
        candidates.sort(Comparator.comparingDouble((VelociraptorEntity pack_member) -> pack_member.pounceCandidateScore(target)).thenComparing(Entity::getUUID));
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
        if (this.orbitProgressSampleTicks < ORBIT_PROGRESS_SAMPLE_INTERVAL) {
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
        boolean farFromWaypoint = this.orbitWaypoint != null && this.horizontalDistanceSqr(this.position(), this.orbitWaypoint) > 1.9599999999999997;
        // 0.2025 is 0.45 squared, the least horizontal travel per sample that counts as progress.
        if (farFromWaypoint && movedSq < 0.2025) {
            this.orbitNoProgressTicks += 12;
        } else {
            this.orbitNoProgressTicks = Math.max(0, this.orbitNoProgressTicks - 24);
        }
        this.orbitLastProgressPosition = this.position();
        if (this.orbitNoProgressTicks < ORBIT_STUCK_THRESHOLD_TICKS) {
            return;
        }
        this.orbitNoProgressTicks = 0;
        ++this.orbitRecoveryAttempts;
        this.getNavigation().stop();
        Vec3 fallback = this.tangentFallback(target, side);
        // The first three recoveries repath to a tangent fallback at speeds 1.10, 1.14 and 1.18.
        // The fourth gives up the orbit slot instead.
        if (this.orbitRecoveryAttempts <= MAX_ORBIT_RECOVERY_ATTEMPTS) {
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
            this.enterState(VelociraptorBehaviorState.POUNCE_AIR, POUNCE_AIR_TICKS);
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
        if (this.behaviorTicks >= POUNCE_CONTACT_START_TICK && this.behaviorTicks <= POUNCE_CONTACT_END_TICK) {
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
        if (this.behaviorTicks >= POUNCE_AIR_TICKS) {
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
        if (this.behaviorTicks >= PIN_CONTACT_TICKS) {
            this.attachmentBiteCooldown = 15;
            this.enterState(VelociraptorBehaviorState.PIN_PLAYER, PLAYER_PIN_TICKS);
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
        if (this.behaviorTicks >= PLAYER_PIN_TICKS || player.isInWater()) {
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
        if (this.behaviorTicks >= WEAK_PIN_CONTACT_TICKS) {
            // Passes -1 in place of a latch slot. The result falls between the two bounds.
            int durationTicks = this.deterministicAttachmentDuration(WEAK_PIN_MIN_TICKS, WEAK_PIN_MAX_TICKS, entity, -1);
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
            int durationTicks = this.deterministicAttachmentDuration(LARGE_LATCH_MIN_TICKS, LARGE_LATCH_MAX_TICKS, entity, this.entityData.get(LATCH_SLOT));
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

    private void tickDismount(ServerLevel level, LivingEntity target) {
        if (behaviorTicks >= behaviorDuration) {
            enterState(VelociraptorBehaviorState.RECOVER, 38);
        }
    }

    private void tickRecover(ServerLevel level, LivingEntity target) {
        // For ticks 0 to 18 the raptor backs away horizontally: 12 blocks from a brachiosaurus, 4
        // from anything else. After that it stands still.
        if (behaviorTicks <= 18) {
            Vec3 awayFromTarget = position().subtract(target.position());
            Vec3 horizontalAway = new Vec3(awayFromTarget.x, 0.0D, awayFromTarget.z);
            if (horizontalAway.lengthSqr() < 0.01D) {
                // If the raptor stands on the target, it falls back to +x so normalize never sees
                // a zero vector.
                horizontalAway = new Vec3(1.0D, 0.0D, 0.0D);
            }

            Vec3 retreat = position().add(horizontalAway.normalize().scale(target instanceof BrachiosaurusEntity ? 12.0D : 4.0D));
            getNavigation().moveTo(retreat.x, retreat.y, retreat.z, 1.12D);
        } else {
            getNavigation().stop();
        }

        if (behaviorTicks >= behaviorDuration) {
            // Integer.MAX_VALUE as the duration means the time check here can never end CIRCLE.
            enterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
        }
    }

    private void ensureOrbitSlots(LivingEntity target, List<VelociraptorEntity> orbitingRaptors) {
        orbitingRaptors.removeIf(raptor -> {
            return !raptor.isAlive()
                    || raptor.isBaby()
                    || !raptor.packId.equals(packId)
                    || raptor.getTarget() != target;
        });
        if (!orbitingRaptors.contains(this)) {
            orbitingRaptors.add(this);
        }

        // Slots are reassigned when any member tracks another target or holds an invalid or duplicate slot.
        boolean targetChanged = false;
        boolean[] takenSlots = new boolean[Math.max(1, orbitingRaptors.size())];
        boolean needsReallocation = false;
        for (VelociraptorEntity raptor : orbitingRaptors) {
            if (raptor.orbitTargetEntityId != target.getId()) {
                targetChanged = true;
                needsReallocation = true;
                break;
            }
            int slot = raptor.getOrbitSlot();
            // A slot equal to or above the current size is left over from a larger pack. Because
            // of this bound, the takenSlots index is always in range.
            if (slot < 0 || slot >= orbitingRaptors.size() || takenSlots[slot]) {
                needsReallocation = true;
                break;
            }
            takenSlots[slot] = true;
        }
        if (!needsReallocation) {
            return;
        }

        Vec3 center = predictedOrbitCentre(target);
        if (targetChanged) {
            // When the target has changed, slots follow each raptor's current bearing around the
            // predicted centre, so neighbours on the ring get neighbouring slots and nobody has to
            // cross the circle. UUID breaks ties, so every member computes the same order.
            orbitingRaptors.sort(Comparator.comparingDouble((VelociraptorEntity raptor) -> {
                Vec3 offset = horizontalOffset(raptor.position(), center);
                return Math.atan2(offset.z, offset.x);
            }).thenComparing(Entity::getUUID));
        } else {
            // With the same target, members keep their relative order and slots are compacted to
            // 0..n-1. For example, slots 0, 2, 3 become 0, 1, 2 after a member leaves.
            orbitingRaptors.sort(Comparator.comparingInt(VelociraptorEntity::getOrbitSlot)
                    .thenComparing(Entity::getUUID));
        }

        // Every member is reset together, so stale waypoints and pounce setup from the old layout
        // cannot carry over to the new slots.
        for (int i = 0; i < orbitingRaptors.size(); i++) {
            VelociraptorEntity raptor = orbitingRaptors.get(i);
            raptor.orbitTargetEntityId = target.getId();
            raptor.entityData.set(ORBIT_SLOT, i);
            raptor.orbitStableTicks = 0;
            raptor.pounceSetupTicks = 0;
            raptor.pounceSetupTargetEntityId = target.getId();
            raptor.orbitWaypoint = null;
            raptor.orbitRepathCooldown = 0;
        }
    }

    private Vec3 computeOrbitWaypoint(LivingEntity target, int slot, int packSize, double direction) {
        Vec3 predictedTarget = target.position().add(target.getDeltaMovement().scale(4.0D));
        Vec3 targetForward = horizontalForward(target);
        double targetAngle = Math.atan2(targetForward.z, targetForward.x);
        // Ring rotation grows with game time. The pack hash, taken with floorMod so it is never
        // negative, shifts each pack's phase by up to 96 ticks.
        double ringPhase = 0.015D * (level().getGameTime() + Math.floorMod(packId.hashCode(), 97));
        // packSize must be at least 1. Slots are spaced evenly, so 4 raptors sit π/2 apart.
        double formationAngle = targetAngle + ringPhase * direction + Math.PI * 2.0D * slot / packSize;
        // The radius is staggered by slot: slot%3 of 0, 1 and 2 gives -0.28, 0 and +0.28.
        double desiredDistance = preferredOrbitRadius(target) + formationRadiusOffset(this) + (slot % 3 - 1) * 0.28D;
        Vec3 relativePosition = position().subtract(predictedTarget);
        double currentAngle = Math.atan2(relativePosition.z, relativePosition.x);
        double currentDistance = Math.max(0.1D, Math.sqrt(relativePosition.x * relativePosition.x + relativePosition.z * relativePosition.z));
        double errorAngle = directedAngularDistance(currentAngle, formationAngle, direction);
        // If the raptor is more than 0.48 rad short of its slot in the travel direction, it keeps
        // stepping forward from where it is instead of aiming straight at the slot. This makes it
        // run around the ring rather than cut through it. Because the error lies in [0, 2π), a
        // slot just behind the raptor also counts as far away.
        double targetAngleForRadius = errorAngle > 0.48D
                ? currentAngle + direction * 0.34D
                : formationAngle + direction * 0.12D;
        // The raptor moves 35% of the way toward the desired radius, kept within ±2 of it and
        // never under 3.8. For example, current 12 and desired 8 gives 10.6, which is clamped to
        // 10.
        double targetDistance = Mth.clamp(Mth.lerp(0.35D, currentDistance, desiredDistance),
                Math.max(3.8D, desiredDistance - 2.0D),
                desiredDistance + 2.0D);
        Vec3 waypoint = predictedTarget.add(
                Math.cos(targetAngleForRadius) * targetDistance,
                0.0D,
                Math.sin(targetAngleForRadius) * targetDistance);
        return groundPoint(waypoint, target.getY());
    }

    private Vec3 tangentFallback(LivingEntity target, double orbitDirection) {
        Vec3 outward = position().subtract(target.position());
        Vec3 horizontalOutward = new Vec3(outward.x, 0.0D, outward.z);
        if (horizontalOutward.lengthSqr() < 0.01D) {
            horizontalOutward = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 unit = horizontalOutward.normalize();
        // The sign of orbitDirection picks which perpendicular to take. The small outward term
        // keeps the raptor from drifting inward.
        Vec3 tangent = orbitDirection > 0.0D
                ? new Vec3(-unit.z, 0.0D, unit.x)
                : new Vec3(unit.z, 0.0D, -unit.x);
        return groundPoint(position().add(tangent.scale(3.2D)).add(unit.scale(0.35D)), target.getY());
    }

    private Vec3 predictedOrbitCentre(LivingEntity target) {
        Vec3 motion = target.getDeltaMovement();
        // The centre leads the target by 3 ticks horizontally only, so vertical motion never
        // shifts the ring.
        return target.position().add(motion.x * 3.0D, 0.0D, motion.z * 3.0D);
    }

    private Vec3 slotDirection(LivingEntity target, int slot, int packSize, double direction) {
        double angle = desiredOrbitAngle(target, slot, packSize, direction);
        return new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
    }

    private double desiredOrbitAngle(LivingEntity target, int slot, int packSize, double direction) {
        Vec3 targetForward = horizontalBodyForward(target);
        double targetAngle = Math.atan2(targetForward.z, targetForward.x);
        double ringPhase = 0.014D * (level().getGameTime() + Math.floorMod(packId.hashCode(), 97));
        return targetAngle + ringPhase * direction + Math.PI * 2.0D * slot / Math.max(1, packSize);
    }

    private Vec3 separationOffset(List<VelociraptorEntity> nearbyRaptors) {
        Vec3 separation = Vec3.ZERO;
        // Positions are projected 4 ticks ahead, so raptors that are converging push apart before
        // they meet.
        Vec3 self = position().add(getDeltaMovement().scale(4.0D));
        for (VelociraptorEntity raptor : nearbyRaptors) {
            if (raptor == this || !raptor.isAlive()) {
                continue;
            }

            Vec3 other = raptor.position().add(raptor.getDeltaMovement().scale(4.0D));

            Vec3 offset = horizontalOffset(self, other);
            double distanceSquared = offset.lengthSqr();
            // For example, two raptors of width 0.9 give 5 + 1.8 × 0.85 = 6.53 blocks.
            double safeDistance = 5.0D + (getBbWidth() + raptor.getBbWidth()) * 0.85D;
            // Pairs closer than 0.1 are skipped because their offset has no usable direction.
            if (distanceSquared < 0.01D || distanceSquared > safeDistance * safeDistance) {
                continue;
            }

            double distance = Math.sqrt(distanceSquared);
            double weight = (safeDistance - distance) / safeDistance;
            // Weight falls off quadratically toward the safe distance. Dividing by distance turns
            // the offset into a unit direction.
            separation = separation.add(offset.scale((weight * weight) / distance));
        }

        // The total push is capped at length 1 but keeps its size when smaller.
        return separation.lengthSqr() > 1.0D ? separation.normalize() : separation;
    }

    private boolean isPackRingStable(LivingEntity target, List<VelociraptorEntity> orbitingRaptors, double direction) {
        int stable = 0;
        int circlingRaptors = 0;
        int slotCount = Math.max(1, orbitingRaptors.size());
        for (VelociraptorEntity raptor : orbitingRaptors) {
            // Only members in CIRCLE count, so raptors that are recovering or pouncing neither
            // help nor block the check.
            if (raptor.getBehaviorState() != VelociraptorBehaviorState.CIRCLE) {
                continue;
            }

            circlingRaptors++;
            int slot = Math.max(0, raptor.getOrbitSlot());
            if (isMemberAtStableOrbit(raptor, target, orbitingRaptors, slot, slotCount, direction)) {
                stable++;
            }
        }

        int requiredPack = isLargeLatchTarget(target) ? 3 : 2;
        double requiredFraction = isLargeLatchTarget(target) ? 0.62D : 0.72D;
        // Both a minimum head count and a fraction of circling members must be stable. For
        // example, 5 circling around a small target need max(2, ceil(3.6)) = 4 stable.
        int requiredStable = Math.max(requiredPack, (int) Math.ceil(circlingRaptors * requiredFraction));
        return circlingRaptors >= requiredPack && stable >= requiredStable;
    }

    private boolean isMemberAtStableOrbit(
            VelociraptorEntity raptor,
            LivingEntity target,
            List<VelociraptorEntity> orbitingRaptors,
            int slot,
            int ringSize,
            double direction) {
        Vec3 predictedTarget = predictedOrbitCentre(target);
        Vec3 offset = horizontalOffset(raptor.position(), predictedTarget);
        double distance = Math.sqrt(offset.lengthSqr());
        double desiredDistance = preferredOrbitRadius(target) + formationRadiusOffset(raptor) + (slot % 3 - 1) * 0.28D;
        // The raptor must stay at least 0.8 outside the exclusion radius and within 1.65 of its
        // desired radius.
        if (distance < hardExclusionRadius(target) + 0.8D || Math.abs(distance - desiredDistance) > 1.65D) {
            return false;
        }

        double actualAngle = Math.atan2(offset.z, offset.x);
        double expectedAngle = desiredOrbitAngle(target, slot, ringSize, direction);
        if (Math.abs(normaliseAngle(expectedAngle - actualAngle)) > 0.58D) {
            return false;
        }

        for (VelociraptorEntity other : orbitingRaptors) {
            // This is a full 3D distance check. Any living member closer than 4.25 blocks makes
            // this raptor unstable.
            if (other != raptor && other.isAlive() && raptor.distanceToSqr(other) < 4.25D * 4.25D) {
                return false;
            }
        }

        return true;
    }

    private boolean segmentCrossesRadius(Vec3 start, Vec3 end, Vec3 origin, double radius) {
        Vec3 relativeStart = horizontalOffset(start, origin);
        Vec3 vector = horizontalOffset(end, origin).subtract(relativeStart);
        double lengthSquared = vector.lengthSqr();
        // A near-zero segment is treated as a single point.
        if (lengthSquared < 0.0001D) {
            return relativeStart.lengthSqr() < radius * radius;
        }
        // t is the closest point on the segment to the origin, clamped to the segment ends.
        double t = Mth.clamp(-relativeStart.dot(vector) / lengthSquared, 0.0D, 1.0D);
        Vec3 closest = relativeStart.add(vector.scale(t));
        return closest.lengthSqr() < radius * radius;
    }

    private Vec3 horizontalOffset(Vec3 first, Vec3 second) {
        return new Vec3(first.x - second.x, 0.0D, first.z - second.z);
    }

    private double normaliseAngle(double angle) {
        // The result lies in (-π, π].
        while (angle <= -Math.PI) {
            angle += Math.PI * 2.0D;
        }
        while (angle > Math.PI) {
            angle -= Math.PI * 2.0D;
        }
        return angle;
    }

    private Vec3 groundPointPrecise(Vec3 point, double preferredY) {
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // If the heightmap lies more than 5 blocks from the raptor, as under an overhang or in a
        // cave, preferredY is used instead, clamped to ±4 of the raptor's own Y.
        if (Math.abs(y - getY()) > 5.0D) {
            y = Mth.floor(Mth.clamp(preferredY, getY() - 4.0D, getY() + 4.0D));
        }
        return new Vec3(point.x, y, point.z);
    }

    private Vec3 groundPoint(Vec3 point, double preferredY) {
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (Math.abs(y - getY()) > 5.0D) {
            y = Mth.floor(Mth.clamp(preferredY, getY() - 4.0D, getY() + 4.0D));
        }
        // The result snaps to the centre of the block column, whereas groundPointPrecise keeps the
        // exact x and z.
        return new Vec3(x + 0.5D, y, z + 0.5D);
    }

    private double preferredOrbitRadius(LivingEntity target) {
        // Baby brachiosaurus and tyrannosaurus fall through to the default radius.
        if (target instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby()) {
            return BRACHIOSAURUS_ORBIT_RADIUS;
        }

        if (target instanceof TyrannosaurusEntity tyrannosaurus && !tyrannosaurus.isBaby()) {
            return TYRANNOSAURUS_ORBIT_RADIUS;
        }

        if (target instanceof Player player) {
            // Each remembered tactic bit widens the ring.
            int tactics = rememberedPlayerTactics(player);
            // With all three bits set, the radius is 12.2.
            double radius = 7.2D;
            if ((tactics & 1) != 0) radius += 1.25D;
            if ((tactics & 2) != 0) radius += 1.65D;
            if ((tactics & 4) != 0) radius += 2.1D;
            return radius;
        }

        return 9.4D;
    }

    private double directedAngularDistance(double fromAngle, double toAngle, double direction) {
        double tau = Math.PI * 2.0D;
        double distance = direction > 0.0D ? toAngle - fromAngle : fromAngle - toAngle;
        // Java % keeps the sign of the dividend, so a negative remainder is shifted up into [0,
        // 2π).
        distance %= tau;
        return distance < 0.0D ? distance + tau : distance;
    }

    private double hardExclusionRadius(LivingEntity target) {
        if (target instanceof BrachiosaurusEntity brachiosaur && !brachiosaur.isBaby()) {
            return 10.5D;
        }

        if (target instanceof TyrannosaurusEntity tyrannosaur && !tyrannosaur.isBaby()) {
            return 7.2D;
        }

        if (target instanceof Player) {
            return 4.6D;
        }

        return 5.6D;
    }

    private boolean isInPounceLane(LivingEntity target) {
        if (Math.abs(targetAngleDegrees(target)) > 48.0F) {
            return false;
        }

        if (!isLargeLatchTarget(target)) {
            return true;
        }

        Vec3 targetForward = horizontalBodyForward(target);
        Vec3 fromTarget = position().subtract(target.position());
        Vec3 horizontalFromTarget = new Vec3(fromTarget.x, 0.0D, fromTarget.z);
        if (horizontalFromTarget.lengthSqr() < 0.01D) {
            return false;
        }

        // For large targets, the raptor must also be off the target's front. A dot product under
        // 0.36 means more than about 69° from its facing.
        return targetForward.dot(horizontalFromTarget.normalize()) < 0.36D;
    }

    private void launchPounce(LivingEntity target) {
        // Stamina is charged before any checks on the launch itself.
        setStamina(getStamina() - (isLargeLatchTarget(target) ? 24.0F : 14.0F));

        Vec3 aim = pounceAimPoint(target).subtract(position());
        Vec3 horizontal = new Vec3(aim.x, 0.0D, aim.z);
        double horizontalDistance = Math.sqrt(horizontal.lengthSqr());
        Vec3 direction = horizontal.lengthSqr() < 0.001D ? horizontalForward(this) : horizontal.normalize();
        double horizontalSpeed;
        double verticalSpeed;
        if (target instanceof BrachiosaurusEntity) {
            horizontalSpeed = Mth.clamp(horizontalDistance * 0.105D, 1.20D, 1.62D);
            // For large targets, lift grows with the square root of the height to climb. For
            // example, aiming 10 up at a brachiosaurus gives 0.34 + √1.05 ≈ 1.37, which is clamped
            // to 1.10.
            verticalSpeed = Mth.clamp(0.34D + Math.sqrt(Math.max(0.0D, aim.y) * 0.105D), 0.58D, 1.10D);
        } else if (target instanceof TyrannosaurusEntity) {
            horizontalSpeed = Mth.clamp(horizontalDistance * 0.108D, 0.96D, 1.46D);
            verticalSpeed = Mth.clamp(0.30D + Math.sqrt(Math.max(0.0D, aim.y) * 0.090D), 0.48D, 0.88D);
        } else {
            horizontalSpeed = Mth.clamp(horizontalDistance * 0.102D, 0.68D, 0.96D);
            verticalSpeed = Mth.clamp(0.32D + Math.max(0.0D, aim.y) * 0.035D, 0.32D, 0.54D);
        }
        // Navigation is stopped so the path follower does not overwrite the launch velocity.
        getNavigation().stop();
        pounceLaunchPosition = position();
        pounceTargetEntityId = target.getId();
        setDeltaMovement(direction.scale(horizontalSpeed).add(0.0D, verticalSpeed, 0.0D));
        lastPounceDecision = "launched h=" + String.format(Locale.ROOT, "%.2f", horizontalSpeed)
                + " v=" + String.format(Locale.ROOT, "%.2f", verticalSpeed);
        // Setting hurtMarked makes the server send the changed velocity to clients.
        hurtMarked = true;
    }

    private Vec3 pounceAimPoint(LivingEntity target) {
        Vec3 point = target instanceof Player
                ? target.position().add(0.0D, 0.9D, 0.0D)
                : isLargeLatchTarget(target) && pendingLatchSlot >= 0
                ? getLargeLatchPosition(target, pendingLatchSlot)
                : target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);
        double lead = isLargeLatchTarget(target) ? 2.8D : 1.8D;
        Vec3 targetMotion = target.getDeltaMovement();
        // Horizontal lead is target motion times 2.8 or 1.8. Upward lead is capped at 0.18.
        return point.add(targetMotion.x * lead, Math.min(0.18D, targetMotion.y * 0.15D), targetMotion.z * lead);
    }

    private void steerPounce(LivingEntity target) {
        // Only ticks 0 to 4 of the pounce are steered. After that the jump is ballistic.
        if (behaviorTicks > 4) {
            return;
        }
        Vec3 toAim = pounceAimPoint(target).subtract(position());
        Vec3 horizontal = new Vec3(toAim.x, 0.0D, toAim.z);
        if (horizontal.lengthSqr() < 0.001D) {
            return;
        }

        Vec3 previous = getDeltaMovement();
        // These caps equal the upper clamps used at launch for each target type.
        double maximumSpeed = target instanceof BrachiosaurusEntity ? 1.62D : target instanceof TyrannosaurusEntity ? 1.46D : 0.96D;
        double horizontalSpeed = Mth.clamp(Math.sqrt(previous.horizontalDistanceSqr()), 0.62D, maximumSpeed);
        Vec3 desired = horizontal.normalize().scale(horizontalSpeed);
        // Each tick blends only 7–9% toward the aim, so the arc bends and never snaps.
        double blend = isLargeLatchTarget(target) ? 0.09D : 0.07D;
        Vec3 adjusted = new Vec3(
                Mth.lerp(blend, previous.x, desired.x),
                previous.y,
                Mth.lerp(blend, previous.z, desired.z));
        Vec3 adjustedHorizontal = new Vec3(adjusted.x, 0.0D, adjusted.z);
        if (adjustedHorizontal.lengthSqr() > horizontalSpeed * horizontalSpeed) {
            adjustedHorizontal = adjustedHorizontal.normalize().scale(horizontalSpeed);
        }
        double maximumVertical = target instanceof BrachiosaurusEntity ? 1.12D : isLargeLatchTarget(target) ? 0.86D : 0.54D;
        double verticalSpeed = Mth.clamp(previous.y, -0.82D, maximumVertical);
        setDeltaMovement(adjustedHorizontal.x, verticalSpeed, adjustedHorizontal.z);
        hurtMarked = true;
    }

    private AABB sweptPounceBox() {
        AABB current = getBoundingBox();
        // The box is the union of this tick's and last tick's bounds. A fast pounce cannot pass
        // through a target between two ticks without touching it.
        AABB previous = current.move(xo - getX(), yo - getY(), zo - getZ());
        return new AABB(
                Math.min(current.minX, previous.minX),
                Math.min(current.minY, previous.minY),
                Math.min(current.minZ, previous.minZ),
                Math.max(current.maxX, previous.maxX),
                Math.max(current.maxY, previous.maxY),
                Math.max(current.maxZ, previous.maxZ)).inflate(0.30D, 0.24D, 0.30D);
    }

    private double segmentPointDistanceSqr(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared < 0.000001D) return start.distanceToSqr(point);
        double progress = Mth.clamp(point.subtract(start).dot(segment) / lengthSquared, 0.0D, 1.0D);
        return start.add(segment.scale(progress)).distanceToSqr(point);
    }

    private Vec3 previousBoundingBoxCentre() {
        return getBoundingBox().getCenter().add(xo - getX(), yo - getY(), zo - getZ());
    }

    private boolean hasSweptPounceContact(LivingEntity target) {
        if (!sweptPounceBox().intersects(target.getBoundingBox().inflate(0.24D))) {
            return false;
        }

        Vec3 relativeVelocity = getDeltaMovement().subtract(target.getDeltaMovement());
        Vec3 toTarget = target.getBoundingBox().getCenter().subtract(getBoundingBox().getCenter());
        // Contact needs centres within 0.4 blocks or a relative velocity that is closing on the
        // target.
        return toTarget.lengthSqr() < 0.16D || relativeVelocity.dot(toTarget.normalize()) > 0.01D;
    }

    /**
     * Determines whether a landed raptor can hold a smaller living target rather than merely latching
     * onto it. Large latch targets, oversized or knockback-resistant mobs and much heavier mobs cannot be pinned.
     */
    private boolean canPhysicallyPinTarget(LivingEntity target) {
        if (target == null || !target.isAlive() || isLargeLatchTarget(target) || target.isPassenger()
                || target.isInWater()) {
            return false;
        }
        // Players skip the size, knockback and health limits. Only creative, spectator and flying
        // players are exempt.
        if (target instanceof Player player) {
            return !player.isCreative() && !player.isSpectator() && !player.getAbilities().flying;
        }
        if (target.getBbWidth() > PIN_MAX_TARGET_WIDTH || target.getBbHeight() > PIN_MAX_TARGET_HEIGHT) {
            return false;
        }
        if (target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) > PIN_MAX_KNOCKBACK_RESISTANCE) {
            return false;
        }
        // For example, a raptor with 20 max health can pin mobs of up to max(18, 33) = 33 max
        // health.
        double mobMassLimit = Math.max(18.0D, getMaxHealth() * PIN_MAX_HEALTH_RATIO);
        return target.getMaxHealth() <= mobMassLimit;
    }

    /**
     * Checks whether the raptor's movement over the last tick swept through the target's body band while
     * closing on it, and the target is grounded or not rising fast.
     */
    private boolean hasSweptPinContact(LivingEntity target) {
        if (!canPhysicallyPinTarget(target)) {
            return false;
        }

        AABB targetBox = target.getBoundingBox();
        // The pin band covers 20% to 86% of the target's height, widened 0.2 on each side.
        double minY = targetBox.minY + target.getBbHeight() * 0.20D;
        double maxY = targetBox.minY + target.getBbHeight() * 0.86D;
        AABB pinBox = new AABB(targetBox.minX - 0.20D, minY, targetBox.minZ - 0.20D,
                targetBox.maxX + 0.20D, maxY, targetBox.maxZ + 0.20D);
        if (!sweptPounceBox().intersects(pinBox)) {
            return false;
        }

        Vec3 previousCentre = previousBoundingBoxCentre();
        Vec3 currentCentre = getBoundingBox().getCenter();
        // For example, a 0.6-wide target and a 1.0-wide raptor give max(0.72, 0.762) = 0.762.
        double captureDistance = Math.max(0.72D, target.getBbWidth() * 0.52D + getBbWidth() * 0.45D);
        if (segmentPointDistanceSqr(previousCentre, currentCentre, pinBox.getCenter()) > captureDistance * captureDistance) {
            return false;
        }

        Vec3 relativeVelocity = getDeltaMovement().subtract(target.getDeltaMovement());
        Vec3 toPinBox = pinBox.getCenter().subtract(previousCentre);
        if (toPinBox.lengthSqr() > 0.01D && relativeVelocity.dot(toPinBox.normalize()) <= 0.015D) {
            return false;
        }

        // A target that is rising faster than 0.08 per tick cannot be pinned.
        return target.onGround() || target.getDeltaMovement().y <= 0.08D;
    }

    private boolean latchApproachMatchesSlot(LivingEntity target, int slot) {
        if (!isLargeLatchTarget(target) || slot < 0 || slot >= 6) return false;

        Vec3 anchor = horizontalOffset(getLargePhysicalLatchAnchorAt(target, slot, target.position(), target.getYRot()),
                target.position());
        Vec3 self = horizontalOffset(getBoundingBox().getCenter(), target.position());
        // Offsets under 0.1 blocks cannot be normalised meaningfully, so they are rejected.
        if (anchor.lengthSqr() < 0.01D || self.lengthSqr() < 0.01D) return false;

        Vec3 anchorDirection = anchor.normalize();
        Vec3 selfDirection = self.normalize();
        // The raptor must approach from roughly the same direction as the slot's anchor.
        if (selfDirection.dot(anchorDirection) < 0.52D) return false;

        Vec3 forward = horizontalBodyForward(target);
        // Reject approaches from too far in front of the target.
        double posteriorLimit = target instanceof BrachiosaurusEntity ? 0.74D : 0.70D;
        // With limits of 0.70 and 0.74, the approach must be more than about 46 or 42 degrees off
        // the target's facing.
        return forward.dot(selfDirection) < posteriorLimit;
    }

    /**
     * Swept contact test against the reserved slot's anchor and then the
     * slot's body contact centre, between the previous and the current tick.
     */
    private boolean hasSweptLargeLatchContact(LivingEntity target, int slot) {
        if (getBehaviorState() != VelociraptorBehaviorState.POUNCE_AIR) {
            lastLatchContactRejection = "not airborne";
            return false;
        }
        if (!isLargeLatchTarget(target) || slot < 0 || slot >= 6) {
            lastLatchContactRejection = "invalid target or slot";
            return false;
        }
        // Peer reservation is checked before any physics.
        if (!isLatchSlotExclusiveForAttached(target, slot)) {
            lastLatchContactRejection = "slot occupied by attached raptor";
            return false;
        }

        Vec3 oldPosition = new Vec3(target.xo, target.yo, target.zo);
        float oldYaw = target.yRotO;
        Vec3 oldRaptor = previousBoundingBoxCentre();
        Vec3 newRaptor = getBoundingBox().getCenter();

        // The raptor's path must pass through an ellipsoid around the reserved slot's anchor.
        Vec3 oldAnchor = getLargePhysicalLatchAnchorAt(target, slot, oldPosition, oldYaw).add(0.0D,
                -1.775D + getBbHeight() * 0.5D, 0.0D);
        Vec3 newAnchor = getLargePhysicalLatchAnchorAt(target, slot, target.position(), target.getYRot()).add(0.0D,
                -1.775D + getBbHeight() * 0.5D, 0.0D);
        double anchorWidth = (target instanceof BrachiosaurusEntity ? BRACHIOSAURUS_LATCH_HORIZONTAL_REACH : TYRANNOSAURUS_LATCH_HORIZONTAL_REACH) + getBbWidth() * 0.46D;
        double anchorHeight = (target instanceof BrachiosaurusEntity ? BRACHIOSAURUS_LATCH_VERTICAL_REACH : TYRANNOSAURUS_LATCH_VERTICAL_REACH) + getBbHeight() * 0.42D;
        Vec3 oldAnchorOffset = oldRaptor.subtract(oldAnchor);
        Vec3 newAnchorOffset = newRaptor.subtract(newAnchor);
        // Offsets are divided by the radii, so a squared distance of at most 1 means the path from
        // last tick to this tick passed inside the ellipsoid. A fast raptor that crosses the
        // anchor between ticks still counts. For example, with a raptor width of 1.0 against a
        // brachiosaurus, the horizontal radius is 2.18 + 0.46 = 2.64.
        double anchorDistance = segmentPointDistanceSqr(
                new Vec3(oldAnchorOffset.x / anchorWidth, oldAnchorOffset.y / anchorHeight,
                        oldAnchorOffset.z / anchorWidth),
                new Vec3(newAnchorOffset.x / anchorWidth, newAnchorOffset.y / anchorHeight,
                        newAnchorOffset.z / anchorWidth),
                Vec3.ZERO);
        if (anchorDistance > 1.0D) {
            // The logged value is the distance in multiples of the ellipsoid radius, so anything
            // above 1.00 missed.
            lastLatchContactRejection = String.format(Locale.ROOT, "anchor envelope %.2f", Math.sqrt(anchorDistance));
            return false;
        }

        // The torso envelope confirms the contact, using the per-slot
        // contact centre at both the previous and the current pose.
        Vec3 oldContactCentre = getLargeLatchContactCentreAt(target, slot, oldPosition, oldYaw);
        Vec3 newContactCentre = getLargeLatchContactCentre(target, slot);
        double bodyWidth = (target instanceof BrachiosaurusEntity ? 3.45D
                : Math.max(2.25D, largeTargetContactReach(target) * 0.82D)) + getBbWidth() * 0.42D;
        double bodyHeight = (target instanceof BrachiosaurusEntity ? 2.85D : 2.25D) + getBbHeight() * 0.34D;
        Vec3 oldBodyOffset = oldRaptor.subtract(oldContactCentre);
        Vec3 newBodyOffset = newRaptor.subtract(newContactCentre);
        double bodyDistance = segmentPointDistanceSqr(
                new Vec3(oldBodyOffset.x / bodyWidth, oldBodyOffset.y / bodyHeight, oldBodyOffset.z / bodyWidth),
                new Vec3(newBodyOffset.x / bodyWidth, newBodyOffset.y / bodyHeight, newBodyOffset.z / bodyWidth),
                Vec3.ZERO);

        // A swept bounding-box overlap with the target also confirms the contact.
        boolean broadContact = sweptPounceBox().intersects(target.getBoundingBox().inflate(0.34D));
        // The body test allows 1.20 (about 1.095 radii) and can be passed by the box overlap
        // alone. The anchor test above cannot be skipped.
        if (bodyDistance > 1.20D && !broadContact) {
            lastLatchContactRejection = String.format(Locale.ROOT,
                    "body confirmation %.2f", Math.sqrt(bodyDistance));
            return false;
        }
        lastLatchContactRejection = broadContact
                ? "physical reserved-anchor and body overlap" : "physical reserved-anchor and torso contact";
        return true;
    }

    /**
     * Returns a box enclosing both points, padded by the horizontal radius on x and z and the
     * vertical radius on y.
     */
    private AABB movingContactZone(Vec3 oldZone, Vec3 newZone, double horizontalRadius,
                                   double verticalRadius) {
        return new AABB(Math.min(oldZone.x, newZone.x) - horizontalRadius,
                Math.min(oldZone.y, newZone.y) - verticalRadius,
                Math.min(oldZone.z, newZone.z) - horizontalRadius,
                Math.max(oldZone.x, newZone.x) + horizontalRadius,
                Math.max(oldZone.y, newZone.y) + verticalRadius,
                Math.max(oldZone.z, newZone.z) + horizontalRadius);
    }

    private boolean largeLatchContractValid(LivingEntity target) {
        // A target that enters water breaks the latch contract.
        if (!target.isAlive() || !isLargeLatchTarget(target) || target.isInWater()) return false;
        if (entityData.get(ATTACHED_TARGET_ID) != target.getId()) return false;
        VelociraptorBehaviorState state = getBehaviorState();
        if (state != VelociraptorBehaviorState.LATCH_CONTACT && state != VelociraptorBehaviorState.LATCH_LARGE) return false;
        int slot = entityData.get(LATCH_SLOT);
        return slot >= 0 && slot < 6 && isLatchSlotExclusiveForAttached(target, slot);
    }

    /**
     * The same raptor, target and salt always give the same value in [min, max]. floorMod keeps
     * the result non-negative even when the hash arithmetic overflows, and a range of at least 1
     * means max below min yields min. For example, min 20 and max 40 give 21 possible values.
     */
    private int deterministicAttachmentDuration(int min, int max, LivingEntity target, int salt) {
        int range = Math.max(1, max - min + 1);
        return min + Math.floorMod(31 * (31 * getUUID().hashCode() + target.getUUID().hashCode()) + salt, range);
    }

    private void failPounce(ServerLevel level, String decision, int missCooldown) {
        // The token is always released for at least 24 ticks, even when a smaller miss cooldown is
        // passed.
        releaseAttackToken(level, Math.max(24, missCooldown));
        pendingLatchSlot = -1;
        pounceTargetEntityId = -1;
        pounceLaunchPosition = null;
        // The cooldown is computed before missedPounces is incremented, so a first miss gives 42.
        // It reaches its cap of 66 at eight prior misses, which is also where missedPounces stops.
        pounceCooldown = Math.max(pounceCooldown, 42 + Math.min(24, missedPounces * 3));
        missedPounces = Math.min(8, missedPounces + 1);
        lastPounceDecision = "miss: " + decision;
        enterState(VelociraptorBehaviorState.RECOVER, missCooldown);
    }

    private void beginPlayerPinContact(ServerLevel level, Player player) {
        if (!canPhysicallyPinTarget(player) || !hasSweptPinContact(player)) {
            cleanFailPounce(level, "player pin contract failed", 42);
            return;
        }

        missedPounces = 0;
        pounceTargetEntityId = -1;
        pounceLaunchPosition = null;
        lastPounceDecision = "player pin contact";
        // Damage lands before the attachment. If the bite kills, only the token is released and no
        // attachment state is written.
        player.hurtServer((ServerLevel) player.level(), damageSources().mobAttack(this), 2.5F * biteDamageMultiplier());
        if (!player.isAlive()) {
            releaseAttackToken(level, 24);
            return;
        }

        // Competing pounces are cancelled before the player is claimed as this raptor's attached
        // target.
        cancelCompetingPlayerPounces(level, player);
        entityData.set(ATTACHED_TARGET_ID, player.getId());
        // A slot of -1 marks a pin attachment rather than a large-target latch.
        entityData.set(LATCH_SLOT, -1);
        entityData.set(ATTACHMENT_YAW, player.getYRot());
        attachmentBiteCooldown = 15;
        getNavigation().stop();
        setNoGravity(true);
        noPhysics = true;
        releaseAttackToken(level, 97);
        enterState(VelociraptorBehaviorState.PIN_CONTACT, PIN_CONTACT_TICKS);
        updateAttachmentTransform();
    }

    private void beginWeakPreyPinContact(ServerLevel level, LivingEntity target) {
        if (!isImmediatePinTarget(target) || !canPhysicallyPinTarget(target) || !hasSweptPinContact(target)) {
            cleanFailPounce(level, "small-prey pin contract failed", 42);
            return;
        }

        missedPounces = 0;
        pounceTargetEntityId = -1;
        pounceLaunchPosition = null;
        lastPounceDecision = "prey pin contact";
        target.hurtServer((ServerLevel) target.level(), damageSources().mobAttack(this), 3.4F * biteDamageMultiplier());
        if (!target.isAlive()) {
            releaseAttackToken(level, 24);
            return;
        }

        entityData.set(ATTACHED_TARGET_ID, target.getId());
        entityData.set(LATCH_SLOT, -1);
        entityData.set(ATTACHMENT_YAW, target.getYRot());
        attachmentBiteCooldown = 10;
        mealClaimedForCurrentTarget = false;
        getNavigation().stop();
        setNoGravity(true);
        noPhysics = true;
        releaseAttackToken(level, 96);
        enterState(VelociraptorBehaviorState.PIN_PREY_CONTACT, WEAK_PIN_CONTACT_TICKS);
        updateAttachmentTransform();
    }

    private void beginLargeLatch(ServerLevel level, LivingEntity target, int slot) {
        // Commit only while still airborne and while the slot is not held by another attached raptor.
        if (getBehaviorState() != VelociraptorBehaviorState.POUNCE_AIR || !isLargeLatchTarget(target)
                || !isLatchSlotExclusiveForAttached(target, slot)) {
            cleanFailPounce(level, "large-target latch commit invalidated", 36);
            return;
        }
        missedPounces = 0;
        pounceTargetEntityId = -1;
        pounceLaunchPosition = null;
        lastPounceDecision = "latch contact slot " + slot;
        entityData.set(ATTACHED_TARGET_ID, target.getId());
        // The latched slot is written before pendingLatchSlot is cleared, so the slot is held by
        // either the pending or the latched value.
        entityData.set(LATCH_SLOT, slot);
        entityData.set(ATTACHMENT_YAW, target.getYRot());
        pendingLatchSlot = -1;
        pounceSetupTargetEntityId = -1;
        pounceSetupTicks = 0;
        largeLatchPlanTicks = 0;
        largeLatchRepositionAttempts = 0;
        largeLatchStanceLocked = false;
        attachmentBiteCooldown = 14;
        getNavigation().stop();
        setNoGravity(true);
        noPhysics = true;
        fallDistance = 0.0F;
        setDeltaMovement(Vec3.ZERO);
        // There is no alive check after this bite. If it kills, updateAttachmentTransform below
        // releases the attachment on the server.
        target.hurtServer((ServerLevel) target.level(), damageSources().mobAttack(this), 2.4F * biteDamageMultiplier());
        releaseAttackToken(level, 34);
        enterState(VelociraptorBehaviorState.LATCH_CONTACT, LATCH_CONTACT_TICKS);
        updateAttachmentTransform();
        // Marks the zeroed velocity and the snap to the anchor to be sent to clients.
        hurtMarked = true;
    }

    private void updateAttachmentTransform() {
        Entity entity = level().getEntity(entityData.get(ATTACHED_TARGET_ID));
        // Only the server releases. A client that cannot resolve the target just skips this tick.
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) {
            if (!level().isClientSide()) {
                releaseAttachment(false);
            }
            return;
        }

        noPhysics = true;
        setNoGravity(true);
        fallDistance = 0.0F;
        if (getBehaviorState().isPinState()) {
            Vec3 forward = horizontalBodyForward(target);
            Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
            boolean player = target instanceof Player;
            // UUID parity puts each raptor consistently on one side, so two raptors pinning the
            // same prey tend to split.
            double sideways = Math.floorMod(getUUID().hashCode(), 2) == 0 ? -0.16D : 0.16D;
            // Players get a fixed offset behind the body; other prey scale the offset with their size.
            double back = player ? 1.46D : Math.max(0.36D, target.getBbWidth() * 0.30D);
            double height = player ? 0.04D : Math.max(0.18D, target.getBbHeight() * 0.52D);
            Vec3 position = target.position().subtract(forward.scale(back)).add(side.scale(sideways)).add(0.0D, height, 0.0D);
            float yaw = target.getYRot();
            setPos(position.x, position.y, position.z);
            setYRot(yaw);
            setXRot(0.0F);
            yBodyRot = yaw;
            yHeadRot = yaw;
            // Copying the target's velocity keeps client interpolation moving with the target.
            setDeltaMovement(target.getDeltaMovement());
            return;
        }

        if (getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT
                || getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE) {
            int slot = entityData.get(LATCH_SLOT);
            Vec3 anchor = getLargeLatchPosition(target, slot);
            setPos(anchor.x, anchor.y, anchor.z);
            // Follow the target's yaw; the pitch depends on the slot's row.
            int row = Math.max(0, slot) / 2;
            float nominalYaw = target.getYRot();
            float pitchOffset = row == 0 ? -5.0F : (row == 2 ? 4.0F : -1.0F);
            setYRot(nominalYaw);
            setXRot(pitchOffset);
            yBodyRot = nominalYaw;
            yHeadRot = nominalYaw;
            entityData.set(ATTACHMENT_YAW, nominalYaw);
            setDeltaMovement(target.getDeltaMovement());
        }
    }

    public void forceAttachmentRelease(Vec3 repulsionOrigin, double radialSpeed, double verticalSpeed) {
        Vec3 direction = position().subtract(repulsionOrigin);
        direction = new Vec3(direction.x, 0.0D, direction.z);
        // A raptor standing on the origin is pushed along +X.
        if (direction.lengthSqr() < 0.01D) direction = new Vec3(1.0D, 0.0D, 0.0D);
        // releaseAttachment may skip DISMOUNT while feeding, but this method enters DISMOUNT
        // unconditionally afterwards.
        releaseAttachment(false);
        setDeltaMovement(direction.normalize().scale(radialSpeed).add(0.0D, verticalSpeed, 0.0D));
        hurtMarked = true;
        enterState(VelociraptorBehaviorState.DISMOUNT, 10);
    }

    private void releaseAttachment(boolean applyDismount) {
        Entity target = level().getEntity(entityData.get(ATTACHED_TARGET_ID));
        // The outward direction is taken before the attached id is cleared, because the lookup
        // needs it.
        Vec3 outward = target == null ? new Vec3(1.0D, 0.0D, 0.0D) : position().subtract(target.position());
        outward = new Vec3(outward.x, 0.0D, outward.z);
        if (outward.lengthSqr() < 0.01D) {
            outward = new Vec3(1.0D, 0.0D, 0.0D);
        }

        entityData.set(ATTACHED_TARGET_ID, -1);
        entityData.set(LATCH_SLOT, -1);
        pendingLatchSlot = -1;
        noPhysics = false;
        setNoGravity(false);
        fallDistance = 0.0F;
        if (applyDismount) {
            // Push away from the target, harder from a brachiosaurus.
            double horizontal = target instanceof BrachiosaurusEntity ? 0.92D : 0.78D;
            double vertical = target instanceof BrachiosaurusEntity ? 0.44D : 0.36D;
            setDeltaMovement(outward.normalize().scale(horizontal).add(0.0D, vertical, 0.0D));
            hurtMarked = true;
        }
        // The cooldown is between 48 and 69 ticks, and it overwrites rather than extends any
        // existing value.
        pounceCooldown = 48 + random.nextInt(22);
        // FEED is kept so that releasing a carcass does not interrupt feeding.
        if (!level().isClientSide() && getBehaviorState() != VelociraptorBehaviorState.FEED) {
            enterState(VelociraptorBehaviorState.DISMOUNT, 10);
        }
    }

    private Vec3 getLargeLatchPosition(LivingEntity target, int slot) {
        return getLargeLatchPositionAt(target, slot, target.position(), target.getYRot());
    }

    private Vec3 getLargeLatchPositionAt(LivingEntity target, int slot, Vec3 targetPosition, float targetYaw) {
        // The same physical anchor used for contact, lowered to the raptor's position.
        return getLargePhysicalLatchAnchorAt(target, slot, targetPosition, targetYaw)
                .add(0.0D, -1.775D, 0.0D);
    }

    private Vec3 getLargePhysicalLatchAnchorAt(LivingEntity target, int slot, Vec3 targetPosition,
                                               float targetYaw) {
        if (target instanceof BrachiosaurusEntity brachiosaurus) {
            return brachiosaurus.getRaptorLatchAnchorAt(slot, targetPosition, targetYaw);
        }
        if (target instanceof TyrannosaurusEntity tyrannosaurus) {
            return tyrannosaurus.getRaptorLatchAnchorAt(slot, targetPosition, targetYaw);
        }
        // Slots outside 0-5 wrap around. Even slots use the negative lateral side and odd slots
        // the positive side. Row 0 sits toward the facing direction.
        int normalizedSlot = Math.floorMod(slot, 6);
        int side = (normalizedSlot & 1) == 0 ? -1 : 1;
        int row = normalizedSlot / 2;
        Vec3 facing = Vec3.directionFromRotation(0.0F, targetYaw);
        facing = new Vec3(facing.x, 0.0D, facing.z);
        // A degenerate facing falls back to +Z.
        if (facing.lengthSqr() < 0.001D) {
            facing = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            facing = facing.normalize();
        }
        Vec3 lateral = new Vec3(-facing.z, 0.0D, facing.x);
        // Three rows along the body, each with a left and a right slot.
        double alongBody = switch (row) {
            case 0 -> target.getBbWidth() * 0.58D;
            case 1 -> 0.0D;
            default -> -target.getBbWidth() * 0.58D;
        };
        double vertical = target.getBbHeight() * switch (row) {
            case 0 -> 0.59D;
            case 1 -> 0.48D;
            default -> 0.37D;
        };
        // For example, a target 4 wide and 3 tall at slot 3 gives row 1, along 0, vertical 1.44
        // and outward 1.70.
        double outward = target.getBbWidth() * 0.39D + 0.14D;
        return targetPosition.add(facing.scale(alongBody))
                .add(lateral.scale(side * outward))
                .add(0.0D, vertical, 0.0D);
    }

    private Vec3 getLargeLatchContactCentre(LivingEntity target, int slot) {
        return getLargeLatchContactCentreAt(target, slot, target.position(), target.getYRot());
    }

    /**
     * Same row placement as the anchor but on the body midline, so both slots of a row share one
     * contact centre.
     */
    private Vec3 getLargeLatchContactCentreAt(LivingEntity target, int slot,
                                              Vec3 targetPosition, float targetYaw) {
        if (target instanceof BrachiosaurusEntity brachiosaurus) {
            return brachiosaurus.getRaptorLatchContactCentreAt(slot, targetPosition, targetYaw);
        }
        if (target instanceof TyrannosaurusEntity tyrannosaurus) {
            return tyrannosaurus.getRaptorLatchContactCentreAt(slot, targetPosition, targetYaw);
        }
        int row = Math.floorMod(slot, 6) / 2;
        Vec3 facing = Vec3.directionFromRotation(0.0F, targetYaw);
        facing = new Vec3(facing.x, 0.0D, facing.z);
        if (facing.lengthSqr() < 0.001D) {
            facing = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            facing = facing.normalize();
        }
        double alongBody = switch (row) {
            case 0 -> target.getBbWidth() * 0.58D;
            case 1 -> 0.0D;
            default -> -target.getBbWidth() * 0.58D;
        };
        double vertical = target.getBbHeight() * switch (row) {
            case 0 -> 0.59D;
            case 1 -> 0.48D;
            default -> 0.37D;
        };
        return targetPosition.add(facing.scale(alongBody)).add(0.0D, vertical, 0.0D);
    }

    private double largeTargetContactReach(LivingEntity target) {
        if (target instanceof BrachiosaurusEntity) return 5.4D;
        if (target instanceof TyrannosaurusEntity tyrannosaurus) return tyrannosaurus.raptorLatchContactReach();
        // Other targets use half their width. In the body test this is scaled by 0.82 and never
        // goes below 2.25.
        return target.getBbWidth() * 0.50D;
    }

    private int chooseLatchSlot(LivingEntity target) {
        boolean[] reserved = new boolean[6];
        List<VelociraptorEntity> allies = level().getEntitiesOfClass(
                VelociraptorEntity.class, target.getBoundingBox().inflate(31.0D),
                raptor -> raptor != this && raptor.isAlive());
        for (VelociraptorEntity ally : allies) {
            boolean latched = (ally.getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT
                    || ally.getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE)
                    && ally.entityData.get(ATTACHED_TARGET_ID) == target.getId();
            // Operator precedence matters here. A circling ally counts only while its setup target
            // is this target, but an ally in windup or in the air counts for any pending slot.
            boolean preparing = ally.pendingLatchSlot >= 0 && ally.getTarget() == target
                    && (ally.getBehaviorState() == VelociraptorBehaviorState.CIRCLE
                        && ally.pounceSetupTargetEntityId == target.getId()
                        || ally.getBehaviorState() == VelociraptorBehaviorState.POUNCE_WINDUP
                        || ally.getBehaviorState() == VelociraptorBehaviorState.POUNCE_AIR);
            // A latched ally's slot takes precedence over its pending slot.
            int slot = latched ? ally.getLatchSlot() : preparing ? ally.pendingLatchSlot : -1;
            if (slot >= 0 && slot < reserved.length) reserved[slot] = true;
        }

        int[] priority = sideRelativeToTarget(target) < 0
                ? new int[]{4, 2, 0, 5, 3, 1} : new int[]{5, 3, 1, 4, 2, 0};
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        // Priority order only breaks distance ties, because a later slot replaces the best one
        // only when it is strictly closer. Returns -1 when all six slots are reserved.
        for (int slot : priority) {
            if (reserved[slot]) continue;
            // Distance is measured to the latch position, which is at foot level like position().
            double distance = position().distanceToSqr(getLargeLatchPosition(target, slot));
            if (distance < bestDistance) { bestDistance = distance; best = slot; }
        }
        return best;
    }

    // Returns -1 or 1 depending on which side of the target's facing this raptor stands.
    private int sideRelativeToTarget(LivingEntity target) {
        Vec3 forward = this.horizontalForward(target);
        Vec3 lateral = new Vec3(-forward.z, 0.0D, forward.x);
        // A raptor exactly ahead of or behind the target gets a dot product of 0 and counts as
        // side 1.
        return lateral.dot(this.position().subtract(target.position())) < 0.0D ? -1 : 1;
    }

    private int countAllLatchers(LivingEntity target) {
        int count = 0;
        // This counts latchers from every pack within 32 blocks of the target, not only this
        // raptor's pack.
        for (VelociraptorEntity raptor : this.level().getEntitiesOfClass(VelociraptorEntity.class, target.getBoundingBox().inflate(32.0D), candidate -> candidate.isAlive())) {
            if ((raptor.getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT
                    || raptor.getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE)
                    && raptor.entityData.get(ATTACHED_TARGET_ID) == target.getId()) {
                count++;
            }
        }
        return count;
    }

    private int countLatchersInMembers(List<VelociraptorEntity> members, LivingEntity target) {
        int count = 0;
        for (VelociraptorEntity member : members) {
            if (member.isAlive()
                    && (member.getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT
                    || member.getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE)
                    && member.entityData.get(ATTACHED_TARGET_ID) == target.getId()) {
                count++;
            }
        }
        return count;
    }

    private int countLatchers(LivingEntity target) {
        // This counts only adult members of this pack, in a 56-wide, 24-high box around the
        // target.
        return this.countLatchersInMembers(this.activePackMembers(target), target);
    }

    private boolean packHasWeakPreyPin(LivingEntity target) {
        // The caller is excluded, so this asks whether another raptor holds the pin.
        for (VelociraptorEntity raptor : this.level().getEntitiesOfClass(VelociraptorEntity.class, target.getBoundingBox().inflate(24.0D), candidate -> candidate != this && candidate.isAlive())) {
            if ((raptor.getBehaviorState() == VelociraptorBehaviorState.PIN_PREY_CONTACT
                    || raptor.getBehaviorState() == VelociraptorBehaviorState.PIN_PREY)
                    && raptor.entityData.get(ATTACHED_TARGET_ID) == target.getId()) {
                return true;
            }
        }
        return false;
    }

    private boolean packHasPlayerPin(LivingEntity target) {
        // Unlike the weak-prey check, the caller is counted, so its own pin makes this true.
        for (VelociraptorEntity raptor : this.level().getEntitiesOfClass(VelociraptorEntity.class, target.getBoundingBox().inflate(24.0D), candidate -> candidate.isAlive())) {
            if ((raptor.getBehaviorState() == VelociraptorBehaviorState.PIN_CONTACT
                    || raptor.getBehaviorState() == VelociraptorBehaviorState.PIN_PLAYER)
                    && raptor.entityData.get(ATTACHED_TARGET_ID) == target.getId()) {
                return true;
            }
        }
        return false;
    }

    private boolean isLargeLatchTarget(LivingEntity target) {
        return target instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby()
                || target instanceof TyrannosaurusEntity tyrannosaurus && !tyrannosaurus.isBaby();
    }

    private int requiredPackSizeForLargeTarget(LivingEntity target) {
        // Tyrannosaurus needs 6 adults; any other large target needs 8.
        return target instanceof TyrannosaurusEntity ? 6 : 8;
    }

    private boolean cleanPackCanConsiderLargeTarget(LivingEntity target, float minHunger) {
        // Large targets are never considered on the client or while the pack is retreating.
        if (!(this.level() instanceof ServerLevel serverLevel)
                || VelociraptorPackCoordinator.isRetreating(serverLevel, this.packId, serverLevel.getGameTime())) return false;
        int adults = this.nearbyAdultPackCount();
        int required = this.requiredPackSizeForLargeTarget(target);
        if (adults < required || this.getHunger() < minHunger) return false;
        if (target instanceof BrachiosaurusEntity) {
            // The herd count includes the target itself when it is an adult, so a lone adult gives
            // 1 and needs no extra raptors; three adults need 8 + 2 * 2 = 12.
            int herdSize = this.level().getEntitiesOfClass(BrachiosaurusEntity.class, target.getBoundingBox().inflate(26.0D), brachiosaurus -> brachiosaurus.isAlive() && !brachiosaurus.isBaby()).size();
            // Every extra adult in the herd demands two more raptors.
            return herdSize <= 1 || adults >= required + (herdSize - 1) * 2;
        }
        return true;
    }

    public boolean isPackAlly(@Nullable Entity entity) {
        if (entity instanceof VelociraptorEntity other) {
            if (other == this) return true;
            if (packId.equals(other.packId)) return true;
            UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
            // Raptors from different packs are allies only when both have owners with the same
            // UUID; two raptors without owners never match here.
            return owner != null && owner.equals(other.getOwnerReference() == null ? null : other.getOwnerReference().getUUID());
        }
        return false;
    }

    private List<VelociraptorEntity> nearbyPackMembers(double radius) {
        return this.level().getEntitiesOfClass(VelociraptorEntity.class, this.getBoundingBox().inflate(radius), entity -> entity.isAlive() && this.packId.equals(entity.packId));
    }

    private List<VelociraptorEntity> activePackMembers(@Nullable LivingEntity target) {
        AABB box = target == null
                ? this.getBoundingBox().inflate(56.0D, 24.0D, 56.0D)
                : target.getBoundingBox().inflate(56.0D, 24.0D, 56.0D);
        return this.level().getEntitiesOfClass(VelociraptorEntity.class, box, member -> member.isAlive()
                && this.packId.equals(member.packId)
                && !member.isBaby());
    }

    private int nearbyAdultPackCount() {
        // The radius is at least 64, and the default 48 gives 64.8; an adult caller counts itself.
        return (int) this.nearbyPackMembers(Math.max(this.territoryRadius * 1.35D, 64.0D)).stream().filter(entity -> !entity.isBaby()).count();
    }

    private void refreshPackProfile(ServerLevel world) {
        // Coordinator work runs at most once per 100-tick cooldown.
        if (this.packProfileCooldown > 0) return;
        this.packProfileCooldown = PACK_PROFILE_INTERVAL;
        VelociraptorPackCoordinator.maintenance(world, this.packId, world.getGameTime());
        VelociraptorPackCoordinator.configureTerritory(world, this.packId, this.territoryCenter, this.territoryRadius);
        // Role scan radius is twice the territory radius, at least 96; the default 48 gives 96.
        List<VelociraptorEntity> members = this.nearbyPackMembers(Math.max(this.territoryRadius * 2.0D, 96.0D));
        VelociraptorPackCoordinator.refreshRoles(world, this.packId, members, world.getGameTime());
        // The role is read only after refreshRoles so the rank reflects this scan of members.
        VelociraptorPackRank rank = VelociraptorPackCoordinator.role(world, this.packId, this.getUUID(), this.isBaby());
        this.entityData.set(PACK_RANK, rank.id());
        this.updateJuvenileStage();
    }

    private void updateJuvenileStage() {
        VelociraptorJuvenileStage stage;
        if (!this.isBaby()) {
            stage = VelociraptorJuvenileStage.FULL_HUNTER;
        } else {
            int age = this.getAge();
            // Baby age is negative and counts up toward 0; an age of -3000 gives ASSIST_PIN, and a
            // baby between -1200 and 0 is already FULL_HUNTER.
            if (age <= -18000) stage = VelociraptorJuvenileStage.FOLLOW;
            else if (age <= -12000) stage = VelociraptorJuvenileStage.PLAY_STALK;
            else if (age <= -6000) stage = VelociraptorJuvenileStage.CHASE_SMALL_PREY;
            else if (age <= -1200) stage = VelociraptorJuvenileStage.ASSIST_PIN;
            else stage = VelociraptorJuvenileStage.FULL_HUNTER;
        }
        this.entityData.set(JUVENILE_STAGE, stage.id());
        // Babies always report JUVENILE here, even if refreshPackProfile just stored a coordinator
        // role, so this call has to stay after that write; adults keep whatever rank was already
        // set.
        this.entityData.set(PACK_RANK, this.isBaby() ? VelociraptorPackRank.JUVENILE.id() : this.entityData.get(PACK_RANK));
    }

    private void tickStaminaAndInjuries(ServerLevel world) {
        VelociraptorBehaviorState state = this.getBehaviorState();
        float staminaDelta;
        // Order matters: resting or feeding recovers first, then a still non-combat raptor, and
        // POUNCE_AIR is checked before the general attached drain.
        if (state == VelociraptorBehaviorState.REST || state == VelociraptorBehaviorState.FEED) {
            staminaDelta = 0.34F;
        } else if (!state.isCombatState() && this.getDeltaMovement().horizontalDistanceSqr() < 0.008D) {
            staminaDelta = 0.14F;
        } else if (state == VelociraptorBehaviorState.POUNCE_AIR) {
            staminaDelta = -0.30F;
        } else if (state.isAttachedState()) {
            staminaDelta = -0.14F;
        } else if (state == VelociraptorBehaviorState.CHASE_PLAYER || this.getDeltaMovement().horizontalDistanceSqr() > 0.08D) {
            staminaDelta = -0.06F;
        } else if (state == VelociraptorBehaviorState.CIRCLE) {
            staminaDelta = -0.02F;
        } else {
            staminaDelta = 0.04F;
        }
        // Above 82 hunger only recovery is halved; 0.34 becomes 0.17, while drains stay unchanged.
        if (this.getHunger() > 82.0F && staminaDelta > 0.0F) {
            staminaDelta *= 0.50F;
        }
        this.setStamina(this.getStamina() + staminaDelta);
        // A 45-tick slowness renewed every 30 ticks keeps a leg injury's slow unbroken.
        if (this.hasInjury(VelociraptorInjury.LEG) && this.tickCount % 30 == 0) {
            this.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 0, false, false));
        }
        if (this.hasInjury(VelociraptorInjury.BLEEDING)) {
            if (this.bleedPulseCooldown > 0) {
                this.bleedPulseCooldown--;
            } else {
                // After a hit the cooldown counts down from 100 to 0, so bleeding deals 1 damage
                // every 101 ticks.
                this.bleedPulseCooldown = 100;
                super.hurtServer((ServerLevel) super.level(), this.damageSources().generic(), 1.0F);
            }
        }
        if (this.injuryRecoveryTicks > 0) {
            this.injuryRecoveryTicks--;
        } else if (this.entityData.get(INJURY_MASK) != 0 && this.getStamina() > 72.0F && this.getHunger() < 58.0F && this.random.nextInt(120) == 0) {
            int mask = this.entityData.get(INJURY_MASK);
            // Only one injury heals per recovery, lowest bit first; a mask of 0b0110 becomes
            // 0b0100, then the 800-tick wait starts again.
            int lowest = Integer.lowestOneBit(mask);
            this.entityData.set(INJURY_MASK, mask & ~lowest);
            this.injuryRecoveryTicks = 800;
        }
    }

    private void addInjury(VelociraptorInjury injury, int recoveryTicks) {
        this.entityData.set(INJURY_MASK, this.entityData.get(INJURY_MASK) | injury.mask());
        // A new injury never shortens a longer recovery wait that is already running.
        this.injuryRecoveryTicks = Math.max(this.injuryRecoveryTicks, recoveryTicks);
    }

    private float biteDamageMultiplier() {
        // A jaw injury cuts bite damage to 58 percent.
        return this.hasInjury(VelociraptorInjury.JAW) ? 0.58F : 1.0F;
    }

    private boolean canPounceWithCurrentCondition() {
        return this.getStamina() >= STAMINA_MIN_POUNCE && !this.hasInjury(VelociraptorInjury.LEG);
    }

    private boolean canLatchWithCurrentCondition() {
        return this.getStamina() >= STAMINA_MIN_LATCH && !this.hasInjury(VelociraptorInjury.CLAW) && !this.hasInjury(VelociraptorInjury.LEG);
    }

    private void playPackCall(VelociraptorCallType type) {
        float pitch = switch (type) {
            case HUNT_RALLY, TERRITORIAL -> 0.82F;
            case ALARM, DISTRESS -> 1.35F;
            case RETREAT -> 0.72F;
            case FOOD -> 1.12F;
            default -> 1.0F;
        };
        SoundEvent sound = type == VelociraptorCallType.TERRITORIAL ? SoundEvents.PARROT_AMBIENT : SoundEvents.PARROT_AMBIENT;
        this.playSound(sound, type == VelociraptorCallType.ALARM ? 1.25F : 0.85F, pitch);
    }

    private boolean respondToPackCall(ServerLevel world) {
        VelociraptorPackCoordinator.CallSnapshot call = VelociraptorPackCoordinator.activeCall(world, this.packId, world.getGameTime());
        // The call is synced even when it is NONE, so clients see it clear.
        this.entityData.set(ACTIVE_CALL, call.type.id());
        if (call.type == VelociraptorCallType.NONE) return false;
        if (call.type == VelociraptorCallType.RETREAT || VelociraptorPackCoordinator.isRetreating(world, this.packId, world.getGameTime())) {
            if (this.getBehaviorState().isAttachedState()) this.releaseAttachment(true);
            super.setTarget(null);
            this.releaseAttackToken(world, 40);
            // Entered only once, so the unbounded retreat timer is not restarted on every tick.
            if (this.getBehaviorState() != VelociraptorBehaviorState.RETREAT) this.enterState(VelociraptorBehaviorState.RETREAT, Integer.MAX_VALUE);
            BlockPos den = VelociraptorPackCoordinator.denSite(world, this.packId, this.territoryCenter);
            Vec3 denPoint = Vec3.atCenterOf(this.groundSite(world, den));
            this.getNavigation().moveTo(denPoint.x, denPoint.y, denPoint.z, 1.12D);
            return true;
        }
        // Babies never join a rally.
        if (call.type == VelociraptorCallType.HUNT_RALLY && call.target != null && !this.isBaby()) {
            if (this.shouldJoinSharedHunt(call.target)) {
                if (!this.isPackAlly(call.target)) {
                    super.setTarget(call.target);
                    if (!this.getBehaviorState().isCombatState()) this.enterState(VelociraptorBehaviorState.RALLY, 48);
                    // Returns false so normal combat handling continues with the new target.
                    return false;
                }
            }
        }
        if (call.type == VelociraptorCallType.FOOD && this.getHunger() > 8.0F) return this.tickPackLife(world);
        if (call.type == VelociraptorCallType.ALARM || call.type == VelociraptorCallType.DISTRESS || call.type == VelociraptorCallType.TERRITORIAL) {
            if (call.target != null && this.isValidPrey(call.target)) {
                super.setTarget(call.target);
                return false;
            }
            // 64 is 8 blocks squared; inside that range the raptor stops and stays alert.
            if (this.position().distanceToSqr(call.origin) > 64.0D) this.getNavigation().moveTo(call.origin.x, call.origin.y, call.origin.z, 1.05D);
            else this.getNavigation().stop();
            if (this.getBehaviorState() != VelociraptorBehaviorState.ALERT) this.enterState(VelociraptorBehaviorState.ALERT, 50);
            // Only sentinels, or calls with urgency 2 or more, take over the rest of this tick.
            return this.getPackRank() == VelociraptorPackRank.SENTINEL || call.urgency >= 2;
        }
        // 169 is 13 blocks squared; contact calls from closer members are ignored.
        if (call.type == VelociraptorCallType.CONTACT && this.position().distanceToSqr(call.origin) > 169.0D) {
            this.getNavigation().moveTo(call.origin.x, call.origin.y, call.origin.z, 0.92D);
            if (this.getBehaviorState() != VelociraptorBehaviorState.RALLY) this.enterState(VelociraptorBehaviorState.RALLY, 50);
            return true;
        }
        return false;
    }

    private boolean shouldPrioritisePackLife(ServerLevel world) {
        // Checks run in priority order: retreat, carried food, carcass, then low stamina or
        // injury.
        if (VelociraptorPackCoordinator.isRetreating(world, this.packId, world.getGameTime())) return true;
        if (this.carriedFood > 0.01F) return true;
        if (VelociraptorPackCoordinator.carcass(world, this.packId, world.getGameTime()).available() && this.getHunger() > 8.0F) return true;
        if (this.getStamina() < 27.0F || this.entityData.get(INJURY_MASK) != 0) return true;
        if (this.getPackRank() == VelociraptorPackRank.SENTINEL && this.packHasNestDependants(world)) return true;
        return this.getHunger() < 26.0F;
    }

    private boolean tickPackLife(ServerLevel world) {
        long now = world.getGameTime();
        if (VelociraptorPackCoordinator.isRetreating(world, this.packId, now)) {
            BlockPos den = VelociraptorPackCoordinator.denSite(world, this.packId, this.territoryCenter);
            Vec3 denPoint = Vec3.atCenterOf(this.groundSite(world, den));
            if (this.getBehaviorState() != VelociraptorBehaviorState.RETREAT) this.enterState(VelociraptorBehaviorState.RETREAT, Integer.MAX_VALUE);
            this.getNavigation().moveTo(denPoint.x, denPoint.y, denPoint.z, 1.08D);
            return true;
        }
        if (this.carriedFood > 0.01F) {
            this.tickFoodDelivery(world);
            return true;
        }

        VelociraptorPackCoordinator.CarcassSnapshot carcass = VelociraptorPackCoordinator.carcass(world, this.packId, now);
        // The ecosystem is searched only when the pack has no carcass and the raptor is hungry
        // enough or infants need food.
        if (!carcass.available() && this.ecosystemScanCooldown <= 0 && (this.getHunger() >= 42.0F || this.hungryInfantsNearby())) {
            // The next scan comes 80 to 119 ticks later, varied by UUID so pack members spread
            // their scans; floorMod keeps the offset non-negative for negative hash codes.
            this.ecosystemScanCooldown = 80 + Math.floorMod(this.getUUID().hashCode(), 40);
            EcosystemSavedData.CarcassSnapshot ecosystemCarcass = EcosystemCoordinator.acquireForRaptorPack(world, this, this.nearbyAdultPackCount(), Math.max(this.territoryRadius * 1.35D, 56.0D));
            if (ecosystemCarcass != null) {
                VelociraptorPackCoordinator.adoptEcosystemCarcass(world, this.packId, ecosystemCarcass, now);
                VelociraptorPackCoordinator.issueCall(world, this.packId, VelociraptorCallType.FOOD, ecosystemCarcass.position(), null, 2, now, 400);
                // Reads the carcass again so the adopted one is fed on in this same tick.
                carcass = VelociraptorPackCoordinator.carcass(world, this.packId, now);
            }
        }
        if (carcass.available() && (this.getHunger() > 8.0F || this.hungryInfantsNearby())) {
            this.tickCarcassFeeding(world, carcass);
            return true;
        }

        // Weather and time-of-day routines outrank resting, nesting, sentinel duty and patrol.
        if (this.tickEnvironmentalSchedule(world)) return true;

        if (this.getStamina() < 42.0F || this.entityData.get(INJURY_MASK) != 0) {
            this.tickRestAtDen(world);
            return true;
        }

        this.tryLayTerritoryEgg(world);
        if (this.packHasNestDependants(world) && (this.getPackRank() == VelociraptorPackRank.SENTINEL || this.getPackRank() == VelociraptorPackRank.FLANKER)) {
            this.tickNestGuard(world);
            return true;
        }
        if (this.getPackRank() == VelociraptorPackRank.SENTINEL) {
            this.tickSentinel(world);
            return true;
        }
        // Drinking is tried only below 68 stamina, and patrol runs when tickDrink declines.
        if (this.getStamina() < 68.0F && this.tickDrink(world)) return true;
        this.tickTerritoryRoute(world);
        return true;
    }

    private boolean tickEnvironmentalSchedule(ServerLevel world) {
        // floorMod keeps the time of day in 0 to 23999 even for a negative clock.
        long time = Math.floorMod(world.getOverworldClockTime(), 24000L);
        boolean daytime = time >= 1200L && time <= 9000L;
        boolean dusk = time >= 11500L && time <= 13500L;

        // During thunder a raptor without a target heads home; the ALARM call is limited to once
        // per 300 ticks.
        if (world.isThundering() && this.getTarget() == null) {
            if (this.socialCallCooldown <= 0) {
                VelociraptorPackCoordinator.issueCall(world, this.packId, VelociraptorCallType.ALARM, this.position(), null, 2, world.getGameTime(), 160);
                this.playPackCall(VelociraptorCallType.ALARM);
                this.socialCallCooldown = 300;
            }
            BlockPos center = this.groundSite(world, VelociraptorPackCoordinator.denSite(world, this.packId, this.territoryCenter));
            Vec3 pos = Vec3.atCenterOf(center);
            this.enterIfNeeded(VelociraptorBehaviorState.RETURN_TERRITORY, Integer.MAX_VALUE);
            this.getNavigation().moveTo(pos.x, pos.y, pos.z, 0.96D);
            return true;
        }

        // The leader's dusk call does not return, so the rest of the schedule still runs this
        // tick.
        if (dusk && this.getPackRank() == VelociraptorPackRank.LEADER && this.socialCallCooldown <= 0) {
            VelociraptorPackCoordinator.issueCall(world, this.packId, VelociraptorCallType.CONTACT, this.position(), null, 1, world.getGameTime(), 160);
            this.playPackCall(VelociraptorCallType.CONTACT);
            this.enterState(VelociraptorBehaviorState.SOCIAL_CALL, 36);
            this.socialCallCooldown = 360;
        }

        // Sentinels never take the daytime rest.
        if (daytime && this.getHunger() < 44.0F && this.getStamina() < 94.0F && this.getPackRank() != VelociraptorPackRank.SENTINEL) {
            this.tickRestAtDen(world);
            return true;
        }
        return false;
    }

    private boolean isNightHuntWindow() {
        long time = Math.floorMod(this.level().getOverworldClockTime(), 24000L);
        // The window wraps past midnight, covering 12500 to 23999 and 0 to 1000.
        return time >= 12500L || time <= 1000L;
    }

    /**
     * Checks run in priority order: carry food to hungry infants, stand lookout for hungry
     * packmates, wait for a feeding turn, approach, then eat. The claim is touched every tick
     * before any branch returns.
     */
    private void tickCarcassFeeding(ServerLevel level, VelociraptorPackCoordinator.CarcassSnapshot carcass) {
        double distanceSq = position().distanceToSqr(carcass.position);
        VelociraptorPackCoordinator.touchCarcassClaim(level, packId, position());
        if (hungryInfantsNearby() && !isBaby()
                && (getPackRank() == VelociraptorPackRank.HUNTER || getPackRank() == VelociraptorPackRank.LEADER)
                && carriedFood <= 0.01F && carcass.food > 12.0F) {
            // 6.25 is 2.5 blocks squared.
            if (distanceSq > 6.25) {
                setFeedingActive(false);
                enterIfNeeded(VelociraptorBehaviorState.CARRY_FOOD, Integer.MAX_VALUE);
                getNavigation().moveTo(carcass.position.x, carcass.position.y, carcass.position.z, 0.98);
                return;
            }
            // If nothing is handed out, the raptor falls through and feeds normally.
            carriedFood = VelociraptorPackCoordinator.takeFoodForDelivery(level, packId, FOOD_DELIVERY_AMOUNT, level.getGameTime());
            if (carriedFood > 0.0F) {
                setFeedingActive(false);
                enterState(VelociraptorBehaviorState.CARRY_FOOD, Integer.MAX_VALUE);
                return;
            }
        }
        if (getPackRank() == VelociraptorPackRank.SENTINEL && nearbyPackMembers(16.0).stream()
                .anyMatch(member -> member != this && member.getHunger() > 8.0F && !member.isBaby())) {
            // floorMod keeps the angle in 0..359 even for a negative hash (hash -10 gives 350
            // degrees), so each sentinel keeps a stable spot on a 9-block ring around the carcass.
            double angle = Math.floorMod(getUUID().hashCode(), 360) * Math.PI / 180.0;
            Vec3 lookoutPoint = carcass.position.add(Math.cos(angle) * 9.0, 0.0, Math.sin(angle) * 9.0);
            setFeedingActive(false);
            getNavigation().moveTo(lookoutPoint.x, lookoutPoint.y, lookoutPoint.z, 0.72);
            enterIfNeeded(VelociraptorBehaviorState.SENTINEL, Integer.MAX_VALUE);
            scanForTerritoryThreat(level, 38.0);
            return;
        }
        // The switch expression has no default, so adding a rank without a case here fails to
        // compile.
        int turnOrder = switch (getPackRank()) {
            case LEADER -> 0;
            case FLANKER -> 3;
            case HUNTER -> 2;
            case SENTINEL -> 4;
            case JUVENILE -> 1;
        };
        if (!VelociraptorPackCoordinator.requestFeedingTurn(level, packId, getUUID(), turnOrder, level.getGameTime())) {
            setFeedingActive(false);
            // The 5.2-block waiting ring lies outside the 2.2-block eating range checked below.
            double angle = Math.floorMod(getUUID().hashCode(), 360) * Math.PI / 180.0;
            Vec3 waitingPoint = carcass.position.add(Math.cos(angle) * 5.2, 0.0, Math.sin(angle) * 5.2);
            getNavigation().moveTo(waitingPoint.x, waitingPoint.y, waitingPoint.z, 0.74);
            enterIfNeeded(VelociraptorBehaviorState.FEED, Integer.MAX_VALUE);
            return;
        }
        // 4.84 is 2.2 blocks squared.
        if (distanceSq > 4.840000000000001) {
            setFeedingActive(false);
            getNavigation().moveTo(carcass.position.x, carcass.position.y, carcass.position.z, 0.82);
            enterIfNeeded(VelociraptorBehaviorState.FEED, Integer.MAX_VALUE);
            return;
        }
        getNavigation().stop();
        enterIfNeeded(VelociraptorBehaviorState.FEED, Integer.MAX_VALUE);
        setFeedingActive(true);
        // The counter runs 1..32 and the bite lands on tick 7, giving one bite per 32-tick cycle.
        // setFeedingActive resets it to 0 when feeding starts, so the first bite comes on the
        // seventh tick of eating.
        feedingCycleTicks++;
        if (feedingCycleTicks > FEEDING_CYCLE_TICKS) {
            feedingCycleTicks = 1;
            advanceAnimationSequence();
        }
        if (feedingCycleTicks == FEEDING_BITE_TICK) {
            float eaten = VelociraptorPackCoordinator.consumeCarcass(
                level, packId, getUUID(), isBaby() ? 1.7F : 2.4F, level.getGameTime());
            if (eaten > 0.0F) {
                // eaten can be less than requested. A full adult bite of 2.4 lowers hunger by 3.24
                // and raises stamina by 1.8.
                setHunger(getHunger() - eaten * (isBaby() ? 1.75F : 1.35F));
                setStamina(getStamina() + eaten * 0.75F);
                playSound(SoundEvents.FOX_BITE, 0.55F, isBaby() ? 1.3F : 0.82F);
            }
        }
        // Releasing the turn lets the next pack member eat. Without it, the turn stays with this
        // raptor while it rests.
        if (getHunger() <= 5.0F) {
            setFeedingActive(false);
            VelociraptorPackCoordinator.releaseFeedingTurn(level, packId, getUUID());
            enterState(VelociraptorBehaviorState.REST, 60);
        }
    }

    /**
     * Synced data is written only when the value changes. Staying inactive still clears the cycle,
     * so a resumed meal restarts from tick 0; staying active keeps it running.
     */
    private void setFeedingActive(boolean active) {
        if (entityData.get(FEEDING_ACTIVE) == active) {
            if (!active) {
                feedingCycleTicks = 0;
            }
            return;
        }
        entityData.set(FEEDING_ACTIVE, active);
        feedingCycleTicks = 0;
        if (active) {
            advanceAnimationSequence();
        }
    }

    private void tickFoodDelivery(ServerLevel level) {
        BlockPos deliveryPoint = groundSite(
            level, VelociraptorPackCoordinator.nestSite(level, packId, territoryCenter));
        Vec3 target = Vec3.atCenterOf(deliveryPoint);
        enterIfNeeded(VelociraptorBehaviorState.CARRY_FOOD, Integer.MAX_VALUE);
        if (position().distanceToSqr(target) > 9.0) {
            getNavigation().moveTo(target.x, target.y, target.z, 0.96);
            return;
        }
        getNavigation().stop();
        List<VelociraptorEntity> infants = level.getEntitiesOfClass(
            VelociraptorEntity.class,
            new AABB(deliveryPoint).inflate(18.0),
            raptor -> raptor.isAlive() && raptor.isBaby()
                && packId.equals(raptor.packId));
        // Hungriest first, but every infant gets the same share. For example, 12 food among 3
        // infants gives 4 each: hunger -6.8, stamina +2.6.
        infants.sort(Comparator.comparingDouble(VelociraptorEntity::getHunger).reversed());
        if (infants.isEmpty()) {
            // With no infants present, the carrier eats the load itself at 0.75: 12 food lowers
            // hunger by 9.
            setHunger(getHunger() - carriedFood * 0.75F);
        } else {
            float share = carriedFood / infants.size();
            for (VelociraptorEntity infant : infants) {
                infant.setHunger(infant.getHunger() - share * 1.7F);
                infant.setStamina(infant.getStamina() + share * 0.65F);
                infant.enterIfNeeded(VelociraptorBehaviorState.FEED, 45);
            }
            VelociraptorPackCoordinator.issueCall(
                level, packId, VelociraptorCallType.FOOD, target,
                null, 1, level.getGameTime(), 80);
        }
        // Clearing the load lets the carriedFood <= 0.01 test in tickCarcassFeeding allow another
        // fetch.
        carriedFood = 0.0F;
        enterState(VelociraptorBehaviorState.GUARD_NEST, 60);
    }

    /**
     * The search radius is never below 48 blocks. Only infants with hunger above 34 count.
     */
    private boolean hungryInfantsNearby() {
        return level().getEntitiesOfClass(
            VelociraptorEntity.class,
            getBoundingBox().inflate(Math.max(territoryRadius, 48.0)),
            raptor -> raptor.isAlive() && raptor.isBaby()
                && packId.equals(raptor.packId) && raptor.getHunger() > 34.0F).stream()
            .findAny().isPresent();
    }

    private void tickRestAtDen(ServerLevel level) {
        BlockPos denPoint = groundSite(
            level, VelociraptorPackCoordinator.denSite(level, packId, territoryCenter));
        Vec3 denCenter = Vec3.atCenterOf(denPoint);
        enterIfNeeded(VelociraptorBehaviorState.REST, Integer.MAX_VALUE);
        if (position().distanceToSqr(denCenter) > 16.0) {
            getNavigation().moveTo(denCenter.x, denCenter.y, denCenter.z, 0.72);
            return;
        }
        getNavigation().stop();
        setStamina(getStamina() + 0.24F);
        // Rest ends only with stamina above 78 and no injury bits set. At 0.24 per tick,
        // recovering from 0 takes about 325 ticks.
        if (getStamina() > 78.0F && entityData.get(INJURY_MASK) == 0) {
            enterState(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
        }
    }

    private boolean packHasNestDependants(ServerLevel level) {
        BlockPos nestPoint = VelociraptorPackCoordinator.nestSite(level, packId, territoryCenter);
        AABB nestArea = new AABB(nestPoint).inflate(22.0);
        boolean eggs = !level.getEntitiesOfClass(
                VelociraptorEggEntity.class,
                nestArea,
                egg -> egg.isAlive() && egg.belongsToPack(packId))
                .isEmpty();
        boolean infants = !level.getEntitiesOfClass(
                VelociraptorEntity.class,
                nestArea,
                member -> member.isAlive() && member.isBaby()
                        && packId.equals(member.packId))
                .isEmpty();
        return eggs || infants;
    }

    private void tickNestGuard(ServerLevel level) {
        BlockPos nestPoint = groundSite(
            level, VelociraptorPackCoordinator.nestSite(level, packId, territoryCenter));
        // Six slots sit 6.5 blocks from the nest. Even slots circle one way and odd slots the
        // other, at 0.003 rad per game tick, which is about 2094 ticks per lap.
        int slot = Math.floorMod(getUUID().hashCode(), 6);
        double angle = slot * Math.PI * 2.0 / 6.0
            + level.getGameTime() * (slot % 2 == 0 ? 0.003 : -0.003);
        Vec3 guardPoint = groundPoint(
            Vec3.atCenterOf(nestPoint).add(
                Math.cos(angle) * 6.5, 0.0, Math.sin(angle) * 6.5),
            nestPoint.getY());
        enterIfNeeded(VelociraptorBehaviorState.GUARD_NEST, Integer.MAX_VALUE);
        getNavigation().moveTo(guardPoint.x, guardPoint.y, guardPoint.z, 0.74);
        scanForTerritoryThreat(level, 30.0);
    }

    private void tickSentinel(ServerLevel level) {
        int slot = Math.floorMod(getUUID().hashCode(), 2);
        Vec3 lookoutPoint = Vec3.atCenterOf(groundSite(
            level, VelociraptorPackCoordinator.lookoutSite(level, packId, slot, territoryCenter)));
        enterIfNeeded(VelociraptorBehaviorState.SENTINEL, Integer.MAX_VALUE);
        if (position().distanceToSqr(lookoutPoint) > 9.0) {
            getNavigation().moveTo(lookoutPoint.x, lookoutPoint.y, lookoutPoint.z, 0.78);
        } else {
            getNavigation().stop();
            // Every 80 ticks the sentinel swings 75 degrees left or right. The head follows so it
            // faces the new direction.
            if (tickCount % 80 == 0) {
                setYRot(getYRot() + (random.nextBoolean() ? 75.0F : -75.0F));
                yHeadRot = getYRot();
            }
        }
        scanForTerritoryThreat(level, 42.0);
    }

    private void scanForTerritoryThreat(ServerLevel level, double radius) {
        // The box spans the radius horizontally but only 12 blocks vertically. The nearest
        // qualifying intruder is chosen.
        LivingEntity intruder = level.getEntitiesOfClass(
            LivingEntity.class,
            getBoundingBox().inflate(radius, 12.0, radius),
            candidate -> isValidPrey(candidate) && isTerritoryIntruder(candidate)).stream()
            .min(Comparator.comparingDouble(this::distanceToSqr))
            .orElse(null);
        if (intruder != null) {
            // Other raptors trigger a TERRITORIAL call; any other intruder triggers ALARM.
            VelociraptorCallType call = intruder instanceof VelociraptorEntity ? VelociraptorCallType.TERRITORIAL : VelociraptorCallType.ALARM;
            VelociraptorPackCoordinator.issueCall(
                level, packId, call, position(), intruder, 2, level.getGameTime(), 200);
            playPackCall(call);
            super.setTarget(intruder);
        }
    }

    private void tickTerritoryRoute(ServerLevel level) {
        BlockPos markPoint = groundSite(
            level, VelociraptorPackCoordinator.patrolPoint(level, packId, patrolRouteIndex, territoryCenter));
        Vec3 endPoint = Vec3.atCenterOf(markPoint);
        // 7.84 is 2.8 blocks squared. The route index advances on every arrival, even when the
        // scent cooldown blocks marking.
        if (position().distanceToSqr(endPoint) < 7.839999999999999) {
            if (scentMarkCooldown <= 0) {
                scentMarkCooldown = SCENT_MARK_INTERVAL;
                enterState(VelociraptorBehaviorState.SCENT_MARK, 34);
                VelociraptorPackCoordinator.markScent(level, packId, markPoint, level.getGameTime());
                if (getPackRank() == VelociraptorPackRank.LEADER) {
                    VelociraptorPackCoordinator.issueCall(
                        level, packId, VelociraptorCallType.CONTACT, position(),
                        null, 0, level.getGameTime(), 80);
                    playPackCall(VelociraptorCallType.CONTACT);
                }
            }
            // Six route points wrap 5 -> 0.
            patrolRouteIndex = (patrolRouteIndex + 1) % 6;
            endPoint = Vec3.atCenterOf(groundSite(
                level, VelociraptorPackCoordinator.patrolPoint(level, packId, patrolRouteIndex, territoryCenter)));
        }
        // The raptor stands still for the 34-tick SCENT_MARK state, then resumes the route.
        if (getBehaviorState() == VelociraptorBehaviorState.SCENT_MARK
                && behaviorTicks < behaviorDuration) {
            getNavigation().stop();
        } else {
            enterIfNeeded(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
            getNavigation().moveTo(
                endPoint.x, endPoint.y, endPoint.z, getHunger() > 70.0F ? 0.92 : 0.74);
        }
    }

    private boolean tickDrink(ServerLevel level) {
        // Each search resets a 400-tick cooldown. The result, found or null, is published to the
        // pack.
        if (cachedWaterSite == null && waterSearchCooldown <= 0) {
            waterSearchCooldown = 400;
            cachedWaterSite = findWaterSite(level);
            VelociraptorPackCoordinator.setWaterSite(level, packId, cachedWaterSite);
        }
        if (cachedWaterSite == null) {
            cachedWaterSite = VelociraptorPackCoordinator.waterSite(level, packId);
        }
        // false means no water is known to this raptor or its pack.
        if (cachedWaterSite == null) return false;
        Vec3 drinkTarget = Vec3.atCenterOf(cachedWaterSite);
        enterIfNeeded(VelociraptorBehaviorState.DRINK, Integer.MAX_VALUE);
        if (position().distanceToSqr(drinkTarget) > 9.0) {
            getNavigation().moveTo(drinkTarget.x, drinkTarget.y, drinkTarget.z, 0.76);
            return true;
        }
        getNavigation().stop();
        setStamina(getStamina() + 0.18F);
        if (getStamina() > 78.0F) {
            enterState(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
        }
        return true;
    }

    @Nullable
    private BlockPos findWaterSite(ServerLevel level) {
        // BlockPos.ZERO is treated as unset, and the search is centred on this raptor instead.
        BlockPos origin = territoryCenter.equals(BlockPos.ZERO) ? blockPosition() : territoryCenter;
        // Rings of radius 4 to 36 in steps of 4 with 16 spokes each, up to 144 columns. Nearer
        // rings are checked first.
        for (int ring = 4; ring <= 36; ring += 4) {
            for (int spoke = 0; spoke < 16; spoke++) {
                double angle = spoke * Math.PI * 2.0 / 16.0;
                int x = origin.getX() + (int) Math.round(Math.cos(angle) * ring);
                int z = origin.getZ() + (int) Math.round(Math.sin(angle) * ring);
                // The heightmap gives the first free y above the surface, so y - 1 is the top
                // block.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos floor = new BlockPos(x, y - 1, z);
                if (level.getFluidState(floor).is(FluidTags.WATER)
                        || level.getFluidState(floor.above()).is(FluidTags.WATER)) {
                    return floor.above();
                }
            }
        }
        return null;
    }

    private BlockPos groundSite(ServerLevel level, BlockPos horizontalSite) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            horizontalSite.getX(), horizontalSite.getZ());
        return new BlockPos(horizontalSite.getX(), y, horizontalSite.getZ());
    }

    private void tryLayTerritoryEgg(ServerLevel level) {
        // The 240-tick cooldown is set before the remaining checks, so a failed attempt also
        // waits.
        if (reproductionCheckCooldown > 0 || isBaby()) {
            return;
        }
        if (getPackRank() != VelociraptorPackRank.FLANKER) {
            return;
        }
        reproductionCheckCooldown = EGG_CHECK_INTERVAL;
        long time = level.getGameTime();
        if (getHunger() > 32.0F || getStamina() < 72.0F || entityData.get(INJURY_MASK) != 0
                || !VelociraptorPackCoordinator.canLayEgg(level, packId, time)) {
            return;
        }
        // The radius is at least 58 blocks. The default territory radius of 48 gives 60.
        AABB packBox = new AABB(territoryCenter).inflate(
            Math.max(territoryRadius * 1.25, 58.0), 24.0,
            Math.max(territoryRadius * 1.25, 58.0));
        List<VelociraptorEntity> members = level.getEntitiesOfClass(
            VelociraptorEntity.class, packBox,
            raptor -> raptor.isAlive() && raptor.packId.equals(packId));
        long adults = members.stream().filter(raptor -> !raptor.isBaby()).count();
        long juveniles = members.size() - adults;
        // Wild raptors and eggs in the surrounding region count towards a regional population cap.
        AABB biogeographicRegion = new AABB(territoryCenter).inflate(190.0, 48.0, 190.0);
        long regionalPopulation = level.getEntitiesOfClass(
            VelociraptorEntity.class, biogeographicRegion, raptor -> raptor.isAlive() && !raptor.isTame())
            .size()
            + level.getEntitiesOfClass(
                VelociraptorEggEntity.class, biogeographicRegion, egg -> egg.isAlive())
                .size();
        // Needs at least two adults; caps pack size, juveniles and the regional population.
        if (adults < 2 || members.size() >= 10 || juveniles >= 4L || regionalPopulation >= 14L) {
            return;
        }
        // Every eligible flanker runs this check, but only the one with the smallest UUID lays, so
        // a pack produces at most one egg per check. The filter repeats this raptor's own
        // conditions from above.
        VelociraptorEntity layer = members.stream()
            .filter(member -> !member.isBaby() && member.getPackRank() == VelociraptorPackRank.FLANKER
                && member.entityData.get(INJURY_MASK) == 0 && member.getHunger() <= 32.0F
                && member.getStamina() >= 72.0F)
            .min(Comparator.comparing(Entity::getUUID))
            .orElse(null);
        if (layer != this) {
            return;
        }
        // An uninjured leader is preferred as the other parent. Ties are broken by UUID, so every
        // raptor picks the same one.
        VelociraptorEntity otherParent = members.stream()
            .filter(member -> member != this && !member.isBaby()
                && member.entityData.get(INJURY_MASK) == 0)
            .min(Comparator.comparingInt((VelociraptorEntity member) ->
                    member.getPackRank() == VelociraptorPackRank.LEADER ? 0 : 1)
                .thenComparing(Entity::getUUID))
            .orElse(null);
        if (otherParent == null) {
            return;
        }
        BlockPos nestSite = chooseShelteredNestSite(level);
        // The nest site is recorded even when the egg limit below stops laying.
        VelociraptorPackCoordinator.setNestSite(level, packId, nestSite);
        // At most two live pack eggs may lie within 10 blocks of the nest.
        if (level.getEntitiesOfClass(VelociraptorEggEntity.class, new AABB(nestSite).inflate(10.0),
                egg -> egg.isAlive() && egg.belongsToPack(packId)).size() >= 2) {
            return;
        }
        VelociraptorEggEntity egg = ModEntities.VELOCIRAPTOR_EGG.get()
            .create(level, EntitySpawnReason.COMMAND);
        if (egg == null) {
            return;
        }
        // The yaw comes from packId, so all eggs of a pack face the same way.
        egg.absSnapTo(nestSite.getX() + 0.5, nestSite.getY(), nestSite.getZ() + 0.5,
            Math.floorMod(packId.hashCode(), 360), 0.0F);
        egg.initializePackNest(packId, territoryCenter, territoryRadius, getUUID(), otherParent.getUUID());
        egg.setPersistenceRequired();
        // The laying time and hunger cost are applied only after the egg is actually added.
        if (!level.noCollision(egg, egg.getBoundingBox()) || !level.addFreshEntity(egg)) {
            return;
        }
        VelociraptorPackCoordinator.markEggLaid(level, packId, time);
        // Hunger counts up when hungrier, so laying costs 14 hunger.
        setHunger(getHunger() + 14.0F);
        VelociraptorPackCoordinator.issueCall(
            level, packId, VelociraptorCallType.CONTACT, Vec3.atCenterOf(nestSite),
            null, 1, time, 120);
    }

    private BlockPos chooseShelteredNestSite(ServerLevel level)
    {
        BlockPos candidate = groundSite(level, VelociraptorPackCoordinator.nestSite(level, packId, territoryCenter));
        // A roofed, dry first site is kept without scanning.
        if(!level.canSeeSky(candidate.above()) && level.getFluidState(candidate).isEmpty()) return candidate;
        BlockPos best = candidate;
        // Any dry candidate beats this floor, so if every ring candidate stands in fluid the
        // heightmap-adjusted first site is returned.
        int bestScore = -1_000;
        // Spreads candidates by pack: the pack id hash gives a start angle of 0..359 degrees (90
        // becomes PI/2), so packs sharing a centre probe different directions first.
        double base = Math.floorMod(packId.hashCode(), 360) * Math.PI / 180.0;
        // Rings 8, 11, ..., 26 with 16 bearings each make 112 candidates around the territory
        // centre.
        for(int ring = 8; ring <= 26; ring += 3) for(int angle = 0; angle < 16; angle++)
        {
            double radians = base + angle * Math.PI * 2.0 / 16.0;
            int x = territoryCenter.getX() + (int)Math.round(Math.cos(radians) * ring);
            int z = territoryCenter.getZ() + (int)Math.round(Math.sin(radians) * ring);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            candidate = new BlockPos(x, y, z);
            if(!level.getFluidState(candidate).isEmpty() || !level.getFluidState(candidate.below()).isEmpty()) continue;
            // Score: +8 with no sky, +2 per solid block 2..6 up (at most +10), +3 for solid
            // ground, minus height gap / 3 in integer steps (a 7-block gap costs 2).
            int score = level.canSeeSky(candidate.above()) ? 0 : 8;
            for(int up = 2; up <= 6; up++) if(!level.getBlockState(candidate.above(up)).isAir()) score += 2;
            if(!level.getBlockState(candidate.below()).isAir()) score += 3;
            score -= Math.abs(y - territoryCenter.getY()) / 3;
            if(score > bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    private void tickJuvenileLife(ServerLevel level)
    {
        updateJuvenileStage();
        if(respondToPackCall(level)) return;
        VelociraptorPackCoordinator.CarcassSnapshot carcass = VelociraptorPackCoordinator.carcass(level, packId, level.getGameTime());
        if(carcass.available() && getHunger() > 6.0F) { tickCarcassFeeding(level, carcass); return; }
        VelociraptorEntity leader = nearestPackAdult();
        if(leader == null) { tickTerritoryRoute(level); return; }
        switch(getJuvenileStage())
        {
            case FOLLOW -> followAdult(leader, 3.2, 0.72, VelociraptorBehaviorState.GUARD_NEST);
            case PLAY_STALK -> followAdult(leader, 5.5, 0.78, VelociraptorBehaviorState.PRACTICE_STALK);
            case CHASE_SMALL_PREY -> tickPracticeHunt(level, leader);
            case ASSIST_PIN ->
            {
                LivingEntity target = VelociraptorPackCoordinator.resolveTarget(level, packId, level.getGameTime());
                if(target != null && isImmediatePinTarget(target))
                {
                    maintainWeakPreySupportRing(target);
                    enterIfNeeded(VelociraptorBehaviorState.PRACTICE_STALK, Integer.MAX_VALUE);
                }
                else followAdult(leader, 6.0, 0.82, VelociraptorBehaviorState.PRACTICE_STALK);
            }
            case FULL_HUNTER ->
            {
                LivingEntity target = VelociraptorPackCoordinator.resolveTarget(level, packId, level.getGameTime());
                if(target != null && isImmediatePinTarget(target))
                {
                    // Drops its own attack target so it only holds the support ring around pinned
                    // prey.
                    super.setTarget(null);
                    maintainWeakPreySupportRing(target);
                    faceTargetLimited(target, 5.0F);
                    enterIfNeeded(VelociraptorBehaviorState.PRACTICE_STALK, Integer.MAX_VALUE);
                }
                else followAdult(leader, 4.5, 0.86, VelociraptorBehaviorState.PRACTICE_STALK);
            }
        }
    }

    @Nullable
    private VelociraptorEntity nearestPackAdult() { return nearestPackAdult(48.0); }

    @Nullable
    private VelociraptorEntity nearestPackAdult(double maxDistance)
    {
        // Never searches a box smaller than 1 block.
        double radius = Math.max(1.0, maxDistance);
        return level().getEntitiesOfClass(VelociraptorEntity.class, getBoundingBox().inflate(radius),
            entity -> entity.isAlive() && !entity.isBaby() && packId.equals(entity.packId))
            .stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    private void followAdult(VelociraptorEntity leader, double behind, double speed, VelociraptorBehaviorState state)
    {
        // Aims behind the leader, shifted sideways by -1.4, 0 or +1.4 blocks from the UUID hash so
        // juveniles do not stack on one point.
        Vec3 target = leader.position().subtract(horizontalBodyForward(leader).scale(behind)).add(new Vec3(
            -horizontalBodyForward(leader).z, 0.0, horizontalBodyForward(leader).x)
                .scale((Math.floorMod(getUUID().hashCode(), 3) - 1) * 1.4));
        // Stops inside 2.2 blocks (4.84 squared) so the follower does not keep re-pathing onto the
        // leader.
        if(position().distanceToSqr(target) > 2.2 * 2.2) moveToPaced(target, speed, 9, 1.4);
        else getNavigation().stop();
        enterIfNeeded(state, Integer.MAX_VALUE);
    }

    private void tickPracticeHunt(ServerLevel level, VelociraptorEntity leader)
    {
        LivingEntity prey = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(18.0, 6.0, 18.0),
            entity -> entity instanceof Rabbit || entity instanceof Chicken)
            .stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        if(prey == null || practiceCooldown > 0)
        {
            followAdult(leader, 6.5, 0.78, VelociraptorBehaviorState.PRACTICE_STALK);
            return;
        }
        enterIfNeeded(VelociraptorBehaviorState.PRACTICE_STALK, Integer.MAX_VALUE);
        if(distanceTo(prey) > 2.0F)
        {
            getNavigation().moveTo(prey, 1.02);
            faceTarget(prey, 0.45F);
        }
        else
        {
            getNavigation().stop();
            // A catch within 2 blocks does no harm to the prey. It costs 5 stamina and blocks
            // practice for 160 ticks.
            practiceCooldown = 160;
            setStamina(getStamina() - 5.0F);
            enterState(VelociraptorBehaviorState.RECOVER, 30);
        }
    }

    private void observePlayerTactics(ServerLevel level, LivingEntity target)
    {
        if(!(target instanceof Player player)) return;
        // Bit flags: 1 raised shield, 2 bow or crossbow in either hand, 4 burning or flint and
        // steel, 8 more than 3 blocks above, 16 in water, 32 sprinting.
        int bits = 0;
        if(player.isUsingItem() && player.getUseItem().is(Items.SHIELD)) bits |= 1;
        if(player.getMainHandItem().is(Items.BOW) || player.getMainHandItem().is(Items.CROSSBOW)
            || player.getOffhandItem().is(Items.BOW) || player.getOffhandItem().is(Items.CROSSBOW)) bits |= 2;
        if(player.isOnFire() || player.getMainHandItem().is(Items.FLINT_AND_STEEL)) bits |= 4;
        if(player.getY() - getY() > 3.0) bits |= 8;
        if(player.isInWater()) bits |= 16;
        if(player.isSprinting()) bits |= 32;
        VelociraptorPackCoordinator.recordPlayerTactics(level, packId, player.getUUID(), bits, level.getGameTime());
    }

    private int rememberedPlayerTactics(Player player)
    {
        return level() instanceof ServerLevel level
            ? VelociraptorPackCoordinator.playerTactics(level, packId, player.getUUID(), level.getGameTime())
            : 0;
    }

    private boolean tickRivalEncounter(ServerLevel level, VelociraptorEntity rival)
    {
        // Allies and babies are never contested; returning true still marks the encounter as
        // handled.
        if(isPackAlly(rival) || rival.isBaby()) { super.setTarget(null); return true; }
        int ownAdults = nearbyAdultPackCount();
        int rivalAdults = level.getEntitiesOfClass(VelociraptorEntity.class, rival.getBoundingBox().inflate(28.0),
            entity -> entity.isAlive() && !entity.isBaby() && rival.packId.equals(entity.packId)).size();
        boolean nestThreatened = packHasNestDependants(level)
            && rival.position().distanceToSqr(Vec3.atCenterOf(territoryCenter)) < territoryRadius * territoryRadius * 0.40;
        if(territorialDisplayTicks <= 0)
        {
            territorialDisplayTicks = 120;
            VelociraptorPackCoordinator.issueCall(level, packId, VelociraptorCallType.TERRITORIAL, position(),
                rival, 2, level.getGameTime(), territorialDisplayTicks);
            playPackCall(VelociraptorCallType.TERRITORIAL);
        }
        enterIfNeeded(VelociraptorBehaviorState.TERRITORIAL_DISPLAY, Integer.MAX_VALUE);
        faceTarget(rival, 0.55F);
        Vec3 away = position().subtract(rival.position());
        // Keeps a zero vector from being normalized when both stand at the same spot.
        if(away.horizontalDistanceSqr() < 0.01) away = horizontalBodyForward(this);
        away = new Vec3(away.x, 0.0, away.z).normalize();
        Vec3 side = new Vec3(-away.z, 0.0, away.x);
        double ringRadius = nestThreatened ? 5.8 : 7.2;
        // UUID parity puts each raptor 2.2 blocks to one side, splitting the display ring in two.
        Vec3 ring = rival.position().add(away.scale(ringRadius)).add(side.scale((getUUID().hashCode() & 1) == 0 ? 2.2 : -2.2));
        getNavigation().moveTo(ring.x, ring.y, ring.z, nestThreatened ? 1.02 : 0.84);
        if(territorialDisplayTicks <= 1)
        {
            // Own adults must outnumber rival adults by one to drive them off. A threatened nest
            // needs only a tie, so 3 against 3 pushes the rival pack out only then.
            if(ownAdults >= rivalAdults + (nestThreatened ? 0 : 1))
                VelociraptorPackCoordinator.beginRetreat(level, rival.packId, rival.position(), level.getGameTime(), 200);
            else VelociraptorPackCoordinator.beginRetreat(level, packId, position(), level.getGameTime(), 200);
            super.setTarget(null);
        }
        return true;
    }

    private void enterIfNeeded(VelociraptorBehaviorState state, int duration)
    {
        if(getBehaviorState() != state) enterState(state, duration);
    }

    private void tickHunger()
    {
        hungerTickCounter++;
        if(hungerTickCounter < HUNGER_TICK_INTERVAL) return;
        hungerTickCounter = 0;
        // Per 20 ticks: 0.045 baby or 0.075 adult, +0.025 moving, +0.040 in combat, +0.060
        // attached. An adult gains at most 0.2.
        float gain = isBaby() ? 0.045F : 0.075F;
        if(getDeltaMovement().horizontalDistanceSqr() > 0.018) gain += 0.025F;
        if(getBehaviorState().isCombatState()) gain += 0.040F;
        if(getBehaviorState().isAttachedState()) gain += 0.060F;
        setHunger(getHunger() + gain);
        // Checked only on the 20-tick hunger step, so starvation damage lands only when that step
        // falls on a tickCount that is a multiple of 100.
        if(getHunger() >= 99.5F && tickCount % 100 == 0 && level() instanceof ServerLevel server)
            hurtServer(server, damageSources().starve(), 1.0F);
    }

    private void tickTerritoryMovement(ServerLevel level)
    {
        // BlockPos.ZERO means unset; the first tick anchors the territory at the current block.
        if(territoryCenter.equals(BlockPos.ZERO)) territoryCenter = blockPosition();
        double distanceSqr = position().distanceToSqr(Vec3.atCenterOf(territoryCenter));
        // A 4% margin past the radius, 49.92 blocks for 48, before it heads home.
        double leash = territoryRadius * 1.04;
        if(distanceSqr > leash * leash)
        {
            if(getBehaviorState() != VelociraptorBehaviorState.RETURN_TERRITORY)
                enterState(VelociraptorBehaviorState.RETURN_TERRITORY, Integer.MAX_VALUE);
            Vec3 center = Vec3.atCenterOf(territoryCenter);
            getNavigation().moveTo(center.x, center.y, center.z, 1.02);
            return;
        }
        if(getBehaviorState() != VelociraptorBehaviorState.PATROL_TERRITORY
            && getBehaviorState() != VelociraptorBehaviorState.FEED)
            enterState(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
        if(getBehaviorState() == VelociraptorBehaviorState.FEED)
        {
            // Holds still while feeding until behaviorTicks reaches 50, then resumes patrol.
            if(behaviorTicks < 50) { getNavigation().stop(); return; }
            enterState(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
        }
        if(patrolDestination == null || patrolRepathCooldown <= 0 || position().distanceToSqr(patrolDestination) < 2.2 * 2.2)
        {
            patrolDestination = chooseTerritoryPatrolPoint(level);
            // The next forced repath comes after 90 to 179 ticks.
            patrolRepathCooldown = 90 + random.nextInt(90);
        }
        if(patrolDestination != null)
            getNavigation().moveTo(patrolDestination.x, patrolDestination.y, patrolDestination.z,
                getHunger() > 70.0F ? 0.94 : 0.76);
    }

    private Vec3 chooseTerritoryPatrolPoint(ServerLevel level)
    {
        double angle = random.nextDouble() * Math.PI * 2.0;
        // Points fall 0.22..0.86 of the radius out, 10.56..41.28 blocks for 48, keeping clear of
        // both centre and edge.
        double ring = territoryRadius * (0.22 + random.nextDouble() * 0.64);
        double x = territoryCenter.getX() + 0.5 + Math.cos(angle) * ring;
        double z = territoryCenter.getZ() + 0.5 + Math.sin(angle) * ring;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
        return new Vec3(x, y, z);
    }

    private boolean isTerritoryIntruder(LivingEntity candidate)
    {
        if(candidate instanceof Player player)
        {
            if(player.isCreative() || player.isSpectator()) return false;
            if(getOwnerReference() != null && getOwnerReference() != null
                && player.getUUID().equals(getOwnerReference().getUUID())) return false;
        }
        else if(candidate instanceof VelociraptorEntity other)
        {
            if(other.packId.equals(packId) || other.isBaby()) return false;
        }
        else return false;
        // Only intruders within 0.62 of the radius count, 29.76 blocks for 48.
        double inner = territoryRadius * 0.62;
        return candidate.position().distanceToSqr(Vec3.atCenterOf(territoryCenter)) <= inner * inner;
    }

    private boolean isBeyondTerritoryLeash(LivingEntity candidate)
    {
        // With no territory set, no target is ever beyond the leash.
        if(territoryCenter.equals(BlockPos.ZERO)) return false;
        double weather = level().isRaining() ? 0.88 : 1.0;
        // The chase leash is 1.32 of the radius, or 1.55 at hunger 82 or above, times 0.88 in
        // rain. For 48 that gives 63.36, or 65.47 when hungry in rain.
        double leash = territoryRadius * (getHunger() >= 82.0F ? 1.55 : 1.32) * weather;
        return candidate.position().distanceToSqr(Vec3.atCenterOf(territoryCenter)) > leash * leash;
    }

    private void clearCurrentTarget(ServerLevel level)
    {
        super.setTarget(null);
        mealClaimedForCurrentTarget = false;
        playerLastSeenPosition = null;
        playerMemoryTicks = 0;
        resetPlayerEngagementTracking();
        VelociraptorPackCoordinator.clearTarget(level, packId);
        releaseAttackToken(level, 12);
        enterState(VelociraptorBehaviorState.RETURN_TERRITORY, Integer.MAX_VALUE);
    }

    public void recordPackKill(ServerLevel level, LivingEntity killed)
    {
        UUID killedId = killed.getUUID();
        long time = level.getGameTime();
        // Drops a second report of the same kill within 40 ticks. The id starts null, so the
        // Long.MIN_VALUE time is never compared for a first kill.
        if(killedId.equals(lastHandledPackKillId) && time - lastHandledPackKillGameTime <= 40L) return;
        lastHandledPackKillId = killedId;
        lastHandledPackKillGameTime = time;
        feedPackFromKill(level, killed);
    }

    private void feedPackFromKill(ServerLevel level, LivingEntity killed)
    {
        // The local flag stops repeat claims for one target, and claimMeal lets only one pack
        // member register the carcass and call.
        if(mealClaimedForCurrentTarget || !VelociraptorPackCoordinator.claimMeal(level, packId, killed.getUUID(), level.getGameTime()))
            return;
        mealClaimedForCurrentTarget = true;
        UUID killId = EcosystemCoordinator.registerKill(level, killed, this);
        VelociraptorPackCoordinator.registerCarcass(level, packId, killed.getUUID(), killed.position(),
            preyNutrition(killed), level.getGameTime(), killId);
        VelociraptorPackCoordinator.issueCall(level, packId, VelociraptorCallType.FOOD, killed.position(),
            null, 2, level.getGameTime(), 400);
        playPackCall(VelociraptorCallType.FOOD);
        // The box is centred on the kill and the filter takes this raptor too. Members in an
        // attached state keep their state but still lose their target.
        for(VelociraptorEntity packmate : level.getEntitiesOfClass(VelociraptorEntity.class,
            killed.getBoundingBox().inflate(32.0), entity -> entity.isAlive() && entity.packId.equals(packId)))
        {
            packmate.superClearTargetOnly();
            packmate.pounceCooldown = Math.max(packmate.pounceCooldown, 24);
            if(!packmate.getBehaviorState().isAttachedState())
                packmate.enterState(VelociraptorBehaviorState.FEED, Integer.MAX_VALUE);
        }
        VelociraptorPackCoordinator.clearTarget(level, packId);
    }

    /**
     * Unlike clearCurrentTarget, this leaves the coordinator target, the attack token and the
     * behaviour state alone.
     */
    private void superClearTargetOnly()
    {
        super.setTarget(null);
        mealClaimedForCurrentTarget = false;
        playerLastSeenPosition = null;
        playerMemoryTicks = 0;
        resetPlayerEngagementTracking();
    }

    private float preyNutrition(LivingEntity prey)
    {
        if(prey instanceof Rabbit || prey instanceof Chicken) return 26.0F;
        if(prey instanceof Sheep || prey instanceof Pig) return 46.0F;
        if(prey instanceof Cow) return 58.0F;
        if(prey instanceof BrachiosaurusEntity brachiosaurus) return brachiosaurus.isBaby() ? 76.0F : 300.0F;
        if(prey instanceof TyrannosaurusEntity tyrannosaurus) return tyrannosaurus.isBaby() ? 64.0F : 240.0F;
        if(prey instanceof Player) return 64.0F;
        return 38.0F;
    }

    private Vec3 horizontalForward(LivingEntity entity)
    {
        Vec3 look = entity.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        return horizontal.lengthSqr() < 0.01 ? horizontalBodyForward(entity) : horizontal.normalize();
    }

    private Vec3 horizontalBodyForward(LivingEntity entity)
    {
        Vec3 body = Vec3.directionFromRotation(0.0F, entity.getYRot());
        Vec3 horizontal = new Vec3(body.x, 0.0, body.z);
        return horizontal.lengthSqr() < 0.01 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }

    private double formationRadiusOffset(VelociraptorEntity member)
    {
        // Flankers sit inside the ring and sentinels and juveniles furthest out.
        return switch(member.getPackRank()) { case FLANKER -> -0.55; case HUNTER -> 0.0; case LEADER -> 0.45; case SENTINEL -> 1.85; case JUVENILE -> 2.40; };
    }

    private boolean moveToPaced(Vec3 target, double speed, int intervalTicks, double retargetDistance)
    {
        // With no stored destination the distance is MAX_VALUE, which forces a first path.
        double movedDistance = actionNavigationDestination != null
            ? horizontalDistanceSqr(actionNavigationDestination, target) : Double.MAX_VALUE;
        boolean materiallyMovedTarget = movedDistance > retargetDistance * retargetDistance;
        // Repath immediately when the real destination moves outside the tolerance, but pace same-target updates.
        if(!materiallyMovedTarget && actionNavigationRepathCooldown > 0)
            return !getNavigation().isDone();
        actionNavigationDestination = target;
        // At least 3 ticks between same-target repaths even if a smaller interval is passed.
        actionNavigationRepathCooldown = Math.max(3, intervalTicks);
        boolean accepted = getNavigation().moveTo(target.x, target.y, target.z, speed);
        // Counts consecutive failed path requests; any success resets it.
        actionNavigationFailures = accepted ? 0 : actionNavigationFailures + 1;
        return accepted;
    }

    private float targetAngleDegrees(LivingEntity target)
    {
        Vec3 delta = target.getEyePosition().subtract(getEyePosition());
        // The -90 turns atan2's east-based angle into Minecraft yaw. The result is relative to the
        // body yaw and wrapped to -180..180.
        return Mth.wrapDegrees(
            (float)(Mth.atan2(delta.z, delta.x) * (180.0 / Math.PI)) - 90.0F - getYRot());
    }

    // Turns toward the target by at most maxDeg degrees per call.
    private void faceTargetLimited(LivingEntity target, float maxDeg) {
        float deltaYaw = targetAngleDegrees(target);
        // Body and head yaw are snapped to the same value as the entity yaw.
        float newYaw = getYRot() + Mth.clamp(deltaYaw, -maxDeg, maxDeg);
        setYRot(newYaw);
        yBodyRot = newYaw;
        yHeadRot = newYaw;
        getLookControl().setLookAt(target, maxDeg, 35.0f);
    }

    // Interpolates the yaw toward the target's eyes by turnStrength.
    private void faceTarget(LivingEntity target, float turnStrength) {
        Vec3 delta = target.getEyePosition().subtract(this.getEyePosition());
        // atan2 measures from +X, while yaw 0 faces +Z, hence the 90-degree shift.
        float desired = (float) (Mth.atan2(delta.z, delta.x) * (180.0 / Math.PI)) - 90.0f;
        float current = this.getYRot();
        // rotLerp wraps angles, so the turn takes the shorter way round.
        float next = Mth.rotLerp(turnStrength, current, desired);
        this.setYRot(next);
        this.yBodyRot = next;
        this.yHeadRot = next;
        this.getLookControl().setLookAt(target, 100.0f, 80.0f);
    }

    /**
     * Re-entering the running state never restarts it; it can only lengthen the remaining time.
     * Any real change resets the tick counter and clears per-state navigation scratch.
     */
    private void enterState(VelociraptorBehaviorState state, int duration) {
        VelociraptorBehaviorState previous = getBehaviorState();
        // Zero or negative durations become 1, so every state lasts at least one tick.
        int nextDuration = Math.max(1, duration);
        // Only a state that has not yet expired is merged. Once behaviorTicks reaches
        // behaviorDuration, the same state is entered afresh.
        if (previous == state && behaviorTicks < behaviorDuration) {
            // An open-ended duration is never merged, so a finite state cannot become endless and
            // an endless one stays endless.
            if (behaviorDuration != Integer.MAX_VALUE && nextDuration != Integer.MAX_VALUE) {
                behaviorDuration = Math.max(behaviorDuration, nextDuration);
            }
            return;
        }
        this.entityData.set(BEHAVIOR_STATE, state.id());
        advanceAnimationSequence();
        behaviorTicks = 0;
        behaviorDuration = nextDuration;
        orbitWaypoint = null;
        orbitRepathCooldown = 0;
        actionNavigationDestination = null;
        actionNavigationRepathCooldown = 0;
        // Orbit, pounce-setup and formation counters survive only a switch into CIRCLE. Any other
        // state clears them.
        if (state != VelociraptorBehaviorState.CIRCLE) {
            orbitStableTicks = 0;
            pounceSetupTicks = 0;
            pounceSetupTargetEntityId = -1;
            orbitProgressSampleTicks = 0;
            orbitNoProgressTicks = 0;
            orbitRecoveryAttempts = 0;
            resetFormationLastProgressPosition = null;
            resetFormationBypassDestination = null;
            resetFormationBypassTicks = 0;
        }
        if (state != VelociraptorBehaviorState.POUNCE_AIR) {
            pounceTargetEntityId = -1;
            pounceLaunchPosition = null;
        }
        if (state != VelociraptorBehaviorState.FEED) {
            setFeedingActive(false);
        }
        if (state == VelociraptorBehaviorState.POUNCE_WINDUP
                || state.isAttachedState()
                || state == VelociraptorBehaviorState.DYING
                || state == VelociraptorBehaviorState.DEAD) {
            getNavigation().stop();
        }
    }

    private boolean ownsAttackToken() {
        // Always false on the client.
        return this.level() instanceof ServerLevel server
                && VelociraptorPackCoordinator.ownsAttackToken(server, packId, this.getUUID(), server.getGameTime());
    }

    private void releaseAttackToken(ServerLevel server, int cooldownTicks) {
        VelociraptorPackCoordinator.releaseAttackToken(server, packId, this.getUUID(), server.getGameTime(),
                cooldownTicks);
    }

    private void clearCombat(ServerLevel server) {
        // The latch is released before the target is cleared. Only combat states fall back to
        // IDLE; other states continue.
        if (getBehaviorState().isAttachedState()) {
            releaseAttachment(false);
        }
        super.setTarget(null);
        VelociraptorPackCoordinator.releaseAttackToken(server, packId, this.getUUID(), server.getGameTime(), 12);
        if (getBehaviorState().isCombatState()) {
            enterState(VelociraptorBehaviorState.IDLE, 1);
        }
    }

    public void reactToApexRoar(TyrannosaurusEntity roaringApex) {
        if (this.level().isClientSide() || roaringApex == null || !roaringApex.isAlive()) {
            return;
        }
        VelociraptorBehaviorState current = getBehaviorState();
        if (current.isAttachedState()) {
            return;
        }
        double distance = this.distanceTo(roaringApex);
        boolean shouldCommitToChallenge = false;
        if (this.level() instanceof ServerLevel server) {
            List<VelociraptorEntity> pack = cleanCombatMembers(roaringApex);
            boolean allowedByAuthority = VelociraptorPackCoordinator.evaluateEngagement(server, packId, roaringApex, pack,
                    server.getGameTime()).decision == VelociraptorPackCoordinator.EngagementDecision.ENGAGE;
            // Even with pack approval, a roar from 10 blocks or closer always makes the raptor
            // retreat.
            shouldCommitToChallenge = allowedByAuthority && distance > 10.0D;
        }

        // Only runs on the server.
        if (!shouldCommitToChallenge && this.level() instanceof ServerLevel server) {
            super.setTarget(null);
            VelociraptorPackCoordinator.beginRetreat(server, packId, roaringApex.position(), server.getGameTime(), 180);
            releaseAttackToken(server, 50);
            Vec3 away = this.position().subtract(roaringApex.position());
            // Vec3.normalize returns zero for a near-zero vector, which would send the raptor to
            // its own position. The fixed +X direction keeps the 22-block flight.
            if (away.lengthSqr() < 0.01D) {
                away = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 retreatDirection = away.normalize();
            // Flees 22 blocks horizontally at its current height.
            this.getNavigation().moveTo(this.getX() + retreatDirection.x * 22.0D, this.getY(),
                    this.getZ() + retreatDirection.z * 22.0D, 1.22D);
            enterState(VelociraptorBehaviorState.RETURN_TERRITORY, 180);
        }
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        if (target == null) {
            super.setTarget(null);
            return;
        }
        // Enforce friendly-fire immunity at the AI boundary so no targeting goal
        // can pick a pack ally.
        if (!isPackAlly(target) && isValidPrey(target)) {
            super.setTarget(target);
        }
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        if (isPackAlly(target)) {
            return false;
        }
        if (!isValidPrey(target)) {
            return false;
        }
        return super.canAttack(target);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Vanilla contact hits never deal damage.
        return false;
    }

    private boolean isRaptorDamage(DamageSource source) {
        return source.getEntity() instanceof VelociraptorEntity
                || source.getDirectEntity() instanceof VelociraptorEntity;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Raptors cannot damage one another, directly or indirectly.
        if (isRaptorDamage(source)) {
            return false;
        }
        // Read before super.hurtServer, because a fatal hit runs die(), which releases the latch
        // and leaves the attached state.
        boolean stateAttached = getBehaviorState().isAttachedState();
        boolean hit = super.hurtServer((ServerLevel) this.level(), source, amount);
        if (!hit || this.level().isClientSide()) {
            return hit;
        }
        // Heavy hits may injure the raptor; every hit alerts the pack.
        if (amount >= 7.0f) {
            addInjury(this.random.nextBoolean() ? VelociraptorInjury.LEG : VelociraptorInjury.BLEEDING, 1800);
        } else if (amount >= 4.0f && this.random.nextFloat() < 0.34f) {
            VelociraptorInjury injury;
            switch (this.random.nextInt(4)) {
                case 0 -> injury = VelociraptorInjury.LEG;
                case 1 -> injury = VelociraptorInjury.CLAW;
                case 2 -> injury = VelociraptorInjury.JAW;
                default -> injury = VelociraptorInjury.BLEEDING;
            }
            addInjury(injury, 1200);
        }
        if (this.level() instanceof ServerLevel) {
            LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
            VelociraptorPackCoordinator.issueCall(level, packId, VelociraptorCallType.DISTRESS,
                    this.position(), attacker, amount >= 7.0f ? 3 : 2, level.getGameTime(), 160);
            playPackCall(VelociraptorCallType.DISTRESS);
            // With 20 max health the pack starts retreating once health is under 4.8.
            if (this.getHealth() < this.getMaxHealth() * 0.24f || this.getStamina() < 12.0f) {
                VelociraptorPackCoordinator.beginRetreat(level, packId, this.position(), level.getGameTime(), 200);
            }
        }
        if (stateAttached && this.isAlive()) {
            // Knockback is taken from the damage source's position, or from the raptor's own
            // position when the source has none.
            forceAttachmentRelease(source.getSourcePosition() == null ? this.position() : source.getSourcePosition(), 0.90D, 0.44D);
        }
        return true;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!this.level().isClientSide() && this.level() instanceof ServerLevel server) {
            VelociraptorPackCoordinator.releaseAttackToken(server, packId, this.getUUID(), server.getGameTime(), 8);
        }
        this.entityData.set(ATTACHED_TARGET_ID, -1);
        this.entityData.set(LATCH_SLOT, -1);
        this.pendingLatchSlot = -1;
        this.pounceTargetEntityId = -1;
        this.pounceLaunchPosition = null;
        this.noPhysics = false;
        this.setNoGravity(false);

        super.remove(reason);
    }

    @Override
    public void die(DamageSource source) {
        // The latch is released before DYING, which also stops navigation.
        if (getBehaviorState().isAttachedState()) {
            releaseAttachment(false);
        }
        enterState(VelociraptorBehaviorState.DYING, 36);

        // Bones always drop; adults also drop raptor teeth.
        if (!this.level().isClientSide() && this.level() instanceof ServerLevel level) {
            // These drops come in addition to the base loot and only happen when the entity-drops
            // rule is on. Babies drop 1 bone; adults drop 1 to 3 bones and 1 to 2 teeth.
            if (level.getGameRules().get(GameRules.ENTITY_DROPS)) {
                int boneCount = this.isBaby() ? 1 : 1 + this.random.nextInt(3);
                spawnAtLocation(level, new ItemStack(Items.BONE, boneCount));
                if (!this.isBaby()) {
                    spawnAtLocation(level,
                            new ItemStack(ModItems.RAPTOR_TOOTH.get(),
                                    1 + this.random.nextInt(2)));
                }
            }
        }
        if (!this.level().isClientSide() && this.level() instanceof ServerLevel casualtyServer) {
            VelociraptorPackCoordinator.recordCasualty(casualtyServer, packId, casualtyServer.getGameTime());
            VelociraptorPackCoordinator.issueCall(casualtyServer, packId, VelociraptorCallType.DISTRESS, this.position(),
                    null, 3, casualtyServer.getGameTime(), 200);
            // Losing a member makes the whole pack retreat when 3 or fewer adults are nearby.
            if (nearbyAdultPackCount() <= 3) {
                VelociraptorPackCoordinator.beginRetreat(casualtyServer, packId, this.position(),
                        casualtyServer.getGameTime(), 240);
            }
        }
        super.die(source);
    }

    @Override
    protected void tickDeath() {
        if (this.deathTime < 35) {
            ++this.deathTime;
        } else {
            enterState(VelociraptorBehaviorState.DEAD, Integer.MAX_VALUE);
            // Setting 19 lets the base call's own increment reach 20, so vanilla finishes removal
            // on this tick after the custom 35-tick death animation.
            this.deathTime = 19;
            super.tickDeath();
        }
    }

    public boolean isRevived() {
        return this.entityData.get(REVIVED);
    }

    public float getGeneticQuality() {
        return this.entityData.get(GENETIC_QUALITY);
    }

    public boolean isFreshlyHatched() {
        return this.entityData.get(FRESHLY_HATCHED);
    }

    public String getLifeOriginName() {
        return isRevived() ? "REVIVED" : "WILD";
    }

    public BlockPos getHatchPosition() {
        return this.hatchPosition;
    }

    public void initializeWildHatch(BlockPos hatchPos) {
        initializeHatch(hatchPos, false, null,
                0.42F + this.random.nextFloat() * 0.18F, null, null);
    }

    public void initializePackHatch(BlockPos hatchPos, @Nullable UUID motherId, @Nullable UUID fatherId) {
        initializeHatch(hatchPos, false, null,
                0.44F + this.random.nextFloat() * 0.16F, motherId, fatherId);
    }

    public void initializeRevivedHatch(BlockPos hatchPos, @Nullable UUID imprintOwnerId, float geneticQuality) {
        initializeHatch(hatchPos, true, imprintOwnerId, geneticQuality, null, null);
    }

    private void initializeHatch(BlockPos hatchPos, boolean revived, @Nullable UUID imprintOwnerId,
            float geneticQuality, @Nullable UUID motherId, @Nullable UUID fatherId) {
        this.hatchPosition = hatchPos.immutable();
        this.imprintOwnerId = imprintOwnerId;
        this.motherId = motherId;
        this.fatherId = fatherId;
        this.entityData.set(REVIVED, revived);
        // Quality always stays in 0.2 to 1.0. Wild hatches roll 0.42 to 0.60 and pack hatches 0.44
        // to 0.60.
        this.entityData.set(GENETIC_QUALITY, Mth.clamp(geneticQuality, 0.2f, 1.0f));
        // Keeps any territory assigned earlier. Only an unset centre falls back to the hatch site
        // with radius 48.
        if (this.territoryCenter.equals(BlockPos.ZERO)) {
            this.setTerritory(hatchPos, DEFAULT_TERRITORY_RADIUS);
        }
        // Adults start at 38 to 58 hunger.
        this.setHunger(this.isBaby() ? 22.0F : 38.0F + this.random.nextFloat() * 20.0F);
        this.setStamina(100.0F);
        // Babies start as juveniles, adults as hunters.
        this.entityData.set(PACK_RANK, this.isBaby()
                ? VelociraptorPackRank.JUVENILE.id()
                : VelociraptorPackRank.HUNTER.id());
        this.updateJuvenileStage();
        super.setTarget(null);
    }

    public void markFreshlyHatched() {
        // 100 ticks is five seconds at 20 ticks per second.
        this.freshHatchTicks = 100;
        this.entityData.set(FRESHLY_HATCHED, true);
    }

    @Override
    @Nullable
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // setBaby runs before initializeHatch, so the child gets the juvenile rank and baby hunger
        // of 22.
        VelociraptorEntity child = ModEntities.VELOCIRAPTOR.get().create(level, EntitySpawnReason.COMMAND);
        if (child == null) {
            return null;
        }
        child.setBaby(true);
        // A non-raptor partner counts as 0.50. For example, parent 0.60 with partner 0.50 gives a
        // child quality of 0.55.
        float partnerQuality = partner instanceof VelociraptorEntity velociraptor
                ? velociraptor.getGeneticQuality()
                : 0.50f;
        child.setPackId(packId);
        // Set before initializeHatch, whose territory default only applies while the centre is
        // still BlockPos.ZERO, so the parent's territory is kept.
        child.setTerritory(territoryCenter, territoryRadius);
        child.initializeHatch(this.blockPosition(), isRevived(), imprintOwnerId,
                Mth.clamp((getGeneticQuality() + partnerQuality) * 0.5f, 0.2f, 1.0f),
                this.getUUID(), partner.getUUID());
        return child;
    }

    public boolean isFood(ItemStack stack) {
        return stack.is(Items.CHICKEN) || stack.is(Items.RABBIT) || stack.is(Items.BEEF)
                || stack.is(Items.PORKCHOP) || stack.is(Items.MUTTON);
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason spawnType, @Nullable SpawnGroupData spawnData) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
        // The first raptor of a spawn group creates the pack data. Later members of the same group
        // reuse its packId and territory.
        if (spawnData instanceof RaptorPackSpawnData packData) {
            this.packId = packData.packId;
            this.setTerritory(packData.territoryCenter, packData.territoryRadius);
        } else {
            this.setTerritory(this.blockPosition(), DEFAULT_TERRITORY_RADIUS);
            result = new RaptorPackSpawnData(this.packId, this.territoryCenter, this.territoryRadius);
        }
        this.hatchPosition = this.blockPosition();
        // A revived raptor keeps the quality it already has. Others roll 0.42 to 0.60.
        if (!this.entityData.get(REVIVED)) {
            this.entityData.set(GENETIC_QUALITY, 0.42f + this.random.nextFloat() * 0.18f);
        }
        // Wild spawns start with randomized hunger and stamina.
        this.setHunger(34.0F + this.random.nextFloat() * 30.0F);
        // Stamina ranges from 74 to 100.
        this.setStamina(74.0F + this.random.nextFloat() * 26.0F);
        this.updateJuvenileStage();
        super.setTarget(null);
        // Size depends on isBaby, so the bounding box is recomputed after spawn setup.
        this.refreshDimensions();
        return result;
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return this.isBaby()
                ? EntityDimensions.scalable(INFANT_WIDTH, INFANT_HEIGHT)
                : EntityDimensions.scalable(ADULT_WIDTH, ADULT_HEIGHT);
    }

    protected float getStandingEyeHeight(Pose pose, EntityDimensions dimensions) {
        return this.isBaby() ? 0.88F : 1.43F;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.PARROT_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PARROT_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PARROT_DEATH;
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.WOLF_STEP.value(), 0.22F, this.isBaby() ? 1.35F : 0.82F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Revived", isRevived());
        output.putFloat("GeneticQuality", getGeneticQuality());
        output.store("PackId", UUIDUtil.CODEC, this.packId);
        output.putInt("HatchX", this.hatchPosition.getX());
        output.putInt("HatchY", this.hatchPosition.getY());
        output.putInt("HatchZ", this.hatchPosition.getZ());
        output.putInt("FreshHatchTicks", this.freshHatchTicks);
        output.putFloat("Hunger", this.getHunger());
        output.putInt("TerritoryX", this.territoryCenter.getX());
        output.putInt("TerritoryY", this.territoryCenter.getY());
        output.putInt("TerritoryZ", this.territoryCenter.getZ());
        output.putFloat("TerritoryRadius", this.territoryRadius);
        output.putFloat("Stamina", this.getStamina());
        output.putInt("PackRank", this.getPackRank().id());
        output.putInt("InjuryMask", this.entityData.get(INJURY_MASK));
        output.putInt("JuvenileStage", this.getJuvenileStage().id());
        output.putInt("InjuryRecoveryTicks", this.injuryRecoveryTicks);
        output.putFloat("CarriedFood", this.carriedFood);
        output.putInt("PatrolRouteIndex", this.patrolRouteIndex);
        output.putInt("OrbitSlot", this.getOrbitSlot());
        output.putInt("PounceCooldown", this.pounceCooldown);
        output.putInt("EcosystemScanCooldown", this.ecosystemScanCooldown);

        if (this.motherId != null) {
            output.store("MotherId", UUIDUtil.CODEC, this.motherId);
        }
        if (this.fatherId != null) {
            output.store("FatherId", UUIDUtil.CODEC, this.fatherId);
        }
        LivingEntity target = this.getTarget();
        // Only a living, valid prey target is persisted.
        if (target != null && target.isAlive() && isValidPrey(target)) {
            output.store("PackTarget", UUIDUtil.CODEC, target.getUUID());
        }
        // Persist the pack-level coordinator state alongside this raptor.
        if (this.level() instanceof ServerLevel raptorLevel) {
            CompoundTag packStateTag = new CompoundTag();
            VelociraptorPackCoordinator.savePersistentState(raptorLevel, this.packId, packStateTag,
                    raptorLevel.getGameTime());
            output.store("PackState", CompoundTag.CODEC, packStateTag);
        }
        if (this.imprintOwnerId != null) {
            output.store("ImprintOwner", UUIDUtil.CODEC, this.imprintOwnerId);
        }
    }

    private static final class RaptorPackSpawnData implements SpawnGroupData {
        /**
         * The fields are final, and the centre is stored as an immutable copy, so pack members
         * share one fixed territory.
         */
        private final UUID packId;
        private final BlockPos territoryCenter;
        private final float territoryRadius;

        private RaptorPackSpawnData(UUID packId, BlockPos territoryCenter, float territoryRadius) {
            this.packId = packId;
            this.territoryCenter = territoryCenter.immutable();
            this.territoryRadius = territoryRadius;
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Persisted values are range-checked on load, and any transient combat or animation state
        // is reset, so a reloaded raptor always starts idle, unattached and untargeted.
        this.entityData.set(REVIVED, input.getBooleanOr("Revived", false));
        // Quality is kept within 0.2..1.0, with 0.5 when the key is absent. For example, a stored
        // 1.7 loads as 1.0.
        this.entityData.set(GENETIC_QUALITY, ValueIn.hasFloat(input, "GeneticQuality") ? Mth.clamp(input.getFloatOr("GeneticQuality", 0.0F), 0.2F, 1.0F) : 0.5F);
        // A missing PackId gives a fresh random id, so the raptor does not share a pack id with
        // any other raptor.
        this.packId = input.read("PackId", UUIDUtil.CODEC).isPresent() ? input.read("PackId", UUIDUtil.CODEC).orElse(null) : UUID.randomUUID();
        this.hatchPosition = new BlockPos(input.getIntOr("HatchX", 0), input.getIntOr("HatchY", 0), input.getIntOr("HatchZ", 0));
        this.freshHatchTicks = Math.max(0, input.getIntOr("FreshHatchTicks", 0));
        // The synced flag comes only from the remaining ticks, so a hatchling saved with 0 ticks
        // loads as not freshly hatched.
        this.entityData.set(FRESHLY_HATCHED, this.freshHatchTicks > 0);
        this.setHunger(ValueIn.hasFloat(input, "Hunger") ? input.getFloatOr("Hunger", 0.0F) : 46.0F);
        this.setStamina(ValueIn.hasFloat(input, "Stamina") ? input.getFloatOr("Stamina", 0.0F) : 100.0F);
        // An absent rank defaults to HUNTER. A stored id is passed through fromId and back to id
        // rather than being written raw.
        this.entityData.set(PACK_RANK, ValueIn.hasInt(input, "PackRank") ? VelociraptorPackRank.fromId(input.getIntOr("PackRank", 0)).id() : VelociraptorPackRank.HUNTER.id());
        this.entityData.set(INJURY_MASK, Math.max(0, input.getIntOr("InjuryMask", 0)));
        this.entityData.set(JUVENILE_STAGE, ValueIn.hasInt(input, "JuvenileStage") ? VelociraptorJuvenileStage.fromId(input.getIntOr("JuvenileStage", 0)).id() : VelociraptorJuvenileStage.FOLLOW.id());
        this.injuryRecoveryTicks = Math.max(0, input.getIntOr("InjuryRecoveryTicks", 0));
        this.carriedFood = Math.max(0.0F, input.getFloatOr("CarriedFood", 0.0F));
        // floorMod keeps the index in 0..5 even for negative input. For example, -1 becomes 5 and
        // 7 becomes 1.
        this.patrolRouteIndex = Math.floorMod(input.getIntOr("PatrolRouteIndex", 0), 6);
        // -1 is the lowest slot value. Anything smaller is raised to -1, and an absent key also
        // gives -1.
        this.entityData.set(ORBIT_SLOT, ValueIn.hasInt(input, "OrbitSlot") ? Math.max(-1, input.getIntOr("OrbitSlot", 0)) : -1);
        // The cooldown is kept within 0..400 ticks.
        this.pounceCooldown = ValueIn.hasInt(input, "PounceCooldown") ? Mth.clamp(input.getIntOr("PounceCooldown", 0), 0, 400) : 0;
        this.ecosystemScanCooldown = Math.max(0, input.getIntOr("EcosystemScanCooldown", 0));
        this.motherId = input.read("MotherId", UUIDUtil.CODEC).isPresent() ? input.read("MotherId", UUIDUtil.CODEC).orElse(null) : null;
        this.fatherId = input.read("FatherId", UUIDUtil.CODEC).isPresent() ? input.read("FatherId", UUIDUtil.CODEC).orElse(null) : null;
        this.pendingRestoreTargetId = input.read("PackTarget", UUIDUtil.CODEC).isPresent() ? input.read("PackTarget", UUIDUtil.CODEC).orElse(null) : null;
        this.pendingPackStateTag = ValueIn.hasCompound(input, "PackState") ? input.read("PackState", CompoundTag.CODEC).orElse(null) : null;
        // The 300-tick restore window is armed only when a saved pack target id exists.
        this.restoreTargetTicks = this.pendingRestoreTargetId == null ? 0 : 300;
        // A saved territory is used only if its radius was written. Otherwise the territory is
        // centred on the current block with the default 48 radius.
        if (ValueIn.hasFloat(input, "TerritoryRadius")) {
            this.setTerritory(new BlockPos(input.getIntOr("TerritoryX", 0), input.getIntOr("TerritoryY", 0), input.getIntOr("TerritoryZ", 0)), input.getFloatOr("TerritoryRadius", 0.0F));
        } else {
            this.setTerritory(this.blockPosition(), DEFAULT_TERRITORY_RADIUS);
        }
        this.imprintOwnerId = input.read("ImprintOwner", UUIDUtil.CODEC).isPresent() ? input.read("ImprintOwner", UUIDUtil.CODEC).orElse(null) : null;
        // Runtime entity ids are not carried across a reload, so attachment, latch and orbit
        // targets are cleared instead of restored.
        this.entityData.set(ATTACHED_TARGET_ID, -1);
        this.entityData.set(LATCH_SLOT, -1);
        if (this.entityData.get(ORBIT_SLOT) < 0) {
            this.entityData.set(ORBIT_SLOT, -1);
        }
        this.orbitTargetEntityId = -1;
        this.cachedCombatPackMembers.clear();
        this.cachedCombatPackTargetId = -1;
        // This matches the field's initial value, so the cache is in the same state as on a fresh
        // spawn.
        this.cachedCombatPackRefreshAt = Long.MIN_VALUE;
        this.entityData.set(BEHAVIOR_STATE, VelociraptorBehaviorState.IDLE.id());
        this.entityData.set(ACTIVE_CALL, VelociraptorCallType.NONE.id());
        this.entityData.set(FEEDING_ACTIVE, false);
        this.feedingCycleTicks = 0;
        this.resetTransitionReason = "reload recovery";
        this.resetContactResult = "none";
        this.resetFormationDestination = null;
        this.resetRecoveryOrigin = null;
        this.resetStableTicks = 0;
        this.resetSettledTargetTicks = 0;
        this.resetRepathCooldown = 0;
        this.resetIdleCooldown = 0;
        this.resetEngagementReason = "reload recovery";
        this.resetEngagementStrength = 0.0;
        this.resetEngagementThreat = 0.0;
        this.resetPackEscapeTicks = 0;
        this.resetPackSettledTicks = 0;
        this.pendingLatchSlot = -1;
        this.pounceSetupTargetEntityId = -1;
        this.pounceSetupTicks = 0;
        this.largeLatchPlanTicks = 0;
        this.largeLatchRepositionAttempts = 0;
        this.largeLatchStanceLocked = false;
        this.pounceTargetEntityId = -1;
        this.pounceLaunchPosition = null;
        this.entityData.set(COMBAT_ROLE, VelociraptorCombatRole.SUPPORT.id());
        // Physics, gravity, target and sitting are forced back to normal whatever state the raptor
        // was saved in.
        this.noPhysics = false;
        this.setNoGravity(false);
        super.setTarget(null);
        this.setOrderedToSit(false);
        // This runs after every synced field above has been set.
        this.refreshDimensions();
    }

    private PlayState animationController(AnimationTest<VelociraptorEntity> test) {
        VelociraptorBehaviorState state = this.getBehaviorState();
        String root = this.isBaby() ? "animation.infant." : "animation.creature.";
        // 0.0004 is a squared horizontal speed, about 0.02 blocks per tick.
        boolean moving = test.isMoving() || this.getDeltaMovement().horizontalDistanceSqr() > 0.0004;
        if (moving) {
            this.lastAnimationMovementTick = this.tickCount;
        }
        // Short grace period so brief stops don't flicker into idle animations
        boolean recentlyMoving = moving || this.tickCount - this.lastAnimationMovementTick <= 3;
        // The revision rises only when hurtTime increases, meaning a new hit. That changes the
        // hurt key, which restarts the one-shot clip even while a previous hurt clip is playing.
        if (this.hurtTime > this.lastAnimationHurtTime) {
            this.hurtAnimationRevision++;
        }
        this.lastAnimationHurtTime = this.hurtTime;

        // Death is checked first, so it overrides hurt and every behaviour state. It is the only
        // path that plays a json clip.
        if (this.isDeadOrDying() || state == VelociraptorBehaviorState.DYING || state == VelociraptorBehaviorState.DEAD) {
            return this.selectAnimation(test, "death:" + this.entityData.get(ANIMATION_SEQUENCE), root + "death", false, true);
        }
        // Hurt does not interrupt combat states or a social call. Those keep their own clip while
        // hurtTime runs.
        if (this.hurtTime > 0 && !state.isCombatState() && state != VelociraptorBehaviorState.SOCIAL_CALL) {
            return this.selectAnimation(test, "hurt:" + this.hurtAnimationRevision, root + "hurt", false, false);
        }

        String sequence = Integer.toString(this.entityData.get(ANIMATION_SEQUENCE));
        return switch (state) {
            case POUNCE_WINDUP -> this.isBaby()
                ? this.selectAnimation(test, "windup:" + sequence, root + "stalk", true, false)
                : this.selectAnimation(test, "windup:" + sequence, root + "pounce_windup", false, false);
            case POUNCE_AIR -> this.selectAnimation(test, "air:" + sequence, root + "pounce_air", true, false);
            case PIN_CONTACT, PIN_PREY_CONTACT -> this.selectAnimation(test, "pin_contact:" + sequence, root + (this.isBaby() ? "pounce" : "pin_contact"), false, false);
            case PIN_PLAYER, PIN_PREY -> this.selectAnimation(test, "pin:" + sequence, root + (this.isBaby() ? "bite" : "pin_player"), true, false);
            // The latch side is part of the key, so switching sides restarts the contact clip.
            case LATCH_CONTACT -> this.selectAnimation(test, "latch_contact:" + sequence + ":" + this.getLatchSide(), this.isBaby() ? root + "pounce" : root + (this.getLatchSide() < 0 ? "latch_contact_left" : "latch_contact_right"), false, false);
            case LATCH_LARGE -> this.selectAnimation(test, "latch:" + sequence + ":" + this.getLatchSide(), this.isBaby() ? root + "bite" : root + (this.getLatchSide() < 0 ? "latch_left" : "latch_right"), true, false);
            case DISMOUNT -> this.selectAnimation(test, "dismount:" + sequence, root + (this.isBaby() ? "recover" : "dismount"), false, false);
            case RECOVER -> this.selectSequence(test, "recover:" + sequence, root + "recover", root + "idle");
            case RETREAT, CHASE_PLAYER -> recentlyMoving
                ? this.selectAnimation(test, "run:" + sequence, root + "run", true, false)
                : this.selectAnimation(test, "alert_pause:" + sequence, root + "notice", true, false);
            case RETURN_TERRITORY, ROAM, PATROL_TERRITORY, CARRY_FOOD -> this.locomotionAnimation(test, root, sequence, recentlyMoving, false);
            case ALERT, SENTINEL, GUARD_NEST, SCENT_MARK -> this.motionAwareAnimation(test, root, sequence, recentlyMoving, "notice", "notice", true);
            case FEED -> recentlyMoving
                ? this.locomotionAnimation(test, root, sequence, true, false)
                : this.isActivelyFeeding() ? this.selectSequence(test, "feed:" + sequence, root + "bite", root + "idle") : this.selectAnimation(test, "feed_wait:" + sequence, root + "idle", true, false);
            case STALK_PLAYER, PRACTICE_STALK -> this.selectAnimation(test, "stalk:" + sequence, root + "stalk", true, false);
            case RALLY, TERRITORIAL_DISPLAY -> this.selectSequence(test, "display_call:" + sequence, root + "pack_call", root + "notice");
            case REST -> this.motionAwareAnimation(test, root, sequence, recentlyMoving, "rest", "rest", true);
            case DRINK -> this.motionAwareAnimation(test, root, sequence, recentlyMoving, "drink", "idle", true);
            case SOCIAL_CALL -> this.selectSequence(test, "social_call:" + sequence, root + "pack_call", root + "idle");
            case CIRCLE -> recentlyMoving
                ? this.selectAnimation(test, "circle:" + sequence + ":" + this.circlesLeft(), root + (this.circlesLeft() ? "circle_left" : "circle_right"), true, false)
                : this.selectAnimation(test, "circle_hold:" + sequence, root + "notice", true, false);
            default -> this.locomotionAnimation(test, root, sequence, recentlyMoving, false);
        };
    }

    /**
     * When moving, the raptor always falls back to locomotion. idleState names the key and
     * idleAnimation names the clip, so one key can play a different clip.
     */
    private PlayState motionAwareAnimation(AnimationTest<VelociraptorEntity> test, String root, String sequence, boolean moving, String idleState, String idleAnimation, boolean idleLoop) {
        return moving ? this.locomotionAnimation(test, root, sequence, true, false) : this.selectAnimation(test, idleState + ":" + sequence, root + idleAnimation, idleLoop, false);
    }

    private PlayState locomotionAnimation(AnimationTest<VelociraptorEntity> test, String root, String sequence, boolean moving, boolean forcedMoving) {
        if (!moving && !forcedMoving) {
            return this.selectAnimation(test, "idle:" + sequence, root + "idle", true, false);
        }
        // A leg injury replaces both walk and run with limp.
        if (this.hasInjury(VelociraptorInjury.LEG)) {
            return this.selectAnimation(test, "limp:" + sequence, root + "limp", true, false);
        }
        // 0.055 is a squared horizontal speed, about 0.235 blocks per tick, dividing walk from
        // run.
        boolean fastMovement = this.getDeltaMovement().horizontalDistanceSqr() > 0.055;
        return this.selectAnimation(test, (fastMovement ? "run:" : "walk:") + sequence, root + (fastMovement ? "run" : "walk"), true, false);
    }

    private PlayState selectSequence(AnimationTest<VelociraptorEntity> test, String key, String first, String second) {
        // The age prefix is in the key, so growing up changes the key and restarts the clip.
        String fullKey = (this.isBaby() ? "infant:" : "adult:") + key + ":" + first + ">" + second;
        // A key change always resets the controller, so the first clip plays from its start before
        // the second one loops.
        if (!fullKey.equals(this.activeAnimationKey)) {
            test.controller().reset();
            this.activeAnimationKey = fullKey;
        }
        return test.setAndContinue(AnimationClipCache.onceThenLoop(first, second));
    }

    private PlayState selectAnimation(AnimationTest<VelociraptorEntity> test, String key, String name, boolean looping, boolean json) {
        String fullKey = (this.isBaby() ? "infant:" : "adult:") + key + ":" + name;
        // Only one-shot clips reset on a key change. Loops instead blend from the current pose
        // over the controller's transition ticks.
        if (!fullKey.equals(this.activeAnimationKey)) {
            if (!looping) {
                test.controller().reset();
            }
            this.activeAnimationKey = fullKey;
        }
        // The json flag takes precedence over looping.
        return test.setAndContinue(json
            ? AnimationClipCache.json(name)
            : looping
                ? AnimationClipCache.loop(name)
                : AnimationClipCache.once(name));
    }

    private void advanceAnimationSequence() {
        int sequence = this.entityData.get(ANIMATION_SEQUENCE);
        // The counter wraps to 0 instead of overflowing to a negative value.
        this.entityData.set(ANIMATION_SEQUENCE, sequence == Integer.MAX_VALUE ? 0 : sequence + 1);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // 3 is the controller's transition length in ticks.
        controllers.add(new AnimationController<>("raptor_behavior", 3, this::animationController));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
