/*
 * Models a water mob whose synced hunger (0 to 100) and growth (0 to 1) drive its behavior, size
 * and animation. On the server, tick raises hunger in 20-tick batches, faster while infant, and
 * applies starvation damage once hunger reaches 96. feed lowers hunger and raises growth; it runs
 * when the mob is hand-fed a fish item while hungry, or when its melee hit kills the target.
 * Growth decides infancy, which switches between fleeing monsters and hunting fish, and every
 * growth change re-runs refreshDimensions so the hitbox follows sizeFactor. Both values are saved
 * and reloaded, and the animation controller picks bite, swim or idle from a bite countdown and
 * movement.
 */
package com.quaranor.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FollowMobGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Juvenile Vorathyx. An infant (growth below {@link #INFANT_GROWTH}) avoids hostile monsters;
 * a grown, hungry juvenile hunts fish. Feeding a juvenile fish, or letting it kill prey, grows it.
 */
public class VorathyxJuvenileEntity extends WaterAnimal implements GeoEntity {
    /**
     * Synced so both sides read the same value; setHunger keeps it within 0 to 100.
     */
    private static final EntityDataAccessor<Float> HUNGER =
            SynchedEntityData.defineId(VorathyxJuvenileEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Written in feed and readAdditionalSaveData, each time clamped to 0 to 1; any change reaches
     * onSyncedDataUpdated, which resizes the hitbox.
     */
    private static final EntityDataAccessor<Float> GROWTH =
            SynchedEntityData.defineId(VorathyxJuvenileEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Threshold for isHungry, which controls fish hunting, hand feeding and the hungry bubbles.
     */
    private static final float HUNGER_HUNT_THRESHOLD = 30f;
    /**
     * Applied in 20-tick batches: 0.007 × 20 = 0.14 per batch, or 0.224 for an infant. From the
     * starting 38, an adult reaches 96 after about 415 batches (about 8300 ticks), an infant after
     * about 259.
     */
    private static final float HUNGER_PER_TICK = 0.007f;
    private static final float HUNGER_STARVING = 96f;
    /**
     * One meal subtracts 42: hunger 50 drops to 8, below the hunting threshold of 30, while hunger
     * 30 clamps to 0.
     */
    private static final float MEAL_VALUE = 42f;
    /**
     * At 0.05 per meal, roughly seven meals lift growth from 0 to the infant cutoff of 0.35, and
     * twenty reach the cap of 1.
     */
    private static final float GROWTH_PER_MEAL = 0.05f;
    private static final float INFANT_GROWTH = 0.35f;

    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("animation.vorathyx.surface_serpentine");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.vorathyx.submerged_idle");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("animation.vorathyx.bite");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Starts at 0, so the first server tick already applies a hunger batch.
     */
    private int hungerCooldown;
    /**
     * Set to 12 by feed and doHurtTarget and counted down in tick; while it is above 0 the bite
     * animation plays.
     */
    private int biteAnimationTicks;

    public VorathyxJuvenileEntity(EntityType<? extends WaterAnimal> type, Level level) {
        super(type, level);
        // Sizes the hitbox from the initial growth right away, which at growth 0 gives a factor of
        // 0.067.
        refreshDimensions();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return WaterAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.ARMOR, 3.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 1.05)
                .add(Attributes.FOLLOW_RANGE, 28.0)
                .add(Attributes.TEMPT_RANGE, 12.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The starting hunger of 38 is above the threshold of 30, so a new juvenile counts as
        // hungry and accepts fish at once.
        builder.define(HUNGER, 38f);
        builder.define(GROWTH, 0f);
    }

    @Override
    protected void registerGoals() {
        // Only runs once a target exists, which the target goals or hurtServer supply; priority 0
        // lets it take over from the lower-priority goals.
        goalSelector.addGoal(0, new MeleeAttackGoal(this, 1.2, true));
        // Follows a player holding any item tagged as fish.
        goalSelector.addGoal(1, new TemptGoal(this, 1.15,
                stack -> stack.is(ItemTags.FISHES), false));
        goalSelector.addGoal(3, new FollowMobGoal(this, 1.1, 6f, 22f));
        goalSelector.addGoal(4, new RandomSwimmingGoal(this, 1.0, 12));
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 10f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        // Infants panic from hostile monsters; once they grow past the threshold this stops applying.
        goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Monster.class, 12f, 1.4, 1.6,
                entity -> isInfant()));

        // Retaliates against whatever hurt this mob.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // A grown, hungry juvenile hunts fish.
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, AbstractFish.class, 10, true, false,
                (entity, level) -> isHungry() && !isInfant()));
    }

    // ---- hunger / growth -----------------------------------------------------------

    public float getHunger() { return entityData.get(HUNGER); }
    /**
     * Every hunger write passes through this clamp, so out-of-range results such as 10 - 42 become
     * 0.
     */
    public void setHunger(float hunger) { entityData.set(HUNGER, Mth.clamp(hunger, 0f, 100f)); }
    public boolean isHungry() { return getHunger() >= HUNGER_HUNT_THRESHOLD; }

    public float getGrowth() { return entityData.get(GROWTH); }
    public boolean isInfant() { return getGrowth() < INFANT_GROWTH; }

    /** Scales from 0.067 at birth to full size as growth reaches 1. */
    public float sizeFactor() {
        // Mth.lerp uses growth as the blend fraction, so growth 0.35 gives 0.067 + 0.35 × 0.933 ≈
        // 0.394.
        return Mth.lerp(getGrowth(), 0.067f, 1f);
    }

    // ---- tick ----------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // The bite countdown runs on both sides, before the server-only part below.
        if (biteAnimationTicks > 0) {
            biteAnimationTicks--;
        }
        // Hunger, starvation, breaching and bubble particles are handled only on the server.
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The pre-decrement makes this body run once every 20 ticks.
        if (--hungerCooldown <= 0) {
            hungerCooldown = 20;
            // Infants burn hunger faster.
            setHunger(getHunger() + HUNGER_PER_TICK * 20f * (isInfant() ? 1.6f : 1.0f));
            // This block runs every 20 ticks, so exactly one run in each 80 ticks lands below 20.
            if (getHunger() >= HUNGER_STARVING && (tickCount % 80) < 20) {
                // Deals 1 point per 80 ticks while starving; starve carries no attacking entity,
                // so hurtServer does not set a target.
                hurtServer(serverLevel, damageSources().starve(), 1.0f);
            }
        }

        // Roughly once per 420 ticks, a grown juvenile that is not hungry and has no fluid above
        // its head leaps upward by 0.42 with a splash and a jump sound.
        if (!isInfant() && !isHungry() && random.nextInt(420) == 0
                && level().getFluidState(blockPosition().above()).isEmpty()) {
            setDeltaMovement(getDeltaMovement().add(0, 0.42, 0));
            serverLevel.sendParticles(ParticleTypes.SPLASH, getX(), getY() + 0.4, getZ(), 26, 0.6, 0.1, 0.6, 0.12);
            serverLevel.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.DOLPHIN_JUMP, SoundSource.NEUTRAL, 0.8f, 1.5f);
        }
        // Bubbles at the eyes every 40 ticks mark a hungry juvenile.
        if (isHungry() && (tickCount % 40) == 0) {
            serverLevel.sendParticles(ParticleTypes.BUBBLE, getX(), getEyeY(), getZ(), 3, 0.3, 0.2, 0.3, 0.02);
        }
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Hitbox scales with growth but only changes when refreshDimensions() runs: at creation
        // and whenever GROWTH changes, on either side.
        return super.getDefaultDimensions(pose).scale(sizeFactor());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (GROWTH.equals(key)) {
            refreshDimensions();
        }
    }

    // ---- feeding / combat ----------------------------------------------------------

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Items outside the fish tag fall back to the default interaction.
        if (!stack.is(ItemTags.FISHES)) {
            return super.mobInteract(player, hand);
        }
        // A juvenile that isn't hungry refuses the fish: the item is not used and no growth is
        // gained.
        if (!isHungry()) {
            return InteractionResult.CONSUME;
        }
        // Players with instant build, as in creative mode, keep the fish.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        feed();
        return InteractionResult.SUCCESS;
    }

    private void feed() {
        // Setting GROWTH triggers onSyncedDataUpdated and so resizes the hitbox; the clamp keeps
        // growth at 1 once full size is reached.
        setHunger(getHunger() - MEAL_VALUE);
        entityData.set(GROWTH, Mth.clamp(getGrowth() + GROWTH_PER_MEAL, 0f, 1f));
        heal(4f);
        biteAnimationTicks = 12;
        // Sound and particles are sent only when running on the server.
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.DOLPHIN_EAT, SoundSource.NEUTRAL, 1.0f, 1.3f);
            serverLevel.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getEyeY(), getZ(), 8, 0.4, 0.3, 0.4, 0);
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The bite countdown restarts on every attack, whether or not it lands.
        biteAnimationTicks = 12;
        boolean hit = super.doHurtTarget(level, target);
        // Killing prey counts as a meal.
        if (hit && target instanceof LivingEntity living && !living.isAlive()) {
            // Any living target killed by the hit counts, not only fish; a kill at hunger 60
            // leaves hunger at 18.
            feed();
        }
        return hit;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // Targets the attacker only after damage was actually taken from a living source other
        // than itself; damage without an entity, such as starvation, leaves the target alone.
        if (hurt && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            setTarget(attacker);
        }
        return hurt;
    }

    // ---- persistence / animation ---------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("Hunger", getHunger());
        output.putFloat("Growth", getGrowth());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // The defaults match defineSynchedData, so a save without these keys loads as a fresh
        // juvenile; setHunger clamps the stored value.
        setHunger(input.getFloatOr("Hunger", 38f));
        // Clamped as in feed and written through entityData, so the hitbox resizes to the loaded
        // growth.
        entityData.set(GROWTH, Mth.clamp(input.getFloatOr("Growth", 0f), 0f, 1f));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        // The controller calls animate and blends over 4 ticks between animations.
        registrar.add(new AnimationController<>("juvenile", 4, this::animate));
    }

    private PlayState animate(AnimationTest<VorathyxJuvenileEntity> test) {
        // Bite takes precedence over swimming and idling until the countdown ends.
        if (biteAnimationTicks > 0) {
            return test.setAndContinue(BITE);
        }
        return test.isMoving() ? test.setAndContinue(SWIM) : test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
