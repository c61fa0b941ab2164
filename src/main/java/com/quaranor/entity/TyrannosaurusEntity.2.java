package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> LEG_INJURED = SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.BOOLEAN);

    @Nullable private UUID parentId;
    @Nullable private UUID coParentId;
    @Nullable private UUID mateId;
    @Nullable private Vec3 guardedKillPosition;
    @Nullable private Vec3 carcassApproachPosition;

    private int behaviorTicks;
    private int attackCooldown;
    private int targetScanCooldown;
    private int apexTerritoryScanCooldown;
    private int resourceScanCooldown;
    private int ecosystemScanCooldown;
    private int hungerTickCooldown;
    private int roarCooldown;
    private int socialCooldown;
    private int threatMemoryTicks;
    private int bleedingTicks;
    private int legInjuryTicks;
    private int bodyZoneDebugTicks;
    private int footstepCooldown;
    private int playCooldown;
    private int nestingCooldown;
    private int locomotionUpdateCooldown;
    private int dominanceCooldown;
    private int retreatTicks;
    private int carcassFoodRemaining;
    private int carcassMaxFood;
    private int lockedAttackTargetId = -1;
    private float thirst;
    private int projectileMemoryTicks;
    private int fireMemoryTicks;
    private int elevationMemoryTicks;
    private int waterEscapeMemoryTicks;
    private int runtimeInvariantCooldown;
    private int raptorCounterCooldown;
    private int navigationRepathCooldown;
    private int navigationProgressCooldown;
    private boolean freshlyHatched;
    private boolean nextLeftFootstep = true;

    public AABB getBodyZoneBounds(TyrannosaurusBodyZone zone) {
        Vec3 centre = getBodyZoneCenter(zone);
        double scale = bodyZoneScale();
        double lengthRadius;
        double widthRadius;
        double heightRadius;

        switch (zone) {
            case HEAD -> {
                lengthRadius = 1.35;
                widthRadius = 1.25;
                heightRadius = 1.00;
            }
            case UPPER_JAW, LOWER_JAW -> {
                lengthRadius = 1.15;
                widthRadius = 1.05;
                heightRadius = 0.48;
            }
            case NECK -> {
                lengthRadius = 1.35;
                widthRadius = 1.15;
                heightRadius = 1.15;
            }
            case CHEST -> {
                lengthRadius = 1.70;
                widthRadius = 1.55;
                heightRadius = 1.70;
            }
            case TORSO -> {
                lengthRadius = 2.35;
                widthRadius = 1.75;
                heightRadius = 1.75;
            }
            case LEFT_THIGH, RIGHT_THIGH -> {
                lengthRadius = 1.20;
                widthRadius = 0.80;
                heightRadius = 1.45;
            }
            case LEFT_FOOT, RIGHT_FOOT -> {
                lengthRadius = 1.25;
                widthRadius = 0.75;
                heightRadius = 0.55;
            }
            case TAIL_BASE -> {
                lengthRadius = 1.75;
                widthRadius = 1.25;
                heightRadius = 1.15;
            }
            case TAIL_MID -> {
                lengthRadius = 2.20;
                widthRadius = 0.80;
                heightRadius = 0.80;
            }
            case TAIL_TIP -> {
                lengthRadius = 2.40;
                widthRadius = 0.42;
                heightRadius = 0.45;
            }
            case PREY_SOCKET -> {
                lengthRadius = 0.75;
                widthRadius = 0.80;
                heightRadius = 0.75;
            }
            default -> throw new IllegalStateException("Unhandled Tyrannosaurus zone " + zone);
        }

        lengthRadius *= scale;
        widthRadius *= scale;
        heightRadius *= scale;

        // The zone is a box turned to the body's heading, so the axis-aligned bounds add each
        // half-extent's projection on X and Z. Facing +X, horizontalX is lengthRadius and
        // horizontalZ is widthRadius; at 45 degrees both are about 0.707 * (length + width), so
        // the box grows.
        Vec3 forward = getBodyForwardVector();
        // This is forward turned 90 degrees in the horizontal plane, so the width half-extent lies
        // across the body and ignores any vertical part of forward.
        Vec3 right = new Vec3(-forward.z, 0.0, forward.x);
        double horizontalX = Math.abs(forward.x) * lengthRadius
                + Math.abs(right.x) * widthRadius;
        double horizontalZ = Math.abs(forward.z) * lengthRadius
                + Math.abs(right.z) * widthRadius;

        return new AABB(
                centre.x - horizontalX,
                centre.y - heightRadius,
                centre.z - horizontalZ,
                centre.x + horizontalX,
                centre.y + heightRadius,
                centre.z + horizontalZ
        );
    }

    public Vec3 getRaptorLatchAnchor(int slot) {
        return getRaptorLatchAnchorAt(slot, position(), getYRot());
    }

    public Vec3 getRaptorLatchAnchorAt(int slot, Vec3 feetPos, float yaw) {
        // Any slot is folded into 0..5, so negative or large indices still resolve: slot -1
        // becomes 5, slot 7 becomes 1.
        int safeSlot = Math.floorMod(slot, 6);
        // Even slots use the -1 lane and odd slots the +1 lane, so each ring has one anchor on
        // each side.
        int lane = (safeSlot & 1) == 0 ? -1 : 1;
        // The ring runs 0..2 from front to back; the default branch below handles ring 2.
        int ring = safeSlot / 2;
        double scale = bodyZoneScale();

        return switch (ring) {
            case 0 -> localToWorldAt(
                    feetPos,
                    yaw,
                    1.15 * scale,
                    lane * 1.72 * scale,
                    2.85 * scale);
            case 1 -> localToWorldAt(
                    feetPos,
                    yaw,
                    -0.55 * scale,
                    lane * 1.82 * scale,
                    2.45 * scale);
            default -> localToWorldAt(
                    feetPos,
                    yaw,
                    -2.15 * scale,
                    lane * 1.58 * scale,
                    2.25 * scale);
        };
    }

    public Vec3 getRaptorLatchContactCentre(int slot) {
        return getRaptorLatchContactCentreAt(slot, position(), getYRot());
    }

    public Vec3 getRaptorLatchContactCentreAt(int slot, Vec3 feetPos, float yaw) {
        // The ring is picked as in getRaptorLatchAnchorAt, but the lateral offset is zero, so both
        // slots of a ring share one centre on the midline.
        int ring = Math.floorMod(slot, 6) / 2;
        double scale = bodyZoneScale();

        return switch (ring) {
            case 0 -> localToWorldAt(feetPos, yaw, 1.15 * scale, 0.0, 2.85 * scale);
            case 1 -> localToWorldAt(feetPos, yaw, -0.55 * scale, 0.0, 2.45 * scale);
            default -> localToWorldAt(feetPos, yaw, -2.15 * scale, 0.0, 2.25 * scale);
        };
    }

    public double raptorLatchContactReach() {
        return 2.70 * bodyZoneScale();
    }

    @Override
    public void tick() {
        super.tick();
        ensureAgeAttributes();
        behaviorTicks++;
        attackCooldown = Math.max(0, attackCooldown - 1);
        targetScanCooldown = Math.max(0, targetScanCooldown - 1);
        apexTerritoryScanCooldown = Math.max(0, apexTerritoryScanCooldown - 1);
        resourceScanCooldown = Math.max(0, resourceScanCooldown - 1);
        ecosystemScanCooldown = Math.max(0, ecosystemScanCooldown - 1);
        hungerTickCooldown = Math.max(0, hungerTickCooldown - 1);
        roarCooldown = Math.max(0, roarCooldown - 1);
        socialCooldown = Math.max(0, socialCooldown - 1);
        threatMemoryTicks = Math.max(0, threatMemoryTicks - 1);
        bleedingTicks = Math.max(0, bleedingTicks - 1);
        legInjuryTicks = Math.max(0, legInjuryTicks - 1);
        footstepCooldown = Math.max(0, footstepCooldown - 1);
        playCooldown = Math.max(0, playCooldown - 1);
        nestingCooldown = Math.max(0, nestingCooldown - 1);
        locomotionUpdateCooldown = Math.max(0, locomotionUpdateCooldown - 1);
        dominanceCooldown = Math.max(0, dominanceCooldown - 1);
        raptorCounterCooldown = Math.max(0, raptorCounterCooldown - 1);
        retreatTicks = Math.max(0, retreatTicks - 1);
        projectileMemoryTicks = Math.max(0, projectileMemoryTicks - 1);
        fireMemoryTicks = Math.max(0, fireMemoryTicks - 1);
        elevationMemoryTicks = Math.max(0, elevationMemoryTicks - 1);
        waterEscapeMemoryTicks = Math.max(0, waterEscapeMemoryTicks - 1);
        runtimeInvariantCooldown = Math.max(0, runtimeInvariantCooldown - 1);
        navigationRepathCooldown = Math.max(0, navigationRepathCooldown - 1);
        navigationProgressCooldown = Math.max(0, navigationProgressCooldown - 1);

        // This runs before the client-side return, so the synced flag is cleared wherever the
        // injury timer has reached zero.
        if (legInjuryTicks <= 0 && entityData.get(LEG_INJURED)) {
            entityData.set(LEG_INJURED, false);
        }

        if (level().isClientSide()) {
            return;
        }

        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The debug timer counts down only on the server, and particles show on every third
        // remaining tick.
        if (bodyZoneDebugTicks > 0) {
            bodyZoneDebugTicks--;
            if (bodyZoneDebugTicks % 3 == 0) {
                spawnBodyZoneDebug(serverLevel);
            }
        }

        // The hatchling flag lasts at most 100 ticks, or less if the entity stops being a baby.
        if (freshlyHatched && (tickCount > 100 || !isBaby())) {
            freshlyHatched = false;
        }

        // The state and reference checks run every 20 ticks, not every tick.
        if (runtimeInvariantCooldown <= 0) {
            runtimeInvariantCooldown = 20;
            repairRuntimeInvariants();
        }
        // The watchdog runs before the death check, so it still runs while dying.
        tickNavigationWatchdog();

        if (!isAlive()
                || getBehaviorState() == TyrannosaurusBehaviorState.DYING
                || getBehaviorState() == TyrannosaurusBehaviorState.DEAD) {
            return;
        }

        // Needs, bleeding, projectile hits and the grab can each deal damage, so the death
        // sequence is checked again after each step. Later steps never act on a dying body.
        tickNeeds();
        if (isInDeathSequence()) {
            return;
        }
        updateLocomotionAttributes();
        tickBleeding();
        if (isInDeathSequence()) {
            return;
        }
        tickFootsteps(serverLevel);
        // Zone projectile hits are only checked every other tick.
        if ((tickCount & 1) == 0) {
            tickVirtualZoneProjectileHits(serverLevel);
        }
        if (isInDeathSequence()) {
            return;
        }
        tickGrabbedTarget();
        if (isInDeathSequence()) {
            return;
        }

        if (isBaby()) {
            tickInfant(serverLevel);
        } else {
            tickAdult(serverLevel);
        }
    }

    /**
     * This covers both the entity's own death and the DYING and DEAD behaviour states.
     */
    private boolean isInDeathSequence() {
        TyrannosaurusBehaviorState state = getBehaviorState();
        return !isAlive()
                || isDeadOrDying()
                || state == TyrannosaurusBehaviorState.DYING
                || state == TyrannosaurusBehaviorState.DEAD;
    }

    /**
     * A grab needs an attached target, and an attached target needs the grab state. Kill states
     * need a guarded position and food left. Failing either pair resets to RECOVER, releases the
     * target, or clears the carcass and idles. Self-references in the family, mate and lock fields
     * are dropped.
     */
    private void repairRuntimeInvariants() {
        if (!isAlive()) {
            return;
        }

        TyrannosaurusBehaviorState state = getBehaviorState();
        int attachedTargetId = entityData.get(ATTACHED_TARGET_ID);
        if (state == TyrannosaurusBehaviorState.GRAB_PREY && attachedTargetId < 0) {
            lockedAttackTargetId = -1;
            enterState(TyrannosaurusBehaviorState.RECOVER, 30);
        } else if (state != TyrannosaurusBehaviorState.GRAB_PREY && attachedTargetId >= 0) {
            releaseGrabbedTarget(false);
        }

        if ((state == TyrannosaurusBehaviorState.APPROACH_KILL
                || state == TyrannosaurusBehaviorState.FEED
                || state == TyrannosaurusBehaviorState.GUARD_KILL)
                && (guardedKillPosition == null || carcassFoodRemaining <= 0)) {
            guardedKillPosition = null;
            carcassApproachPosition = null;
            carcassFoodRemaining = 0;
            carcassMaxFood = 0;
            enterState(TyrannosaurusBehaviorState.IDLE, 60);
        }

        if (parentId != null && parentId.equals(getUUID())) {
            parentId = null;
        }
        if (coParentId != null && coParentId.equals(getUUID())) {
            coParentId = null;
        }
        if (mateId != null && mateId.equals(getUUID())) {
            mateId = null;
        }
        if (lockedAttackTargetId == getId()) {
            lockedAttackTargetId = -1;
        }
    }

    private void tickNeeds() {
        TyrannosaurusBehaviorState state = getBehaviorState();

        // Hunger and thirst rise once every 24 ticks. An adult in CHASE gains 0.090 + 0.095 =
        // 0.185 hunger and 0.120 + 0.075 = 0.195 thirst per step.
        if (hungerTickCooldown <= 0) {
            hungerTickCooldown = 24;
            float hungerIncrease = isBaby() ? 0.072F : 0.090F;
            if (state == TyrannosaurusBehaviorState.CHASE) {
                hungerIncrease += 0.095F;
            } else if (state == TyrannosaurusBehaviorState.STALK) {
                hungerIncrease += 0.022F;
            } else if (state.isAttack()) {
                hungerIncrease += 0.065F;
            }
            setHunger(getHunger() + hungerIncrease);
            float thirstIncrease = isBaby() ? 0.100F : 0.120F;
            if (state == TyrannosaurusBehaviorState.CHASE) {
                thirstIncrease += 0.075F;
            } else if (state.isAttack()) {
                thirstIncrease += 0.035F;
            }
            thirst = Mth.clamp(thirst + thirstIncrease, 0.0F, 100.0F);
        }

        // Stamina changes every tick. Specific states are tested before isAttack(), so GRAB_PREY
        // drains at its own rate.
        float staminaChange;
        if (state == TyrannosaurusBehaviorState.CHASE) {
            staminaChange = -0.090F;
        } else if (state == TyrannosaurusBehaviorState.STALK) {
            staminaChange = -0.015F;
        } else if (state == TyrannosaurusBehaviorState.GRAB_PREY) {
            staminaChange = -0.110F;
        } else if (state.isAttack()) {
            staminaChange = -0.050F;
        } else if (state == TyrannosaurusBehaviorState.ROAR || state == TyrannosaurusBehaviorState.THREAT_DISPLAY) {
            staminaChange = -0.035F;
        } else if (state == TyrannosaurusBehaviorState.SLEEP) {
            staminaChange = 0.480F;
        } else if (state == TyrannosaurusBehaviorState.RECOVER) {
            staminaChange = 0.320F;
        } else if (state == TyrannosaurusBehaviorState.FEED) {
            staminaChange = 0.240F;
        } else if (state == TyrannosaurusBehaviorState.IDLE
                || state == TyrannosaurusBehaviorState.GUARD_KILL
                || state == TyrannosaurusBehaviorState.GUARD_INFANT) {
            staminaChange = 0.160F;
        } else {
            staminaChange = 0.060F;
        }

        // Above 92 hunger, gains and drains are both scaled: sleeping recovers 0.480 * 0.55 =
        // 0.264 per tick.
        if (getHunger() > 92.0F) {
            staminaChange *= 0.55F;
        }

        setStamina(getStamina() + staminaChange);

        // At 99.5 hunger or more, starvation deals 0.5 to babies and 1.0 to adults every 80 ticks.
        if (getHunger() >= 99.5F && tickCount % 80 == 0 && level() instanceof ServerLevel serverLevel) {
            hurtServer(serverLevel, damageSources().starve(), isBaby() ? 0.5F : 1.0F);
        }
    }

    private void updateLocomotionAttributes() {
        if (locomotionUpdateCooldown > 0) {
            return;
        }
        // Speed is recomputed every 10 ticks, so stamina, hunger or injury changes can take up to
        // 10 ticks to apply.
        locomotionUpdateCooldown = 10;

        // The multipliers stack. An injured adult with stamina under 18 and hunger over 96 gets
        // 0.385 * 0.68 * 0.76 * 0.86 ≈ 0.171.
        double speed = isBaby()
                ? 0.315
                : 0.385;

        if (isLegInjured()) {
            speed *= isBaby() ? 0.82 : 0.68;
        }
        if (getStamina() < 18.0F) {
            speed *= 0.76;
        } else if (getStamina() < 36.0F) {
            speed *= 0.88;
        }
        if (getHunger() > 96.0F) {
            speed *= 0.86;
        }

        setBaseAttribute(Attributes.MOVEMENT_SPEED, speed);
    }

    private void tickBleeding() {
        // Bleeding deals 1 damage only on ticks where tickCount is a multiple of 100. A short
        // bleed may never land a hit.
        if (bleedingTicks <= 0 || tickCount % 100 != 0 || !(level() instanceof ServerLevel serverLevel)) {
            return;
        }

        hurtServer(serverLevel, damageSources().generic(), 1.0F);
    }

    private void tickFootsteps(ServerLevel level) {
        // 0.012 is squared horizontal speed, about 0.11 blocks per tick. Footsteps also need
        // ground contact and the cooldown at zero.
        if (!onGround() || getDeltaMovement().horizontalDistanceSqr() < 0.012 || footstepCooldown > 0) {
            return;
        }

        boolean moving = getBehaviorState() == TyrannosaurusBehaviorState.CHASE
                || getBehaviorState() == TyrannosaurusBehaviorState.FLEE_TO_PARENT
                || getBehaviorState() == TyrannosaurusBehaviorState.INJURED_RETREAT;
        // The time between steps in ticks: babies use 8 or 13 and adults 13 or 20, shorter while
        // running.
        footstepCooldown = isBaby() ? (moving ? 8 : 13) : (moving ? 13 : 20);

        playSound(SoundEvents.RAVAGER_STEP, isBaby() ? 0.42F : 1.42F, isBaby() ? 1.25F : 0.54F);
        if (!isBaby()) {
            // Only adults alternate feet; babies play the sound without dust and leave the toggle
            // as it is.
            TyrannosaurusBodyZone footZone = nextLeftFootstep
                    ? TyrannosaurusBodyZone.LEFT_FOOT
                    : TyrannosaurusBodyZone.RIGHT_FOOT;
            nextLeftFootstep = !nextLeftFootstep;
            Vec3 footCentre = getBodyZoneCenter(footZone);
            BlockPos below = BlockPos.containing(footCentre.x, getY() - 0.01, footCentre.z);
            // If the spot under the foot is air, the block under the entity is used, so the
            // particles show a real block.
            if (level.getBlockState(below).isAir()) {
                below = blockPosition().below();
            }
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, level.getBlockState(below)),
                    footCentre.x,
                    Math.max(getY() + 0.05, footCentre.y),
                    footCentre.z,
                    moving ? 10 : 7,
                    0.75,
                    0.10,
                    0.75,
                    moving ? 0.11 : 0.07
            );
        }
    }

}
