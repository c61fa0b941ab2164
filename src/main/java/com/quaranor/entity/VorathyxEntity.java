package com.quaranor.entity;

import com.quaranor.network.VorathyxEncounterImpulsePacket;
import com.quaranor.network.VorathyxNetwork;
import com.quaranor.registry.ModSounds;
import com.quaranor.vfx.VorathyxPhotonEffects;
import com.quaranor.world.ModDimensions;
import com.quaranor.world.VorathyxSingletonSavedData;
import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * The Vorathyx, guardian of the Abyssal Ocean: a sea serpent whose position is the root of its
 * spine, where the head meets the neck. {@link VorathyxLeviathanMovementController} plans its
 * motion, {@link VorathyxTrailBuffer} remembers the path the head took, and the body parts and the
 * client's spine rig are laid along that path. Four body sections break in turn; only then does
 * damage reach the head and neck, and it can be killed.
 */
public class VorathyxEntity extends WaterAnimal implements GeoEntity {
    private static final EntityDataAccessor<Integer> ATTACK_STATE =
            SynchedEntityData.defineId(VorathyxEntity.class, EntityDataSerializers.INT);
    /** Low 32 bits of the game time the attack began; ages are taken with int arithmetic. */
    private static final EntityDataAccessor<Integer> ATTACK_START =
            SynchedEntityData.defineId(VorathyxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> BROKEN_SECTIONS =
            SynchedEntityData.defineId(VorathyxEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> COMBAT_STANCE =
            SynchedEntityData.defineId(VorathyxEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> HEAD_AIM_YAW =
            SynchedEntityData.defineId(VorathyxEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEAD_AIM_PITCH =
            SynchedEntityData.defineId(VorathyxEntity.class, EntityDataSerializers.FLOAT);

    /** Attack ids as synced; the head layer opens the jaw for 2, 3, 4 and 6. Id 5 is unused. */
    private static final int NO_ATTACK = 0;
    private static final int TORNADO = 1;
    private static final int BEAM = 2;
    private static final int TSUNAMI = 3;
    private static final int BITE = 4;
    private static final int ROAR = 6;

    /** Spine length from the neck to the tail tip; over 353 so the fourth section is shown. */
    private static final double BODY_LENGTH = 420.0D;
    /**
     * Arc where each breakable section begins, the same bands the body layer hides. Everything
     * ahead of the first is head and neck.
     */
    private static final double[] SECTION_START_ARCS = {
        152.14285714285714D, 223.92857142857142D, 291.00000000000006D, 352.7142857142857D
    };
    private static final int SECTION_COUNT = SECTION_START_ARCS.length;
    /** Parts after the head sit every 14 blocks from the neck to the tail tip: 31 of them. */
    private static final double PART_SPACING = 14.0D;
    private static final int PART_COUNT = 1 + (int) (BODY_LENGTH / PART_SPACING) + 1;
    /** The head part is centred this far ahead of the neck; the snout reaches about 12. */
    private static final double HEAD_REACH = 6.0D;
    private static final double MOUTH_REACH = 11.0D;
    /**
     * Spacing of the samples behind the client's rig. The body turns no tighter than a radius of
     * about 60 blocks, where a 4-block chord strays 0.03 blocks from the path.
     */
    private static final double SPINE_SAMPLE_SPACING = 4.0D;

    /** 150 per section is five braced harpoon strikes; the core then has 600 health. */
    private static final float SECTION_HEALTH = 150.0F;
    private static final float SECTION_DAMAGE_CAP = 30.0F;
    private static final double CORE_HEALTH = 600.0D;
    private static final float BITE_DAMAGE = 26.0F;
    private static final double FOLLOW_RANGE = 160.0D;

    private static final int INTRO_TICKS = 140;
    /** Attack lengths follow the head layer's jaw curves; the tornado lasts the ritual. */
    private static final int TORNADO_RITUAL_TICKS = 128;
    private static final int BEAM_TICKS = 40;
    private static final int TSUNAMI_TICKS = 105;
    private static final int BITE_TICKS = 25;
    private static final int ROAR_TICKS = 70;
    /** The beam lifetime VorathyxPhotonEffects sends, and the wave duration passed to it. */
    private static final int BEAM_PACKET_TICKS = 44;
    private static final int TSUNAMI_WAVE_TICKS = 60;
    private static final int ATTACK_COOLDOWN = 100;
    private static final int STAGGER_TICKS = 60;

    private static final float BEAM_RANGE = 180.0F;
    private static final double BEAM_RADIUS = 3.0D;
    private static final float BEAM_DAMAGE = 18.0F;
    private static final double TSUNAMI_RANGE = 64.0D;
    private static final double TSUNAMI_HALF_WIDTH = 12.0D;
    private static final float TSUNAMI_DAMAGE = 14.0F;
    private static final double BITE_RADIUS = 8.0D;
    private static final double ROAR_RADIUS = 32.0D;
    private static final double TORNADO_RADIUS = 24.0D;
    private static final float TORNADO_DAMAGE = 6.0F;

    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("animation.vorathyx.surface_serpentine");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.vorathyx.submerged_idle");
    private static final RawAnimation BITE_ANIMATION = RawAnimation.begin().thenPlay("animation.vorathyx.bite");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final VorathyxLeviathanMovementController movement = new VorathyxLeviathanMovementController();
    private final VorathyxTrailBuffer trail = new VorathyxTrailBuffer();
    private final VorathyxPartEntity[] parts = new VorathyxPartEntity[PART_COUNT];
    private final float[] sectionHealth = new float[SECTION_COUNT];
    /** The point the guardian keeps station around while it has no target. */
    @Nullable
    private Vec3 home;
    private Vec3 attackAim = Vec3.ZERO;
    private int attackCooldown = ATTACK_COOLDOWN;
    private boolean diveRequested;
    /** Start of the running intro, kept so players who start tracking late join it mid-way. */
    private long introStartTime = -INTRO_TICKS;
    @Nullable
    private WaterStrike lastTsunami;
    @Nullable
    private WaterStrike lastBeam;
    /** Spine samples, rebuilt once per tick for the client's rig. */
    @Nullable
    private VorathyxTrailBuffer.Sample[] spineSamples;
    private int spineSampleTick = -1;

    public VorathyxEntity(EntityType<? extends VorathyxEntity> type, Level level) {
        super(type, level);
        parts[0] = new VorathyxPartEntity(this, "head", -1, 12.0F, 10.0F);
        for (int i = 1; i < PART_COUNT; i++) {
            double arc = partArc(i);
            int section = sectionAt(arc);
            // Boxes taper from 13 by 9 at the neck to 3 by 2 at the tail tip.
            float progress = (float) (arc / BODY_LENGTH);
            parts[i] = new VorathyxPartEntity(this, section < 0 ? "neck_" + i : "section_" + section + "_" + i,
                    section, Mth.lerp(progress, 13.0F, 3.0F), Mth.lerp(progress, 9.0F, 2.0F));
        }
        // The parts take the ids right after the parent's, so a client that only learns the
        // parent's id from the spawn packet numbers them the same way.
        setId(Entity.reserveIds(PART_COUNT + 1));
        Arrays.fill(sectionHealth, SECTION_HEALTH);
        // The controller owns all motion: no collisions, gravity or drag.
        noPhysics = true;
        setNoGravity(true);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return WaterAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, CORE_HEALTH)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_DAMAGE, BITE_DAMAGE)
                .add(Attributes.FOLLOW_RANGE, FOLLOW_RANGE);
    }

    /**
     * Natural spawns only in the Abyssal Ocean's water, and only while the world has no guardian
     * and never had one slain. The temple normally places it.
     */
    public static boolean checkVorathyxSpawnRules(EntityType<VorathyxEntity> type, ServerLevelAccessor level,
                                                  EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        ServerLevel server = level.getLevel();
        VorathyxSingletonSavedData data = VorathyxSingletonSavedData.get(server);
        return server.dimension() == ModDimensions.ABYSSAL_OCEAN
                && level.getFluidState(pos).is(FluidTags.WATER)
                && !data.isSlain()
                && !data.hasGuardian();
    }

    /** The most one hit takes from a section or the core; also the braced harpoon's damage. */
    public static float sectionDamageCap() {
        return SECTION_DAMAGE_CAP;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ATTACK_STATE, NO_ATTACK);
        builder.define(ATTACK_START, 0);
        builder.define(BROKEN_SECTIONS, 0);
        builder.define(COMBAT_STANCE, false);
        builder.define(HEAD_AIM_YAW, 0.0F);
        builder.define(HEAD_AIM_PITCH, 0.0F);
    }

    // ---- parts -------------------------------------------------------------------------------

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        for (int i = 0; i < parts.length; i++) {
            parts[i].setId(id + i + 1);
        }
    }

    private static double partArc(int index) {
        return (index - 1) * PART_SPACING;
    }

    /** The section whose band holds this arc, or -1 for the head and neck. */
    private static int sectionAt(double arc) {
        int section = -1;
        while (section + 1 < SECTION_COUNT && arc >= SECTION_START_ARCS[section + 1]) {
            section++;
        }
        return section;
    }

    /** Centres every part box on the spine, the head part ahead of the neck. */
    private void placeParts() {
        Vec3 headward = headTangent();
        for (int i = 0; i < parts.length; i++) {
            Vec3 centre = i == 0 ? position().add(headward.scale(HEAD_REACH)) : trail.sample(partArc(i)).position();
            parts[i].setPos(centre.x, centre.y - parts[i].getPartHeight() / 2.0F, centre.z);
        }
    }

    /** Unit direction the head faces, along the trail. */
    private Vec3 headTangent() {
        if (!trail.isInitialized()) {
            float yaw = yBodyRot * Mth.DEG_TO_RAD;
            return new Vec3(-Mth.sin(yaw), 0.0D, Mth.cos(yaw));
        }
        return trail.sample(0.0D).tangent();
    }

    private Vec3 mouthPosition() {
        return position().add(headTangent().scale(MOUTH_REACH));
    }

    public Vec3 getCinematicFocusPoint() {
        return position().add(headTangent().scale(HEAD_REACH));
    }

    // ---- ticking -----------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Both sides record the path, so the parts and the client's spine follow the same head.
        trail.record(position(), yBodyRot);
        placeParts();
    }

    /** Moves by the planned velocity as it stands, with no drag or gravity. */
    @Override
    public void travel(Vec3 input) {
        move(MoverType.SELF, getDeltaMovement());
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        if (home == null) {
            home = level.dimension() == ModDimensions.ABYSSAL_OCEAN
                    ? new Vec3(0.5D, ModDimensions.ABYSSAL_OCEAN_SURFACE_Y, 0.5D)
                    : position();
        }
        LivingEntity target = updateTarget(level);
        boolean engaged = target != null;
        // Without a target the controller roams ahead of itself while holding station on home.
        VorathyxLeviathanMovementController.MotionPlan plan = movement.tick(
                new VorathyxLeviathanMovementController.TickInput(
                        position(), getDeltaMovement(), yBodyRot, engaged ? target.position() : home,
                        waterSurfaceY(), level.getGameTime(), engaged, getAttackState() != NO_ATTACK,
                        diveRequested, engaged, getBrokenSections()),
                getRandom());
        if (plan.phase() == VorathyxLeviathanMovementController.Phase.SUBMERGE
                || plan.phase() == VorathyxLeviathanMovementController.Phase.UNDERWATER_REPOSITION) {
            diveRequested = false;
        }
        setDeltaMovement(plan.velocity());
        setYRot(plan.bodyYaw());
        yBodyRot = plan.bodyYaw();
        yHeadRot = plan.bodyYaw();
        onMovementEvents(level, plan);

        tickAttack(level);
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        // The controller closes its windows while an attack is committed.
        if (engaged && plan.attackWindow() != VorathyxLeviathanMovementController.AttackWindow.NONE
                && attackCooldown <= 0) {
            chooseAttack(level, target, plan.attackWindow());
        }
        updateHeadAim(getAttackState() != NO_ATTACK ? attackAim : engaged ? target.getEyePosition() : null);
    }

    private double waterSurfaceY() {
        return level().dimension() == ModDimensions.ABYSSAL_OCEAN
                ? ModDimensions.ABYSSAL_OCEAN_SURFACE_Y
                : level().getSeaLevel();
    }

    /**
     * Drops a target that died, left or strayed past one and a half follow ranges, and engages the
     * nearest survival player within follow range once a second.
     */
    @Nullable
    private LivingEntity updateTarget(ServerLevel level) {
        double range = getAttributeValue(Attributes.FOLLOW_RANGE);
        LivingEntity target = getTarget();
        if (target != null && (!target.isAlive() || target.level() != level || target.isSpectator()
                || distanceToSqr(target) > range * range * 2.25D)) {
            setTarget(null);
        }
        if (getTarget() == null && tickCount % 20 == 0
                && level.getNearestPlayer(getX(), getY(), getZ(), range, true) instanceof ServerPlayer player) {
            forceEngage(player);
        }
        entityData.set(COMBAT_STANCE, getTarget() != null);
        return getTarget();
    }

    private void onMovementEvents(ServerLevel level, VorathyxLeviathanMovementController.MotionPlan plan) {
        if (plan.hasEvent(VorathyxLeviathanMovementController.MovementEvent.DIVE_STARTED)) {
            playSound(level, ModSounds.VORATHYX_DISTANT_MOAN.get(), 10.0F, 0.9F);
            VorathyxNetwork.sendEncounterImpulse(this, VorathyxEncounterImpulsePacket.Kind.RUMBLE, 0.6F, 40);
        }
        if (plan.hasEvent(VorathyxLeviathanMovementController.MovementEvent.BREACH_APEX)) {
            level.sendParticles(ParticleTypes.SPLASH, getX(), waterSurfaceY(), getZ(), 120, 6.0D, 1.0D, 6.0D, 0.4D);
            VorathyxNetwork.sendEncounterImpulse(this, VorathyxEncounterImpulsePacket.Kind.BREACH, 1.2F, 60);
        }
        if (plan.hasEvent(VorathyxLeviathanMovementController.MovementEvent.SPLASHDOWN)) {
            Vec3 splash = new Vec3(getX(), waterSurfaceY(), getZ());
            VorathyxPhotonEffects.tsunamiCrest(level, splash, headTangent());
            level.sendParticles(ParticleTypes.SPLASH, splash.x, splash.y, splash.z, 160, 8.0D, 1.0D, 8.0D, 0.5D);
            VorathyxNetwork.sendEncounterImpulse(this, splash, VorathyxEncounterImpulsePacket.Kind.IMPACT, 1.4F, 40, null);
        }
    }

    private void updateHeadAim(@Nullable Vec3 aim) {
        float yaw = 0.0F;
        float pitch = 0.0F;
        if (aim != null) {
            Vec3 toAim = aim.subtract(getCinematicFocusPoint());
            float aimYaw = (float) Math.toDegrees(Math.atan2(-toAim.x, toAim.z));
            // Degrees relative to the neck: positive yaw swings the snout toward lower world yaw,
            // positive pitch raises it.
            yaw = Mth.clamp(Mth.wrapDegrees(yBodyRot - aimYaw), -35.0F, 35.0F);
            pitch = Mth.clamp((float) Math.toDegrees(Math.atan2(toAim.y, toAim.horizontalDistance())), -25.0F, 25.0F);
        }
        entityData.set(HEAD_AIM_YAW, Mth.approach(getHeadAimYaw(), yaw, 4.0F));
        entityData.set(HEAD_AIM_PITCH, Mth.approach(getHeadAimPitch(), pitch, 3.0F));
    }

    // ---- engagement --------------------------------------------------------------------------

    /** Targets the player; a guardian that was not yet in combat stance plays its intro and roars. */
    public void forceEngage(ServerPlayer player) {
        if (!(level() instanceof ServerLevel level) || player.level() != level) {
            return;
        }
        setTarget(player);
        if (!isCombatStance()) {
            entityData.set(COMBAT_STANCE, true);
            introStartTime = level.getGameTime();
            VorathyxNetwork.sendIntro(level, this, introStartTime, INTRO_TICKS);
            playSound(level, ModSounds.VORATHYX_ROAR.get(), 8.0F, 0.8F);
        }
    }

    /** Re-sends the intro, wave and beam still running, from their original start times. */
    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        long now = level().getGameTime();
        if (now - introStartTime < INTRO_TICKS) {
            VorathyxNetwork.sendIntroToPlayer(player, this, introStartTime, INTRO_TICKS);
        }
        if (lastTsunami != null && now - lastTsunami.startGameTime() < TSUNAMI_WAVE_TICKS) {
            VorathyxNetwork.sendTsunamiWaveToPlayer(player, lastTsunami.origin(), lastTsunami.direction(),
                    lastTsunami.startGameTime(), 0, TSUNAMI_WAVE_TICKS);
        }
        if (lastBeam != null && now - lastBeam.startGameTime() < BEAM_PACKET_TICKS) {
            VorathyxNetwork.sendWaterBeamToPlayer(player, lastBeam.origin(), lastBeam.direction(), lastBeam.length(),
                    lastBeam.startGameTime(), BEAM_PACKET_TICKS);
        }
    }

    /** Cancels the attack under way, holds off the next and turns the serpent into a dive. */
    public void staggerFromStrike() {
        stopAttack();
        attackCooldown = Math.max(attackCooldown, STAGGER_TICKS);
        movement.requestTravelSideFlip();
        diveRequested = true;
    }

    // ---- attacks -----------------------------------------------------------------------------

    /** Starts an attack at once, whatever the window: 1 tornado, 2 beam, 3 tsunami, 4 bite, 6 roar. */
    public void forceAttackForTesting(int attack, Vec3 aim) {
        if (level() instanceof ServerLevel level && attackTicks(attack) > 0) {
            startAttack(level, attack, aim);
        }
    }

    private static int attackTicks(int attack) {
        return switch (attack) {
            case TORNADO -> TORNADO_RITUAL_TICKS;
            case BEAM -> BEAM_TICKS;
            case TSUNAMI -> TSUNAMI_TICKS;
            case BITE -> BITE_TICKS;
            case ROAR -> ROAR_TICKS;
            default -> 0;
        };
    }

    /**
     * A breach apex throws a tsunami, a broadside pass fires the beam, and a surface run bites a
     * target within reach or else roars, summons the tornado or fires the beam.
     */
    private void chooseAttack(ServerLevel level, LivingEntity target, VorathyxLeviathanMovementController.AttackWindow window) {
        int attack;
        if (window == VorathyxLeviathanMovementController.AttackWindow.BREACH_APEX) {
            attack = TSUNAMI;
        } else if (mouthPosition().distanceTo(target.getBoundingBox().getCenter()) <= BITE_RADIUS) {
            attack = BITE;
        } else if (window == VorathyxLeviathanMovementController.AttackWindow.BROADSIDE) {
            attack = BEAM;
        } else {
            attack = switch (getRandom().nextInt(3)) {
                case 0 -> ROAR;
                case 1 -> TORNADO;
                default -> BEAM;
            };
        }
        startAttack(level, attack, target.getEyePosition());
        // Each broken section shortens the pause between attacks by 15 ticks.
        attackCooldown = ATTACK_COOLDOWN - 15 * getBrokenSections();
    }

    private void startAttack(ServerLevel level, int attack, Vec3 aim) {
        stopAttack();
        attackAim = aim;
        entityData.set(ATTACK_STATE, attack);
        entityData.set(ATTACK_START, (int) level.getGameTime());
        Vec3 mouth = mouthPosition();
        switch (attack) {
            case TORNADO -> tornado(level, aim);
            case BEAM -> waterBeam(level, mouth, aim);
            case TSUNAMI -> tsunami(level, mouth, aim);
            case BITE -> bite(level, mouth);
            case ROAR -> roar(level, mouth);
            default -> {
            }
        }
    }

    private void stopAttack() {
        if (getAttackState() == TORNADO) {
            movement.endTornadoRitual();
        }
        entityData.set(ATTACK_STATE, NO_ATTACK);
    }

    /** Runs the tornado's pull while the ritual is active and ends each attack after its length. */
    private void tickAttack(ServerLevel level) {
        int attack = getAttackState();
        if (attack == NO_ATTACK) {
            return;
        }
        long age = getAttackAgeTicks();
        if (attack == TORNADO && movement.signaturePhase() == VorathyxLeviathanMovementController.SignaturePhase.ACTIVE) {
            pullIntoTornado(level, movement.tornadoRitualCenter(), age % 20L == 0L);
        }
        if (age >= attackTicks(attack)) {
            stopAttack();
        }
    }

    /** The ritual circles the aimed point at the waterline while the vortex rises there. */
    private void tornado(ServerLevel level, Vec3 aim) {
        Vec3 centre = new Vec3(aim.x, waterSurfaceY(), aim.z);
        VorathyxPhotonEffects.waterTornado(level, centre);
        movement.beginTornadoRitual(centre, getDeltaMovement(), yBodyRot, centre.y, TORNADO_RITUAL_TICKS);
        VorathyxNetwork.sendEncounterImpulse(this, centre, VorathyxEncounterImpulsePacket.Kind.RUMBLE, 1.0F, 100, null);
    }

    /** Drags everything within 24 blocks toward the vortex, hurting it once a second. */
    private void pullIntoTornado(ServerLevel level, Vec3 centre, boolean hurt) {
        for (LivingEntity victim : victims(level, new AABB(centre, centre).inflate(TORNADO_RADIUS, 24.0D, TORNADO_RADIUS))) {
            Vec3 toCentre = centre.subtract(victim.position());
            double distance = Math.max(1.5D, toCentre.horizontalDistance());
            if (distance > TORNADO_RADIUS) {
                continue;
            }
            shove(victim, toCentre.x / distance * 0.16D, 0.06D, toCentre.z / distance * 0.16D);
            if (hurt) {
                victim.hurtServer(level, damageSources().mobAttack(this), TORNADO_DAMAGE);
            }
        }
    }

    /** A beam from the mouth toward the aim, cut short by the first block, hitting a 3-block cylinder. */
    private void waterBeam(ServerLevel level, Vec3 mouth, Vec3 aim) {
        Vec3 toAim = aim.subtract(mouth);
        Vec3 direction = toAim.lengthSqr() < 1.0E-6D ? headTangent() : toAim.normalize();
        HitResult hit = level.clip(new ClipContext(mouth, mouth.add(direction.scale(BEAM_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        float length = hit.getType() == HitResult.Type.MISS
                ? BEAM_RANGE : (float) Math.max(1.0D, mouth.distanceTo(hit.getLocation()));
        VorathyxPhotonEffects.waterBeam(level, mouth, direction, length);
        lastBeam = new WaterStrike(mouth, direction, length, level.getGameTime());
        Vec3 end = mouth.add(direction.scale(length));
        for (LivingEntity victim : victims(level, new AABB(mouth, end).inflate(BEAM_RADIUS))) {
            Vec3 toCentre = victim.getBoundingBox().getCenter().subtract(mouth);
            double along = toCentre.dot(direction);
            if (along < 0.0D || along > length || toCentre.subtract(direction.scale(along)).length() > BEAM_RADIUS) {
                continue;
            }
            victim.hurtServer(level, damageSources().mobAttack(this), BEAM_DAMAGE);
            shove(victim, direction.x * 2.4D, 0.6D, direction.z * 2.4D);
        }
        VorathyxNetwork.sendEncounterImpulse(this, end, VorathyxEncounterImpulsePacket.Kind.IMPACT, 0.9F, 30, null);
    }

    /** A wave rolling from the waterline under the mouth toward the aim, 64 long and 24 wide. */
    private void tsunami(ServerLevel level, Vec3 mouth, Vec3 aim) {
        Vec3 flat = new Vec3(aim.x - mouth.x, 0.0D, aim.z - mouth.z);
        Vec3 forward = flat.lengthSqr() < 1.0E-6D ? headTangent().multiply(1.0D, 0.0D, 1.0D).normalize() : flat.normalize();
        Vec3 origin = new Vec3(mouth.x, waterSurfaceY(), mouth.z);
        VorathyxPhotonEffects.tsunami(level, origin, forward, 0, TSUNAMI_WAVE_TICKS);
        VorathyxPhotonEffects.tsunamiCrest(level, origin, forward);
        lastTsunami = new WaterStrike(origin, forward, 0.0F, level.getGameTime());
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        Vec3 reach = origin.add(forward.scale(TSUNAMI_RANGE));
        for (LivingEntity victim : victims(level, new AABB(origin, reach).inflate(TSUNAMI_HALF_WIDTH, 8.0D, TSUNAMI_HALF_WIDTH))) {
            Vec3 offset = victim.position().subtract(origin);
            double along = offset.dot(forward);
            if (along < 0.0D || along > TSUNAMI_RANGE || Math.abs(offset.dot(side)) > TSUNAMI_HALF_WIDTH) {
                continue;
            }
            shove(victim, forward.x * 3.6D, 1.2D, forward.z * 3.6D);
            victim.hurtServer(level, damageSources().mobAttack(this), TSUNAMI_DAMAGE);
        }
        VorathyxNetwork.sendEncounterImpulse(this, origin, VorathyxEncounterImpulsePacket.Kind.RUMBLE, 1.0F, 60, null);
    }

    /** Jaws snap shut on everything within 8 blocks of the mouth. */
    private void bite(ServerLevel level, Vec3 mouth) {
        Vec3 facing = headTangent();
        VorathyxPhotonEffects.biteSnap(level, mouth, facing);
        for (LivingEntity victim : victims(level, new AABB(mouth, mouth).inflate(BITE_RADIUS))) {
            if (victim.getBoundingBox().getCenter().distanceTo(mouth) > BITE_RADIUS) {
                continue;
            }
            victim.hurtServer(level, damageSources().mobAttack(this), BITE_DAMAGE);
            shove(victim, facing.x * 1.8D, 0.5D, facing.z * 1.8D);
        }
        VorathyxNetwork.sendEncounterImpulse(this, mouth, VorathyxEncounterImpulsePacket.Kind.IMPACT, 1.2F, 24, null);
    }

    /** The roar does no harm; it throws everything within 32 blocks back. */
    private void roar(ServerLevel level, Vec3 mouth) {
        VorathyxPhotonEffects.roarShockwave(level, mouth);
        playSound(level, ModSounds.VORATHYX_ROAR.get(), 10.0F, 1.0F);
        for (LivingEntity victim : victims(level, new AABB(mouth, mouth).inflate(ROAR_RADIUS))) {
            Vec3 away = victim.position().subtract(mouth);
            double distance = away.horizontalDistance();
            if (distance > ROAR_RADIUS || distance < 1.0E-3D) {
                continue;
            }
            shove(victim, away.x / distance * 1.6D, 0.5D, away.z / distance * 1.6D);
        }
        VorathyxNetwork.sendEncounterImpulse(this, mouth, VorathyxEncounterImpulsePacket.Kind.RUMBLE, 1.4F, ROAR_TICKS, null);
    }

    private List<LivingEntity> victims(ServerLevel level, AABB area) {
        return level.getEntitiesOfClass(LivingEntity.class, area, living -> living != this && living.isAlive());
    }

    /** Pushes the victim and, for a player, sends the new motion, which its own client drives. */
    private static void shove(LivingEntity victim, double x, double y, double z) {
        victim.push(x, y, z);
        if (victim instanceof ServerPlayer player) {
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
    }

    private void playSound(ServerLevel level, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, getX(), getY(), getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    // ---- damage and death --------------------------------------------------------------------

    /** A hit on the body itself counts as a hit on the head. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return hurtPart(parts[0], source, amount);
    }

    /**
     * Only the section of the current stage takes damage, at most {@link #sectionDamageCap()} a
     * hit; the others are armoured or already broken. The head and neck take damage once all four
     * sections are broken.
     */
    boolean hurtPart(VorathyxPartEntity part, DamageSource source, float amount) {
        if (!(level() instanceof ServerLevel level) || !isAlive() || amount <= 0.0F) {
            return false;
        }
        float damage = Math.min(amount, SECTION_DAMAGE_CAP);
        int broken = getBrokenSections();
        int section = part.getSectionIndex();
        boolean landed;
        if (section < 0) {
            landed = broken >= SECTION_COUNT && super.hurtServer(level, source, damage);
        } else if (section != broken) {
            landed = false;
        } else {
            sectionHealth[section] = Math.max(0.0F, sectionHealth[section] - damage);
            if (sectionHealth[section] <= 0.0F) {
                breakSection(level, section);
            }
            landed = true;
        }
        if (landed && getTarget() == null && source.getEntity() instanceof ServerPlayer player) {
            forceEngage(player);
        }
        return landed;
    }

    private void breakSection(ServerLevel level, int section) {
        int broken = section + 1;
        entityData.set(BROKEN_SECTIONS, broken);
        double nextArc = section + 1 < SECTION_COUNT ? SECTION_START_ARCS[section + 1] : BODY_LENGTH;
        Vec3 centre = trail.sample((SECTION_START_ARCS[section] + nextArc) / 2.0D).position();
        VorathyxPhotonEffects.sectionBreak(level, centre);
        level.playSound(null, centre.x, centre.y, centre.z, ModSounds.VORATHYX_SECTION_FRACTURE.get(),
                SoundSource.HOSTILE, 8.0F, 1.0F);
        VorathyxNetwork.sendEncounterImpulse(this, centre, VorathyxEncounterImpulsePacket.Kind.SECTION_BREAK, 1.4F, 60,
                Component.literal("Stage " + (broken + 1) + " of 5: body section " + broken + " shattered"));
        if (broken == SECTION_COUNT) {
            VorathyxNetwork.sendEncounterImpulse(this, VorathyxEncounterImpulsePacket.Kind.CORE_EXPOSED, 1.6F, 80,
                    Component.literal("The core is exposed"));
        }
        // The wounded serpent breaks off and dives.
        stopAttack();
        movement.requestTravelSideFlip();
        diveRequested = true;
    }

    /** Marks the world's guardian slain, once, and lets the body sink. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        if (!wasDead && dead && level() instanceof ServerLevel level) {
            stopAttack();
            entityData.set(COMBAT_STANCE, false);
            VorathyxSingletonSavedData.get(level).markSlain(getUUID());
            playSound(level, ModSounds.VORATHYX_DEATH_SINK.get(), 10.0F, 1.0F);
            VorathyxNetwork.sendEncounterImpulse(this, VorathyxEncounterImpulsePacket.Kind.VICTORY, 1.0F, 160,
                    Component.literal("Vorathyx has fallen"));
            setDeltaMovement(0.0D, -0.15D, 0.0D);
        }
    }

    /** Breaks the first {@code broken} sections (0 to 4) at once and restores the rest, without effects. */
    public void setStageForTesting(int broken) {
        int clamped = Mth.clamp(broken, 0, SECTION_COUNT);
        entityData.set(BROKEN_SECTIONS, clamped);
        for (int i = 0; i < SECTION_COUNT; i++) {
            sectionHealth[i] = i < clamped ? 0.0F : SECTION_HEALTH;
        }
    }

    // ---- the world's single guardian ---------------------------------------------------------

    /** A guardian refused the world's single claim, one already held or slain, leaves at once. */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level() instanceof ServerLevel level && !VorathyxSingletonSavedData.get(level).claim(getUUID())) {
            discard();
        }
    }

    /**
     * A kill marks the guardian slain. Any removal that does not keep it saved in its chunk, such
     * as a discard or a move to another dimension, gives up the claim; an unload keeps it.
     */
    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        RemovalReason reason = getRemovalReason();
        if (level() instanceof ServerLevel level && reason != null) {
            VorathyxSingletonSavedData data = VorathyxSingletonSavedData.get(level);
            if (reason == RemovalReason.KILLED || dead) {
                data.markSlain(getUUID());
            } else if (!reason.shouldSave()) {
                data.release(getUUID());
            }
        }
    }

    // ---- client state ------------------------------------------------------------------------

    public int getAttackState() {
        return entityData.get(ATTACK_STATE);
    }

    public long getAttackAgeTicks() {
        return Math.max(0, (int) level().getGameTime() - entityData.get(ATTACK_START));
    }

    public boolean isCombatStance() {
        return entityData.get(COMBAT_STANCE);
    }

    public float getHeadAimYaw() {
        return entityData.get(HEAD_AIM_YAW);
    }

    public float getHeadAimPitch() {
        return entityData.get(HEAD_AIM_PITCH);
    }

    private int getBrokenSections() {
        return entityData.get(BROKEN_SECTIONS);
    }

    /** Sections break in order, so the first {@code broken} are gone. */
    public boolean isBodySectionVisuallyDestroyed(int section) {
        return section >= 0 && section < getBrokenSections();
    }

    /**
     * The spine at the partial tick: this tick's trail, moved rigidly from the current position to
     * the interpolated one. The root pitch is the neck's, the roll banks into turns.
     */
    public SpineRigPose calculateSpineRigPose(float partialTick) {
        if (!trail.isInitialized()) {
            trail.reset(position(), yBodyRot);
        }
        if (spineSamples == null || spineSampleTick != tickCount) {
            spineSamples = new VorathyxTrailBuffer.Sample[(int) (BODY_LENGTH / SPINE_SAMPLE_SPACING) + 1];
            for (int i = 0; i < spineSamples.length; i++) {
                spineSamples[i] = trail.sample(i * SPINE_SAMPLE_SPACING);
            }
            spineSampleTick = tickCount;
        }
        Vec3 offset = getPosition(partialTick).subtract(trail.headPosition());
        // Six degrees of bank per degree of turn this tick, at most 20.
        float roll = Mth.clamp(Mth.wrapDegrees(yBodyRot - yBodyRotO) * -6.0F, -20.0F, 20.0F);
        return new SpineRigPose(spineSamples[0].pitchDegrees(), roll, BODY_LENGTH, offset, spineSamples);
    }

    // ---- saving ------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("Movement", CompoundTag.CODEC, movement.save());
        output.putInt("BrokenSections", getBrokenSections());
        for (int i = 0; i < SECTION_COUNT; i++) {
            output.putFloat("SectionHealth" + i, sectionHealth[i]);
        }
        if (home != null) {
            output.putDouble("HomeX", home.x);
            output.putDouble("HomeY", home.y);
            output.putDouble("HomeZ", home.z);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Movement", CompoundTag.CODEC).ifPresent(movement::load);
        int broken = Mth.clamp(input.getIntOr("BrokenSections", 0), 0, SECTION_COUNT);
        entityData.set(BROKEN_SECTIONS, broken);
        for (int i = 0; i < SECTION_COUNT; i++) {
            sectionHealth[i] = i < broken ? 0.0F
                    : Mth.clamp(input.getFloatOr("SectionHealth" + i, SECTION_HEALTH), 1.0F, SECTION_HEALTH);
        }
        // Without a saved home the first tick picks it again.
        double homeX = input.getDoubleOr("HomeX", Double.NaN);
        if (!Double.isNaN(homeX)) {
            home = new Vec3(homeX, input.getDoubleOr("HomeY", 0.0D), input.getDoubleOr("HomeZ", 0.0D));
        }
    }

    // ---- animation ---------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
        registrar.add(new AnimationController<>("vorathyx", 6, this::animate));
    }

    private PlayState animate(AnimationTest<VorathyxEntity> test) {
        if (getAttackState() == BITE) {
            return test.setAndContinue(BITE_ANIMATION);
        }
        return test.isMoving() ? test.setAndContinue(SWIM) : test.setAndContinue(IDLE);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /** A wave or beam already sent, kept so late trackers can be shown it from its start. */
    private record WaterStrike(Vec3 origin, Vec3 direction, float length, long startGameTime) {
    }

    /**
     * The spine for one frame: samples from the neck tailward, {@link #SPINE_SAMPLE_SPACING}
     * apart, and the offset that moves them to the interpolated position.
     */
    public record SpineRigPose(
            float rootPitchDegrees,
            float rootRollDegrees,
            double length,
            Vec3 offset,
            VorathyxTrailBuffer.Sample[] samples
    ) {
        /**
         * {@code count} frames evenly spaced from {@code startArc} to {@code endArc}, running
         * tailward. Each side vector is carried over from the one before, starting from
         * {@code referenceRight}, so the frames do not twist; side x up = tangent, which points
         * headward.
         */
        public SpineFrame[] sampleFrames(double startArc, double endArc, int count, Vec3 referenceRight) {
            SpineFrame[] frames = new SpineFrame[Math.max(0, count)];
            Vec3 side = referenceRight;
            for (int i = 0; i < frames.length; i++) {
                double arc = count == 1 ? startArc : Mth.lerp(i / (double) (count - 1), startArc, endArc);
                double index = Mth.clamp(arc / SPINE_SAMPLE_SPACING, 0.0D, samples.length - 1);
                int lower = Mth.floor(index);
                int upper = Math.min(lower + 1, samples.length - 1);
                double t = index - lower;
                Vec3 center = samples[lower].position().lerp(samples[upper].position(), t).add(offset);
                Vec3 blended = samples[lower].tangent().lerp(samples[upper].tangent(), t);
                Vec3 tangent = blended.lengthSqr() > 1.0E-8D ? blended.normalize() : samples[lower].tangent();
                Vec3 projected = side.subtract(tangent.scale(side.dot(tangent)));
                if (projected.lengthSqr() < 1.0E-8D) {
                    // The carried side lies along the spine; take the horizontal right instead.
                    projected = new Vec3(tangent.z, 0.0D, -tangent.x);
                }
                side = projected.lengthSqr() < 1.0E-8D ? new Vec3(1.0D, 0.0D, 0.0D) : projected.normalize();
                frames[i] = new SpineFrame(center, tangent, side, tangent.cross(side), arc);
            }
            return frames;
        }
    }

    public record SpineFrame(Vec3 center, Vec3 tangent, Vec3 side, Vec3 up, double arcDistance) {
    }
}
