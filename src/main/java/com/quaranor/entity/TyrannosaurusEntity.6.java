package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;

import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID =
            SynchedEntityData.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);
    /**
     * behaviorTicks values in GRAB_PREY at which a grab damage pulse fires, in ascending order.
     */
    private static final int[] GRAB_DAMAGE_TICKS = {12, 26, 40};

    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int attackCooldown;
    private int grabbedDamagePulses;
    /**
     * -1 means no locked target.
     */
    private int lockedAttackTargetId = -1;
    private float attackCommitYaw;
    private int raptorCounterCooldown;
    private int navigationRecoveryAttempts;
    private String lastAttackDecision = "none";
    private boolean attackApplied;
    private boolean attackConnected;
    private boolean telegraphPlayed;

        private void beginAttack(TyrannosaurusBehaviorState state, int duration) {
        // Re-entering the attack already running is ignored, so stamina is not charged twice.
        if (getBehaviorState() == state && behaviorTicks < behaviorDuration) {
            return;
        }
        float staminaCost = attackStaminaCost(state);
        boolean ignoreExhaustionLock = state == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS;
        // Offensive attacks at hunger 82 or more skip the stamina check. SHAKE_OFF_RAPTORS always
        // skips it.
        boolean predatorFrenzy = isOffensiveAttack(state) && getHunger() >= 82.0F;
        if (!ignoreExhaustionLock && !predatorFrenzy && getStamina() < staminaCost) {
            lastAttackDecision = "rejected-" + state + "-stamina";
            enterState(TyrannosaurusBehaviorState.RECOVER, 20, "attack-stamina-insufficient");
            return;
        }
        LivingEntity target = getTarget();
        lockedAttackTargetId = target == null ? -1 : target.getId();
        attackCommitYaw = getYRot();
        // The cost is clamped so stamina never goes below zero. For example, stamina 5 and cost 12
        // leaves 0.
        setStamina(getStamina() - Math.min(staminaCost, getStamina()));
        navigationRecoveryAttempts = 0;
        resetAttackPreparation();
        enterState(state, duration, "committed-attack-" + state);
        attackApplied = false;
        attackConnected = false;
        telegraphPlayed = false;
        grabbedDamagePulses = 0;
        stopNavigationIntent();
    }

        private void tickLockedAction(ServerLevel level) {
        TyrannosaurusBehaviorState state = getBehaviorState();
        stopNavigationIntent();
        LivingEntity lockedTarget = resolveLockedAttackTarget(level);
        int impactTick = impactTick(state);
        boolean biteTrack = state == TyrannosaurusBehaviorState.BITE
                || state == TyrannosaurusBehaviorState.LUNGE_BITE
                || state == TyrannosaurusBehaviorState.LARGE_DINO_BITE
                || state == TyrannosaurusBehaviorState.HEAD_BASH;
        // Bite-type attacks keep turning toward the target until 5 ticks before impact. BITE
        // (impact 15) tracks through tick 10, and turns more slowly once the telegraph has played.
        boolean lateTracking = lockedTarget != null
                && biteTrack
                && behaviorTicks <= impactTick - 5;
        if (lateTracking) {
            faceTarget(lockedTarget, telegraphPlayed ? 0.04F : 0.085F);
            attackCommitYaw = getYRot();
        } else if (lockedTarget != null && !telegraphPlayed) {
            if (state == TyrannosaurusBehaviorState.TAIL_ATTACK) {
                getLookControl().setLookAt(lockedTarget, 28.0F, 18.0F);
            } else {
                faceTarget(lockedTarget, 0.07F);
                attackCommitYaw = getYRot();
            }
        } else if (telegraphPlayed) {
            // After the telegraph, yaw, body and head are pinned to the committed yaw, so the
            // attack no longer follows the target.
            setYRot(attackCommitYaw);
            yBodyRot = attackCommitYaw;
            yHeadRot = attackCommitYaw;
        }

        if (!telegraphPlayed && behaviorTicks >= telegraphTick(state)) {
            telegraphPlayed = true;
            attackCommitYaw = getYRot();
            playAttackTelegraph(level, state);
        }

        applyAttackMotion(state, lockedTarget);

        if (!attackApplied && behaviorTicks >= impactTick) {
            applyAttack(level, state, lockedTarget);
            // applyAttack can switch state itself (a bite that grabs enters GRAB_PREY), so the
            // rest of this tick must not run with the stale state.
            if (getBehaviorState() != state) {
                return;
            }
            // Attacks with an active contact window keep trying to hit for a few ticks after impact
            if (!usesActiveContactWindow(state)
                    || attackConnected
                    || behaviorTicks >= impactTick + 7) {
                // Once set, impact is not retried. With a contact window, a BITE (impact 15) keeps
                // trying through tick 21 and stops at 22, or earlier once it connects.
                attackApplied = true;
            }
        }

        if (state == TyrannosaurusBehaviorState.GRAB_PREY) {
            tickGrabDamage(level);
            // A damage pulse can end the grab, so the end-of-action handling must not run on a
            // changed state.
            if (getBehaviorState() != state) {
                return;
            }
        }

        if (behaviorTicks >= behaviorDuration) {
            if (state == TyrannosaurusBehaviorState.GRAB_PREY) {
                releaseGrabbedTarget(true);
            }
            int recovery = attackRecovery(state);
            // A missed offensive attack adds 8 ticks of recovery.
            if (isOffensiveAttack(state) && !attackConnected) {
                recovery += 8;
            }
            attackCooldown = recovery;
            if (state == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS) {
                raptorCounterCooldown = attackConnected ? 42 : 18;
            } else if ((state == TyrannosaurusBehaviorState.TAIL_ATTACK
                    || state == TyrannosaurusBehaviorState.ROAR)
                    && lockedTarget instanceof VelociraptorEntity) {
                // A raptor counter that connects holds off the next one longer than a miss.
                raptorCounterCooldown = attackConnected ? 52 : 24;
            }
            lastAttackDecision = attackConnected
                    ? "connected-" + state
                    : "missed-" + state;
            lockedAttackTargetId = -1;
            settleHorizontalMotion(0.38d);
            // RECOVER lasts half the cooldown, but at least 12 ticks. Recovery 30 gives 15, and
            // recovery 14 gives 12.
            enterState(TyrannosaurusBehaviorState.RECOVER, Math.max(12, recovery / 2), attackConnected ? "attack-connected" : "attack-missed");
        }
    }

        private @Nullable LivingEntity resolveLockedAttackTarget(ServerLevel level) {
        // A committed attack or grab never falls back to the current target, so it cannot retarget
        // mid-swing. It returns null once the locked entity is gone, dead or family.
        if (lockedAttackTargetId >= 0
                && level.getEntity(lockedAttackTargetId) instanceof LivingEntity locked
                && locked.isAlive()
                && !isFamily(locked)) {
            return locked;
        }
        if (isOffensiveAttack(getBehaviorState()) || getBehaviorState() == TyrannosaurusBehaviorState.GRAB_PREY) {
            return null;
        }
        LivingEntity fallback = getTarget();
        return fallback != null && fallback.isAlive() && !isFamily(fallback) ? fallback : null;
    }

        private void applyAttackMotion(TyrannosaurusBehaviorState state, @Nullable LivingEntity target) {
        if (!onGround()) {
            return;
        }
        int impactTick = impactTick(state);
        // Forward thrust runs from at least 2 ticks after the telegraph, or 8 before impact if
        // later, until 2 ticks after impact. LUNGE_BITE gets max(13, 21) = 21 through 31. BITE
        // gets 7 through 17.
        int moveStart = Math.max(telegraphTick(state) + 2, impactTick - 8);
        if (behaviorTicks < moveStart || behaviorTicks > impactTick + 2) {
            return;
        }
        // Only bite-type attacks and the head bash move the body. Other states return before any
        // motion change.
        double thrust = switch (state) {
            case BITE -> 0.16d;
            case LUNGE_BITE -> 0.42d;
            case LARGE_DINO_BITE -> 0.32d;
            case HEAD_BASH -> 0.28d;
            default -> 0.0d;
        };
        if (thrust <= 0.0d) {
            return;
        }

        Vec3 direction = getBodyForwardVector();
        if (target != null && target.isAlive()) {
            Vec3 targetPoint = state == TyrannosaurusBehaviorState.LARGE_DINO_BITE
                    ? largeTargetContactPoint(target)
                    : target.position();
            Vec3 toTarget = targetPoint.subtract(position());
            Vec3 horizontal = new Vec3(toTarget.x, 0.0d, toTarget.z);
            // Below 0.1 blocks of horizontal offset the direction is unreliable, so the body's
            // forward vector is kept.
            if (horizontal.lengthSqr() > 0.01d) {
                direction = horizontal.normalize();
            }
        }

        Vec3 lunge = direction.scale(thrust);
        Vec3 motion = getDeltaMovement();
        double response = state == TyrannosaurusBehaviorState.BITE
                ? 0.18d
                : state == TyrannosaurusBehaviorState.LUNGE_BITE ? 0.30d : 0.24d;
        // Only horizontal motion is blended toward the lunge. Vertical motion is kept as is.
        setDeltaMovement(Mth.lerp(response, motion.x, lunge.x), motion.y, Mth.lerp(response, motion.z, lunge.z));
    }

        /**
         * Each telegraph tick is below its impact tick, so the telegraph always plays before the
         * hit.
         */
        private int telegraphTick(TyrannosaurusBehaviorState state) {
        return switch (state) {
            case BITE -> 5;
            case LUNGE_BITE -> 11;
            case LARGE_DINO_BITE -> 18;
            case HEAD_BASH -> 12;
            case TAIL_ATTACK -> 10;
            case SHAKE_OFF_RAPTORS -> 10;
            case ROAR, THREAT_DISPLAY -> 8;
            default -> 0;
        };
    }

        private int impactTick(TyrannosaurusBehaviorState state) {
        return switch (state) {
            case BITE -> 15;
            case LUNGE_BITE -> 29;
            case LARGE_DINO_BITE -> 40;
            case HEAD_BASH -> 27;
            case TAIL_ATTACK -> 24;
            case SHAKE_OFF_RAPTORS -> 30;
            case ROAR, THREAT_DISPLAY -> 28;
            default -> 1;
        };
    }

        private int attackRecovery(TyrannosaurusBehaviorState state) {
        int base = switch (state) {
            case BITE -> 14;
            case LUNGE_BITE -> 24;
            case LARGE_DINO_BITE -> 34;
            case HEAD_BASH -> 26;
            case TAIL_ATTACK -> 30;
            case SHAKE_OFF_RAPTORS -> 32;
            case ROAR, THREAT_DISPLAY -> 52;
            default -> 30;
        };
        // Hunger shortens offensive recovery with a floor. LARGE_DINO_BITE at hunger 94 gives
        // floor(34 × 0.68) = 23. BITE gives floor(14 × 0.68) = 9, raised to 14.
        if (isOffensiveAttack(state) && getHunger() >= 94.0F) {
            return Math.max(14, Mth.floor(base * 0.68F));
        }
        if (isOffensiveAttack(state) && getHunger() >= 82.0F) {
            return Math.max(16, Mth.floor(base * 0.82F));
        }
        return base;
    }

        private void playAttackTelegraph(ServerLevel level, TyrannosaurusBehaviorState state) {
        if (state == TyrannosaurusBehaviorState.ROAR || state == TyrannosaurusBehaviorState.THREAT_DISPLAY) {
            playSound(SoundEvents.RAVAGER_ROAR, 2.4F, 0.48F);
            return;
        }
        playSound(SoundEvents.RAVAGER_AMBIENT, 1.2F, 0.62F);
        if (state == TyrannosaurusBehaviorState.TAIL_ATTACK) {
            Vec3 tail = getBodyZoneCenter(TyrannosaurusBodyZone.TAIL_MID);
            level.sendParticles(ParticleTypes.CLOUD, tail.x, tail.y, tail.z, 8, 1.0d, 0.35d, 1.0d, 0.02d);
        } else if (state == TyrannosaurusBehaviorState.BITE
                || state == TyrannosaurusBehaviorState.LUNGE_BITE
                || state == TyrannosaurusBehaviorState.LARGE_DINO_BITE) {
            Vec3 jaw = getBodyZoneCenter(TyrannosaurusBodyZone.LOWER_JAW);
            level.sendParticles(ParticleTypes.CLOUD, jaw.x, jaw.y, jaw.z, 6, 0.55d, 0.35d, 0.55d, 0.01d);
        } else if (state == TyrannosaurusBehaviorState.HEAD_BASH) {
            Vec3 head = getBodyZoneCenter(TyrannosaurusBodyZone.HEAD);
            level.sendParticles(ParticleTypes.CRIT, head.x, head.y, head.z, 5, 0.45d, 0.35d, 0.45d, 0.0d);
        } else if (state == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS) {
            level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 2.3d, getZ(), 12, 1.8d, 1.0d, 1.8d, 0.03d);
        }
    }

        private void applyAttack(ServerLevel level, TyrannosaurusBehaviorState state, @Nullable LivingEntity target) {
        switch (state) {
            case BITE -> applyBite(level, target);
            case LUNGE_BITE -> applyLungeBite(level, target);
            case LARGE_DINO_BITE -> applyLargeBite(level, target);
            case HEAD_BASH -> applyHeadBash(level);
            case TAIL_ATTACK -> applyTailAttack(level);
            case SHAKE_OFF_RAPTORS -> applyShakeOff(level);
            case ROAR, THREAT_DISPLAY -> applyRoar(level);
            default -> {
            }
        }
    }

    // Covers both the current and the previous tick's position so fast motion cannot skip a hit
    private net.minecraft.world.phys.AABB sweptZoneBounds(TyrannosaurusBodyZone zone, double inflate) {
        net.minecraft.world.phys.AABB bounds = getBodyZoneBounds(zone).inflate(inflate);
        Vec3 motion = getDeltaMovement();
        // The union of the zone box and the same box moved back by one tick's motion covers the
        // whole path travelled this tick.
        return bounds.minmax(bounds.move(-motion.x, -motion.y, -motion.z));
    }

    private net.minecraft.world.phys.AABB sweptTargetBounds(LivingEntity target, double inflate) {
        net.minecraft.world.phys.AABB bounds = target.getBoundingBox().inflate(inflate);
        Vec3 motion = target.getDeltaMovement();
        return bounds.minmax(bounds.move(-motion.x, -motion.y, -motion.z));
    }

    /**
     * Babies deal unscaled damage. An adult at hunger 94 deals 16 × 1.28 = 20.48.
     */
    private float apexDamage(float baseDamage) {
        if (isBaby()) {
            return baseDamage;
        }
        if (getHunger() >= 94.0F) {
            return baseDamage * 1.28F;
        }
        if (getHunger() >= 82.0F) {
            return baseDamage * 1.14F;
        }
        return baseDamage;
    }

        private void applyBite(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && target.isAlive() && isTargetInFront(target, -0.06d)) {
            net.minecraft.world.phys.AABB jawBounds = sweptZoneBounds(TyrannosaurusBodyZone.UPPER_JAW, 0.82d)
                    .minmax(sweptZoneBounds(TyrannosaurusBodyZone.LOWER_JAW, 0.82d));
            if (!jawBounds.intersects(sweptTargetBounds(target, 0.28d))) {
                return;
            }
            boolean grabbable = isGrabbable(target);
            // Grabbable prey take 56% of max health, clamped to 8–16. A 20-health target takes
            // 11.2.
            float damage = isBaby()
                    ? 3.5F
                    : grabbable ? Math.min(16.0F, Math.max(8.0F, target.getMaxHealth() * 0.56F)) : 16.0F;
            damage = apexDamage(damage);
            boolean hurt = target.hurtServer((net.minecraft.server.level.ServerLevel) target.level(), damageSources().mobAttack(this), damage);
            // Only damage that was actually applied counts as a connection.
            attackConnected |= hurt;
            playSound(SoundEvents.RAVAGER_ATTACK, 1.18F, 0.64F);
            // A grab needs a hurt, surviving, grabbable target. onKill runs whenever the target is
            // dead afterwards.
            if (hurt && target.isAlive() && grabbable) {
                beginGrab(target);
            } else if (!target.isAlive()) {
                onKill(level, target);
            }
        }
    }

        private void applyLungeBite(ServerLevel level, @Nullable LivingEntity target) {
        if (target != null && target.isAlive() && isTargetInFront(target, -0.12d)) {
            net.minecraft.world.phys.AABB jawBounds = sweptZoneBounds(TyrannosaurusBodyZone.UPPER_JAW, 1.10d)
                    .minmax(sweptZoneBounds(TyrannosaurusBodyZone.LOWER_JAW, 1.10d));
            if (!jawBounds.intersects(sweptTargetBounds(target, 0.40d))) {
                return;
            }

            boolean grabbable = isGrabbable(target);
            // The lunge hits grabbable prey for 34% of max health clamped to 5–12, and anything
            // else for a flat 22.
            float damage = isBaby()
                    ? 4.0F
                    : grabbable ? Math.min(12.0F, Math.max(5.0F, target.getMaxHealth() * 0.34F)) : 22.0F;
            damage = apexDamage(damage);
            boolean hurt = target.hurtServer((net.minecraft.server.level.ServerLevel) target.level(), damageSources().mobAttack(this), damage);
            attackConnected |= hurt;
            playSound(SoundEvents.RAVAGER_ATTACK, 1.25F, 0.58F);
            if (hurt && target.isAlive() && grabbable) {
                beginGrab(target);
            } else if (!target.isAlive()) {
                onKill(level, target);
            }
        }
    }

    private void beginGrab(LivingEntity target) {
        // The synced id is -1 when nothing is held. Setting the locked id too makes
        // resolveLockedAttackTarget return the prey during the grab.
        entityData.set(ATTACHED_TARGET_ID, target.getId());
        lockedAttackTargetId = target.getId();
        attackConnected = true;
        target.stopRiding();
        target.setDeltaMovement(Vec3.ZERO);
        // This 50-tick duration matches the divisor in the grab phase and leaves room for every
        // GRAB_DAMAGE_TICKS entry (12, 26, 40).
        enterState(TyrannosaurusBehaviorState.GRAB_PREY, 50);
        // Marks impact done so the grab does not trigger a second bite.
        attackApplied = true;
        grabbedDamagePulses = 0;
    }

    private void tickGrabbedTarget() {
        int id = entityData.get(ATTACHED_TARGET_ID);
        if (id < 0) {
            return;
        }
        // Releases when the prey is missing or dead, or when this entity is a baby.
        if (!(level().getEntity(id) instanceof LivingEntity target) || !target.isAlive() || isBaby()) {
            releaseGrabbedTarget(false);
            if (getBehaviorState() == TyrannosaurusBehaviorState.GRAB_PREY) {
                enterState(TyrannosaurusBehaviorState.RECOVER, 30);
            }
            return;
        }
        if (target instanceof Player player && (player.isCreative() || player.isSpectator()) || isFamily(target)) {
            releaseGrabbedTarget(false);
            if (getBehaviorState() == TyrannosaurusBehaviorState.GRAB_PREY) {
                enterState(TyrannosaurusBehaviorState.RECOVER, 30);
            }
            return;
        }

        Vec3 socket = getBodyZoneCenter(TyrannosaurusBodyZone.PREY_SOCKET);
        Vec3 forward = getBodyForwardVector();
        // A horizontal vector at right angles to forward, used for the side-to-side shake.
        Vec3 right = new Vec3(-forward.z, 0.0d, forward.x);
        // The phase is a half sine over the 50-tick grab: 0 at tick 0, 1 at tick 25, back to 0 at
        // tick 50, so shake, bob and forward offset ease in and out with the grab.
        double phase = Math.sin(Math.PI * Mth.clamp(behaviorTicks / 50.0d, 0.0d, 1.0d));
        double shake = getBehaviorState() == TyrannosaurusBehaviorState.GRAB_PREY
                ? Math.sin(behaviorTicks * 0.44d) * 0.34d * phase
                : 0.0d;
        double bob = Math.abs(Math.sin(behaviorTicks * 0.22d)) * 0.16d * phase;
        Vec3 held = socket
                .add(right.scale(shake))
                .add(forward.scale(0.12d * phase))
                .add(0.0d, bob, 0.0d);
        double lift = target instanceof Player ? 0.64d : 0.50d;
        // The prey is lowered by a share of its own height so its body, not its feet, hangs at the
        // socket. Players sit lower (64%) than other mobs (50%).
        Vec3 desired = new Vec3(held.x, held.y - target.getBbHeight() * lift, held.z);
        Vec3 safeHeld = safeHeldPosition(target, desired, socket);
        // Releases when no collision-free spot exists or the one found is more than 3 blocks
        // (squared 9) from the wanted spot.
        if (safeHeld == null || safeHeld.distanceToSqr(desired) > 9.0d) {
            releaseGrabbedTarget(false);
            enterState(TyrannosaurusBehaviorState.RECOVER, 32);
            return;
        }
        target.setPos(safeHeld.x, safeHeld.y, safeHeld.z);
        float targetYaw = getYRot() + 90.0F + (float) (shake * 22.0d);
        target.setYRot(Mth.rotLerp(0.34F, target.getYRot(), targetYaw));
        target.setXRot(Mth.rotLerp(0.28F, target.getXRot(), (float) (14.0d + Math.abs(shake) * 26.0d)));
        // The prey takes the holder's velocity and is marked for a motion update. Its fall
        // distance is cleared so being carried builds no fall damage.
        target.setDeltaMovement(getDeltaMovement());
        target.fallDistance = 0.0d;
        target.hurtMarked = true;
        // A 4-tick Slowness is reapplied every held tick, so it lapses shortly after release.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 4, 10, false, false));
    }

    /**
     * Tries the wanted spot first, then a spot 0.35 blocks behind the socket and 45% of the prey's
     * height lower. Returns null if both collide.
     */
    private @Nullable Vec3 safeHeldPosition(LivingEntity target, Vec3 desired, Vec3 socket) {
        net.minecraft.world.phys.AABB desiredBox = target.getBoundingBox().move(
                desired.x - target.getX(),
                desired.y - target.getY(),
                desired.z - target.getZ()
        );
        if (level().noCollision(target, desiredBox)) {
            return desired;
        }
        Vec3 fallback = socket
                .add(getBodyForwardVector().scale(-0.35d))
                .add(0.0d, -target.getBbHeight() * 0.45d, 0.0d);
        net.minecraft.world.phys.AABB fallbackBox = target.getBoundingBox().move(
                fallback.x - target.getX(),
                fallback.y - target.getY(),
                fallback.z - target.getZ()
        );
        return level().noCollision(target, fallbackBox) ? fallback : null;
    }

    private void tickGrabDamage(ServerLevel level) {
        int id = entityData.get(ATTACHED_TARGET_ID);
        if (id < 0 || !(level.getEntity(id) instanceof LivingEntity target)) {
            return;
        }
        // A while loop lets several pulses fire in one tick if behaviorTicks has passed more than
        // one entry. The counter makes each entry fire once.
        while (grabbedDamagePulses < GRAB_DAMAGE_TICKS.length && behaviorTicks >= GRAB_DAMAGE_TICKS[grabbedDamagePulses]) {
            grabbedDamagePulses++;
            boolean hurt = target.hurtServer((net.minecraft.server.level.ServerLevel) target.level(), damageSources().mobAttack(this), apexDamage(10.0F));
            attackConnected |= hurt;
            playSound(SoundEvents.RAVAGER_ATTACK, 1.0F, 0.68F);
            if (!target.isAlive()) {
                onKill(level, target);
                // Stops after a kill so a dead target is not pulsed again.
                return;
            }
        }
    }

}
