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
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {
    /**
     * Public body constants for code elsewhere. In this class only the widths and heights (in
     * getDefaultDimensions) and the adult eye height (in getStandingEyeHeight) are read.
     */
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
     * Values set here on the server are replicated to clients. BEHAVIOR_STATE holds the state enum
     * id, ANIMATION_SEQUENCE goes up on every state change, hunger and stamina stay within 0..100,
     * ATTACHED_TARGET_ID is the entity id of held prey (-1 when nothing is held), and LEG_INJURED
     * mirrors the server-only injury timer.
     */
    private static final EntityDataAccessor<Integer> BEHAVIOR_STATE = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ANIMATION_SEQUENCE = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HUNGER = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> STAMINA = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LEG_INJURED = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Multiplier applied to every adult-space body-zone offset and half-extent. Infants use 0.46,
     * so an infant's head sits at 0.46 of the adult offsets.
     */
    private static final double ADULT_BODY_ZONE_SCALE = 2.192982456140351D;
    private static final double INFANT_BODY_ZONE_SCALE = 0.46D;
    private static final double ADULT_BASE_MOVEMENT_SPEED = 0.385D;
    private static final double INFANT_BASE_MOVEMENT_SPEED = 0.315D;
    /**
     * Intervals are in ticks. The target scan runs at most every 10 ticks, the water scan every
     * 100, the hunger and thirst step every 24, and the speed recalculation every 10.
     */
    private static final int TARGET_SCAN_INTERVAL = 10;
    private static final int RESOURCE_SCAN_INTERVAL = 100;
    private static final int HUNGER_TICK_INTERVAL = 24;
    private static final int LOCOMOTION_UPDATE_INTERVAL = 10;
    /**
     * Navigation tuning. A repath happens at most every 12 ticks, progress is sampled every 10,
     * and a no-progress or failure count of 50 marks the route as stuck for recoverStuckHunt.
     */
    private static final int NAVIGATION_REPATH_INTERVAL = 12;
    private static final int NAVIGATION_PROGRESS_INTERVAL = 10;
    private static final int NAVIGATION_STUCK_THRESHOLD = 50;
    private static final int NAVIGATION_ABANDON_THRESHOLD = 280;
    /**
     * Between two watchdog samples the squared distance to the destination has to drop by more
     * than 0.64 for the sample to count as progress.
     */
    private static final double NAVIGATION_PROGRESS_EPSILON_SQR = 0.64D;
    /**
     * Hunger runs from 0 to 100, and higher means hungrier. From 28 ordinary hunting begins, 74
     * allows large sauropod prey, 82 loosens stamina limits and speeds attacks up, and 94 is the
     * starving tier used for damage and recovery scaling.
     */
    private static final float HUNGER_HUNT_THRESHOLD = 28.0F;
    private static final float HUNGER_LARGE_PREY_THRESHOLD = 74.0F;
    private static final float HUNGER_RELENTLESS_THRESHOLD = 82.0F;
    private static final float HUNGER_STARVING_THRESHOLD = 94.0F;
    /**
     * Below these stamina levels an adult stops chasing distant prey or refuses to start an
     * attack. At hunger 82 or more the limits drop to 3 and 1.
     */
    private static final float STAMINA_CHASE_THRESHOLD = 10.0F;
    private static final float STAMINA_ATTACK_THRESHOLD = 7.0F;
    /**
     * Prey outside the territory is still considered when it is within 86 blocks, within 24 blocks
     * vertically, and in line of sight.
     */
    private static final double APEX_SIGHT_RADIUS = 86.0D;
    private static final double APEX_SCAN_VERTICAL_RADIUS = 24.0D;
    private static final int APEX_TERRITORY_SCAN_INTERVAL = 80;
    private static final int INFANT_GROWTH_TICKS = 72_000;
    /**
     * Number of ticks the kill is guarded after feeding ends. It counts down in the GUARD_KILL
     * branch of tickCarcassBehavior.
     */
    private static final int CARCASS_GUARD_DURATION = 1_100;
    /**
     * A single attached raptor adds 1 pressure per tick, so a forced shake-off begins on the
     * fourth consecutive tick it stays attached.
     */
    private static final int SINGLE_RAPTOR_SHAKE_DELAY = 4;
    /**
     * Ticks after the impact tick during which an attack that missed keeps testing for contact.
     */
    private static final int ATTACK_CONTACT_WINDOW_TICKS = 7;
    /**
     * Consecutive ticks the same plan and target must stay ready before prepareAttack commits the
     * attack.
     */
    private static final int ATTACK_SETUP_REQUIRED_TICKS = 5;
    /**
     * Minimum ticks a hunt stays committed before the pursuit leash may end it.
     */
    private static final int TARGET_COMMITMENT_MIN_TICKS = 120;
    /**
     * Ideal gaps between jaw and target for the lunge plan on grabbable prey and for the
     * large-dinosaur bite. attackStandoffPosition uses them to place the body.
     */
    private static final double ORDINARY_ATTACK_IDEAL_CONTACT = 4.6D;
    private static final double LARGE_ATTACK_IDEAL_CONTACT = 5.4D;
    /**
     * Arrival tolerance passed to navigateTo when moving to an attack standoff point.
     */
    private static final double ATTACK_POSITION_TOLERANCE = 1.65D;
    /**
     * Values of behaviorTicks inside the 50-tick grab at which tickGrabDamage deals a damage
     * pulse.
     */
    private static final int[] GRAB_DAMAGE_TICKS = new int[]{12, 26, 40};
    /**
     * The feeding pose has to hold for 6 ticks before FEED begins, FEED tolerates 12 ticks out of
     * position, and each 64-tick feeding cycle has two bite phases.
     */
    private static final int FEEDING_ALIGNMENT_TICKS = 6;
    private static final int FEEDING_POSITION_GRACE_TICKS = 12;
    private static final int FEEDING_ANIMATION_CYCLE_TICKS = 64;
    /**
     * Distance from the carcass at which the body stands while feeding. It is used both for the
     * approach point and for the pose check in isMouthNearCarcass.
     */
    private static final double ADULT_FEEDING_STANDOFF = 11.074561403508772D;
    private static final double INFANT_FEEDING_STANDOFF = 1.85D;
    /**
     * The territory radius limits which prey counts as inside the territory. The nest core radius
     * sets the patrol radius near the nest and the distance at which a player near the nest draws
     * aggression.
     */
    private static final double ADULT_TERRITORY_RADIUS = 170.0D;
    private static final double NEST_CORE_RADIUS = 34.0D;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Client-side record of the last animation key, so the controller is reset only when the key
     * changes.
     */
    private String activeAnimationKey = "";
    /**
     * Starts far in the past so that a freshly loaded entity is not treated as having just moved.
     */
    private int lastAnimationMovementTick = -1_000;
    /**
     * BlockPos.ZERO is treated as "no territory" in isInsideTerritory and beyondPursuitLeash, and
     * as "no nest" in the player aggression check.
     */
    private BlockPos territoryCenter = BlockPos.ZERO;
    private BlockPos nestPosition = BlockPos.ZERO;
    /**
     * Family links by UUID. isFamily, resolveParent and nearestDependentInfant use them so
     * relatives never target each other.
     */
    @Nullable private UUID parentId;
    @Nullable private UUID coParentId;
    @Nullable private UUID mateId;

    /**
     * UUID of the entity to retaliate against. It only counts while threatMemoryTicks is above
     * zero, as isRememberedThreat checks.
     */
    @Nullable private UUID rememberedThreatId;
    /**
     * Nullable working positions, each owned by one behaviour: search memory, patrol, water, the
     * guarded kill, the feeding approach point and the retreat point.
     */
    @Nullable private Vec3 lastKnownTargetPosition;
    @Nullable private Vec3 investigationPosition;
    @Nullable private Vec3 patrolDestination;
    @Nullable private Vec3 waterDestination;
    @Nullable private Vec3 guardedKillPosition;
    @Nullable private UUID guardedCarcassId;
    @Nullable private Vec3 carcassApproachPosition;
    @Nullable private Vec3 retreatDestination;
    /**
     * Ground-snapped destination of the current navigation, or null. The watchdog measures
     * progress toward it, and a change of more than 3 blocks restarts that measurement.
     */
    @Nullable private Vec3 navigationIntent;
    /**
     * Ticks spent in the current state, and that state's length. Integer.MAX_VALUE marks a state
     * with no end that only logic can leave.
     */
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
    /**
     * Local copy of the claimed carcass's food, refreshed from the shared ecosystem snapshot
     * whenever a shared id exists.
     */
    private int carcassFoodRemaining;
    private int carcassMaxFood;
    /**
     * Entity id (not UUID) fixed when an attack starts, so the swing resolves against that entity
     * even if the target changes. -1 means none.
     */
    private int lockedAttackTargetId = -1;
    /**
     * Yaw held once the telegraph has played, so the body cannot turn during the strike.
     */
    private float attackCommitYaw;
    /**
     * Thirst on the 0..100 scale. Unlike hunger it is not synced, so only the server knows it.
     */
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
    /**
     * Entity id of the target the current hunt counters belong to. tickHunt resets those counters
     * whenever the target id changes.
     */
    private int committedTargetId = -1;
    private int huntCommitTicks;
    private int attackSetupTicks;
    private int attackSetupTargetId = -1;
    /**
     * Attack state being set up. Together with attackSetupTargetId it detects when the plan or the
     * target changes during setup.
     */
    private TyrannosaurusBehaviorState preparedAttackState = TyrannosaurusBehaviorState.IDLE;
    private int apexAttackSequence;
    /**
     * Double.MAX_VALUE means no distance sample has been taken yet, so the watchdog's first sample
     * always counts as progress.
     */
    private double lastNavigationDistanceSqr = Double.MAX_VALUE;
    private TyrannosaurusBehaviorState previousBehaviorState = TyrannosaurusBehaviorState.IDLE;
    /**
     * Text fields shown only by debugSummary.
     */
    private String lastTransitionReason = "spawn";
    private String lastAttackDecision = "none";
    private String lastRaptorCounterDecision = "none";
    private String lastApexAssessment = "none";
    private String lastTargetAssessment = "none";
    private DinosaurAiPriority activeAiPriority = DinosaurAiPriority.IDLE;
    /**
     * Used to detect the same victim's death being reported more than once within 40 game ticks.
     */
    @Nullable private UUID lastHandledKillId;
    private long lastHandledKillGameTime = Long.MIN_VALUE;
    /**
     * Flags for one attack: damage resolved, any hit landed, telegraph played. beginAttack and
     * enterState reset them.
     */
    private boolean attackApplied;
    private boolean attackConnected;
    private boolean telegraphPlayed;
    /**
     * Record the age tier last applied to attributes, so ensureAgeAttributes only rewrites
     * attributes when the tier changes.
     */
    private boolean ageAttributesInitialized;
    private boolean appliedBabyAttributes;
    private boolean freshlyHatched;
    private boolean nextLeftFootstep = true;
    /**
     * -1 matches neither valid scale, which forces the first call to apply attributes.
     */
    private float lastAppliedAgeScale = -1.0F;

    /**
     * One attack option. The contact range bounds the distance metric, maximumAngle bounds the
     * target's angle off the forward direction, idealContact places the standoff point, and
     * centreDistance switches the metric from jaw contact to centre-to-centre distance.
     */
    private record AttackPlan(TyrannosaurusBehaviorState state, int duration, double minimumContact,
                              double maximumContact, double maximumAngle, double idealContact,
                              boolean centreDistance, String reason) {
    }

    public TyrannosaurusEntity(EntityType<? extends TyrannosaurusEntity> type, Level level) {
        super(type, level);
        // Experience dropped on death.
        this.xpReward = 40;
    }

    /**
     * Adult defaults. ensureAgeAttributes overwrites the base values for infants and again
     * whenever the age tier changes.
     */
    public static AttributeSupplier.Builder createAttributes() {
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
        // Initial synced values: IDLE, animation sequence 0, hunger 40, full stamina, nothing
        // held, legs healthy.
        super.defineSynchedData(builder);
        builder.define(BEHAVIOR_STATE, TyrannosaurusBehaviorState.IDLE.id());
        builder.define(ANIMATION_SEQUENCE, 0);
        builder.define(HUNGER, 40.0F);
        builder.define(STAMINA, 100.0F);
        builder.define(ATTACHED_TARGET_ID, -1);
        builder.define(LEG_INJURED, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new BreedGoal(this, 0.78D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 20.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /**
     * Reads the synced id, so the result is the same on client and server.
     */
    public TyrannosaurusBehaviorState getBehaviorState() {
        return TyrannosaurusBehaviorState.fromId(this.entityData.get(BEHAVIOR_STATE));
    }

    public float getHunger() {
        return this.entityData.get(HUNGER);
    }

    /**
     * Clamped to 0..100, so callers may add or subtract freely.
     */
    public void setHunger(float hunger) {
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

    /**
     * Takes immutable copies because a caller might pass a mutable position it later reuses.
     */
    public void setTerritory(BlockPos territoryCenter, BlockPos nestPosition) {
        this.territoryCenter = territoryCenter.immutable();
        this.nestPosition = nestPosition.immutable();
    }

    /**
     * Overload for a hatchling with only one known parent.
     */
    public void initializeHatch(@Nullable UUID parentId, BlockPos territoryCenter, BlockPos nestPosition) {
        initializeHatch(parentId, null, territoryCenter, nestPosition);
    }

    /**
     * Turns this entity into a newborn. A negative age of 72,000 ticks makes it a baby that grows
     * up as the age climbs to zero. The age must be set before refreshDimensions and
     * ensureAgeAttributes so the infant size and stats are applied.
     */
    public void initializeHatch(@Nullable UUID parentId, @Nullable UUID coParentId,
                                BlockPos territoryCenter, BlockPos nestPosition) {
        this.parentId = parentId;
        this.coParentId = coParentId;
        this.territoryCenter = territoryCenter.immutable();
        this.nestPosition = nestPosition.immutable();
        this.freshlyHatched = true;
        this.setAge(-INFANT_GROWTH_TICKS);
        this.setHunger(32.0F);
        this.setStamina(82.0F);
        this.refreshDimensions();
        ensureAgeAttributes();
    }

    /**
     * Called by a distressed infant on its parent, with a null threat. Threat memory is recorded
     * even for babies, which then return. An adult targets an attackable threat, or otherwise
     * walks to the ground point of the reported position, and guards for 80 ticks in both cases.
     */
    public void reportNestThreat(@Nullable LivingEntity threat, Vec3 position) {
        this.rememberedThreatId = threat == null ? null : threat.getUUID();
        this.lastKnownTargetPosition = position;
        this.threatMemoryTicks = 500;
        if (this.isBaby()) {
            return;
        }
        if (threat != null && canAttack(threat)) {
            setTarget(threat);
            enterState(TyrannosaurusBehaviorState.GUARD_INFANT, 80);
        } else {
            this.patrolDestination = groundPoint(position);
            this.enterState(TyrannosaurusBehaviorState.GUARD_INFANT, 80);
        }
    }

    /**
     * Builds one diagnostic line. Locale.ROOT keeps '.' as the decimal mark, an open-ended
     * duration prints as INF, and distances print -1 when there is no target.
     */
    public String debugSummary() {
        LivingEntity target = this.getTarget();
        String targetName = target == null ? "NONE" : target.getDisplayName().getString();
        String navigationTarget = this.navigationIntent == null ? "NONE"
                : String.format(Locale.ROOT, "%.1f,%.1f,%.1f",
                this.navigationIntent.x, this.navigationIntent.y, this.navigationIntent.z);
        double targetDistance = target == null ? -1.0D : this.distanceTo(target);
        double attackContactDistance = target == null ? -1.0D : this.distanceToAttackContact(target);
        double targetAngle = target == null ? 0.0D : this.targetAngleDegrees(target);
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
        // Takes the larger value so a shorter request cannot cut short a longer one. tick draws
        // the boxes on every third tick while the counter runs.
        this.bodyZoneDebugTicks = Math.max(this.bodyZoneDebugTicks, ticks);
    }

    /**
     * Horizontal unit vector from yaw alone, with pitch forced to 0. +Z is the fallback if the
     * horizontal part ever collapses.
     */
    public Vec3 getBodyForwardVector() {
        Vec3 look = Vec3.directionFromRotation(0.0F, this.getYRot());
        Vec3 horizontal = new Vec3(look.x, 0.0D, look.z);
        return horizontal.lengthSqr() < 0.001D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.normalize();
    }

    /**
     * Converts a body-relative offset into world space from the entity's current position and yaw.
     */
    private Vec3 localToWorld(double forward, double side, double up) {
        return localToWorldAt(this.position(), this.getYRot(), forward, side, up);
    }

    /**
     * Right is (-forward.z, 0, forward.x), so a positive side value is the body's right. At yaw 0
     * forward is +Z and right is -X, so (forward 2, side 1, up 3) from the origin gives (-1, 3,
     * 2).
     */
    private Vec3 localToWorldAt(Vec3 origin, float yaw, double forward, double side, double up) {
        Vec3 look = Vec3.directionFromRotation(0.0F, yaw);
        Vec3 forwardVector = new Vec3(look.x, 0.0D, look.z);
        if (forwardVector.lengthSqr() < 0.001D) {
            forwardVector = new Vec3(0.0D, 0.0D, 1.0D);
        } else {
            forwardVector = forwardVector.normalize();
        }
        Vec3 rightVector = new Vec3(-forwardVector.z, 0.0D, forwardVector.x);
        return origin.add(forwardVector.scale(forward)).add(rightVector.scale(side)).add(0.0D, up, 0.0D);
    }

    /**
     * Every zone, latch point and reach uses this one age-dependent scale.
     */
    private double bodyZoneScale() {
        return this.isBaby() ? INFANT_BODY_ZONE_SCALE : ADULT_BODY_ZONE_SCALE;
    }

    /**
     * adultZoneLocal stores offsets as (forward, up, side), so the y and z components are swapped
     * when passed to localToWorld. An infant HEAD lands 4.5 × 0.46 = 2.07 blocks forward and 3.75
     * × 0.46 = 1.725 up.
     */
    public Vec3 getBodyZoneCenter(TyrannosaurusBodyZone zone) {
        double scale = bodyZoneScale();
        Vec3 local = adultZoneLocal(zone);
        return localToWorld(local.x * scale, local.z * scale, local.y * scale);
    }

    /**
     * Offsets for an adult at scale 1, as (forward, up, side). Negative side values lie on the
     * body's left, so the LEFT zones have negative z.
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

    /**
     * Builds an axis-aligned box that encloses the yaw-rotated zone box. Each axis gets
     * |forward|·length + |right|·width. At yaw 0 the X half-extent is the width and the Z
     * half-extent is the length. At 45° both become (length + width)/√2, so diagonal boxes are
     * larger than the zone itself.
     */
    public AABB getBodyZoneBounds(TyrannosaurusBodyZone zone) {
        Vec3 centre = getBodyZoneCenter(zone);
        double scale = bodyZoneScale();
        double lengthRadius;
        double widthRadius;
        double heightRadius;

        switch (zone) {
            case HEAD -> {
                lengthRadius = 1.35;
                widthRadius = 1.25;
                heightRadius = 1.00;
            }
            case UPPER_JAW, LOWER_JAW -> {
                lengthRadius = 1.15;
                widthRadius = 1.05;
                heightRadius = 0.48;
            }
            case NECK -> {
                lengthRadius = 1.35;
                widthRadius = 1.15;
                heightRadius = 1.15;
            }
            case CHEST -> {
                lengthRadius = 1.70;
                widthRadius = 1.55;
                heightRadius = 1.70;
            }
            case TORSO -> {
                lengthRadius = 2.35;
                widthRadius = 1.75;
                heightRadius = 1.75;
            }
            case LEFT_THIGH, RIGHT_THIGH -> {
                lengthRadius = 1.20;
                widthRadius = 0.80;
                heightRadius = 1.45;
            }
            case LEFT_FOOT, RIGHT_FOOT -> {
                lengthRadius = 1.25;
                widthRadius = 0.75;
                heightRadius = 0.55;
            }
            case TAIL_BASE -> {
                lengthRadius = 1.75;
                widthRadius = 1.25;
                heightRadius = 1.15;
            }
            case TAIL_MID -> {
                lengthRadius = 2.20;
                widthRadius = 0.80;
                heightRadius = 0.80;
            }
            case TAIL_TIP -> {
                lengthRadius = 2.40;
                widthRadius = 0.42;
                heightRadius = 0.45;
            }
            case PREY_SOCKET -> {
                lengthRadius = 0.75;
                widthRadius = 0.80;
                heightRadius = 0.75;
            }
            default -> throw new IllegalStateException("Unhandled Tyrannosaurus zone " + zone);
        }

        // Half-extents are listed at adult scale 1 and scaled here along with the centre offset.
        lengthRadius *= scale;
        widthRadius *= scale;
        heightRadius *= scale;

        Vec3 forward = getBodyForwardVector();
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        double horizontalX = Math.abs(forward.x) * lengthRadius
                + Math.abs(right.x) * widthRadius;
        double horizontalZ = Math.abs(forward.z) * lengthRadius
                + Math.abs(right.z) * widthRadius;

        return new AABB(
                centre.x - horizontalX,
                centre.y - heightRadius,
                centre.z - horizontalZ,
                centre.x + horizontalX,
                centre.y + heightRadius,
                centre.z + horizontalZ
        );
    }

    /**
     * Latch point on the body at the current position and yaw.
     */
    public Vec3 getRaptorLatchAnchor(int slot) {
        return getRaptorLatchAnchorAt(slot, position(), getYRot());
    }

    /**
     * Six slots. floorMod keeps any int, negatives included, in 0..5. Even slots sit on the left
     * (lane -1) and odd slots on the right. slot/2 picks the front, middle or rear ring. Slot 3
     * gives the right side of the middle ring: 0.55 back, 1.82 right and 2.45 up, all times the
     * zone scale.
     */
    public Vec3 getRaptorLatchAnchorAt(int slot, Vec3 feetPos, float yaw) {
        int safeSlot = Math.floorMod(slot, 6);
        int lane = (safeSlot & 1) == 0 ? -1 : 1;
        int ring = safeSlot / 2;
        double scale = bodyZoneScale();

        return switch (ring) {
            case 0 -> localToWorldAt(
                    feetPos,
                    yaw,
                    1.15 * scale,
                    lane * 1.72 * scale,
                    2.85 * scale);
            case 1 -> localToWorldAt(
                    feetPos,
                    yaw,
                    -0.55 * scale,
                    lane * 1.82 * scale,
                    2.45 * scale);
            default -> localToWorldAt(
                    feetPos,
                    yaw,
                    -2.15 * scale,
                    lane * 1.58 * scale,
                    2.25 * scale);
        };
    }

    /**
     * Midline point of the same ring as the latch anchor, used as the centre for contact checks.
     */
    public Vec3 getRaptorLatchContactCentre(int slot) {
        return getRaptorLatchContactCentreAt(slot, position(), getYRot());
    }

    /**
     * Same ring choice as getRaptorLatchAnchorAt, but with the side offset set to 0 so both lanes
     * share one centre.
     */
    public Vec3 getRaptorLatchContactCentreAt(int slot, Vec3 feetPos, float yaw) {
        int ring = Math.floorMod(slot, 6) / 2;
        double scale = bodyZoneScale();

        return switch (ring) {
            case 0 -> localToWorldAt(feetPos, yaw, 1.15 * scale, 0.0, 2.85 * scale);
            case 1 -> localToWorldAt(feetPos, yaw, -0.55 * scale, 0.0, 2.45 * scale);
            default -> localToWorldAt(feetPos, yaw, -2.15 * scale, 0.0, 2.25 * scale);
        };
    }

    /**
     * Reach around a latch contact centre, growing with the body scale.
     */
    public double raptorLatchContactReach() {
        return 2.70 * bodyZoneScale();
    }

    @Override
    public void tick() {
        // Cooldowns count down on both sides, but all behaviour below the client return runs only
        // on the server. ensureAgeAttributes runs every tick and returns at once unless the age
        // tier has changed.
        super.tick();
        ensureAgeAttributes();
        behaviorTicks++;
        attackCooldown = Math.max(0, attackCooldown - 1);
        targetScanCooldown = Math.max(0, targetScanCooldown - 1);
        apexTerritoryScanCooldown = Math.max(0, apexTerritoryScanCooldown - 1);
        resourceScanCooldown = Math.max(0, resourceScanCooldown - 1);
        ecosystemScanCooldown = Math.max(0, ecosystemScanCooldown - 1);
        hungerTickCooldown = Math.max(0, hungerTickCooldown - 1);
        roarCooldown = Math.max(0, roarCooldown - 1);
        socialCooldown = Math.max(0, socialCooldown - 1);
        threatMemoryTicks = Math.max(0, threatMemoryTicks - 1);
        bleedingTicks = Math.max(0, bleedingTicks - 1);
        legInjuryTicks = Math.max(0, legInjuryTicks - 1);
        footstepCooldown = Math.max(0, footstepCooldown - 1);
        playCooldown = Math.max(0, playCooldown - 1);
        nestingCooldown = Math.max(0, nestingCooldown - 1);
        locomotionUpdateCooldown = Math.max(0, locomotionUpdateCooldown - 1);
        dominanceCooldown = Math.max(0, dominanceCooldown - 1);
        raptorCounterCooldown = Math.max(0, raptorCounterCooldown - 1);
        retreatTicks = Math.max(0, retreatTicks - 1);
        projectileMemoryTicks = Math.max(0, projectileMemoryTicks - 1);
        fireMemoryTicks = Math.max(0, fireMemoryTicks - 1);
        elevationMemoryTicks = Math.max(0, elevationMemoryTicks - 1);
        waterEscapeMemoryTicks = Math.max(0, waterEscapeMemoryTicks - 1);
        runtimeInvariantCooldown = Math.max(0, runtimeInvariantCooldown - 1);
        navigationRepathCooldown = Math.max(0, navigationRepathCooldown - 1);
        navigationProgressCooldown = Math.max(0, navigationProgressCooldown - 1);

        // Only the server owns the injury timer, so only the server clears the synced flag once
        // the timer has reached zero.
        if (!level().isClientSide() && legInjuryTicks <= 0 && entityData.get(LEG_INJURED)) {
            entityData.set(LEG_INJURED, false);
        }

        // Clients stop here. Their state comes from the synced data written by the server.
        if (level().isClientSide()) {
            return;
        }

        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Counter set by enableBodyZoneDebug. Boxes are redrawn every third tick until it reaches
        // zero.
        if (bodyZoneDebugTicks > 0) {
            bodyZoneDebugTicks--;
            if (bodyZoneDebugTicks % 3 == 0) {
                spawnBodyZoneDebug(serverLevel);
            }
        }

        // The newborn flag clears once the entity's tick counter passes 100 or the animal stops
        // being a baby.
        if (freshlyHatched && (tickCount > 100 || !isBaby())) {
            freshlyHatched = false;
        }

        // Consistency repair runs once every 20 ticks, not every tick.
        if (runtimeInvariantCooldown <= 0) {
            runtimeInvariantCooldown = 20;
            repairRuntimeInvariants();
        }
        // Runs before the death check, so a dead or dying entity still drops a navigation that a
        // movement-locking state no longer allows.
        tickNavigationWatchdog();

        if (!isAlive()
                || getBehaviorState() == TyrannosaurusBehaviorState.DYING
                || getBehaviorState() == TyrannosaurusBehaviorState.DEAD) {
            return;
        }

        // Starvation, bleeding, projectile hits and grab damage can each kill this entity, so the
        // death check is repeated after each step before any behaviour runs.
        tickNeeds();
        if (isInDeathSequence()) {
            return;
        }
        updateLocomotionAttributes();
        tickBleeding();
        if (isInDeathSequence()) {
            return;
        }
        tickFootsteps(serverLevel);
        // Zone projectile hits are only checked every other tick.
        if ((tickCount & 1) == 0) {
            tickVirtualZoneProjectileHits(serverLevel);
        }
        if (isInDeathSequence()) {
            return;
        }
        tickGrabbedTarget();
        if (isInDeathSequence()) {
            return;
        }

        if (isBaby()) {
            tickInfant(serverLevel);
        } else {
            tickAdult(serverLevel);
        }
    }

    /**
     * Covers both the vanilla death flags and the class's own DYING and DEAD states. Dying starts
     * vanilla death as well as the DYING state.
     */
    private boolean isInDeathSequence() {
        TyrannosaurusBehaviorState state = getBehaviorState();
        return !isAlive()
                || isDeadOrDying()
                || state == TyrannosaurusBehaviorState.DYING
                || state == TyrannosaurusBehaviorState.DEAD;
    }

    /**
     * Fixes combinations that should not exist. GRAB_PREY with nothing held drops to RECOVER, a
     * held entity outside GRAB_PREY is released, carcass states without food or a position go to
     * IDLE, and any family link or locked target that points at this entity itself is cleared.
     */
    private void repairRuntimeInvariants() {
        if (!isAlive()) {
            return;
        }

        TyrannosaurusBehaviorState state = getBehaviorState();
        int attachedTargetId = entityData.get(ATTACHED_TARGET_ID);
        if (state == TyrannosaurusBehaviorState.GRAB_PREY && attachedTargetId < 0) {
            lockedAttackTargetId = -1;
            enterState(TyrannosaurusBehaviorState.RECOVER, 30);
        } else if (state != TyrannosaurusBehaviorState.GRAB_PREY && attachedTargetId >= 0) {
            releaseGrabbedTarget(false);
        }

        if ((state == TyrannosaurusBehaviorState.APPROACH_KILL
                || state == TyrannosaurusBehaviorState.FEED
                || state == TyrannosaurusBehaviorState.GUARD_KILL)
                && (guardedKillPosition == null || carcassFoodRemaining <= 0)) {
            guardedKillPosition = null;
            carcassApproachPosition = null;
            carcassFoodRemaining = 0;
            carcassMaxFood = 0;
            enterState(TyrannosaurusBehaviorState.IDLE, 60);
        }

        if (parentId != null && parentId.equals(getUUID())) {
            parentId = null;
        }
        if (coParentId != null && coParentId.equals(getUUID())) {
            coParentId = null;
        }
        if (mateId != null && mateId.equals(getUUID())) {
            mateId = null;
        }
        if (lockedAttackTargetId == getId()) {
            lockedAttackTargetId = -1;
        }
    }

    /**
     * Hunger and thirst rise in steps every 24 ticks, while stamina changes every tick. An adult
     * in CHASE gains 0.185 hunger per step, so about 9.25 per 1,200 ticks. Above hunger 92 every
     * stamina change, gain or drain, is scaled by 0.55.
     */
    private void tickNeeds() {
        TyrannosaurusBehaviorState state = getBehaviorState();

        if (hungerTickCooldown <= 0) {
            hungerTickCooldown = HUNGER_TICK_INTERVAL;
            float hungerIncrease = isBaby() ? 0.072F : 0.090F;
            // Extra hunger cost by activity. Chasing costs the most, attacks less, stalking a
            // little.
            if (state == TyrannosaurusBehaviorState.CHASE) {
                hungerIncrease += 0.095F;
            } else if (state == TyrannosaurusBehaviorState.STALK) {
                hungerIncrease += 0.022F;
            } else if (state.isAttack()) {
                hungerIncrease += 0.065F;
            }
            setHunger(getHunger() + hungerIncrease);
            float thirstIncrease = isBaby() ? 0.100F : 0.120F;
            if (state == TyrannosaurusBehaviorState.CHASE) {
                thirstIncrease += 0.075F;
            } else if (state.isAttack()) {
                thirstIncrease += 0.035F;
            }
            thirst = Mth.clamp(thirst + thirstIncrease, 0.0F, 100.0F);
        }

        // Per-tick stamina. Effortful states drain it and rest states restore it. A sleeping adult
        // regains 0.48 per tick, so 0 to 100 in about 209 ticks.
        float staminaChange;
        if (state == TyrannosaurusBehaviorState.CHASE) {
            staminaChange = -0.090F;
        } else if (state == TyrannosaurusBehaviorState.STALK) {
            staminaChange = -0.015F;
        } else if (state == TyrannosaurusBehaviorState.GRAB_PREY) {
            staminaChange = -0.110F;
        } else if (state.isAttack()) {
            staminaChange = -0.050F;
        } else if (state == TyrannosaurusBehaviorState.ROAR || state == TyrannosaurusBehaviorState.THREAT_DISPLAY) {
            staminaChange = -0.035F;
        } else if (state == TyrannosaurusBehaviorState.SLEEP) {
            staminaChange = 0.480F;
        } else if (state == TyrannosaurusBehaviorState.RECOVER) {
            staminaChange = 0.320F;
        } else if (state == TyrannosaurusBehaviorState.FEED) {
            staminaChange = 0.240F;
        } else if (state == TyrannosaurusBehaviorState.IDLE
                || state == TyrannosaurusBehaviorState.GUARD_KILL
                || state == TyrannosaurusBehaviorState.GUARD_INFANT) {
            staminaChange = 0.160F;
        } else {
            staminaChange = 0.060F;
        }

        if (getHunger() > 92.0F) {
            staminaChange *= 0.55F;
        }

        setStamina(getStamina() + staminaChange);

        // At 99.5 hunger or more, starvation damage lands on every tick count divisible by 80: 1
        // for adults, 0.5 for infants.
        if (getHunger() >= 99.5F && tickCount % 80 == 0 && level() instanceof ServerLevel serverLevel) {
            hurtServer(serverLevel, damageSources().starve(), isBaby() ? 0.5F : 1.0F);
        }
    }

    /**
     * Every 10 ticks the base speed is rebuilt from the age default, so multipliers never stack.
     * An adult with an injured leg, stamina 20 and hunger 97 gets 0.385 × 0.68 × 0.88 × 0.86 ≈
     * 0.198.
     */
    private void updateLocomotionAttributes() {
        if (locomotionUpdateCooldown > 0) {
            return;
        }
        locomotionUpdateCooldown = LOCOMOTION_UPDATE_INTERVAL;

        double speed = isBaby()
                ? INFANT_BASE_MOVEMENT_SPEED
                : ADULT_BASE_MOVEMENT_SPEED;

        if (isLegInjured()) {
            speed *= isBaby() ? 0.82 : 0.68;
        }
        if (getStamina() < 18.0F) {
            speed *= 0.76;
        } else if (getStamina() < 36.0F) {
            speed *= 0.88;
        }
        if (getHunger() > 96.0F) {
            speed *= 0.86;
        }

        setBaseAttribute(Attributes.MOVEMENT_SPEED, speed);
    }

    /**
     * While the bleed timer runs, 1 generic damage lands on each tick count divisible by 100. A
     * 1,500-tick bleed set by hurtServer therefore deals about 15 damage.
     */
    private void tickBleeding() {
        if (bleedingTicks <= 0 || tickCount % 100 != 0 || !(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        hurtServer(serverLevel, damageSources().generic(), 1.0F);
    }

    /**
     * Only on the ground, with horizontal speed squared of at least 0.012, and once the cooldown
     * has expired. Adults step every 20 ticks, or every 13 in running states. Infants step every
     * 13, or every 8.
     */
    private void tickFootsteps(ServerLevel level) {
        if (!onGround() || getDeltaMovement().horizontalDistanceSqr() < 0.012 || footstepCooldown > 0) {
            return;
        }

        boolean moving = getBehaviorState() == TyrannosaurusBehaviorState.CHASE
                || getBehaviorState() == TyrannosaurusBehaviorState.FLEE_TO_PARENT
                || getBehaviorState() == TyrannosaurusBehaviorState.INJURED_RETREAT;
        footstepCooldown = isBaby() ? (moving ? 8 : 13) : (moving ? 13 : 20);

        playSound(SoundEvents.RAVAGER_STEP, isBaby() ? 0.42F : 1.42F, isBaby() ? 1.25F : 0.54F);
        if (!isBaby()) {
            // Adult footsteps alternate feet, and dust uses the block under the foot. The block
            // under the entity is used instead when the foot is over air.
            TyrannosaurusBodyZone footZone = nextLeftFootstep
                    ? TyrannosaurusBodyZone.LEFT_FOOT
                    : TyrannosaurusBodyZone.RIGHT_FOOT;
            nextLeftFootstep = !nextLeftFootstep;
            Vec3 footCentre = getBodyZoneCenter(footZone);
            BlockPos below = BlockPos.containing(footCentre.x, getY() - 0.01, footCentre.z);
            if (level.getBlockState(below).isAir()) {
                below = blockPosition().below();
            }
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(below)),
                    footCentre.x,
                    Math.max(getY() + 0.05, footCentre.y),
                    footCentre.z,
                    moving ? 10 : 7,
                    0.75,
                    0.10,
                    0.75,
                    moving ? 0.11 : 0.07
            );
        }
    }

    /**
     * Branch order sets priority: raptor counters first, then threat override, locked actions,
     * short timed states, retreat, carcass, drinking, sleep, hunting, search and finally
     * territory.
     */
    private void tickAdult(ServerLevel level) {
        List<VelociraptorEntity> harassing = nearbyHarassingRaptors(level);
        int attached = (int) harassing.stream().filter(raptor -> raptor.isAttachedTo(this)).count();
        this.lastHarassingRaptorCount = harassing.size();
        this.lastAttachedRaptorCount = attached;
        // Pressure builds faster with two or more riders (+3 per tick), is capped at 200, and
        // drops to zero as soon as nothing is attached.
        if (attached > 0) {
            this.attachedRaptorPressureTicks = Math.min(200, this.attachedRaptorPressureTicks + (attached >= 2 ? 3 : 1));
        } else {
            this.attachedRaptorPressureTicks = 0;
        }
        // Two riders force an immediate shake-off; a single rider only after pressure builds up.
        boolean mustShake = attached >= 2 || (attached == 1 && this.attachedRaptorPressureTicks >= SINGLE_RAPTOR_SHAKE_DELAY);
        TyrannosaurusBehaviorState stateBeforeAutomatic = getBehaviorState();
        if (mustShake) {
            if (stateBeforeAutomatic == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS) {
                lastRaptorCounterDecision = "shake-active";
            } else {
                // A held victim is thrown free so the shake-off starts with empty jaws.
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
        // Every 10 ticks, outside committed actions, a nearby immediate threat replaces a prey
        // target, unless the current target is already an immediate threat.
        if (!isCommittedCombatAction() && this.tickCount % 10 == 0) {
            LivingEntity currentTarget = getTarget();
            LivingEntity immediateThreat = findImmediateThreat(level);
            if (immediateThreat != null && immediateThreat != currentTarget && !isImmediateThreatEntity(currentTarget)) {
                setTarget(immediateThreat);
                this.rememberedThreatId = immediateThreat.getUUID();
                this.lastKnownTargetPosition = immediateThreat.position();
                this.threatMemoryTicks = 600;
                resetHuntCommitment();
                this.lastTargetAssessment = "immediate-threat-superseded-prey";
                this.lastAttackDecision = "immediate-threat-priority";
            }
        }
        TyrannosaurusBehaviorState state = getBehaviorState();
        // Attacks, roars and threat displays run their whole timeline in tickLockedAction and
        // block every branch below.
        if (state.isAttack() || state == TyrannosaurusBehaviorState.ROAR || state == TyrannosaurusBehaviorState.THREAT_DISPLAY) {
            this.activeAiPriority = DinosaurAiPriority.COMMITTED_ACTION;
            tickLockedAction(level);
            return;
        }
        // These timed states stand still until their duration ends and then return to IDLE.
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
        // RECOVER holds still and slowly faces a prey target within 24 blocks. Once its duration
        // ends the tick falls through to the normal branches.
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
        // Retreat continues only while its timer lasts. After that the state is handled like any
        // other.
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

        // Reached only when no state-specific branch has taken the tick.
        LivingEntity combatTarget = resolveTarget(level);
        if (combatTarget != null) {
            this.activeAiPriority = DinosaurAiPriority.IMMEDIATE_THREAT;
            tickHunt(level, combatTarget);
            return;
        }

        // An owned carcass with food left is resumed after any interruption, such as a hunt that
        // ended.
        if (this.guardedKillPosition != null && this.carcassFoodRemaining > 0) {
            this.activeAiPriority = DinosaurAiPriority.FEEDING;
            this.feedingAlignmentTicks = 0;
            this.feedingPositionMissTicks = 0;
            enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "resume-owned-carcass");
            tickCarcassBehavior(level);
            return;
        }

        // Shared carcasses are searched for only at hunger 48 or more. The UUID-based offset gives
        // each animal an interval of 100 to 139 ticks so scans are spread out.
        if (this.ecosystemScanCooldown <= 0 && getHunger() >= 48.0F) {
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

        // A guard order from reportNestThreat walks to the reported spot and stops within 5 blocks
        // (25 squared).
        if (state == TyrannosaurusBehaviorState.GUARD_INFANT && this.patrolDestination != null && this.behaviorTicks < this.behaviorDuration) {
            navigateTo(this.patrolDestination, 0.82D, 4.5D);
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

    /**
     * Returns true when it has used the tick. A well-fed animal without a remembered threat
     * ignores stale positions, and expired memory is cleared. More than 4 blocks away it tracks
     * toward the point. Once there it investigates for 55 ticks, then forgets the point and goes
     * IDLE.
     */
    private boolean tickRememberedSearch() {
        boolean satietyRequiresDirectMemory = getHunger() < HUNGER_HUNT_THRESHOLD && this.rememberedThreatId == null;
        if (this.lastKnownTargetPosition == null || this.threatMemoryTicks <= 0 || satietyRequiresDirectMemory) {
            if (this.threatMemoryTicks <= 0) {
                this.lastKnownTargetPosition = null;
                this.investigationPosition = null;
            }
            return false;
        }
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

    /**
     * The destination is chosen once, 34 blocks directly away from the last known threat. With no
     * known position the threat is assumed one block behind, so the retreat runs forward. The
     * retreat ends when the timer expires or within 5 blocks of the destination, then drops the
     * target and heads home.
     */
    private void tickRetreat() {
        if (this.retreatDestination == null) {
            Vec3 threatPosition = this.lastKnownTargetPosition == null
                    ? position().subtract(getBodyForwardVector())
                    : this.lastKnownTargetPosition;
            Vec3 away = position().subtract(threatPosition);
            if (away.lengthSqr() < 0.01D) {
                away = getBodyForwardVector().scale(-1.0D);
            }
            this.retreatDestination = chooseOpenGround(position().add(away.normalize().scale(34.0D)), 10.0D);
        }
        navigateTo(this.retreatDestination, isLegInjured() ? 0.72D : 0.96D, 4.0D);
        if (this.retreatTicks <= 0 || position().distanceToSqr(this.retreatDestination) < 25.0D) {
            this.retreatDestination = null;
            setTarget(null);
            enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE);
        }
    }

    /**
     * Ends on a missing destination, when the duration is used up, or within 4 blocks (16
     * squared), always into a 24-tick RECOVER.
     */
    private void tickEvade() {
        if (this.retreatDestination == null || this.behaviorTicks >= this.behaviorDuration
                || position().distanceToSqr(this.retreatDestination) < 16.0D) {
            stopNavigationIntent();
            this.retreatDestination = null;
            enterState(TyrannosaurusBehaviorState.RECOVER, 24);
            return;
        }
        navigateTo(this.retreatDestination, isLegInjured() ? 0.80D : 1.08D, 3.5D);
    }

    /**
     * Infant logic. Sleep is interrupted by threats, and short reaction states finish first. After
     * those come feeding at the parent's kill, fleeing to the parent, following, drinking, eating,
     * napping, play and wandering, in that order.
     */
    private void tickInfant(ServerLevel level) {
        TyrannosaurusBehaviorState state = getBehaviorState();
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
            // Effects play only on the first tick of the state: the distress call alerts the
            // parent, and the pounce is a single jump.
            if (this.behaviorTicks == 1) {
                if (state == TyrannosaurusBehaviorState.DISTRESS) {
                    playSound(SoundEvents.FOX_SCREECH, 0.8F, 0.72F);
                    TyrannosaurusEntity parentAtWarning = resolveParent(level);
                    if (parentAtWarning != null) {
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
        // Eats from the parent's carcass. Beyond 4.2 blocks (17.64 squared) it walks there first.
        // Every 24 ticks it takes up to 8 units. With 8 units hunger drops 6.56 and it heals
        // max(0.5, 0.64) = 0.64. It stops when the duration ends, when hunger is 12 or less, or
        // when nothing can be taken.
        if (state == TyrannosaurusBehaviorState.FEED) {
            TyrannosaurusEntity parentForFeeding = resolveParent(level);
            if (parentForFeeding != null && parentForFeeding.guardedKillPosition != null) {
                Vec3 position = parentForFeeding.guardedKillPosition;
                if (position().distanceToSqr(position) > 17.64D) {
                    enterState(TyrannosaurusBehaviorState.ROAM, 80);
                    navigateTo(position, 0.92D, 1.8D);
                    return;
                }
                stopNavigationIntent();
                facePoint(position, 0.14F);
                if (this.behaviorTicks % 24 == 0) {
                    int consumed = parentForFeeding == null ? 0 : parentForFeeding.consumeCarcass(8);
                    if (consumed <= 0) {
                        enterState(TyrannosaurusBehaviorState.IDLE, 80);
                        return;
                    }
                    setHunger(getHunger() - consumed * 0.82F);
                    heal(Math.max(0.5F, consumed * 0.08F));
                    playSound(SoundEvents.GENERIC_EAT.value(), 0.55F, 1.2F);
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
        // The flight ends within 6.5 blocks (42.25 squared) of the parent, or at once if there is
        // no parent.
        if (state == TyrannosaurusBehaviorState.FLEE_TO_PARENT && (parent == null || distanceToSqr(parent) <= 42.25D)) {
            stopNavigationIntent();
            enterState(TyrannosaurusBehaviorState.IDLE, 45);
            return;
        }
        // With a parent the infant runs to it and cries for help inside 3.5 blocks (12.25
        // squared). Without one it flees 12 blocks straight away from the threat and cries at
        // once.
        LivingEntity threat = nearbyInfantThreat(level);
        if (threat != null) {
            this.rememberedThreatId = threat.getUUID();
            if (parent != null) {
                enterState(TyrannosaurusBehaviorState.FLEE_TO_PARENT, Integer.MAX_VALUE);
                navigateTo(parent, 1.25D, 3.0D);
                if (distanceToSqr(parent) < 12.25D) {
                    enterState(TyrannosaurusBehaviorState.DISTRESS, 30);
                }
            } else {
                Vec3 away = position().subtract(threat.position()).normalize();
                navigateTo(new Vec3(getX() + away.x * 12.0D, getY(), getZ() + away.z * 12.0D), 1.25D, 2.5D);
                enterState(TyrannosaurusBehaviorState.DISTRESS, 30);
            }
            return;
        }

        // Beyond 11 blocks (121 squared) the infant returns to its follow slot behind the parent.
        if (parent != null && distanceToSqr(parent) > 121.0D) {
            enterState(TyrannosaurusBehaviorState.FLEE_TO_PARENT, Integer.MAX_VALUE);
            navigateTo(infantFollowPosition(parent), 1.08D, 2.5D);
            return;
        }
        // The infant uses the parent's known water point and its carcass, not its own search, and
        // starts drinking or feeding within 3 blocks (9 squared).
        if (this.thirst > 72.0F && parent != null && parent.waterDestination != null) {
            Vec3 water = parent.waterDestination;
            navigateTo(water, 0.85D, 2.0D);
            enterState(TyrannosaurusBehaviorState.ROAM, 100);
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
        // Naps only within 8 blocks of a parent, for 18 to 41 seconds, which is 360 to 820 ticks.
        if (getStamina() < 34.0F && parent != null && distanceToSqr(parent) < 64.0D) {
            stopNavigationIntent();
            enterState(TyrannosaurusBehaviorState.SLEEP, 20 * (18 + this.random.nextInt(24)));
            return;
        }
        // With no cooldown there is a 1.2% chance per tick of starting play, followed by a
        // 360-tick cooldown. Pounce lasts 36 ticks and the other games 80.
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
                // Turning 7.5° per tick takes 48 ticks per full circle, so an 80-tick tail chase
                // spins about 1.7 times.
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

        // 2% chance per tick to wander to a random point within 4 blocks of the parent on each
        // axis.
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
        // The follow slot is 4.4 blocks behind the parent and 3 to the side. floorMod keeps the
        // side fixed for this infant's whole life.
        Vec3 forward = parent.getBodyForwardVector();
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        double sign = Math.floorMod(getUUID().hashCode(), 2) == 0 ? -1.0D : 1.0D;
        return groundPoint(parent.position().subtract(forward.scale(4.4D)).add(side.scale(sign * 3.0D)));
    }

    /**
     * Lookup order: the stored parent, then the co-parent, then any adult whose mate is one of
     * those, then, only for an infant with no recorded parents, the nearest adult near the same
     * nest or territory, which is adopted. A dead stored parent clears its id, but one that is
     * simply not loaded keeps it.
     */
    @Nullable
    private TyrannosaurusEntity resolveParent(ServerLevel level) {
        if (this.parentId != null
                && level.getEntity(this.parentId) instanceof TyrannosaurusEntity knownParent) {
            if (knownParent.isAlive()) return knownParent;
            this.parentId = null;
        }
        if (this.coParentId != null
                && level.getEntity(this.coParentId) instanceof TyrannosaurusEntity knownCoParent) {
            if (knownCoParent.isAlive()) return knownCoParent;
            this.coParentId = null;
        }

        // Candidates count as near when their nest is within 18 blocks (324 squared) of this
        // infant's nest, or their territory centre within 36 blocks (1296 squared).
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

        // Inference runs only when both ids are empty. If ids exist but none resolves, the result
        // is null.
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
                this.coParentId = inferred.mateId;
            }
            return inferred;
        }
        return null;
    }

    /**
     * Within 16 blocks: raptors, non-family adult tyrannosaurs, and players not in creative or
     * spectator mode. The nearest one wins.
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

    /**
     * The protected point is the nearest dependent infant, else the nearest owned egg, else the
     * nest. Threats are only looked for when an infant or egg exists.
     */
    private void tickParentingAndTerritory(ServerLevel level) {
        TyrannosaurusEntity child = nearestDependentInfant(level);
        TyrannosaurusEggEntity egg = nearestOwnedEgg(level);
        Vec3 protectedCenter = child != null ? child.position() : egg != null ? egg.position() : Vec3.atCenterOf(nestPosition);
        LivingEntity threat = child != null || egg != null ? nearestThreatTo(level, protectedCenter, 24.0) : null;
        if (threat != null) {
            setTarget(threat);
            rememberedThreatId = threat.getUUID();
            lastKnownTargetPosition = threat.position();
            threatMemoryTicks = 600;
            double threatDistance = distanceTo(threat);
            // A distant intruder gets a roar. GUARD_INFANT is entered first, so the ROAR that
            // beginAttack starts records it as the previous state.
            if (threatDistance > 11.0 && roarCooldown <= 0) {
                enterState(TyrannosaurusBehaviorState.GUARD_INFANT, 18);
                faceTarget(threat, 0.12F);
                beginAttack(TyrannosaurusBehaviorState.ROAR, 84);
                return;
            }
            tickHunt(level, threat);
            return;
        }
        // An infant farther than 15 blocks (225 squared) is called, and an unparented one is
        // claimed. Beyond 28 blocks (784 squared) the patrol target moves to the infant.
        if (child != null && distanceToSqr(child) > 225.0) {
            enterState(TyrannosaurusBehaviorState.CALL_INFANT, 55);
            // behaviorTicks is 0 only on the tick the state was entered, because re-entering an
            // active state keeps the counter running.
            if (behaviorTicks == 0) {
                playSound(SoundEvents.POLAR_BEAR_WARNING, 1.1F, 0.72F);
            }
            if (child.parentId == null) {
                child.parentId = getUUID();
            }
            if (distanceToSqr(child) > 784.0) {
                patrolDestination = groundPoint(child.position());
            }
            return;
        }
        // Within 4.5 blocks (20.25 squared) there is a 0.6% chance per tick, with a 600-tick
        // cooldown, of nuzzling the infant.
        if (child != null && socialCooldown <= 0 && distanceToSqr(child) < 20.25 && random.nextFloat() < 0.006F) {
            socialCooldown = 600;
            enterState(TyrannosaurusBehaviorState.NUZZLE_INFANT, 60);
            getLookControl().setLookAt(child, 20.0F, 20.0F);
            return;
        }
        // Above thirst 68 the water point is refreshed every 100 ticks, and drinking starts within
        // 4 blocks.
        if (thirst > 68.0F) {
            if (waterDestination == null || resourceScanCooldown <= 0) {
                waterDestination = findWater(level);
                resourceScanCooldown = RESOURCE_SCAN_INTERVAL;
            }
            if (waterDestination != null) {
                navigateTo(waterDestination, 0.82, 3.5);
                enterState(TyrannosaurusBehaviorState.ROAM, 120);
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
        // A successful prey scan only sets the target. On the next tick resolveTarget keeps it and
        // tickHunt takes over.
        if (getHunger() > 72.0F && targetScanCooldown <= 0) {
            LivingEntity prey = findBestPrey(level);
            if (prey != null) {
                setTarget(prey);
                enterState(TyrannosaurusBehaviorState.SCENT_TRACK, 50);
                return;
            }
        }
        // 0.3% chance per tick while well fed. attemptNesting itself also requires love mode.
        if (getHunger() < 38.0F && random.nextFloat() < 0.003F) {
            attemptNesting(level);
        }
        patrolTerritory(level, child != null || egg != null);
    }

    /**
     * True for clock ticks strictly between 3500 and 8500 of each 24000-tick cycle.
     */
    private boolean shouldSleep() {
        long time = level().getOverworldClockTime() % 24000L;
        return time > 3500L && time < 8500L;
    }

    /**
     * Thirst drops 12 every 24 ticks. An adult starting at thirst 80 with a 90-tick drink drinks
     * at ticks 24, 48 and 72 and ends at 44.
     */
    private void tickDrinking() {
        stopNavigationIntent();
        drinkingTicks++;
        if (drinkingTicks % 24 == 0) {
            thirst = Math.max(0.0F, thirst - 12.0F);
            playSound(SoundEvents.GENERIC_DRINK.value(), 0.9F, isBaby() ? 1.2F : 0.62F);
        }
        if (behaviorTicks >= behaviorDuration || thirst <= 8.0F) {
            waterDestination = null;
            enterState(TyrannosaurusBehaviorState.IDLE, 60);
        }
    }

    /**
     * Samples a 17 × 17 grid spaced 3 blocks apart across ±24 blocks. Water counts if it is in the
     * block under the heightmap surface or in the surface block itself. The nearest sample by
     * squared horizontal offset wins, and the result is null when no sample has water.
     */
    private @Nullable Vec3 findWater(ServerLevel level) {
        BlockPos origin = blockPosition();
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dx = -24; dx <= 24; dx += 3) {
            for (int dz = -24; dz <= 24; dz += 3) {
                int x = origin.getX() + dx;
                int z = origin.getZ() + dz;
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos below = new BlockPos(x, y - 1, z);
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

    /**
     * GO_TO_SLEEP (120 ticks) is followed by SLEEP (700 to 1,580 ticks), then GET_UP (110 ticks),
     * then IDLE. During sleep a threat within 13 blocks is checked every 20 ticks, and any target
     * wakes the animal.
     */
    private void tickSleepBehavior() {
        stopNavigationIntent();
        TyrannosaurusBehaviorState state = getBehaviorState();
        LivingEntity nearbyThreat = null;
        if (state == TyrannosaurusBehaviorState.SLEEP && tickCount % 20 == 0 && level() instanceof ServerLevel level) {
            nearbyThreat = nearestThreatTo(level, position(), 13.0);
            if (nearbyThreat != null) {
                setTarget(nearbyThreat);
            }
        }
        if (state == TyrannosaurusBehaviorState.GO_TO_SLEEP && behaviorTicks >= behaviorDuration) {
            enterState(TyrannosaurusBehaviorState.SLEEP, 20 * (35 + random.nextInt(45)));
        } else if (state == TyrannosaurusBehaviorState.SLEEP && (behaviorTicks >= behaviorDuration || getTarget() != null || nearbyThreat != null)) {
            enterState(TyrannosaurusBehaviorState.GET_UP, 110);
        } else if (state == TyrannosaurusBehaviorState.GET_UP && behaviorTicks >= behaviorDuration) {
            enterState(TyrannosaurusBehaviorState.IDLE, 80);
        }
    }

    /**
     * Near the nest it patrols within 34 blocks. Otherwise it uses 122.4 blocks around the
     * territory centre, and past the limit it walks home first.
     */
    private void patrolTerritory(ServerLevel level, boolean nearNest) {
        Vec3 center = Vec3.atCenterOf(nearNest ? nestPosition : territoryCenter);
        double radius = nearNest ? NEST_CORE_RADIUS : 122.39999999999999;
        // squared distance of about 195.5 blocks from the patrol center
        if (position().distanceToSqr(center) > 38220.249999999985) {
            enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE);
            navigateTo(center, 0.9, 5.0);
            return;
        }
        // A new waypoint is picked when there is none, when it is reached (4.5 blocks), or when
        // the patrol duration is over. It lies at 22% to 90% of the radius, so 26.9 to 110.2
        // blocks on the territory circle.
        if (patrolDestination == null || position().distanceToSqr(patrolDestination) < 20.25 || behaviorTicks > behaviorDuration) {
            double angle = random.nextDouble() * Math.PI * 2.0;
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
        // known position while the target is visible and holds threat memory at 240 ticks or more.
        if (isValidPrey(current) && (!beyondPursuitLeash(current) || isRememberedThreat(current) || committedTargetId == current.getId() && huntCommitTicks < TARGET_COMMITMENT_MIN_TICKS)) {
            if (hasLineOfSight(current)) {
                lastKnownTargetPosition = current.position();
            }
            threatMemoryTicks = Math.max(threatMemoryTicks, 240);
            return current;
        }
        // An invalid or leashed-out target is dropped together with its hunt counters.
        if (current != null) {
            setTarget(null);
            resetHuntCommitment();
        }
        // New targets are searched for only every 10 ticks. Immediate threats come before prey,
        // and an infant below hunger 28 does not hunt.
        if (targetScanCooldown > 0) {
            return null;
        }
        targetScanCooldown = TARGET_SCAN_INTERVAL;
        LivingEntity immediateThreat = findImmediateThreat(level);
        if (immediateThreat != null) {
            setTarget(immediateThreat);
            rememberedThreatId = immediateThreat.getUUID();
            lastKnownTargetPosition = immediateThreat.position();
            threatMemoryTicks = 600;
            lastAttackDecision = "acquired-immediate-threat";
            return immediateThreat;
        }
        if (isBaby() && getHunger() < HUNGER_HUNT_THRESHOLD) {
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

    /**
     * Searches within 30 blocks horizontally and 12 vertically. The nearest non-family entity that
     * isImmediateThreatEntity accepts is returned.
     */
    private @Nullable LivingEntity findImmediateThreat(ServerLevel level) {
        AABB immediateBox = getBoundingBox().inflate(30.0, 12.0, 30.0);
        return level.getEntitiesOfClass(LivingEntity.class, immediateBox, entity -> entity.isAlive() && entity != this && !isFamily(entity) && isImmediateThreatEntity(entity))
            .stream()
            .min(Comparator.comparingDouble(this::distanceToSqr))
            .orElse(null);
    }

    /**
     * True for a remembered attacker, a raptor attached to or targeting this animal, or a
     * non-family adult tyrannosaur that targets this animal or is inside its territory.
     */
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
        if (entity instanceof TyrannosaurusEntity rival && !rival.isBaby()) {
            return rival.getTarget() == this || isTerritoryRival(rival);
        }
        return false;
    }

    private boolean isRememberedThreat(LivingEntity entity) {
        return rememberedThreatId != null && rememberedThreatId.equals(entity.getUUID()) && threatMemoryTicks > 0;
    }

    /**
     * Clears everything tied to the current hunt, including any attack setup in progress.
     */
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

    /**
     * Every 80 + (id mod 20) ticks an adult widens the scan to 170 blocks horizontally and 42
     * vertically. Other scans cover 86 and 24. Among the candidates, the lowest preyScore wins.
     */
    private @Nullable LivingEntity findBestPrey(ServerLevel level) {
        boolean apexPatrolScan = !isBaby() && apexTerritoryScanCooldown <= 0;
        double horizontalRadius = apexPatrolScan ? 170.0 : 86.0;
        double verticalRadius = apexPatrolScan ? 42.0 : 24.0;
        if (apexPatrolScan) {
            apexTerritoryScanCooldown = APEX_TERRITORY_SCAN_INTERVAL + Math.floorMod(getId(), 20);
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

    /**
     * Players count only outside creative and spectator mode. Other non-Animal entities count only
     * while remembered as threats. Family never counts.
     */
    private boolean isValidPrey(@Nullable LivingEntity candidate) {
        if (candidate == null || candidate == this || !candidate.isAlive() || isFamily(candidate)) {
            return false;
        }
        if (candidate instanceof Player player) {
            return !player.isCreative() && !player.isSpectator();
        }
        return candidate instanceof Animal || isRememberedThreat(candidate);
    }

    /**
     * The gate for each kind of target. A remembered threat always passes. An infant takes only
     * small livestock and raptors, from hunger 28. An adult needs 74 and a viable tactical picture
     * for sauropods, a territorial rival tyrannosaur, a hostile raptor or one inside the territory
     * at hunger 54, a player inside the territory at hunger 52 or near the nest, or another animal
     * from hunger 28 inside the territory or within apex sight.
     */
    private boolean worthHunting(LivingEntity candidate) {
        if (isRememberedThreat(candidate)) {
            lastTargetAssessment = "retaliation-threat";
            return true;
        }
        if (isBaby()) {
            boolean worth = getHunger() >= HUNGER_HUNT_THRESHOLD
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
            boolean worth = getHunger() >= HUNGER_LARGE_PREY_THRESHOLD && isTacticallyViableBrachiosaurusTarget(brachiosaurus);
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
            boolean territoryAggro = !nestPosition.equals(BlockPos.ZERO) && candidate.position().distanceToSqr(Vec3.atCenterOf(nestPosition)) <= NEST_CORE_RADIUS * NEST_CORE_RADIUS;
            boolean worth = isInsideTerritory(candidate.position()) && (getHunger() >= 52.0F || territoryAggro);
            lastTargetAssessment = worth ? "player-intruder" : "player-not-worth-chasing";
            return worth;
        }
        if (candidate instanceof Animal) {
            boolean worth = getHunger() >= HUNGER_HUNT_THRESHOLD && (isInsideTerritory(candidate.position()) || isInApexSight(candidate));
            lastTargetAssessment = worth ? "ordinary-prey" : "not-hungry-or-outside-range";
            return worth;
        }
        lastTargetAssessment = "unsupported-target";
        return false;
    }

    /**
     * With no territory the circle is centred on the animal itself. Infants use 40 blocks.
     */
    private boolean isInsideTerritory(Vec3 position) {
        Vec3 center = territoryCenter.equals(BlockPos.ZERO) ? position() : Vec3.atCenterOf(territoryCenter);
        double radius = isBaby() ? 40.0 : ADULT_TERRITORY_RADIUS;
        return position.distanceToSqr(center) <= radius * radius;
    }

    /**
     * Checks horizontal-plus-vertical range, then the vertical band, then line of sight last,
     * since it costs the most.
     */
    private boolean isInApexSight(LivingEntity candidate) {
        if (distanceToSqr(candidate) > APEX_SIGHT_RADIUS * APEX_SIGHT_RADIUS) {
            return false;
        }
        if (Math.abs(candidate.getY() - getY()) > APEX_SCAN_VERTICAL_RADIUS) {
            return false;
        }
        return hasLineOfSight(candidate);
    }

    /**
     * Gates are checked in order. A calf must be far from adults. A weakened hunter only finishes
     * off a lone, badly hurt remembered attacker. Two defenders always mean no. A defending herd
     * needs an undefended, weakened target. One defender needs a starving, healthy hunter.
     * Otherwise hunger 68 against a target below 58% health is enough, for example.
     */
    private boolean isTacticallyViableBrachiosaurusTarget(BrachiosaurusEntity brachiosaurus) {
        int protectiveAdults = brachiosaurus.nearbyProtectiveAdults();
        double preyHealth = brachiosaurus.getHealth() / Math.max(1.0F, brachiosaurus.getMaxHealth());
        double selfHealth = getHealth() / Math.max(1.0F, getMaxHealth());
        boolean defended = brachiosaurus.getBehaviorState().isDefensiveAttack();

        if (brachiosaurus.isBaby()) {
            return protectiveAdults == 0 && brachiosaurus.distanceToNearestAdult() > 28.0 && (getHunger() >= 62.0F || isRememberedThreat(brachiosaurus));
        }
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
            return selfHealth >= 0.86 && getStamina() >= 58.0F && getHunger() >= HUNGER_STARVING_THRESHOLD && preyHealth < 0.42;
        }
        return preyHealth < 0.58 && getHunger() >= 68.0F || selfHealth >= 0.82 && getStamina() >= 58.0F && getHunger() >= HUNGER_STARVING_THRESHOLD && preyHealth < 0.78;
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

    /**
     * Lower scores are better. Distance and danger count against a candidate and reward counts for
     * it, with hunger shifting weight from danger to reward. A cow 20 blocks away at hunger 64
     * (factor 0.5) scores 42 + 11.28 - 62.4 = -9.12, then 34 less inside the territory and 18 less
     * in line of sight, for -61.12.
     */
    private double preyScore(LivingEntity candidate) {
        double distance = Math.sqrt(distanceToSqr(candidate));
        double hunger = Mth.clamp((getHunger() - HUNGER_HUNT_THRESHOLD) / 72.0, 0.0, 1.0);
        double reward;
        double danger;
        if (candidate instanceof BrachiosaurusEntity brachiosaurus) {
            reward = brachiosaurus.isBaby() ? 120.0 : 360.0;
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
            reward = Mth.clamp(candidate.getMaxHealth() * 1.6, 16.0, 90.0);
            danger = Mth.clamp(candidate.getMaxHealth() * 0.65, 8.0, 95.0);
        }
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

    /**
     * Measured from the target to the territory centre, not from this animal. Above hunger 86 the
     * leash grows to 246.5 blocks. Without a territory nothing is ever beyond it.
     */
    private boolean beyondPursuitLeash(LivingEntity candidate) {
        if (territoryCenter.equals(BlockPos.ZERO)) {
            return false;
        }
        double leash = getHunger() > 86.0F ? 246.5 : 195.49999999999997;
        return candidate.position().distanceToSqr(Vec3.atCenterOf(territoryCenter)) > leash * leash;
    }

    /**
     * One hunting tick. The checks run in order and each can end the tick: leash, sauropod risk,
     * rival, player special cases, evading a sauropod, lost sight, rival display, low stamina,
     * stalking, approach, cooldown, and finally attack setup.
     */
    private void tickHunt(ServerLevel level, LivingEntity target) {
        if (!target.isAlive()) {
            handleObservedTargetDeath(level, target);
            return;
        }
        // A new target restarts every hunt counter, so navigation and setup progress never carry
        // over between targets.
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
        if (beyondPursuitLeash(target) && !isRememberedThreat(target) && huntCommitTicks >= TARGET_COMMITMENT_MIN_TICKS) {
            setTarget(null);
            resetHuntCommitment();
            stopNavigationIntent();
            enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE, "target-left-territory");
            return;
        }
        if (hasLineOfSight(target)) {
            lastKnownTargetPosition = target.position();
        }
        double distance = distanceTo(target);
        double angle = targetAngleDegrees(target);
        // Close targets, or a stalk, turn the body slowly. Farther away only the head looks.
        if (distance <= 22.0 || getBehaviorState() == TyrannosaurusBehaviorState.STALK) {
            faceTarget(target, getBehaviorState().isAttack() ? 0.045F : 0.07F);
        } else {
            getLookControl().setLookAt(target, 35.0F, 24.0F);
        }

        // A sauropod that is no longer worth the risk ends the hunt. If it is close enough and the
        // roar is ready there is a threat display, otherwise a return to patrol.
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

        // A rival already retreating is let go. Beyond 7.5 blocks an available dominance display
        // comes first.
        if (target instanceof TyrannosaurusEntity rival && !rival.isBaby()) {
            if (rival.getBehaviorState() == TyrannosaurusBehaviorState.INJURED_RETREAT) {
                setTarget(null);
                resetHuntCommitment();
                stopNavigationIntent();
                enterState(TyrannosaurusBehaviorState.PATROL, 80, "rival-yielded");
                return;
            }
            if (distance > 7.5 && dominanceCooldown <= 0) {
                lastAttackDecision = "threat-display-rival";
                beginAttack(TyrannosaurusBehaviorState.THREAT_DISPLAY, 84);
                return;
            }
        }

        // A player more than 4 blocks above and within 13 horizontally gets a roar or a held stalk
        // instead of a path. So does a swimming player while hunger stays below 88.
        if (target instanceof Player player) {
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

        // Within 8 blocks of a defending adult sauropod, a hunter below 48% health or 16 stamina
        // evades 11 blocks straight away for 36 ticks.
        if (target instanceof BrachiosaurusEntity brachiosaurus
                && !brachiosaurus.isBaby()
                && brachiosaurus.getBehaviorState().isDefensiveAttack()
                && distance < 8.0
                && (getHealth() < getMaxHealth() * 0.48F || getStamina() < 16.0F)) {
            Vec3 away = position().subtract(brachiosaurus.position());
            if (away.lengthSqr() < 0.01) away = getBodyForwardVector().scale(-1.0);
            retreatDestination = chooseOpenGround(position().add(away.normalize().scale(11.0)), 7.0);
            enterState(TyrannosaurusBehaviorState.EVADE, 36, "evade-defensive-brachiosaurus");
            navigateTo(retreatDestination, 1.08, 3.5);
            return;
        }

        // Out of sight beyond 8 blocks it tracks the last known position and investigates there
        // within 3.5 blocks. After 4 detours and 280 hunt ticks a non-threat target is dropped.
        if (!hasLineOfSight(target) && distance > 8.0) {
            Vec3 memory = lastKnownTargetPosition == null ? target.position() : lastKnownTargetPosition;
            enterState(TyrannosaurusBehaviorState.SCENT_TRACK, Integer.MAX_VALUE, "line-of-sight-lost");
            if (recoverStuckHunt(target, 0.82)) return;
            navigateTo(memory, 0.82, 3.5);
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
        float chaseStaminaThreshold = getHunger() >= HUNGER_RELENTLESS_THRESHOLD ? 3.0F : STAMINA_CHASE_THRESHOLD;
        if (getStamina() < chaseStaminaThreshold && distance > 14.0) {
            stalkCommitTicks = 0;
            navigateTo(target.position().subtract(getBodyForwardVector().scale(5.5)), 0.62, 4.0);
            enterState(TyrannosaurusBehaviorState.RECOVER, 30, "recover-chase-stamina");
            lastAttackDecision = "recover-low-stamina";
            return;
        }
        // A stalk holds only for a target outside both the territory and apex sight. Players must
        // be unaware and not sprinting. Other prey must be more than 19 blocks away. The stalk
        // also lasts at most 30 stalk ticks and only within the first 70 hunt ticks.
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
        if (shouldHoldForStalk) {
            stalkCommitTicks++;
            enterState(TyrannosaurusBehaviorState.STALK, Integer.MAX_VALUE, "controlled-stalk");
            Vec3 ambush = stalkingApproach(target);
            if (recoverStuckHunt(target, 0.86)) return;
            navigateTo(ambush, isLegInjured() ? 0.64 : 0.86, 4.0);
            lastAttackDecision = "stalk-commit-" + stalkCommitTicks;
            return;
        }

        // The plan is chosen from the current geometry. While it is not ready the animal keeps
        // closing in. Once it is ready, a cooldown holds the position, low stamina forces a rest,
        // and otherwise setup begins.
        double contactDistance = distanceToAttackContact(target);
        AttackPlan plan = selectAttackPlan(target, distance, contactDistance, angle);
        if (!isAttackPlanReady(plan, target, distance, contactDistance, angle)) {
            resetAttackPreparation();
            stalkCommitTicks = 0;
            enterState(TyrannosaurusBehaviorState.CHASE, Integer.MAX_VALUE, "physical-attack-approach");
            // Visible prey is abandoned only after 4 detours, 280 hunt ticks, and a navigation
            // counter still at the stuck threshold.
            if (navigationRecoveryAttempts >= 4 && huntCommitTicks >= 280 && !isRememberedThreat(target)
                    && (navigationNoProgressTicks >= NAVIGATION_STUCK_THRESHOLD || navigationFailureTicks >= NAVIGATION_STUCK_THRESHOLD)) {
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
            navigateTo(destination, isLegInjured() ? 0.88 : 1.28, ATTACK_POSITION_TOLERANCE);
            if (distance < 24.0) faceTarget(target, 0.055F);
            lastAttackDecision = "approach-" + plan.reason()
                    + " contact=" + String.format(Locale.ROOT, "%.2f", contactDistance)
                    + " angle=" + String.format(Locale.ROOT, "%.1f", angle);
            return;
        }
        if (attackCooldown > 0) {
            resetAttackPreparation();
            holdAttackPressure(target, plan, distance, contactDistance, angle);
            return;
        }
        float attackStamina = getHunger() >= HUNGER_RELENTLESS_THRESHOLD ? 1.0F : STAMINA_ATTACK_THRESHOLD;
        if (getStamina() < attackStamina) {
            resetAttackPreparation();
            enterState(TyrannosaurusBehaviorState.RECOVER, 20, "recover-attack-stamina");
            lastAttackDecision = "attack-rejected-stamina";
            return;
        }
        prepareAttack(target, plan);
    }

    /**
     * The player is aware when the animal is in line of sight and either the look direction is
     * within about 52° of the animal (dot product above 0.62) or the player is within 9 blocks
     * horizontally.
     */
    private boolean isPlayerAware(Player player) {
        if (!hasLineOfSight(player)) return false;
        Vec3 toDinosaur = position().subtract(player.getEyePosition());
        if (toDinosaur.lengthSqr() < 0.01) return true;
        double facing = player.getLookAngle().normalize().dot(toDinosaur.normalize());
        return facing > 0.62 || horizontalDistanceTo(player) < 9.0;
    }

    /**
     * Aims 10 blocks behind the target's facing and 5.5 blocks to one side, or 9 after being shot
     * at. The parity of (UUID hash + tickCount / 45) flips the side every 45 ticks.
     */
    private Vec3 stalkingApproach(LivingEntity target) {
        Vec3 forward = horizontalForward(target);
        double shotClearance = projectileMemoryTicks > 0 ? 9.0 : 5.5;
        double direction = (getUUID().hashCode() + tickCount / 45 & 1) == 0 ? 1.0 : -1.0;
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x).scale(direction * shotClearance);
        return chooseOpenGround(target.position().subtract(forward.scale(10.0)).add(side), 8.0);
    }

    /**
     * The first matching rule wins: a rear target within 11.5 blocks gets the tail, a shield gets
     * a head bash, large dinosaurs get a shove or side bite, flanking raptors get the tail,
     * grabbable prey gets a bite or lunge, and anything else a head strike or lunge. A sheep with
     * contact 4.0 at 20° falls to the close bite.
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
            return new AttackPlan(TyrannosaurusBehaviorState.LARGE_DINO_BITE, 76, 3.00, 8.80, 68.0, LARGE_ATTACK_IDEAL_CONTACT, false, "large-target-side-bite");
        }
        if (target instanceof VelociraptorEntity && distance <= 8.5 && angle > 58.0) {
            return new AttackPlan(TyrannosaurusBehaviorState.TAIL_ATTACK, 44, 0.80, 10.50, 180.0, 6.5, true, "raptor-tail-counter");
        }
        if (isGrabbable(target)) {
            if (contactDistance <= 4.80 && angle <= 62.0) {
                return new AttackPlan(TyrannosaurusBehaviorState.BITE, 34, 0.00, 4.80, 62.0, 2.85, false, "close-ordinary-prey-bite");
            }
            return new AttackPlan(TyrannosaurusBehaviorState.LUNGE_BITE, 54, 1.20, 7.20, 62.0, ORDINARY_ATTACK_IDEAL_CONTACT, false, "closing-ordinary-prey-lunge");
        }
        if (contactDistance <= 4.20) {
            return new AttackPlan(TyrannosaurusBehaviorState.HEAD_BASH, 50, 0.80, 5.20, 58.0, 3.50, false, "close-head-strike");
        }
        return new AttackPlan(TyrannosaurusBehaviorState.LUNGE_BITE, 60, 1.60, 7.20, 62.0, 4.80, false, "committed-lunge");
    }

    /**
     * Measures from the lower jaw to the nearest point of the target's box, or to the dedicated
     * contact point for large dinosaurs. For grabbable prey the jaw is lowered to the box's top.
     */
    private double distanceToAttackContact(LivingEntity target) {
        Vec3 jaw = getBodyZoneCenter(TyrannosaurusBodyZone.LOWER_JAW);
        if (isGrabbable(target)) jaw = new Vec3(jaw.x, Math.min(jaw.y, target.getBoundingBox().maxY), jaw.z);
        Vec3 point = isLargeDinosaur(target)
                ? largeTargetContactPoint(target)
                : closestPointOnBounds(target.getBoundingBox(), jaw);
        return jaw.distanceTo(point);
    }

    /**
     * Clamps the point into the box on each axis. A point inside the box returns itself, so its
     * distance is 0.
     */
    private Vec3 closestPointOnBounds(AABB box, Vec3 source) {
        return new Vec3(
                Mth.clamp(source.x, box.minX, box.maxX),
                Mth.clamp(source.y, box.minY, box.maxY),
                Mth.clamp(source.z, box.minZ, box.maxZ)
        );
    }

    /**
     * Tail plans measure centre to centre. Every other plan measures jaw to contact point.
     */
    private double attackMetric(AttackPlan plan, double centreDistance, double contactDistance) {
        return plan.centreDistance() ? centreDistance : contactDistance;
    }

    /**
     * The metric must be inside the plan's range. A tail strike then needs the target at least 72°
     * off the forward direction, while the others need it within maximumAngle and either in sight
     * or within 7 blocks.
     */
    private boolean isAttackPlanReady(AttackPlan plan, LivingEntity target, double distance, double contactDistance, double angle) {
        double metric = attackMetric(plan, distance, contactDistance);
        if (metric < plan.minimumContact() || metric > plan.maximumContact()) return false;
        if (plan.state() == TyrannosaurusBehaviorState.TAIL_ATTACK) return angle >= 72.0;
        if (angle > plan.maximumAngle()) return false;
        return hasLineOfSight(target) || distance <= 7.0;
    }

    /**
     * Forward distance from the body origin to the jaw, scaled with age. Jaw-metric plans add it
     * to the standoff distance.
     */
    private double jawForwardReach() {
        return 5.3 * bodyZoneScale();
    }

    /**
     * Stands on the line from the (led) contact point back toward the current position. Jaw plans
     * stand jaw reach plus the ideal gap away. For an adult lunge at prey that is about 5.3 ×
     * 2.193 + 4.6 ≈ 16.2 blocks from the contact point.
     */
    private Vec3 attackStandoffPosition(LivingEntity target, AttackPlan plan) {
        Vec3 contact = isLargeDinosaur(target)
                ? largeTargetContactPoint(target)
                : target.position().add(0.0, Math.min(target.getBbHeight() * 0.45, 1.45), 0.0);
        // Lead the contact point by the target's horizontal motion, more so at range.
        contact = contact.add(new Vec3(target.getDeltaMovement().x, 0.0, target.getDeltaMovement().z).scale(Mth.clamp(horizontalDistanceTo(target) * 0.1, 0.0, 3.0)));
        Vec3 fromTarget = position().subtract(contact);
        Vec3 away = new Vec3(fromTarget.x, 0.0, fromTarget.z);
        if (away.lengthSqr() < 0.01) away = getBodyForwardVector().scale(-1.0);
        double reach = plan.centreDistance() ? plan.idealContact() : (jawForwardReach() + plan.idealContact());
        return groundPoint(contact.add(away.normalize().scale(reach)));
    }

    /**
     * During a cooldown a band inside the plan's range, 0.35 in from the minimum and 0.45 in from
     * the maximum with 8° of angle slack, counts as close enough to stand and wait. For the close
     * bite that band is 0.35 to 4.35. Outside it the animal repositions.
     */
    private void holdAttackPressure(LivingEntity target, AttackPlan plan, double distance, double contactDistance, double angle) {
        double metric = attackMetric(plan, distance, contactDistance);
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
        navigateTo(attackStandoffPosition(target, plan), isLegInjured() ? 0.70 : 0.92, ATTACK_POSITION_TOLERANCE);
        if (distance < 24.0) faceTarget(target, 0.045F);
        enterState(TyrannosaurusBehaviorState.CHASE, Integer.MAX_VALUE, "attack-cooldown-reposition");
        lastAttackDecision = "reposition-contact-band-" + attackCooldown + "-" + plan.reason();
    }

    /**
     * Commits only after 5 consecutive ready ticks for the same target and attack state. A change
     * of either restarts the count, and any non-ready tick clears it in tickHunt. The animal idles
     * in place while the count runs.
     */
    private void prepareAttack(LivingEntity target, AttackPlan plan) {
        stopNavigationIntent();
        settleHorizontalMotion(0.62);
        if (plan.state() != TyrannosaurusBehaviorState.TAIL_ATTACK) faceTarget(target, 0.06F);
        if (attackSetupTargetId != target.getId() || preparedAttackState != plan.state()) {
            attackSetupTargetId = target.getId();
            preparedAttackState = plan.state();
            attackSetupTicks = 0;
        }
        attackSetupTicks++;
        enterState(TyrannosaurusBehaviorState.IDLE, Integer.MAX_VALUE, "stable-attack-setup");
        lastAttackDecision = "setup-" + plan.state() + "-" + attackSetupTicks + "/5-" + plan.reason();
        if (attackSetupTicks < ATTACK_SETUP_REQUIRED_TICKS) return;
        apexAttackSequence++;
        lastAttackDecision = "geometry-selected-" + plan.state() + "-" + plan.reason()
                + "-hunger-" + String.format(Locale.ROOT, "%.1f", getHunger());
        resetAttackPreparation();
        beginAttack(plan.state(), plan.duration());
    }

    /**
     * Stamina spent when an action starts. States not listed cost nothing.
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
     * Strikes meant to damage a target. They get the contact window, a miss penalty, hunger-scaled
     * recovery, and no fallback to a different target.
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
     * Actions that must play out: any attack state, plus ROAR and THREAT_DISPLAY.
     */
    private boolean isCommittedCombatAction() {
        TyrannosaurusBehaviorState state = getBehaviorState();
        return state.isAttack()
                || state == TyrannosaurusBehaviorState.ROAR
                || state == TyrannosaurusBehaviorState.THREAT_DISPLAY;
    }

    /**
     * Ignored while the same action is still running. Stamina is checked except for the shake-off
     * and for strikes made at hunger 82 or more. The cost is capped at the stamina available, so
     * stamina never goes below 0. The target's entity id is locked here for the whole action.
     */
    private void beginAttack(TyrannosaurusBehaviorState state, int duration) {
        if (getBehaviorState() == state && behaviorTicks < behaviorDuration) {
            return;
        }
        float staminaCost = attackStaminaCost(state);
        boolean ignoreExhaustionLock = state == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS;
        boolean predatorFrenzy = isOffensiveAttack(state) && getHunger() >= HUNGER_RELENTLESS_THRESHOLD;
        if (!ignoreExhaustionLock && !predatorFrenzy && getStamina() < staminaCost) {
            lastAttackDecision = "rejected-" + state + "-stamina";
            enterState(TyrannosaurusBehaviorState.RECOVER, 20, "attack-stamina-insufficient");
            return;
        }
        LivingEntity target = getTarget();
        lockedAttackTargetId = target == null ? -1 : target.getId();
        attackCommitYaw = getYRot();
        setStamina(getStamina() - Math.min(staminaCost, getStamina()));
        navigationRecoveryAttempts = 0;
        resetAttackPreparation();
        enterState(state, duration, "committed-attack-" + state);
        attackApplied = false;
        attackConnected = false;
        telegraphPlayed = false;
        grabbedDamagePulses = 0;
        stopNavigationIntent();
    }

    /**
     * Timeline of a locked action. It turns toward the target until the telegraph, bites keep
     * tracking more slowly until 5 ticks before impact, and after the telegraph the yaw is frozen.
     * A lunge runs 54 ticks: telegraph at 11, thrust from 21 to 31, impact at 29, contact window
     * to 36, then a cooldown of 24 (32 after a miss) and RECOVER for half of that.
     */
    private void tickLockedAction(ServerLevel level) {
        TyrannosaurusBehaviorState state = getBehaviorState();
        stopNavigationIntent();
        LivingEntity lockedTarget = resolveLockedAttackTarget(level);
        int impactTick = impactTick(state);
        boolean biteTrack = state == TyrannosaurusBehaviorState.BITE
                || state == TyrannosaurusBehaviorState.LUNGE_BITE
                || state == TyrannosaurusBehaviorState.LARGE_DINO_BITE
                || state == TyrannosaurusBehaviorState.HEAD_BASH;
        boolean lateTracking = lockedTarget != null
                && biteTrack
                && behaviorTicks <= impactTick - 5;
        if (lateTracking) {
            faceTarget(lockedTarget, telegraphPlayed ? 0.04F : 0.085F);
            attackCommitYaw = getYRot();
        } else if (lockedTarget != null && !telegraphPlayed) {
            if (state == TyrannosaurusBehaviorState.TAIL_ATTACK) {
                getLookControl().setLookAt(lockedTarget, 28.0F, 18.0F);
            } else {
                faceTarget(lockedTarget, 0.07F);
                attackCommitYaw = getYRot();
            }
        } else if (telegraphPlayed) {
            setYRot(attackCommitYaw);
            yBodyRot = attackCommitYaw;
            yHeadRot = attackCommitYaw;
        }

        if (!telegraphPlayed && behaviorTicks >= telegraphTick(state)) {
            telegraphPlayed = true;
            attackCommitYaw = getYRot();
            playAttackTelegraph(level, state);
        }

        applyAttackMotion(state, lockedTarget);

        if (!attackApplied && behaviorTicks >= impactTick) {
            applyAttack(level, state, lockedTarget);
            // Impact can move into GRAB_PREY or start feeding on a kill, and then this timeline
            // must stop.
            if (getBehaviorState() != state) {
                return;
            }
            // Attacks with an active contact window keep trying to hit for a few ticks after impact
            if (!usesActiveContactWindow(state)
                    || attackConnected
                    || behaviorTicks >= impactTick + ATTACK_CONTACT_WINDOW_TICKS) {
                attackApplied = true;
            }
        }

        if (state == TyrannosaurusBehaviorState.GRAB_PREY) {
            tickGrabDamage(level);
            if (getBehaviorState() != state) {
                return;
            }
        }

        // The cooldown is the recovery time, plus 8 after a missed strike. Counters against
        // raptors also set the raptor counter cooldown, which is longer after a hit.
        if (behaviorTicks >= behaviorDuration) {
            if (state == TyrannosaurusBehaviorState.GRAB_PREY) {
                releaseGrabbedTarget(true);
            }
            int recovery = attackRecovery(state);
            if (isOffensiveAttack(state) && !attackConnected) {
                recovery += 8;
            }
            attackCooldown = recovery;
            if (state == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS) {
                raptorCounterCooldown = attackConnected ? 42 : 18;
            } else if ((state == TyrannosaurusBehaviorState.TAIL_ATTACK
                    || state == TyrannosaurusBehaviorState.ROAR)
                    && lockedTarget instanceof VelociraptorEntity) {
                raptorCounterCooldown = attackConnected ? 52 : 24;
            }
            lastAttackDecision = attackConnected
                    ? "connected-" + state
                    : "missed-" + state;
            lockedAttackTargetId = -1;
            settleHorizontalMotion(0.38d);
            enterState(TyrannosaurusBehaviorState.RECOVER, Math.max(12, recovery / 2), attackConnected ? "attack-connected" : "attack-missed");
        }
    }

    /**
     * Offensive strikes and grabs never fall back to the current target, so a swing committed at
     * one entity cannot land on another. Roars, displays and shake-offs may use the current
     * target.
     */
    private @Nullable LivingEntity resolveLockedAttackTarget(ServerLevel level) {
        if (lockedAttackTargetId >= 0
                && level.getEntity(lockedAttackTargetId) instanceof LivingEntity locked
                && locked.isAlive()
                && !isFamily(locked)) {
            return locked;
        }
        if (isOffensiveAttack(getBehaviorState()) || getBehaviorState() == TyrannosaurusBehaviorState.GRAB_PREY) {
            return null;
        }
        LivingEntity fallback = getTarget();
        return fallback != null && fallback.isAlive() && !isFamily(fallback) ? fallback : null;
    }

    /**
     * Moves the body only between max(telegraph + 2, impact - 8) and impact + 2, and only on the
     * ground. A bite moves from tick 7 to 17, blending 18% of the way toward a 0.16 forward push
     * each tick.
     */
    private void applyAttackMotion(TyrannosaurusBehaviorState state, @Nullable LivingEntity target) {
        if (!onGround()) {
            return;
        }
        int impactTick = impactTick(state);
        int moveStart = Math.max(telegraphTick(state) + 2, impactTick - 8);
        if (behaviorTicks < moveStart || behaviorTicks > impactTick + 2) {
            return;
        }
        double thrust = switch (state) {
            case BITE -> 0.16d;
            case LUNGE_BITE -> 0.42d;
            case LARGE_DINO_BITE -> 0.32d;
            case HEAD_BASH -> 0.28d;
            default -> 0.0d;
        };
        if (thrust <= 0.0d) {
            return;
        }

        Vec3 direction = getBodyForwardVector();
        if (target != null && target.isAlive()) {
            Vec3 targetPoint = state == TyrannosaurusBehaviorState.LARGE_DINO_BITE
                    ? largeTargetContactPoint(target)
                    : target.position();
            Vec3 toTarget = targetPoint.subtract(position());
            Vec3 horizontal = new Vec3(toTarget.x, 0.0d, toTarget.z);
            if (horizontal.lengthSqr() > 0.01d) {
                direction = horizontal.normalize();
            }
        }

        Vec3 lunge = direction.scale(thrust);
        Vec3 motion = getDeltaMovement();
        double response = state == TyrannosaurusBehaviorState.BITE
                ? 0.18d
                : state == TyrannosaurusBehaviorState.LUNGE_BITE ? 0.30d : 0.24d;
        setDeltaMovement(Mth.lerp(response, motion.x, lunge.x), motion.y, Mth.lerp(response, motion.z, lunge.z));
    }

    /**
     * Tick at which the warning sound and particles play.
     */
    private int telegraphTick(TyrannosaurusBehaviorState state) {
        return switch (state) {
            case BITE -> 5;
            case LUNGE_BITE -> 11;
            case LARGE_DINO_BITE -> 18;
            case HEAD_BASH -> 12;
            case TAIL_ATTACK -> 10;
            case SHAKE_OFF_RAPTORS -> 10;
            case ROAR, THREAT_DISPLAY -> 8;
            default -> 0;
        };
    }

    /**
     * Tick at which damage is resolved. Unlisted states resolve at once.
     */
    private int impactTick(TyrannosaurusBehaviorState state) {
        return switch (state) {
            case BITE -> 15;
            case LUNGE_BITE -> 29;
            case LARGE_DINO_BITE -> 40;
            case HEAD_BASH -> 27;
            case TAIL_ATTACK -> 24;
            case SHAKE_OFF_RAPTORS -> 30;
            case ROAR, THREAT_DISPLAY -> 28;
            default -> 1;
        };
    }

    /**
     * At hunger 94 or more offensive recovery is scaled by 0.68, with a floor of 14, and at 82 or
     * more by 0.82, with a floor of 16. A large bite's 34 becomes 23 or 27.
     */
    private int attackRecovery(TyrannosaurusBehaviorState state) {
        int base = switch (state) {
            case BITE -> 14;
            case LUNGE_BITE -> 24;
            case LARGE_DINO_BITE -> 34;
            case HEAD_BASH -> 26;
            case TAIL_ATTACK -> 30;
            case SHAKE_OFF_RAPTORS -> 32;
            case ROAR, THREAT_DISPLAY -> 52;
            default -> 30;
        };
        if (isOffensiveAttack(state) && getHunger() >= HUNGER_STARVING_THRESHOLD) {
            return Math.max(14, Mth.floor(base * 0.68F));
        }
        if (isOffensiveAttack(state) && getHunger() >= HUNGER_RELENTLESS_THRESHOLD) {
            return Math.max(16, Mth.floor(base * 0.82F));
        }
        return base;
    }

    /**
     * Roars and displays only roar. Strikes growl and mark the part of the body that will hit.
     */
    private void playAttackTelegraph(ServerLevel level, TyrannosaurusBehaviorState state) {
        if (state == TyrannosaurusBehaviorState.ROAR || state == TyrannosaurusBehaviorState.THREAT_DISPLAY) {
            playSound(SoundEvents.RAVAGER_ROAR, 2.4F, 0.48F);
            return;
        }
        playSound(SoundEvents.RAVAGER_AMBIENT, 1.2F, 0.62F);
        if (state == TyrannosaurusBehaviorState.TAIL_ATTACK) {
            Vec3 tail = getBodyZoneCenter(TyrannosaurusBodyZone.TAIL_MID);
            level.sendParticles(ParticleTypes.CLOUD, tail.x, tail.y, tail.z, 8, 1.0d, 0.35d, 1.0d, 0.02d);
        } else if (state == TyrannosaurusBehaviorState.BITE
                || state == TyrannosaurusBehaviorState.LUNGE_BITE
                || state == TyrannosaurusBehaviorState.LARGE_DINO_BITE) {
            Vec3 jaw = getBodyZoneCenter(TyrannosaurusBodyZone.LOWER_JAW);
            level.sendParticles(ParticleTypes.CLOUD, jaw.x, jaw.y, jaw.z, 6, 0.55d, 0.35d, 0.55d, 0.01d);
        } else if (state == TyrannosaurusBehaviorState.HEAD_BASH) {
            Vec3 head = getBodyZoneCenter(TyrannosaurusBodyZone.HEAD);
            level.sendParticles(ParticleTypes.CRIT, head.x, head.y, head.z, 5, 0.45d, 0.35d, 0.45d, 0.0d);
        } else if (state == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 2.3d, getZ(), 12, 1.8d, 1.0d, 1.8d, 0.03d);
        }
    }

    /**
     * Routes the impact to the resolver for the state. Other states do nothing.
     */
    private void applyAttack(ServerLevel level, TyrannosaurusBehaviorState state, @Nullable LivingEntity target) {
        switch (state) {
            case BITE -> applyBite(level, target);
            case LUNGE_BITE -> applyLungeBite(level, target);
            case LARGE_DINO_BITE -> applyLargeBite(level, target);
            case HEAD_BASH -> applyHeadBash(level);
            case TAIL_ATTACK -> applyTailAttack(level);
            case SHAKE_OFF_RAPTORS -> applyShakeOff(level);
            case ROAR, THREAT_DISPLAY -> applyRoar(level);
            default -> {
            }
        }
    }

    // Covers both the current and the previous tick's position so fast motion cannot skip a hit
    private net.minecraft.world.phys.AABB sweptZoneBounds(TyrannosaurusBodyZone zone, double inflate) {
        net.minecraft.world.phys.AABB bounds = getBodyZoneBounds(zone).inflate(inflate);
        Vec3 motion = getDeltaMovement();
        return bounds.minmax(bounds.move(-motion.x, -motion.y, -motion.z));
    }

    /**
     * Applies the same backward sweep to the target's box, so prey that is moving quickly is not
     * skipped.
     */
    private net.minecraft.world.phys.AABB sweptTargetBounds(LivingEntity target, double inflate) {
        net.minecraft.world.phys.AABB bounds = target.getBoundingBox().inflate(inflate);
        Vec3 motion = target.getDeltaMovement();
        return bounds.minmax(bounds.move(-motion.x, -motion.y, -motion.z));
    }

    /**
     * Adults hit harder when starving (×1.28) or relentless (×1.14). Infants never get the bonus.
     */
    private float apexDamage(float baseDamage) {
        if (isBaby()) {
            return baseDamage;
        }
        if (getHunger() >= HUNGER_STARVING_THRESHOLD) {
            return baseDamage * 1.28F;
        }
        if (getHunger() >= HUNGER_RELENTLESS_THRESHOLD) {
            return baseDamage * 1.14F;
        }
        return baseDamage;
    }

    /**
     * The target must be within about 93° of forward. Against grabbable prey the jaw box reaches
     * down to the feet. Adults deal 8 to 16 damage to grabbable prey based on its maximum health,
     * so a sheep with 8 health takes 8, and 16 to anything else. Prey that survives is grabbed,
     * and a kill starts feeding.
     */
    private void applyBite(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && target.isAlive() && isTargetInFront(target, -0.06d)) {
            boolean grabbable = isGrabbable(target);
            net.minecraft.world.phys.AABB jawBounds = sweptZoneBounds(TyrannosaurusBodyZone.UPPER_JAW, 0.82d)
                    .minmax(sweptZoneBounds(TyrannosaurusBodyZone.LOWER_JAW, 0.82d));
            // The head comes down on grabbable prey, so the jaw reaches to the feet.
            if (grabbable) jawBounds = jawBounds.expandTowards(new Vec3(0.0d, getY() - jawBounds.minY, 0.0d));
            if (!jawBounds.intersects(sweptTargetBounds(target, 0.28d))) {
                return;
            }
            float damage = isBaby()
                    ? 3.5F
                    : grabbable ? Math.min(16.0F, Math.max(8.0F, target.getMaxHealth() * 0.56F)) : 16.0F;
            damage = apexDamage(damage);
            boolean hurt = target.hurtServer((net.minecraft.server.level.ServerLevel) target.level(), damageSources().mobAttack(this), damage);
            attackConnected |= hurt;
            playSound(SoundEvents.RAVAGER_ATTACK, 1.18F, 0.64F);
            if (hurt && target.isAlive() && grabbable) {
                beginGrab(target);
            } else if (!target.isAlive()) {
                onKill(level, target);
            }
        }
    }

    /**
     * Same as the bite, with larger boxes and a wider front angle. Grabbable prey takes 34% of its
     * maximum health, clamped to 5..12, and other targets take a flat 22.
     */
    private void applyLungeBite(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && target.isAlive() && isTargetInFront(target, -0.12d)) {
            boolean grabbable = isGrabbable(target);
            net.minecraft.world.phys.AABB jawBounds = sweptZoneBounds(TyrannosaurusBodyZone.UPPER_JAW, 1.10d)
                    .minmax(sweptZoneBounds(TyrannosaurusBodyZone.LOWER_JAW, 1.10d));
            if (grabbable) jawBounds = jawBounds.expandTowards(new Vec3(0.0d, getY() - jawBounds.minY, 0.0d));
            if (!jawBounds.intersects(sweptTargetBounds(target, 0.40d))) {
                return;
            }

            float damage = isBaby()
                    ? 4.0F
                    : grabbable ? Math.min(12.0F, Math.max(5.0F, target.getMaxHealth() * 0.34F)) : 22.0F;
            damage = apexDamage(damage);
            boolean hurt = target.hurtServer((net.minecraft.server.level.ServerLevel) target.level(), damageSources().mobAttack(this), damage);
            attackConnected |= hurt;
            playSound(SoundEvents.RAVAGER_ATTACK, 1.25F, 0.58F);
            if (hurt && target.isAlive() && grabbable) {
                beginGrab(target);
            } else if (!target.isAlive()) {
                onKill(level, target);
            }
        }
    }

    /**
     * Stores the held entity's id in synced data, stops its riding and movement, and moves into a
     * 50-tick GRAB_PREY. The applied and pulse flags are set after enterState because enterState
     * resets them.
     */
    private void beginGrab(LivingEntity target) {
        entityData.set(ATTACHED_TARGET_ID, target.getId());
        lockedAttackTargetId = target.getId();
        attackConnected = true;
        target.stopRiding();
        target.setDeltaMovement(Vec3.ZERO);
        enterState(TyrannosaurusBehaviorState.GRAB_PREY, 50);
        attackApplied = true;
        grabbedDamagePulses = 0;
    }

    /**
     * Runs every server tick while something is held. The victim is released if it is missing,
     * dead, in creative or spectator mode, family, or if this animal is a baby. Otherwise it is
     * pinned at the prey socket with a sideways shake and bob that follow sin(π·t/50), peaking
     * halfway through the grab.
     */
    private void tickGrabbedTarget() {
        int id = entityData.get(ATTACHED_TARGET_ID);
        if (id < 0) {
            return;
        }
        if (!(level().getEntity(id) instanceof LivingEntity target) || !target.isAlive() || isBaby()) {
            releaseGrabbedTarget(false);
            if (getBehaviorState() == TyrannosaurusBehaviorState.GRAB_PREY) {
                enterState(TyrannosaurusBehaviorState.RECOVER, 30);
            }
            return;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator()) || isFamily(target)) {
            releaseGrabbedTarget(false);
            if (getBehaviorState() == TyrannosaurusBehaviorState.GRAB_PREY) {
                enterState(TyrannosaurusBehaviorState.RECOVER, 30);
            }
            return;
        }

        Vec3 socket = getBodyZoneCenter(TyrannosaurusBodyZone.PREY_SOCKET);
        Vec3 forward = getBodyForwardVector();
        Vec3 right = new Vec3(-forward.z, 0.0d, forward.x);
        double phase = Math.sin(Math.PI * Mth.clamp(behaviorTicks / 50.0d, 0.0d, 1.0d));
        double shake = getBehaviorState() == TyrannosaurusBehaviorState.GRAB_PREY
                ? Math.sin(behaviorTicks * 0.44d) * 0.34d * phase
                : 0.0d;
        double bob = Math.abs(Math.sin(behaviorTicks * 0.22d)) * 0.16d * phase;
        Vec3 held = socket
                .add(right.scale(shake))
                .add(forward.scale(0.12d * phase))
                .add(0.0d, bob, 0.0d);
        double lift = target instanceof Player ? 0.64d : 0.50d;
        Vec3 desired = new Vec3(held.x, held.y - target.getBbHeight() * lift, held.z);
        Vec3 safeHeld = safeHeldPosition(target, desired, socket);
        // A position blocked by terrain, or one more than 3 blocks from the intended spot, ends
        // the grab.
        if (safeHeld == null || safeHeld.distanceToSqr(desired) > 9.0d) {
            releaseGrabbedTarget(false);
            enterState(TyrannosaurusBehaviorState.RECOVER, 32);
            return;
        }
        target.setPos(safeHeld.x, safeHeld.y, safeHeld.z);
        float targetYaw = getYRot() + 90.0F + (float) (shake * 22.0d);
        target.setYRot(Mth.rotLerp(0.34F, target.getYRot(), targetYaw));
        target.setXRot(Mth.rotLerp(0.28F, target.getXRot(), (float) (14.0d + Math.abs(shake) * 26.0d)));
        target.setDeltaMovement(getDeltaMovement());
        target.fallDistance = 0.0d;
        target.hurtMarked = true;
        // Reapplied every tick, this 4-tick slowness keeps the held entity immobile.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 4, 10, false, false));
    }

    /**
     * Tries the intended position first, then a fallback just behind the socket. Returns null if
     * both collide.
     */
    private @Nullable Vec3 safeHeldPosition(LivingEntity target, Vec3 desired, Vec3 socket) {
        net.minecraft.world.phys.AABB desiredBox = target.getBoundingBox().move(
                desired.x - target.getX(),
                desired.y - target.getY(),
                desired.z - target.getZ()
        );
        if (level().noCollision(target, desiredBox)) {
            return desired;
        }
        Vec3 fallback = socket
                .add(getBodyForwardVector().scale(-0.35d))
                .add(0.0d, -target.getBbHeight() * 0.45d, 0.0d);
        net.minecraft.world.phys.AABB fallbackBox = target.getBoundingBox().move(
                fallback.x - target.getX(),
                fallback.y - target.getY(),
                fallback.z - target.getZ()
        );
        return level().noCollision(target, fallbackBox) ? fallback : null;
    }

    /**
     * The while loop catches up on any pulse ticks that were passed at once. Each pulse deals base
     * damage 10, scaled by hunger, and stops at a kill.
     */
    private void tickGrabDamage(ServerLevel level) {
        int id = entityData.get(ATTACHED_TARGET_ID);
        if (id < 0 || !(level.getEntity(id) instanceof LivingEntity target)) {
            return;
        }
        while (grabbedDamagePulses < GRAB_DAMAGE_TICKS.length && behaviorTicks >= GRAB_DAMAGE_TICKS[grabbedDamagePulses]) {
            grabbedDamagePulses++;
            boolean hurt = target.hurtServer((net.minecraft.server.level.ServerLevel) target.level(), damageSources().mobAttack(this), apexDamage(10.0F));
            attackConnected |= hurt;
            playSound(SoundEvents.RAVAGER_ATTACK, 1.0F, 0.68F);
            if (!target.isAlive()) {
                onKill(level, target);
                return;
            }
        }
    }

    /**
     * Places the victim 3.6 blocks ahead and 1.8 to a side chosen by its UUID, but only if that
     * spot is free. A throw adds forward and upward velocity. The synced id and the locked id are
     * always cleared.
     */
    private void releaseGrabbedTarget(boolean throwFree) {
        int attachedId = this.entityData.get(ATTACHED_TARGET_ID);
        if (attachedId >= 0 && this.level().getEntity(attachedId) instanceof LivingEntity attached) {
            Vec3 forward = this.getBodyForwardVector();
            double lateralSign = (attached.getUUID().hashCode() & 1) == 0 ? 1.0D : -1.0D;
            Vec3 lateral = new Vec3(-forward.z, 0.0D, forward.x).scale(lateralSign * 1.8D);
            Vec3 release = this.chooseOpenGround(this.position().add(forward.scale(3.6D)).add(lateral), 4.0D);
            AABB releasedBounds = attached.getBoundingBox().move(release.x - attached.getX(), release.y - attached.getY(), release.z - attached.getZ());
            if (this.level().noCollision(attached, releasedBounds)) {
                attached.setPos(release.x, release.y, release.z);
            }
            if (throwFree) {
                attached.setDeltaMovement(forward.scale(0.78D).add(lateral.normalize().scale(0.22D)).add(0.0D, 0.42D, 0.0D));
                attached.hurtMarked = true;
            }
            attached.fallDistance = 0.0D;
        }
        this.entityData.set(ATTACHED_TARGET_ID, -1);
        this.lockedAttackTargetId = -1;
    }

    /**
     * Hits when the swept mouth box overlaps the contact box grown by the reach, or when the mouth
     * is within reach + 1.25 of the contact point. Sauropods take 30 base damage and other targets
     * 35, and a hit adds 60 ticks of slowness.
     */
    private void applyLargeBite(ServerLevel server, @Nullable LivingEntity target) {
        if (target == null || !target.isAlive() || !this.isTargetInFront(target, -0.12D)) {
            return;
        }
        Vec3 mouth = this.getBodyZoneCenter(TyrannosaurusBodyZone.LOWER_JAW);
        Vec3 contact = largeTargetContactPoint(target);
        double reach = target instanceof BrachiosaurusEntity ? 4.75D : 3.25D;
        AABB mouthReach = this.sweptZoneBounds(TyrannosaurusBodyZone.UPPER_JAW, 1.25D)
                .minmax(this.sweptZoneBounds(TyrannosaurusBodyZone.LOWER_JAW, 1.25D));
        if (!mouthReach.intersects(new AABB(contact, contact).inflate(reach)) && mouth.distanceTo(contact) > reach + 1.25D) {
            return;
        }
        float damage = this.apexDamage(target instanceof BrachiosaurusEntity ? 30.0F : 35.0F);
        boolean hit = target.hurtServer((ServerLevel) target.level(), this.damageSources().mobAttack(this), damage);
        this.attackConnected |= hit;
        if (hit) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, false));
        this.playSound(SoundEvents.RAVAGER_ATTACK, 1.6F, 0.46F);
        if (!target.isAlive()) this.onKill(server, target);
    }

    /**
     * Picks the nearer rear foot or the tail base of a sauropod, or the nearer thigh of a
     * tyrannosaur, as seen from this animal. Any other entity is aimed at its eyes.
     */
    private Vec3 largeTargetContactPoint(LivingEntity target) {
        if (target instanceof BrachiosaurusEntity brachiosaurus) {
            Vec3 leftFoot = brachiosaurus.getBodyZoneCenter(BrachiosaurusBodyZone.REAR_LEFT_FOOT);
            Vec3 rightFoot = brachiosaurus.getBodyZoneCenter(BrachiosaurusBodyZone.REAR_RIGHT_FOOT);
            Vec3 tailBase = brachiosaurus.getBodyZoneCenter(BrachiosaurusBodyZone.TAIL_BASE);
            Vec3 bestFoot = this.position().distanceToSqr(leftFoot) <= this.position().distanceToSqr(rightFoot) ? leftFoot : rightFoot;
            return this.position().distanceToSqr(tailBase) < this.position().distanceToSqr(bestFoot) ? tailBase : bestFoot;
        }
        if (target instanceof TyrannosaurusEntity tyrannosaurus) {
            Vec3 leftThigh = tyrannosaurus.getBodyZoneCenter(TyrannosaurusBodyZone.LEFT_THIGH);
            Vec3 rightThigh = tyrannosaurus.getBodyZoneCenter(TyrannosaurusBodyZone.RIGHT_THIGH);
            return this.position().distanceToSqr(leftThigh) <= this.position().distanceToSqr(rightThigh) ? leftThigh : rightThigh;
        }
        return target.getEyePosition();
    }

    /**
     * Hits every eligible entity in the swept head box, not only the target. A blocking player's
     * shield item is put on a 60-tick cooldown.
     */
    private void applyHeadBash(ServerLevel server) {
        AABB head = this.sweptZoneBounds(TyrannosaurusBodyZone.HEAD, 1.15D);
        for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, head, this::canDamageInAttack)) {
            boolean hit = victim.hurtServer((ServerLevel) victim.level(), this.damageSources().mobAttack(this), this.apexDamage(18.0F));
            this.attackConnected |= hit;
            if (hit) {
                if (victim instanceof Player player && player.isBlocking()) {
                    ItemStack using = player.getUseItem();
                    player.stopUsingItem();
                    if (!using.isEmpty()) player.getCooldowns().addCooldown(using, 60);
                }
                this.knockAway(victim, 1.4D, 0.32D);
            }
        }
        this.playSound(SoundEvents.RAVAGER_ATTACK, 1.3F, 0.62F);
    }

    /**
     * Sweeps the three tail zones. Entities within about 69.5° of forward (dot product above 0.35)
     * are skipped.
     */
    private void applyTailAttack(ServerLevel server) {
        AABB tail = this.sweptZoneBounds(TyrannosaurusBodyZone.TAIL_BASE, 1.0D)
                .minmax(this.sweptZoneBounds(TyrannosaurusBodyZone.TAIL_MID, 1.0D))
                .minmax(this.sweptZoneBounds(TyrannosaurusBodyZone.TAIL_TIP, 1.0D));
        Vec3 forward = this.getBodyForwardVector();
        for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, tail, this::canDamageInAttack)) {
            // The tail only strikes what is beside or behind the body.
            if (victim.position().subtract(this.position()).normalize().dot(forward) > 0.35D) continue;
            boolean hit = victim.hurtServer((ServerLevel) victim.level(), this.damageSources().mobAttack(this), this.apexDamage(19.0F));
            this.attackConnected |= hit;
            if (hit) this.knockAway(victim, 1.75D, 0.48D);
        }
        this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.7F, 0.48F);
    }

    /**
     * Forces every attached raptor off, then damages and throws it. A dismount counts as a hit
     * even if the damage is refused.
     */
    private void applyShakeOff(ServerLevel server) {
        int dismounts = 0;
        for (VelociraptorEntity raptor : server.getEntitiesOfClass(VelociraptorEntity.class, this.getBoundingBox().inflate(8.0D, 6.0D, 8.0D), entity -> entity.isAlive() && entity.isAttachedTo(this))) {
            raptor.forceApexDismount(this);
            raptor.hurtServer((ServerLevel) raptor.level(), this.damageSources().mobAttack(this), 16.0F);
            this.attackConnected = true;
            this.knockAway(raptor, 1.85D, 0.62D);
            ++dismounts;
        }
        if (dismounts > 0) this.playSound(SoundEvents.RAVAGER_STUNNED, 1.5F, 0.58F);
    }

    /**
     * Sets the roar cooldown to 440 and the dominance cooldown to 360. Raptors and adult rivals
     * get their reactions. Creatures narrower than 2 blocks within 26 are slowed and weakened, and
     * within 12 they are pushed back lightly.
     */
    private void applyRoar(ServerLevel server) {
        this.roarCooldown = 440;
        this.dominanceCooldown = 360;
        for (LivingEntity witness : server.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(34.0D, 14.0D, 34.0D), entity -> entity != this && entity.isAlive() && !this.isFamily(entity))) {
            double distance = this.distanceTo(witness);
            if (witness instanceof VelociraptorEntity raptor) {
                raptor.reactToApexRoar(this);
            } else if (witness instanceof TyrannosaurusEntity rival && !rival.isBaby()) {
                rival.reactToDominance(this);
            }
            if (witness.getBbWidth() < 2.0F && distance < 26.0D) {
                witness.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, false));
                witness.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false));
                if (distance < 12.0D) this.knockAway(witness, 0.38D, 0.08D);
            }
        }
        server.sendParticles(ParticleTypes.POOF, this.getX(), this.getEyeY(), this.getZ(), 28, 4.0D, 2.2D, 4.0D, 0.04D);
    }

    /**
     * A rival scoring more than 0.08 above this animal makes it retreat for 240 ticks. Scoring
     * more than 0.12 above the rival draws a counter display if the roar is ready. Own 0.80
     * against a rival's 0.90 means retreat.
     */
    public void reactToDominance(TyrannosaurusEntity rival) {
        if (rival == null || rival == this || this.isFamily(rival) || this.level().isClientSide() || this.isBaby()) return;
        double own = this.dominanceScore();
        double threat = rival.dominanceScore();
        if (threat > own + 0.08D) {
            // The clearly weaker animal remembers the rival and retreats from it.
            this.rememberedThreatId = rival.getUUID();
            this.lastKnownTargetPosition = rival.position();
            this.retreatTicks = 240;
            this.retreatDestination = null;
            super.setTarget(null);
            this.enterState(TyrannosaurusBehaviorState.INJURED_RETREAT, this.retreatTicks);
        } else if (own > threat + 0.12D && this.roarCooldown <= 0) {
            this.setTarget(rival);
            this.beginAttack(TyrannosaurusBehaviorState.THREAT_DISPLAY, 84);
        }
    }

    /**
     * Health weighs 0.58, stamina 0.28, a dependent infant adds 0.08 and an injured leg removes
     * 0.16. At full health and 50 stamina with an infant the score is 0.58 + 0.14 + 0.08 = 0.80.
     */
    private double dominanceScore() {
        double health = this.getHealth() / Math.max(1.0F, this.getMaxHealth());
        double stamina = this.getStamina() / 100.0D;
        double leg = this.isLegInjured() ? 0.16D : 0.0D;
        double family = this.level() instanceof ServerLevel server && this.nearestDependentInfant(server) != null ? 0.08D : 0.0D;
        return health * 0.58D + stamina * 0.28D + family - leg;
    }

    private double distanceFromJawToTarget(LivingEntity target) {
        Vec3 jaw = this.getBodyZoneCenter(TyrannosaurusBodyZone.LOWER_JAW);
        AABB box = target.getBoundingBox().inflate(0.2D);
        Vec3 closest = new Vec3(
                Mth.clamp(jaw.x, box.minX, box.maxX),
                Mth.clamp(jaw.y, box.minY, box.maxY),
                Mth.clamp(jaw.z, box.minZ, box.maxZ));
        return jaw.distanceTo(closest);
    }

    /**
     * Compares the horizontal direction to the target with forward against the given dot
     * threshold. Targets overlapping the body always count as in front.
     */
    private boolean isTargetInFront(LivingEntity target, double threshold) {
        Vec3 toTarget = target.position().subtract(this.position());
        if (toTarget.lengthSqr() < 0.01D) return true;
        Vec3 flat = new Vec3(toTarget.x, 0.0D, toTarget.z);
        return flat.lengthSqr() < 0.01D || flat.normalize().dot(this.getBodyForwardVector()) >= threshold;
    }

    /**
     * Area attacks damage only the current target, the remembered attacker, raptors attached to
     * this animal, or a player, sauropod or adult tyrannosaur that is the current target.
     */
    private boolean canDamageInAttack(LivingEntity victim) {
        if (victim == this || !victim.isAlive() || this.isFamily(victim)) return false;
        LivingEntity target = this.getTarget();
        if (victim == target) return true;
        if (this.rememberedThreatId != null && this.rememberedThreatId.equals(victim.getUUID())) return true;
        if (victim instanceof VelociraptorEntity raptor) return raptor.isAttachedTo(this);
        if (victim instanceof Player player) return !player.isCreative() && !player.isSpectator() && target == player;
        if (victim instanceof BrachiosaurusEntity) return target == victim;
        return victim instanceof TyrannosaurusEntity rival && !rival.isBaby() && target == rival;
    }

    /**
     * Replaces the victim's velocity outright with a push away from this animal, using forward
     * when the two overlap.
     */
    private void knockAway(LivingEntity target, double horizontal, double vertical) {
        Vec3 direction = target.position().subtract(this.position());
        if (direction.lengthSqr() < 0.01D) direction = this.getBodyForwardVector();
        Vec3 normal = direction.normalize();
        target.setDeltaMovement(normal.x * horizontal, vertical, normal.z * horizontal);
        target.hurtMarked = true;
    }

    private boolean isLargeDinosaur(LivingEntity entity) {
        return (entity instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby())
                || (entity instanceof TyrannosaurusEntity tyrannosaurus && !tyrannosaurus.isBaby());
    }

    /**
     * Adult large dinosaurs are never grabbable. Anything else must be at most 2.4 wide and 3.6
     * tall.
     */
    private boolean isGrabbable(LivingEntity victim) {
        if ((victim instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby())
                || (victim instanceof TyrannosaurusEntity rival && !rival.isBaby())) return false;
        return victim.getBbWidth() <= 2.4F && victim.getBbHeight() <= 3.6F;
    }

    /**
     * Raptors within 14 blocks horizontally and 9 vertically that are attached to this animal or
     * targeting it.
     */
    private List<VelociraptorEntity> nearbyHarassingRaptors(ServerLevel server) {
        return server.getEntitiesOfClass(VelociraptorEntity.class, this.getBoundingBox().inflate(14.0D, 9.0D, 14.0D),
                entity -> entity.isAlive() && (entity.isAttachedTo(this) || entity.getTarget() == this));
    }

    private int countAttachedRaptors() {
        return this.level().getEntitiesOfClass(VelociraptorEntity.class, this.getBoundingBox().inflate(12.0D, 9.0D, 12.0D),
                entity -> entity.isAlive() && entity.isAttachedTo(this)).size();
    }

    // Approach, feeding and guarding around the claimed carcass.
    private void tickCarcassBehavior(ServerLevel server) {
        // Carcass data is refreshed from the shared store before anything else. A lost,
        // inaccessible or empty carcass is dropped without releasing the claim.
        if (!synchroniseSharedCarcass(server)) {
            clearCarcass(server, false);
            this.enterState(TyrannosaurusBehaviorState.IDLE, 60);
            return;
        }
        // Refreshes the family claim every 40 behaviour ticks.
        if (this.behaviorTicks % 40 == 0) EcosystemCoordinator.touchTyrannosaurusFamilyClaim(server, this.guardedCarcassId, this);
        TyrannosaurusBehaviorState state = this.getBehaviorState();
        // While approaching or feeding, the area within 17 blocks of the kill is checked every 10
        // ticks.
        if ((state == TyrannosaurusBehaviorState.APPROACH_KILL || state == TyrannosaurusBehaviorState.FEED) && this.tickCount % 10 == 0) {
            LivingEntity threat = this.nearestThreatTo(server, this.guardedKillPosition, 17.0D);
            if (threat != null) {
                this.setTarget(threat);
                // A threat near the kill interrupts feeding: roar at a distance,
                // otherwise engage it directly.
                this.rememberedThreatId = threat.getUUID();
                this.lastKnownTargetPosition = threat.position();
                this.threatMemoryTicks = 600;
                this.feedingAlignmentTicks = 0;
                this.feedingPositionMissTicks = 0;
                this.lastTargetAssessment = "carcass-threat-interrupt";
                if (this.distanceTo(threat) > 11.0D && this.roarCooldown <= 0) {
                    this.beginAttack(TyrannosaurusBehaviorState.ROAR, 84);
                } else {
                    // IDLE with a 1-tick duration leaves the carcass states, so the next ticks
                    // hunt the intruder, and the stored carcass is resumed later.
                    this.enterState(TyrannosaurusBehaviorState.IDLE, 1, "carcass-threat-interrupt");
                    this.tickHunt(server, threat);
                }
                return;
            }
        }
        if (state == TyrannosaurusBehaviorState.APPROACH_KILL) {
            // The feeding point is recomputed at first, every 120 ticks, and whenever the path has
            // ended without the mouth in place.
            if (this.carcassApproachPosition == null || this.behaviorTicks % 120 == 0 || (this.getNavigation().isDone() && !this.isMouthNearCarcass())) {
                this.carcassApproachPosition = this.feedingApproachPosition();
            }
            this.navigateTo(this.carcassApproachPosition, this.isLegInjured() ? 0.56D : 0.7D, 1.15D);
            this.facePoint(this.guardedKillPosition.add(0.0D, this.isBaby() ? 0.35D : 0.65D, 0.0D), 0.12F);
            if (this.isMouthNearCarcass()) {
                this.stopNavigationIntent();
                this.settleHorizontalMotion(0.18D);
                this.feedingAlignmentTicks += 1;
                // A six-tick dwell stops an otherwise valid position from
                // flickering at the edge of the mouth region.
                if (this.feedingAlignmentTicks >= FEEDING_ALIGNMENT_TICKS) {
                    this.feedingTicks = 0;
                    this.feedingPositionMissTicks = 0;
                    this.enterState(TyrannosaurusBehaviorState.FEED, Integer.MAX_VALUE, "feeding-pose-stable");
                }
            } else {
                this.feedingAlignmentTicks = 0;
            }
            // An approach that lasts longer than 700 ticks gives up the kill and heads home.
            if (this.behaviorTicks > 700) {
                this.clearCarcass(server, true);
                this.enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE, "carcass-approach-timeout");
            }
            return;
        }
        this.stopNavigationIntent();
        if (this.getBehaviorState() == TyrannosaurusBehaviorState.FEED) {
            this.settleHorizontalMotion(0.0D);
            this.facePoint(this.guardedKillPosition.add(0.0D, this.isBaby() ? 0.3D : 0.55D, 0.0D), 0.08F);
            if (!this.isMouthNearCarcass()) {
                // Brief fidgets are tolerated; re-approach only after a real break.
                if (++this.feedingPositionMissTicks > FEEDING_POSITION_GRACE_TICKS) {
                    this.carcassApproachPosition = this.feedingApproachPosition();
                    this.feedingAlignmentTicks = 0;
                    this.enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "feeding-pose-lost");
                }
                return;
            }
            this.feedingPositionMissTicks = 0;
            ++this.feedingTicks;

            // Two bites per 64-tick feeding cycle.
            int bitePhase = this.feedingTicks % FEEDING_ANIMATION_CYCLE_TICKS;
            // Eats at phases 18 and 44 of each 64-tick cycle. A full 320-tick meal is 5 cycles, so
            // 10 bites of up to 6 units, at most 60 units and 46.8 hunger.
            if (bitePhase == 18 || bitePhase == 44) {
                int eaten = this.consumeCarcass(6);
                if (eaten > 0) {
                    this.setHunger(this.getHunger() - eaten * 0.78F);
                    this.heal(Math.max(1.0F, eaten * 0.14F));
                    this.playSound(SoundEvents.GENERIC_EAT.value(), 1.05F, bitePhase == 18 ? 0.54F : 0.6F);
                }
            }
            // Feeding ends when the carcass is empty, after 320 ticks, or at hunger 10 or less.
            if (this.carcassFoodRemaining <= 0 || this.feedingTicks >= 320 || this.getHunger() <= 10.0F) {
                // The guard persists for a fixed interval before the kill is released.
                this.carcassGuardTicks = CARCASS_GUARD_DURATION;
                this.enterState(TyrannosaurusBehaviorState.GUARD_KILL, this.carcassGuardTicks, "feeding-complete");
            }
        } else {
            // Counts the guard down. An intruder within 20 blocks draws a roar or a direct hunt.
            --this.carcassGuardTicks;
            LivingEntity threat = this.nearestThreatTo(server, this.guardedKillPosition, 20.0D);
            if (threat != null) {
                this.setTarget(threat);
                if (this.roarCooldown <= 0) this.beginAttack(TyrannosaurusBehaviorState.ROAR, 84);
                else this.tickHunt(server, threat);
                return;
            }
            // Return to feeding if hunger rises again while food remains.
            if (this.carcassFoodRemaining > 0 && this.getHunger() > 36.0F && this.carcassGuardTicks % 100 == 0) {
                this.carcassApproachPosition = this.feedingApproachPosition();
                this.feedingAlignmentTicks = 0;
                this.feedingPositionMissTicks = 0;
                this.enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "guard-return-to-feeding");
                return;
            }
            if (this.carcassGuardTicks <= 0) {
                this.clearCarcass(server, true);
                this.enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE);
            }
        }
    }

    /**
     * Returns false when there is no carcass, when the shared entry is missing or inaccessible, or
     * when it has no food left. Otherwise it copies position and food into the local fields,
     * rounding up.
     */
    private boolean synchroniseSharedCarcass(ServerLevel server) {
        if (this.guardedCarcassId == null) {
            if (this.guardedKillPosition == null || this.carcassFoodRemaining <= 0) return false;
            // Migrate an individually remembered kill into the shared ecosystem data.
            // The name-based identifier keeps a repeated migration on the same id.
            UUID legacyId = UUID.nameUUIDFromBytes(("extinction_echoes:legacy_tyrannosaurus_carcass:" + this.getUUID()).getBytes(StandardCharsets.UTF_8));
            long expiry = server.getGameTime() + Math.max(1_200L, (long) this.carcassGuardTicks + 3_600L);
            this.guardedCarcassId = EcosystemCoordinator.migrateLegacyCarcass(server, legacyId, this.guardedKillPosition, this.carcassFoodRemaining, EcosystemSavedData.OWNER_TYRANNOSAURUS, this.getUUID(), expiry);
        }
        // From here on the shared snapshot is the only source of position and food.
        EcosystemSavedData.CarcassSnapshot snapshot = EcosystemCoordinator.snapshot(server, this.guardedCarcassId);
        if (snapshot == null || !EcosystemCoordinator.canAccessForTyrannosaurus(server, this, snapshot)) return false;
        this.guardedKillPosition = snapshot.position();
        this.carcassFoodRemaining = Math.max(0, Mth.ceil(snapshot.remainingFood()));
        this.carcassMaxFood = Math.max(this.carcassFoodRemaining, Mth.ceil(snapshot.maximumFood()));
        return this.carcassFoodRemaining > 0;
    }

    /**
     * Takes over a shared carcass and starts the approach. Food is kept at 1 or more so the repair
     * check does not drop it before the next sync.
     */
    private void adoptSharedCarcass(EcosystemSavedData.CarcassSnapshot snapshot) {
        this.guardedCarcassId = snapshot.id();
        this.guardedKillPosition = snapshot.position();
        this.carcassFoodRemaining = Math.max(1, Mth.ceil(snapshot.remainingFood()));
        this.carcassMaxFood = Math.max(this.carcassFoodRemaining, Mth.ceil(snapshot.maximumFood()));
        this.carcassApproachPosition = this.feedingApproachPosition();
        this.feedingTicks = 0;
        this.feedingAlignmentTicks = 0;
        this.feedingPositionMissTicks = 0;
        this.enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "shared-carcass-adopted");
    }

    /**
     * Forgets every carcass field. The shared claim is released only when asked.
     */
    private void clearCarcass(ServerLevel level, boolean releaseClaim) {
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

    /**
     * Stands at the feeding standoff on the line from the kill toward the current position, or
     * straight back from the current facing when on top of the kill.
     */
    private Vec3 feedingApproachPosition() {
        if (this.guardedKillPosition == null) {
            return this.position();
        }
        Vec3 outward = this.position().subtract(this.guardedKillPosition);
        Vec3 horizontal = new Vec3(outward.x, 0.0, outward.z);
        if (horizontal.lengthSqr() < 1.0E-2) {
            horizontal = this.getBodyForwardVector().scale(-1.0);
        }

        double distance = this.isBaby() ? INFANT_FEEDING_STANDOFF : ADULT_FEEDING_STANDOFF;
        return this.chooseOpenGround(this.guardedKillPosition.add(horizontal.normalize().scale(distance)), this.isBaby() ? 1.25 : 1.75);
    }

    /**
     * Feeding is allowed when the jaw is within 3.15 blocks horizontally of the carcass (1.45 for
     * infants), or when the body is within the standoff tolerance and faces the kill with a dot
     * product of at least 0.68.
     */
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
        if (centerDistance < 1.0E-3) {
            return false;
        }

        double preferredDistance = this.isBaby() ? INFANT_FEEDING_STANDOFF : ADULT_FEEDING_STANDOFF;
        double distanceTolerance = this.isBaby() ? 1.35 : 3.0;
        double facingAlignment = this.getBodyForwardVector().dot(horizontalCenterOffset.scale(1.0 / centerDistance));
        return Math.abs(centerDistance - preferredDistance) <= distanceTolerance && facingAlignment >= 0.68;
    }

    /**
     * With a shared id the coordinator decides the amount and the local copy is refreshed.
     * Otherwise the local food count is reduced. Returns 0 for a non-positive request or an empty
     * carcass.
     */
    private int consumeCarcass(int requested) {
        if (requested <= 0 || this.carcassFoodRemaining <= 0) {
            return 0;
        }

        if (this.guardedCarcassId != null && this.level() instanceof ServerLevel serverLevel) {
            float consumed = EcosystemCoordinator.consumeForTyrannosaurus(serverLevel, this.guardedCarcassId, this, requested);
            this.synchroniseSharedCarcass(serverLevel);
            return Mth.floor(consumed);
        } else {
            int eaten = Math.min(requested, this.carcassFoodRemaining);
            this.carcassFoodRemaining -= eaten;
            return eaten;
        }
    }

    /**
     * Public entry for kills made elsewhere. It runs the same kill handling as this class's own
     * strikes.
     */
    public void recordPredatorKill(ServerLevel level, LivingEntity victim) {
        this.onKill(level, victim);
    }

    /**
     * The target died without a kill credited here. The animal feeds only if the shared store
     * already holds a carcass for the victim that it may use.
     */
    private void handleObservedTargetDeath(ServerLevel level, LivingEntity victim) {
        super.setTarget(null);
        this.resetHuntCommitment();
        this.stopNavigationIntent();
        EcosystemSavedData.CarcassSnapshot observed = EcosystemCoordinator.snapshot(level, victim.getUUID());
        if (observed != null && EcosystemCoordinator.canAccessForTyrannosaurus(level, this, observed)) {
            this.adoptSharedCarcass(observed);
        } else {
            this.enterState(TyrannosaurusBehaviorState.IDLE, 32, "target-died-without-owned-carcass");
            this.lastAttackDecision = "death-observed-without-rex-attribution";
        }
    }

    /**
     * A repeat report for the same victim within 40 ticks, once a carcass is held, is ignored.
     * Otherwise the kill is registered, any grab ends, and the approach to feed begins. When no
     * shared snapshot exists a local carcass is used, with food from nutrition().
     */
    private void onKill(ServerLevel level, LivingEntity victim) {
        UUID victimId = victim.getUUID();
        long gameTime = level.getGameTime();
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
            this.carcassMaxFood = Math.max(1, Mth.floor(this.nutrition(victim)));
            this.carcassFoodRemaining = this.carcassMaxFood;
        }

        this.activeAiPriority = DinosaurAiPriority.FEEDING;
        this.feedingAlignmentTicks = 0;
        this.feedingPositionMissTicks = 0;
        this.enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "kill-secured-feed-approach");
        this.playSound(SoundEvents.RAVAGER_CELEBRATE, 1.2F, 0.62F);
    }

    /**
     * Food units in a local carcass, by kind of victim.
     */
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

    /**
     * Looks within 96 blocks horizontally and 32 vertically of the nest for an egg belonging to
     * this parent, or an unparented egg within 6 blocks of the nest.
     */
    @Nullable
    private TyrannosaurusEggEntity nearestOwnedEgg(ServerLevel level) {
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

    /**
     * Babies linked to this animal or its mate through either parent id, or unparented babies
     * whose nest is within 18 blocks or whose territory centre is within 36. The nearest one is
     * returned.
     */
    @Nullable
    private TyrannosaurusEntity nearestDependentInfant(ServerLevel level) {
        AABB area = new AABB(this.nestPosition).inflate(96.0, 32.0, 96.0);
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

    /**
     * Searches a box with half the range vertically for survival players, raptors and adult
     * tyrannosaurs that are not family. The one nearest the given centre wins, not the one nearest
     * this animal.
     */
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
     * Public check of a UUID against self, mate, parent and co-parent.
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

    /**
     * Mate status counts if either side records it.
     */
    public boolean isNaturalMate(TyrannosaurusEntity other) {
        return other != null && (other.getUUID().equals(this.mateId) || this.getUUID().equals(other.mateId));
    }

    /**
     * Pairs two adults both ways and clears any targeting or remembered threat between them.
     */
    public void establishNaturalMate(TyrannosaurusEntity other) {
        if (other == null || other == this || this.isBaby() || other.isBaby()) {
            return;
        }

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
     * Counts as family: self, a mate either way, a parent either way, or a sibling through any
     * shared parent id. Other entity types never count.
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

    /**
     * Non-family adults within 98.6 blocks of this animal's territory centre.
     */
    private boolean isTerritoryRival(TyrannosaurusEntity other) {
        if (this.isFamily(other)) {
            return false;
        }

        double sharedTerritoryRadius = 98.6;
        return other.position().distanceToSqr(Vec3.atCenterOf(this.territoryCenter)) < sharedTerritoryRadius * sharedTerritoryRadius;
    }

    /**
     * Requires love mode and no cooldown. The 3,600-tick cooldown starts even when no spot is
     * suitable.
     */
    private void attemptNesting(ServerLevel level) {
        if (this.nestingCooldown > 0 || this.isBaby() || !this.isInLove()) {
            return;
        }

        this.nestingCooldown = 3_600;
        BlockPos chosen = this.findShelteredNest(level);
        if (this.isNestSuitable(chosen)) {
            this.nestPosition = chosen;
        }
    }

    /**
     * A spot must be set, within 70 blocks of this animal, flat, on a solid block, and have two
     * replaceable blocks above it.
     */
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

        return this.level().getBlockState(candidate.below()).isSolidRender()
            && this.level().getBlockState(candidate).canBeReplaced()
            && this.level().getBlockState(candidate.above()).canBeReplaced();
    }

    /**
     * Takes 24 random samples 10 to 38 blocks from the territory centre. Score starts at 6, gains
     * 3 under cover, and loses 0.002 per squared block of distance. Without a suitable sample it
     * returns this animal's own position, which callers check again.
     */
    private BlockPos findShelteredNest(ServerLevel level) {
        RandomSource random = this.getRandom();
        BlockPos bestPosition = this.blockPosition();
        double bestScore = Double.NEGATIVE_INFINITY;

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
     * All four points 2 blocks away must have a surface height within 1 of the given y.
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

    /**
     * Uses the requested ground if it is open. Otherwise it tries 14 random points 2.5 to 2.5 +
     * radius blocks away, and falls back to the requested ground.
     */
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

        return requestedGround;
    }

    /**
     * Adults need a 5 × 5 area, infants 3 × 3, with surface heights within 2 of the centre and 5
     * (infants 3) replaceable blocks above the centre height in every column.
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

    /**
     * Snaps the y to the surface heightmap. On a client the point is returned unchanged.
     */
    private Vec3 groundPoint(Vec3 near) {
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return near;
        }

        int x = Mth.floor(near.x);
        int z = Mth.floor(near.z);
        int y = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new Vec3(near.x, y, near.z);
    }

    /**
     * Speeds below 0.02 per tick (0.0004 squared) are snapped to 0 so the body does not drift.
     */
    private void settleHorizontalMotion(double retention) {
        Vec3 motion = this.getDeltaMovement();
        double clampedRetention = Mth.clamp(retention, 0.0, 1.0);
        double x = motion.x * clampedRetention;
        double z = motion.z * clampedRetention;
        if (x * x + z * z < 0.0004) {
            x = 0.0;
            z = 0.0;
        }

        this.setDeltaMovement(x, motion.y, z);
    }

    /**
     * Arrival within max(1, distance) stops navigation. A destination that moves more than 3
     * blocks resets the watchdog. A new path is requested at most every 12 ticks while one is
     * running, or 4 after a failure. Each failure adds 8 to the failure count, capped at 280.
     */
    private void navigateTo(Vec3 requestedTarget, double speed, double arrivalDistance) {
        Vec3 target = this.groundPoint(requestedTarget);
        double safeArrivalDistance = Math.max(1.0, arrivalDistance);
        if (this.position().distanceToSqr(target) <= safeArrivalDistance * safeArrivalDistance) {
            this.stopNavigationIntent();
            return;
        }

        boolean targetChanged = this.navigationIntent == null || this.navigationIntent.distanceToSqr(target) > 3.0 * 3.0;
        if (targetChanged) {
            this.navigationIntent = target;
            this.navigationRepathCooldown = 0;
            this.navigationProgressCooldown = 0;
            this.navigationNoProgressTicks = 0;
            this.navigationFailureTicks = 0;
            this.lastNavigationDistanceSqr = Double.MAX_VALUE;
        }

        if (this.navigationRepathCooldown > 0 && !this.getNavigation().isDone()) {
            return;
        }

        boolean started = this.getNavigation().moveTo(target.x, target.y, target.z, speed);
        this.navigationRepathCooldown = started ? NAVIGATION_REPATH_INTERVAL : 4;
        if (!started) {
            this.navigationFailureTicks = Math.min(280, this.navigationFailureTicks + 8);
        }
    }

    /**
     * Targets the entity's current position, snapped to the ground.
     */
    private void navigateTo(LivingEntity target, double speed, double arrivalDistance) {
        this.navigateTo(target.position(), speed, arrivalDistance);
    }

    /**
     * Stops the path and clears the watchdog state along with the destination.
     */
    private void stopNavigationIntent() {
        this.getNavigation().stop();
        this.navigationIntent = null;
        this.navigationNoProgressTicks = 0;
        this.navigationFailureTicks = 0;
        this.lastNavigationDistanceSqr = Double.MAX_VALUE;
    }

    /**
     * Every 10 ticks it compares the distance with the last sample. Progress removes 10 from the
     * stall count and 5 from the failure count, and a stall adds 10, so five stalled samples (50
     * ticks) reach the stuck threshold. Within 2.5 blocks, or in a state that locks movement,
     * navigation stops.
     */
    private void tickNavigationWatchdog() {
        if (this.navigationIntent == null) {
            return;
        }

        if (this.getBehaviorState().locksMovement()) {
            this.stopNavigationIntent();
            return;
        }

        if (this.navigationProgressCooldown > 0) {
            return;
        }

        this.navigationProgressCooldown = NAVIGATION_PROGRESS_INTERVAL;
        double distanceSqr = this.position().distanceToSqr(this.navigationIntent);
        if (distanceSqr <= 2.5 * 2.5) {
            this.stopNavigationIntent();
            return;
        }

        boolean moved = this.lastNavigationDistanceSqr == Double.MAX_VALUE || distanceSqr + NAVIGATION_PROGRESS_EPSILON_SQR < this.lastNavigationDistanceSqr;
        if (moved) {
            this.navigationNoProgressTicks = Math.max(0, this.navigationNoProgressTicks - 10);
            this.navigationFailureTicks = Math.max(0, this.navigationFailureTicks - 5);
        } else {
            this.navigationNoProgressTicks = Math.min(280, this.navigationNoProgressTicks + 10);
            if (this.getNavigation().isDone()) {
                this.navigationFailureTicks = Math.min(280, this.navigationFailureTicks + 10);
            }
        }

        this.lastNavigationDistanceSqr = distanceSqr;
        if (this.navigationNoProgressTicks >= NAVIGATION_STUCK_THRESHOLD) {
            // Force a repath once progress has stalled.
            this.navigationRepathCooldown = 0;
        }
    }

    /**
     * Once stuck, it heads for a detour 7 blocks short of the target on the near side, offset
     * sideways by 5 + min(5, 1.5·attempts) blocks: 6.5 on the first attempt, 10 from the fourth.
     * The side alternates on each attempt. Returns false when not stuck.
     */
    private boolean recoverStuckHunt(LivingEntity target, double baseSpeed) {
        if (this.navigationNoProgressTicks < NAVIGATION_STUCK_THRESHOLD && this.navigationFailureTicks < NAVIGATION_STUCK_THRESHOLD) {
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
        double direction = (this.getUUID().hashCode() + this.navigationRecoveryAttempts & 1) == 0 ? 1.0 : -1.0;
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
        this.navigateTo(recovery, Math.max(0.68, baseSpeed * 0.86), 3.5);
        return true;
    }

    /**
     * Unsigned angle from 0 to 180 between forward and the horizontal direction to the target. An
     * overlapping target gives 0.
     */
    private double targetAngleDegrees(LivingEntity target) {
        Vec3 offset = target.position().subtract(this.position());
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

    private double horizontalDistanceTo(LivingEntity target) {
        double dx = getX() - target.getX();
        double dz = getZ() - target.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Direction the target is facing, not the direction toward it.
     */
    private Vec3 horizontalForward(LivingEntity target) {
        Vec3 look = Vec3.directionFromRotation(0F, target.getYRot());
        Vec3 flat = new Vec3(look.x, 0D, look.z);
        return flat.lengthSqr() < 0.001D ? new Vec3(0D, 0D, 1D) : flat.normalize();
    }

    /**
     * Turns at most strength × 90 degrees per tick, clamped to 3..18°. A strength of 0.07 gives
     * 6.3°. Body, head and yaw all follow.
     */
    private void facePoint(Vec3 point, float strength) {
        Vec3 delta = point.subtract(getEyePosition());
        float targetYaw = (float) (Mth.atan2(delta.z, delta.x) * 57.29577951308232D) - 90F;
        float maxTurn = Mth.clamp(strength * 90F, 3F, 18F);
        float updatedYaw = getYRot() + Mth.clamp(Mth.wrapDegrees(targetYaw - getYRot()), -maxTurn, maxTurn);
        setYRot(updatedYaw);
        yBodyRot = updatedYaw;
        yHeadRot = updatedYaw;
        getLookControl().setLookAt(point.x, point.y, point.z, 70F, 45F);
    }

    /**
     * Turns the body toward the target's eyes and keeps the look controller on the entity as it
     * moves.
     */
    private void faceTarget(LivingEntity target, float strength) {
        facePoint(target.getEyePosition(), strength);
        getLookControl().setLookAt(target, 70F, 45F);
    }

    private void enterState(TyrannosaurusBehaviorState state, int duration) {
        enterState(state, duration, "logic");
    }

    /**
     * Every state change goes through here. The duration is at least 1. Repeating an active state
     * only extends a finite duration. A real change records the reason, bumps the animation
     * sequence, restarts the counters, resets the feeding counters, clears the locked target
     * outside attacks and roars, and stops navigation in movement-locking states.
     */
    private void enterState(TyrannosaurusBehaviorState state, int duration, String reason) {
        int nextDuration = Math.max(1, duration);
        TyrannosaurusBehaviorState current = getBehaviorState();
        // Touching an active state every tick must not recreate its animation instance.
        if (current == state && behaviorTicks < behaviorDuration) {
            if (behaviorDuration != Integer.MAX_VALUE && nextDuration != Integer.MAX_VALUE) {
                behaviorDuration = Math.max(behaviorDuration, nextDuration);
            }
            return;
        }
        // A grab is the one state that owns another entity. Every exit must
        // release the attachment before the state changes.
        if (current == TyrannosaurusBehaviorState.GRAB_PREY
                && state != TyrannosaurusBehaviorState.GRAB_PREY
                && entityData.get(ATTACHED_TARGET_ID) >= 0) {
            releaseGrabbedTarget(false);
        }
        previousBehaviorState = current;
        lastTransitionReason = reason == null || reason.isBlank()
                ? current + "->" + state
                : reason;
        entityData.set(BEHAVIOR_STATE, state.id());
        advanceAnimationSequence();
        behaviorTicks = 0;
        behaviorDuration = nextDuration;
        attackApplied = false;
        telegraphPlayed = false;
        if (state == TyrannosaurusBehaviorState.FEED) {
            feedingTicks = 0;
            feedingAlignmentTicks = 0;
            feedingPositionMissTicks = 0;
            settleHorizontalMotion(0D);
        } else if (state == TyrannosaurusBehaviorState.APPROACH_KILL) {
            feedingAlignmentTicks = 0;
            feedingPositionMissTicks = 0;
        } else if (current == TyrannosaurusBehaviorState.FEED
                || current == TyrannosaurusBehaviorState.APPROACH_KILL) {
            feedingAlignmentTicks = 0;
            feedingPositionMissTicks = 0;
        }
        if (!state.isAttack()
                && state != TyrannosaurusBehaviorState.ROAR
                && state != TyrannosaurusBehaviorState.THREAT_DISPLAY) {
            lockedAttackTargetId = -1;
        }
        if (state.locksMovement()) {
            stopNavigationIntent();
        }
    }

    /**
     * Draws every zone box with a particle for its body region, plus the six latch anchors.
     */
    private void spawnBodyZoneDebug(ServerLevel level) {
        for (TyrannosaurusBodyZone zone : TyrannosaurusBodyZone.values()) {
            SimpleParticleType particle = switch (zone) {
                case HEAD, UPPER_JAW, LOWER_JAW -> ParticleTypes.END_ROD;
                case NECK, CHEST, TORSO -> ParticleTypes.HAPPY_VILLAGER;
                case LEFT_THIGH, RIGHT_THIGH, LEFT_FOOT, RIGHT_FOOT -> ParticleTypes.CRIT;
                case TAIL_BASE, TAIL_MID, TAIL_TIP -> ParticleTypes.ENCHANT;
                case PREY_SOCKET -> ParticleTypes.FLAME;
            };
            drawDebugBox(level, getBodyZoneBounds(zone), particle);
        }
        for (int index = 0; index < 6; index++) {
            Vec3 point = getRaptorLatchAnchor(index);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, point.x, point.y, point.z, 2, 0.04D, 0.04D, 0.04D, 0D);
        }
    }

    /**
     * Visits the 27 points of a 3 × 3 × 3 grid and keeps those with at least two extreme
     * coordinates. That draws the 8 corners and 12 edge midpoints.
     */
    private void drawDebugBox(ServerLevel level, AABB box, ParticleOptions particle) {
        double[] xs = {box.minX, (box.minX + box.maxX) * 0.5D, box.maxX};
        double[] ys = {box.minY, (box.minY + box.maxY) * 0.5D, box.maxY};
        double[] zs = {box.minZ, (box.minZ + box.maxZ) * 0.5D, box.maxZ};
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    int edgeCount = (x == xs[1] ? 0 : 1) + (y == ys[1] ? 0 : 1) + (z == zs[1] ? 0 : 1);
                    if (edgeCount < 2) {
                        continue;
                    }
                    level.sendParticles(particle, x, y, z, 1, 0D, 0D, 0D, 0D);
                }
            }
        }
    }

    /**
     * Adults only. Projectiles inside the large render box are tested against the body zones. The
     * first zone hit sets a damage multiplier. Damage is clamp(2 + speed × 4.2, 2, 10) times that
     * multiplier, so an arrow at speed 3 to the head deals 10 × 1.28 = 12.8. The shooter is
     * remembered and targeted.
     */
    private void tickVirtualZoneProjectileHits(ServerLevel level) {
        if (isBaby()) {
            return;
        }
        AABB scan = getBoundingBoxForRenderAtEyePosition().inflate(0.8D);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, scan, Entity::isAlive)) {
            // Projectiles fired by this animal or by family are ignored.
            Entity owner = projectile.getOwner();
            if (owner == this || owner instanceof TyrannosaurusEntity dinosaur && isFamily(dinosaur)) {
                continue;
            }
            TyrannosaurusBodyZone hitZone = null;
            Vec3 motion = projectile.getDeltaMovement();
            // Fast projectiles can pass a thin jaw between two ticks, so a
            // box swept along the projectile's motion is tested instead.
            AABB sweptProjectile = projectile.getBoundingBox()
                    .expandTowards(motion.scale(-2.5D))
                    .expandTowards(motion)
                    .inflate(0.18D);
            // If the projectile has already overlapped the vanilla hitbox,
            // normal vanilla combat handles the impact. This prevents double
            // damage while still catching high-speed passes through thin jaws.
            if (getBoundingBox().inflate(0.12D).intersects(sweptProjectile)) {
                continue;
            }
            for (TyrannosaurusBodyZone zone : TyrannosaurusBodyZone.values()) {
                if (zone == TyrannosaurusBodyZone.PREY_SOCKET) {
                    continue;
                }
                if (getBodyZoneBounds(zone).intersects(sweptProjectile)) {
                    hitZone = zone;
                    break;
                }
            }
            if (hitZone == null) {
                continue;
            }
            float multiplier = switch (hitZone) {
                case HEAD -> 1.28F;
                case UPPER_JAW, LOWER_JAW -> 1.18F;
                case NECK -> 1.05F;
                case CHEST, TORSO -> 0.92F;
                case LEFT_THIGH, RIGHT_THIGH -> 0.86F;
                case LEFT_FOOT, RIGHT_FOOT -> 0.72F;
                case TAIL_BASE -> 0.75F;
                case TAIL_MID, TAIL_TIP -> 0.58F;
                case PREY_SOCKET -> 1F;
            };
            float amount = (float) Mth.clamp(2D + projectile.getDeltaMovement().length() * 4.2D, 2D, 10D) * multiplier;
            LivingEntity attacker = owner instanceof LivingEntity living ? living : null;
            DamageSource source = attacker == null
                    ? damageSources().generic()
                    : damageSources().mobProjectile(projectile, attacker);
            if (!hurtServer((ServerLevel) level(), source, amount)) {
                continue;
            }
            projectileMemoryTicks = Math.max(projectileMemoryTicks, 700);
            // A real vanilla death has already started the death sequence.
            // Delete the projectile immediately, but do not replace the
            // DYING state with threat bookkeeping.
            if (isInDeathSequence()) {
                projectile.discard();
                return;
            }
            if (attacker != null) {
                rememberedThreatId = attacker.getUUID();
                lastKnownTargetPosition = attacker.position();
                threatMemoryTicks = 600;
                if (canAttack(attacker)) {
                    setTarget(attacker);
                }
            }
            // Consume only projectiles that actually dealt damage.
            projectile.discard();
        }
    }

    /**
     * Rewrites attributes only when the baby or adult tier changes. Growing up keeps the health
     * fraction, so 24/48 becomes 125/250. Without a tier change, health is clamped to the new
     * maximum, or refilled if it is 0 while alive.
     */
    private void ensureAgeAttributes() {
        boolean baby = isBaby();
        float scale = baby ? 0.48F : 1F;
        if (ageAttributesInitialized && appliedBabyAttributes == baby
                && Math.abs(lastAppliedAgeScale - scale) < 0.001F) {
            return;
        }
        boolean ageChanged = ageAttributesInitialized && appliedBabyAttributes != baby;
        float healthRatio = getHealth() / Math.max(1F, getMaxHealth());
        appliedBabyAttributes = baby;
        lastAppliedAgeScale = scale;
        ageAttributesInitialized = true;
        setBaseAttribute(Attributes.MAX_HEALTH, baby ? 48D : 250D);
        setBaseAttribute(Attributes.ATTACK_DAMAGE, baby ? 5D : 32D);
        setBaseAttribute(Attributes.MOVEMENT_SPEED, baby ? INFANT_BASE_MOVEMENT_SPEED : ADULT_BASE_MOVEMENT_SPEED);
        setBaseAttribute(Attributes.ARMOR, baby ? 3D : 12D);
        setBaseAttribute(Attributes.KNOCKBACK_RESISTANCE, baby ? 0.35D : 0.90D);
        if (ageChanged) {
            setHealth(Mth.clamp(getMaxHealth() * healthRatio, 1F, getMaxHealth()));
        } else if (getHealth() > getMaxHealth() || getHealth() <= 0F && isAlive()) {
            setHealth(getMaxHealth());
        }
        refreshDimensions();
    }

    /**
     * Silently skips attributes this entity does not have.
     */
    private void setBaseAttribute(Holder<Attribute> attributeHolder, double baseValue) {
        AttributeInstance attribute = getAttribute(attributeHolder);
        if (attribute != null) {
            attribute.setBaseValue(baseValue);
        }
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        if (target == null || isValidPrey(target)) {
            super.setTarget(target);
        }
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return isValidPrey(target) && super.canAttack(target);
    }

    /**
     * Does nothing and reports no hit. Damage from this class comes only from the zone-based
     * attack resolvers.
     */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (source.getEntity() instanceof TyrannosaurusEntity attacker && isFamily(attacker)) {
            return false;
        }
        boolean damaged = super.hurtServer((ServerLevel) level(), source, amount);
        if (!damaged || level().isClientSide()) {
            return damaged;
        }
        if (!isAlive() || isDeadOrDying()) {
            return true;
        }
        LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
        if (attacker != null && !isFamily(attacker)) {
            rememberedThreatId = attacker.getUUID();
            lastKnownTargetPosition = attacker.position();
            threatMemoryTicks = 600;
            if (!isBaby() && canAttack(attacker)) {
                setTarget(attacker);
            }
        }
        if (source.getDirectEntity() instanceof Projectile) {
            projectileMemoryTicks = 700;
        }
        if (isOnFire()) {
            fireMemoryTicks = 900;
        }
        if (attacker instanceof Player player && player.getY() - getY() > 4D) {
            elevationMemoryTicks = 600;
        }
        if (attacker != null && attacker.isInWater()) {
            waterEscapeMemoryTicks = 500;
        }
        if (amount >= 12F && random.nextFloat() < 0.42F) {
            legInjuryTicks = 20 * 90;
            entityData.set(LEG_INJURED, true);
        }
        if (amount >= 7F && random.nextFloat() < 0.35F) {
            bleedingTicks = 20 * 75;
        }
        if (isBaby()) {
            enterState(TyrannosaurusBehaviorState.DISTRESS, 30, "infant-hurt");
        } else if (!isCommittedCombatAction()) {
            enterState(TyrannosaurusBehaviorState.HURT, 15, "hurt-interruptible-state");
        } else {
            // Committed combat actions keep their animation; the damage is
            // only recorded as the transition reason.
            lastTransitionReason = "damage-absorbed-during-" + getBehaviorState();
        }
        return true;
    }

    @Override
    public void die(DamageSource source) {
        releaseGrabbedTarget(false);
        enterState(TyrannosaurusBehaviorState.DYING, 90);
        if (!level().isClientSide() && ((ServerLevel) level()).getGameRules().get(GameRules.ENTITY_DROPS)) {
            spawnAtLocation((ServerLevel) level(), new ItemStack(
                    Items.BONE,
                    isBaby()
                            ? 2 + random.nextInt(3)
                            : 8 + random.nextInt(7)
            ));
            if (!isBaby()) {
                spawnAtLocation((ServerLevel) level(), new ItemStack(ModItems.TYRANNOSAURUS_TOOTH.get(), 1 + random.nextInt(2)));
            }
        }
        super.die(source);
    }

    @Override
    protected void tickDeath() {
        /*
         * Keep the death sequence under our control for 90 ticks, then set
         * the counter so that the vanilla death tick removes the entity.
         */
        if (deathTime < 89) {
            deathTime++;
        } else {
            enterState(TyrannosaurusBehaviorState.DEAD, Integer.MAX_VALUE);
            deathTime = 19;
            super.tickDeath();
        }
    }

    /**
     * Dimensions follow age. refreshDimensions is called wherever the age tier changes.
     */
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return isBaby()
                ? EntityDimensions.scalable(INFANT_WIDTH, INFANT_HEIGHT)
                : EntityDimensions.scalable(ADULT_WIDTH, ADULT_HEIGHT);
    }

    protected float getStandingEyeHeight(Pose pose, EntityDimensions dimensions) {
        return isBaby() ? 1.32F : ADULT_EYE_HEIGHT;
    }

    /**
     * Much larger than the collision box. The projectile scan also uses it as its search area.
     */
    public AABB getBoundingBoxForRenderAtEyePosition() {
        return getBoundingBox().inflate(
                isBaby() ? 4D : 19D,
                isBaby() ? 2.5D : 9D,
                isBaby() ? 4D : 19D
        );
    }

    @Override
    public boolean canMate(Animal mate) {
        if (!(mate instanceof TyrannosaurusEntity partner) || partner == this || isBaby() || partner.isBaby()
                || getTarget() != null || partner.getTarget() != null
                || getHealth() < getMaxHealth() * 0.70F
                || partner.getHealth() < partner.getMaxHealth() * 0.70F
                || getHunger() > 48F || partner.getHunger() > 48F
                || getStamina() < 58F || partner.getStamina() < 58F) {
            return false;
        }
        return super.canMate(mate);
    }

    /**
     * Raw meats count as food for feeding and breeding.
     */
    public boolean isFood(ItemStack stack) {
        return stack.is(Items.BEEF) || stack.is(Items.PORKCHOP) || stack.is(Items.MUTTON)
                || stack.is(Items.CHICKEN) || stack.is(Items.RABBIT);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isFood(stack)) {
            if (!level().isClientSide()) {
                heal(isBaby() ? 5F : 10F);
                setHunger(getHunger() - (isBaby() ? 18F : 10F));
                if (isBaby()) {
                    setAge(Math.min(0, getAge() + 3600));
                } else if (getAge() == 0 && !isInLove()) {
                    setInLove(player);
                }
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public @Nullable TyrannosaurusEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        TyrannosaurusEntity baby = ModEntities.TYRANNOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
        if (baby != null) {
            baby.initializeHatch(getUUID(), partner instanceof TyrannosaurusEntity parent ? parent.getUUID() : null, territoryCenter, nestPosition);
        }
        return baby;
    }

    /**
     * Breeding lays an egg instead of spawning a baby. Any failure along the way cancels it
     * through cancelFailedEggLaying.
     */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        // Never stack successive eggs: while a dependent infant or an owned
        // egg exists nearby, the laying is cancelled.
        if (nearestDependentInfant(level) != null || nearestOwnedEgg(level) != null) {
            cancelFailedEggLaying(partner);
            return;
        }
        TyrannosaurusEggEntity egg = ModEntities.TYRANNOSAURUS_EGG.get().create(level, EntitySpawnReason.COMMAND);
        if (egg == null) {
            cancelFailedEggLaying(partner);
            return;
        }
        BlockPos layingSite = findEggPlacement(level, isNestSuitable(nestPosition)
                ? nestPosition
                : findShelteredNest(level), egg);
        if (layingSite == null) {
            cancelFailedEggLaying(partner);
            return;
        }
        UUID partnerId = partner instanceof TyrannosaurusEntity parent
                ? parent.getUUID()
                : null;
        egg.initializeNaturalEgg(getUUID(), partnerId, territoryCenter, layingSite);
        egg.absSnapTo(
                layingSite.getX() + 0.5D,
                layingSite.getY(),
                layingSite.getZ() + 0.5D,
                getYRot(),
                0F
        );
        if (!level.addFreshEntity(egg)) {
            cancelFailedEggLaying(partner);
            return;
        }
        mateId = partnerId;
        nestPosition = layingSite;
        if (partner instanceof TyrannosaurusEntity pairedParent) {
            pairedParent.mateId = getUUID();
            pairedParent.nestPosition = layingSite;
        }
        // Both parents enter an inter-birth period after laying.
        final int interBirthTicks = 20 * 60 * 10;
        // A positive age of 12,000 ticks is set on both parents after a successful laying.
        setAge(interBirthTicks);
        partner.setAge(interBirthTicks);
        resetLove();
        partner.resetLove();
        level.broadcastEntityEvent(this, (byte) 18);
    }

    /**
     * Resets age and love on both animals.
     */
    private void cancelFailedEggLaying(Animal partner) {
        setAge(0);
        partner.setAge(0);
        resetLove();
        partner.resetLove();
    }

    // Searches rings of growing radius around the position for a suitable, collision-free egg spot.
    @Nullable
    private BlockPos findEggPlacement(ServerLevel level,
                                      BlockPos spawnPosition,
                                      TyrannosaurusEggEntity egg) {
        // Checks the centre first, then each square ring out to radius 5, at most 121 spots. Only
        // perimeter cells are tested in each ring. The egg is moved to each candidate to test for
        // collisions.
        for (int radius = 0; radius <= 5; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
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
        territoryCenter = blockPosition();
        nestPosition = blockPosition();
        setHunger(48.0F + random.nextFloat() * 24.0F);
        thirst = 40.0F + random.nextFloat() * 35.0F;
        setStamina(70.0F + random.nextFloat() * 30.0F);
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, EntitySpawnReason.NATURAL, spawnGroupData);
        ensureAgeAttributes();
        return result;
    }

    /**
     * Chooses the clip shown. Death comes first, then feeding, then actions and hurt, then
     * locomotion by real speed, and recent motion during IDLE shows as walking. Movement in the
     * last 5 ticks still counts as moving, which avoids flicker. The key includes the synced
     * sequence, so re-entering a one-shot state restarts its clip.
     */
    private PlayState animationController(AnimationTest<TyrannosaurusEntity> test) {
        TyrannosaurusBehaviorState behaviorState = getBehaviorState();
        TyrannosaurusBehaviorState displayState = behaviorState;
        double horizontalSpeed = getDeltaMovement().horizontalDistanceSqr();
        boolean actuallyMoving = horizontalSpeed > 0.0009;
        if (actuallyMoving) {
            lastAnimationMovementTick = tickCount;
        }
        boolean movementVisuallyActive = actuallyMoving || tickCount - lastAnimationMovementTick <= 5;
        boolean dying = isDeadOrDying()
                || behaviorState == TyrannosaurusBehaviorState.DYING
                || behaviorState == TyrannosaurusBehaviorState.DEAD;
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
        String key = (isBaby() ? "infant:" : "adult:") + displayState.id()
                + ":" + entityData.get(ANIMATION_SEQUENCE)
                + ":" + clip;
        if (!key.equals(activeAnimationKey)) {
            if (!loop) {
                test.controller().reset();
            }
            activeAnimationKey = key;
        }
        return test.setAndContinue(dying
                ? AnimationClipCache.json(clip)
                : loop ? AnimationClipCache.loop(clip) : AnimationClipCache.once(clip));
    }

    /**
     * Wraps from Integer.MAX_VALUE back to 0 so the counter never overflows.
     */
    private void advanceAnimationSequence() {
        int current = entityData.get(ANIMATION_SEQUENCE);
        entityData.set(ANIMATION_SEQUENCE, current == Integer.MAX_VALUE ? 0 : current + 1);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // One controller named behavior, with a 3-tick blend between clips.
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
        // An open-ended duration is not written. On load the state's default stands in for it.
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
        entityData.set(BEHAVIOR_STATE, savedState.id());
        behaviorTicks = Math.max(0, input.getIntOr("BehaviorTicks", 0));
        // Long-running states get an open-ended duration when none was saved. Every other state
        // gets 80 ticks.
        int defaultDuration = switch (savedState) {
            case ROAM, PATROL, SCENT_TRACK, STALK, CHASE, FEED, GUARD_KILL, RETURN_HOME,
                    FLEE_TO_PARENT, INJURED_RETREAT, APPROACH_KILL -> Integer.MAX_VALUE;
            default -> 80;
        };
        behaviorDuration = ValueIn.hasInt(input, "BehaviorDuration")
                ? Math.max(1, input.getIntOr("BehaviorDuration", 0))
                : defaultDuration;
        setHunger(ValueIn.hasFloat(input, "Hunger") ? input.getFloatOr("Hunger", 0f) : 24.0F);
        setStamina(ValueIn.hasFloat(input, "Stamina") ? input.getFloatOr("Stamina", 0f) : 100.0F);
        thirst = ValueIn.hasFloat(input, "Thirst")
                ? Mth.clamp(input.getFloatOr("Thirst", 0f), 0.0F, 100.0F)
                : 0.0F;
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
        // The synced flag is rebuilt from the saved timer.
        entityData.set(LEG_INJURED, legInjuryTicks > 0);
        attackCooldown = Math.max(0, input.getIntOr("AttackCooldown", 0));
        apexTerritoryScanCooldown = Math.max(0, input.getIntOr("ApexTerritoryScanCooldown", 0));
        apexAttackSequence = Math.max(0, input.getIntOr("ApexAttackSequence", 0));
        dominanceCooldown = Math.max(0, input.getIntOr("DominanceCooldown", 0));
        raptorCounterCooldown = Math.max(0, input.getIntOr("RaptorCounterCooldown", 0));
        retreatTicks = Math.max(0, input.getIntOr("RetreatTicks", 0));
        carcassFoodRemaining = Math.max(0, input.getIntOr("CarcassFood", 0));
        carcassMaxFood = Math.max(carcassFoodRemaining, input.getIntOr("CarcassMaxFood", 0));
        carcassGuardTicks = Math.max(0, input.getIntOr("CarcassGuard", 0));
        ecosystemScanCooldown = Math.max(0, input.getIntOr("EcosystemScanCooldown", 0));
        guardedCarcassId = input.read("GuardedCarcassId", UUIDUtil.CODEC).orElse(null);
        projectileMemoryTicks = Math.max(0, input.getIntOr("ProjectileMemory", 0));
        fireMemoryTicks = Math.max(0, input.getIntOr("FireMemory", 0));
        elevationMemoryTicks = Math.max(0, input.getIntOr("ElevationMemory", 0));
        waterEscapeMemoryTicks = Math.max(0, input.getIntOr("WaterMemory", 0));
        freshlyHatched = input.getBooleanOr("FreshlyHatched", false);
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
        carcassApproachPosition = null;
        entityData.set(ATTACHED_TARGET_ID, -1);
        lockedAttackTargetId = -1;
        attackConnected = false;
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
        lastNavigationDistanceSqr = Double.MAX_VALUE;
        ensureAgeAttributes();
    }

}
