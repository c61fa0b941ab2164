package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
	/** Identifies this raptor's pack for shared coordination. */
	private UUID packId = UUID.randomUUID();

	/** Ticks before another pounce may start. */
	private int pounceCooldown;
	private int pendingLatchSlot = -1;
	private int pounceSetupTicks;
	private int pounceSetupTargetEntityId = -1;
	private int largeLatchRepositionAttempts;

	/** Once locked, the launch stance is only checked with the looser hold test. */
	private boolean largeLatchStanceLocked;
	private int actionNavigationFailures;
	private int orbitRecoveryAttempts;
	private String lastPounceDecision = "none";
	@Nullable
	private Vec3 resetFormationDestination;
	private double resetCircleRadialError;
	private double resetCircleAngularError;
	private Vec3 resetSeparationSteering = Vec3.ZERO;

	/** Ticks spent in the current large-target latch plan. */
	private int largeLatchPlanTicks;

	/**
	 * Clears every piece of large-latch plan state so the next plan starts from zero, then gives
	 * up the pack attack token. The cooldown is only ever raised here: a longer cooldown already
	 * running is kept.
	 */
	private void cleanCancelLargeLatchPlan(ServerLevel level, String reason, int cooldownTicks) {
		this.pendingLatchSlot = -1;
		this.pounceSetupTargetEntityId = -1;
		this.pounceSetupTicks = 0;
		this.largeLatchPlanTicks = 0;
		this.largeLatchRepositionAttempts = 0;
		this.largeLatchStanceLocked = false;
		releaseAttackToken(level, cooldownTicks);
		this.pounceCooldown = Math.max(this.pounceCooldown, cooldownTicks);
		this.lastPounceDecision = reason;
	}

	/**
	 * Drives the raptor owning the large-target latch plan to its reserved launch stance and
	 * counts down the setup before the pounce windup.
	 */
	private void cleanAdvanceLargeLatchPlan(ServerLevel level, LivingEntity target, List<VelociraptorEntity> packMembers) {
		// Ownership is checked first, so a raptor that has lost the plan cancels before it
		// requests the attack token again.
		if (!cleanOwnsLargeLatchPlan(target)) {
			cleanCancelLargeLatchPlan(level, "large latch plan ownership lost", 28);
			return;
		}
		// The token request is repeated on every tick the plan runs, for as long as this raptor
		// keeps ownership.
		VelociraptorPackCoordinator.requestAttackToken(level, this.packId, getUUID(), level.getGameTime(), 80);
		this.largeLatchPlanTicks++;
		// The plan gives up after 180 ticks, which is 9 seconds at 20 ticks per second.
		if (this.largeLatchPlanTicks > 180) {
			cleanFailPounce(level, "large latch setup timeout", 52);
			return;
		}

		if (!isLatchSlotAvailableForThis(target, this.pendingLatchSlot)) {
			cleanFailPounce(level, "reserved latch slot became occupied", 42);
			return;
		}

		// Move to a launch standoff, not to the latch anchor itself.
		Vec3 launchStance = cleanLargeLatchLaunchPoint(target, this.pendingLatchSlot);
		this.resetFormationDestination = launchStance;
		double launchRadialError = Math.sqrt(horizontalDistanceSqr(position(), launchStance));

		// A locked stance is kept under the looser hold test so small target motion does not break it.
		boolean launchStanceGood = this.largeLatchStanceLocked
				? cleanLargeLaunchHoldValid(target, this.pendingLatchSlot)
				: cleanLargeLaunchStanceValid(target, this.pendingLatchSlot);
		if (!launchStanceGood) {
			this.largeLatchStanceLocked = false;
			this.pounceSetupTicks = 0;

			// Far from the launch stance, travel around the ring first instead of crossing the target;
			// near it, head straight for the stance.
			Vec3 movementGoal = launchRadialError > 5.5
					? cleanFormationTravelPoint(level, target, launchStance, packMembers.size())
					: launchStance;

			boolean pathAccepted = cleanMoveTo(movementGoal, 1.12, 4, 0.65);
			// Fallback when the path is refused or navigation has failed 3 or more times. The
			// raptor is pushed straight at the goal while on the ground, and vertical speed is
			// left alone.
			if ((!pathAccepted || this.actionNavigationFailures >= 3) && onGround()) {
				Vec3 correction = horizontalOffset(movementGoal, position());
				// 0.04 is 0.2 blocks squared. Within that distance no push is applied, and
				// normalize is never called on a near-zero vector.
				if (correction.lengthSqr() > 0.04) {
					Vec3 motion = getDeltaMovement();
					Vec3 step = correction.normalize().scale(0.18);
					setDeltaMovement(step.x, motion.y, step.z);
				}
			}
			cleanFacePoint(cleanPounceAimPoint(target, this.pendingLatchSlot, 1.0), 9.0F);
			// Rounds the error to one decimal for the decision text, e.g. 3.46 becomes 3.5.
			this.lastPounceDecision = "moving to latch launch stance slot " + this.pendingLatchSlot + " error=" + Math.round(launchRadialError * 10.0) / 10.0;
			return;
		}

		// From now on the stance is judged with the looser hold test, until a failing check clears
		// the lock at line 83.
		this.largeLatchStanceLocked = true;
		getNavigation().stop();
		// Brake once in position without stopping completely.
		Vec3 motion = getDeltaMovement();
		// Keeps 22% of horizontal speed per tick, so speed decays towards zero over a few ticks.
		setDeltaMovement(motion.x * 0.22, motion.y, motion.z * 0.22);
		Vec3 aimPoint = cleanPounceAimPoint(target, this.pendingLatchSlot, 1.0);
		cleanFacePoint(aimPoint, 15.0F);
		float yawError = Math.abs(cleanAngleToPointDegrees(aimPoint));
		// While yaw is off by more than 34 degrees, or horizontal speed is above about 0.19 blocks
		// per tick, setup progress drops by one per tick and does not reset. A brief wobble
		// therefore costs little, while losing the stance entirely resets it at line 84.
		if (yawError > 34.0F || getDeltaMovement().horizontalDistanceSqr() > 0.035) {
			this.pounceSetupTicks = Math.max(0, this.pounceSetupTicks - 1);
			this.lastPounceDecision = "aligning at reserved launch stance angle=" + Math.round(yawError);
			return;
		}

		// Capped at 7; the windup starts on the tick the count reaches 7.
		this.pounceSetupTicks = Math.min(7, this.pounceSetupTicks + 1);
		this.lastPounceDecision = "large latch setup " + this.pounceSetupTicks + "/7 slot " + this.pendingLatchSlot;
		if (this.pounceSetupTicks >= 7) {
			cleanBeginPounceWindup(target);
		}
	}

	/** Whether this raptor stands at a usable launch stance for the given latch slot. */
	private boolean cleanLargeLaunchStanceValid(
			LivingEntity target,
			int slot
	) {
		// Slots run from 0 to 5; any other index fails before the slot lookup.
		if (!isLargeLatchTarget(target)
				|| slot < 0
				|| slot >= 6
				|| !isLatchSlotAvailableForThis(target, slot)
				|| !hasLineOfSight(target)
				|| !onGround()) {
			return false;
		}
		Vec3 targetPosition = target.position();
		double standoff = Math.sqrt(horizontalDistanceSqr(position(), targetPosition));
		// The raptor must stand at least 1.35 blocks beyond the target's hard exclusion radius.
		if (standoff < hardExclusionRadius(target) + 1.35) {
			return false;
		}
		Vec3 idealPoint = cleanLargeLatchLaunchPoint(target, slot);
		// The raptor must also be within 4.25 blocks of the ideal launch point for this slot.
		if (Math.sqrt(horizontalDistanceSqr(position(), idealPoint)) > 4.25) {
			return false;
		}
		return latchApproachMatchesSlot(target, slot) && cleanPounceGeometryValid(target, slot, false);
	}

	/**
	 * Same gates as the stance test, but neither the distance to the ideal launch point nor the
	 * slot approach match is checked.
	 */
	private boolean cleanLargeLaunchHoldValid(
			LivingEntity target,
			int slot
	) {
		if (!isLargeLatchTarget(target)
				|| slot < 0
				|| slot >= 6
				|| !isLatchSlotAvailableForThis(target, slot)
				|| !hasLineOfSight(target)
				|| !onGround()) {
			return false;
		}
		if (Math.sqrt(horizontalDistanceSqr(position(), target.position())) < hardExclusionRadius(target) + 1.35) {
			return false;
		}
		// The held stance is judged relative to the live target, without the distance check to the
		// ideal launch point.
		return cleanPounceGeometryValid(target, slot, false);
	}

	private Vec3 cleanFormationPoint(
			LivingEntity target,
			List<VelociraptorEntity> packMembers,
			VelociraptorEntity self
	) {
		// Size is at least 1 so the slot division at line 201 never divides by zero. A negative
		// slot from the assignment is treated as slot 0.
		int size = Math.max(1, packMembers.size());
		int assignedSlot = Math.max(0, cleanAssignedFormationSlot(target, packMembers, self));
		// Off the server there is no pack state, so the ground point at the target itself is
		// returned.
		if (!(level() instanceof ServerLevel serverLevel)) {
			return self.groundPointPrecise(target.position(), target.getY());
		}

		double direction = VelociraptorPackCoordinator.circleDirection(serverLevel, this.packId);
		boolean largeTarget = isLargeLatchTarget(target);

		// Large targets keep the ring still; other prey get a slow orbit unless the pack is busy.
		double baseAngle = VelociraptorPackCoordinator.circlePhase(
				serverLevel,
				this.packId,
				target,
				largeTarget ? 0.0 : 0.0048,
				!largeTarget && cleanPackOrbitMayAdvance(packMembers, target),
				serverLevel.getGameTime()
		);
		double angle;
		if (largeTarget) {
			// Lay out the slots relative to the target's ring heading.
			double targetHeading = VelociraptorPackCoordinator.largeTargetRingHeading(serverLevel, this.packId, target, serverLevel.getGameTime());
			angle = targetHeading + cleanLargeTargetAngle(target, assignedSlot, size, serverLevel);
		} else {
			angle = baseAngle + direction * (Math.PI * 2.0 * assignedSlot / size);
		}
		// Large targets get four radius offsets from the two parity bits: slots 0, 1, 2, 3 give
		// -0.88, +0.56, -0.56, +0.88. Other prey cycle through -0.26, 0 and +0.26 by slot modulo
		// 3.
		double radialJitter = largeTarget ? (assignedSlot & 1) == 0 ? -0.72 : 0.72 : ((assignedSlot % 3) - 1) * 0.26;
		radialJitter += largeTarget ? (assignedSlot / 2 & 1) == 0 ? -0.16 : 0.16 : 0.0;
		double radius = cleanFormationRadius(target, size) + radialJitter;
		Vec3 centre = VelociraptorPackCoordinator.circleCentre(serverLevel, this.packId, target, serverLevel.getGameTime());
		Vec3 proposed = centre.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
		return self.groundPointPrecise(proposed, target.getY());
	}

	/**
	 * Angle of a pack slot around a large target: slots are spread evenly over the ring outside the
	 * frontal exclusion arc, mirrored by the pack's circling direction.
	 */
	private double cleanLargeTargetAngle(
			LivingEntity target,
			int assignedSlot,
			int size,
			ServerLevel level
	) {
		int safeSize = Math.max(1, size);
		// A lone raptor is placed at pi, opposite the ring heading.
		if (safeSize == 1) {
			return Math.PI;
		}
		double frontalExclusion = cleanLargeTargetFrontalExclusion(target);
		double span = Math.PI * 2.0 - frontalExclusion * 2.0;
		// Slots are spread evenly from the exclusion edge to the far edge. For example, 3 slots
		// with a 62 degree exclusion land at 62, 180 and 298 degrees. Clamping the slot keeps
		// progress within 0 to 1.
		double progress = Mth.clamp(assignedSlot, 0, safeSize - 1) / (double) (safeSize - 1);
		double magnitude = frontalExclusion + span * progress;
		return VelociraptorPackCoordinator.circleDirection(level, this.packId) > 0.0 ? magnitude : -magnitude;
	}

	private double cleanLargeTargetFrontalExclusion(LivingEntity target) {
		if (target instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby()) {
			return Math.toRadians(64.0);
		}
		return Math.toRadians(62.0);
	}

	private boolean cleanPackOrbitMayAdvance(List<VelociraptorEntity> packMembers, LivingEntity target) {
		// The orbit stays still while a pin is held or any member is setting up, pouncing or attached.
		if (target instanceof Player player && packHasPlayerPin(player)) {
			return false;
		}
		if (!(target instanceof Player) && packHasWeakPreyPin(target)) {
			return false;
		}
		for (VelociraptorEntity member : packMembers) {
			VelociraptorBehaviorState state = member.getBehaviorState();
			if (member.pounceSetupTicks > 0
					|| state == VelociraptorBehaviorState.POUNCE_WINDUP
					|| state == VelociraptorBehaviorState.POUNCE_AIR
					|| state.isAttachedState()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the assigned point unchanged when the straight line to it stays outside the
	 * exclusion radius. Otherwise it returns a waypoint one bounded arc along the ring.
	 */
	private Vec3 cleanFormationTravelPoint(
			ServerLevel level,
			LivingEntity target,
			Vec3 assignedPoint,
			int packSize
	) {
		Vec3 centre = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
		double exclusionRadius = hardExclusionRadius(target) + 1.15;
		if (!segmentCrossesRadius(position(), assignedPoint, centre, exclusionRadius)) {
			return assignedPoint;
		}

		Vec3 selfOffset = horizontalOffset(position(), centre);
		// If this raptor sits on the centre, its angle is taken from the assigned point instead,
		// and failing that from the target's facing.
		if (selfOffset.lengthSqr() < 0.01) {
			selfOffset = horizontalOffset(assignedPoint, centre);
		}
		if (selfOffset.lengthSqr() < 0.01) {
			selfOffset = horizontalBodyForward(target);
		}
		double selfAngle = Math.atan2(selfOffset.z, selfOffset.x);
		Vec3 assignedOffset = horizontalOffset(assignedPoint, centre);
		double assignedAngle = assignedOffset.lengthSqr() < 0.01
				? selfAngle
				: Math.atan2(assignedOffset.z, assignedOffset.x);

		// Large targets are rounded the shorter way; other prey follow the pack's circling direction.
		double travelDirection = VelociraptorPackCoordinator.circleDirection(level, this.packId);
		double angularGap;
		if (isLargeLatchTarget(target)) {
			double orderedGap = normaliseAngle(assignedAngle - selfAngle);
			// For gaps under 0.015 radians the pack direction is kept, since signum would
			// otherwise give 0 and stall the orbit.
			travelDirection = Math.abs(orderedGap) < 0.015 ? travelDirection : Math.signum(orderedGap);
			angularGap = Math.abs(orderedGap);
		} else {
			angularGap = directedAngularDistance(selfAngle, assignedAngle, travelDirection);
		}

		// Advance by a bounded arc per step so the path stays outside the exclusion radius.
		double waypointAngle = Math.min(angularGap, 0.48 + this.orbitRecoveryAttempts * 0.06);
		// The waypoint radius stays between 1.35 blocks outside the exclusion radius and 2.8
		// blocks beyond the formation radius.
		double radius = Mth.clamp(Math.sqrt(selfOffset.lengthSqr()), exclusionRadius + 1.35, cleanFormationRadius(target, packSize) + 2.8);
		double targetAngle = selfAngle + travelDirection * waypointAngle;
		Vec3 waypoint = centre.add(Math.cos(targetAngle) * radius, 0.0, Math.sin(targetAngle) * radius);
		return groundPointPrecise(waypoint, target.getY());
	}

	private Vec3 cleanSeparationOffset(LivingEntity target, List<VelociraptorEntity> packMembers) {
		Vec3 separation = Vec3.ZERO;
		if (packMembers.size() <= 1) {
			return separation;
		}

		Vec3 targetPosition = target.position();
		if (level() instanceof ServerLevel level) {
			// Use axes centred on the pack's circle centre.
			targetPosition = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
		}
		Vec3 centreDelta = horizontalOffset(position(), targetPosition);
		if (centreDelta.lengthSqr() < 0.01) {
			centreDelta = horizontalBodyForward(target);
		}
		Vec3 radialAxis = centreDelta.normalize();
		Vec3 tangentAxis = new Vec3(-radialAxis.z, 0.0, radialAxis.x);

		// Compare positions predicted three ticks ahead.
		Vec3 predictedPosition = position().add(getDeltaMovement().scale(3.0));
		double minimumSpacing = cleanMinimumFormationSpacing(target, packMembers);
		for (VelociraptorEntity other : packMembers) {
			if (other == this || !other.isAlive()) {
				continue;
			}
			Vec3 otherDelta = horizontalOffset(predictedPosition, other.position().add(other.getDeltaMovement().scale(3.0)));
			double distanceSquared = otherDelta.lengthSqr();
			if (distanceSquared < 0.0001) {
				// Overlapping members pick a side from both UUIDs so they split apart.
				int relationSign = ((getUUID().hashCode() ^ other.getUUID().hashCode()) & 1) == 0 ? 1 : -1;
				otherDelta = tangentAxis.scale(relationSign);
				// Overlapping members are treated as exactly 1 block apart along the chosen
				// tangent.
				distanceSquared = 1.0;
			}
			if (distanceSquared > minimumSpacing * minimumSpacing) {
				continue;
			}
			double distance = Math.sqrt(distanceSquared);
			Vec3 away = otherDelta.scale(1.0 / distance);
			double head = away.dot(tangentAxis);
			// Mostly tangential push, with a damped radial part.
			double forward = away.dot(radialAxis) * 0.32;
			Vec3 desiredSteer = tangentAxis.scale(head).add(radialAxis.scale(forward));
			// The push is weighted by the squared overlap fraction, e.g. a member at half the
			// spacing contributes 0.25.
			double overlap = (minimumSpacing - distance) / minimumSpacing;
			separation = separation.add(desiredSteer.scale(overlap * overlap));
		}
		// The summed push is limited to unit length.
		if (separation.lengthSqr() > 1.0) {
			separation = separation.normalize();
		}

		// Smooth the steering over ticks to avoid jitter.
		this.resetSeparationSteering = this.resetSeparationSteering.scale(0.62).add(separation.scale(0.38));
		if (this.resetSeparationSteering.lengthSqr() < 0.0025) {
			this.resetSeparationSteering = Vec3.ZERO;
		}
		return this.resetSeparationSteering;
	}

	private Vec3 cleanCircleBunchRecoveryPoint(
			ServerLevel level,
			LivingEntity target,
			List<VelociraptorEntity> packMembers,
			Vec3 assignedPoint
	) {
		VelociraptorEntity nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (VelociraptorEntity other : packMembers) {
			if (other == this || !other.isAlive()) {
				continue;
			}
			double candidateDistance = horizontalDistanceSqr(position(), other.position());
			if (candidateDistance < nearestDistance) {
				nearestDistance = candidateDistance;
				nearest = other;
			}
		}

		Vec3 centre = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
		Vec3 centreOffset = horizontalOffset(position(), centre);
		if (centreOffset.lengthSqr() < 0.01) {
			centreOffset = horizontalOffset(assignedPoint, centre);
		}
		if (centreOffset.lengthSqr() < 0.01) {
			centreOffset = horizontalBodyForward(target).scale(-1.0);
		}
		Vec3 radialAxis = centreOffset.normalize();
		Vec3 movementDelta = horizontalOffset(assignedPoint, centre);
		double currentAngle = Math.atan2(radialAxis.z, radialAxis.x);
		double preferredAngle = movementDelta.lengthSqr() < 0.01 ? currentAngle : Math.atan2(movementDelta.z, movementDelta.x);
		double angularGap = normaliseAngle(preferredAngle - currentAngle);
		// For gaps under 0.04 radians the side is picked from the UUID hash parity. floorMod keeps
		// negative hashes at 0 or 1.
		double direction = Math.abs(angularGap) > 0.04
				? Math.signum(angularGap)
				: Math.floorMod(getUUID().hashCode(), 2) == 0 ? 1.0 : -1.0;
		Vec3 sideAxis = new Vec3(-radialAxis.z, 0.0, radialAxis.x).scale(direction);

		// Also bias away from the nearest neighbour, so opposed corrections break the face-off rather than
		// cancelling out.
		Vec3 neighbourAxis = Vec3.ZERO;
		if (nearest != null) {
			neighbourAxis = horizontalOffset(position(), nearest.position());
			if (neighbourAxis.lengthSqr() > 0.01) {
				neighbourAxis = neighbourAxis.normalize();
			}
		}
		// The recovery point is 3.2 blocks sideways, 1.15 blocks outward and 1.35 blocks away from
		// the nearest neighbour.
		Vec3 recoveryPoint = position()
				.add(sideAxis.scale(3.2))
				.add(radialAxis.scale(1.15))
				.add(neighbourAxis.scale(1.35));
		return groundPointPrecise(recoveryPoint, target.getY());
	}

	/**
	 * Returns Double.MAX_VALUE when there is no other living member.
	 */
	private double cleanNearestPackMemberDistance(List<VelociraptorEntity> packMembers) {
		double nearest = Double.MAX_VALUE;
		for (VelociraptorEntity other : packMembers) {
			if (other != this && other.isAlive()) {
				nearest = Math.min(nearest, Math.sqrt(horizontalDistanceSqr(position(), other.position())));
			}
		}
		return nearest;
	}

	private double cleanFormationRadius(LivingEntity target, int size) {
		int safeSize = Math.max(1, size);
		double exclusion = preferredOrbitRadius(target);
		if (safeSize <= 1) {
			return exclusion;
		}

		// Radius at which neighbouring slots sit about 4.9 blocks apart, never below the preferred
		// orbit and at most 8 beyond it.
		double angularStep;
		if (isLargeLatchTarget(target)) {
			double frontalExclusion = cleanLargeTargetFrontalExclusion(target);
			angularStep = (Math.PI * 2.0 - frontalExclusion * 2.0) / Math.max(1, safeSize - 1);
		} else {
			angularStep = Math.PI * 2.0 / safeSize;
		}
		// The sine and chord floors keep very large packs from producing huge radii. For example,
		// 8 raptors around small prey give a step of pi/4, a chord of about 0.765, and a required
		// radius of about 6.4.
		double chord = 2.0 * Math.sin(Math.max(0.04, angularStep * 0.5));
		double requiredRadius = 4.9 / Math.max(0.08, chord);
		return Math.max(exclusion, Math.min(exclusion + 8.0, requiredRadius));
	}

	private double cleanMinimumFormationSpacing(LivingEntity target, List<VelociraptorEntity> packMembers) {
		int size = Math.max(1, packMembers.size());
		double radius = cleanFormationRadius(target, size);
		double angularStep;
		if (isLargeLatchTarget(target) && size > 1) {
			double frontalExclusion = cleanLargeTargetFrontalExclusion(target);
			angularStep = (Math.PI * 2.0 - frontalExclusion * 2.0) / (size - 1);
		} else {
			angularStep = Math.PI * 2.0 / size;
		}
		double chord = 2.0 * radius * Math.sin(angularStep * 0.5);
		// 82% of the slot chord, kept between max(4.9, 3.25 + 0.85 x body width) and 6.2.
		return Mth.clamp(chord * 0.82, Math.max(4.9, 3.25 + getBbWidth() * 0.85), 6.2);
	}

	private boolean cleanIsAtFormationSlot(
			LivingEntity target,
			List<VelociraptorEntity> packMembers,
			VelociraptorEntity self
	) {
		Vec3 slot = cleanFormationPoint(target, packMembers, self);
		double horizontalDistance = Math.sqrt(horizontalDistanceSqr(self.position(), slot));

		Vec3 selfOffset = Vec3.ZERO;
		Vec3 slotOffset = Vec3.ZERO;
		if (level() instanceof ServerLevel level) {
			Vec3 targetCentre = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
			selfOffset = horizontalOffset(self.position(), targetCentre);
			slotOffset = horizontalOffset(slot, targetCentre);
		}
		if (self == this) {
			this.resetCircleRadialError = horizontalDistance;
			// When either offset is degenerate, the angular error is reported as the maximum, pi.
			this.resetCircleAngularError = selfOffset.lengthSqr() < 0.01 || slotOffset.lengthSqr() < 0.01
					? Math.PI
					: Math.abs(normaliseAngle(Math.atan2(slotOffset.z, slotOffset.x) - Math.atan2(selfOffset.z, selfOffset.x)));
		}

		if (isLargeLatchTarget(target)) {
			double radialDistance = Math.sqrt(selfOffset.lengthSqr());
			double expectedRadius = cleanFormationRadius(target, packMembers.size());
			double minimumRadius = hardExclusionRadius(target) + 2.1;
			// Large prey get a loose ring: only the distance from the ring centre is checked, with a
			// wide tolerance around the formation radius.
			double radiusTolerance = target instanceof BrachiosaurusEntity ? 5.2 : 4.3;
			if (radialDistance < minimumRadius || Math.abs(radialDistance - expectedRadius) > radiusTolerance) {
				return false;
			}

			// Stay out of the cone in front of the target's body.
			Vec3 bodyForward = horizontalBodyForward(target);
			if (selfOffset.lengthSqr() < 0.01
					|| bodyForward.dot(selfOffset.normalize()) > (target instanceof BrachiosaurusEntity ? 0.28 : 0.40)) {
				return false;
			}
		} else if (horizontalDistance > 2.15) {
			return false;
		}

		// Personal-space guard against the other pack members.
		double comfortableSpacing = isLargeLatchTarget(target) ? 0.72 : 0.72;
		double minimumSpacing = cleanMinimumFormationSpacing(target, packMembers) * comfortableSpacing;
		for (VelociraptorEntity other : packMembers) {
			// This check uses full 3D distance, unlike the horizontal checks above.
			if (other != self && self.distanceToSqr(other) < minimumSpacing * minimumSpacing) {
				return false;
			}
		}
		return true;
	}

	private boolean cleanIsSafeLargePressurePosition(
			LivingEntity target,
			List<VelociraptorEntity> packMembers,
			VelociraptorEntity actor
	) {
		if (!isLargeLatchTarget(target) || !actor.isAlive() || actor.isBaby()) {
			return false;
		}
		Vec3 preyCentre = target.position();
		if (level() instanceof ServerLevel level) {
			preyCentre = VelociraptorPackCoordinator.circleCentre(level, this.packId, target, level.getGameTime());
		}
		Vec3 preyOffset = horizontalOffset(actor.position(), preyCentre);
		double radius = Math.sqrt(preyOffset.lengthSqr());
		double minimumRadius = hardExclusionRadius(target) + 1.55;
		double maximumRadius = cleanFormationRadius(target, packMembers.size()) + 6.0;
		if (radius < minimumRadius || radius > maximumRadius || preyOffset.lengthSqr() < 0.01) {
			return false;
		}
		// A dot product above 0.52 puts the actor within about 59 degrees of the target's forward
		// direction.
		if (horizontalBodyForward(target).dot(preyOffset.normalize()) > 0.52) {
			return false;
		}
		for (VelociraptorEntity other : packMembers) {
			if (other != actor
					&& other.isAlive()
					&& horizontalDistanceSqr(actor.position(), other.position()) < 5.522500000000001) {
				// Too close to another living pack member.
				return false;
			}
		}
		return actor.hasLineOfSight(target);
	}

	private int cleanSafeLargePressureMemberCount(LivingEntity target, List<VelociraptorEntity> packMembers) {
		int count = 0;
		for (VelociraptorEntity member : packMembers) {
			if (cleanIsSafeLargePressurePosition(target, packMembers, member)) {
				count++;
			}
		}
		return count;
	}

	private Vec3 cleanLargeLatchLaunchPoint(LivingEntity target, int slot) {
		// The anchor is taken at the target's current position and yaw, so the launch point moves
		// and turns with the target.
		Vec3 anchor = getLargePhysicalLatchAnchorAt(target, slot, target.position(), target.getYRot());
		Vec3 outward = horizontalOffset(anchor, target.position());
		if (outward.lengthSqr() < 0.01) {
			outward = horizontalBodyForward(target).scale(-1.0);
		}
		Vec3 direction = outward.normalize();
		// Launch from well outside the latch anchor, along the outward direction from the target.
		double launchDistance = Math.max(target instanceof BrachiosaurusEntity ? 15.0 : 11.4, hardExclusionRadius(target) + 2.4);
		return groundPointPrecise(target.position().add(direction.scale(launchDistance)), target.getY());
	}

}
