package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    /**
     * The slot is synced entity data. It is written only during slot reallocation.
     */
    private static final EntityDataAccessor<Integer> ORBIT_SLOT = SynchedEntityData.defineId(
            VelociraptorEntity.class,
            EntityDataSerializers.INT);

    /**
     * Each raptor starts in its own pack. Only raptors with an equal packId share orbit slots.
     */
    private UUID packId = UUID.randomUUID();
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private int orbitRepathCooldown;
    /**
     * -1 means there is no pending latch slot. The entity id fields below use -1 the same way.
     */
    private int pendingLatchSlot = -1;
    private int orbitStableTicks;
    private int pounceSetupTicks;
    private int pounceSetupTargetEntityId = -1;
    private int pounceTargetEntityId = -1;
    private int orbitTargetEntityId = -1;
    @Nullable
    private Vec3 orbitWaypoint;
    @Nullable
    private Vec3 pounceLaunchPosition;
    private String lastPounceDecision = "none";

    private void tickDismount(ServerLevel level, LivingEntity target) {
        if (behaviorTicks >= behaviorDuration) {
            enterState(VelociraptorBehaviorState.RECOVER, 38);
        }
    }

    private void tickRecover(ServerLevel level, LivingEntity target) {
        // For ticks 0 to 18 the raptor backs away horizontally: 12 blocks from a brachiosaurus, 4
        // from anything else. After that it stands still.
        if (behaviorTicks <= 18) {
            Vec3 awayFromTarget = position().subtract(target.position());
            Vec3 horizontalAway = new Vec3(awayFromTarget.x, 0.0D, awayFromTarget.z);
            if (horizontalAway.lengthSqr() < 0.01D) {
                // If the raptor stands on the target, it falls back to +x so normalize never sees
                // a zero vector.
                horizontalAway = new Vec3(1.0D, 0.0D, 0.0D);
            }

            Vec3 retreat = position().add(horizontalAway.normalize().scale(target instanceof BrachiosaurusEntity ? 12.0D : 4.0D));
            getNavigation().moveTo(retreat.x, retreat.y, retreat.z, 1.12D);
        } else {
            getNavigation().stop();
        }

        if (behaviorTicks >= behaviorDuration) {
            // Integer.MAX_VALUE as the duration means the time check here can never end CIRCLE.
            enterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
        }
    }

    private void ensureOrbitSlots(LivingEntity target, List<VelociraptorEntity> orbitingRaptors) {
        orbitingRaptors.removeIf(raptor -> {
            return !raptor.isAlive()
                    || raptor.isBaby()
                    || !raptor.packId.equals(packId)
                    || raptor.getTarget() != target;
        });
        if (!orbitingRaptors.contains(this)) {
            orbitingRaptors.add(this);
        }

        // Slots are reassigned when any member tracks another target or holds an invalid or duplicate slot.
        boolean targetChanged = false;
        boolean[] takenSlots = new boolean[Math.max(1, orbitingRaptors.size())];
        boolean needsReallocation = false;
        for (VelociraptorEntity raptor : orbitingRaptors) {
            if (raptor.orbitTargetEntityId != target.getId()) {
                targetChanged = true;
                needsReallocation = true;
                break;
            }
            int slot = raptor.getOrbitSlot();
            // A slot equal to or above the current size is left over from a larger pack. Because
            // of this bound, the takenSlots index is always in range.
            if (slot < 0 || slot >= orbitingRaptors.size() || takenSlots[slot]) {
                needsReallocation = true;
                break;
            }
            takenSlots[slot] = true;
        }
        if (!needsReallocation) {
            return;
        }

        Vec3 center = predictedOrbitCentre(target);
        if (targetChanged) {
            // When the target has changed, slots follow each raptor's current bearing around the
            // predicted centre, so neighbours on the ring get neighbouring slots and nobody has to
            // cross the circle. UUID breaks ties, so every member computes the same order.
            orbitingRaptors.sort(Comparator.comparingDouble((VelociraptorEntity raptor) -> {
                Vec3 offset = horizontalOffset(raptor.position(), center);
                return Math.atan2(offset.z, offset.x);
            }).thenComparing(Entity::getUUID));
        } else {
            // With the same target, members keep their relative order and slots are compacted to
            // 0..n-1. For example, slots 0, 2, 3 become 0, 1, 2 after a member leaves.
            orbitingRaptors.sort(Comparator.comparingInt(VelociraptorEntity::getOrbitSlot)
                    .thenComparing(Entity::getUUID));
        }

        // Every member is reset together, so stale waypoints and pounce setup from the old layout
        // cannot carry over to the new slots.
        for (int i = 0; i < orbitingRaptors.size(); i++) {
            VelociraptorEntity raptor = orbitingRaptors.get(i);
            raptor.orbitTargetEntityId = target.getId();
            raptor.entityData.set(ORBIT_SLOT, i);
            raptor.orbitStableTicks = 0;
            raptor.pounceSetupTicks = 0;
            raptor.pounceSetupTargetEntityId = target.getId();
            raptor.orbitWaypoint = null;
            raptor.orbitRepathCooldown = 0;
        }
    }

    private Vec3 computeOrbitWaypoint(LivingEntity target, int slot, int packSize, double speed) {
        Vec3 predictedTarget = target.position().add(target.getDeltaMovement().scale(4.0D));
        Vec3 targetForward = horizontalForward(target);
        double targetAngle = Math.atan2(targetForward.z, targetForward.x);
        // Ring rotation grows with game time. The pack hash, taken with floorMod so it is never
        // negative, shifts each pack's phase by up to 96 ticks.
        double turnDirection = 0.015D * (level().getGameTime() + Math.floorMod(packId.hashCode(), 97));
        // packSize must be at least 1. Slots are spaced evenly, so 4 raptors sit π/2 apart.
        double formationAngle = targetAngle + turnDirection * speed + Math.PI * 2.0D * slot / packSize;
        // The radius is staggered by slot: slot%3 of 0, 1 and 2 gives -0.28, 0 and +0.28.
        double desiredDistance = preferredOrbitRadius(target) + formationRadiusOffset(this) + (slot % 3 - 1) * 0.28D;
        Vec3 relativePosition = position().subtract(predictedTarget);
        double currentAngle = Math.atan2(relativePosition.z, relativePosition.x);
        double currentDistance = Math.max(0.1D, Math.sqrt(relativePosition.x * relativePosition.x + relativePosition.z * relativePosition.z));
        double errorAngle = directedAngularDistance(currentAngle, formationAngle, speed);
        // If the raptor is more than 0.48 rad short of its slot in the travel direction, it keeps
        // stepping forward from where it is instead of aiming straight at the slot. This makes it
        // run around the ring rather than cut through it. Because the error lies in [0, 2π), a
        // slot just behind the raptor also counts as far away.
        double targetAngleForRadius = errorAngle > 0.48D
                ? currentAngle + speed * 0.34D
                : formationAngle + speed * 0.12D;
        // The raptor moves 35% of the way toward the desired radius, kept within ±2 of it and
        // never under 3.8. For example, current 12 and desired 8 gives 10.6, which is clamped to
        // 10.
        double targetDistance = Mth.clamp(Mth.lerp(0.35D, currentDistance, desiredDistance),
                Math.max(3.8D, desiredDistance - 2.0D),
                desiredDistance + 2.0D);
        Vec3 waypoint = predictedTarget.add(
                Math.cos(targetAngleForRadius) * targetDistance,
                0.0D,
                Math.sin(targetAngleForRadius) * targetDistance);
        return groundPoint(waypoint, target.getY());
    }

    private Vec3 tangentFallback(LivingEntity target, double orbitDirection) {
        Vec3 outward = position().subtract(target.position());
        Vec3 horizontalOutward = new Vec3(outward.x, 0.0D, outward.z);
        if (horizontalOutward.lengthSqr() < 0.01D) {
            horizontalOutward = new Vec3(1.0D, 0.0D, 0.0D);
        }
        Vec3 unit = horizontalOutward.normalize();
        // The sign of orbitDirection picks which perpendicular to take. The small outward term
        // keeps the raptor from drifting inward.
        Vec3 tangent = orbitDirection > 0.0D
                ? new Vec3(-unit.z, 0.0D, unit.x)
                : new Vec3(unit.z, 0.0D, -unit.x);
        return groundPoint(position().add(tangent.scale(3.2D)).add(unit.scale(0.35D)), target.getY());
    }

    private Vec3 predictedOrbitCentre(LivingEntity target) {
        Vec3 motion = target.getDeltaMovement();
        // The centre leads the target by 3 ticks horizontally only, so vertical motion never
        // shifts the ring.
        return target.position().add(motion.x * 3.0D, 0.0D, motion.z * 3.0D);
    }

    private Vec3 slotDirection(LivingEntity target, int slot, int packSize, double speed) {
        double angle = desiredOrbitAngle(target, slot, packSize, speed);
        return new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
    }

    private double desiredOrbitAngle(LivingEntity target, int slot, int packSize, double speed) {
        Vec3 targetForward = horizontalBodyForward(target);
        double targetAngle = Math.atan2(targetForward.z, targetForward.x);
        double turnDirection = 0.014D * (level().getGameTime() + Math.floorMod(packId.hashCode(), 97));
        return targetAngle + turnDirection * speed + Math.PI * 2.0D * slot / Math.max(1, packSize);
    }

    private Vec3 separationOffset(List<VelociraptorEntity> nearbyRaptors) {
        Vec3 separation = Vec3.ZERO;
        // Positions are projected 4 ticks ahead, so raptors that are converging push apart before
        // they meet.
        Vec3 self = position().add(getDeltaMovement().scale(4.0D));
        for (VelociraptorEntity raptor : nearbyRaptors) {
            if (raptor == this || !raptor.isAlive()) {
                continue;
            }

            Vec3 other = raptor.position().add(raptor.getDeltaMovement().scale(4.0D));

            Vec3 offset = horizontalOffset(self, other);
            double distanceSquared = offset.lengthSqr();
            // For example, two raptors of width 0.9 give 5 + 1.8 × 0.85 = 6.53 blocks.
            double safeDistance = 5.0D + (getBbWidth() + raptor.getBbWidth()) * 0.85D;
            // Pairs closer than 0.1 are skipped because their offset has no usable direction.
            if (distanceSquared < 0.01D || distanceSquared > safeDistance * safeDistance) {
                continue;
            }

            double distance = Math.sqrt(distanceSquared);
            double weight = (safeDistance - distance) / safeDistance;
            // Weight falls off quadratically toward the safe distance. Dividing by distance turns
            // the offset into a unit direction.
            separation = separation.add(offset.scale((weight * weight) / distance));
        }

        // The total push is capped at length 1 but keeps its size when smaller.
        return separation.lengthSqr() > 1.0D ? separation.normalize() : separation;
    }

    private boolean isPackRingStable(LivingEntity target, List<VelociraptorEntity> orbitingRaptors, double speed) {
        int stable = 0;
        int circlingRaptors = 0;
        int slotCount = Math.max(1, orbitingRaptors.size());
        for (VelociraptorEntity raptor : orbitingRaptors) {
            // Only members in CIRCLE count, so raptors that are recovering or pouncing neither
            // help nor block the check.
            if (raptor.getBehaviorState() != VelociraptorBehaviorState.CIRCLE) {
                continue;
            }

            circlingRaptors++;
            int slot = Math.max(0, raptor.getOrbitSlot());
            if (isMemberAtStableOrbit(raptor, target, orbitingRaptors, slot, slotCount, speed)) {
                stable++;
            }
        }

        int requiredPack = isLargeLatchTarget(target) ? 3 : 2;
        double requiredFraction = isLargeLatchTarget(target) ? 0.62D : 0.72D;
        // Both a minimum head count and a fraction of circling members must be stable. For
        // example, 5 circling around a small target need max(2, ceil(3.6)) = 4 stable.
        int requiredStable = Math.max(requiredPack, (int) Math.ceil(circlingRaptors * requiredFraction));
        return circlingRaptors >= requiredPack && stable >= requiredStable;
    }

    private boolean isMemberAtStableOrbit(
            VelociraptorEntity raptor,
            LivingEntity target,
            List<VelociraptorEntity> orbitingRaptors,
            int slot,
            int ringSize,
            double speed) {
        Vec3 predictedTarget = predictedOrbitCentre(target);
        Vec3 offset = horizontalOffset(raptor.position(), predictedTarget);
        double distance = Math.sqrt(offset.lengthSqr());
        double desiredDistance = preferredOrbitRadius(target) + formationRadiusOffset(raptor) + (slot % 3 - 1) * 0.28D;
        // The raptor must stay at least 0.8 outside the exclusion radius and within 1.65 of its
        // desired radius.
        if (distance < hardExclusionRadius(target) + 0.8D || Math.abs(distance - desiredDistance) > 1.65D) {
            return false;
        }

        double actualAngle = Math.atan2(offset.z, offset.x);
        double expectedAngle = desiredOrbitAngle(target, slot, ringSize, speed);
        if (Math.abs(normaliseAngle(expectedAngle - actualAngle)) > 0.58D) {
            return false;
        }

        for (VelociraptorEntity other : orbitingRaptors) {
            // This is a full 3D distance check. Any living member closer than 4.25 blocks makes
            // this raptor unstable.
            if (other != raptor && other.isAlive() && raptor.distanceToSqr(other) < 4.25D * 4.25D) {
                return false;
            }
        }

        return true;
    }

    private boolean segmentCrossesRadius(Vec3 start, Vec3 end, Vec3 origin, double radius) {
        Vec3 relativeStart = horizontalOffset(start, origin);
        Vec3 vector = horizontalOffset(end, origin).subtract(relativeStart);
        double lengthSquared = vector.lengthSqr();
        // A near-zero segment is treated as a single point.
        if (lengthSquared < 0.0001D) {
            return relativeStart.lengthSqr() < radius * radius;
        }
        // t is the closest point on the segment to the origin, clamped to the segment ends.
        double t = Mth.clamp(-relativeStart.dot(vector) / lengthSquared, 0.0D, 1.0D);
        Vec3 closest = relativeStart.add(vector.scale(t));
        return closest.lengthSqr() < radius * radius;
    }

    private Vec3 horizontalOffset(Vec3 first, Vec3 second) {
        return new Vec3(first.x - second.x, 0.0D, first.z - second.z);
    }

    private double normaliseAngle(double angle) {
        // The result lies in (-π, π].
        while (angle <= -Math.PI) {
            angle += Math.PI * 2.0D;
        }
        while (angle > Math.PI) {
            angle -= Math.PI * 2.0D;
        }
        return angle;
    }

    private Vec3 groundPointPrecise(Vec3 point, double preferredY) {
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // If the heightmap lies more than 5 blocks from the raptor, as under an overhang or in a
        // cave, preferredY is used instead, clamped to ±4 of the raptor's own Y.
        if (Math.abs(y - getY()) > 5.0D) {
            y = Mth.floor(Mth.clamp(preferredY, getY() - 4.0D, getY() + 4.0D));
        }
        return new Vec3(point.x, y, point.z);
    }

    private Vec3 groundPoint(Vec3 point, double preferredY) {
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (Math.abs(y - getY()) > 5.0D) {
            y = Mth.floor(Mth.clamp(preferredY, getY() - 4.0D, getY() + 4.0D));
        }
        // The result snaps to the centre of the block column, whereas groundPointPrecise keeps the
        // exact x and z.
        return new Vec3(x + 0.5D, y, z + 0.5D);
    }

    private double preferredOrbitRadius(LivingEntity target) {
        // Baby brachiosaurus and tyrannosaurus fall through to the default radius.
        if (target instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby()) {
            return 18.5D;
        }

        if (target instanceof TyrannosaurusEntity tyrannosaurus && !tyrannosaurus.isBaby()) {
            return 14.5D;
        }

        if (target instanceof Player player) {
            // Each remembered tactic bit widens the ring.
            int tactics = rememberedPlayerTactics(player);
            // With all three bits set, the radius is 12.2.
            double radius = 7.2D;
            if ((tactics & 1) != 0) radius += 1.25D;
            if ((tactics & 2) != 0) radius += 1.65D;
            if ((tactics & 4) != 0) radius += 2.1D;
            return radius;
        }

        return 9.4D;
    }

    private double directedAngularDistance(double fromAngle, double toAngle, double direction) {
        double tau = Math.PI * 2.0D;
        double distance = direction > 0.0D ? toAngle - fromAngle : fromAngle - toAngle;
        // Java % keeps the sign of the dividend, so a negative remainder is shifted up into [0,
        // 2π).
        distance %= tau;
        return distance < 0.0D ? distance + tau : distance;
    }

    private double hardExclusionRadius(LivingEntity target) {
        if (target instanceof BrachiosaurusEntity brachiosaur && !brachiosaur.isBaby()) {
            return 10.5D;
        }

        if (target instanceof TyrannosaurusEntity tyrannosaur && !tyrannosaur.isBaby()) {
            return 7.2D;
        }

        if (target instanceof Player) {
            return 4.6D;
        }

        return 5.6D;
    }

    private boolean isInPounceLane(LivingEntity target) {
        if (Math.abs(targetAngleDegrees(target)) > 48.0F) {
            return false;
        }

        if (!isLargeLatchTarget(target)) {
            return true;
        }

        Vec3 targetForward = horizontalBodyForward(target);
        Vec3 fromTarget = position().subtract(target.position());
        Vec3 horizontalFromTarget = new Vec3(fromTarget.x, 0.0D, fromTarget.z);
        if (horizontalFromTarget.lengthSqr() < 0.01D) {
            return false;
        }

        // For large targets, the raptor must also be off the target's front. A dot product under
        // 0.36 means more than about 69° from its facing.
        return targetForward.dot(horizontalFromTarget.normalize()) < 0.36D;
    }

    private void launchPounce(LivingEntity target) {
        // Stamina is charged before any checks on the launch itself.
        setStamina(getStamina() - (isLargeLatchTarget(target) ? 24.0F : 14.0F));

        Vec3 aim = pounceAimPoint(target).subtract(position());
        Vec3 horizontal = new Vec3(aim.x, 0.0D, aim.z);
        double horizontalDistance = Math.sqrt(horizontal.lengthSqr());
        Vec3 direction = horizontal.lengthSqr() < 0.001D ? horizontalForward(this) : horizontal.normalize();
        double horizontalSpeed;
        double verticalSpeed;
        if (target instanceof BrachiosaurusEntity) {
            horizontalSpeed = Mth.clamp(horizontalDistance * 0.105D, 1.20D, 1.62D);
            // For large targets, lift grows with the square root of the height to climb. For
            // example, aiming 10 up at a brachiosaurus gives 0.34 + √1.05 ≈ 1.37, which is clamped
            // to 1.10.
            verticalSpeed = Mth.clamp(0.34D + Math.sqrt(Math.max(0.0D, aim.y) * 0.105D), 0.58D, 1.10D);
        } else if (target instanceof TyrannosaurusEntity) {
            horizontalSpeed = Mth.clamp(horizontalDistance * 0.108D, 0.96D, 1.46D);
            verticalSpeed = Mth.clamp(0.30D + Math.sqrt(Math.max(0.0D, aim.y) * 0.090D), 0.48D, 0.88D);
        } else {
            horizontalSpeed = Mth.clamp(horizontalDistance * 0.102D, 0.68D, 0.96D);
            verticalSpeed = Mth.clamp(0.32D + Math.max(0.0D, aim.y) * 0.035D, 0.32D, 0.54D);
        }
        // Navigation is stopped so the path follower does not overwrite the launch velocity.
        getNavigation().stop();
        pounceLaunchPosition = position();
        pounceTargetEntityId = target.getId();
        setDeltaMovement(direction.scale(horizontalSpeed).add(0.0D, verticalSpeed, 0.0D));
        lastPounceDecision = "launched h=" + String.format(Locale.ROOT, "%.2f", horizontalSpeed)
                + " v=" + String.format(Locale.ROOT, "%.2f", verticalSpeed);
        // Setting hurtMarked makes the server send the changed velocity to clients.
        hurtMarked = true;
    }

    private Vec3 pounceAimPoint(LivingEntity target) {
        Vec3 point = target instanceof Player
                ? target.position().add(0.0D, 0.9D, 0.0D)
                : isLargeLatchTarget(target) && pendingLatchSlot >= 0
                ? getLargeLatchPosition(target, pendingLatchSlot)
                : target.position().add(0.0D, target.getBbHeight() * 0.45D, 0.0D);
        double lead = isLargeLatchTarget(target) ? 2.8D : 1.8D;
        Vec3 targetMotion = target.getDeltaMovement();
        // Horizontal lead is target motion times 2.8 or 1.8. Upward lead is capped at 0.18.
        return point.add(targetMotion.x * lead, Math.min(0.18D, targetMotion.y * 0.15D), targetMotion.z * lead);
    }

    private void steerPounce(LivingEntity target) {
        // Only ticks 0 to 4 of the pounce are steered. After that the jump is ballistic.
        if (behaviorTicks > 4) {
            return;
        }
        Vec3 toAim = pounceAimPoint(target).subtract(position());
        Vec3 horizontal = new Vec3(toAim.x, 0.0D, toAim.z);
        if (horizontal.lengthSqr() < 0.001D) {
            return;
        }

        Vec3 previous = getDeltaMovement();
        // These caps equal the upper clamps used at launch for each target type.
        double baseSpeed = target instanceof BrachiosaurusEntity ? 1.62D : target instanceof TyrannosaurusEntity ? 1.46D : 0.96D;
        double horizontalSpeed = Mth.clamp(Math.sqrt(previous.horizontalDistanceSqr()), 0.62D, baseSpeed);
        Vec3 desired = horizontal.normalize().scale(horizontalSpeed);
        // Each tick blends only 7–9% toward the aim, so the arc bends and never snaps.
        double blend = isLargeLatchTarget(target) ? 0.09D : 0.07D;
        Vec3 adjusted = new Vec3(
                Mth.lerp(blend, previous.x, desired.x),
                previous.y,
                Mth.lerp(blend, previous.z, desired.z));
        Vec3 adjustedHorizontal = new Vec3(adjusted.x, 0.0D, adjusted.z);
        if (adjustedHorizontal.lengthSqr() > horizontalSpeed * horizontalSpeed) {
            adjustedHorizontal = adjustedHorizontal.normalize().scale(horizontalSpeed);
        }
        double maximumVertical = target instanceof BrachiosaurusEntity ? 1.12D : isLargeLatchTarget(target) ? 0.86D : 0.54D;
        double verticalSpeed = Mth.clamp(previous.y, -0.82D, maximumVertical);
        setDeltaMovement(adjustedHorizontal.x, verticalSpeed, adjustedHorizontal.z);
        hurtMarked = true;
    }

    private AABB sweptPounceBox() {
        AABB current = getBoundingBox();
        // The box is the union of this tick's and last tick's bounds. A fast pounce cannot pass
        // through a target between two ticks without touching it.
        AABB previous = current.move(xo - getX(), yo - getY(), zo - getZ());
        return new AABB(
                Math.min(current.minX, previous.minX),
                Math.min(current.minY, previous.minY),
                Math.min(current.minZ, previous.minZ),
                Math.max(current.maxX, previous.maxX),
                Math.max(current.maxY, previous.maxY),
                Math.max(current.maxZ, previous.maxZ)).inflate(0.30D, 0.24D, 0.30D);
    }

    private double segmentPointDistanceSqr(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared < 0.000001D) return start.distanceToSqr(point);
        double progress = Mth.clamp(point.subtract(start).dot(segment) / lengthSquared, 0.0D, 1.0D);
        return start.add(segment.scale(progress)).distanceToSqr(point);
    }

    private Vec3 previousBoundingBoxCentre() {
        return getBoundingBox().getCenter().add(xo - getX(), yo - getY(), zo - getZ());
    }

    private boolean hasSweptPounceContact(LivingEntity target) {
        if (!sweptPounceBox().intersects(target.getBoundingBox().inflate(0.24D))) {
            return false;
        }

        Vec3 relativeVelocity = getDeltaMovement().subtract(target.getDeltaMovement());
        Vec3 toTarget = target.getBoundingBox().getCenter().subtract(getBoundingBox().getCenter());
        // Contact needs centres within 0.4 blocks or a relative velocity that is closing on the
        // target.
        return toTarget.lengthSqr() < 0.16D || relativeVelocity.dot(toTarget.normalize()) > 0.01D;
    }

    /**
     * Determines whether a landed raptor can hold a smaller living target rather than merely latching
     * onto it. Large latch targets, oversized or knockback-resistant mobs and much heavier mobs cannot be pinned.
     */
    private boolean canPhysicallyPinTarget(LivingEntity target) {
        if (target == null || !target.isAlive() || isLargeLatchTarget(target) || target.isPassenger()
                || target.isInWater()) {
            return false;
        }
        // Players skip the size, knockback and health limits. Only creative, spectator and flying
        // players are exempt.
        if (target instanceof Player player) {
            return !player.isCreative() && !player.isSpectator() && !player.getAbilities().flying;
        }
        if (target.getBbWidth() > 1.55D || target.getBbHeight() > 2.45D) {
            return false;
        }
        if (target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) > 0.82D) {
            return false;
        }
        // For example, a raptor with 20 max health can pin mobs of up to max(18, 33) = 33 max
        // health.
        double mobMassLimit = Math.max(18.0D, getMaxHealth() * 1.65D);
        return target.getMaxHealth() <= mobMassLimit;
    }

    /**
     * Checks whether the raptor's movement over the last tick swept through the target's body band while
     * closing on it, and the target is grounded or not rising fast.
     */
    private boolean hasSweptPinContact(LivingEntity target) {
        if (!canPhysicallyPinTarget(target)) {
            return false;
        }

        AABB targetBox = target.getBoundingBox();
        // The pin band covers 20% to 86% of the target's height, widened 0.2 on each side.
        double minY = targetBox.minY + target.getBbHeight() * 0.20D;
        double maxY = targetBox.minY + target.getBbHeight() * 0.86D;
        AABB pinBox = new AABB(targetBox.minX - 0.20D, minY, targetBox.minZ - 0.20D,
                targetBox.maxX + 0.20D, maxY, targetBox.maxZ + 0.20D);
        if (!sweptPounceBox().intersects(pinBox)) {
            return false;
        }

        Vec3 previousCentre = previousBoundingBoxCentre();
        Vec3 currentCentre = getBoundingBox().getCenter();
        // For example, a 0.6-wide target and a 1.0-wide raptor give max(0.72, 0.762) = 0.762.
        double captureDistance = Math.max(0.72D, target.getBbWidth() * 0.52D + getBbWidth() * 0.45D);
        if (segmentPointDistanceSqr(previousCentre, currentCentre, pinBox.getCenter()) > captureDistance * captureDistance) {
            return false;
        }

        Vec3 relativeVelocity = getDeltaMovement().subtract(target.getDeltaMovement());
        Vec3 toPinBox = pinBox.getCenter().subtract(previousCentre);
        if (toPinBox.lengthSqr() > 0.01D && relativeVelocity.dot(toPinBox.normalize()) <= 0.015D) {
            return false;
        }

        // A target that is rising faster than 0.08 per tick cannot be pinned.
        return target.onGround() || target.getDeltaMovement().y <= 0.08D;
    }

}
