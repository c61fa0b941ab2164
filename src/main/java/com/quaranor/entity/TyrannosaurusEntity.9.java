package com.quaranor.entity;
import com.quaranor.registry.ModEntities;
import com.quaranor.registry.ModItems;
import com.geckolib.animatable.GeoEntity;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Behaviour is a synced state machine driven by BEHAVIOR_STATE, with timers counted in ticks. The
 * ATTACHED_TARGET_ID value in entity data is the grab attachment, and a negative value means none
 * is attached.
 */
public final class TyrannosaurusEntity extends Animal implements GeoEntity {
    private static final EntityDataAccessor<Integer> BEHAVIOR_STATE =
            SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID =
            SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LEG_INJURED =
            SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.BOOLEAN);
    private BlockPos territoryCenter = BlockPos.ZERO;
    private BlockPos nestPosition = BlockPos.ZERO;
    @Nullable
    private UUID mateId;
    @Nullable
    private UUID rememberedThreatId;
    @Nullable
    private Vec3 lastKnownTargetPosition;
    private int behaviorTicks;
    /**
     * Starts at 1, matching the minimum duration enterState enforces.
     */
    private int behaviorDuration = 1;
    private int feedingTicks;
    private int feedingAlignmentTicks;
    private int feedingPositionMissTicks;
    private int threatMemoryTicks;
    private int bleedingTicks;
    private int legInjuryTicks;
    /**
     * -1 means no locked target.
     */
    private int lockedAttackTargetId = -1;
    private int projectileMemoryTicks;
    private int fireMemoryTicks;
    private int elevationMemoryTicks;
    private int waterEscapeMemoryTicks;
    private TyrannosaurusBehaviorState previousBehaviorState = TyrannosaurusBehaviorState.IDLE;
    private String lastTransitionReason = "spawn";
    private boolean attackApplied;
    private boolean telegraphPlayed;
    private boolean ageAttributesInitialized;
    private boolean appliedBabyAttributes;
    private float lastAppliedAgeScale = -1F;


    private double horizontalDistanceTo(LivingEntity target) {
        double dx = getX() - target.getX();
        double dz = getZ() - target.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private Vec3 horizontalForward(LivingEntity target) {
        Vec3 look = Vec3.directionFromRotation(0F, target.getYRot());
        Vec3 flat = new Vec3(look.x, 0D, look.z);
        // A target looking straight up or down has no horizontal heading, so +Z is used instead.
        return flat.lengthSqr() < 0.001D ? new Vec3(0D, 0D, 1D) : flat.normalize();
    }

    private void facePoint(Vec3 point, float strength) {
        Vec3 delta = point.subtract(getEyePosition());
        // The factor converts radians to degrees. Subtracting 90 maps the atan2 angle onto
        // Minecraft yaw, where 0 faces +Z.
        float targetYaw = (float) (Mth.atan2(delta.z, delta.x) * 57.29577951308232D) - 90F;
        // Strength 0.1 allows a 9 degree turn per call. Strength 0 still turns 3 degrees, and
        // anything from 0.2 upward is capped at 18.
        float maxTurn = Mth.clamp(strength * 90F, 3F, 18F);
        float updatedYaw = getYRot() + Mth.clamp(Mth.wrapDegrees(targetYaw - getYRot()), -maxTurn, maxTurn);
        setYRot(updatedYaw);
        yBodyRot = updatedYaw;
        yHeadRot = updatedYaw;
        getLookControl().setLookAt(point.x, point.y, point.z, 70F, 45F);
    }


    private void faceTarget(LivingEntity target, float strength) {
        facePoint(target.getEyePosition(), strength);
        getLookControl().setLookAt(target, 70F, 45F);
    }


    private void enterState(TyrannosaurusBehaviorState state, int duration) {
        enterState(state, duration, "logic");
    }

    private void enterState(TyrannosaurusBehaviorState state, int duration, String reason) {
        // Durations are floored at 1 tick.
        int nextDuration = Math.max(1, duration);
        TyrannosaurusBehaviorState current = getBehaviorState();
        // Touching an active state every tick must not recreate its animation instance.
        if (current == state && behaviorTicks < behaviorDuration) {
            // A repeated entry only ever lengthens the running state, never shortens it. An
            // open-ended duration is neither merged into a finite one nor replaced by one.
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
        // A null or blank reason is recorded as "FROM->TO".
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
        // The locked target survives only through attacks, ROAR and THREAT_DISPLAY. Every other
        // state clears it.
        if (!state.isAttack()
                && state != TyrannosaurusBehaviorState.ROAR
                && state != TyrannosaurusBehaviorState.THREAT_DISPLAY) {
            lockedAttackTargetId = -1;
        }
        if (state.locksMovement()) {
            stopNavigationIntent();
        }
    }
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
        // Raptor latch anchors are drawn for indices 0 to 5.
        for (int index = 0; index < 6; index++) {
            Vec3 point = getRaptorLatchAnchor(index);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, point.x, point.y, point.z, 2, 0.04D, 0.04D, 0.04D, 0D);
        }
    }


    private void drawDebugBox(ServerLevel level, AABB box, ParticleOptions particle) {
        double[] xs = {box.minX, (box.minX + box.maxX) * 0.5D, box.maxX};
        double[] ys = {box.minY, (box.minY + box.maxY) * 0.5D, box.maxY};
        double[] zs = {box.minZ, (box.minZ + box.maxZ) * 0.5D, box.maxZ};
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    // Only corners (three outer coordinates) and edge midpoints (two) are drawn.
                    // Face and box centres are skipped, which leaves 20 points per box.
                    int edgeCount = (x == xs[1] ? 0 : 1) + (y == ys[1] ? 0 : 1) + (z == zs[1] ? 0 : 1);
                    if (edgeCount < 2) {
                        continue;
                    }
                    level.sendParticles(particle, x, y, z, 1, 0D, 0D, 0D, 0D);
                }
            }
        }
    }


    private void tickVirtualZoneProjectileHits(ServerLevel level) {
        if (isBaby()) {
            return;
        }
        // The large render box, inflated further, catches projectiles near the head and tail that
        // lie outside the collision box.
        AABB scan = getBoundingBoxForRenderAtEyePosition().inflate(0.8D);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, scan, Entity::isAlive)) {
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
            // Zones are tested in enum order and the first overlap wins. PREY_SOCKET is skipped,
            // so its multiplier below never applies here.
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
            // Speed is clamped to a 2 to 10 base before the zone multiplier is applied. For
            // example, a speed of 1.5 gives 2 + 6.3 = 8.3, and a head hit raises that to about
            // 10.6. The highest possible amount is 12.8.
            float amount = (float) Mth.clamp(2D + projectile.getDeltaMovement().length() * 4.2D, 2D, 10D) * multiplier;
            LivingEntity attacker = owner instanceof LivingEntity living ? living : null;
            DamageSource source = attacker == null
                    ? damageSources().generic()
                    : damageSources().mobProjectile(projectile, attacker);
            // When the hit is refused, for example between hurt cooldowns or from family, the
            // projectile is left alive.
            if (!hurtServer((ServerLevel) level(), source, amount)) {
                continue;
            }
            // Math.max keeps a longer memory that is already running.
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

    private void ensureAgeAttributes() {
        boolean baby = isBaby();
        float scale = baby ? 0.48F : 1F;
        if (ageAttributesInitialized && appliedBabyAttributes == baby
                && Math.abs(lastAppliedAgeScale - scale) < 0.001F) {
            return;
        }
        boolean changedFormat = ageAttributesInitialized && appliedBabyAttributes != baby;
        // The ratio is taken before the base values change, and the divisor is floored at 1. For
        // example, a baby at 24/48 becomes an adult at 125/250.
        float healthRatio = getHealth() / Math.max(1F, getMaxHealth());
        appliedBabyAttributes = baby;
        lastAppliedAgeScale = scale;
        ageAttributesInitialized = true;
        setBaseAttribute(Attributes.MAX_HEALTH, baby ? 48D : 250D);
        setBaseAttribute(Attributes.ATTACK_DAMAGE, baby ? 5D : 32D);
        setBaseAttribute(Attributes.MOVEMENT_SPEED, baby ? 0.315D : 0.385D);
        setBaseAttribute(Attributes.ARMOR, baby ? 3D : 12D);
        setBaseAttribute(Attributes.KNOCKBACK_RESISTANCE, baby ? 0.35D : 0.90D);
        if (changedFormat) {
            // The floor of 1 keeps a change of age from ever killing the animal.
            setHealth(Mth.clamp(getMaxHealth() * healthRatio, 1F, getMaxHealth()));
        } else if (getHealth() > getMaxHealth() || getHealth() <= 0F && isAlive()) {
            setHealth(getMaxHealth());
        }
        refreshDimensions();
    }


    private void setBaseAttribute(Holder<Attribute> attributeHolder, double baseValue) {
        AttributeInstance attribute = getAttribute(attributeHolder);
        if (attribute != null) {
            attribute.setBaseValue(baseValue);
        }
    }

    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // An invalid target is silently ignored, while null always clears the target.
        if (target == null || isValidPrey(target)) {
            super.setTarget(target);
        }
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return isValidPrey(target) && super.canAttack(target);
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage from family is refused outright, with no memory or state change.
        if (source.getEntity() instanceof TyrannosaurusEntity attacker && isFamily(attacker)) {
            return false;
        }
        boolean damaged = super.hurtServer((ServerLevel) level(), source, amount);
        if (!damaged || level().isClientSide()) {
            return damaged;
        }
        // A killing blow reports success but skips the reactions below, so DYING is not
        // overwritten.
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
        // The two rolls are independent, and any hit of 12 or more also qualifies for bleeding.
        // Injury lasts 1800 ticks and bleeding lasts 1500.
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
        // The grab is released before the DYING state and the drops, so no entity stays attached
        // to a corpse.
        releaseGrabbedTarget(false);
        enterState(TyrannosaurusBehaviorState.DYING, 90);
        // Drops happen only server-side and only under the entity-drops game rule. Bones are 2 to
        // 4 for a baby and 8 to 14 for an adult, and teeth are 1 to 2 for adults only.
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
            // The vanilla death tick increments deathTime and removes the entity once it reaches
            // 20, so setting 19 here makes this call the removing one. Counting from 0 to 89 first
            // gives a sequence of about 90 ticks.
            deathTime = 19;
            super.tickDeath();
        }
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return isBaby()
                ? EntityDimensions.scalable(1.9F, 2.7F)
                : EntityDimensions.scalable(4.3F, 5.9F);
    }

    protected float getStandingEyeHeight(Pose pose, EntityDimensions dimensions) {
        return isBaby() ? 1.32F : 7.35F;
    }

    public AABB getBoundingBoxForRenderAtEyePosition() {
        return getBoundingBox().inflate(
                isBaby() ? 4D : 19D,
                isBaby() ? 2.5D : 9D,
                isBaby() ? 4D : 19D
        );
    }

    @Override
    public boolean canMate(Animal mate) {
        // Both partners must be adult and without a target, at 70% health or more, with hunger at
        // most 48 and stamina at least 58.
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
                    // Baby age is negative, so each feeding moves growth 3600 ticks forward and
                    // stops at 0, the adult age.
                    setAge(Math.min(0, getAge() + 3600));
                } else if (getAge() == 0 && !isInLove()) {
                    setInLove(player);
                }
                if (!player.getAbilities().instabuild) {
                    stack.shrink(1);
                }
            }
            // The client also answers SUCCESS, but only the server changes health, hunger, age and
            // the stack.
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public @Nullable TyrannosaurusEntity getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // Creation can return null, and in that case no offspring is produced.
        TyrannosaurusEntity baby = ModEntities.TYRANNOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
        if (baby != null) {
            baby.initializeHatch(getUUID(), partner instanceof TyrannosaurusEntity parent ? parent.getUUID() : null, territoryCenter, nestPosition);
        }
        return baby;
    }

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
        // The stored nest is reused when still suitable; otherwise a sheltered site is searched
        // for.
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
        // Pair and nest links are written only once the egg is actually in the level.
        mateId = partnerId;
        nestPosition = layingSite;
        if (partner instanceof TyrannosaurusEntity pairedParent) {
            pairedParent.mateId = getUUID();
            pairedParent.nestPosition = layingSite;
        }
        // Both parents enter an inter-birth period after laying.
        final int interBirthTicks = 20 * 60 * 10;
        setAge(interBirthTicks);
        partner.setAge(interBirthTicks);
        resetLove();
        partner.resetLove();
        // Event 18 is the vanilla Animal breeding-hearts event.
        level.broadcastEntityEvent(this, (byte) 18);
    }

    private void cancelFailedEggLaying(Animal partner) {
        // Age 0 and cleared love let both animals try again straight away.
        setAge(0);
        partner.setAge(0);
        resetLove();
        partner.resetLove();
    }
}
