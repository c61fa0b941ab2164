/*
 * Models a stationary egg that warms up from its surroundings, makes sounds and animations as it
 * nears hatching, and then spawns a baby Tyrannosaurus. Each server tick, tick() adds light-based
 * progress to a synced incubation counter every five ticks. The wiggle and hatch thresholds drive
 * both the cracking sounds and the animation the controller picks. Damage alerts the recorded
 * parents, or the nearest adult guarding the same nest, through reportNestThreat. Parent ids, nest
 * and territory positions and all cooldowns are saved, so a reloaded egg resumes where it stopped.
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

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEggEntity extends PathfinderMob implements GeoEntity
{
    /**
     * Synced so the client-side animation controller can read progress without its own incubation
     * logic.
     */
    private static final EntityDataAccessor<Integer> INCUBATION = SynchedEntityData.defineId(TyrannosaurusEggEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> HATCHING = SynchedEntityData.defineId(TyrannosaurusEggEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Incubation thresholds in ticks of progress: wiggling from 7200, hatch animation from 7800,
     * and the baby spawns at 7850, the counter's ceiling.
     */
    public static final int WIGGLE_START = 7200;
    public static final int HATCH_START = 7800;
    public static final int HATCH_COMPLETE = 7850;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.tyrannosaurus.egg_idle");
    private static final RawAnimation WIGGLE = RawAnimation.begin().thenLoop("animation.tyrannosaurus.egg_wiggle");
    private static final RawAnimation HATCH = RawAnimation.begin().thenPlay("animation.tyrannosaurus.egg_hatch");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    @Nullable
    private UUID motherId;
    @Nullable
    private UUID fatherId;
    /**
     * Both positions default to the origin until initializeNaturalEgg, finalizeSpawn or a save
     * load sets them, and hatch passes them to the baby.
     */
    private BlockPos territoryCenter = BlockPos.ZERO;
    private BlockPos nestPosition = BlockPos.ZERO;
    /**
     * Tick countdowns for the next wiggle sound, the next environment check and the next hatch
     * attempt.
     */
    private int wiggleSoundCooldown;
    private int incubationEnvironmentCooldown;
    private int hatchRetryCooldown;

    public TyrannosaurusEggEntity(EntityType<? extends TyrannosaurusEggEntity> entityType, Level level)
    {
        super(entityType, level);
        // Marked persistent so the egg is not despawned while it incubates, and it gives no
        // experience when killed.
        this.setPersistenceRequired();
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes()
    {
        // Zero movement speed and full knockback resistance, together with the empty goal list and
        // the velocity reset in tick, keep the egg in place.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void registerGoals()
    {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder)
    {
        super.defineSynchedData(builder);
        builder.define(INCUBATION, 0);
        builder.define(HATCHING, false);
    }

    public int getIncubation()
    {
        return this.entityData.get(INCUBATION);
    }

    /**
     * Clamps to [0, 7850] and sets the hatching flag to match, e.g. 9000 becomes 7850 with
     * hatching true, and -5 becomes 0 with hatching false.
     */
    public void setIncubationForTesting(int incubation)
    {
        int clamped = Math.max(0, Math.min(HATCH_COMPLETE, incubation));
        this.entityData.set(INCUBATION, clamped);
        this.entityData.set(HATCHING, clamped >= HATCH_START);
    }

    public boolean belongsToParent(@Nullable UUID uuid)
    {
        // A null id never matches, even when neither parent was recorded.
        return uuid != null && (uuid.equals(this.motherId) || uuid.equals(this.fatherId));
    }

    public boolean hasRecordedParent()
    {
        return this.motherId != null || this.fatherId != null;
    }

    public BlockPos getNestPosition()
    {
        return this.nestPosition;
    }

    public void initializeNaturalEgg(@Nullable UUID motherId, @Nullable UUID fatherId, BlockPos territoryCenter, BlockPos nestPosition)
    {
        this.motherId = motherId;
        this.fatherId = fatherId;
        // immutable() keeps a caller's mutable position from changing the stored nest or territory
        // later.
        this.territoryCenter = territoryCenter.immutable();
        this.nestPosition = nestPosition.immutable();
        this.entityData.set(INCUBATION, 0);
        this.entityData.set(HATCHING, false);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount)
    {
        // A recorded parent can never damage its own egg; the hit is refused before any damage or
        // alert happens.
        if (source.getEntity() instanceof TyrannosaurusEntity parent && this.belongsToParent(parent.getUUID()))
        {
            return false;
        }

        boolean hurt = super.hurtServer((ServerLevel) this.level(), source, amount);
        if (hurt && !this.level().isClientSide() && this.level() instanceof ServerLevel serverLevel)
        {
            LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
            // The threat is placed where the damage came from, or at the egg when the source has
            // no position.
            Vec3 hazardPosition = source.getSourcePosition() == null ? this.position() : source.getSourcePosition();
            // Looks for living adult recorded parents within 72 blocks horizontally and 20
            // vertically of the egg.
            List<TyrannosaurusEntity> parents = level.getEntitiesOfClass(TyrannosaurusEntity.class, this.getBoundingBox().inflate(72.0D, 20.0D, 72.0D), parent ->
                    parent.isAlive() && !parent.isBaby() && this.belongsToParent(parent.getUUID()));
            // Eggs without recorded parents fall back to the nearest adult guarding this nest or territory
            if (parents.isEmpty() && this.motherId == null && this.fatherId == null)
            {
                // A guardian qualifies if its nest lies within 18 blocks of this nest (squared
                // distance 324) or its territory centre within 36 blocks of this one (1296).
                TyrannosaurusEntity nearestGuardian = level.getEntitiesOfClass(TyrannosaurusEntity.class, this.getBoundingBox().inflate(48.0D), parent ->
                                parent.isAlive()
                                        && !parent.isBaby()
                                        && (parent.getNestPosition().distSqr(this.nestPosition) <= 18.0D * 18.0D
                                        || parent.getTerritoryCenter().distSqr(this.territoryCenter) <= 36.0D * 36.0D)).stream()
                        .min(Comparator.comparingDouble(parent -> this.distanceToSqr(parent)))
                        .orElse(null);
                if (nearestGuardian != null)
                {
                    parents = List.of(nearestGuardian);
                }
            }
            // Every parent found is alerted, with a null attacker when the source is not a living
            // entity.
            for (TyrannosaurusEntity parent : parents)
            {
                parent.reportNestThreat(attacker, hazardPosition);
            }
        }
        return hurt;
    }

    @Override
    public void die(DamageSource source)
    {
        if (!this.level().isClientSide() && ((ServerLevel) this.level()).getGameRules().get(GameRules.ENTITY_DROPS))
        {
            // Breaking the egg drops 1 to 3 shell fragments, only on the server and only when the
            // entity-drops game rule is on.
            this.spawnAtLocation((ServerLevel) this.level(), new ItemStack(ModItems.TYRANNOSAURUS_EGGSHELL_FRAGMENT.get(), 1 + this.random.nextInt(3)));
        }
        this.playSound(SoundEvents.TURTLE_EGG_BREAK, 1.0F, 0.58F);
        super.die(source);
    }

    @Override
    public void tick()
    {
        super.tick();
        // Cooldowns count down and movement is zeroed on both sides before the client and
        // dead-entity return below.
        this.wiggleSoundCooldown = Math.max(0, this.wiggleSoundCooldown - 1);
        this.hatchRetryCooldown = Math.max(0, this.hatchRetryCooldown - 1);
        this.setDeltaMovement(Vec3.ZERO);
        if (this.level().isClientSide() || !this.isAlive())
        {
            return;
        }

        int incubation = this.getIncubation();
        // The environment is checked once every five ticks, and that check adds five ticks' worth
        // of progress. A fresh egg starts at 0, so the first tick checks straight away; at rate 1
        // hatching takes 7850 ticks, and at rate 2 it takes 3925.
        this.incubationEnvironmentCooldown--;
        if (this.incubationEnvironmentCooldown <= 0)
        {
            this.incubationEnvironmentCooldown = 5;
            int incubationRate = this.incubationRate();
            if (incubationRate > 0)
            {
                incubation = Math.min(HATCH_COMPLETE, incubation + incubationRate * 5);
                this.entityData.set(INCUBATION, incubation);
            }
        }
        if (incubation >= WIGGLE_START && incubation < HATCH_START && this.wiggleSoundCooldown == 0)
        {
            // The gap between cracks shrinks as hatching nears: at 7200 it is 85 plus 0 to 27
            // ticks, and at 7799 it is 85 - 599/22 = 58 plus 0 to 27.
            this.wiggleSoundCooldown = Math.max(22, 85 - (incubation - WIGGLE_START) / 22) + this.random.nextInt(28);
            this.playSound(SoundEvents.TURTLE_EGG_CRACK, 0.75F, 0.62F + this.random.nextFloat() * 0.08F);
        }
        // The flag is only ever set here, never cleared, so the hatch animation keeps playing
        // after it starts.
        if (incubation >= HATCH_START)
        {
            this.entityData.set(HATCHING, true);
        }
        // hatch can return without spawning a baby, for example with no free space, so the egg
        // stays at full incubation and tries again every 20 ticks.
        if (incubation >= HATCH_COMPLETE && this.hatchRetryCooldown <= 0 && this.level() instanceof ServerLevel serverLevel)
        {
            this.hatchRetryCooldown = 20;
            this.hatch(serverLevel);
        }
    }

    // Covered eggs incubate faster; exposed eggs stall in rain and need daylight or block light
    private int incubationRate()
    {
        // Returns progress per tick: 0 when submerged, or when rain falls on an uncovered egg.
        // Otherwise block light of 11 or more gives 2. Daytime sky light of 12 or more gives 2
        // when covered and 1 when exposed. In any other case a covered egg gets 1 and an exposed
        // egg gets 0.
        if (this.isInWater())
        {
            return 0;
        }

        BlockPos pos = this.blockPosition();
        int skyLight = this.level().getBrightness(LightLayer.SKY, pos);
        int blockLight = this.level().getBrightness(LightLayer.BLOCK, pos);
        // Covered means the block above the egg cannot see the sky.
        boolean covered = !this.level().canSeeSky(pos.above());
        if (this.level().isRainingAt(pos.above()) && !covered)
        {
            return 0;
        }
        if (blockLight >= 11)
        {
            return 2;
        }
        if (this.level().isBrightOutside() && skyLight >= 12)
        {
            return covered ? 2 : 1;
        }
        return covered ? 1 : 0;
    }

    private void hatch(ServerLevel level)
    {
        TyrannosaurusEntity baby = ModEntities.TYRANNOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
        if (baby == null)
        {
            return;
        }
        // The mother is preferred as primary parent. The father becomes secondary only when a
        // mother exists; an egg with only a father passes him as primary and null as secondary.
        UUID primaryParent = this.motherId != null ? this.motherId : this.fatherId;
        UUID secondaryParent = this.motherId != null ? this.fatherId : null;
        if (primaryParent == null)
        {
            // With no recorded parent, the nearest adult within 72 blocks that matches the nest or
            // territory adopts the egg. It becomes the primary parent, and the egg takes on its
            // territory and nest before the baby is set up.
            TyrannosaurusEntity nearestGuardian = level.getEntitiesOfClass(TyrannosaurusEntity.class, this.getBoundingBox().inflate(72.0D), parent ->
                            parent.isAlive()
                                    && !parent.isBaby()
                                    && (parent.getNestPosition().distSqr(this.nestPosition) <= 18.0D * 18.0D
                                    || parent.getTerritoryCenter().distSqr(this.territoryCenter) <= 36.0D * 36.0D)).stream()
                    .min(Comparator.comparingDouble(this::distanceToSqr))
                    .orElse(null);
            if (nearestGuardian != null)
            {
                primaryParent = nearestGuardian.getUUID();
                this.territoryCenter = nearestGuardian.getTerritoryCenter();
                this.nestPosition = nearestGuardian.getNestPosition();
            }
        }
        baby.initializeHatch(primaryParent, secondaryParent, this.territoryCenter, this.nestPosition);
        // findSafeHatchPosition moves the baby while it tests spots, so the baby is snapped again
        // to the chosen spot just below.
        Vec3 spawnPosition = this.findSafeHatchPosition(level, baby);
        if (spawnPosition == null)
        {
            return;
        }

        baby.absSnapTo(spawnPosition.x, spawnPosition.y, spawnPosition.z, this.getYRot(), 0.0F);
        // If the world refuses the baby, the egg is kept and no fragments or effects are produced,
        // so the next attempt starts cleanly.
        if (!level.addFreshEntity(baby))
        {
            return;
        }

        if (level.getGameRules().get(GameRules.ENTITY_DROPS))
        {
            // A successful hatch drops 2 to 4 fragments, one more at each end than when the egg is
            // broken.
            this.spawnAtLocation((ServerLevel) this.level(), new ItemStack(ModItems.TYRANNOSAURUS_EGGSHELL_FRAGMENT.get(), 2 + this.random.nextInt(3)));
        }
        level.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 0.35D, this.getZ(), 12, 0.45D, 0.25D, 0.45D, 0.025D);
        this.playSound(SoundEvents.TURTLE_EGG_HATCH, 1.2F, 0.55F);
        // The egg is removed only after the baby is in the world, so at most one baby comes from
        // each successful attempt.
        this.discard();
    }

    @Nullable
    private Vec3 findSafeHatchPosition(ServerLevel level, TyrannosaurusEntity baby)
    {
        // Tries 15 spots, three heights by five horizontal offsets. All offsets are tried at the
        // lowest height before any higher one, so the first spot where the baby's bounding box
        // collides with nothing wins.
        Vec3[] horizontalOffsets = {
                Vec3.ZERO,
                new Vec3(1.1D, 0.0D, 0.0D),
                new Vec3(-1.1D, 0.0D, 0.0D),
                new Vec3(0.0D, 0.0D, 1.1D),
                new Vec3(0.0D, 0.0D, -1.1D)
        };
        double[] verticalOffsets = {0.12D, 0.85D, 1.65D};
        for (double yOffset : verticalOffsets)
        {
            for (Vec3 horizontalOffset : horizontalOffsets)
            {
                Vec3 candidate = this.position().add(horizontalOffset).add(0.0D, yOffset, 0.0D);
                baby.absSnapTo(candidate.x, candidate.y, candidate.z, this.getYRot(), 0.0F);
                if (level.noCollision(baby, baby.getBoundingBox()))
                {
                    return candidate;
                }
            }
        }

        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, this.blockPosition().getX(), this.blockPosition().getZ());
        // The last resort is straight above the egg, at least 2 blocks up or 0.1 above the highest
        // non-leaf motion-blocking surface in its column, whichever is higher. It returns null if
        // even that spot is blocked.
        Vec3 fallback = new Vec3(this.getX(), Math.max(this.getY() + 2.0D, surfaceY + 0.1D), this.getZ());
        baby.absSnapTo(fallback.x, fallback.y, fallback.z, this.getYRot(), 0.0F);
        return level.noCollision(baby, baby.getBoundingBox()) ? fallback : null;
    }

    private PlayState animationController(AnimationTest<TyrannosaurusEggEntity> event)
    {
        int incubation = this.getIncubation();
        // The synced flag or the counter alone selects the hatch animation. Below 7800 the egg
        // wiggles from 7200 and idles before that.
        if (!Boolean.TRUE.equals(this.entityData.get(HATCHING)) && incubation < HATCH_START)
        {
            return incubation >= WIGGLE_START ? event.setAndContinue(WIGGLE) : event.setAndContinue(IDLE);
        }
        return event.setAndContinue(HATCH);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers)
    {
        // A single controller named "egg" with a 2-tick transition between animations.
        controllers.add(new AnimationController<>("egg", 2, this::animationController));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache()
    {
        return this.animationCache;
    }

    @Override
    public boolean isPushable()
    {
        return false;
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason spawnReason, @Nullable SpawnGroupData groupData)
    {
        // Any egg placed by spawning treats its own block as nest and territory and starts
        // incubation from zero. The spawn reason is replaced with NATURAL before passing it on.
        this.territoryCenter = this.blockPosition();
        this.nestPosition = this.blockPosition();
        this.entityData.set(INCUBATION, 0);
        this.entityData.set(HATCHING, false);
        return super.finalizeSpawn(level, difficulty, EntitySpawnReason.NATURAL, groupData);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output)
    {
        super.addAdditionalSaveData(output);
        output.putInt("Incubation", this.getIncubation());
        output.putInt("WiggleSoundCooldown", this.wiggleSoundCooldown);
        output.putInt("IncubationEnvironmentCooldown", this.incubationEnvironmentCooldown);
        output.putInt("HatchRetryCooldown", this.hatchRetryCooldown);
        // Parent ids are written only when present, so an egg without parents saves no id keys.
        if (this.motherId != null)
        {
            output.store("MotherId", UUIDUtil.CODEC, this.motherId);
        }
        if (this.fatherId != null)
        {
            output.store("FatherId", UUIDUtil.CODEC, this.fatherId);
        }
        output.putInt("TerritoryX", this.territoryCenter.getX());
        output.putInt("TerritoryY", this.territoryCenter.getY());
        output.putInt("TerritoryZ", this.territoryCenter.getZ());
        output.putInt("NestX", this.nestPosition.getX());
        output.putInt("NestY", this.nestPosition.getY());
        output.putInt("NestZ", this.nestPosition.getZ());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input)
    {
        super.readAdditionalSaveData(input);
        // Loaded progress is clamped to [0, 7850], and the hatching flag is derived from it rather
        // than saved.
        int incubation = Math.max(0, Math.min(HATCH_COMPLETE, input.getIntOr("Incubation", 0)));
        this.entityData.set(INCUBATION, incubation);
        this.entityData.set(HATCHING, incubation >= HATCH_START);
        // Negative saved cooldowns are raised to 0.
        this.wiggleSoundCooldown = Math.max(0, input.getIntOr("WiggleSoundCooldown", 0));
        this.incubationEnvironmentCooldown = Math.max(0, input.getIntOr("IncubationEnvironmentCooldown", 0));
        this.hatchRetryCooldown = Math.max(0, input.getIntOr("HatchRetryCooldown", 0));
        this.motherId = input.read("MotherId", UUIDUtil.CODEC).isPresent() ? input.read("MotherId", UUIDUtil.CODEC).orElse(null) : null;
        this.fatherId = input.read("FatherId", UUIDUtil.CODEC).isPresent() ? input.read("FatherId", UUIDUtil.CODEC).orElse(null) : null;
        // If any coordinate is missing, the egg's current block position is used as the territory,
        // and the same applies to the nest below.
        if (ValueIn.hasInt(input, "TerritoryX") && ValueIn.hasInt(input, "TerritoryY") && ValueIn.hasInt(input, "TerritoryZ"))
        {
            this.territoryCenter = new BlockPos(input.getIntOr("TerritoryX", 0), input.getIntOr("TerritoryY", 0), input.getIntOr("TerritoryZ", 0));
        }
        else
        {
            this.territoryCenter = this.blockPosition();
        }
        if (ValueIn.hasInt(input, "NestX") && ValueIn.hasInt(input, "NestY") && ValueIn.hasInt(input, "NestZ"))
        {
            this.nestPosition = new BlockPos(input.getIntOr("NestX", 0), input.getIntOr("NestY", 0), input.getIntOr("NestZ", 0));
        }
        else
        {
            this.nestPosition = this.blockPosition();
        }
    }
}
