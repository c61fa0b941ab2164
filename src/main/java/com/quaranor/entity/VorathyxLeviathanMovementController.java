/*
 * Plans one entity's per-tick velocity, body yaw and target depth through a repeating cycle of
 * surface cruise, broadside pass, dive, underwater reposition, breach and recovery. A separate
 * circling ritual overrides that cycle while it runs. Each tick call takes a TickInput snapshot
 * and may switch phase. When no course is active it lays out a cubic Hermite course for the phase,
 * then steers along it by arc length. It returns an immutable MotionPlan with the events raised
 * that tick. Phase, timers, course geometry and the shared yaw rate persist between calls, so one
 * instance serves one entity and must be ticked in order; save and load carry that state through
 * an NBT compound tag.
 */
package com.quaranor.entity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Movement planner for the Vorathyx Leviathan's surface cruise, dive,
 * underwater reposition and breach cycle, plus its tornado ritual.
 */
public final class VorathyxLeviathanMovementController {
	/**
	 * Squared-length threshold below which safeNormalize and horizontalYaw treat a vector as zero;
	 * also the slack allowed when ending the post-load ritual speed cap.
	 */
	private static final double EPSILON = 1.0E-6D;
	/**
	 * Extra ticks past a phase's duration during which a committed attack still holds the phase;
	 * after that the attack counts as released.
	 */
	private static final int ATTACK_TRANSITION_GRACE_TICKS = 140;
	/**
	 * Extra ticks past the duration after which the depth, anchor and course-end checks are given
	 * up and the next phase is forced.
	 */
	private static final int POSITION_TRANSITION_GRACE_TICKS = 60;
	/**
	 * holdStation starts correcting at SIMULATION_SAFE_DISTANCE minus 35 (113 blocks) and reaches
	 * this full per-tick turn at 148.
	 */
	private static final double STATION_TURN_DEGREES = 3.4D;
	private static final double STATION_ACCELERATION = 0.09D;
	/**
	 * Radius around the target used both to pull course end points back in and to scale the
	 * station-keeping turn.
	 */
	private static final double SIMULATION_SAFE_DISTANCE = 148.0D;
	/**
	 * Distance ahead of the body at which the aim point is placed when there is no target.
	 */
	private static final double TARGETLESS_STANDOFF = 110.0D;
	private static final double SURFACE_ORBIT_RADIUS = 105.0D;
	private static final double BROADSIDE_PASS_DISTANCE = 68.0D;
	private static final double UNDERWATER_REPOSITION_RADIUS = 120.0D;
	private static final double BREACH_RUNOUT_DISTANCE = 80.0D;
	private static final double BREACH_RUNOUT_MAX = 130.0D;
	/**
	 * Fractions of breach progress at which the apex and splashdown events fire; breachTargetY
	 * also peaks at the apex fraction.
	 */
	private static final double BREACH_APEX_PROGRESS = 0.46D;
	private static final double BREACH_SPLASHDOWN_PROGRESS = 0.82D;
	/**
	 * Number of chord segments used to approximate the course's arc length, so the table holds 33
	 * cumulative distances.
	 */
	private static final int COURSE_ARC_INTERVALS = 32;
	private static final double COURSE_MIN_HANDLE = 12.0D;
	private static final double COURSE_PLANNED_HANDLE = 36.0D;
	/**
	 * The look-ahead along the course grows with speed as 22 + 18 × speed and is clamped into this
	 * range.
	 */
	private static final double COURSE_LOOK_AHEAD_MIN = 24.0D;
	private static final double COURSE_LOOK_AHEAD_MAX = 40.0D;
	/**
	 * courseCanYield needs the body within this horizontal distance of the course end, plus 92% of
	 * the arc covered, before a timed phase change.
	 */
	private static final double COURSE_READY_DISTANCE = 26.0D;
	/**
	 * A target closer than this is replaced, for course planning only, by a point this far to one
	 * side.
	 */
	private static final double MIN_TARGET_STANDOFF = 48.0D;
	/**
	 * Radius of the circle held while the ritual runs; the two tick constants below split the
	 * ritual into buildup [0,48), active [48,114) and recovery from 114.
	 */
	private static final double TORNADO_RITUAL_RADIUS = 52.0D;
	private static final int TORNADO_RITUAL_BUILDUP_END_TICK = 48;
	private static final int TORNADO_RITUAL_RECOVERY_START_TICK = 114;
	private static final int TORNADO_RITUAL_DEFAULT_DURATION = 128;
	private static final double TORNADO_RITUAL_ACTIVE_SPEED = 2.65D;
	private static final double TORNADO_RITUAL_EXIT_SPEED = 0.56D;
	private static final double TORNADO_RITUAL_ACCELERATION = 0.045D;
	private static final float TORNADO_RITUAL_MAX_TURN_RATE = 2.45F;
	private static final float TORNADO_RITUAL_TURN_ACCELERATION = 0.075F;
	private static final double TORNADO_RITUAL_RADIAL_GAIN = 0.06D;
	private static final double TORNADO_RITUAL_MAX_RADIAL_CORRECTION = 0.22D;
	/**
	 * Per-encounter-stage multipliers, indexed 0 to 4; TickInput clamps its stage into that range,
	 * so the lookups in tick stay in bounds.
	 */
	private static final double[] PREFERRED_SPEED_SCALE_BY_STAGE = new double[] {
		1.0D, 1.035D, 1.07D, 1.105D, 1.14D
	};
	private static final double[] MAXIMUM_SPEED_SCALE_BY_STAGE = new double[] {
		1.0D, 1.025D, 1.05D, 1.075D, 1.1D
	};
	/**
	 * Shrinks the random extra ticks above a phase's minimum as the stage rises, so later stages
	 * get shorter, less varied phases.
	 */
	private static final double[] DURATION_VARIANCE_SCALE_BY_STAGE = new double[] {
		1.0D, 0.92D, 0.84D, 0.76D, 0.68D
	};

	private double orbitRadius() {
		return SURFACE_ORBIT_RADIUS;
	}

	/**
	 * Phase ids are the saved form. Each spec gives, in order: the duration range in ticks,
	 * preferred and maximum horizontal speed, horizontal acceleration, maximum turn rate and turn
	 * acceleration in degrees per tick, the root offset from the water surface, the vertical speed
	 * cap and vertical acceleration, and whether normal attacks are open.
	 */
	public enum Phase {
		SURFACE_CRUISE(0, new PhaseSpec(220, 300, 0.82D, 0.94D, 0.012D, 0.22F, 0.010F, -2.0D, 0.32D, 0.024D, true)),
		BROADSIDE_PASS(1, new PhaseSpec(180, 240, 0.88D, 1.00D, 0.014D, 0.24F, 0.010F, -3.0D, 0.36D, 0.026D, true)),
		/**
		 * SUBMERGE and BREACH have equal minimum and maximum ticks, so selectPhaseDuration always
		 * returns 76 and 112 for them.
		 */
		SUBMERGE(2, new PhaseSpec(76, 76, 0.48D, 0.60D, 0.012D, 0.055F, 0.008F, -34.0D, 1.20D, 0.075D, false)),
		UNDERWATER_REPOSITION(3, new PhaseSpec(140, 200, 0.88D, 1.02D, 0.016D, 0.23F, 0.012F, -40.0D, 0.68D, 0.045D, false)),
		BREACH(4, new PhaseSpec(112, 112, 0.62D, 0.78D, 0.018D, 0.055F, 0.006F, 2.0D, 1.65D, 0.110D, false)),
		RECOVERY(5, new PhaseSpec(40, 60, 0.45D, 0.56D, 0.012D, 0.10F, 0.009F, -2.0D, 0.70D, 0.050D, false));

		/**
		 * Cached once because values() returns a fresh array on each call.
		 */
		private static final Phase[] VALUES = values();

		private final int id;
		private final PhaseSpec spec;

		Phase(int id, PhaseSpec spec) {
			this.id = id;
			this.spec = spec;
		}

		public int id() {
			return this.id;
		}

		public PhaseSpec spec() {
			return this.spec;
		}

		/**
		 * Linear search by saved id; an id that matches no phase falls back to SURFACE_CRUISE.
		 */
		public static Phase fromId(int id) {
			for (Phase phase : VALUES) {
				if (phase.id == id) {
					return phase;
				}
			}
			return SURFACE_CRUISE;
		}
	}

	/**
	 * enterPhase raises one start event per phase entered; BREACH_APEX and SPLASHDOWN are raised
	 * once each by emitTimedEvents as breach progress passes their fractions.
	 */
	public enum MovementEvent {
		SURFACE_RUN_STARTED,
		BROADSIDE_PASS_STARTED,
		DIVE_STARTED,
		FULLY_SUBMERGED,
		BREACH_STARTED,
		BREACH_APEX,
		SPLASHDOWN,
		RECOVERY_STARTED
	}

	/**
	 * Stage of the tornado ritual, derived from the ritual tick.
	 */
	public enum SignaturePhase {
		NONE,
		BUILDUP,
		ACTIVE,
		RECOVERY
	}

	/**
	 * Which attacks the plan allows this tick; attackWindow computes it and returns NONE whenever
	 * an attack is already committed.
	 */
	public enum AttackWindow {
		NONE,
		SURFACE_CRUISE,
		BROADSIDE,
		BREACH_APEX
	}

	/**
	 * phaseTick counts ticks since entry and advances only on non-ritual ticks; phaseDuration is
	 * the rolled length that transitions and progress are measured against.
	 */
	private Phase phase = Phase.SURFACE_CRUISE;
	private int phaseTick;
	private int phaseDuration = Phase.SURFACE_CRUISE.spec().minimumTicks();
	/**
	 * Either 1 or -1; picks which way courses sweep around the target and which way the ritual
	 * circles.
	 */
	private int travelSide = 1;
	private boolean travelSideFlipPending;
	/**
	 * Yaw change applied on the last tick, in degrees. The phase and ritual turning paths share
	 * it, so a turn keeps its momentum when switching between them.
	 */
	private float yawRate;
	private boolean initialized;
	/**
	 * Latches so each breach timed event fires once per breach; every phase entry resets them.
	 */
	private boolean breachApexEmitted;
	private boolean splashdownEmitted;
	/**
	 * entryPosition supplies the starting height that the dive, breach and recovery depth profiles
	 * blend from; entryTarget is the point the current course is laid around.
	 */
	private Vec3 entryPosition = Vec3.ZERO;
	private Vec3 entryTarget = Vec3.ZERO;
	/**
	 * End point and end heading of the current course, copied from courseEnd and courseEndTangent;
	 * waypoint steering and the reposition arrival check read them.
	 */
	private Vec3 phaseAnchor = Vec3.ZERO;
	private Vec3 committedHeading = new Vec3(0.0D, 0.0D, 1.0D);

	/**
	 * Cubic Hermite course in the horizontal plane: start and end points, unit tangents, and
	 * handle lengths that scale those tangents.
	 */
	private Vec3 courseStart = Vec3.ZERO;
	private Vec3 courseEnd = Vec3.ZERO;
	private Vec3 courseStartTangent = new Vec3(0.0D, 0.0D, 1.0D);
	private Vec3 courseEndTangent = new Vec3(0.0D, 0.0D, 1.0D);
	private double courseStartHandle = COURSE_MIN_HANDLE;
	private double courseEndHandle = COURSE_MIN_HANDLE;
	/**
	 * Distance travelled along the course, which only grows; the course is relaid once it reaches
	 * courseArcLength.
	 */
	private double courseDistance;
	private double courseArcLength = 1.0D;
	/**
	 * Cumulative chord length at each of the 33 evenly spaced parameters, rebuilt whenever the
	 * course changes; maps a distance to a parameter.
	 */
	private final double[] courseArcTable = new double[COURSE_ARC_INTERVALS + 1];
	private boolean courseInitialized;

	/**
	 * The ritual runs until endTornadoRitual, reset or load clears it; its tick keeps counting
	 * past the duration.
	 */
	private boolean tornadoRitualActive;
	private Vec3 tornadoRitualCenter = Vec3.ZERO;
	private Vec3 tornadoRitualExitHeading = new Vec3(0.0D, 0.0D, 1.0D);
	/**
	 * Horizontal speed at ritual start, clamped to 0.38..2.65; the buildup accelerates from it.
	 */
	private double tornadoRitualEntrySpeed;
	private int tornadoRitualTick;
	private int tornadoRitualDuration = TORNADO_RITUAL_DEFAULT_DURATION;
	private boolean tornadoRitualExitHeadingCaptured;
	/**
	 * Set only by load, when the saved instance was mid-ritual or still recovering. While set,
	 * tick caps speed at the ritual speed and uses the ritual acceleration until speed drops under
	 * the phase maximum.
	 */
	private boolean interruptedRitualRecovery;

	public Phase phase() {
		return this.phase;
	}

	public PhaseSpec phaseSpec() {
		return this.phase.spec();
	}

	public int phaseTick() {
		return this.phaseTick;
	}

	public int phaseDuration() {
		return this.phaseDuration;
	}

	public int travelSide() {
		return this.travelSide;
	}

	public boolean isTornadoRitualActive() {
		return this.tornadoRitualActive;
	}

	public Vec3 tornadoRitualCenter() {
		return this.tornadoRitualCenter;
	}

	/**
	 * Stage by ritual tick: 0 to 47 is BUILDUP, 48 to 113 is ACTIVE, and 114 onward is RECOVERY,
	 * including ticks past the duration.
	 */
	public SignaturePhase signaturePhase() {
		if (!this.tornadoRitualActive) {
			return SignaturePhase.NONE;
		}
		if (this.tornadoRitualTick < TORNADO_RITUAL_BUILDUP_END_TICK) {
			return SignaturePhase.BUILDUP;
		}
		return this.tornadoRitualTick < TORNADO_RITUAL_RECOVERY_START_TICK
				? SignaturePhase.ACTIVE
				: SignaturePhase.RECOVERY;
	}

	/**
	 * Starts the ritual around a center whose height is replaced by centerY. The exit heading
	 * starts as the current horizontal velocity, or the body yaw when nearly still, and is
	 * captured again when recovery begins. Duration is raised to at least 115 so the recovery
	 * stage gets ticks. Clearing courseInitialized forces a fresh course from wherever the body is
	 * when the ritual ends.
	 */
	public void beginTornadoRitual(
			Vec3 ritualCenter,
			Vec3 velocity,
			float bodyYaw,
			double centerY,
			int duration
	) {
		Objects.requireNonNull(ritualCenter, "ritualCenter");
		Objects.requireNonNull(velocity, "velocity");

		Vec3 horizontalVelocity = horizontal(velocity);
		Vec3 fallbackHeading = forward(bodyYaw);
		Vec3 exitHeading = safeNormalize(horizontalVelocity, fallbackHeading);
		this.tornadoRitualCenter = new Vec3(ritualCenter.x, centerY, ritualCenter.z);
		this.tornadoRitualExitHeading = exitHeading;
		// Example: a horizontal speed of 0.2 starts the buildup from 0.38; a speed of 3.0 starts
		// it from 2.65.
		this.tornadoRitualEntrySpeed = Mth.clamp(horizontalVelocity.length(), 0.38D, TORNADO_RITUAL_ACTIVE_SPEED);
		this.tornadoRitualTick = 0;
		this.tornadoRitualDuration = Math.max(TORNADO_RITUAL_RECOVERY_START_TICK + 1, duration);
		this.tornadoRitualExitHeadingCaptured = false;
		this.interruptedRitualRecovery = false;
		this.tornadoRitualActive = true;
		this.courseInitialized = false;
	}

	/**
	 * Does nothing if no ritual runs. yawRate is clamped to the current phase's turn limit because
	 * the ritual allows up to 2.45 degrees per tick, far above every phase's limit.
	 */
	public void endTornadoRitual() {
		if (this.tornadoRitualActive) {
			this.tornadoRitualActive = false;
			this.tornadoRitualTick = 0;
			this.tornadoRitualExitHeadingCaptured = false;
			this.interruptedRitualRecovery = false;
			this.courseInitialized = false;
			this.yawRate = Mth.clamp(this.yawRate, -this.phase.spec().maximumTurnRate(), this.phase.spec().maximumTurnRate());
		}
	}

	/**
	 * Deferred: enterPhase applies and clears it at the next phase entry.
	 */
	public void requestTravelSideFlip() {
		this.travelSideFlipPending = true;
	}

	/**
	 * Runs one planning step. The first call enters SURFACE_CRUISE. Later calls check transitions
	 * first, unless the ritual runs; then the ritual plan is returned and the phase clock stands
	 * still. Otherwise it relays a finished or missing course, scales speeds by stage, bounds yaw,
	 * sets vertical speed and advances along the course. phaseTick is incremented after the plan
	 * is built, so the plan reports the tick it was planned for.
	 */
	public MotionPlan tick(TickInput input, RandomSource random) {
		Objects.requireNonNull(input, "input");
		Objects.requireNonNull(random, "random");

		EnumSet<MovementEvent> events = EnumSet.noneOf(MovementEvent.class);
		if (!this.initialized) {
			enterPhase(Phase.SURFACE_CRUISE, input, random, events, false);
			this.initialized = true;
		} else if (!this.tornadoRitualActive) {
			evaluateTransition(input, random, events);
		}

		if (this.tornadoRitualActive) {
			return tickTornadoRitual(input, events);
		}

		// A fully travelled course is relaid from the current position in the same phase, so long
		// phases chain several courses.
		if (this.courseInitialized && this.courseDistance >= this.courseArcLength) {
			this.courseInitialized = false;
		}
		if (!this.courseInitialized) {
			// entryPosition and entryTarget are refreshed too, so depth blending and course
			// planning start from this point.
			Vec3 transitionHeading = safeNormalize(horizontal(input.velocity()), forward(input.bodyYaw()));
			this.entryPosition = input.position();
			this.entryTarget = presentationTarget(input, transitionHeading);
			configureCourse(this.phase, input, transitionHeading);
		}

		double progress = normalizedProgress();
		emitTimedEvents(progress, events);
		PhaseSpec spec = this.phase.spec();
		double targetRootY = targetRootY(input, progress);
		int stage = input.encounterStage();
		// Example at stage 2 in SURFACE_CRUISE: 0.82 × 1.07 ≈ 0.877 preferred against 0.94 × 1.05
		// ≈ 0.987 maximum, so the desired speed is 0.877.
		double directedSpeed = spec.preferredSpeed() * PREFERRED_SPEED_SCALE_BY_STAGE[stage];
		double directedMaximum = spec.maximumSpeed() * MAXIMUM_SPEED_SCALE_BY_STAGE[stage];
		double desiredSpeed = Math.min(directedSpeed, directedMaximum);
		Vec3 desiredHorizontal = desiredHorizontalVelocity(input, progress, desiredSpeed);
		// A committed attack cuts the desired horizontal velocity to 62%.
		if (input.attackCommitted()) {
			desiredHorizontal = desiredHorizontal.scale(0.62D);
		}

		Vec3 currentHorizontal = horizontal(input.velocity());
		double desiredSpeedCapped = Math.min(desiredHorizontal.length(), directedMaximum);
		double currentSpeed = currentHorizontal.length();
		// Right after loading a ritual save, the current speed may exceed the phase limit. It is
		// capped at the ritual speed instead and eased down by the ritual acceleration rather than
		// snapped.
		currentSpeed = this.interruptedRitualRecovery
				? Math.min(currentSpeed, TORNADO_RITUAL_ACTIVE_SPEED)
				: Math.min(currentSpeed, directedMaximum);
		double acceleration = this.interruptedRitualRecovery
				? TORNADO_RITUAL_ACCELERATION
				: spec.horizontalAcceleration();
		// Speed and heading are set apart: the desired direction becomes a yaw limited by
		// boundedYaw, and the final velocity is forward(yaw) times the eased speed, so the body
		// moves only where it faces.
		float desiredYaw = horizontalYaw(desiredHorizontal, input.bodyYaw());
		float boundedYaw = boundedYaw(input.bodyYaw(), desiredYaw, spec);
		double speed = approach(currentSpeed, desiredSpeedCapped, acceleration);
		// Ends the post-load easing once speed is within the phase maximum.
		if (this.interruptedRitualRecovery && speed <= directedMaximum + EPSILON) {
			speed = Math.min(speed, directedMaximum);
			this.interruptedRitualRecovery = false;
		}
		Station station = holdStation(boundedYaw, speed, input);
		float stationYaw = station.yaw();
		speed = station.speed();
		Vec3 horizontal = forward(stationYaw).scale(speed);
		// Proportional depth control: height error times a phase gain, capped by the phase's
		// vertical speed and reached through its vertical acceleration. Example in BREACH with the
		// root 4 below its target: 4 × 0.26 = 1.04, under the 1.65 cap.
		double desiredVerticalSpeed = (targetRootY - input.position().y) * verticalResponse(this.phase);
		desiredVerticalSpeed = Mth.clamp(
				desiredVerticalSpeed,
				-spec.maximumVerticalSpeed(),
				spec.maximumVerticalSpeed()
		);
		double verticalSpeed = approach(
				input.velocity().y,
				desiredVerticalSpeed,
				spec.verticalAcceleration()
		);

		Vec3 velocity = new Vec3(horizontal.x, verticalSpeed, horizontal.z);
		// Uses the final horizontal velocity, so course progress follows the planned motion rather
		// than the ideal direction.
		advanceCourse(horizontal);
		AttackWindow attackWindow = attackWindow(progress, input.attackCommitted());
		MotionPlan plan = new MotionPlan(
				this.phase,
				this.phaseTick,
				this.phaseDuration,
				progress,
				velocity,
				stationYaw,
				this.yawRate,
				targetRootY,
				attackWindow,
				events
		);
		this.phaseTick++;
		return plan;
	}

	/**
	 * Circles the center at TORNADO_RITUAL_RADIUS in the travelSide direction, ramping speed from
	 * the entry speed to 2.65 over the buildup. In recovery it blends the heading toward the exit
	 * heading and the speed down to 0.56. Depth is held at the surface-cruise waterline, attacks
	 * are closed, and only the ritual tick advances.
	 */
	private MotionPlan tickTornadoRitual(TickInput input, EnumSet<MovementEvent> events) {
		double distance = horizontal(input.position()).distanceTo(horizontal(this.tornadoRitualCenter));
		// present is the outward unit vector from the center; exactly at the center it falls back
		// to a side vector from the body yaw.
		Vec3 present = safeNormalize(
				horizontal(input.position()).subtract(horizontal(this.tornadoRitualCenter)),
				rotateY(forward(input.bodyYaw()), -90.0D * this.travelSide));
		Vec3 tangent = perpendicular(present, this.travelSide);
		double entryProgress = smootherStep(this.tornadoRitualTick / (double) TORNADO_RITUAL_BUILDUP_END_TICK);
		double targetSpeed = Mth.lerp(
				entryProgress,
				this.tornadoRitualEntrySpeed,
				TORNADO_RITUAL_ACTIVE_SPEED);
		// Example: 40 blocks out gives (52 − 40) × 0.06 = 0.72, clamped to 0.22 outward; 60 out
		// gives −0.22, steering inward.
		double radialCorrection = Mth.clamp(
				(TORNADO_RITUAL_RADIUS - distance) * TORNADO_RITUAL_RADIAL_GAIN,
				-TORNADO_RITUAL_MAX_RADIAL_CORRECTION,
				TORNADO_RITUAL_MAX_RADIAL_CORRECTION);
		Vec3 desiredDirection = safeNormalize(
				tangent.add(present.scale(radialCorrection)),
				tangent);

		if (this.tornadoRitualTick >= TORNADO_RITUAL_RECOVERY_START_TICK) {
			// The heading at the first recovery tick becomes the exit heading, replacing the one
			// taken at ritual start.
			if (!this.tornadoRitualExitHeadingCaptured) {
				this.tornadoRitualExitHeading = desiredDirection;
				this.tornadoRitualExitHeadingCaptured = true;
			}
			// Example with duration 128: recovery spans 14 ticks, so tick 121 gives 7/14 = 0.5,
			// smootherStep keeps 0.5, and the target speed is halfway from 2.65 to 0.56, about
			// 1.61.
			double recoveryProgress = smootherStep(
					(this.tornadoRitualTick - TORNADO_RITUAL_RECOVERY_START_TICK)
							/ (double) Math.max(1, this.tornadoRitualDuration - TORNADO_RITUAL_RECOVERY_START_TICK));
			targetSpeed = Mth.lerp(
					recoveryProgress,
					TORNADO_RITUAL_ACTIVE_SPEED,
					TORNADO_RITUAL_EXIT_SPEED);
			desiredDirection = safeNormalize(
					desiredDirection.scale(1.0D - recoveryProgress)
							.add(this.tornadoRitualExitHeading.scale(recoveryProgress)),
					this.tornadoRitualExitHeading);
		}

		double horizontalSpeed = approach(
				horizontal(input.velocity()).length(),
				targetSpeed,
				TORNADO_RITUAL_ACCELERATION);
		float desiredYaw = horizontalYaw(desiredDirection, input.bodyYaw());
		float yaw = boundedSignatureYaw(input.bodyYaw(), desiredYaw);
		Vec3 horizontalVelocity = forward(yaw).scale(horizontalSpeed);
		double targetRootY = input.waterSurfaceY() + Phase.SURFACE_CRUISE.spec().waterlineOffset();
		// Fixed vertical gain of 0.14 with a 0.42 cap, independent of the phase spec.
		double verticalSpeed = approach(
				input.velocity().y,
				Mth.clamp((targetRootY - input.position().y) * 0.14D, -0.42D, 0.42D),
				0.032D);

		MotionPlan plan = new MotionPlan(
				this.phase,
				this.phaseTick,
				this.phaseDuration,
				normalizedProgress(),
				new Vec3(horizontalVelocity.x, verticalSpeed, horizontalVelocity.z),
				yaw,
				this.yawRate,
				targetRootY,
				AttackWindow.NONE,
				events);
		this.tornadoRitualTick++;
		return plan;
	}

	/**
	 * Works like boundedYaw but with four times the error gain (0.22 against 0.055) and the ritual
	 * turn limits, so the ritual turns much faster.
	 */
	private float boundedSignatureYaw(float current, float desired) {
		float yawError = Mth.wrapDegrees(desired - current);
		float targetRate = Mth.clamp(
				yawError * 0.22F,
				-TORNADO_RITUAL_MAX_TURN_RATE,
				TORNADO_RITUAL_MAX_TURN_RATE);
		this.yawRate = Mth.approach(this.yawRate, targetRate, TORNADO_RITUAL_TURN_ACCELERATION);
		// Snapping to the remaining error stops the turn from overshooting when the rate is larger
		// than what is left.
		if (Math.abs(yawError) < Math.abs(this.yawRate)) {
			this.yawRate = yawError;
		}
		return current + this.yawRate;
	}

	/**
	 * Forces a phase from outside, dropping any ritual, post-load easing and current course; the
	 * events raised by the entry are discarded.
	 */
	public void reset(Phase newPhase, TickInput input, RandomSource random) {
		Objects.requireNonNull(newPhase, "newPhase");
		Objects.requireNonNull(input, "input");
		Objects.requireNonNull(random, "random");

		this.tornadoRitualActive = false;
		this.interruptedRitualRecovery = false;
		this.courseInitialized = false;
		enterPhase(newPhase, input, random, EnumSet.noneOf(MovementEvent.class), false);
		this.initialized = true;
	}

	/**
	 * At most one transition per call, since each branch that enters a phase then returns or ends
	 * the switch. Explicit dive and breach requests are checked before the timed rules. A
	 * committed attack blocks most timed changes, but only until 140 ticks past the duration.
	 */
	private void evaluateTransition(TickInput input, RandomSource random, EnumSet<MovementEvent> events) {
		// Example: with duration 250, an attack still committed at phaseTick 390 counts as
		// released.
		boolean attackCommitted = input.attackCommitted() && this.phaseTick < this.phaseDuration + ATTACK_TRANSITION_GRACE_TICKS;
		boolean attackReleased = !attackCommitted;
		if (input.requestDive()
				&& (this.phase == Phase.SURFACE_CRUISE || this.phase == Phase.BROADSIDE_PASS || this.phase == Phase.RECOVERY)
				&& attackReleased) {
			enterPhase(Phase.SUBMERGE, input, random, events, false);
			return;
		}
		// A breach request is ignored for the first 40 ticks of the reposition; this rule does not
		// look at attacks.
		if (input.requestBreach() && this.phase == Phase.UNDERWATER_REPOSITION && this.phaseTick >= 40) {
			enterPhase(Phase.BREACH, input, random, events, false);
			return;
		}

		switch (this.phase) {
			case SURFACE_CRUISE -> {
				if (this.phaseTick >= this.phaseDuration && attackReleased && courseCanYield(input)) {
					enterPhase(Phase.BROADSIDE_PASS, input, random, events, false);
				}
			}
			case BROADSIDE_PASS -> {
				if (this.phaseTick >= this.phaseDuration && attackReleased && courseCanYield(input)) {
					enterPhase(Phase.SUBMERGE, input, random, events, false);
				}
			}
			case SUBMERGE -> {
				// The SUBMERGE waterline is 34 below the surface; the dive counts as deep once
				// within 2.5 above it.
				double waterline = input.waterSurfaceY() + Phase.SUBMERGE.spec().waterlineOffset();
				boolean reachedDepth = input.position().y <= waterline + 2.5D;
				if ((this.phaseTick >= this.phaseDuration && reachedDepth)
						|| this.phaseTick >= this.phaseDuration + POSITION_TRANSITION_GRACE_TICKS) {
					enterPhase(Phase.UNDERWATER_REPOSITION, input, random, events, false);
				}
			}
			case UNDERWATER_REPOSITION -> {
				// Arrival means within 24 blocks horizontally of the course end, which
				// configureCourse set as the anchor.
				boolean reachedAnchor = horizontal(input.position()).distanceTo(horizontal(this.phaseAnchor)) <= 24.0D;
				if ((this.phaseTick >= this.phaseDuration && reachedAnchor)
						|| this.phaseTick >= this.phaseDuration + POSITION_TRANSITION_GRACE_TICKS) {
					enterPhase(Phase.BREACH, input, random, events, false);
				}
			}
			case BREACH -> {
				if (this.phaseTick >= this.phaseDuration && attackReleased) {
					enterPhase(Phase.RECOVERY, input, random, events, false);
				}
			}
			case RECOVERY -> {
				double waterline = input.waterSurfaceY() + Phase.RECOVERY.spec().waterlineOffset();
				// Within 2.5 of the recovery waterline, 2 below the surface, in either direction.
				boolean atSurface = Math.abs(input.position().y - waterline) <= 2.5D;
				if (attackReleased
						&& ((this.phaseTick >= this.phaseDuration && atSurface)
						|| this.phaseTick >= this.phaseDuration + POSITION_TRANSITION_GRACE_TICKS)
						&& courseCanYield(input)) {
					enterPhase(Phase.SURFACE_CRUISE, input, random, events, false);
				}
			}
		}
	}

	/**
	 * Enters a phase: rolls its duration, resets timers and breach latches, and applies any side
	 * flip. It then places the planning target, lays out the new course and raises the matching
	 * start event.
	 */
	private void enterPhase(
			Phase next,
			TickInput input,
			RandomSource random,
			EnumSet<MovementEvent> events,
			boolean flipTravelSide
	) {
		// The heading must be read before configureCourse replaces the course; taking the old
		// course tangent makes the new course start along the line being left.
		Vec3 horizontal = this.courseInitialized
				? courseTangent(courseParameterAtDistance(this.courseDistance))
				: safeNormalize(horizontal(input.velocity()), forward(input.bodyYaw()));
		this.phase = next;
		this.phaseTick = 0;
		// phaseDuration is set before configureCourse, which sizes the course from it.
		this.phaseDuration = selectPhaseDuration(next.spec(), input.encounterStage(), random);
		this.entryPosition = input.position();
		this.breachApexEmitted = false;
		this.splashdownEmitted = false;

		// A requested side flip takes effect only at the next phase entry, before the planning
		// target is placed and the new course is laid out.
		if (flipTravelSide || this.travelSideFlipPending) {
			this.travelSide = -this.travelSide;
			this.travelSideFlipPending = false;
		}
		this.entryTarget = presentationTarget(input, horizontal);
		configureCourse(next, input, horizontal);

		switch (next) {
			case SURFACE_CRUISE -> events.add(MovementEvent.SURFACE_RUN_STARTED);
			case BROADSIDE_PASS -> events.add(MovementEvent.BROADSIDE_PASS_STARTED);
			case SUBMERGE -> events.add(MovementEvent.DIVE_STARTED);
			case UNDERWATER_REPOSITION -> events.add(MovementEvent.FULLY_SUBMERGED);
			case BREACH -> events.add(MovementEvent.BREACH_STARTED);
			case RECOVERY -> events.add(MovementEvent.RECOVERY_STARTED);
		}
	}

	private void emitTimedEvents(double progress, EnumSet<MovementEvent> events) {
		if (this.phase != Phase.BREACH) {
			return;
		}
		if (!this.breachApexEmitted && progress >= BREACH_APEX_PROGRESS) {
			this.breachApexEmitted = true;
			events.add(MovementEvent.BREACH_APEX);
		}
		if (!this.splashdownEmitted && progress >= BREACH_SPLASHDOWN_PROGRESS) {
			this.splashdownEmitted = true;
			events.add(MovementEvent.SPLASHDOWN);
		}
	}

	/**
	 * Course steering blends the tangent a little ahead with the direction to a farther course
	 * point, which draws the body back toward the line. The switch below steers from the target
	 * directly when no course is set.
	 */
	private Vec3 desiredHorizontalVelocity(TickInput input, double progress, double speed) {
		if (this.courseInitialized) {
			Vec3 position = horizontal(input.position());
			// Example at speed 0.88: 22 + 15.84 = 37.84, inside 24..40; the near point is 0.45 ×
			// 37.84 ≈ 17 ahead.
			double lookAhead = Mth.clamp(
					22.0D + speed * 18.0D,
					COURSE_LOOK_AHEAD_MIN,
					COURSE_LOOK_AHEAD_MAX);
			double nearDistance = this.courseDistance + lookAhead * 0.45D;
			double farDistance = this.courseDistance + lookAhead;
			double nearParameter = courseParameterAtDistance(nearDistance);
			double farParameter = courseParameterAtDistance(farDistance);
			Vec3 nearTangent = courseTangent(nearParameter);
			Vec3 toFar = coursePoint(farParameter).subtract(position);
			Vec3 farDirection = safeNormalize(toFar, nearTangent);
			// The far direction's weight is its distance over 1.8 look-aheads, held within
			// 0.12..0.42. On a stretch with the full look-ahead left, the ratio is about 0.56, so
			// the weight sits at 0.42 and falls only as the far point reaches the course end.
			double blend = Mth.clamp(toFar.length() / (lookAhead * 1.8D), 0.12D, 0.42D);
			return safeNormalize(nearTangent.scale(1.0D - blend).add(farDirection.scale(blend)), nearTangent)
					.scale(speed);
		}

		Vec3 target = effectiveTarget(input);
		Vec3 position = horizontal(input.position());
		return switch (this.phase) {
			case SURFACE_CRUISE -> {
				Vec3 outward = safeNormalize(position.subtract(horizontal(target)), forward(input.bodyYaw()).scale(-1.0D));
				double radius = position.distanceTo(horizontal(target));
				Vec3 tangent = perpendicular(outward, this.travelSide);
				// Example at radius 85: the correction is (105 − 85) × 0.0028 = 0.056 outward,
				// added to a tangent of full speed.
				double radialCorrection = Mth.clamp((orbitRadius() - radius) * 0.0028D, -0.06D, 0.06D);
				yield tangent.scale(speed).add(outward.scale(radialCorrection));
			}
			case BROADSIDE_PASS -> waypointVelocity(position, this.phaseAnchor, this.committedHeading, speed);
			case SUBMERGE -> this.committedHeading.scale(speed);
			case UNDERWATER_REPOSITION -> waypointVelocity(position, this.phaseAnchor, this.committedHeading, speed);
			case BREACH -> waypointVelocity(position, this.phaseAnchor, this.committedHeading, speed);
			case RECOVERY -> {
				// Recovery runs mostly along the committed heading with an 18% push away from the
				// target.
				Vec3 outward = safeNormalize(position.subtract(horizontal(target)), this.committedHeading);
				yield safeNormalize(this.committedHeading.scale(0.82D).add(outward.scale(0.18D)), this.committedHeading)
						.scale(speed);
			}
		};
	}

	/**
	 * Lays out the course from the current position. For the circling phases it sweeps around the
	 * planning target to a chosen radius; for SUBMERGE and BREACH it runs straight along the
	 * current heading. The end is then pulled within 148 of the target, a degenerate chord falls
	 * back to a straight run, and handle lengths are set. The end becomes the phase anchor and the
	 * committed heading.
	 */
	private void configureCourse(Phase next, TickInput input, Vec3 horizontal) {
		this.courseStart = horizontal(input.position());
		Vec3 target = horizontal(this.entryTarget);
		Vec3 fallbackHeading = forward(input.bodyYaw());
		Vec3 tangent = safeNormalize(horizontal, fallbackHeading);
		this.courseStartTangent = tangent;
		int stage = Mth.clamp(input.encounterStage(), 0, PREFERRED_SPEED_SCALE_BY_STAGE.length - 1);
		// Planned path length is the phase duration times the staged preferred speed, at least 72.
		// Example: SURFACE_CRUISE, 260 ticks, stage 0: 260 × 0.82 = 213.2.
		double travelDistance = Math.max(
				72.0D,
				this.phaseDuration * next.spec().preferredSpeed() * PREFERRED_SPEED_SCALE_BY_STAGE[stage]);
		Vec3 currentOffset = safeNormalize(this.courseStart.subtract(target), fallbackHeading.scale(-1.0D));
		double currentDistance = Math.max(1.0D, this.courseStart.distanceTo(target));

		switch (next) {
			case SURFACE_CRUISE -> {
				// Closes 72% of the gap to the orbit radius. Example from 80 out: 80 + 0.72 × 25 =
				// 98.
				double finalRadius = Mth.lerp(
						0.72D,
						currentDistance,
						orbitRadius());
				// Sweep angle is path length over mean radius, clamped. Example: 213.2 / max(72,
				// 89) ≈ 2.4 radians, clamped to 0.34, about 19.5 degrees in the travelSide
				// direction.
				double sweepRadians = Mth.clamp(travelDistance / Math.max(72.0D, (currentDistance + finalRadius) * 0.5D), 0.08D, 0.34D);
				Vec3 endOffset = rotateY(currentOffset, Math.toDegrees(sweepRadians) * this.travelSide);
				this.courseEnd = target.add(endOffset.scale(finalRadius));
				// The end tangent runs around the target in the travelSide sense, so consecutive
				// courses keep circling the same way.
				this.courseEndTangent = perpendicular(endOffset, this.travelSide);
			}
			case BROADSIDE_PASS -> {
				double finalRadius = BROADSIDE_PASS_DISTANCE;
				double sweepRadians = Mth.clamp(travelDistance / Math.max(72.0D, (currentDistance + finalRadius) * 0.5D), 0.12D, 0.42D);
				Vec3 endOffset = rotateY(currentOffset, Math.toDegrees(sweepRadians) * this.travelSide);
				this.courseEnd = target.add(endOffset.scale(finalRadius));
				this.courseEndTangent = perpendicular(endOffset, this.travelSide);
			}
			case SUBMERGE -> {
				this.courseEndTangent = this.courseStartTangent;
				this.courseEnd = this.courseStart.add(this.courseEndTangent.scale(travelDistance));
			}
			case UNDERWATER_REPOSITION -> {
				double finalRadius = UNDERWATER_REPOSITION_RADIUS;
				double sweepRadians = Mth.clamp(travelDistance / Math.max(72.0D, (currentDistance + finalRadius) * 0.5D), 0.10D, 0.38D);
				Vec3 endOffset = rotateY(currentOffset, Math.toDegrees(sweepRadians) * this.travelSide);
				this.courseEnd = target.add(endOffset.scale(finalRadius));
				this.courseEndTangent = perpendicular(endOffset, this.travelSide);
			}
			case BREACH -> {
				this.courseEndTangent = this.courseStartTangent;
				// The breach run length is the planned distance held within 80..130.
				double breachLength = Mth.clamp(
						travelDistance,
						BREACH_RUNOUT_DISTANCE,
						BREACH_RUNOUT_MAX);
				this.courseEnd = this.courseStart.add(this.courseEndTangent.scale(breachLength));
			}
			case RECOVERY -> {
				double finalRadius = orbitRadius();
				double sweepRadians = Mth.clamp(travelDistance / Math.max(64.0D, (currentDistance + finalRadius) * 0.5D), 0.06D, 0.24D);
				Vec3 endOffset = rotateY(currentOffset, Math.toDegrees(sweepRadians) * this.travelSide);
				this.courseEnd = target.add(endOffset.scale(finalRadius));
				this.courseEndTangent = perpendicular(endOffset, this.travelSide);
			}
		}

		this.courseEnd = clampToArena(this.courseEnd, target);
		Vec3 delta = this.courseEnd.subtract(this.courseStart);
		double chord = delta.length();
		// An end that lands on the start, or a non-finite layout, is replaced by a straight run
		// ahead.
		if (!Double.isFinite(chord) || chord < 1.0D) {
			this.courseEnd = this.courseStart.add(this.courseStartTangent.scale(travelDistance));
			this.courseEndTangent = this.courseStartTangent;
			delta = this.courseEnd.subtract(this.courseStart);
			chord = delta.length();
		}
		Vec3 chordDirection = safeNormalize(delta, this.courseStartTangent);
		// Example: chord 100 and path 213.2 give clamp(213.2, 36, 105) = 105.
		double baseHandle = Mth.clamp(
				travelDistance,
				COURSE_PLANNED_HANDLE,
				Math.max(COURSE_PLANNED_HANDLE, chord * 1.05D));
		// A tangent pointing against the chord gets a shorter handle, down to 38%, so it pulls the
		// curve less far off the chord.
		this.courseStartHandle = baseHandle * tangentHandleScale(this.courseStartTangent.dot(chordDirection));
		this.courseEndHandle = baseHandle * tangentHandleScale(this.courseEndTangent.dot(chordDirection));

		this.phaseAnchor = this.courseEnd;
		this.committedHeading = this.courseEndTangent;
		this.courseDistance = 0.0D;
		this.courseInitialized = true;
		rebuildCourseArcTable();
	}

	/**
	 * Maps a tangent-chord dot product from −1..1 to a factor of 0.38..1; a perpendicular tangent
	 * gives 0.69.
	 */
	private static double tangentHandleScale(double alignment) {
		double normalizedAlignment = Mth.clamp((alignment + 1.0D) * 0.5D, 0.0D, 1.0D);
		return Mth.lerp(normalizedAlignment, 0.38D, 1.0D);
	}

	/**
	 * Cubic Hermite point at a parameter clamped to 0..1, with handle-scaled tangents. The
	 * start-point basis is folded in because start + (end − start) × h01 equals start × (1 − h01)
	 * + end × h01.
	 */
	private Vec3 coursePoint(double parameter) {
		double value = Mth.clamp(parameter, 0.0D, 1.0D);
		double value2 = value * value;
		double value3 = value2 * value;
		double h10 = value3 - 2.0D * value2 + value;
		double h01 = -2.0D * value3 + 3.0D * value2;
		double h11 = value3 - value2;
		Vec3 startHandle = this.courseStartTangent.scale(this.courseStartHandle);
		Vec3 endHandle = this.courseEndTangent.scale(this.courseEndHandle);
		return this.courseStart.add(startHandle.scale(h10))
				.add(this.courseEnd.subtract(this.courseStart).scale(h01))
				.add(endHandle.scale(h11));
	}

	/**
	 * Derivative of coursePoint, normalised; where it vanishes, the start tangent is used in the
	 * first half and the end tangent in the second.
	 */
	private Vec3 courseTangent(double parameter) {
		double value = Mth.clamp(parameter, 0.0D, 1.0D);
		double value2 = value * value;
		double h10Slope = 3.0D * value2 - 4.0D * value + 1.0D;
		double h01Slope = -6.0D * value2 + 6.0D * value;
		double h11Slope = 3.0D * value2 - 2.0D * value;
		return safeNormalize(
				this.courseStartTangent.scale(this.courseStartHandle * h10Slope)
						.add(this.courseEnd.subtract(this.courseStart).scale(h01Slope))
						.add(this.courseEndTangent.scale(this.courseEndHandle * h11Slope)),
				value < 0.5D ? this.courseStartTangent : this.courseEndTangent);
	}

	/**
	 * Sums 32 chords into the cumulative table. Arc length is kept at least 1, and the travelled
	 * distance is clamped into the new length.
	 */
	private void rebuildCourseArcTable() {
		this.courseArcTable[0] = 0.0D;
		Vec3 previous = coursePoint(0.0D);
		for (int i = 1; i <= COURSE_ARC_INTERVALS; i++) {
			Vec3 current = coursePoint(i / (double) COURSE_ARC_INTERVALS);
			this.courseArcTable[i] = this.courseArcTable[i - 1] + previous.distanceTo(current);
			previous = current;
		}
		this.courseArcLength = Math.max(1.0D, this.courseArcTable[COURSE_ARC_INTERVALS]);
		this.courseDistance = Mth.clamp(this.courseDistance, 0.0D, this.courseArcLength);
	}

	/**
	 * Inverts the table by linear scan and interpolates within the matching segment. Example: with
	 * entries 5 and 11 at indices 1 and 2, distance 8 gives fraction 0.5 and parameter 1.5 / 32.
	 * Past the end it returns 1.
	 */
	private double courseParameterAtDistance(double distance) {
		double clamped = Mth.clamp(distance, 0.0D, this.courseArcLength);
		for (int i = 1; i <= COURSE_ARC_INTERVALS; i++) {
			if (clamped <= this.courseArcTable[i]) {
				double startDistance = this.courseArcTable[i - 1];
				double endDistance = this.courseArcTable[i];
				double fraction = endDistance <= startDistance
						? 0.0D
						: (clamped - startDistance) / (endDistance - startDistance);
				return (i - 1 + fraction) / COURSE_ARC_INTERVALS;
			}
		}
		return 1.0D;
	}

	// Turns back toward the target once it drifts near the safe simulation distance.
	private Station holdStation(float desiredYaw, double desiredSpeed, TickInput input) {
		// Measures against targetPosition even when there is no target; speed passes through
		// unchanged and only yaw is bent.
		double xError = input.position().x - input.targetPosition().x;
		double zError = input.position().z - input.targetPosition().z;
		double targetDistance = Math.sqrt(xError * xError + zError * zError);
		if (!Double.isFinite(targetDistance) || targetDistance < 1.0E-4D) {
			return new Station(desiredYaw, desiredSpeed);
		}

		double correction = 0.0D;
		// The correction ramps linearly from 0 at 113 blocks to 1 at 148. Example: at 130.5 it is
		// 0.5, allowing 1.7 degrees of turn this tick.
		if (targetDistance > SIMULATION_SAFE_DISTANCE - 35.0D) {
			correction = Math.min(1.0D, (targetDistance - (SIMULATION_SAFE_DISTANCE - 35.0D))
					/ (SIMULATION_SAFE_DISTANCE - (SIMULATION_SAFE_DISTANCE - 35.0D)));
		}
		if (correction <= 0.0D) {
			return new Station(desiredYaw, desiredSpeed);
		}

		// Yaw facing from the body toward the target, in the same convention as horizontalYaw.
		float correctionYaw = (float) (Mth.atan2(-(-xError), -zError) * Mth.RAD_TO_DEG);
		float maximumTurn = (float) (STATION_TURN_DEGREES * correction);
		float yawCorrection = Mth.clamp(
				Mth.degreesDifference(desiredYaw, correctionYaw),
				-maximumTurn,
				maximumTurn
		);
		return new Station(desiredYaw + yawCorrection, desiredSpeed);
	}

	/**
	 * Moves along the course by the part of the velocity that lies along the current tangent,
	 * never backwards, capped at the arc length.
	 */
	private void advanceCourse(Vec3 horizontalVelocity) {
		if (!this.courseInitialized || this.courseDistance >= this.courseArcLength) {
			return;
		}
		Vec3 tangent = courseTangent(courseParameterAtDistance(this.courseDistance));
		double advance = Math.max(0.0D, horizontal(horizontalVelocity).dot(tangent));
		if (Double.isFinite(advance)) {
			this.courseDistance = Math.min(
					this.courseArcLength,
					this.courseDistance + advance);
		}
	}

	/**
	 * A timed change waits until 92% of the course is covered and the body is within 26 blocks of
	 * its end, unless the grace period has run out; with no course it never waits.
	 */
	private boolean courseCanYield(TickInput input) {
		if (!this.courseInitialized) {
			return true;
		}
		return (this.courseDistance >= this.courseArcLength * 0.92D
				&& horizontal(input.position()).distanceTo(this.courseEnd) <= COURSE_READY_DISTANCE)
				|| this.phaseTick >= this.phaseDuration + POSITION_TRANSITION_GRACE_TICKS;
	}

	/**
	 * Adds a random number of ticks in 0..range, scaled down by stage and rounded. Example:
	 * SURFACE_CRUISE has range 80, and a roll of 50 at stage 4 gives 50 × 0.68 = 34, so 254 ticks.
	 */
	private static int selectPhaseDuration(PhaseSpec spec, int encounterStage, RandomSource random) {
		int range = spec.maximumTicks() - spec.minimumTicks();
		if (range <= 0) {
			return spec.minimumTicks();
		}
		int variance = random.nextInt(range + 1);
		int stage = Mth.clamp(encounterStage, 0, DURATION_VARIANCE_SCALE_BY_STAGE.length - 1);
		variance = (int) Math.round(variance * DURATION_VARIANCE_SCALE_BY_STAGE[stage]);
		return Mth.clamp(spec.minimumTicks() + variance, spec.minimumTicks(), spec.maximumTicks());
	}

	/**
	 * Target height of the root for the current phase, measured from the water surface.
	 */
	private double targetRootY(TickInput input, double progress) {
		double waterSurface = input.waterSurfaceY();
		return switch (this.phase) {
			case SURFACE_CRUISE, BROADSIDE_PASS -> waterSurface + this.phase.spec().waterlineOffset();
			// Eases from the height at entry down to 34 below the surface over the phase.
			case SUBMERGE -> Mth.lerp(smootherStep(progress), this.entryPosition.y, waterSurface + Phase.SUBMERGE.spec().waterlineOffset());
			// Underwater, the target sways by up to 0.65 on a sine of game time.
			case UNDERWATER_REPOSITION -> waterSurface
					+ this.phase.spec().waterlineOffset()
					+ Math.sin((input.gameTime() + 71) * 0.028D) * 0.65D;
			case BREACH -> breachTargetY(waterSurface, progress);
			// Eases from the height at entry to 2 below the surface over the phase.
			case RECOVERY -> Mth.lerp(smootherStep(progress), this.entryPosition.y, waterSurface + Phase.RECOVERY.spec().waterlineOffset());
		};
	}

	/**
	 * Rises from the entry height to 2 above the surface by progress 0.46, then falls to 2 below
	 * the surface by the end. Example: at progress 0.23 the rise is half done, and smootherStep
	 * keeps it at the midpoint.
	 */
	private double breachTargetY(double waterSurface, double progress) {
		if (progress <= BREACH_APEX_PROGRESS) {
			return Mth.lerp(smootherStep(progress / BREACH_APEX_PROGRESS), this.entryPosition.y, waterSurface + Phase.BREACH.spec().waterlineOffset());
		}
		double descent = (progress - BREACH_APEX_PROGRESS) / (1.0D - BREACH_APEX_PROGRESS);
		return Mth.lerp(smootherStep(descent), waterSurface + Phase.BREACH.spec().waterlineOffset(), waterSurface + Phase.RECOVERY.spec().waterlineOffset());
	}

	/**
	 * Surface phases open their normal window; BREACH opens only between 0.34 and 0.62 of
	 * progress, bracketing the 0.46 apex.
	 */
	private AttackWindow attackWindow(double progress, boolean attackCommitted) {
		if (attackCommitted) {
			return AttackWindow.NONE;
		}
		if (this.phase.spec().normalAttackWindow()) {
			return this.phase == Phase.BROADSIDE_PASS ? AttackWindow.BROADSIDE : AttackWindow.SURFACE_CRUISE;
		}
		if (this.phase == Phase.BREACH && progress >= 0.34D && progress <= 0.62D) {
			return AttackWindow.BREACH_APEX;
		}
		return AttackWindow.NONE;
	}

	/**
	 * Turns toward the desired yaw at a rate that approaches error × 0.055, capped by the phase
	 * turn rate and changed by at most its turn acceleration per tick. Example in SURFACE_CRUISE
	 * with 10 degrees to go: the target rate of 0.55 caps at 0.22, and from rest the rate grows
	 * 0.010 per tick.
	 */
	private float boundedYaw(float current, float desired, PhaseSpec spec) {
		float yawError = Mth.wrapDegrees(desired - current);
		float targetRate = Mth.clamp(yawError * 0.055F, -spec.maximumTurnRate(), spec.maximumTurnRate());
		this.yawRate = Mth.approach(this.yawRate, targetRate, spec.turnAcceleration());
		if (Math.abs(yawError) < Math.abs(this.yawRate)) {
			this.yawRate = yawError;
		}
		return current + this.yawRate;
	}

	/**
	 * Elapsed fraction of the phase, held at 1 once the phase overruns; the max guards a zero
	 * duration.
	 */
	private double normalizedProgress() {
		return Mth.clamp((double) this.phaseTick / Math.max(1, this.phaseDuration), 0.0D, 1.0D);
	}

	/**
	 * Gain that turns height error into vertical speed; the breach reacts fastest.
	 */
	private static double verticalResponse(Phase phase) {
		return switch (phase) {
			case SURFACE_CRUISE, BROADSIDE_PASS -> 0.10D;
			case SUBMERGE, RECOVERY -> 0.18D;
			case UNDERWATER_REPOSITION -> 0.12D;
			case BREACH -> 0.26D;
		};
	}

	/**
	 * Without a target, the aim point sits 110 ahead along the body yaw, so it moves with the
	 * body.
	 */
	private static Vec3 effectiveTarget(TickInput input) {
		return input.hasTarget()
				? input.targetPosition()
				: input.position().add(forward(input.bodyYaw()).scale(TARGETLESS_STANDOFF));
	}

	/**
	 * Planning target for courses. A real target closer than 48 is swapped for a point 48 to one
	 * side of the heading, on the side set by travelSide, keeping the real target's height;
	 * otherwise the target is returned as is.
	 */
	private Vec3 presentationTarget(TickInput input, Vec3 horizontalHeading) {
		Vec3 actualTarget = effectiveTarget(input);
		Vec3 position = horizontal(input.position());
		Vec3 target = horizontal(actualTarget);
		if (!input.hasTarget() || position.distanceTo(target) >= MIN_TARGET_STANDOFF) {
			return actualTarget;
		}
		Vec3 fallbackHeading = forward(input.bodyYaw());
		Vec3 safeHeading = safeNormalize(horizontalHeading, fallbackHeading);
		Vec3 presentationTangent = rotateY(safeHeading, -90.0D * this.travelSide);
		Vec3 visualPosition = position.subtract(presentationTangent.scale(MIN_TARGET_STANDOFF));
		return new Vec3(visualPosition.x, actualTarget.y, visualPosition.z);
	}

	/**
	 * Heads straight for the anchor until within 4 blocks (squared length 16), then holds the
	 * fallback heading.
	 */
	private static Vec3 waypointVelocity(Vec3 position, Vec3 anchor, Vec3 fallback, double speed) {
		Vec3 toAnchor = horizontal(anchor.subtract(position));
		Vec3 direction = toAnchor.lengthSqr() > 16.0D ? toAnchor.normalize() : fallback;
		return safeNormalize(direction, fallback).scale(speed);
	}

	/**
	 * 6t^5 − 15t^4 + 10t^3 on an input clamped to 0..1; both slope and curvature are zero at the
	 * ends.
	 */
	private static double smootherStep(double value) {
		double clamped = Mth.clamp(value, 0.0D, 1.0D);
		return clamped * clamped * clamped * (clamped * (clamped * 6.0D - 15.0D) + 10.0D);
	}

	/**
	 * Moves current toward desired by at most maximumDelta without overshooting.
	 */
	private static double approach(double current, double desired, double maximumDelta) {
		if (current < desired) {
			return Math.min(current + maximumDelta, desired);
		}
		return Math.max(current - maximumDelta, desired);
	}

	/**
	 * Always returns a horizontal unit vector: the candidate, else the fallback, else +Z.
	 */
	private static Vec3 safeNormalize(Vec3 candidate, Vec3 fallback) {
		Vec3 horizontal = horizontal(candidate);
		if (horizontal.lengthSqr() > EPSILON) {
			return horizontal.normalize();
		}
		Vec3 fallbackHorizontal = horizontal(fallback);
		return fallbackHorizontal.lengthSqr() > EPSILON
				? fallbackHorizontal.normalize()
				: new Vec3(0.0D, 0.0D, 1.0D);
	}

	private static Vec3 horizontal(Vec3 vector) {
		return new Vec3(vector.x, 0.0D, vector.z);
	}

	/**
	 * Unit heading for a yaw in degrees; yaw 0 faces +Z and yaw 90 faces −X.
	 */
	private static Vec3 forward(float yaw) {
		float radians = yaw * Mth.DEG_TO_RAD;
		return new Vec3(-Mth.sin(radians), 0.0D, Mth.cos(radians));
	}

	/**
	 * Pulls a point outside the 148-block circle around the target onto that circle, keeping its
	 * height. Example: a point 296 out is scaled by 0.5.
	 */
	private static Vec3 clampToArena(Vec3 point, Vec3 target) {
		double xDelta = point.x - target.x;
		double zDelta = point.z - target.z;
		double distance = Math.sqrt(xDelta * xDelta + zDelta * zDelta);
		if (!Double.isFinite(distance) || distance <= SIMULATION_SAFE_DISTANCE) {
			return point;
		}
		double scale = SIMULATION_SAFE_DISTANCE / distance;
		return new Vec3(target.x + xDelta * scale, point.y, target.z + zDelta * scale);
	}

	/**
	 * Quarter turn in the horizontal plane; side 1 matches rotateY by +90 degrees, and side −1
	 * matches rotateY by −90.
	 */
	private static Vec3 perpendicular(Vec3 direction, int side) {
		return side >= 0
				? new Vec3(-direction.z, 0.0D, direction.x)
				: new Vec3(direction.z, 0.0D, -direction.x);
	}

	private static Vec3 rotateY(Vec3 vector, double degrees) {
		double radians = Math.toRadians(degrees);
		double sin = Math.sin(radians);
		double cos = Math.cos(radians);
		return new Vec3(
				vector.x * cos - vector.z * sin,
				0.0D,
				vector.x * sin + vector.z * cos
		);
	}

	/**
	 * Inverse of forward: returns the yaw whose forward vector matches the direction, or the
	 * fallback for a near-zero vector.
	 */
	private static float horizontalYaw(Vec3 horizontalVelocity, float fallback) {
		if (horizontalVelocity.lengthSqr() <= EPSILON) {
			return fallback;
		}
		return (float) Math.toDegrees(Math.atan2(-horizontalVelocity.x, horizontalVelocity.z));
	}

	/**
	 * No ritual fields are written. A running ritual is saved as interrupted recovery with the
	 * course marked invalid, so after a reload tick lays a new course and eases the speed down.
	 * The arc table is not saved because load rebuilds it.
	 */
	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Initialized", this.initialized);
		tag.putInt("Phase", this.phase.id());
		tag.putInt("PhaseTick", this.phaseTick);
		tag.putInt("PhaseDuration", this.phaseDuration);
		tag.putInt("TravelSide", this.travelSide);
		tag.putBoolean("TravelSideFlipPending", this.travelSideFlipPending);
		tag.putFloat("YawRate", this.yawRate);
		putVec(tag, "EntryPosition", this.entryPosition);
		putVec(tag, "EntryTarget", this.entryTarget);
		putVec(tag, "PhaseAnchor", this.phaseAnchor);
		putVec(tag, "CommittedHeading", this.committedHeading);
		tag.putBoolean(
				"CourseInitialized",
				this.courseInitialized
						&& !this.tornadoRitualActive
						&& !this.interruptedRitualRecovery);
		tag.putBoolean("InterruptedRitualRecovery", this.tornadoRitualActive
				|| this.interruptedRitualRecovery);
		putVec(tag, "CourseStart", this.courseStart);
		putVec(tag, "CourseEnd", this.courseEnd);
		putVec(tag, "CourseStartTangent", this.courseStartTangent);
		putVec(tag, "CourseEndTangent", this.courseEndTangent);
		tag.putDouble("CourseStartHandle", this.courseStartHandle);
		tag.putDouble("CourseEndHandle", this.courseEndHandle);
		tag.putDouble("CourseDistance", this.courseDistance);
		tag.putBoolean("BreachApexEmitted", this.breachApexEmitted);
		tag.putBoolean("SplashdownEmitted", this.splashdownEmitted);
		return tag;
	}

	public void load(CompoundTag tag) {
		Objects.requireNonNull(tag, "tag");
		// Each loaded value is bounded: the ritual is never resumed, the duration is clamped to
		// the phase range, phaseTick to the grace limit, the side to ±1 and the yaw rate to the
		// phase turn limit.
		this.interruptedRitualRecovery = tag.getBooleanOr("InterruptedRitualRecovery", false);
		this.tornadoRitualActive = false;
		this.tornadoRitualTick = 0;
		this.tornadoRitualExitHeadingCaptured = false;
		this.tornadoRitualDuration = TORNADO_RITUAL_DEFAULT_DURATION;
		this.initialized = tag.getBooleanOr("Initialized", false);
		this.phase = Phase.fromId(tag.getIntOr("Phase", 0));
		PhaseSpec spec = this.phase.spec();
		this.phaseDuration = Mth.clamp(tag.getIntOr("PhaseDuration", 0), spec.minimumTicks(), spec.maximumTicks());
		this.phaseTick = Mth.clamp(tag.getIntOr("PhaseTick", 0), 0, this.phaseDuration + POSITION_TRANSITION_GRACE_TICKS);
		// A missing or zero side loads as 1.
		this.travelSide = tag.getIntOr("TravelSide", 0) < 0 ? -1 : 1;
		this.travelSideFlipPending = tag.getBooleanOr("TravelSideFlipPending", false);
		this.yawRate = Mth.clamp(tag.getFloatOr("YawRate", 0.0F), -spec.maximumTurnRate(), spec.maximumTurnRate());
		this.entryPosition = getVec(tag, "EntryPosition");
		this.entryTarget = getVec(tag, "EntryTarget");
		this.phaseAnchor = getVec(tag, "PhaseAnchor");
		this.committedHeading = safeNormalize(getVec(tag, "CommittedHeading"), new Vec3(0.0D, 0.0D, 1.0D));
		this.courseInitialized = tag.getBooleanOr("CourseInitialized", false);
		// The course is kept only if its chord is non-zero, finite and under 4096 blocks;
		// otherwise tick lays out a new one.
		if (this.courseInitialized) {
			this.courseStart = getVec(tag, "CourseStart");
			this.courseEnd = getVec(tag, "CourseEnd");
			this.courseStartTangent = safeNormalize(
					getVec(tag, "CourseStartTangent"),
					this.committedHeading);
			this.courseEndTangent = safeNormalize(
					getVec(tag, "CourseEndTangent"),
					this.committedHeading);
			this.courseStartHandle = finitePositiveOr(tag.getDoubleOr("CourseStartHandle", 0.0D), COURSE_MIN_HANDLE);
			this.courseEndHandle = finitePositiveOr(tag.getDoubleOr("CourseEndHandle", 0.0D), COURSE_MIN_HANDLE);
			this.courseDistance = Math.max(0.0D, finiteOrZero(tag.getDoubleOr("CourseDistance", 0.0D)));
			double arcChord = this.courseStart.distanceToSqr(this.courseEnd);
			if (!Double.isFinite(arcChord) || arcChord <= EPSILON || arcChord > 4096.0D * 4096.0D) {
				this.courseInitialized = false;
			} else {
				rebuildCourseArcTable();
			}
		}
		this.breachApexEmitted = tag.getBooleanOr("BreachApexEmitted", false);
		this.splashdownEmitted = tag.getBooleanOr("SplashdownEmitted", false);
	}

	/**
	 * Stores a vector as three doubles under the prefix with X, Y and Z suffixes.
	 */
	private static void putVec(CompoundTag tag, String prefix, Vec3 value) {
		tag.putDouble(prefix + "X", value.x);
		tag.putDouble(prefix + "Y", value.y);
		tag.putDouble(prefix + "Z", value.z);
	}

	/**
	 * Missing or non-finite components read as 0.
	 */
	private static Vec3 getVec(CompoundTag tag, String prefix) {
		double x = finiteOrZero(tag.getDoubleOr(prefix + "X", 0.0D));
		double y = finiteOrZero(tag.getDoubleOr(prefix + "Y", 0.0D));
		double z = finiteOrZero(tag.getDoubleOr(prefix + "Z", 0.0D));
		return new Vec3(x, y, z);
	}

	private static double finiteOrZero(double value) {
		return Double.isFinite(value) ? value : 0.0D;
	}

	/**
	 * Accepts a finite positive handle, clamped to 12..4096; anything else gives the fallback.
	 */
	private static double finitePositiveOr(double value, double fallback) {
		return Double.isFinite(value) && value > 0.0D ? Mth.clamp(value, COURSE_MIN_HANDLE, 4096.0D) : fallback;
	}

	/**
	 * Yaw and speed after station keeping.
	 */
	private record Station(float yaw, double speed) {
	}

	public record PhaseSpec(
			int minimumTicks,
			int maximumTicks,
			double preferredSpeed,
			double maximumSpeed,
			double horizontalAcceleration,
			float maximumTurnRate,
			float turnAcceleration,
			double waterlineOffset,
			double maximumVerticalSpeed,
			double verticalAcceleration,
			boolean normalAttackWindow
	) {
		/**
		 * Rejects a non-positive minimum duration, a maximum below the minimum, a negative
		 * preferred speed, a maximum below the preferred speed, and non-positive accelerations or
		 * turn and vertical limits.
		 */
		public PhaseSpec {
			if (minimumTicks <= 0 || maximumTicks < minimumTicks) {
				throw new IllegalArgumentException("Invalid phase duration");
			}
			if (preferredSpeed < 0.0D || maximumSpeed < preferredSpeed || horizontalAcceleration <= 0.0D) {
				throw new IllegalArgumentException("Invalid horizontal limits");
			}
			if (maximumTurnRate <= 0.0F || turnAcceleration <= 0.0F
					|| maximumVerticalSpeed <= 0.0D || verticalAcceleration <= 0.0D) {
				throw new IllegalArgumentException("Invalid turn/vertical limits");
			}
		}
	}

	public record TickInput(
			Vec3 position,
			Vec3 velocity,
			float bodyYaw,
			Vec3 targetPosition,
			double waterSurfaceY,
			long gameTime,
			boolean hasTarget,
			boolean attackCommitted,
			boolean requestDive,
			boolean requestBreach,
			int encounterStage
	) {
		/**
		 * Rejects missing vectors and a non-finite water height or yaw, and clamps the stage to
		 * 0..4 so the stage-indexed tables stay in bounds.
		 */
		public TickInput {
			Objects.requireNonNull(position, "position");
			Objects.requireNonNull(velocity, "velocity");
			Objects.requireNonNull(targetPosition, "targetPosition");
			if (!Double.isFinite(waterSurfaceY) || !Float.isFinite(bodyYaw)) {
				throw new IllegalArgumentException("Non-finite movement input");
			}
			encounterStage = Mth.clamp(
					encounterStage,
					0,
					PREFERRED_SPEED_SCALE_BY_STAGE.length - 1);
		}
	}

	/**
	 * Returned by tick; events is copied into an unmodifiable set, so later changes to the EnumSet
	 * passed in do not reach the plan.
	 */
	public record MotionPlan(
			Phase phase,
			int phaseTick,
			int phaseDuration,
			double phaseProgress,
			Vec3 velocity,
			float bodyYaw,
			float bodyYawRate,
			double targetRootY,
			AttackWindow attackWindow,
			Set<MovementEvent> events
	) {
		public MotionPlan {
			Objects.requireNonNull(phase, "phase");
			Objects.requireNonNull(velocity, "velocity");
			Objects.requireNonNull(attackWindow, "attackWindow");
			events = events.isEmpty()
					? Set.of()
					: Collections.unmodifiableSet(EnumSet.copyOf(events));
		}

		/**
		 * True on a plan whose phase matches and whose phaseTick is still 0, as in the tick the
		 * phase was entered.
		 */
		public boolean entered(Phase candidate) {
			return this.phase == candidate && this.phaseTick == 0;
		}

		public boolean hasEvent(MovementEvent event) {
			return this.events.contains(event);
		}
	}
}
