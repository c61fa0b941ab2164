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

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {

	private static final EntityDataAccessor<Boolean> REVIVED = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Float> GENETIC_QUALITY = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.FLOAT);
	private static final EntityDataAccessor<Boolean> FRESHLY_HATCHED = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> BEHAVIOR_STATE = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ANIMATION_SEQUENCE = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> LATCH_SLOT = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ORBIT_SLOT = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> PACK_RANK = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> INJURY_MASK = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> JUVENILE_STAGE = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> ACTIVE_CALL = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Boolean> FEEDING_ACTIVE = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<Integer> COMBAT_ROLE = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);

	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
	private String activeAnimationKey = "";
	private int lastAnimationMovementTick = -1000;
	private int lastAnimationHurtTime;
	private int hurtAnimationRevision;
	private UUID packId = UUID.randomUUID();
	@Nullable private UUID imprintOwnerId;
	@Nullable private UUID motherId;
	@Nullable private UUID fatherId;
	private BlockPos hatchPosition = BlockPos.ZERO;
	private int freshHatchTicks;
	private int pounceCooldown;
	private int pendingLatchSlot = -1;
	private int pounceSetupTicks;
	private int pounceSetupTargetEntityId = -1;
	private int pounceTargetEntityId = -1;
	private int largeLatchRepositionAttempts;
	private boolean largeLatchStanceLocked;
	private int orbitTargetEntityId = -1;
	@Nullable private Vec3 pounceLaunchPosition;
	@Nullable private UUID pendingRestoreTargetId;
	@Nullable private CompoundTag pendingPackStateTag;
	private int restoreTargetTicks;
	private final List<VelociraptorEntity> cachedCombatPackMembers = new ArrayList<>();
	private int cachedCombatPackTargetId = -1;
	private long cachedCombatPackRefreshAt = Long.MIN_VALUE;
	private float territoryRadius = 48.0F;
	private int ecosystemScanCooldown;
	private int injuryRecoveryTicks;
	private int patrolRouteIndex;
	private int feedingCycleTicks;
	private float carriedFood;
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
	private int largeLatchPlanTicks;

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
			this.setTerritory(this.blockPosition(), 48.0F);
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

	private final class CombatControlGoal extends Goal {
		private CombatControlGoal() {
			// Claiming MOVE and LOOK keeps other goals that need either flag from running
			// alongside this one.
			this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			return VelociraptorEntity.this.getTarget() != null
				|| VelociraptorEntity.this.getBehaviorState().isCombatState()
				|| VelociraptorEntity.this.getBehaviorState().isTerritoryState()
				|| VelociraptorEntity.this.getBehaviorState() == VelociraptorBehaviorState.FEED
				|| VelociraptorEntity.this.getBehaviorState().isPackLifeState();
		}

		@Override
		public boolean canContinueToUse() {
			// Continuing uses the same test, so the goal stops on the first tick that none of the
			// conditions hold.
			return this.canUse();
		}
	}

	private static final class RaptorPackSpawnData implements SpawnGroupData {
		private final UUID packId;
		private final BlockPos territoryCenter;
		private final float territoryRadius;

		private RaptorPackSpawnData(UUID packId, BlockPos territoryCenter, float territoryRadius) {
			this.packId = packId;
			// An immutable copy is stored, so a mutable position passed in cannot change the
			// stored centre later.
			this.territoryCenter = territoryCenter.immutable();
			this.territoryRadius = territoryRadius;
		}
	}

}
