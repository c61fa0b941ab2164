package com.quaranor.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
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
        public boolean canUse() {
            return getTarget() != null
                || getBehaviorState().isCombatState()
                || getBehaviorState().isTerritoryState()
                || getBehaviorState() == VelociraptorBehaviorState.FEED
                || getBehaviorState().isPackLifeState();
        }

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
    private int pounceCooldown;
    private int attachmentBiteCooldown;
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
    private int playerEngagementSampleTick = -1;
    private int playerEngagementTargetId = -1;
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
    private static final EntityDataAccessor<Boolean> CIRCLE_LEFT =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LATCH_SLOT =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ATTACHMENT_YAW =
        SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.FLOAT);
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
}
