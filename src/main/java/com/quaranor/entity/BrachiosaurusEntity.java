/*
 * Runs a Brachiosaurus mob, adult or infant, whose whole server-side behaviour is driven from
 * customServerAiStep rather than from vanilla goals. Each tick the step ages its hunger, thirst
 * and fatigue counters and syncs the entity with a shared BrachiosaurusHerdBrain keyed by herdId.
 * It then takes one of two branches: a threat response built from formation slots and three
 * body-zone attacks (front stomp, tail sweep, neck shove), or a ranked chain of peaceful needs
 * covering water, food, rest, calf guarding and migration. The chosen behaviour is written as a
 * synced state id plus a sequence counter, which the GeckoLib animation controller reads on the
 * client. Body zones are offsets in the entity's local frame, shared by projectile hit detection,
 * the attacks and the debug particles.
 */
package com.quaranor.entity;

import com.quaranor.animation.AnimationClipCache;
import com.quaranor.enclosure.util.ValueIn;
import com.quaranor.registry.ModEntities;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** GeckoLib Brachiosaurus adult/infant with role-based herd coordination and zone combat. */
public final class BrachiosaurusEntity extends Animal implements GeoEntity {
    /**
     * Width and height feed getDefaultDimensions, and ADULT_EYE_HEIGHT feeds getStandingEyeHeight.
     * The infant values are used whenever isBaby() is true, so a hatchling must call
     * refreshDimensions after setBaby for them to take effect.
     */
    public static final float ADULT_WIDTH = 8.5f, ADULT_HEIGHT = 13.1f, ADULT_VISUAL_HEIGHT = 21.8f, ADULT_EYE_HEIGHT = 19.8f, INFANT_WIDTH = 2.7f, INFANT_HEIGHT = 4.6f;
    /**
     * Synced behaviour state id. The server writes it only through enterState and
     * readAdditionalSaveData, and the client reads it through getBehaviorState to choose animation
     * clips.
     */
    private static final EntityDataAccessor<Integer> BEHAVIOR_STATE = SynchedEntityData.defineId(BrachiosaurusEntity.class, EntityDataSerializers.INT);
    /**
     * Bumped by advanceAnimationSequence on every enterState. The animation controller folds it
     * into its key, so re-entering the same state restarts a one-shot clip.
     */
    private static final EntityDataAccessor<Integer> ANIMATION_SEQUENCE = SynchedEntityData.defineId(BrachiosaurusEntity.class, EntityDataSerializers.INT);
    /**
     * Herd role id, overwritten every server tick from brain.roleFor(this). It is read by the
     * formation and guard-point code through getHerdRole.
     */
    private static final EntityDataAccessor<Integer> HERD_ROLE = SynchedEntityData.defineId(BrachiosaurusEntity.class, EntityDataSerializers.INT);
    /**
     * Client-visible alarm level. Each tick it is eased 18% toward brain.alarm() instead of being
     * copied, so it rises and falls gradually.
     */
    private static final EntityDataAccessor<Float> HERD_ALARM = SynchedEntityData.defineId(BrachiosaurusEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Need maxima are in ticks, and hunger and thirst gain one per server tick. At 20 ticks per
     * second, hunger goes from empty to full in 19,200 ticks, which is 16 minutes. Once a need is
     * full, the grace constants set how long it stays full before damage starts, and
     * NEED_DAMAGE_INTERVAL spaces the damage ticks after that.
     */
    private static final int HUNGER_MAX = 19_200, THIRST_MAX = 14_400, FATIGUE_MAX = 21_600, RESOURCE_SCAN_INTERVAL = 80, HERD_ADOPTION_INTERVAL = 100, CALF_THREAT_SCAN_INTERVAL = 20, STARVATION_GRACE_TICKS = 900, DEHYDRATION_GRACE_TICKS = 600, NEED_DAMAGE_INTERVAL = 100, FORAGE_BITE_INTERVAL = 26;
    /**
     * CALF_SAFE_RADIUS does double duty. It is the calf's "too far from adults" threshold and also
     * the neighbour radius and falloff length in applyHerdSeparation.
     */
    private static final double HERD_JOIN_RADIUS = 48, CALF_SAFE_RADIUS = 18, HERD_WALKING_SPACING = 18, HERD_RESTING_SPACING = 14.5;
    private static final int WATER_SIP_INTERVAL = 20;
    /**
     * Describes a disc of radius 4 and 11 blocks tall above the feet. isTorsoRouteClear requires
     * it to be empty, and clearObstructingFoliage strips leaves from its top five layers.
     */
    private static final int ADULT_TORSO_CLEARANCE_HEIGHT = 11, ADULT_TORSO_CLEARANCE_RADIUS = 4;

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last animation key handed to the controller. A new key is what triggers a controller reset.
     */
    private String activeAnimationKey = "";
    /**
     * Starts far in the past so the "recently moving" grace in animationController is false until
     * the entity actually moves.
     */
    private int lastAnimationMovementTick = -1000;
    /**
     * A fresh entity forms a one-member herd under a random id until adoption, a hatch or
     * finalizeSpawn replaces it. BlockPos.ZERO means "no home", and adoptNearbyHerd and
     * pickMigrationDestination test for exactly that value.
     */
    private UUID herdId = UUID.randomUUID(); private BlockPos homePosition = BlockPos.ZERO;
    private DinosaurAiPriority activeAiPriority = DinosaurAiPriority.IDLE;
    /**
     * behaviorTicks counts up from 0 in the current state, and stateExpired compares it with
     * behaviorDuration. The cooldowns count down one per server tick and never go below 0.
     * hungerTicks, thirstTicks and fatigueTicks count up toward their maxima.
     */
    private int behaviorTicks, behaviorDuration = 1, attackCooldown, resourceScanCooldown, herdAdoptionCooldown, hungerTicks, thirstTicks, fatigueTicks, starvationTicks, dehydrationTicks, calfThreatScanCooldown, forageBites, waterSips, socialCooldown, stepSoundCooldown, navigationRepathCooldown, bodyZoneDebugTicks;
    /**
     * attackApplied and attackTelegraphPlayed are cleared on every state entry, so each attack
     * state telegraphs and strikes at most once. The two age flags let ensureAgeAttributes tell
     * when the baby flag has changed.
     */
    private boolean attackApplied, attackTelegraphPlayed, freshlyHatched, ageAttributesInitialized, appliedBabyAttributes;
    @Nullable private UUID motherId, fatherId;
    /**
     * Herd state read from save data but not yet applied. The herd brain can only be reached with
     * a ServerLevel, so it is handed over on the next server AI step.
     */
    @Nullable private CompoundTag pendingHerdStateTag;
    /**
     * Cached targets from the last scans. Forage needs both the edible block and a reachable
     * standing spot beside it, and the pair is cleared together by finishForagingPatch.
     */
    @Nullable private Vec3 forageDestination, forageApproachDestination, waterDestination, migrationDestination, rememberedThreatPosition;
    @Nullable private UUID rememberedThreatId;
    /**
     * Open-ground spot last chosen by resolveOpenRouteDestination. navigateTo reuses it until the
     * repath cooldown ends or the requested target moves more than 6 blocks away.
     */
    @Nullable private Vec3 resolvedNavigationTarget;

    /**
     * Sets the experience dropped on death.
     */
    public BrachiosaurusEntity(EntityType<? extends BrachiosaurusEntity> type, Level level) { super(type, level); this.xpReward = 18; }

    /**
     * These values match the adult branch of ensureAgeAttributes, which overwrites them with
     * infant values while the entity is a baby.
     */
    public static AttributeSupplier.Builder createAttributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 300.0d).add(Attributes.MOVEMENT_SPEED, 0.150d).add(Attributes.ATTACK_DAMAGE, 26.0d).add(Attributes.FOLLOW_RANGE, 54.0d).add(Attributes.ARMOR, 12.0d).add(Attributes.KNOCKBACK_RESISTANCE, 0.99d); }
    /**
     * Starts every entity IDLE, as an ordinary adult, with sequence 0 and no alarm.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(BEHAVIOR_STATE, BrachiosaurusBehaviorState.IDLE.id()); builder.define(ANIMATION_SEQUENCE, 0); builder.define(HERD_ROLE, BrachiosaurusHerdRole.ADULT.id()); builder.define(HERD_ALARM, 0.0f); }
    /**
     * Only floating, breeding and looking are left to vanilla goals. All other movement comes from
     * navigateTo calls inside customServerAiStep.
     */
    @Override protected void registerGoals() { this.goalSelector.addGoal(0, new FloatGoal(this)); this.goalSelector.addGoal(1, new BreedGoal(this, 0.72d)); this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 14.0f)); this.goalSelector.addGoal(8, new RandomLookAroundGoal(this)); }

    /**
     * Converts the synced int back into the enum through fromId.
     */
    public BrachiosaurusBehaviorState getBehaviorState() { return BrachiosaurusBehaviorState.fromId(this.entityData.get(BEHAVIOR_STATE)); }
    public BrachiosaurusHerdRole getHerdRole() { return BrachiosaurusHerdRole.fromId(this.entityData.get(HERD_ROLE)); }
    public UUID getHerdId() { return this.herdId; }
    /**
     * A null id is ignored, so the entity keeps its current herd.
     */
    public void assignHerd(UUID id) { if (id != null) this.herdId = id; }
    public float getHerdAlarm() { return this.entityData.get(HERD_ALARM); }
    public DinosaurAiPriority getActiveAiPriority() { return this.activeAiPriority; }
    public float getHungerPressure() { return hungerPressure(); } public float getThirstPressure() { return thirstPressure(); }
    public float getFatiguePressure() { return fatiguePressure(); } public int getStarvationTicks() { return starvationTicks; } public int getDehydrationTicks() { return dehydrationTicks; }
    /**
     * The percent is clamped to 0..100 before scaling; for example, 50 gives round(19,200 × 0.5) =
     * 9,600 ticks. The starvation counter is reset unless the result is exactly full.
     */
    public void setHungerPercent(int percent) { this.hungerTicks = Mth.clamp(Math.round(HUNGER_MAX * Mth.clamp(percent, 0, 100) / 100.0f), 0, HUNGER_MAX); if (this.hungerTicks < HUNGER_MAX) this.starvationTicks = 0; }
    /**
     * Works like setHungerPercent; for example, 50 gives 7,200 thirst ticks. Dehydration is
     * cleared unless thirst is full.
     */
    public void setThirstPercent(int percent) { this.thirstTicks = Mth.clamp(Math.round(THIRST_MAX * Mth.clamp(percent, 0, 100) / 100.0f), 0, THIRST_MAX); if (this.thirstTicks < THIRST_MAX) this.dehydrationTicks = 0; }
    public boolean isFreshlyHatched() { return this.freshlyHatched; }
    @Nullable UUID getMotherIdForHerd() { return motherId; }
    @Nullable UUID getFatherIdForHerd() { return fatherId; }
    /**
     * Can only extend the debug window, never shorten it, and any request lasts at least one tick.
     */
    public void enableBodyZoneDebug(int ticks) { this.bodyZoneDebugTicks = Math.max(this.bodyZoneDebugTicks, Math.max(1, ticks)); }

    /**
     * Uses the vanilla yaw convention. Yaw 0 faces +Z, (0, 0, 1), and yaw 90 faces −X, (−1, 0, 0).
     */
    public Vec3 getBodyForwardVector() {
        double yaw = Math.toRadians(this.getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0d, Math.cos(yaw));
        return forward.lengthSqr() < 0.01d ? new Vec3(0.0d, 0.0d, 1.0d) : forward.normalize();
    }

    /**
     * Takes its arguments in the order forward, side, up, which differs from the (forward, up,
     * side) order stored in adultBodyZoneLocal.
     */
    private Vec3 localToWorld(double forward, double side, double up) { return localToWorldAt(this.position(), this.getYRot(), forward, side, up); }

    /**
     * Converts a body-relative offset to world space for any position and yaw, so the raptor
     * anchors can be predicted for a pose other than the current one. For example, at yaw 0 the
     * forward vector is (0,0,1) and the side vector (−f.z, 0, f.x) is (−1,0,0). An offset of
     * forward 2, side 1, up 3 then lands at pos + (−1, 3, 2).
     */
    private Vec3 localToWorldAt(Vec3 pos, float yaw, double forward, double side, double up) {
        double yawRadians = Math.toRadians(yaw);
        Vec3 forwardVector = new Vec3(-Math.sin(yawRadians), 0.0d, Math.cos(yawRadians));
        if (forwardVector.lengthSqr() < 0.01d) forwardVector = new Vec3(0.0d, 0.0d, 1.0d); forwardVector = forwardVector.normalize();
        Vec3 rightVector = new Vec3(-forwardVector.z, 0.0d, forwardVector.x);
        return pos.add(forwardVector.scale(forward)).add(rightVector.scale(side)).add(0.0d, up, 0.0d);
    }

    /**
     * The local table holds (forward, up, side), so its y and z are swapped when passed on.
     * Infants use the adult layout shrunk by 0.19; for example, the HEAD offset (8.2, 19.6)
     * becomes 1.558 forward and 3.724 up.
     */
    public Vec3 getBodyZoneCenter(BrachiosaurusBodyZone zone) {
        if (this.isBaby()) { double scale = 0.19d; Vec3 local = adultBodyZoneLocal(zone); return localToWorld(local.x * scale, local.z * scale, local.y * scale); }
        Vec3 local = adultBodyZoneLocal(zone); return localToWorld(local.x, local.z, local.y);
    }

    /**
     * Adult zone centres in blocks, with x forward (negative is behind the hips), y up from the
     * feet, and z sideways. Left and right feet differ only in the sign of z.
     */
    private Vec3 adultBodyZoneLocal(BrachiosaurusBodyZone zone) {
        return switch (zone) {
            case HEAD -> new Vec3(8.2d, 19.6d, 0.0d);
            case UPPER_NECK -> new Vec3(6.5d, 15.1d, 0.0d);
            case LOWER_NECK -> new Vec3(4.25d, 10.2d, 0.0d);
            case TORSO -> new Vec3(0.0d, 5.2d, 0.0d);
            case FRONT_LEFT_FOOT -> new Vec3(3.15d, 1.15d, -2.65d);
            case FRONT_RIGHT_FOOT -> new Vec3(3.15d, 1.15d, 2.65d);
            case REAR_LEFT_FOOT -> new Vec3(-3.25d, 1.05d, -2.75d);
            case REAR_RIGHT_FOOT -> new Vec3(-3.25d, 1.05d, 2.75d);
            case TAIL_BASE -> new Vec3(-5.1d, 4.8d, 0.0d);
            case TAIL_MID -> new Vec3(-10.4d, 3.7d, 0.0d);
            case TAIL_TIP -> new Vec3(-16.8d, 2.7d, 0.0d);
        };
    }

    /**
     * Half-extents shrink by 0.22 for infants, slightly more than the 0.19 applied to the centres.
     */
    public AABB getBodyZoneBounds(BrachiosaurusBodyZone zone) {
        Vec3 c = getBodyZoneCenter(zone); double s = this.isBaby() ? 0.22d : 1.0d; double hx, hy, hz;
        // The first half-extent runs along the body, the second across it, and the third is
        // vertical. An unlisted zone throws rather than returning an empty box.
        switch (zone) { case HEAD -> { hx = 2.10d; hy = 1.90d; hz = 1.70d; } case UPPER_NECK -> { hx = 2.25d; hy = 1.75d; hz = 3.50d; } case LOWER_NECK -> { hx = 2.50d; hy = 2.15d; hz = 3.60d; } case TORSO -> { hx = 5.25d; hy = 4.05d; hz = 4.65d; } case FRONT_LEFT_FOOT, FRONT_RIGHT_FOOT, REAR_LEFT_FOOT, REAR_RIGHT_FOOT -> { hx = 1.45d; hy = 1.35d; hz = 1.25d; } case TAIL_BASE -> { hx = 3.00d; hy = 2.25d; hz = 2.00d; } case TAIL_MID -> { hx = 3.60d; hy = 1.55d; hz = 1.45d; } case TAIL_TIP -> { hx = 3.60d; hy = 0.95d; hz = 0.90d; } default -> throw new IllegalStateException("Unhandled zone " + zone); }
        hx *= s; hy *= s; hz *= s; Vec3 forward = getBodyForwardVector(); Vec3 right = new Vec3(-forward.z, 0.0d, forward.x);
        // Builds an axis-aligned box that contains the rotated extents by adding their absolute
        // projections on X and Z. For example, at yaw 0 the torso box has half-widths 4.05 on X
        // and 5.25 on Z and a vertical half-height of 4.65.
        double rx = Math.abs(forward.x) * hx + Math.abs(right.x) * hy, rz = Math.abs(forward.z) * hx + Math.abs(right.z) * hy;
        return new AABB(c.x - rx, c.y - hz, c.z - rz, c.x + rx, c.y + hz, c.z + rz);
    }

    /**
     * Gives the anchor for the entity's current pose.
     */
    public Vec3 getRaptorLatchAnchor(int slot) { return getRaptorLatchAnchorAt(slot, this.position(), this.getYRot()); }

    public Vec3 getRaptorLatchAnchorAt(int slot, Vec3 pos, float yaw) {
        // Slots wrap modulo 6, so −1 becomes 5. Even slots take side −1 and odd slots +1, and
        // slot/2 selects the front, middle or rear row. For example, slot 3 gives row 1 on side
        // +1: 0.15 forward, 4.18 sideways and 6.35 up.
        int wrappedSlot = Math.floorMod(slot, 6); double side = (wrappedSlot & 1) == 0 ? -1.0d : 1.0d;
        return switch (wrappedSlot / 2) { case 0 -> localToWorldAt(pos, yaw, 3.15d, 4.12d * side, 7.85d); case 1 -> localToWorldAt(pos, yaw, 0.15d, 4.18d * side, 6.35d); default -> localToWorldAt(pos, yaw, -3.35d, 4.02d * side, 5.25d); };
    }

    public Vec3 getRaptorLatchContactCentre(int slot) { return getRaptorLatchContactCentreAt(slot, this.position(), this.getYRot()); }
    /**
     * The contact centre is exactly the anchor point.
     */
    public Vec3 getRaptorLatchContactCentreAt(int slot, Vec3 pos, float yaw) { return getRaptorLatchAnchorAt(slot, pos, yaw); }

    /**
     * Danger is clamped to 0..1 before it reaches the herd brain. The same source is also kept as
     * this entity's remembered threat, so isValidDefensiveTarget accepts it.
     */
    public void reportNestThreat(@Nullable LivingEntity source, Vec3 position, float danger) {
        if (this.level() instanceof ServerLevel sl) {
            herdBrain().reportThreat(source, position, Mth.clamp(danger, 0.0f, 1.0f), sl.getGameTime()); this.rememberedThreatId = source == null ? null : source.getUUID(); this.rememberedThreatPosition = position;
        } // Client-side callers never drive persistent herd memory.
    }

    /**
     * Each call ticks the brain to the current game time before returning it. Client-side callers
     * would throw, which is why every public herd query checks for ServerLevel first.
     */
    private BrachiosaurusHerdBrain herdBrain() { if (this.level() instanceof ServerLevel sl) { BrachiosaurusHerdBrain brain = BrachiosaurusHerdBrain.get(sl, herdId); brain.tick(sl.getGameTime()); return brain; } throw new IllegalStateException("Herd brain requested client-side"); }
    /**
     * Counts living adults with the same herdId in a box 38 blocks out horizontally and 18
     * vertically. The entity itself and babies are excluded.
     */
    public int nearbyProtectiveAdults() { return this.level().getEntitiesOfClass(BrachiosaurusEntity.class, this.getBoundingBox().inflate(38, 18, 38), e -> e != this && e.isAlive() && !e.isBaby() && e.herdId.equals(this.herdId)).size(); }
    /**
     * If no same-herd adult lies within the 70-block box, it returns HERD_JOIN_RADIUS (48). That
     * is above CALF_SAFE_RADIUS (18), so an orphaned calf is treated as separated.
     */
    public double distanceToNearestAdult() { BrachiosaurusEntity a = this.level().getEntitiesOfClass(BrachiosaurusEntity.class, this.getBoundingBox().inflate(70, 22, 70), e -> e != this && e.isAlive() && !e.isBaby() && e.herdId.equals(this.herdId)).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null); return a == null ? HERD_JOIN_RADIUS : this.distanceTo(a); }
    /** Distance of this individual from its shared herd centroid; 0 on the client. */
    public double distanceToHerdCentre() { if (!(this.level() instanceof ServerLevel sl)) return 0.0d; Vec3 centre = herdBrain().centre(); return centre.equals(Vec3.ZERO) ? 0.0d : this.position().distanceTo(centre); }
    /** Current adult-body count in the shared herd model rather than a per-entity local search. */
    public int getHerdAdultCount() { return this.level() instanceof ServerLevel sl ? herdBrain().adultCount() : 0; }
    /** Current calf-body count in the shared herd model. */
    public int getHerdCalfCount() { return this.level() instanceof ServerLevel sl ? herdBrain().calfCount() : 0; }
    /**
     * Returns 0 on the client.
     */
    public float getHerdAverageHunger() { return this.level() instanceof ServerLevel sl ? herdBrain().averageHungerPressure() : 0.0f; }
    public float getHerdAverageThirst() { return this.level() instanceof ServerLevel sl ? herdBrain().averageThirstPressure() : 0.0f; }
    /**
     * Always false on the client, because the && skips the herd brain call there.
     */
    public boolean isCalfThreatActive() { return this.level() instanceof ServerLevel sl && herdBrain().calfThreatActive(sl.getGameTime()); }

    /**
     * Shorthand for a hatch with no known father.
     */
    public void initializeHatch(BlockPos home, @Nullable UUID herdId, @Nullable UUID motherId) { initializeHatch(home, herdId, motherId, null); }
    /**
     * setBaby runs before refreshDimensions and ensureAgeAttributes so infant size and stats
     * apply, and health is filled only after the infant maximum is set. The starting needs are
     * 0.55 hunger, 0.50 thirst and 0.55 fatigue. These sit above the infant thresholds for food
     * (0.36) and water (0.48), so the hatchling starts searching once its 48-tick WAKE ends.
     */
    public void initializeHatch(BlockPos home, @Nullable UUID herdId, @Nullable UUID motherId, @Nullable UUID fatherId) { this.setBaby(true); this.freshlyHatched = true; this.homePosition = home.immutable(); this.motherId = motherId; this.fatherId = fatherId; this.herdId = herdId == null ? UUID.randomUUID() : herdId; this.hungerTicks = 10_560; this.thirstTicks = 7_200; this.fatigueTicks = 11_880; enterState(BrachiosaurusBehaviorState.WAKE, 48); this.refreshDimensions(); ensureAgeAttributes(); this.setHealth(this.getMaxHealth()); }

    /**
     * Picks the nearest living Brachiosaurus of any age within 48 blocks and joins its herd. The
     * home position is copied only when this entity has none yet.
     */
    private void adoptNearbyHerd() {
        BrachiosaurusEntity nearest = this.level().getEntitiesOfClass(BrachiosaurusEntity.class, this.getBoundingBox().inflate(HERD_JOIN_RADIUS), e -> e != this && e.isAlive()).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        if (nearest != null && !nearest.herdId.equals(this.herdId)) { this.herdId = nearest.herdId; if (this.homePosition.equals(BlockPos.ZERO)) this.homePosition = nearest.homePosition; }
    }

    @Override protected void customServerAiStep(ServerLevel level) {
        // The inherited step runs first. The state is read once here for the death check.
        super.customServerAiStep(level); BrachiosaurusBehaviorState current = getBehaviorState();
        // A dead or dying entity is marked TERMINAL and skips all needs, herd and combat work.
        if (!this.isAlive() || current == BrachiosaurusBehaviorState.DYING || current == BrachiosaurusBehaviorState.DEAD) { activeAiPriority = DinosaurAiPriority.TERMINAL; return; }
        // ensureAgeAttributes runs each tick so an infant's stats change on the tick it grows up.
        // Every cooldown is reduced by one tick, with a floor of 0.
        ensureAgeAttributes(); behaviorTicks++; attackCooldown = Math.max(0, attackCooldown - 1); resourceScanCooldown = Math.max(0, resourceScanCooldown - 1); herdAdoptionCooldown = Math.max(0, herdAdoptionCooldown - 1); socialCooldown = Math.max(0, socialCooldown - 1); stepSoundCooldown = Math.max(0, stepSoundCooldown - 1); navigationRepathCooldown = Math.max(0, navigationRepathCooldown - 1); calfThreatScanCooldown = Math.max(0, calfThreatScanCooldown - 1);
        // Needs rise one per tick and stop at their maxima. Fatigue rises two per tick while
        // moving, and the consequences of full needs are applied right after.
        hungerTicks = Math.min(HUNGER_MAX, hungerTicks + 1); thirstTicks = Math.min(THIRST_MAX, thirstTicks + 1); fatigueTicks = Math.min(FATIGUE_MAX, fatigueTicks + (isMoving() ? 2 : 1)); tickNeedConsequences();
        // freshlyHatched lasts only the entity's first 100 ticks, which tightens the calf's follow
        // distance in tickCalfCohesion.
        if (freshlyHatched && this.tickCount > 100) freshlyHatched = false;
        // Herd adoption is attempted every 100 ticks.
        if (herdAdoptionCooldown == 0) { herdAdoptionCooldown = HERD_ADOPTION_INTERVAL; adoptNearbyHerd(); }
        // Any saved herd state is restored before this member is observed, so the observation is
        // not overwritten. Calf-threat scans run only when calves exist and this entity leads or
        // guards them. They repeat every 20 ticks plus getId() mod 8, spreading the scans of
        // different members over different ticks.
        BrachiosaurusHerdBrain brain = herdBrain(); if (pendingHerdStateTag != null) { brain.restorePersistentState(pendingHerdStateTag, level.getGameTime()); pendingHerdStateTag = null; } brain.observeMember(this, level.getGameTime()); updateHerdRole(brain); if (calfThreatScanCooldown == 0 && brain.calfCount() > 0 && (brain.isLeader(this) || getHerdRole() == BrachiosaurusHerdRole.CALF_GUARD)) { calfThreatScanCooldown = CALF_THREAT_SCAN_INTERVAL + Math.floorMod(getId(), 8); scanForCalfThreats(level, brain); } tickBodyZoneDebug(level);
        // Projectile zone checks run on even ticks. Separation runs every 5 ticks and foliage
        // clearing every 20 ticks, and both are adult-only.
        if ((this.tickCount & 1) == 0) tickVirtualZoneProjectileHits(level); if (!this.isBaby() && this.tickCount % 5 == 0 && !this.getBehaviorState().locksMovement()) this.applyHerdSeparation(); if (!this.isBaby() && this.tickCount % 20 == 0 && this.isMoving()) this.clearObstructingFoliage(level);
        // Eases the synced alarm toward the brain's value; for example, from 0 toward 1 it reads
        // 0.18 after one tick and 0.3276 after two.
        entityData.set(HERD_ALARM, Mth.lerp(0.18f, getHerdAlarm(), brain.alarm()));
        // A raptor latched onto this adult triggers a counterattack once the cooldown is at 6 or
        // less. The raptor becomes the remembered threat, which isValidDefensiveTarget accepts.
        VelociraptorEntity leaper = nearestAttachedRaptor(); if (!this.isBaby() && leaper != null && !getBehaviorState().isDefensiveAttack() && attackCooldown <= 6) { rememberedThreatId = leaper.getUUID(); rememberedThreatPosition = leaper.position(); chooseDefensiveAttack(leaper); }
        // Attack timing is processed before anything else. While an attack state runs, the entity
        // only turns toward its target, so no threat or needs logic can cut the attack short.
        tickAttackWindows(level); if (getBehaviorState().isDefensiveAttack()) { activeAiPriority = DinosaurAiPriority.COMMITTED_ACTION; faceRememberedThreat(level); return; }
        // Prefers the live threat entity the brain resolves and falls back to the brain's stored
        // position. The threat counts as immediate only above 0.10 alarm.
        LivingEntity shared = brain.resolveThreat(level); Vec3 threat = shared != null ? shared.position() : brain.threatPosition(); boolean immediateThreat = threat != null && brain.alarm() > 0.10f;
        if (immediateThreat) { activeAiPriority = DinosaurAiPriority.IMMEDIATE_THREAT; rememberedThreatPosition = threat; rememberedThreatId = shared == null ? rememberedThreatId : shared.getUUID(); tickThreatResponse(level, brain, shared, threat); }
        else { rememberedThreatId = null; rememberedThreatPosition = null; activeAiPriority = (hungerPressure() > 0.48f || thirstPressure() > 0.62f || fatiguePressure() > 0.78f) ? DinosaurAiPriority.SURVIVAL_NEED : DinosaurAiPriority.SOCIAL_OR_FAMILY; tickPeacefulNeeds(level, brain); }
    }

    /**
     * Returns early unless this is the first call or the baby flag has changed. The health ratio
     * is clamped to 0.05..1 and reapplied after the maximum changes. For example, an infant at
     * 23/46 grows into an adult at 150/300, and even a nearly dead infant keeps at least 15
     * health.
     */
    private void ensureAgeAttributes() {
        boolean baby = this.isBaby(); if (ageAttributesInitialized && appliedBabyAttributes == baby) return;
        float oldMax = Math.max(1.0f, this.getMaxHealth()), healthRatio = Mth.clamp(this.getHealth() / oldMax, 0.05f, 1.0f);
        if (this.getAttribute(Attributes.MAX_HEALTH) != null) this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(baby ? 46.0d : 300.0d);
        if (this.getAttribute(Attributes.MOVEMENT_SPEED) != null) this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(baby ? 0.228d : 0.150d);
        if (this.getAttribute(Attributes.ATTACK_DAMAGE) != null) this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(baby ? 3.0d : 26.0d);
        if (this.getAttribute(Attributes.ARMOR) != null) this.getAttribute(Attributes.ARMOR).setBaseValue(baby ? 3.0d : 12.0d);
        if (this.getAttribute(Attributes.KNOCKBACK_RESISTANCE) != null) this.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(baby ? 0.55d : 0.99d);
        appliedBabyAttributes = baby; ageAttributesInitialized = true; this.setHealth(Math.min(this.getMaxHealth(), Math.max(1.0f, this.getMaxHealth() * healthRatio)));
    }

    /**
     * Counts as moving if horizontal speed squared is above 0.003 or a path is still active.
     * Fatigue and foliage clearing depend on this.
     */
    private boolean isMoving() { return this.getDeltaMovement().horizontalDistanceSqr() > 0.003d || !this.getNavigation().isDone(); }

    /**
     * The debug window counts down every tick, but particles are drawn only every 5 ticks: each
     * zone box, all six raptor anchors, and the strike area of the current attack.
     */
    private void tickBodyZoneDebug(ServerLevel level) {
        if (bodyZoneDebugTicks <= 0) return; bodyZoneDebugTicks--;
        if (this.tickCount % 5 != 0) return; for (BrachiosaurusBodyZone zone : BrachiosaurusBodyZone.values()) drawDebugBox(level, getBodyZoneBounds(zone), switch (zone) { case HEAD -> ParticleTypes.END_ROD; case UPPER_NECK, LOWER_NECK -> ParticleTypes.ELECTRIC_SPARK; case TORSO -> ParticleTypes.HAPPY_VILLAGER; case FRONT_LEFT_FOOT, FRONT_RIGHT_FOOT, REAR_LEFT_FOOT, REAR_RIGHT_FOOT -> ParticleTypes.CRIT; case TAIL_BASE, TAIL_MID, TAIL_TIP -> ParticleTypes.ENCHANT; });
        for (int i = 0; i < 6; i++) { Vec3 c = getRaptorLatchAnchor(i); level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, c.x, c.y, c.z, 2, 0.06d, 0.06d, 0.06d, 0.0d); }
        BrachiosaurusBehaviorState state = getBehaviorState(); if (state == BrachiosaurusBehaviorState.FRONT_STOMP) { Vec3 fp = frontStompImpactPoint(); level.sendParticles(ParticleTypes.FLAME, fp.x, fp.y, fp.z, 10, 1.2d, 0.2d, 1.2d, 0.0d); }
        else if (state == BrachiosaurusBehaviorState.TAIL_SWEEP) for (BrachiosaurusBodyZone zone : new BrachiosaurusBodyZone[] {BrachiosaurusBodyZone.TAIL_BASE, BrachiosaurusBodyZone.TAIL_MID, BrachiosaurusBodyZone.TAIL_TIP}) { Vec3 c = getBodyZoneCenter(zone); level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z, 4, 0.2d, 0.2d, 0.2d, 0.0d); }
        else if (state == BrachiosaurusBehaviorState.NECK_SHOVE) for (BrachiosaurusBodyZone zone : new BrachiosaurusBodyZone[] {BrachiosaurusBodyZone.LOWER_NECK, BrachiosaurusBodyZone.UPPER_NECK, BrachiosaurusBodyZone.HEAD}) { Vec3 c = getBodyZoneCenter(zone); level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z, 4, 0.2d, 0.2d, 0.2d, 0.0d); }
    }

    /**
     * Samples a 3×3×3 grid of min, middle and max coordinates and keeps points with at least two
     * non-middle coordinates. That leaves the 8 corners and 12 edge midpoints, which outline the
     * box.
     */
    private void drawDebugBox(ServerLevel level, AABB box, ParticleOptions particle) {
        double[] xs = {box.minX, (box.minX + box.maxX) * 0.5d, box.maxX}; double[] ys = {box.minY, (box.minY + box.maxY) * 0.5d, box.maxY}; double[] zs = {box.minZ, (box.minZ + box.maxZ) * 0.5d, box.maxZ};
        for (double x : xs) for (double y : ys) for (double z : zs) { int major = (x == xs[1] ? 0 : 1) + (y == ys[1] ? 0 : 1) + (z == zs[1] ? 0 : 1); if (major >= 2) level.sendParticles(particle, x, y, z, 1, 0.0d, 0.0d, 0.0d, 0.0d); }
    }

    /** Applies zone-scaled damage from projectiles that enter a virtual body zone outside the real hitbox. */
    private void tickVirtualZoneProjectileHits(ServerLevel level) {
        // Infants skip this check. The scan covers the enlarged render box plus one block, which
        // contains every adult zone.
        if (this.isBaby()) return; AABB scan = this.getBoundingBoxForRenderAtEyePosition().inflate(1.0d);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, scan, Entity::isAlive)) {
            // Projectiles fired by this entity or by any Brachiosaurus are ignored.
            Entity owner = projectile.getOwner(); if (owner == this || owner instanceof BrachiosaurusEntity) continue;
            // Sweeps the projectile box along its current velocity and pads it, so a fast
            // projectile that would pass through a zone between ticks still registers.
            BrachiosaurusBodyZone hit = null; AABB projectileBox = projectile.getBoundingBox().expandTowards(projectile.getDeltaMovement()).inflate(0.20d);
            // Projectiles touching the real hitbox are left to the normal hit path, so the same
            // shot is not applied twice.
            if (this.getBoundingBox().inflate(0.15d).intersects(projectileBox)) continue;
            // The first zone in enum order that intersects wins, so overlapping zones resolve in
            // that order.
            for (BrachiosaurusBodyZone zone : BrachiosaurusBodyZone.values()) if (getBodyZoneBounds(zone).intersects(projectileBox)) { hit = zone; break; }
            if (hit == null) continue;
            float multiplier = switch (hit) { case HEAD -> 1.30f; case UPPER_NECK, LOWER_NECK -> 1.10f; case TORSO -> 1.0f; case FRONT_LEFT_FOOT, FRONT_RIGHT_FOOT, REAR_LEFT_FOOT, REAR_RIGHT_FOOT -> 0.78f; case TAIL_BASE, TAIL_MID, TAIL_TIP -> 0.62f; };
            // Base damage is 2 plus 4 × speed, clamped to 2..9, then scaled by the zone
            // multiplier. For example, a speed-1.5 shot gives 2 + 6 = 8, and 10.4 on the head.
            float amount = (float) Mth.clamp(2.0d + projectile.getDeltaMovement().length() * 4.0d, 2.0d, 9.0d) * multiplier;
            // Damage uses a generic source with no attacker. The shooter is reported to the herd
            // separately at danger 0.62, and the projectile is discarded so it cannot hit again.
            if (this.level() instanceof ServerLevel sl) this.hurtServer(sl, this.damageSources().generic(), amount);
            if (owner instanceof LivingEntity living) reportNestThreat(living, living.position(), 0.62f); projectile.discard();
        }
    }

    /**
     * Pushes an adult away from same-herd adults within 18 blocks, weighting each by (18 − d)/18;
     * for example, a neighbour 9 blocks away contributes half a unit.
     */
    private void applyHerdSeparation() {
        Vec3 push = Vec3.ZERO; int count = 0;
        List<BrachiosaurusEntity> neighbours = this.level().getEntitiesOfClass(BrachiosaurusEntity.class, this.getBoundingBox().inflate(CALF_SAFE_RADIUS), e -> e != this && e.isAlive() && !e.isBaby() && e.herdId.equals(this.herdId));
        for (BrachiosaurusEntity neighbour : neighbours) { Vec3 away = this.position().subtract(neighbour.position()).multiply(1.0d, 0.0d, 1.0d); double distance = away.length(); if (distance < 0.01d || distance >= CALF_SAFE_RADIUS) continue; push = push.add(away.normalize().scale((CALF_SAFE_RADIUS - distance) / CALF_SAFE_RADIUS)); count++; }
        // The summed push is divided by the number of neighbours, scaled by 0.032 and capped at
        // 0.035 per application. Only horizontal velocity changes, and hurtMarked makes the
        // velocity change sync to clients.
        if (count <= 0 || push.lengthSqr() <= 0.001d) return; Vec3 velocity = push.scale(0.032d / (double) count); if (velocity.lengthSqr() > 0.035d * 0.035d) velocity = velocity.normalize().scale(0.035d); this.setDeltaMovement(this.getDeltaMovement().add(velocity.x, 0.0d, velocity.z)); this.hurtMarked = true;
    }

    private void clearObstructingFoliage(ServerLevel level) {
        // No blocks are removed when the mob-griefing rule is off.
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING)) return;
        BlockPos origin = this.blockPosition(); int radius = ADULT_TORSO_CLEARANCE_RADIUS; int vertical = ADULT_TORSO_CLEARANCE_HEIGHT;
        // Removes leaves without drops in a radius-4 disc between 7 and 11 blocks above the feet.
        // These are the layers isTorsoRouteClear tolerates as leaves, so a route accepted with
        // canopy there gets cleared as the adult walks through.
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) { if (x * x + z * z > radius * radius) continue; for (int y = vertical - 4; y <= vertical; y++) { BlockPos pos = origin.offset(x, y, z); if (level.getBlockState(pos).is(BlockTags.LEAVES)) level.destroyBlock(pos, false, this, 512); } }
    }

    /**
     * The role is recomputed from the brain every tick, so a change in leadership or calf count
     * takes effect on the next tick.
     */
    private void updateHerdRole(BrachiosaurusHerdBrain brain) { entityData.set(HERD_ROLE, brain.roleFor(this).id()); }

    /**
     * Finds the nearest living raptor within 10 blocks horizontally and 8 vertically that reports
     * itself attached to this entity.
     */
    @Nullable private VelociraptorEntity nearestAttachedRaptor() {
        return this.level().getEntitiesOfClass(VelociraptorEntity.class, this.getBoundingBox().inflate(10, 8, 10), raptor -> raptor.isAlive() && raptor.isAttachedTo(this)).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    private void tickThreatResponse(ServerLevel level, BrachiosaurusHerdBrain brain, @Nullable LivingEntity threatEntity, Vec3 threat) {
        // A sleeping entity first wakes for 36 ticks and only reacts on later ticks.
        if (getBehaviorState() == BrachiosaurusBehaviorState.SLEEP) { enterState(BrachiosaurusBehaviorState.WAKE, 36); return; }
        // A calf runs at speed 1.42 toward the brain's sanctuary, or toward the nearest adult if
        // the sanctuary is ZERO or null. If it is within 4 blocks of the threat (16 squared), it
        // is also flung 0.34 away with a 0.12 hop. Its state is REGROUP when no herd adult is
        // within 18 blocks, and PROTECT_CALF otherwise.
        if (isBaby()) { Vec3 shelter = brain.calfSanctuary(threat); if (shelter == null || shelter.equals(Vec3.ZERO)) shelter = brain.nearestAdultPosition(this.position()); if (shelter != Vec3.ZERO) navigateTo(shelter, 1.42d); enterState(distanceToNearestAdult() > CALF_SAFE_RADIUS ? BrachiosaurusBehaviorState.REGROUP : BrachiosaurusBehaviorState.PROTECT_CALF, 50); if (this.position().distanceToSqr(threat) < 16.0d) { Vec3 away = this.position().subtract(threat); if (away.horizontalDistanceSqr() > 0.01d) this.setDeltaMovement(away.normalize().scale(0.34d).add(0.0d, 0.12d, 0.0d)); } return; }
        // An adult computes its formation slot from the calf protection centre, falling back to
        // its own position, and the horizontal direction to the threat. centreDistance is
        // Double.MAX_VALUE without calves, so the calf-proximity trigger below cannot fire.
        Vec3 centre = brain.protectionCentre(); if (centre == Vec3.ZERO) centre = this.position(); Vec3 outward = threat.subtract(centre); Vec3 horizontalThreat = new Vec3(outward.x, 0.0d, outward.z); if (horizontalThreat.lengthSqr() < 0.01d) horizontalThreat = this.getLookAngle(); Vec3 slot = defensiveFormationPoint(centre, horizontalThreat.normalize()); double distance = this.position().distanceTo(threat), centreDistance = brain.calfCount() == 0 ? Double.MAX_VALUE : threat.distanceTo(brain.protectionCentre());
        // Attacks a known threat entity when the cooldown is ready and the threat is within 18.5
        // blocks of this adult or within 13 of the protected calves.
        if (threatEntity != null && attackCooldown == 0 && (distance < 18.5d || centreDistance < 13.0d)) { chooseDefensiveAttack(threatEntity); return; }
        // With calves present, the adult moves to its slot until within 3 blocks, faster when the
        // threat is within 16 of the calves. Without calves and with alarm above 0.55, it closes
        // on threats 15–33 blocks away. In every other case it stands: WARNING_STOMP when the
        // threat is under 24 blocks, otherwise ALERT.
        if (brain.calfCount() > 0 && this.position().distanceToSqr(slot) > 9.0d) { navigateTo(slot, centreDistance < 16.0d ? 1.24d : 1.12d); enterState(BrachiosaurusBehaviorState.PROTECT_CALF, 60); }
        else if (brain.calfCount() == 0 && brain.alarm() > 0.55f && distance > 15.0d && distance <= 33.0d) { navigateTo(threat, 0.96d); enterState(BrachiosaurusBehaviorState.FAST_WALK, 55); }
        else { getNavigation().stop(); enterState(distance < 24.0d ? BrachiosaurusBehaviorState.WARNING_STOMP : BrachiosaurusBehaviorState.ALERT, distance < 24.0d ? 128 : 80); }
    }

    private Vec3 defensiveFormationPoint(Vec3 centre, Vec3 threatward) {
        // Lane comes from the UUID hash mod 4. Even lanes sit on the −side and odd lanes on the
        // +side, and lanes 2–3 spread 1.65 times wider.
        Vec3 side = new Vec3(-threatward.z, 0.0d, threatward.x); int lane = Math.floorMod(this.getUUID().hashCode(), 4); double laneSide = (lane & 1) == 0 ? -1.0d : 1.0d, laneSpread = lane < 2 ? 1.0d : 1.65d;
        // Places each role along the threat axis from the centre. For example, an ADULT in lane 3
        // stands 12.5 blocks threatward and 10.5 × 1.65 = 17.325 blocks to the + side. A
        // REAR_GUARD stands 9 blocks on the far side, and a CALF stays at the centre.
        return switch (getHerdRole()) { case MATRIARCH -> centre.add(threatward.scale(14.0d)); case CALF_GUARD -> centre.add(threatward.scale(10.0d)).add(side.scale(laneSide * 12.0d)); case REAR_GUARD -> centre.subtract(threatward.scale(9.0d)).add(side.scale(laneSide * 11.5d)); case ADULT, JUVENILE -> centre.add(threatward.scale(12.5d)).add(side.scale(laneSide * 10.5d * laneSpread)); case CALF -> centre; };
    }

    private void chooseDefensiveAttack(LivingEntity target) {
        // facing is the cosine between the horizontal look and the horizontal direction to the
        // target. A target directly above or below counts as straight ahead.
        Vec3 forward = horizontalLook(); Vec3 toTarget = target.position().subtract(this.position()), flat = new Vec3(toTarget.x, 0.0d, toTarget.z); double distance = Math.sqrt(flat.lengthSqr()), facing = distance < 0.001d ? 1.0d : forward.dot(flat.normalize());
        // Front stomp needs the target mostly ahead (cosine above 0.48) and within 10.9 blocks.
        // Tail sweep needs it off-axis or behind (below 0.38) and within 18.4. Anything else,
        // including far targets ahead, gets the neck shove. The cooldown starts at the choice, so
        // a stomp blocks the next attack for 220 ticks.
        if (facing > 0.48d && distance <= 10.9d) { enterState(BrachiosaurusBehaviorState.FRONT_STOMP, 128); attackCooldown = 220; }
        else if (facing < 0.38d && distance <= 18.4d) { enterState(BrachiosaurusBehaviorState.TAIL_SWEEP, 85); attackCooldown = 200; }
        else { enterState(BrachiosaurusBehaviorState.NECK_SHOVE, 92); attackCooldown = 160; }
    }

    private void tickAttackWindows(ServerLevel level) {
        // Attack states telegraph once: at tick 62 for the stomp, which lands at 83, and at tick
        // 22 for the sweep and shove, which land at 42.
        BrachiosaurusBehaviorState state = getBehaviorState(); if (state.isDefensiveAttack() && !attackTelegraphPlayed) { int leadTicks = state == BrachiosaurusBehaviorState.FRONT_STOMP ? 62 : 22; if (behaviorTicks >= leadTicks) { attackTelegraphPlayed = true; emitAttackTelegraph(level, state); } }
        // The warning stomp matches tick 83 exactly, so it thumps once and deals no damage. The
        // real attacks check attackApplied so each strike fires only once even if the tick is
        // passed.
        if (state == BrachiosaurusBehaviorState.WARNING_STOMP && behaviorTicks == 83) warningImpact(level); else if (state == BrachiosaurusBehaviorState.FRONT_STOMP && !attackApplied && behaviorTicks >= 83) { attackApplied = true; performFrontStomp(level); }
        else if (state == BrachiosaurusBehaviorState.TAIL_SWEEP && !attackApplied && behaviorTicks >= 42) { attackApplied = true; performTailSweep(level); }
        else if (state == BrachiosaurusBehaviorState.NECK_SHOVE && !attackApplied && behaviorTicks >= 42) { attackApplied = true; performNeckShove(level); }
        // When an attack state expires, the entity drops to ALERT for 36 ticks, which ends the
        // committed-action early return in customServerAiStep.
        if (state.isDefensiveAttack() && stateExpired()) enterState(BrachiosaurusBehaviorState.ALERT, 36);
    }

    private void emitAttackTelegraph(ServerLevel level, BrachiosaurusBehaviorState state) {
        // Each telegraph shows at the body part that will strike: ground dust at the stomping
        // foot, a cloud at the mid tail, or a cloud at the lower neck.
        if (state == BrachiosaurusBehaviorState.FRONT_STOMP) { Vec3 impact = frontStompImpactPoint(); BlockState ground = level.getBlockState(BlockPos.containing(impact).below()); level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), impact.x, impact.y - 0.55d, impact.z, 16, 1.05d, 0.12d, 1.05d, 0.08d); this.playSound(SoundEvents.RAVAGER_STEP, 1.20f, 0.42f); }
        else if (state == BrachiosaurusBehaviorState.TAIL_SWEEP) { Vec3 sweep = getBodyZoneCenter(BrachiosaurusBodyZone.TAIL_MID); level.sendParticles(ParticleTypes.CLOUD, sweep.x, sweep.y, sweep.z, 10, 1.8d, 0.45d, 1.8d, 0.025d); this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.72f, 0.42f); }
        else if (state == BrachiosaurusBehaviorState.NECK_SHOVE) { Vec3 lower = getBodyZoneCenter(BrachiosaurusBodyZone.LOWER_NECK); level.sendParticles(ParticleTypes.CLOUD, lower.x, lower.y, lower.z, 8, 1.10d, 0.55d, 1.10d, 0.018d); this.playSound(SoundEvents.RAVAGER_ROAR, 0.70f, 0.68f); }
    }

    /**
     * Stops movement, raises dust from the block underfoot and plays a loud step. It has no damage
     * or knockback.
     */
    private void warningImpact(ServerLevel level) { this.getNavigation().stop(); BlockState ground = level.getBlockState(this.blockPosition().below()); level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), this.getX(), this.getY() + 0.15, this.getZ(), 18, 1.20d, 0.12d, 1.20d, 0.12d); this.playSound(SoundEvents.RAVAGER_STEP, 1.80f, 0.48f); }

    private Vec3 frontStompImpactPoint() {
        Vec3 left = getBodyZoneCenter(BrachiosaurusBodyZone.FRONT_LEFT_FOOT), right = getBodyZoneCenter(BrachiosaurusBodyZone.FRONT_RIGHT_FOOT);
        // Without a remembered threat, the UUID hash parity picks the foot, so the same individual
        // always uses the same side.
        if (rememberedThreatPosition == null) return Math.floorMod(getUUID().hashCode(), 2) == 0 ? left : right;
        // Otherwise picks the front foot nearer the threat, with ties going to the left foot.
        return left.distanceToSqr(rememberedThreatPosition) <= right.distanceToSqr(rememberedThreatPosition) ? left : right;
    }

    private void performFrontStomp(ServerLevel level) {
        // Checks the state again so a stomp that was interrupted or called outside FRONT_STOMP
        // does nothing.
        if (this.isBaby() || getBehaviorState() != BrachiosaurusBehaviorState.FRONT_STOMP) return; Vec3 forward = getBodyForwardVector(); Vec3 impact = frontStompImpactPoint();
        BlockState ground = level.getBlockState(BlockPos.containing(impact).below()); level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), impact.x, impact.y - 0.70d, impact.z, 48, 2.0d, 0.30d, 2.0d, 0.20d); this.playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.35f, 0.52f);
        // Searches 8 blocks around the impact, from 2 below to 5 above, and only valid defensive
        // targets are considered.
        AABB area = new AABB(impact.x - 8.0d, impact.y - 2.0d, impact.z - 8.0d, impact.x + 8.0d, impact.y + 5.0d, impact.z + 8.0d);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, this::isValidDefensiveTarget)) {
            Vec3 toVictim = victim.position().subtract(this.position()), flat = new Vec3(toVictim.x, 0.0d, toVictim.z);
            double frontDot = flat.horizontalDistanceSqr() < 0.01d ? 1.0d : forward.dot(flat.normalize());
            // Skips victims clearly behind the body (cosine below −0.10). Within 2.75 blocks
            // horizontally of the impact, a victim counts as pinned.
            if (frontDot < -0.10d) continue; double horizontal = horizontalDistance(victim.getBoundingBox().getCenter(), impact); boolean pinned = horizontal <= 2.75d;
            // Pinned victims take 34 damage. Others take 5 + 0.8 × (6.6 − h) up to h = 6.6, then a
            // flat 5 until the 7.2 cutoff; for example, h = 5 gives 6.28.
            if (horizontal > 7.2d) continue; float damage = pinned ? 34.0f : 5.0f + (float) Math.max(0.0d, 6.6d - horizontal) * 0.8f; victim.hurtServer((ServerLevel) victim.level(), this.damageSources().mobAttack(this), damage);
            // The latched raptor is released at the impact before knockback is applied, so the
            // release launch and the knockback both act on it. Pinned victims get the stronger
            // knockback and Slowness III for 45 ticks; others get Slowness II for 24 ticks.
            releaseLatchedRaptorOnDefensiveHit(victim, impact, pinned ? 2.35d : 1.35d, pinned ? 0.72d : 0.48d); victim.knockback(pinned ? 2.35d : 1.35d, this.getX() - victim.getX(), this.getZ() - victim.getZ()); victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, pinned ? 45 : 24, pinned ? 2 : 1), this);
        }
    }

    private void performTailSweep(ServerLevel level) {
        // Plays the sweep sound even if no victim is in range.
        if (this.isBaby() || getBehaviorState() != BrachiosaurusBehaviorState.TAIL_SWEEP) return; this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0f, 0.48f);
        Vec3 base = getBodyZoneCenter(BrachiosaurusBodyZone.TAIL_BASE), mid = getBodyZoneCenter(BrachiosaurusBodyZone.TAIL_MID), tip = getBodyZoneCenter(BrachiosaurusBodyZone.TAIL_TIP);
        level.sendParticles(ParticleTypes.CLOUD, mid.x, mid.y, mid.z, 44, 6.0d, 1.20d, 6.0d, 0.080d);
        // The search area is the union of the three tail boxes, widened by 5 horizontally and 3.5
        // vertically.
        Vec3 forward = getBodyForwardVector(); AABB area = getBodyZoneBounds(BrachiosaurusBodyZone.TAIL_BASE).minmax(getBodyZoneBounds(BrachiosaurusBodyZone.TAIL_MID)).minmax(getBodyZoneBounds(BrachiosaurusBodyZone.TAIL_TIP)).inflate(5.0d, 3.5d, 5.0d);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, this::isValidDefensiveTarget)) {
            // Skips victims mostly in front of the body (cosine above 0.72), since the tail cannot
            // reach them.
            Vec3 victimCenter = victim.getBoundingBox().getCenter(), outward = victim.position().subtract(this.position()).multiply(1.0d, 0.0d, 1.0d); if (outward.lengthSqr() < 0.01d || forward.dot(outward.normalize()) > 0.72d) continue;
            // Distance is measured to the two-segment line base → mid → tip. Within 2.8 blocks the
            // hit deals 13, up to 4.9 it deals 9, and beyond that it misses.
            double distance = Math.min(distanceToSegment(victimCenter, base, mid), distanceToSegment(victimCenter, mid, tip)); if (distance > 4.9d) continue; float damage = distance <= 2.8d ? 13.0f : 9.0f; victim.hurtServer((ServerLevel) victim.level(), this.damageSources().mobAttack(this), damage);
            // Replaces the victim's velocity with an outward throw of 1.85 plus 0.62 upward, and
            // applies Slowness III for 42 ticks.
            releaseLatchedRaptorOnDefensiveHit(victim, mid, 1.95d, 0.68d); victim.setDeltaMovement(outward.normalize().scale(1.85d).add(0.0d, 0.62d, 0.0d)); victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 42, 2), this); victim.hurtMarked = true;
        }
    }

    private void performNeckShove(ServerLevel level) {
        if (this.isBaby() || getBehaviorState() != BrachiosaurusBehaviorState.NECK_SHOVE) return; this.playSound(SoundEvents.RAVAGER_ATTACK, 1.25f, 0.72f);
        // The neck is modelled as a polyline from a point 3 forward and 6.2 up, through the lower
        // neck, upper neck and head zone centres.
        Vec3 torso = localToWorld(3.0d, 0.0d, 6.2d), lower = getBodyZoneCenter(BrachiosaurusBodyZone.LOWER_NECK), upper = getBodyZoneCenter(BrachiosaurusBodyZone.UPPER_NECK), head = getBodyZoneCenter(BrachiosaurusBodyZone.HEAD);
        AABB area = getBodyZoneBounds(BrachiosaurusBodyZone.LOWER_NECK).minmax(getBodyZoneBounds(BrachiosaurusBodyZone.UPPER_NECK)).minmax(getBodyZoneBounds(BrachiosaurusBodyZone.HEAD)).inflate(4.5d, 3.0d, 4.5d);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, area, this::isValidDefensiveTarget)) {
            // A victim within 5.4 blocks of any of the three segments is hit.
            Vec3 victimCenter = victim.getBoundingBox().getCenter(); double distance = Math.min(distanceToSegment(victimCenter, torso, lower), Math.min(distanceToSegment(victimCenter, lower, upper), distanceToSegment(victimCenter, upper, head))); if (distance > 5.4d) continue;
            // A flat 7 damage, with a raptor release at the lower neck.
            victim.hurtServer((ServerLevel) victim.level(), this.damageSources().mobAttack(this), 7.0f); releaseLatchedRaptorOnDefensiveHit(victim, lower, 1.35d, 0.44d); Vec3 push = victim.position().subtract(this.position()).multiply(1.0d, 0.0d, 1.0d);
            // Skips the push when the victim stands at this entity's exact horizontal position,
            // because the direction would be undefined.
            if (push.lengthSqr() > 0.01d) { victim.setDeltaMovement(push.normalize().scale(1.25d).add(0.0d, 0.32d, 0.0d)); victim.hurtMarked = true; }
        }
    }

    /** Throws off a velociraptor latched onto this body when a defensive attack hits it. */
    private void releaseLatchedRaptorOnDefensiveHit(LivingEntity candidate, Vec3 impactPoint, double force, double lift) { if (candidate instanceof VelociraptorEntity raptor && raptor.isAttachedTo(this)) raptor.forceAttachmentRelease(impactPoint, force, lift); }

    /**
     * Distance in the X–Z plane only; height differences are ignored.
     */
    private double horizontalDistance(Vec3 a, Vec3 b) { double dx = a.x - b.x, dz = a.z - b.z; return Math.sqrt(dx * dx + dz * dz); }
    /**
     * Projects the point onto the segment and clamps the projection to the ends. For example,
     * point (1,1,0) against (0,0,0)–(2,0,0) gives f = 0.5, closest (1,0,0), distance 1. A
     * near-zero-length segment falls back to the distance to its start.
     */
    private double distanceToSegment(Vec3 point, Vec3 start, Vec3 end) { Vec3 segment = end.subtract(start); double lengthSq = segment.lengthSqr(); if (lengthSq < 0.000001d) return point.distanceTo(start); double f = Mth.clamp(point.subtract(start).dot(segment) / lengthSq, 0.0d, 1.0d); return point.distanceTo(start.add(segment.scale(f))); }
    /**
     * Only a raptor latched onto this body or the one remembered threat can be hit, so bystanders
     * and other Brachiosaurus are untouched by area attacks.
     */
    private boolean isValidDefensiveTarget(LivingEntity entity) { if (entity == this || !entity.isAlive() || entity instanceof BrachiosaurusEntity) return false; if (entity instanceof VelociraptorEntity raptor && raptor.isAttachedTo(this)) return true; return rememberedThreatId != null && rememberedThreatId.equals(entity.getUUID()); }
    /**
     * Looks at the live threat entity if it still resolves, otherwise at its last position raised
     * one block.
     */
    private void faceRememberedThreat(ServerLevel level) { LivingEntity threat = rememberedThreatId == null ? null : level.getEntity(rememberedThreatId) instanceof LivingEntity living ? living : null; if (threat != null) this.getLookControl().setLookAt(threat, 18.0f, 8.0f); else if (rememberedThreatPosition != null) this.getLookControl().setLookAt(rememberedThreatPosition.x, rememberedThreatPosition.y + 1.0d, rememberedThreatPosition.z, 18.0f, 8.0f); }

    private void tickNeedConsequences() {
        // Full hunger grows the starvation counter, and damage starts only after 900 ticks, at
        // multiples of 100, so the first hit lands on tick 1000. super.hurtServer is used so
        // starvation does not report an injury or threat to the herd.
        if (hungerTicks >= HUNGER_MAX) { starvationTicks++; if (starvationTicks > STARVATION_GRACE_TICKS && starvationTicks % NEED_DAMAGE_INTERVAL == 0) super.hurtServer((ServerLevel) this.level(), this.damageSources().starve(), this.isBaby() ? 0.75f : 1.25f); }
        else starvationTicks = Math.max(0, starvationTicks - 4);
        // Thirst works the same way, with the first hit at tick 700 (the first multiple of 100
        // past 600). Below the maximum, dehydration recovers 5 per tick and starvation 4 per tick.
        if (thirstTicks >= THIRST_MAX) { dehydrationTicks++; if (dehydrationTicks > DEHYDRATION_GRACE_TICKS && dehydrationTicks % NEED_DAMAGE_INTERVAL == 0) super.hurtServer((ServerLevel) this.level(), this.damageSources().starve(), this.isBaby() ? 1.0f : 1.75f); }
        else dehydrationTicks = Math.max(0, dehydrationTicks - 5);
    }

    /**
     * Looks for raptors and tyrannosaurs within 34 blocks of the calf centre. A candidate aiming
     * at one of this herd's calves qualifies at any range and scores 20 better; others qualify
     * only within 22 blocks. Danger is 1.08 − d/42, clamped to 0.72..1; for example, d = 10 gives
     * about 0.842.
     */
    private void scanForCalfThreats(ServerLevel level, BrachiosaurusHerdBrain brain) { Vec3 centre = brain.calfCentre(); if (centre.equals(Vec3.ZERO)) return; AABB scan = new AABB(centre, centre).inflate(34, 18, 34); LivingEntity closestThreat = null; double best = Double.MAX_VALUE; for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, scan, e -> e.isAlive() && (e instanceof VelociraptorEntity || e instanceof TyrannosaurusEntity))) { double d = candidate.position().distanceTo(centre); boolean targetsCalf = candidate instanceof Mob mob && mob.getTarget() instanceof BrachiosaurusEntity b && b.isBaby() && b.herdId.equals(this.herdId); if (targetsCalf || d <= 22.0d) { double score = d - (targetsCalf ? 20.0d : 0.0d); if (score < best) { best = score; closestThreat = candidate; } } } if (closestThreat != null) { float danger = (float) Mth.clamp(1.08d - closestThreat.position().distanceTo(centre) / 42.0d, 0.72d, 1.0d); brain.reportCalfThreat(closestThreat, closestThreat.position(), danger, level.getGameTime()); } }

    /**
     * Leaves, flowers, grasses and ferns are edible. The findNearbyForage search scores leaves
     * separately.
     */
    private boolean isEdibleForage(BlockState state) { return state.is(BlockTags.LEAVES) || state.is(BlockTags.FLOWERS) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN); }

    private boolean consumeForageBite(ServerLevel level) {
        // A bite fails if there is no target or the block is no longer edible. A failed bite ends
        // browsing in tickPeacefulNeeds.
        if (forageDestination == null) return false; BlockPos pos = BlockPos.containing(forageDestination); BlockState state = level.getBlockState(pos); if (!isEdibleForage(state)) return false;
        // Adults reach 14 blocks, which lets them browse canopy from the ground; infants reach
        // 5.5.
        double reach = this.isBaby() ? 5.5d : 14.0d; if (this.position().distanceToSqr(Vec3.atCenterOf(pos)) > reach * reach) return false;
        // Each bite removes HUNGER_MAX / 12 = 1,600 ticks for an adult, or 19,200 / 14 = 1,371 for
        // an infant after integer division. It also clears starvation and heals a little.
        forageBites++; int fullMeals = this.isBaby() ? 14 : 12; int amount = HUNGER_MAX / fullMeals; hungerTicks = Math.max(0, hungerTicks - amount); starvationTicks = 0; this.heal(this.isBaby() ? 0.45f : 0.85f);
        Vec3 centre = Vec3.atCenterOf(pos); level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), centre.x, centre.y, centre.z, this.isBaby() ? 5 : 10, 0.28d, 0.28d, 0.28d, 0.035d); this.playSound(SoundEvents.GENERIC_EAT.value(), 0.58f, this.isBaby() ? 1.25f : 0.62f); return true;
    }

    private void finishForagingPatch(ServerLevel level) {
        // The foraged block is removed only if at least one bite was taken and mob griefing is on.
        if (forageBites > 0 && forageDestination != null && level.getGameRules().get(GameRules.MOB_GRIEFING)) { BlockPos pos = BlockPos.containing(forageDestination); BlockState state = level.getBlockState(pos); if (isEdibleForage(state)) level.destroyBlock(pos, false, this, 512); }
        // Setting the scan cooldown to 0 makes the next peaceful tick search for fresh forage.
        forageBites = 0; forageDestination = null; forageApproachDestination = null; resourceScanCooldown = 0;
    }

    @Nullable private BlockPos findDrinkableWaterBlock() {
        // Searches an 11×5×11 box around the remembered water spot, or around the entity if there
        // is none.
        BlockPos centre = BlockPos.containing(waterDestination == null ? this.position() : waterDestination); BlockPos best = null; double bestDistance = Double.MAX_VALUE;
        // Chooses the water block nearest this entity's block position, not the one nearest the
        // box centre.
        for (int x = -5; x <= 5; x++) for (int z = -5; z <= 5; z++) for (int y = -2; y <= 2; y++) { BlockPos candidate = centre.offset(x, y, z); if (!this.level().getBlockState(candidate).is(Blocks.WATER)) continue; double distance = candidate.distSqr(this.blockPosition()); if (distance < bestDistance) { bestDistance = distance; best = candidate; } }
        return best;
    }

    /**
     * Each sip removes THIRST_MAX / 11 = 1,309 ticks for an adult, or / 14 = 1,028 for an infant,
     * and clears dehydration. It fails only when no water block is in range.
     */
    private boolean drinkWaterSip(ServerLevel level) { BlockPos water = findDrinkableWaterBlock(); if (water == null) return false; waterSips++; thirstTicks = Math.max(0, thirstTicks - THIRST_MAX / (this.isBaby() ? 14 : 11)); dehydrationTicks = 0; Vec3 drink = Vec3.atCenterOf(water).add(0.0d, 0.45d, 0.0d); level.sendParticles(ParticleTypes.SPLASH, drink.x, drink.y, drink.z, this.isBaby() ? 5 : 11, 0.35d, 0.08d, 0.35d, 0.06d); this.playSound(SoundEvents.GENERIC_DRINK.value(), 0.55f, this.isBaby() ? 1.28f : 0.66f); return true; }

    /**
     * Spreads adults over 8 fixed angles around the calves by UUID hash, 9.5 blocks out for guards
     * and 13 for others. For example, slot 2 gives angle π/2, which is straight along +Z. Without
     * calves it returns the herd centre.
     */
    private Vec3 peacefulCalfGuardPoint(BrachiosaurusHerdBrain brain) { Vec3 calves = brain.calfCentre(); if (calves.equals(Vec3.ZERO)) return brain.centre(); int slot = Math.floorMod(this.getUUID().hashCode(), 8); double angle = slot * Math.PI * 2.0d / 8.0d, radius = getHerdRole() == BrachiosaurusHerdRole.CALF_GUARD ? 9.5d : 13.0d; return calves.add(Math.cos(angle) * radius, 0.0d, Math.sin(angle) * radius); }

    private void tickPeacefulNeeds(ServerLevel level, BrachiosaurusHerdBrain brain) {
        BrachiosaurusBehaviorState state = getBehaviorState();
        // States that must finish are checked first and return early, so the need checks below run
        // only when the entity is free.
        if (state == BrachiosaurusBehaviorState.WAKE && !stateExpired()) { this.getNavigation().stop(); return; }
        // behaviorTicks is already at least 1 here, so sips fall on ticks 20, 40 and so on. An
        // adult's 240-tick drink allows up to 12 sips, and drinking ends early once thirst falls
        // below 12% (1,728 ticks).
        if (state == BrachiosaurusBehaviorState.DRINK) { this.getNavigation().stop(); if (behaviorTicks % WATER_SIP_INTERVAL == 0 && !drinkWaterSip(level)) { waterDestination = null; resourceScanCooldown = 0; enterState(BrachiosaurusBehaviorState.IDLE, 28); return; } if (stateExpired() || thirstTicks < THIRST_MAX * 0.12f) { waterSips = 0; enterState(BrachiosaurusBehaviorState.IDLE, 40); } return; }
        // A bite is tried every 26 ticks, so a 220-tick adult browse allows up to 8 bites.
        // Browsing ends when a bite fails, the state expires, or hunger falls below 16% (3,072
        // ticks).
        if (state == BrachiosaurusBehaviorState.BROWSE_HIGH || state == BrachiosaurusBehaviorState.BROWSE_LOW) { this.getNavigation().stop(); if (forageDestination != null) this.getLookControl().setLookAt(forageDestination.x, forageDestination.y, forageDestination.z, 14.0f, 8.0f); if (behaviorTicks % FORAGE_BITE_INTERVAL == 0 && !consumeForageBite(level)) { finishForagingPatch(level); enterState(BrachiosaurusBehaviorState.IDLE, 28); return; } if (stateExpired() || hungerTicks < HUNGER_MAX * 0.16f) { finishForagingPatch(level); enterState(BrachiosaurusBehaviorState.IDLE, 40); } return; }
        // Fatigue drops 4 per tick resting and 8 asleep, and sleep ends as soon as it is bright
        // out. Rest or sleep that has expired continues until fatigue is below 28% (6,048 ticks).
        if (state == BrachiosaurusBehaviorState.REST || state == BrachiosaurusBehaviorState.SLEEP) { fatigueTicks = Math.max(0, fatigueTicks - (state == BrachiosaurusBehaviorState.SLEEP ? 8 : 4)); this.getNavigation().stop(); if (state == BrachiosaurusBehaviorState.SLEEP && level.isBrightOutside()) enterState(BrachiosaurusBehaviorState.WAKE, 40); else if (stateExpired() && fatigueTicks < FATIGUE_MAX * 0.28f) enterState(BrachiosaurusBehaviorState.WAKE, 40); return; }
        // A social call holds the entity still until it expires.
        if (state == BrachiosaurusBehaviorState.SOCIAL_CALL && !stateExpired()) { this.getNavigation().stop(); return; }

        // Resource scans run every 80 ticks whenever the entity reaches this point.
        if (resourceScanCooldown == 0) { resourceScanCooldown = RESOURCE_SCAN_INTERVAL; scanResources(level, brain); }
        // Water is sought when this entity's thirst passes its threshold, when herd average thirst
        // passes 0.56, or when the thirstiest calf passes 0.72. A thirsty calf can therefore pull
        // adults along to water.
        float waterNeed = this.isBaby() ? 0.48f : 0.60f; boolean herdNeedsWater = brain.averageThirstPressure() > 0.56f || brain.highestCalfThirst() > 0.72f;
        // The herd's shared water spot takes precedence over this entity's own. Within 4.2 blocks
        // (17.64 squared) of it, with water in reach, the entity drinks; otherwise it travels
        // there as MIGRATE.
        if (thirstPressure() > waterNeed || herdNeedsWater) { Vec3 water = brain.waterDestination(level.getGameTime()); if (water == null) water = waterDestination; if (water != null) { waterDestination = water; if (this.position().distanceToSqr(water) <= 17.64d && findDrinkableWaterBlock() != null) { this.getNavigation().stop(); waterSips = 0; enterState(BrachiosaurusBehaviorState.DRINK, this.isBaby() ? 180 : 240); } else { navigateTo(water, this.isBaby() ? 1.10d : 0.88d); enterState(BrachiosaurusBehaviorState.MIGRATE, 100); } return; } }
        float foodNeed = this.isBaby() ? 0.36f : 0.46f;
        // A missing forage target is looked up around the herd's shared spot. If nothing edible is
        // found and the spot is over 10 blocks away, the entity walks to its offset slot there.
        // Arrival at the standing spot means within 3.4 blocks horizontally (2.2 for infants) and
        // 2.5 vertically. Adults browse high when the food is more than 3 blocks above their feet.
        if (hungerPressure() > foodNeed) { if (forageDestination == null) { Vec3 centre = brain.forageDestination(level.getGameTime()); if (centre != null) { forageDestination = findNearbyForage(centre); forageApproachDestination = forageDestination == null ? null : findForageApproach(BlockPos.containing(forageDestination)); if (forageDestination == null && this.position().distanceToSqr(centre) > 100.0d) { navigateTo(offsetHerdDestination(centre), this.isBaby() ? 1.00d : 0.78d); enterState(BrachiosaurusBehaviorState.MIGRATE, 100); return; } } } if (forageDestination != null) { Vec3 approach = forageApproachDestination == null ? forageDestination : forageApproachDestination; boolean atApproach = this.position().subtract(approach).multiply(1.0d, 0.0d, 1.0d).length() <= (this.isBaby() ? 2.20d : 3.40d) && Math.abs(this.getY() - approach.y) <= 2.5d; if (atApproach) { this.getNavigation().stop(); boolean high = !this.isBaby() && forageDestination.y > this.getY() + 3.0d; forageBites = 0; enterState(high ? BrachiosaurusBehaviorState.BROWSE_HIGH : BrachiosaurusBehaviorState.BROWSE_LOW, this.isBaby() ? 150 : 220); } else { navigateTo(approach, this.isBaby() ? 1.00d : 0.78d); enterState(BrachiosaurusBehaviorState.WALK, 100); } return; } }
        // At high fatigue the entity rests in place only if the spot qualifies. Otherwise it walks
        // to a found site, or idles when none turns up.
        if (fatiguePressure() > 0.78f) { if (isSuitableRestSite(this.blockPosition())) { this.getNavigation().stop(); enterState(level.isBrightOutside() ? BrachiosaurusBehaviorState.REST : BrachiosaurusBehaviorState.SLEEP, level.isBrightOutside() ? 220 : 360); } else { Vec3 rest = findNearbyRestSite(); if (rest != null) { navigateTo(rest, 0.66d); enterState(BrachiosaurusBehaviorState.WALK, 100); } else enterState(BrachiosaurusBehaviorState.IDLE, 50); } return; }
        // Infants use calf cohesion and skip the adult guarding and migration logic.
        if (isBaby()) { tickCalfCohesion(level, brain); return; }
        // Adults drift back to their calf-guard point once more than 6 blocks (guards) or 10
        // blocks (others) away.
        if (brain.calfCount() > 0) { Vec3 guardPoint = peacefulCalfGuardPoint(brain); double takeoverRadius = getHerdRole() == BrachiosaurusHerdRole.CALF_GUARD ? 6.0d : 10.0d; if (!guardPoint.equals(Vec3.ZERO) && this.position().distanceToSqr(guardPoint) > takeoverRadius * takeoverRadius) { navigateTo(guardPoint, 0.82d); enterState(BrachiosaurusBehaviorState.FOLLOW_HERD, 90); return; } }
        // Followers keep station on the leader and move once more than 7 blocks (49 squared) from
        // their slot.
        BrachiosaurusEntity leader = brain.resolveLeader(level); if (leader != null && leader != this) { Vec3 slot = herdTravelSlot(leader); if (this.position().distanceToSqr(slot) > 49.0d) { navigateTo(slot, 0.92d); enterState(BrachiosaurusBehaviorState.FOLLOW_HERD, 100); return; } }
        // The herd counts as cohesive when it has no calves or the calves stay within 18 blocks of
        // the adult centre; the herd migrates only in that case.
        boolean cohesive = brain.calfCount() == 0 || brain.calfCentre().distanceTo(brain.adultCentre()) <= CALF_SAFE_RADIUS;
        // The leader picks a new shared destination when there is none or it is within 6 blocks of
        // it. It starts moving only when (game time + UUID hash) mod 200 is 0, which is once every
        // 200 ticks at a phase unique to it, and only while the herd is cohesive.
        if (brain.isLeader(this)) { Vec3 destination = brain.migrationDestination(level.getGameTime()); if (destination == null || this.position().distanceToSqr(destination) < 36.0d) { destination = pickMigrationDestination(); brain.setMigrationDestination(destination, level.getGameTime(), 900); } migrationDestination = destination; long migrationPhase = Math.floorMod(level.getGameTime() + this.getUUID().hashCode(), 200L); if (cohesive && migrationPhase == 0L) { navigateTo(destination, 0.72d); enterState(BrachiosaurusBehaviorState.MIGRATE, 120); return; } }
        else { Vec3 leaderDestination = brain.migrationDestination(level.getGameTime()); if (leaderDestination != null && cohesive) { Vec3 subordinateSlot = offsetHerdDestination(leaderDestination); if (this.position().distanceToSqr(subordinateSlot) > 64.0d) { navigateTo(subordinateSlot, 0.82d); enterState(BrachiosaurusBehaviorState.FOLLOW_HERD, 120); return; } } }
        // With no cooldown and more than one member, there is a 1.2% chance per tick of a roar
        // that holds for 110 ticks (48 for infants). The roar then blocks another for 700 ticks.
        if (socialCooldown == 0 && brain.adultCount() + brain.calfCount() > 1 && random.nextFloat() < 0.012f) { socialCooldown = 700; enterState(BrachiosaurusBehaviorState.SOCIAL_CALL, this.isBaby() ? 48 : 110); this.playSound(SoundEvents.RAVAGER_ROAR, this.isBaby() ? 0.35f : 1.15f, this.isBaby() ? 1.55f : 0.48f); return; }
        // Reached when nothing above applied. Without calves there is a 5% chance to wander to a
        // point 35% of the way from home toward a new route destination; otherwise the entity
        // idles for 80–179 ticks.
        if (stateExpired() || state == BrachiosaurusBehaviorState.ALERT || state == BrachiosaurusBehaviorState.IDLE) { if (brain.calfCount() == 0 && random.nextFloat() < 0.05f) { Vec3 drift = pickMigrationDestination().subtract(Vec3.atCenterOf(this.homePosition)).scale(0.35d).add(Vec3.atCenterOf(this.homePosition)); navigateTo(drift, 0.68d); enterState(BrachiosaurusBehaviorState.WALK, 100); } else enterState(BrachiosaurusBehaviorState.IDLE, 80 + random.nextInt(100)); }
    }

    /**
     * A calf follows its living mother, then its father, then the nearest adult. It stays within
     * 3.5 blocks while freshly hatched and 5.5 after that, hurrying at speed 1.24 as REGROUP when
     * no adult is within 18 blocks. When close and its state has expired, it calls 10% of the
     * time, listens about 10.8% (0.9 × 0.12), and otherwise idles.
     */
    private void tickCalfCohesion(ServerLevel level, BrachiosaurusHerdBrain brain) { BrachiosaurusEntity parent = (motherId != null && level.getEntity(motherId) instanceof BrachiosaurusEntity mother && mother.isAlive()) ? mother : (fatherId != null && level.getEntity(fatherId) instanceof BrachiosaurusEntity father && father.isAlive() ? father : null); Vec3 target = parent != null ? parent.position() : brain.nearestAdultPosition(this.position()); double nearField = freshlyHatched ? 3.5d : 5.5d; if (target != null && this.position().distanceToSqr(target) > nearField * nearField) { navigateTo(target, distanceToNearestAdult() > CALF_SAFE_RADIUS ? 1.24d : 1.05d); enterState(distanceToNearestAdult() > CALF_SAFE_RADIUS ? BrachiosaurusBehaviorState.REGROUP : BrachiosaurusBehaviorState.FOLLOW_HERD, 80); } else if (stateExpired()) { if (random.nextFloat() < 0.10f) enterState(BrachiosaurusBehaviorState.SOCIAL_CALL, 48); else if (random.nextFloat() < 0.12f) enterState(BrachiosaurusBehaviorState.LISTEN, 70); else enterState(BrachiosaurusBehaviorState.IDLE, 70 + random.nextInt(80)); } }

    /**
     * Scanning starts at lower thresholds than acting on a need, so targets are ready before they
     * are needed. Infants search food around the adult centre, and adults search around the herd's
     * shared spot. A forage block with no standing spot beside it is dropped before it is shared
     * with the herd.
     */
    private void scanResources(ServerLevel level, BrachiosaurusHerdBrain brain) { if (thirstPressure() > 0.34f || brain.averageThirstPressure() > 0.42f) { Vec3 water = findNearbyWater(); if (water != null) { waterDestination = water; brain.setWaterDestination(water, level.getGameTime(), 900); } } if (hungerPressure() > 0.28f || brain.averageHungerPressure() > 0.40f) { Vec3 foodCentre = this.position(); if (this.isBaby()) { Vec3 adults = brain.adultCentre(); if (!adults.equals(Vec3.ZERO)) foodCentre = adults; } else { Vec3 existingHerdTarget = brain.forageDestination(level.getGameTime()); if (existingHerdTarget != null) foodCentre = existingHerdTarget; } forageDestination = findNearbyForage(foodCentre); forageApproachDestination = forageDestination == null ? null : findForageApproach(BlockPos.containing(forageDestination)); if (forageDestination != null && forageApproachDestination == null) forageDestination = null; if (forageDestination != null) brain.setForageDestination(forageDestination, level.getGameTime(), 900); } }

    /**
     * Tries 120 random blocks within ±16 horizontally and ±3 vertically. A water block counts only
     * if one horizontal neighbour is air over a solid-render block, and that shore block, not the
     * water, becomes the destination.
     */
    @Nullable private Vec3 findNearbyWater() {
        BlockPos origin = this.blockPosition(); BlockPos best = null; double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < 120; i++) { BlockPos water = origin.offset(random.nextInt(33) - 16, random.nextInt(7) - 3, random.nextInt(33) - 16); if (!this.level().getBlockState(water).is(Blocks.WATER)) continue; BlockPos valid = null; for (Direction dir : Direction.Plane.HORIZONTAL) { BlockPos shore = water.relative(dir); if (this.level().getBlockState(shore).isAir() && this.level().getBlockState(shore.below()).isSolidRender()) { valid = shore; break; } } if (valid != null) { double d = valid.distSqr(origin); if (d < bestDistance) { bestDistance = d; best = valid; } } }
        return best == null ? null : Vec3.atCenterOf(best);
    }

    /**
     * Searches around the entity's own position.
     */
    @Nullable private Vec3 findNearbyForage() { return findNearbyForage(this.position()); }

    /**
     * Tries 140 random blocks within ±17 horizontally, from 2 below the centre up to 4 above for
     * infants or 12 above for adults.
     */
    @Nullable private Vec3 findNearbyForage(Vec3 foodCentre) {
        BlockPos centre = BlockPos.containing(foodCentre); BlockPos best = null; double bestScore = Double.MAX_VALUE; int verticalRange = this.isBaby() ? 7 : 15;
        // Lower scores win; the base score is squared distance to the centre. Infants add 3 per
        // block of height difference and refuse anything over 3 above. Adults subtract 6 for
        // leaves at least 3 above and add 4 for everything else. For example, grass 4 blocks away
        // scores 16 + 4 = 20, which beats leaves at dx 5, dy 6 scoring 61 − 6 = 55.
        for (int i = 0; i < 140; i++) { BlockPos pos = centre.offset(random.nextInt(35) - 17, random.nextInt(verticalRange) - 2, random.nextInt(35) - 17); BlockState state = this.level().getBlockState(pos); boolean leaves = state.is(BlockTags.LEAVES), forage = isEdibleForage(state) && !leaves; if ((!leaves && !forage) || (this.isBaby() && pos.getY() > centre.getY() + 3)) continue; double score = (this.isBaby() ? Math.abs(pos.getY() - centre.getY()) * 3.0d : (leaves && pos.getY() >= centre.getY() + 3 ? -6.0d : 4.0d)) + pos.distSqr(centre); if (score < bestScore) { bestScore = score; best = pos; } }
        return best == null ? null : Vec3.atCenterOf(best);
    }

    /** Finds a torso-clear standing patch beside the target forage; adults may stand on solid terrain and reach upward. */
    @Nullable private Vec3 findForageApproach(BlockPos target) {
        // Candidates lie on square rings 1–6 around the target, starting at ring 2 for leaves so
        // the body is not placed under the canopy being eaten. Each needs a sturdy floor at the
        // surface height and 11 replaceable blocks of headroom (5 for infants). The score is
        // squared distance from this entity plus twice the ring.
        BlockPos best = null; double bestScore = Double.MAX_VALUE; int minimum = this.level().getBlockState(target).is(BlockTags.LEAVES) ? 2 : 1, radius = 6, clearance = this.isBaby() ? 5 : 11;
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) { int ring = Math.max(Math.abs(x), Math.abs(z)); if (ring < minimum || ring > radius) continue; int surfaceX = target.getX() + x, surfaceZ = target.getZ() + z, surfaceY = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, surfaceX, surfaceZ); BlockPos feet = new BlockPos(surfaceX, surfaceY, surfaceZ); if (!this.level().getBlockState(feet.below()).isFaceSturdy(this.level(), feet.below(), Direction.UP)) continue; boolean constructionSafe = true; for (int h = 0; h < clearance; h++) if (!this.level().getBlockState(feet.above(h)).canBeReplaced()) { constructionSafe = false; break; } if (!constructionSafe) continue; double score = feet.distSqr(this.blockPosition()) + ring * 2.0d; if (score < bestScore) { bestScore = score; best = feet; } }
        return best == null ? null : Vec3.atBottomCenterOf(best);
    }

    /**
     * Assigns one of six slots behind the leader by UUID hash. Rank 1–3 sets how far back (15, 19
     * or 23 blocks) and how far out (9, 11 or 13), and slot parity picks the side. For example,
     * slot 4 is rank 3 on the −side.
     */
    private Vec3 herdTravelSlot(BrachiosaurusEntity other) { Vec3 leaderForward = other.getBodyForwardVector(); Vec3 side = new Vec3(-leaderForward.z, 0.0d, leaderForward.x); int slot = Math.floorMod(this.getUUID().hashCode(), 6), rank = slot / 2 + 1; double lane = (slot & 1) == 0 ? -1.0d : 1.0d; return other.position().subtract(leaderForward.scale(11.0d + rank * 4.0d)).add(side.scale(lane * (7.0d + rank * 2.0d))); }

    /**
     * Gives each member one of 8 angles and a radius of 8, 11.5 or 15 blocks around a shared
     * point, so members do not all converge on one spot. For example, slot 5 gives angle 5π/4 at
     * radius 15.
     */
    private Vec3 offsetHerdDestination(Vec3 centre) { int slot = Math.floorMod(this.getUUID().hashCode(), 8); double angle = slot * Math.PI * 2.0d / 8.0d, radius = 8.0d + slot % 3 * 3.5d; return centre.add(Math.cos(angle) * radius, 0.0d, Math.sin(angle) * radius); }

    private boolean isSuitableRestSite(BlockPos center) {
        // For adults, another same-herd adult within 14.5 blocks horizontally and 6 vertically
        // rules the site out.
        if (!this.isBaby() && this.level().getEntitiesOfClass(BrachiosaurusEntity.class, new AABB(center).inflate(HERD_RESTING_SPACING, 6.0d, HERD_RESTING_SPACING), entity -> entity != this && entity.isAlive() && !entity.isBaby() && entity.herdId.equals(this.herdId)).size() > 0) return false;
        int centreHeight = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX(), center.getZ());
        int[] reference = {-4, 0, 4};
        // Samples a 3×3 grid 4 blocks apart, and every sample must lie within 1 block of the
        // centre's surface height.
        for (int x : reference) for (int z : reference) if (Math.abs(this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX() + x, center.getZ() + z) - centreHeight) > 1) return false;
        return isTorsoRouteClear(new BlockPos(center.getX(), centreHeight, center.getZ()));
    }

    /**
     * Tries 28 random surface points 8–26 blocks away and returns the first that qualifies, or
     * null.
     */
    @Nullable private Vec3 findNearbyRestSite() { BlockPos origin = this.blockPosition(); for (int i = 0; i < 28; i++) { double a = random.nextDouble() * Math.PI * 2.0d, r = 8.0d + random.nextDouble() * 18.0d; int x = origin.getX() + (int) Math.round(Math.cos(a) * r), z = origin.getZ() + (int) Math.round(Math.sin(a) * r), y = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); BlockPos rest = new BlockPos(x, y, z); if (isSuitableRestSite(rest)) return Vec3.atBottomCenterOf(rest); } return null; }

    /** Chooses a nearby open herd lane rather than sending the whole herd through blocks and canopy. */
    private Vec3 pickMigrationDestination() { Vec3 home = this.homePosition.equals(BlockPos.ZERO) ? this.position() : Vec3.atCenterOf(this.homePosition); for (int i = 0; i < 18; i++) { double angle = random.nextDouble() * Math.PI * 2.0d, distance = 30.0d + random.nextDouble() * 46.0d; Vec3 candidate = resolveOpenRouteDestination(home.add(Math.cos(angle) * distance, 0.0d, Math.sin(angle) * distance)); if (candidate != null) return candidate; } return home; }

    @Nullable private Vec3 resolveOpenRouteDestination(Vec3 target) {
        int targetX = Mth.floor(target.x), targetZ = Mth.floor(target.z); Vec3 best = null; double bestScore = Double.MAX_VALUE;
        // Checks the target column, then 12 points on each ring at 3, 6, 9 and 12 blocks, 49
        // columns in all. The score is squared distance to the target plus 3 per block of height
        // change from the entity, and null is returned when no column has a clear torso space.
        for (int ring = 0; ring <= 12; ring += 3) { int samples = ring == 0 ? 1 : 12; for (int sample = 0; sample < samples; sample++) { double angle = samples == 1 ? 0.0d : sample * Math.PI * 2.0d / samples; int x = targetX + (int) Math.round(Math.cos(angle) * ring), z = targetZ + (int) Math.round(Math.sin(angle) * ring), y = this.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); BlockPos pos = new BlockPos(x, y, z); if (!isTorsoRouteClear(pos)) continue; double altitudePenalty = Math.abs(y - this.getY()) * 3.0d, score = Vec3.atBottomCenterOf(pos).distanceToSqr(target) + altitudePenalty; if (score < bestScore) { bestScore = score; best = Vec3.atBottomCenterOf(pos); } } }
        return best;
    }

    private boolean isTorsoRouteClear(BlockPos foot) {
        // Needs a sturdy block under the feet.
        BlockPos floor = foot.below(); if (!this.level().getBlockState(floor).isFaceSturdy(this.level(), floor, Direction.UP)) return false;
        // Every block in the radius-4, 11-high disc must be replaceable, except leaves at 7 or
        // more above the feet. Those are the layers clearObstructingFoliage removes.
        for (int x = -ADULT_TORSO_CLEARANCE_RADIUS; x <= ADULT_TORSO_CLEARANCE_RADIUS; x++) for (int z = -ADULT_TORSO_CLEARANCE_RADIUS; z <= ADULT_TORSO_CLEARANCE_RADIUS; z++) { if (x * x + z * z > ADULT_TORSO_CLEARANCE_RADIUS * ADULT_TORSO_CLEARANCE_RADIUS) continue; for (int y = 0; y < ADULT_TORSO_CLEARANCE_HEIGHT; y++) { BlockState state = this.level().getBlockState(foot.offset(x, y, z)); if (state.canBeReplaced()) continue; if (state.is(BlockTags.LEAVES) && y >= 7) continue; return false; } }
        return true;
    }

    private void navigateTo(Vec3 target, double speed) {
        // A movement-locking state ignores new navigation requests.
        if (getBehaviorState().locksMovement()) return; Vec3 routed = target;
        // Adults reroute to open ground at most every 30 ticks unless the requested target has
        // moved more than 6 blocks from the cached route. Infants path straight to the raw target.
        if (!this.isBaby() && (navigationRepathCooldown == 0 || resolvedNavigationTarget == null || resolvedNavigationTarget.distanceToSqr(target) > 36.0d)) { Vec3 resolved = resolveOpenRouteDestination(target); if (resolved != null) { resolvedNavigationTarget = resolved; routed = resolved; } navigationRepathCooldown = 30; }
        else if (resolvedNavigationTarget != null) routed = resolvedNavigationTarget;
        // Starvation and dehydration past their grace periods multiply speed by 0.82 and 0.74;
        // with both, speed falls to about 0.607 of the request.
        double need = 1.0d; if (starvationTicks > STARVATION_GRACE_TICKS) need *= 0.82d; if (dehydrationTicks > DEHYDRATION_GRACE_TICKS) need *= 0.74d;
        this.getNavigation().moveTo(routed.x, routed.y, routed.z, speed * need);
    }

    /**
     * Each pressure is the counter as a fraction of its maximum, 0..1, compared against the
     * thresholds in the needs logic.
     */
    private float hungerPressure() { return hungerTicks / (float) HUNGER_MAX; }
    private float thirstPressure() { return thirstTicks / (float) THIRST_MAX; }
    private float fatiguePressure() { return fatigueTicks / (float) FATIGUE_MAX; }

    /**
     * Flattened look direction, falling back to +Z when looking straight up or down.
     */
    private Vec3 horizontalLook() { Vec3 look = this.getLookAngle(), flat = new Vec3(look.x, 0.0d, look.z); return flat.lengthSqr() < 0.01d ? new Vec3(0.0d, 0.0d, 1.0d) : flat.normalize(); }

    /**
     * Re-requesting the current unexpired state does nothing, so callers can request a state every
     * tick without restarting it. Any actual entry bumps the animation sequence, restarts the
     * timer, clears the attack flags and resets bite or sip counts. A movement-locking state also
     * halts the current path.
     */
    private void enterState(BrachiosaurusBehaviorState state, int duration) { if (getBehaviorState() == state && behaviorDuration > 0 && !stateExpired()) return; this.entityData.set(BEHAVIOR_STATE, state.id()); if (state == BrachiosaurusBehaviorState.BROWSE_HIGH || state == BrachiosaurusBehaviorState.BROWSE_LOW) forageBites = 0; else if (state == BrachiosaurusBehaviorState.DRINK) waterSips = 0; advanceAnimationSequence(); behaviorTicks = 0; behaviorDuration = Math.max(1, duration); attackApplied = false; attackTelegraphPlayed = false; if (state.locksMovement()) this.getNavigation().stop(); }
    /**
     * A duration of 1 expires after the next tick's increment.
     */
    private boolean stateExpired() { return behaviorTicks >= behaviorDuration; }

    /**
     * Vanilla melee is disabled, so all damage comes from the zone attacks.
     */
    @Override public boolean doHurtTarget(ServerLevel level, Entity target) { return false; }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer((ServerLevel) this.level(), source, amount);
        // Any successful hit is reported to the herd, and an injured calf also raises a
        // full-danger calf threat. A calf regroups. Damage from a latched raptor caps the cooldown
        // at 6, so the raptor check on the next tick can counterattack. Any other hit outside an
        // attack shows HURT and caps the cooldown at 18.
        if (hurt && !this.level().isClientSide() && this.level() instanceof ServerLevel sl) { LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null; Vec3 threatPosition = source.getSourcePosition() == null ? this.position() : source.getSourcePosition(); BrachiosaurusHerdBrain brain = herdBrain(); brain.reportInjury(attacker, threatPosition, level.getGameTime()); if (isBaby()) brain.reportCalfThreat(attacker, threatPosition, 1.0f, level.getGameTime()); rememberedThreatId = attacker == null ? null : attacker.getUUID(); rememberedThreatPosition = threatPosition; if (isBaby()) enterState(BrachiosaurusBehaviorState.REGROUP, 70); else if (attacker instanceof VelociraptorEntity hostile && hostile.isAttachedTo(this)) attackCooldown = Math.min(attackCooldown, 6); else if (!getBehaviorState().isDefensiveAttack()) { enterState(BrachiosaurusBehaviorState.HURT, 24); attackCooldown = Math.min(attackCooldown, 18); } }
        return hurt;
    }

    /**
     * DYING lasts 144 ticks, which matches the countdown in tickDeath.
     */
    @Override public void die(DamageSource source) { enterState(BrachiosaurusBehaviorState.DYING, 144); super.die(source); }
    /**
     * Holds the body for 143 ticks so the death animation can finish. It then sets deathTime to 19
     * and calls the inherited tickDeath, which in vanilla increments deathTime and removes the
     * body at 20.
     */
    @Override protected void tickDeath() { if (this.deathTime < 143) this.deathTime++; else { enterState(BrachiosaurusBehaviorState.DEAD, Integer.MAX_VALUE); this.deathTime = 19; super.tickDeath(); } }
    /**
     * Falls of 9.5 blocks or less cause no damage, and longer falls use 42% of the multiplier.
     */
    @Override public boolean causeFallDamage(double distance, float damageMultiplier, DamageSource source) { return distance > 9.5d && super.causeFallDamage(distance, damageMultiplier * 0.42f, source); }

    /**
     * Scalable dimensions; refreshDimensions must run after an age change.
     */
    @Override public EntityDimensions getDefaultDimensions(Pose pose) { return this.isBaby() ? EntityDimensions.scalable(INFANT_WIDTH, INFANT_HEIGHT) : EntityDimensions.scalable(ADULT_WIDTH, ADULT_HEIGHT); }

    /** Enlarged bounds covering the neck and tail; also used as the projectile zone scan area. */
    @Override public AABB getBoundingBoxForRenderAtEyePosition() {
        // An adult's box grows by 30 horizontally and 15 vertically on each side. An 8.5-wide,
        // 13.1-tall hitbox becomes 68.5 wide and 43.1 tall, which contains the tail tip at 16.8
        // back and the head at 19.6 up.
        return this.getBoundingBox().inflate(this.isBaby() ? 3.80d : 30.0d, this.isBaby() ? 2.80d : 15.0d, this.isBaby() ? 3.80d : 30.0d);
    }
    /**
     * Infants use a fixed 3.1 eye height rather than a scaled adult value.
     */
    @Override protected float getStandingEyeHeight(Pose pose, EntityDimensions dimensions) { return this.isBaby() ? 3.1f : ADULT_EYE_HEIGHT; }

    /**
     * Any block item whose default state is tagged as leaves counts as food, both for hand-feeding
     * and for the inherited breeding logic.
     */
    @Override public boolean isFood(ItemStack stack) { return stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock().defaultBlockState().is(BlockTags.LEAVES); }

    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Feeding works only when injured, healing 8 (4 for infants) and removing 2,400 hunger
        // ticks, and creative players keep the item. At full health the item goes to the inherited
        // interaction.
        ItemStack held = player.getItemInHand(hand); if (this.isFood(held) && this.getHealth() < this.getMaxHealth()) { if (!this.level().isClientSide()) { this.heal(this.isBaby() ? 4.0f : 8.0f); this.hungerTicks = Math.max(0, this.hungerTicks - 2_400); if (!player.getAbilities().instabuild) held.shrink(1); } return InteractionResult.SUCCESS; }
        return super.mobInteract(player, hand);
    }

    /**
     * The child is placed in this parent's herd with this entity recorded as the mother, and the
     * partner as father if it is a Brachiosaurus.
     */
    @Override @Nullable public BrachiosaurusEntity getBreedOffspring(ServerLevel level, AgeableMob partner) { BrachiosaurusEntity child = ModEntities.BRACHIOSAURUS.get().create(level, EntitySpawnReason.COMMAND); if (child != null) child.initializeHatch(this.blockPosition(), this.herdId, this.getUUID(), partner instanceof BrachiosaurusEntity parent ? parent.getUUID() : null); return child; }

    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        // Counts living herd members, calves and eggs within 110 blocks horizontally and 28
        // vertically; members already include calves.
        AABB herdRegion = this.getBoundingBox().inflate(110.0d, 28.0d, 110.0d); long members = level.getEntitiesOfClass(BrachiosaurusEntity.class, herdRegion, entity -> entity.isAlive() && this.herdId.equals(entity.herdId)).size(); long calves = level.getEntitiesOfClass(BrachiosaurusEntity.class, herdRegion, entity -> entity.isAlive() && entity.isBaby() && this.herdId.equals(entity.herdId)).size(); long eggs = level.getEntitiesOfClass(BrachiosaurusEggEntity.class, herdRegion, entity -> entity.isAlive() && entity.belongsToHerd(this.herdId)).size();
        // Refuses to lay when members plus eggs would reach 10 or calves plus eggs would reach 4.
        // For example, 7 members and 3 eggs already total 10.
        if (members + eggs >= 10 || calves + eggs >= 4) { cancelFailedEggLaying(partner); return; }
        BrachiosaurusEggEntity egg = ModEntities.BRACHIOSAURUS_EGG.get().create(level, EntitySpawnReason.COMMAND); if (egg == null) { cancelFailedEggLaying(partner); return; }
        // The nest search starts midway between the parents at the lower parent's height.
        UUID mother = this.getUUID(), father = partner instanceof BrachiosaurusEntity biparental ? biparental.getUUID() : null; egg.initializeNaturalEgg(this.herdId, mother, father); BlockPos nest = findEggPlacement(level, BlockPos.containing((this.getX() + partner.getX()) * 0.5d, Math.min(this.getY(), partner.getY()), (this.getZ() + partner.getZ()) * 0.5d), egg);
        if (nest == null) { cancelFailedEggLaying(partner); return; }
        // The egg is snapped to the centre of the chosen block. If spawning fails, both parents
        // are reset like any other failure.
        egg.absSnapTo(nest.getX() + 0.5d, nest.getY(), nest.getZ() + 0.5d, this.getYRot(), 0.0f); if (!level.addFreshEntity(egg)) { cancelFailedEggLaying(partner); return; }
        // A successful laying starts a 6,000-tick breeding cooldown on both parents and clears
        // their love state.
        int nextBreedingDelay = 6_000; this.setAge(nextBreedingDelay); partner.setAge(nextBreedingDelay); this.resetLove(); partner.resetLove(); level.broadcastEntityEvent(this, (byte) 18);
    }

    /**
     * Both parents are reset to age 0 with love cleared, so they can breed again right away.
     */
    private void cancelFailedEggLaying(Animal partner) { this.setAge(0); partner.setAge(0); this.resetLove(); partner.resetLove(); }

    @Nullable private BlockPos findEggPlacement(ServerLevel level, BlockPos centre, BrachiosaurusEggEntity egg) {
        // Walks square rings of radius 0 to 5, visiting only perimeter cells on rings above 0. A
        // cell needs a sturdy floor, no fluid at the surface, and room for the egg's box. The egg
        // is moved to each candidate while testing, so it ends at the last position tried.
        for (int radius = 0; radius <= 5; radius++) for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) { if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) continue; int rawX = centre.getX() + x, rawZ = centre.getZ() + z, y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, rawX, rawZ); BlockPos pos = new BlockPos(rawX, y, rawZ), floor = pos.below(); if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP) || !level.getFluidState(pos).isEmpty()) continue; egg.absSnapTo(rawX + 0.5d, y, rawZ + 0.5d, this.getYRot(), 0.0f); if (level.noCollision(egg, egg.getBoundingBox())) return pos; }
        return null;
    }

    @Nullable @Override public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Starting needs are random but below about a third of their maxima (a quarter for
        // fatigue), so a new spawn is under every adult action threshold.
        this.homePosition = this.blockPosition(); this.hungerTicks = random.nextInt(6_400); this.thirstTicks = random.nextInt(4_800); this.fatigueTicks = random.nextInt(5_400);
        // Joins the herd and home of whichever living Brachiosaurus within 48 blocks the query
        // returns first.
        if (level instanceof ServerLevel serverLevel) { BrachiosaurusEntity nearest = serverLevel.getEntitiesOfClass(BrachiosaurusEntity.class, this.getBoundingBox().inflate(HERD_JOIN_RADIUS), entity -> entity != this && entity.isAlive()).stream().findFirst().orElse(null); if (nearest != null) { this.herdId = nearest.herdId; this.homePosition = nearest.homePosition; } }
        // Dimensions are refreshed before the inherited spawn setup, and age attributes are
        // applied after it.
        this.refreshDimensions(); SpawnGroupData spawnData = super.finalizeSpawn(level, difficulty, EntitySpawnReason.NATURAL, data); ensureAgeAttributes(); return spawnData;
    }

    /**
     * Saves this member's copy of the herd brain state, so a herd can be restored from any member
     * that loads.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.store("HerdId", UUIDUtil.CODEC, this.herdId); output.putInt("HomeX", this.homePosition.getX()); output.putInt("HomeY", this.homePosition.getY()); output.putInt("HomeZ", this.homePosition.getZ()); output.putInt("Hunger", this.hungerTicks); output.putInt("Thirst", this.thirstTicks); output.putInt("Fatigue", this.fatigueTicks); output.putInt("StarvationTicks", this.starvationTicks); output.putInt("DehydrationTicks", this.dehydrationTicks); output.putInt("AttackCooldown", this.attackCooldown); output.putBoolean("FreshlyHatched", this.freshlyHatched); if (this.motherId != null) output.store("MotherId", UUIDUtil.CODEC, this.motherId); if (this.fatherId != null) output.store("FatherId", UUIDUtil.CODEC, this.fatherId); if (this.level() instanceof ServerLevel sl) { CompoundTag herdState = new CompoundTag(); herdBrain().savePersistentState(herdState, sl.getGameTime()); output.store("HerdState", CompoundTag.CODEC, herdState); } }
    /**
     * A missing herd id gives a new herd of one, and saved needs are clamped to their ranges. The
     * behaviour resets to IDLE for one tick. Clearing ageAttributesInitialized makes
     * ensureAgeAttributes reapply stats for the loaded age. The herd state is kept pending until
     * the next server tick.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); this.herdId = input.read("HerdId", UUIDUtil.CODEC).isPresent() ? input.read("HerdId", UUIDUtil.CODEC).orElse(null) : UUID.randomUUID(); this.homePosition = new BlockPos(input.getIntOr("HomeX", 0), input.getIntOr("HomeY", 0), input.getIntOr("HomeZ", 0)); this.hungerTicks = Mth.clamp(input.getIntOr("Hunger", 0), 0, HUNGER_MAX); this.thirstTicks = Mth.clamp(input.getIntOr("Thirst", 0), 0, THIRST_MAX); this.fatigueTicks = Mth.clamp(input.getIntOr("Fatigue", 0), 0, FATIGUE_MAX); this.starvationTicks = Math.max(0, input.getIntOr("StarvationTicks", 0)); this.dehydrationTicks = Math.max(0, input.getIntOr("DehydrationTicks", 0)); this.attackCooldown = Math.max(0, input.getIntOr("AttackCooldown", 0)); this.freshlyHatched = input.getBooleanOr("FreshlyHatched", false); this.motherId = input.read("MotherId", UUIDUtil.CODEC).isPresent() ? input.read("MotherId", UUIDUtil.CODEC).orElse(null) : null; this.fatherId = input.read("FatherId", UUIDUtil.CODEC).isPresent() ? input.read("FatherId", UUIDUtil.CODEC).orElse(null) : null; this.pendingHerdStateTag = ValueIn.hasCompound(input, "HerdState") ? input.read("HerdState", CompoundTag.CODEC).orElse(null) : null; this.entityData.set(BEHAVIOR_STATE, BrachiosaurusBehaviorState.IDLE.id()); this.behaviorTicks = 0; this.behaviorDuration = 1; this.refreshDimensions(); this.ageAttributesInitialized = false; ensureAgeAttributes(); }

    private PlayState animationController(AnimationTest<BrachiosaurusEntity> test) {
        BrachiosaurusBehaviorState behaviour = getBehaviorState();
        // Counts as moving if GeckoLib reports it or horizontal speed squared is above 0.0004,
        // which is 0.02 blocks per tick.
        boolean animationMoving = test.isMoving() || getDeltaMovement().horizontalDistanceSqr() > 0.0004d;
        if (animationMoving) lastAnimationMovementTick = this.tickCount;
        // Moving counts for 3 ticks after motion stops, so brief pauses do not flicker the walk
        // cycle.
        boolean recentlyMoving = animationMoving || this.tickCount - lastAnimationMovementTick <= 3;
        boolean dying = this.isDeadOrDying() || behaviour == BrachiosaurusBehaviorState.DYING || behaviour == BrachiosaurusBehaviorState.DEAD;
        // Any death overrides the clip. A moving PROTECT_CALF plays the fast walk, and the moving
        // idle, travel and follow states collapse into WALK, with FAST_WALK kept as is.
        if (dying) behaviour = BrachiosaurusBehaviorState.DYING; else if (behaviour == BrachiosaurusBehaviorState.PROTECT_CALF && recentlyMoving) behaviour = BrachiosaurusBehaviorState.FAST_WALK; else if ((behaviour == BrachiosaurusBehaviorState.IDLE || behaviour == BrachiosaurusBehaviorState.WALK || behaviour == BrachiosaurusBehaviorState.FOLLOW_HERD || behaviour == BrachiosaurusBehaviorState.MIGRATE || behaviour == BrachiosaurusBehaviorState.FAST_WALK) && recentlyMoving) behaviour = behaviour == BrachiosaurusBehaviorState.FAST_WALK ? BrachiosaurusBehaviorState.FAST_WALK : BrachiosaurusBehaviorState.WALK;
        String infantPrefix = "animation.brachiosaurus_infant.";
        // An alarmed infant plays a one-shot startle hop that continues into a curious idle loop.
        // The sequence number in the key replays the hop on each new alert.
        if (this.isBaby() && !dying && (behaviour == BrachiosaurusBehaviorState.ALERT || behaviour == BrachiosaurusBehaviorState.PROTECT_CALF)) {
            String startleKey = "infant:" + behaviour.id() + ":" + entityData.get(ANIMATION_SEQUENCE) + ":startle_to_idle";
            if (!startleKey.equals(activeAnimationKey)) { test.controller().reset(); activeAnimationKey = startleKey; }
            return test.setAndContinue(AnimationClipCache.onceThenLoop(infantPrefix + "startle_hop", infantPrefix + "idle_curious"));
        }
        String clip = (this.isBaby() ? infantPrefix : "animation.brachiosaurus.") + behaviour.clip(this.isBaby()); boolean loop = behaviour.looping() && !dying;
        String sequenceKey = (this.isBaby() ? "infant:" : "adult:") + behaviour.id() + ":" + entityData.get(ANIMATION_SEQUENCE) + ":" + clip;
        // A key change resets the controller only for one-shot clips, so looping clips change
        // without a restart.
        if (!sequenceKey.equals(activeAnimationKey)) { if (!loop) test.controller().reset(); activeAnimationKey = sequenceKey; }
        // Dying uses the clip's JSON-defined behaviour; otherwise the clip loops or plays once
        // according to the state.
        return test.setAndContinue(dying ? AnimationClipCache.json(clip) : loop ? AnimationClipCache.loop(clip) : AnimationClipCache.once(clip));
    }

    /**
     * Wraps to 0 instead of overflowing into negative values.
     */
    private void advanceAnimationSequence() { int current = this.entityData.get(ANIMATION_SEQUENCE); this.entityData.set(ANIMATION_SEQUENCE, current == Integer.MAX_VALUE ? 0 : current + 1); }

    /**
     * One controller named behavior drives every clip with a 4-tick transition.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { controllers.add(new AnimationController<>("behavior", 4, this::animationController)); }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return animationCache; }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.POLAR_BEAR_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource damageSource) { return SoundEvents.RAVAGER_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.RAVAGER_DEATH; }
    /**
     * Steps sound at most every 12 ticks for adults and 7 for infants, and the cooldown counts
     * down in customServerAiStep. Dust particles are sent only from the server.
     */
    @Override protected void playStepSound(BlockPos pos, BlockState state) { if (stepSoundCooldown == 0) { stepSoundCooldown = this.isBaby() ? 7 : 12; this.playSound(SoundEvents.RAVAGER_STEP, this.isBaby() ? 0.32f : 1.08f, this.isBaby() ? 1.35f : 0.54f); if (!this.level().isClientSide() && this.level() instanceof ServerLevel sl) sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), this.getX(), this.getY() + 0.08d, this.getZ(), this.isBaby() ? 4 : 14, this.isBaby() ? 0.45d : 1.45d, 0.08d, this.isBaby() ? 0.45d : 1.45d, 0.045d); } }
    /**
     * Only infants can be pushed by other entities.
     */
    @Override public boolean isPushable() { return this.isBaby(); }
}
