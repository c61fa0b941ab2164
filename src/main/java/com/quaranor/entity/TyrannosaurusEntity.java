package com.quaranor.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.util.GeckoLibUtil;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {
    public static final float ADULT_WIDTH = 4.3F;
    public static final float ADULT_HEIGHT = 5.9F;
    public static final float INFANT_WIDTH = 1.9F;
    public static final float INFANT_HEIGHT = 2.7F;
    public static final float ADULT_EYE_HEIGHT = 7.35F;
    public static final float ADULT_RENDER_SCALE = 5.0F;
    public static final float INFANT_RENDER_SCALE = 1.68F;
    public static final float ADULT_SHADOW_RADIUS = 7.2F;
    public static final float INFANT_SHADOW_RADIUS = 1.05F;

    /**
     * Entity data IDs depend on the order they are defined in this class. Adding or reordering an
     * accessor changes the IDs the client and server agree on.
     */
    private static final EntityDataAccessor<Integer> BEHAVIOR_STATE = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ANIMATION_SEQUENCE = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HUNGER = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> STAMINA = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.FLOAT);
    /**
     * -1 is the "no attached target" value, the same sentinel used by lockedAttackTargetId and
     * committedTargetId.
     */
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LEG_INJURED = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.BOOLEAN);

    private static final double ADULT_BODY_ZONE_SCALE = 2.192982456140351D;
    private static final double INFANT_BODY_ZONE_SCALE = 0.46D;
    private static final double ADULT_BASE_MOVEMENT_SPEED = 0.385D;
    private static final double INFANT_BASE_MOVEMENT_SPEED = 0.315D;
    private static final int TARGET_SCAN_INTERVAL = 10;
    private static final int RESOURCE_SCAN_INTERVAL = 100;
    private static final int HUNGER_TICK_INTERVAL = 24;
    private static final int LOCOMOTION_UPDATE_INTERVAL = 10;
    private static final int NAVIGATION_REPATH_INTERVAL = 12;
    private static final int NAVIGATION_PROGRESS_INTERVAL = 10;
    private static final int NAVIGATION_STUCK_THRESHOLD = 50;
    private static final int NAVIGATION_ABANDON_THRESHOLD = 280;
    /**
     * A squared distance, so the threshold is 0.8 blocks of movement.
     */
    private static final double NAVIGATION_PROGRESS_EPSILON_SQR = 0.64D;
    private static final float HUNGER_HUNT_THRESHOLD = 28.0F;
    private static final float HUNGER_LARGE_PREY_THRESHOLD = 74.0F;
    private static final float HUNGER_RELENTLESS_THRESHOLD = 82.0F;
    private static final float HUNGER_STARVING_THRESHOLD = 94.0F;
    private static final float STAMINA_CHASE_THRESHOLD = 10.0F;
    private static final float STAMINA_ATTACK_THRESHOLD = 7.0F;
    private static final double APEX_SIGHT_RADIUS = 86.0D;
    private static final double APEX_SCAN_VERTICAL_RADIUS = 24.0D;
    private static final int APEX_TERRITORY_SCAN_INTERVAL = 80;
    private static final int INFANT_GROWTH_TICKS = 72_000;
    private static final int CARCASS_GUARD_DURATION = 1_100;
    private static final int SINGLE_RAPTOR_SHAKE_DELAY = 4;
    private static final int ATTACK_CONTACT_WINDOW_TICKS = 7;
    private static final int ATTACK_SETUP_REQUIRED_TICKS = 5;
    private static final int TARGET_COMMITMENT_MIN_TICKS = 120;
    private static final double ORDINARY_ATTACK_IDEAL_CONTACT = 4.6D;
    private static final double LARGE_ATTACK_IDEAL_CONTACT = 5.4D;
    private static final double ATTACK_POSITION_TOLERANCE = 1.65D;
    private static final int[] GRAB_DAMAGE_TICKS = new int[]{12, 26, 40};
    private static final int FEEDING_ALIGNMENT_TICKS = 6;
    private static final int FEEDING_POSITION_GRACE_TICKS = 12;
    private static final int FEEDING_ANIMATION_CYCLE_TICKS = 64;
    private static final double ADULT_FEEDING_STANDOFF = 11.074561403508772D;
    private static final double INFANT_FEEDING_STANDOFF = 1.85D;
    private static final double ADULT_TERRITORY_RADIUS = 170.0D;
    private static final double NEST_CORE_RADIUS = 34.0D;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    private String activeAnimationKey = "";
    private int lastAnimationMovementTick = -1_000;
    private BlockPos territoryCenter = BlockPos.ZERO;
    private BlockPos nestPosition = BlockPos.ZERO;
    @Nullable private UUID parentId;
    @Nullable private UUID coParentId;
    @Nullable private UUID mateId;

    @Nullable private UUID rememberedThreatId;
    @Nullable private Vec3 lastKnownTargetPosition;
    @Nullable private Vec3 investigationPosition;
    @Nullable private Vec3 patrolDestination;
    @Nullable private Vec3 waterDestination;
    @Nullable private Vec3 guardedKillPosition;
    @Nullable private UUID guardedCarcassId;
    @Nullable private Vec3 carcassApproachPosition;
    @Nullable private Vec3 retreatDestination;
    @Nullable private Vec3 navigationIntent;
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int attackCooldown;
    private int targetScanCooldown;
    private int apexTerritoryScanCooldown;
    private int resourceScanCooldown;
    private int ecosystemScanCooldown;
    private int hungerTickCooldown;
    private int roarCooldown;
    private int socialCooldown;
    private int feedingTicks;
    private int feedingAlignmentTicks;
    private int feedingPositionMissTicks;
    private int carcassGuardTicks;
    private int threatMemoryTicks;
    private int bleedingTicks;
    private int legInjuryTicks;
    private int bodyZoneDebugTicks;
    private int footstepCooldown;
    private int playCooldown;
    private int nestingCooldown;
    private int grabbedDamagePulses;
    private int locomotionUpdateCooldown;
    private int stalkCommitTicks;
    private int dominanceCooldown;
    private int retreatTicks;
    private int carcassFoodRemaining;
    private int carcassMaxFood;
    private int lockedAttackTargetId = -1;
    private float attackCommitYaw;
    private float thirst;
    private int drinkingTicks;
    private int projectileMemoryTicks;
    private int fireMemoryTicks;
    private int elevationMemoryTicks;
    private int waterEscapeMemoryTicks;
    private int runtimeInvariantCooldown;
    private int attachedRaptorPressureTicks;
    private int raptorCounterCooldown;
    private int lastAttachedRaptorCount;
    private int lastHarassingRaptorCount;
    private int navigationRepathCooldown;
    private int navigationProgressCooldown;
    private int navigationNoProgressTicks;
    private int navigationFailureTicks;
    private int navigationRecoveryAttempts;
    private int committedTargetId = -1;
    private int huntCommitTicks;
    private int attackSetupTicks;
    private int attackSetupTargetId = -1;
    private TyrannosaurusBehaviorState preparedAttackState = TyrannosaurusBehaviorState.IDLE;
    private int apexAttackSequence;
    /**
     * Starts above any real squared distance, so the first measurement is always the smaller one.
     */
    private double lastNavigationDistanceSqr = Double.MAX_VALUE;
    private TyrannosaurusBehaviorState previousBehaviorState = TyrannosaurusBehaviorState.IDLE;
    private String lastTransitionReason = "spawn";
    private String lastAttackDecision = "none";
    private String lastRaptorCounterDecision = "none";
    private String lastApexAssessment = "none";
    private String lastTargetAssessment = "none";
    private DinosaurAiPriority activeAiPriority = DinosaurAiPriority.IDLE;
    @Nullable private UUID lastHandledKillId;
    /**
     * Lower than any game time, so no kill counts as already handled at start.
     */
    private long lastHandledKillGameTime = Long.MIN_VALUE;
    private boolean attackApplied;
    private boolean attackConnected;
    private boolean telegraphPlayed;
    private boolean ageAttributesInitialized;
    private boolean appliedBabyAttributes;
    private boolean freshlyHatched;
    private boolean nextLeftFootstep = true;
    /**
     * A negative start value differs from any positive scale, so the first scale check never
     * matches it.
     */
    private float lastAppliedAgeScale = -1.0F;

    private record AttackPlan(TyrannosaurusBehaviorState state, int duration, double minimumContact,
                              double maximumContact, double maximumAngle, double idealContact,
                              boolean centreDistance, String reason) {
    }

    public TyrannosaurusEntity(EntityType<? extends TyrannosaurusEntity> type, Level level) {
        super(type, level);
        this.xpReward = 40;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Movement speed uses the adult base; a separate infant base speed is defined above.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 250.0D)
                .add(Attributes.MOVEMENT_SPEED, ADULT_BASE_MOVEMENT_SPEED)
                .add(Attributes.ATTACK_DAMAGE, 32.0D)
                .add(Attributes.FOLLOW_RANGE, 96.0D)
                .add(Attributes.ARMOR, 12.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // These defaults are what a new entity syncs before anything else sets them: hunger starts
        // at 40 and stamina is full.
        builder.define(BEHAVIOR_STATE, TyrannosaurusBehaviorState.IDLE.id());
        builder.define(ANIMATION_SEQUENCE, 0);
        builder.define(HUNGER, 40.0F);
        builder.define(STAMINA, 100.0F);
        builder.define(ATTACHED_TARGET_ID, -1);
        builder.define(LEG_INJURED, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers run first. Floating at 0 stays ahead of breeding and looking around.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new BreedGoal(this, 0.78D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 20.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    public TyrannosaurusBehaviorState getBehaviorState() {
        return TyrannosaurusBehaviorState.fromId(this.entityData.get(BEHAVIOR_STATE));
    }

    public float getHunger() {
        return this.entityData.get(HUNGER);
    }

    public void setHunger(float hunger) {
        // Hunger and stamina are both kept within 0–100, so setHunger(130) stores 100. All hunger
        // and stamina thresholds above fall inside that range.
        this.entityData.set(HUNGER, Mth.clamp(hunger, 0.0F, 100.0F));
    }

    public float getStamina() {
        return this.entityData.get(STAMINA);
    }

    public void setStamina(float stamina) {
        this.entityData.set(STAMINA, Mth.clamp(stamina, 0.0F, 100.0F));
    }

    public BlockPos getTerritoryCenter() {
        return this.territoryCenter;
    }

    public BlockPos getNestPosition() {
        return this.nestPosition;
    }

    public boolean isLegInjured() {
        return this.entityData.get(LEG_INJURED);
    }

    public boolean isFreshlyHatched() {
        return this.freshlyHatched;
    }

    public void setTerritory(BlockPos territoryCenter, BlockPos nestPosition) {
        // immutable() keeps a mutable BlockPos passed by the caller from moving the stored centre
        // later on.
        this.territoryCenter = territoryCenter.immutable();
        this.nestPosition = nestPosition.immutable();
    }

    public void initializeHatch(@Nullable UUID parentId, BlockPos territoryCenter, BlockPos nestPosition) {
        initializeHatch(parentId, null, territoryCenter, nestPosition);
    }

    public void initializeHatch(@Nullable UUID parentId, @Nullable UUID coParentId,
                                BlockPos territoryCenter, BlockPos nestPosition) {
        this.parentId = parentId;
        this.coParentId = coParentId;
        this.territoryCenter = territoryCenter.immutable();
        this.nestPosition = nestPosition.immutable();
        this.freshlyHatched = true;
        // A negative age marks a baby that grows up once the age reaches 0. At 20 ticks per
        // second, 72,000 ticks is one hour.
        this.setAge(-INFANT_GROWTH_TICKS);
        this.setHunger(32.0F);
        this.setStamina(82.0F);
        // Runs after setAge so the hitbox is recomputed for the infant size instead of keeping the
        // adult one.
        this.refreshDimensions();
        // Called last so it sees the infant age just set.
        ensureAgeAttributes();
    }

    /**
     * Threat memory is recorded even for infants, but only adults change their target or state.
     */
    public void reportNestThreat(@Nullable LivingEntity threat, Vec3 position) {
        this.rememberedThreatId = threat == null ? null : threat.getUUID();
        this.lastKnownTargetPosition = position;
        this.threatMemoryTicks = 500;
        if (this.isBaby()) {
            return;
        }
        // Either branch guards for 80 ticks. With an attackable threat the threat becomes the
        // target; otherwise the reported position becomes a patrol point.
        if (threat != null && canAttack(threat)) {
            setTarget(threat);
            enterState(TyrannosaurusBehaviorState.GUARD_INFANT, 80);
        } else {
            this.patrolDestination = groundPoint(position);
            this.enterState(TyrannosaurusBehaviorState.GUARD_INFANT, 80);
        }
    }

    public String debugSummary() {
        LivingEntity target = this.getTarget();
        String targetName = target == null ? "NONE" : target.getDisplayName().getString();
        String navigationTarget = this.navigationIntent == null ? "NONE"
                : String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
                this.navigationIntent.x, this.navigationIntent.y, this.navigationIntent.z);
        double targetDistance = target == null ? -1.0D : this.distanceTo(target);
        double attackContactDistance = target == null ? -1.0D : this.distanceToAttackContact(target);
        double targetAngle = target == null ? 0.0D : this.targetAngleDegrees(target);
        // Locale.ROOT keeps '.' as the decimal separator in any locale. A missing target shows as
        // -1 distances and angle 0.
        return String.format(Locale.ROOT,
                "priority=%s state=%s previous=%s ticks=%d/%s reason=%s age=%s target=%s distance=%.2f contact=%.2f angle=%.1f "
                        + "locked=%d hunger=%.1f thirst=%.1f stamina=%.1f attack=%s attackCd=%d raptors=%d attached=%d pressure=%d counter=%s counterCd=%d nav=%s navDone=%s navNoProgress=%d navFailures=%d "
                        + "navRecoveries=%d territory=%d,%d,%d nest=%d,%d,%d apex=%s targetAssessment=%s setup=%d/%s sequence=%d grab=%d injury=%s bleed=%d carcass=%d/%d feedTicks=%d align=%d miss=%d",
                this.activeAiPriority, this.getBehaviorState(), this.previousBehaviorState, this.behaviorTicks,
                this.behaviorDuration == Integer.MAX_VALUE ? "INF" : Integer.toString(this.behaviorDuration),
                this.lastTransitionReason, this.isBaby() ? "INFANT" : "ADULT", targetName, targetDistance,
                attackContactDistance, targetAngle, this.lockedAttackTargetId, this.getHunger(), this.thirst,
                this.getStamina(), this.lastAttackDecision, this.attackCooldown,
                this.lastHarassingRaptorCount, this.lastAttachedRaptorCount, this.attachedRaptorPressureTicks,
                this.lastRaptorCounterDecision, this.raptorCounterCooldown,
                navigationTarget, this.getNavigation().isDone(), this.navigationNoProgressTicks,
                this.navigationFailureTicks, this.navigationRecoveryAttempts,
                this.territoryCenter.getX(), this.territoryCenter.getY(), this.territoryCenter.getZ(),
                this.nestPosition.getX(), this.nestPosition.getY(), this.nestPosition.getZ(),
                this.lastApexAssessment, this.lastTargetAssessment, this.attackSetupTicks,
                this.preparedAttackState, this.apexAttackSequence, this.entityData.get(ATTACHED_TARGET_ID),
                this.isLegInjured(), this.bleedingTicks, this.carcassFoodRemaining, this.carcassMaxFood,
                this.feedingTicks, this.feedingAlignmentTicks, this.feedingPositionMissTicks);
    }

    public void enableBodyZoneDebug(int ticks) {
        // Taking the max means a shorter request never cuts off a debug window that is already
        // running.
        this.bodyZoneDebugTicks = Math.max(this.bodyZoneDebugTicks, ticks);
    }

    public Vec3 getBodyForwardVector() {
        // Uses the same flattening and +Z fallback as localToWorldAt, so callers get the same
        // forward axis that body zones are placed with.
        Vec3 look = Vec3.directionFromRotation(0.0F, this.getYRot());
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        return horizontal.lengthSqr() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.normalize();
    }

    private Vec3 localToWorld(double forward, double side, double up) {
        return localToWorldAt(this.position(), this.getYRot(), forward, side, up);
    }

    private Vec3 localToWorldAt(Vec3 origin, float yaw, double forward, double side, double up) {
        Vec3 look = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 forwardVector = new Vec3(look.x, 0.0D, look.z);
        // Pitch is always 0 here, so the vector has no vertical part. The guard only keeps
        // normalize() off a near-zero vector by falling back to +Z.
        if (forwardVector.lengthSqr() < 0.001D) {
            forwardVector = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forwardVector = forwardVector.normalize();
        }
        // This is the forward vector turned a quarter turn about the vertical axis. With yaw 0,
        // forward is +Z and positive side moves toward -X, which puts RIGHT_THIGH at x = -1.35 ×
        // scale.
        Vec3 rightVector = new Vec3(-forwardVector.z, 0.0D, forwardVector.x);
        return origin.add(forwardVector.scale(forward)).add(rightVector.scale(side)).add(0.0D, up, 0.0D);
    }

    /**
     * Infants only shrink the adult offsets by 0.46 rather than using their own table. Zone
     * positions switch scale as soon as isBaby() flips.
     */
    private double bodyZoneScale() {
        return this.isBaby() ? INFANT_BODY_ZONE_SCALE : ADULT_BODY_ZONE_SCALE;
    }

    public Vec3 getBodyZoneCenter(TyrannosaurusBodyZone zone) {
        double scale = bodyZoneScale();
        Vec3 local = adultZoneLocal(zone);
        // adultZoneLocal keeps each offset as (forward, up, side) in x, y, z, so y and z are
        // swapped here to match localToWorld's (forward, side, up) order. For the adult HEAD this
        // gives forward 4.50 × 2.19298 ≈ 9.87, side 0 and up 3.75 × 2.19298 ≈ 8.22.
        return localToWorld(local.x * scale, local.z * scale, local.y * scale);
    }

    /**
     * Offsets are in the adult model's own frame and are scaled by bodyZoneScale at the call site.
     * Negative side values are the left side and negative forward values lie behind the origin.
     */
    private Vec3 adultZoneLocal(TyrannosaurusBodyZone zone) {
        return switch (zone) {
            case HEAD -> new Vec3(4.50D, 3.75D, 0.00D);
            case UPPER_JAW -> new Vec3(5.35D, 3.72D, 0.00D);
            case LOWER_JAW -> new Vec3(5.25D, 3.28D, 0.00D);
            case NECK -> new Vec3(2.55D, 3.35D, 0.00D);
            case CHEST -> new Vec3(1.15D, 2.75D, 0.00D);
            case TORSO -> new Vec3(-0.35D, 2.45D, 0.00D);
            case LEFT_THIGH -> new Vec3(-1.25D, 1.85D, -1.35D);
            case RIGHT_THIGH -> new Vec3(-1.25D, 1.85D, 1.35D);
            case LEFT_FOOT -> new Vec3(-0.15D, 0.35D, -1.25D);
            case RIGHT_FOOT -> new Vec3(-0.15D, 0.35D, 1.25D);
            case TAIL_BASE -> new Vec3(-2.75D, 2.55D, 0.00D);
            case TAIL_MID -> new Vec3(-6.25D, 2.35D, 0.00D);
            case TAIL_TIP -> new Vec3(-10.25D, 2.05D, 0.00D);
            case PREY_SOCKET -> new Vec3(5.45D, 3.38D, 0.00D);
        };
    }

}
