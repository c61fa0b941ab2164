package com.quaranor.entity;
import com.quaranor.registry.ModEntities;
import com.quaranor.registry.ModItems;
import com.geckolib.animatable.GeoEntity;
import java.util.List;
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
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    private static final EntityDataAccessor<Boolean> REVIVED = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> GENETIC_QUALITY = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> FRESHLY_HATCHED = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> BEHAVIOR_STATE = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LATCH_SLOT = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PACK_RANK = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> INJURY_MASK = SynchedEntityData.defineId(VelociraptorEntity.class,
            EntityDataSerializers.INT);
    @Nullable
    private UUID imprintOwnerId;
    @Nullable
    private UUID motherId;
    @Nullable
    private UUID fatherId;
    private UUID packId = UUID.randomUUID();
    private BlockPos hatchPosition = BlockPos.ZERO;
    private int freshHatchTicks;
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int orbitRepathCooldown;
    private int pounceCooldown;
    private int pendingLatchSlot = -1;
    private int orbitStableTicks;
    private int pounceSetupTicks;
    private int pounceSetupTargetEntityId = -1;
    private int pounceTargetEntityId = -1;
    @Nullable
    private Vec3 orbitWaypoint;
    @Nullable
    private Vec3 actionNavigationDestination;
    @Nullable
    private Vec3 pounceLaunchPosition;
    private int actionNavigationRepathCooldown;
    private int orbitProgressSampleTicks;
    private int orbitNoProgressTicks;
    private int orbitRecoveryAttempts;
    private BlockPos territoryCenter = BlockPos.ZERO;
    private float territoryRadius = 48.0F;
    private int ecosystemScanCooldown;
    private int injuryRecoveryTicks;
    private int patrolRouteIndex;
    private float carriedFood;
    @Nullable
    private Vec3 resetFormationLastProgressPosition;
    @Nullable
    private Vec3 resetFormationBypassDestination;
    private int resetFormationBypassTicks;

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
        if (stateAttached) {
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
        if (!this.level().isClientSide() && this.level() instanceof ServerLevel server) {
            ServerLevel level = server;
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
            this.setTerritory(hatchPos, 48.0F);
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
            this.setTerritory(this.blockPosition(), 48.0F);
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
                ? EntityDimensions.scalable(0.9F, 1.5F)
                : EntityDimensions.scalable(1.4F, 2.4F);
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
}
