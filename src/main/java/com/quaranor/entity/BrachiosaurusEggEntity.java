/*
 * Brachiosaurus egg that gains incubation points every server tick, plays a cracking sound while
 * wiggling, then spawns a calf and removes itself. tick drives the cycle: incubationRate picks the
 * step, the thresholds decide wiggle and hatch phases, and hatch uses findSafeHatchPosition to
 * place the calf. Incubation and the hatching flag are synced so the client-side animation
 * controller can choose idle, wiggle or hatch from them. Damage alerts nearby adults of the same
 * herd, and herd and parent ids persist through save data.
 */
package com.quaranor.entity;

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
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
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

/**
 * Entity that incubates before hatching into a baby Brachiosaurus.
 *
 * <p>The entity is animatable, but it has no targeting AI and does not attack.</p>
 */
@SuppressWarnings("deprecation")
public final class BrachiosaurusEggEntity extends PathfinderMob implements GeoEntity {
    /**
     * Synced so the client animation can read progress; clamped between 0 and HATCH_COMPLETE.
     */
    private static final EntityDataAccessor<Integer> INCUBATION =
            SynchedEntityData.defineId(BrachiosaurusEggEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> HATCHING =
            SynchedEntityData.defineId(BrachiosaurusEggEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * At one point per tick wiggling starts after 4800 ticks and hatching completes after 5256; at
     * two points per tick both take half as long.
     */
    public static final int WIGGLE_START = 4800;
    public static final int HATCH_START = 5160;
    public static final int HATCH_COMPLETE = 5256;

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.brachiosaurus_egg.idle");
    private static final RawAnimation WIGGLE =
            RawAnimation.begin().thenPlay("animation.brachiosaurus_egg.wiggle");
    private static final RawAnimation HATCH =
            RawAnimation.begin().thenPlay("animation.brachiosaurus_egg.hatch");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID herdId;
    @Nullable
    private UUID motherId;
    @Nullable
    private UUID fatherId;

    /**
     * Ticks until the next crack sound may play.
     */
    private int wiggleCooldown;
    /**
     * Ticks until a failed hatch is tried again; set to 20 before each attempt.
     */
    private int hatchRetryCooldown;

    public BrachiosaurusEggEntity(EntityType<? extends BrachiosaurusEggEntity> type, Level level) {
        super(type, level);
        // Keeps the egg from despawning during its long incubation.
        this.setPersistenceRequired();
        this.xpReward = 0;
    }

    /**
     * Zero speed and full knockback resistance keep the egg where it was laid.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 18.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    @Override
    protected void registerGoals() {
        // Intentionally empty: eggs must not acquire targets, approach players, or melee them.
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(INCUBATION, 0);
        builder.define(HATCHING, false);
    }

    public int getIncubation() {
        return this.entityData.get(INCUBATION);
    }

    /**
     * Leaves the father unset.
     */
    public void initializeNaturalEgg(UUID herdId, @Nullable UUID motherId) {
        this.initializeNaturalEgg(herdId, motherId, null);
    }

    public void initializeNaturalEgg(UUID herdId, @Nullable UUID motherId, @Nullable UUID fatherId) {
        this.herdId = herdId;
        this.motherId = motherId;
        this.fatherId = fatherId;
        // Restarts incubation, so re-initialising an egg loses its progress.
        this.entityData.set(INCUBATION, 0);
    }

    /**
     * An egg with no herd belongs to none.
     */
    public boolean belongsToHerd(UUID herdId) {
        return this.herdId != null && this.herdId.equals(herdId);
    }

    /**
     * Counts living non-baby Brachiosaurus within 14 blocks horizontally and 8 vertically; a
     * herdless egg counts adults of any herd.
     */
    public int nearbyProtectiveAdults() {
        return this.level().getEntitiesOfClass(
                BrachiosaurusEntity.class,
                this.getBoundingBox().inflate(14.0D, 8.0D, 14.0D),
                adult -> adult.isAlive()
                        && !adult.isBaby()
                        && (this.herdId == null || this.herdId.equals(adult.getHerdId()))
        ).size();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean damaged = super.hurtServer((ServerLevel) super.level(), source, amount);
        // Only successful server-side damage raises an alarm.
        if (damaged && !this.level().isClientSide() && this.level() instanceof ServerLevel) {
            LivingEntity attacker = source.getEntity() instanceof LivingEntity living ? living : null;
            // With no source position the threat is placed at the egg itself.
            Vec3 threatPosition = source.getSourcePosition() == null ? this.position() : source.getSourcePosition();
            // Warns every living adult within 32 blocks horizontally and 12 vertically that shares
            // the herd, or all adults if the egg has none.
            for (BrachiosaurusEntity adult : level.getEntitiesOfClass(
                    BrachiosaurusEntity.class,
                    this.getBoundingBox().inflate(32.0D, 12.0D, 32.0D),
                    candidate -> candidate.isAlive()
                            && !candidate.isBaby()
                            && (this.herdId == null || this.herdId.equals(candidate.getHerdId()))
            )) {
                adult.reportNestThreat(attacker, threatPosition, 0.88F);
            }
        }
        return damaged;
    }

    @Override
    public void die(DamageSource damageSource) {
        // Drops one to three shell fragments only when the entity-drops rule is on.
        if (!this.level().isClientSide() && ((ServerLevel) this.level()).getGameRules().get(GameRules.ENTITY_DROPS)) {
            this.spawnAtLocation((ServerLevel) this.level(), new ItemStack(
                    ModItems.BRACHIOSAURUS_EGGSHELL_FRAGMENT.get(),
                    1 + this.random.nextInt(3)
            ));
        }
        this.playSound(SoundEvents.TURTLE_EGG_BREAK, 1.0F, 0.68F);
        super.die(damageSource);
    }

    @Override
    public void tick() {
        super.tick();
        // Cooldowns count down on both sides before the client return so they never go below zero.
        this.wiggleCooldown = Math.max(0, this.wiggleCooldown - 1);
        this.hatchRetryCooldown = Math.max(0, this.hatchRetryCooldown - 1);
        if (this.level().isClientSide() || !this.isAlive()) {
            return;
        }

        int incubation = this.getIncubation();
        // Zero in water, so a submerged egg stalls without losing progress.
        int delta = this.incubationRate();
        if (delta > 0) {
            // Clamping at HATCH_COMPLETE keeps the value steady while a failed hatch waits to
            // retry.
            incubation = Math.min(HATCH_COMPLETE, incubation + delta);
            this.entityData.set(INCUBATION, incubation);
        }

        // Cracks play only in the wiggle window 4800 to 5159, every 55 to 119 ticks.
        if (incubation >= WIGGLE_START && incubation < HATCH_START && this.wiggleCooldown == 0) {
            this.wiggleCooldown = 55 + this.random.nextInt(65);
            this.playSound(SoundEvents.TURTLE_EGG_CRACK, 0.65F, 0.72F);
        }

        if (incubation >= HATCH_START) {
            this.entityData.set(HATCHING, true);
        }
        // Once complete, hatching is tried at most every 20 ticks until it succeeds.
        if (incubation >= HATCH_COMPLETE && this.hatchRetryCooldown <= 0 && this.level() instanceof ServerLevel serverLevel) {
            this.hatchRetryCooldown = 20;
            this.hatch(serverLevel);
        }
    }

    private int incubationRate() {
        if (this.isInWater()) {
            return 0;
        }
        int skyLight = this.level().getBrightness(LightLayer.SKY, this.blockPosition());
        int blockLight = this.level().getBrightness(LightLayer.BLOCK, this.blockPosition());
        // && binds tighter than ||, so strong block light alone, or bright sky light while it is
        // bright outside, doubles the rate.
        if (blockLight >= 11 || skyLight >= 12 && this.level().isBrightOutside()) {
            return 2;
        }
        return 1;
    }

    /**
     * Any early return leaves the egg alive and complete, so tick retries after the cooldown.
     */
    private void hatch(ServerLevel level) {
        BrachiosaurusEntity baby = ModEntities.BRACHIOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
        if (baby == null) {
            return;
        }

        UUID resolvedHerd = this.herdId;
        // A herdless egg adopts the herd of the nearest living Brachiosaurus within 24 blocks,
        // baby or adult; with none found the calf stays herdless.
        if (resolvedHerd == null) {
            BrachiosaurusEntity nearbyHerd = level.getEntitiesOfClass(
                    BrachiosaurusEntity.class,
                    this.getBoundingBox().inflate(24.0D),
                    LivingEntity::isAlive
            ).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            if (nearbyHerd != null) {
                resolvedHerd = nearbyHerd.getHerdId();
            }
        }
        // Set before placement so the calf already carries its origin and parents when it is added
        // to the level.
        baby.initializeHatch(this.blockPosition(), resolvedHerd, this.motherId, this.fatherId);

        Vec3 spawnPosition = this.findSafeHatchPosition(level, baby);
        if (spawnPosition == null) {
            return; // Retry later instead of stranding a live calf inside terrain.
        }
        baby.absSnapTo(spawnPosition.x, spawnPosition.y, spawnPosition.z, this.getYRot(), 0.0F);
        if (!level.addFreshEntity(baby)) {
            return; // Retry later rather than destroying the shell with nothing alive.
        }

        // A successful hatch drops two to four fragments, one more than breaking the egg.
        if (level.getGameRules().get(GameRules.ENTITY_DROPS)) {
            this.spawnAtLocation((ServerLevel) this.level(), new ItemStack(
                    ModItems.BRACHIOSAURUS_EGGSHELL_FRAGMENT.get(),
                    2 + this.random.nextInt(3)
            ));
        }
        this.playSound(SoundEvents.TURTLE_EGG_HATCH, 1.0F, 0.62F);
        // Removing the egg only after the calf is in the level means a failure never leaves
        // neither.
        this.discard();
    }

    @Nullable
    private Vec3 findSafeHatchPosition(ServerLevel level, BrachiosaurusEntity baby) {
        // Tries the egg's own spot first, then 1.6 blocks out along each horizontal axis.
        Vec3[] probes = {
                Vec3.ZERO,
                new Vec3(1.6D, 0.0D, 0.0D),
                new Vec3(-1.6D, 0.0D, 0.0D),
                new Vec3(0.0D, 0.0D, 1.6D),
                new Vec3(0.0D, 0.0D, -1.6D)
        };
        // Each lift is tried across all five probes before the next, so low spots win over high
        // ones; 15 candidates in all.
        for (double lift : new double[]{0.12D, 1.0D, 2.0D}) {
            for (Vec3 probe : probes) {
                Vec3 candidate = this.position().add(probe).add(0.0D, lift, 0.0D);
                // The calf is moved to each candidate so its own bounding box is what gets tested
                // for collisions.
                baby.absSnapTo(candidate.x, candidate.y, candidate.z, this.getYRot(), 0.0F);
                if (level.noCollision(baby, baby.getBoundingBox())) {
                    return candidate;
                }
            }
        }

        int terrainY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, this.blockPosition().getX(), this.blockPosition().getZ());
        // Last resort: at least 3 blocks above the egg, or just above the highest solid block,
        // e.g. egg at y 64 with terrain top at 70 gives max(67, 70.1) = 70.1.
        Vec3 fallback = new Vec3(this.getX(), Math.max(this.getY() + 3.0D, terrainY + 0.1D), this.getZ());
        baby.absSnapTo(fallback.x, fallback.y, fallback.z, this.getYRot(), 0.0F);
        return level.noCollision(baby, baby.getBoundingBox()) ? fallback : null;
    }

    /**
     * Runs on the client from synced data; either the flag or the incubation value alone selects
     * the hatch animation.
     */
    private PlayState animationController(AnimationTest<BrachiosaurusEggEntity> test) {
        int incubation = this.getIncubation();
        if (this.entityData.get(HATCHING) || incubation >= HATCH_START) {
            return test.setAndContinue(HATCH);
        }
        // Wiggles during 44 of every 120 incubation points, e.g. 4830 (remainder 30) wiggles while
        // 4850 (remainder 50) stays idle.
        if (incubation >= WIGGLE_START && Math.floorMod(incubation, 120) < 44) {
            return test.setAndContinue(WIGGLE);
        }
        return test.setAndContinue(IDLE);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The 2 is GeckoLib's transition length in ticks between animations.
        registrar.add(new AnimationController<>("egg", 2, this::animationController));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }

    /**
     * Keeps mobs and players from shoving the egg off its nest.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            EntitySpawnReason reason,
            @Nullable SpawnGroupData spawnData
    ) {
        // Every spawn path starts incubation from zero and is finalised as a natural spawn
        // whatever the actual reason.
        this.entityData.set(INCUBATION, 0);
        return super.finalizeSpawn(level, difficulty, EntitySpawnReason.NATURAL, spawnData);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("Incubation", this.getIncubation());
        output.putInt("WiggleCooldown", this.wiggleCooldown);
        output.putInt("HatchRetryCooldown", this.hatchRetryCooldown);
        // Missing ids are left out of the save rather than written as null.
        if (this.herdId != null) {
            output.store("HerdId", UUIDUtil.CODEC, this.herdId);
        }
        if (this.motherId != null) {
            output.store("MotherId", UUIDUtil.CODEC, this.motherId);
        }
        if (this.fatherId != null) {
            output.store("FatherId", UUIDUtil.CODEC, this.fatherId);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Negative stored values are clamped to zero.
        this.entityData.set(INCUBATION, Math.max(0, input.getIntOr("Incubation", 0)));
        // The hatching flag is not saved; it is rebuilt from incubation, so an egg past 5160
        // resumes its hatch animation after loading.
        this.entityData.set(HATCHING, this.getIncubation() >= HATCH_START);
        this.wiggleCooldown = Math.max(0, input.getIntOr("WiggleCooldown", 0));
        this.hatchRetryCooldown = Math.max(0, input.getIntOr("HatchRetryCooldown", 0));
        this.herdId = input.read("HerdId", UUIDUtil.CODEC).isPresent() ? input.read("HerdId", UUIDUtil.CODEC).orElse(null) : null;
        this.motherId = input.read("MotherId", UUIDUtil.CODEC).isPresent() ? input.read("MotherId", UUIDUtil.CODEC).orElse(null) : null;
        this.fatherId = input.read("FatherId", UUIDUtil.CODEC).isPresent() ? input.read("FatherId", UUIDUtil.CODEC).orElse(null) : null;
    }
}
