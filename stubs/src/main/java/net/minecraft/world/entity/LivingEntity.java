// Stand-in for Minecraft's living entity: health, damage and death, effects, attributes, hands, walking physics.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final Identifier SLOWNESS_MODIFIER = Identifier.withDefaultNamespace("effect.slowness");
    private static final Identifier WEAKNESS_MODIFIER = Identifier.withDefaultNamespace("effect.weakness");

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int deathTime;
    public int hurtTime;
    public int hurtDuration;
    public int invulnerableTime;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    protected boolean dead;
    private float speed;
    private float lastHurt;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private DamageSource lastDamageSource;
    private ItemStack useItem;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) {
            supplier = createLivingAttributes().build();
        }
        supplier.values().forEach((attribute, value) -> attributes.put(attribute, new AttributeInstance(attribute, value)));
        setHealth(getMaxHealth());
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    // ---- health, damage, death ---------------------------------------------------------------

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableToBase(source) || isDeadOrDying() || amount <= 0.0F) {
            return false;
        }
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            float extra = amount - lastHurt;
            lastHurt = amount;
            amount = extra;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living && living != this) {
            setLastHurtByMob(living);
        }
        actuallyHurt(level, source, amount);
        lastDamageSource = source;
        if (attacker != null && attacker != this) {
            double dx = attacker.getX() - getX();
            double dz = attacker.getZ() - getZ();
            knockback(0.4, dx, dz);
        }
        if (isDeadOrDying()) {
            SoundEvent death = getDeathSound();
            if (death != null) {
                playSound(death, 1.0F, 1.0F);
            }
            die(source);
        } else {
            SoundEvent hurt = getHurtSound(source);
            if (hurt != null) {
                playSound(hurt, 1.0F, 1.0F);
            }
        }
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        float armor = (float) getAttributeValue(Attributes.ARMOR);
        // Only armor reduces the damage here, with armor toughness taken as zero. Unlike
        // Minecraft, the Resistance effect, protective enchantments and absorption hearts are not
        // applied.
        float reduced = amount * (1.0F - Mth.clamp(armor - amount / 2.0F, armor * 0.2F, 20.0F) / 25.0F);
        LivingDamageEvent.Pre event = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, reduced));
        float damage = event.getNewDamage();
        if (damage > 0.0F) {
            setHealth(getHealth() - damage);
        }
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
            server.broadcastEntityEvent(this, (byte) 3);
        }
    }

    /**
     * Drops nothing in this stub, unlike Minecraft, which rolls the entity's loot table and drops
     * its experience here.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
    }

    @Override
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        // The safe fall distance is fixed at 3 blocks here, and only the given multiplier counts.
        // Minecraft also reads the safe-fall-distance and fall-damage-multiplier attributes and
        // Jump Boost.
        int damage = (int) Math.ceil((distance - 3.0) * multiplier);
        if (damage <= 0 || !(level() instanceof ServerLevel server)) {
            return false;
        }
        hurtServer(server, source, damage);
        return true;
    }

    protected void tickDeath() {
        ++deathTime;
        if (deathTime >= 20 && !level().isClientSide() && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        // Null in this stub, so no hurt sound plays, unlike Minecraft, which gives the generic
        // hurt sound.
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        // Null in this stub, unlike Minecraft, which gives the generic death sound.
        return null;
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) {
            return;
        }
        hurtMarked = true;
        Vec3 motion = getDeltaMovement();
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-5) {
            return;
        }
        double dx = x / length * strength;
        double dz = z / length * strength;
        setDeltaMovement(motion.x / 2.0 - dx, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                motion.z / 2.0 - dz);
    }

    public boolean canAttack(LivingEntity target) {
        // Only creative and spectator players are ruled out here. Minecraft also refuses player
        // targets on Peaceful difficulty.
        return !(target instanceof net.minecraft.world.entity.player.Player player)
                || !player.isCreative() && !player.isSpectator();
    }

    public boolean isBaby() {
        return false;
    }

    // ---- attributes and effects --------------------------------------------------------------

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Entity " + getType() + " has no attribute "
                    + attribute.value().getDescriptionId());
        }
        return instance.getValue();
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // A missing attribute gives 0 in this stub, unlike Minecraft, which throws
        // IllegalArgumentException.
        return instance == null ? 0.0 : instance.getBaseValue();
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        // A weaker effect is simply refused here. Minecraft instead keeps a longer-lasting weaker
        // effect hidden, to resume when the stronger one ends.
        if (current != null && current.getAmplifier() > effect.getAmplifier()) {
            return false;
        }
        if (current != null && current.getAmplifier() == effect.getAmplifier()
                && current.getDuration() >= effect.getDuration()) {
            return false;
        }
        activeEffects.put(effect.getEffect(), effect);
        updateEffectModifiers();
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        boolean removed = activeEffects.remove(effect) != null;
        updateEffectModifiers();
        return removed;
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    private void tickEffects() {
        if (activeEffects.values().removeIf(effect -> !effect.tick())) {
            updateEffectModifiers();
        }
    }

    private void updateEffectModifiers() {
        // Only Slowness and Weakness change attributes in this stub. In Minecraft each effect
        // carries its own modifiers, such as those of Speed or Strength.
        applyEffectModifier(Attributes.MOVEMENT_SPEED, SLOWNESS_MODIFIER, MobEffects.SLOWNESS, -0.15,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        applyEffectModifier(Attributes.ATTACK_DAMAGE, WEAKNESS_MODIFIER, MobEffects.WEAKNESS, -4.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    private void applyEffectModifier(Holder<Attribute> attribute, Identifier id, Holder<MobEffect> effect,
                                     double perLevel, AttributeModifier.Operation operation) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            return;
        }
        MobEffectInstance active = activeEffects.get(effect);
        if (active == null) {
            instance.removeModifier(id);
        } else {
            double amount = perLevel * (active.getAmplifier() + 1);
            if (operation == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
                amount = Math.max(-1.0, amount);
            }
            instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, operation));
        }
    }

    // ---- hands -------------------------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public boolean isUsingItem() {
        return useItem != null && !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem == null ? ItemStack.EMPTY : useItem;
    }

    public void startUsingItem(InteractionHand hand) {
        // Only the stack is recorded here. Unlike Minecraft, no use time is counted down, and the
        // use ends only through stopUsingItem.
        this.useItem = getItemInHand(hand);
    }

    public void stopUsingItem() {
        this.useItem = null;
    }

    public boolean isBlocking() {
        // Always false in this stub, unlike Minecraft, where an entity raising a shield blocks.
        return false;
    }

    /** Swaps the attribute modifiers of an item that left a slot for those of the item now in it. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.isSameItemSameComponents(last, now)) {
                continue;
            }
            last.forEachModifier(slot, (attribute, modifier) -> {
                if (attributes.get(attribute) != null) attributes.get(attribute).removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                if (attributes.get(attribute) != null) attributes.get(attribute).addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    // ---- sight -------------------------------------------------------------------------------

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) {
            return false;
        }
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceToSqr(from) > 128.0 * 128.0) {
            return false;
        }
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    // ---- ticking and movement ----------------------------------------------------------------

    @Override
    public void tick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.tick();
        if (!level().isClientSide()) {
            detectEquipmentUpdates();
        }
        aiStep();
        if (!isNoTurnBody()) {
            float moved = (float) getDeltaMovement().horizontalDistanceSqr();
            if (moved > 0.0025F) {
                yBodyRot = Mth.approachDegrees(yBodyRot, getYRot(), 20.0F);
            } else {
                yBodyRot = Mth.approachDegrees(yBodyRot, yHeadRot, 10.0F);
            }
        }
    }

    /** Hook for entities that steer their body themselves. */
    protected boolean isNoTurnBody() {
        return false;
    }

    @Override
    public void baseTick() {
        // Unlike Minecraft, this tick does not handle air supply, drowning or suffocation inside
        // blocks.
        super.baseTick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (isDeadOrDying() && !isRemoved()) {
            tickDeath();
        }
        tickEffects();
    }

    public void aiStep() {
        if (isDeadOrDying()) {
            xxa = 0.0F;
            zza = 0.0F;
            jumping = false;
        } else if (!level().isClientSide()) {
            serverAiStep();
        }
        if (jumping && (onGround() || isInWater())) {
            // Jumps on every tick that jumping is set and the entity is on ground or in water.
            // There is no pause between jumps, unlike Minecraft's ten-tick jump delay.
            jumpFromGround();
        }
        travel(new Vec3(xxa, yya, zza));
    }

    protected void serverAiStep() {
    }

    protected void jumpFromGround() {
        if (isInWater()) {
            setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
        } else {
            // The jump speed is fixed at 0.42 here. Minecraft scales it by the jump-strength
            // attribute and the block's jump factor, and adds Jump Boost.
            setDeltaMovement(getDeltaMovement().x, 0.42, getDeltaMovement().z);
        }
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Plain movement: input relative to the facing, then gravity 0.08 and drag 0.98 vertically, 0.91 times the ground friction. */
    public void travel(Vec3 input) {
        if (isInWater() && !isNoGravity() && !canSwimFreely()) {
            double oldY = getY();
            moveRelative(0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 v = getDeltaMovement().scale(0.8);
            double vy = v.y - 0.02;
            // Pushing against a bank whose top is free a little higher up lifts the swimmer out.
            boolean lift = horizontalCollision && isFree(v.x, vy + 0.6 - getY() + oldY, v.z);
            setDeltaMovement(v.x, lift ? 0.3 : vy, v.z);
            return;
        }
        if (isInWater() && canSwimFreely()) {
            moveRelative(getSpeed() * 0.05F, input);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.9));
            return;
        }
        // The friction of the block under the feet, taken before the move.
        float friction = onGround()
                ? level().getBlockState(BlockPos.containing(getX(), getY() - 0.500001, getZ())).getBlock().getFriction()
                : 1.0F;
        moveRelative(onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        Vec3 v = getDeltaMovement();
        double vy = isNoGravity() ? v.y : v.y - 0.08;
        setDeltaMovement(v.x * friction * 0.91, vy * 0.98, v.z * friction * 0.91);
    }

    /** Whether this entity swims by its own input in water instead of sinking. */
    protected boolean canSwimFreely() {
        return false;
    }

    public void moveRelative(float amount, Vec3 input) {
        double lengthSqr = input.lengthSqr();
        if (lengthSqr < 1.0E-7) {
            return;
        }
        Vec3 scaled = (lengthSqr > 1.0 ? input.normalize() : input).scale(amount);
        float sin = Mth.sin(getYRot() * Mth.DEG_TO_RAD);
        float cos = Mth.cos(getYRot() * Mth.DEG_TO_RAD);
        setDeltaMovement(getDeltaMovement().add(scaled.x * cos - scaled.z * sin, scaled.y,
                scaled.z * cos + scaled.x * sin));
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    @Override
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        super.absSnapTo(x, y, z, yRot, xRot);
        this.yHeadRot = this.yHeadRotO = yRot;
        this.yBodyRot = this.yBodyRotO = yRot;
    }

    // ---- saving ------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // This class saves no active effects and no equipment, unlike Minecraft, which saves both.
        CompoundTag bases = new CompoundTag();
        attributes.values().forEach(instance -> bases.putDouble(instance.getAttribute().value().getDescriptionId(), instance.getBaseValue()));
        output.store("attributes", CompoundTag.CODEC, bases);
        output.putFloat("Health", getHealth());
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
        output.putFloat("BodyYaw", yBodyRot);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        input.read("attributes", CompoundTag.CODEC).ifPresent(bases -> attributes.values().forEach(instance ->
                bases.getDouble(instance.getAttribute().value().getDescriptionId()).ifPresent(instance::setBaseValue)));
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
        yBodyRot = input.getFloatOr("BodyYaw", getYRot());
    }
}
