/*
 * Models a velociraptor egg as an immobile mob that hatches on the server. Each tick it advances a
 * hatch age at a rate taken from its surroundings, then spawns a baby VelociraptorEntity and
 * removes itself. Hatch age, the revived flag and genetic quality are synched entity data, so the
 * client's animation controller can choose idle, crack or hatch clips from the age alone. Pack,
 * parent, imprint-owner and territory data stay as server-side fields. These are set through
 * markRevived or initializePackNest before hatching, handed to the hatchling, and written to and
 * read from saves, with clamping on load.
 */
package com.quaranor.entity;

import com.quaranor.enclosure.util.ValueIn;
import com.quaranor.registry.ModEntities;
import com.quaranor.registry.ModItems;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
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
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEggEntity extends PathfinderMob implements GeoEntity {
	private static final EntityDataAccessor<Integer> HATCH_AGE = SynchedEntityData.defineId(
		VelociraptorEggEntity.class,
		EntityDataSerializers.INT
	);
	private static final EntityDataAccessor<Boolean> REVIVED = SynchedEntityData.defineId(
		VelociraptorEggEntity.class,
		EntityDataSerializers.BOOLEAN
	);
	private static final EntityDataAccessor<Float> GENETIC_QUALITY = SynchedEntityData.defineId(
		VelociraptorEggEntity.class,
		EntityDataSerializers.FLOAT
	);

	@Nullable
	private UUID imprintOwnerId;
	@Nullable
	private UUID packId;
	@Nullable
	private UUID motherId;
	@Nullable
	private UUID fatherId;
	/**
	 * BlockPos.ZERO stands for an unset centre; hatch then uses the egg's own block position
	 * instead.
	 */
	private BlockPos territoryCenter = BlockPos.ZERO;
	/**
	 * The default of 48 lies inside the 24–96 range that initializePackNest and loading clamp to.
	 */
	private float territoryRadius = 48.0F;
	/**
	 * When a hatch attempt fails, this throttles further attempts to one every 20 ticks.
	 */
	private int hatchRetryCooldown;
	/**
	 * The surroundings are resampled only when this cooldown reaches zero, which happens every 10
	 * ticks; cachedIncubationRate holds 0, 1 or 2 in between.
	 */
	private int incubationEnvironmentCooldown;
	private int cachedIncubationRate = 1;

	/**
	 * The phase boundaries are cracking at 400, hatch animation at 452 and done at 524. Only the
	 * span before 400 can be shortened by a faster rate.
	 */
	public static final int CRACK_START_TICKS = 400;
	public static final int HATCH_ANIMATION_START_TICKS = CRACK_START_TICKS + 52;
	public static final int HATCH_COMPLETE_TICKS = HATCH_ANIMATION_START_TICKS + 72;

	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.egg.idle");
	private static final RawAnimation CRACK = RawAnimation.begin().thenPlay("animation.egg.crack");
	private static final RawAnimation HATCH = RawAnimation.begin().thenPlay("animation.egg.hatch");

	private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

	public VelociraptorEggEntity(EntityType<? extends VelociraptorEggEntity> entityType, Level level) {
		super(entityType, level);
		// Persistence keeps the egg from despawning while it waits to hatch.
		this.setPersistenceRequired();
		this.xpReward = 0;
	}

	public static AttributeSupplier.Builder createAttributes() {
		// A movement speed of zero and no goals keep the egg in place, and high knockback
		// resistance limits how far hits move it.
		return Mob.createMobAttributes()
			.add(Attributes.MAX_HEALTH, 6.0D)
			.add(Attributes.MOVEMENT_SPEED, 0.0D)
			.add(Attributes.KNOCKBACK_RESISTANCE, 0.8D);
	}

	@Override
	protected void registerGoals() {
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(HATCH_AGE, 0);
		builder.define(REVIVED, false);
		builder.define(GENETIC_QUALITY, 0.5F);
	}

	public int getHatchAge() {
		return this.entityData.get(HATCH_AGE);
	}

	private void setHatchAge(int age) {
		// Keeps the age within 0..524, so overshooting additions and bad save values settle at the
		// bounds.
		this.entityData.set(HATCH_AGE, Math.max(0, Math.min(HATCH_COMPLETE_TICKS, age)));
	}

	public boolean isRevivedEgg() {
		return this.entityData.get(REVIVED);
	}

	public float getGeneticQuality() {
		return this.entityData.get(GENETIC_QUALITY);
	}

	/**
	 * Quality is clamped to 0.2–1.0, so 1.4 becomes 1.0 and 0.05 becomes 0.2. Parent ids are
	 * cleared, while any pack id is left as it is.
	 */
	public void markRevived(@Nullable UUID imprintOwnerId, float geneticQuality) {
		this.entityData.set(REVIVED, true);
		this.entityData.set(GENETIC_QUALITY, Math.max(0.2F, Math.min(1.0F, geneticQuality)));
		this.imprintOwnerId = imprintOwnerId;
		this.motherId = null;
		this.fatherId = null;
	}

	public void initializePackNest(UUID packId, BlockPos pos, float territoryRadius) {
		this.initializePackNest(packId, pos, territoryRadius, null, null);
	}

	public void initializePackNest(UUID packId, BlockPos pos, float territoryRadius, @Nullable UUID motherId, @Nullable UUID fatherId) {
		this.packId = packId;
		this.territoryCenter = pos.immutable();
		// The radius is clamped to 24–96, so 10 becomes 24 and 120 becomes 96.
		this.territoryRadius = Math.max(24.0F, Math.min(96.0F, territoryRadius));
		this.motherId = motherId;
		this.fatherId = fatherId;
	}

	public boolean belongsToPack(UUID uuid) {
		return this.packId != null && this.packId.equals(uuid);
	}

	@Override
	public void tick() {
		super.tick();
		// Both cooldowns count down on client and server before the client-side return.
		this.hatchRetryCooldown = Math.max(0, this.hatchRetryCooldown - 1);
		this.incubationEnvironmentCooldown = Math.max(0, this.incubationEnvironmentCooldown - 1);

		if (this.level().isClientSide() || !this.isAlive()) {
			return;
		}

		// Because the cooldown starts at 0, a fresh egg samples its environment on its first
		// server tick.
		if (this.incubationEnvironmentCooldown <= 0) {
			this.incubationEnvironmentCooldown = 10;
			this.cachedIncubationRate = this.incubationRate();
		}

		// A rate of 0 freezes the age in every phase, including after cracking has begun.
		if (this.cachedIncubationRate > 0 && this.getHatchAge() < HATCH_COMPLETE_TICKS) {
			// Once cracking starts, the age grows by exactly 1 per tick so the 52- and 72-tick
			// animations play in full. For example, at 398 with rate 2 the age reaches 400, then
			// 401, 402 and so on.
			int incrementBy = this.getHatchAge() >= CRACK_START_TICKS ? 1 : this.cachedIncubationRate;
			this.setHatchAge(this.getHatchAge() + incrementBy);
		}

		// If hatch returns early because it got no hatchling, found no free spot or could not add
		// the entity, the egg stays alive at full age and tries again after the 20-tick cooldown.
		if (this.getHatchAge() >= HATCH_COMPLETE_TICKS && this.hatchRetryCooldown <= 0 && this.level() instanceof ServerLevel level) {
			this.hatchRetryCooldown = 20;
			this.hatch(level);
		}
	}

	/**
	 * Water, or rain on an egg open to the sky, gives 0. Block light of 11 or more, or cover
	 * during daytime with sky light of at least 10, gives 2. Cover alone, or daytime with sky
	 * light of at least 8, gives 1. Anything else gives 0; for example, an open-sky egg at night
	 * with no nearby light stops incubating.
	 */
	private int incubationRate() {
		if (this.isInWater()) {
			return 0;
		}

		BlockPos pos = this.blockPosition();
		boolean covered = !this.level().canSeeSky(pos.above());
		boolean rainingOnUncoveredEgg = this.level().isRainingAt(pos.above()) && !covered;
		if (rainingOnUncoveredEgg) {
			return 0;
		}

		int blockLightLevel = this.level().getBrightness(LightLayer.BLOCK, pos);
		int skyLightLevel = this.level().getBrightness(LightLayer.SKY, pos);

		boolean contactWarmth = blockLightLevel >= 11;
		boolean buriedHeatRetention = covered && this.level().isBrightOutside() && skyLightLevel >= 10;
		if (contactWarmth || buriedHeatRetention) {
			return 2;
		}

		boolean indirectWarmth = covered || (this.level().isBrightOutside() && skyLightLevel >= 8);
		return indirectWarmth ? 1 : 0;
	}

	private void hatch(ServerLevel level) {
		// If create returns null, the method returns with the egg intact and the tick loop retries
		// later.
		VelociraptorEntity hatchling = ModEntities.VELOCIRAPTOR.get().create(level, EntitySpawnReason.COMMAND);
		if (hatchling == null) {
			return;
		}

		hatchling.setBaby(true);
		if (this.packId != null) {
			hatchling.setPackId(this.packId);
			// The hatchling gets the egg's pack id, and a territory centred on the stored point
			// or, when that is unset, on the egg's position.
			hatchling.setTerritory(this.territoryCenter.equals(BlockPos.ZERO) ? this.blockPosition() : this.territoryCenter, this.territoryRadius);
		}
		// A revived egg takes precedence over a pack egg, which in turn takes precedence over a
		// wild hatch, so revived eggs never pass on parent ids.
		if (this.isRevivedEgg()) {
			hatchling.initializeRevivedHatch(this.blockPosition(), this.imprintOwnerId, this.getGeneticQuality());
		} else if (this.packId != null) {
			hatchling.initializePackHatch(this.blockPosition(), this.motherId, this.fatherId);
		} else {
			hatchling.initializeWildHatch(this.blockPosition());
		}
		hatchling.markFreshlyHatched();
		// The search moves the hatchling as a side effect, so the chosen spot is applied again
		// below before spawning.
		Vec3 hatchPos = this.findSafeHatchPosition(level, hatchling);
		if (hatchPos == null) {
			return;
		}

		hatchling.absSnapTo(hatchPos.x, hatchPos.y, hatchPos.z, this.getYRot(), 0.0F);
		if (!level.addFreshEntity(hatchling)) {
			return;
		}

		// Drops one or two eggshell fragments, since nextInt(2) yields 0 or 1, and only when the
		// entity-drops game rule is on.
		if (level.getGameRules().get(GameRules.ENTITY_DROPS)) {
			this.spawnAtLocation((ServerLevel)this.level(), new ItemStack(ModItems.EGGSHELL_FRAGMENT.get(), 1 + level.getRandom().nextInt(2)));
		}
		// The egg is discarded only after the hatchling has been added, so a failed spawn never
		// loses the egg.
		this.discard();
	}

	@Nullable
	private Vec3 findSafeHatchPosition(ServerLevel level, VelociraptorEntity hatchling) {
		// Up to 15 spots are tried: for each height, lowest first, all five horizontal offsets are
		// tested before rising. The first spot where the hatchling's bounding box collides with
		// nothing wins.
		Vec3[] horizontalOffsets = new Vec3[] {
			Vec3.ZERO,
			new Vec3(0.75D, 0.0D, 0.0D),
			new Vec3(-0.75D, 0.0D, 0.0D),
			new Vec3(0.0D, 0.0D, 0.75D),
			new Vec3(0.0D, 0.0D, -0.75D)
		};
		double[] heightOffsets = new double[] {0.08D, 0.55D, 1.1D};

		for (double heightOffset : heightOffsets) {
			for (Vec3 horizontalOffset : horizontalOffsets) {
				Vec3 candidate = this.position().add(horizontalOffset).add(0.0D, heightOffset, 0.0D);
				hatchling.absSnapTo(candidate.x, candidate.y, candidate.z, this.getYRot(), 0.0F);
				if (level.noCollision(hatchling, hatchling.getBoundingBox())) {
					return candidate;
				}
			}
		}

		// As a fallback, the hatchling goes at least 1.5 blocks above the egg and just above the
		// highest motion-blocking non-leaf block. If that spot also collides, null is returned and
		// the hatch is retried later.
		int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, this.blockPosition().getX(), this.blockPosition().getZ());
		Vec3 topCandidate = new Vec3(this.getX(), Math.max(this.getY() + 1.5D, topY + 0.1D), this.getZ());
		hatchling.absSnapTo(topCandidate.x, topCandidate.y, topCandidate.z, this.getYRot(), 0.0F);
		return level.noCollision(hatchling, hatchling.getBoundingBox()) ? topCandidate : null;
	}

	/**
	 * The clip depends only on the synched age: below 400 it is idle, below 452 crack, and hatch
	 * from then on.
	 */
	private PlayState animationController(AnimationTest<VelociraptorEggEntity> test) {
		int age = this.getHatchAge();
		if (age < CRACK_START_TICKS) {
			return test.setAndContinue(IDLE);
		}
		if (age < HATCH_ANIMATION_START_TICKS) {
			return test.setAndContinue(CRACK);
		}
		return test.setAndContinue(HATCH);
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>("egg", 0, this::animationController));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.animationCache;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Nullable
	@Override
	public SpawnGroupData finalizeSpawn(
		ServerLevelAccessor level,
		DifficultyInstance difficulty,
		EntitySpawnReason spawnReason,
		@Nullable SpawnGroupData groupData
	) {
		// The age is reset to 0 and the superclass always receives NATURAL, whatever reason the
		// caller passed.
		this.setHatchAge(0);
		return super.finalizeSpawn(level, difficulty, EntitySpawnReason.NATURAL, groupData);
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
		super.addAdditionalSaveData(output);
		output.putInt("HatchAge", this.getHatchAge());
		output.putBoolean("Revived", this.isRevivedEgg());
		output.putFloat("GeneticQuality", this.getGeneticQuality());
		output.putInt("HatchRetryCooldown", this.hatchRetryCooldown);
		output.putInt("IncubationEnvironmentCooldown", this.incubationEnvironmentCooldown);
		output.putInt("CachedIncubationRate", this.cachedIncubationRate);
		if (this.imprintOwnerId != null) {
			output.store("ImprintOwner", UUIDUtil.CODEC, this.imprintOwnerId);
		}
		if (this.motherId != null) {
			output.store("MotherId", UUIDUtil.CODEC, this.motherId);
		}
		if (this.fatherId != null) {
			output.store("FatherId", UUIDUtil.CODEC, this.fatherId);
		}
		// Territory is written only for pack eggs, matching the way loading reads it only when a
		// pack id is present.
		if (this.packId != null) {
			output.store("PackId", UUIDUtil.CODEC, this.packId);
			output.putInt("TerritoryX", this.territoryCenter.getX());
			output.putInt("TerritoryY", this.territoryCenter.getY());
			output.putInt("TerritoryZ", this.territoryCenter.getZ());
			output.putFloat("TerritoryRadius", this.territoryRadius);
		}
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
		super.readAdditionalSaveData(input);
		this.setHatchAge(input.getIntOr("HatchAge", 0));
		this.entityData.set(REVIVED, input.getBooleanOr("Revived", false));
		// A missing quality value falls back to 0.5, the define default; a present one is clamped
		// to 0.2–1.0 as in markRevived.
		this.entityData.set(GENETIC_QUALITY, ValueIn.hasFloat(input, "GeneticQuality")
			? Math.max(0.2F, Math.min(1.0F, input.getFloatOr("GeneticQuality", 0.0F)))
			: 0.5F);
		this.hatchRetryCooldown = Math.max(0, input.getIntOr("HatchRetryCooldown", 0));
		this.incubationEnvironmentCooldown = Math.max(0, input.getIntOr("IncubationEnvironmentCooldown", 0));
		// A missing cached rate defaults to 1, and any stored value is clamped to 0–2.
		this.cachedIncubationRate = Math.max(0, Math.min(2, ValueIn.hasInt(input, "CachedIncubationRate") ? input.getIntOr("CachedIncubationRate", 0) : 1));
		this.imprintOwnerId = input.read("ImprintOwner", UUIDUtil.CODEC).isPresent() ? input.read("ImprintOwner", UUIDUtil.CODEC).orElse(null) : null;
		this.motherId = input.read("MotherId", UUIDUtil.CODEC).isPresent() ? input.read("MotherId", UUIDUtil.CODEC).orElse(null) : null;
		this.fatherId = input.read("FatherId", UUIDUtil.CODEC).isPresent() ? input.read("FatherId", UUIDUtil.CODEC).orElse(null) : null;
		this.packId = input.read("PackId", UUIDUtil.CODEC).isPresent() ? input.read("PackId", UUIDUtil.CODEC).orElse(null) : null;
		// Without a pack id, the territory keeps its field defaults.
		if (this.packId != null) {
			this.territoryCenter = new BlockPos(
				input.getIntOr("TerritoryX", 0),
				input.getIntOr("TerritoryY", 0),
				input.getIntOr("TerritoryZ", 0)
			);
			this.territoryRadius = ValueIn.hasFloat(input, "TerritoryRadius")
				? Math.max(24.0F, Math.min(96.0F, input.getFloatOr("TerritoryRadius", 0.0F)))
				: 48.0F;
		}
	}
}
