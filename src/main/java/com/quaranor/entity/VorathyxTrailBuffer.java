/*
 * Keeps a centerline path behind a moving head: a live head position plus a deque of committed
 * points, newest first, capped at 1024. Each record call advances the head along the straight
 * segment from its last position and commits a point each time another block of travel
 * accumulates. reset, and any jump over 96 blocks, refill a straight line of points behind the
 * head along a yaw. sample walks from the head through the points by summed chord length, then
 * fits a cubic Hermite curve over the segment that holds the requested distance. It returns the
 * position, a tangent pointing toward the head, yaw and pitch.
 */
package com.quaranor.entity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Centerline trail behind the Vorathyx head. The live head is continuous; behind it, nodes are
 * committed every {@link #NODE_SPACING} blocks (at most {@link #NODE_CAPACITY}), and the path is
 * sampled by arc length from the head with a Hermite spline.
 */
public final class VorathyxTrailBuffer {
    public static final int NODE_CAPACITY = 1024;
    public static final double NODE_SPACING = 1.0d;
    /**
     * 1024 points one block apart span 1023 blocks from the first to the last.
     */
    public static final double NOMINAL_RETAINED_DISTANCE = (NODE_CAPACITY - 1) * NODE_SPACING;

    private static final double TELEPORT_RESET_DISTANCE = 96.0d;
    /**
     * Compared against squared lengths, so 96 blocks becomes 9216.
     */
    private static final double TELEPORT_RESET_DISTANCE_SQR = TELEPORT_RESET_DISTANCE * TELEPORT_RESET_DISTANCE;
    /**
     * Squared threshold: positions closer than about 0.00001 blocks count as the same.
     */
    private static final double POSITION_EPSILON_SQR = 1.0e-10d;
    private static final double TANGENT_EPSILON_SQR = 1.0e-10d;

    // nodes.getFirst() is the newest node, nearest the head; nodes.getLast() is the oldest tail sample.
    private final Deque<Vec3> nodes = new ArrayDeque<>(NODE_CAPACITY);
    /**
     * Never stored in nodes; the newest node trails it by distanceSinceCommittedNode along the
     * path.
     */
    private Vec3 headPosition = Vec3.ZERO;
    /**
     * Unit horizontal direction used when motion or a tangent has no horizontal part.
     */
    private Vec3 fallbackForward = new Vec3(0.0d, 0.0d, 1.0d);
    /**
     * Travel since the last commit, left below NODE_SPACING after each record.
     */
    private double distanceSinceCommittedNode;
    private boolean initialized;

    public VorathyxTrailBuffer() {
    }

    public VorathyxTrailBuffer(Vec3 position, float yawDegrees) {
        reset(position, yawDegrees);
    }

    public void reset(Vec3 position, float yawDegrees) {
        if (!isFinite(position)) {
            clear();
            return;
        }
        this.headPosition = position;
        this.fallbackForward = forwardForYaw(yawDegrees);
        this.distanceSinceCommittedNode = 0.0d;
        this.nodes.clear();

        // Pre-fill a straight line behind the head so the body starts at full length
        // instead of a single-sample degenerate one.
        for (int index = 0; index < NODE_CAPACITY; index++) {
            // Node 0 sits on the head itself and node k lies k blocks back; with yaw 0 the forward
            // vector is (0, 0, 1), so node k is the position minus (0, 0, k).
            this.nodes.addLast(position.subtract(this.fallbackForward.scale(index * NODE_SPACING)));
        }
        this.initialized = true;
    }

    public void record(Vec3 position, float fallbackYawDegrees) {
        if (!isFinite(position)) {
            return;
        }
        // The first recorded position seeds the buffer with a straight trail.
        if (!this.initialized) {
            reset(position, fallbackYawDegrees);
            return;
        }

        Vec3 delta = position.subtract(this.headPosition);
        double segmentLengthSqr = delta.lengthSqr();
        if (!Double.isFinite(segmentLengthSqr) || segmentLengthSqr > TELEPORT_RESET_DISTANCE_SQR) {
            // A large jump (e.g. a teleport) rebuilds the trail instead of stretching it.
            reset(position, fallbackYawDegrees);
            return;
        }
        // Tiny moves update the head without adding travel, so jitter commits no nodes.
        if (segmentLengthSqr <= POSITION_EPSILON_SQR) {
            this.headPosition = position;
            return;
        }

        double remaining = Math.sqrt(segmentLengthSqr);
        Vec3 direction = delta.scale(1.0d / remaining);
        Vec3 horizontalDirection = horizontalUnit(direction, this.fallbackForward);
        // A purely vertical move keeps the previous fallback direction.
        if (direction.x * direction.x + direction.z * direction.z > TANGENT_EPSILON_SQR) {
            this.fallbackForward = horizontalDirection;
        }

        Vec3 previous = this.headPosition;
        // Example: with 0.7 already travelled and a 2.5-block move, nodes are committed 0.3, 1.3
        // and 2.3 blocks along the move, and the 0.2 left over becomes the new
        // distanceSinceCommittedNode.
        while (this.distanceSinceCommittedNode + remaining >= NODE_SPACING) {
            double segmentDistanceToNode = NODE_SPACING - this.distanceSinceCommittedNode;
            // Guard against a near-zero step caused by rounding drift.
            if (segmentDistanceToNode < 1.0e-9d) {
                segmentDistanceToNode = Math.min(NODE_SPACING, remaining);
            }
            // Nodes are placed on the straight line from the old head to the new position, so any
            // curve between two record calls is flattened.
            previous = previous.add(direction.scale(segmentDistanceToNode));
            commit(previous);
            remaining -= segmentDistanceToNode;
            this.distanceSinceCommittedNode = 0.0d;
            // Stops when the move ends exactly on a node, leaving no leftover distance.
            if (remaining <= 1.0e-9d) {
                remaining = 0.0d;
                break;
            }
        }
        this.distanceSinceCommittedNode += remaining;
        this.headPosition = position;
    }

    public Sample sample(double rawDistanceFromHeadMeters) {
        if (!this.initialized || this.nodes.isEmpty()) {
            return sampleFrom(Vec3.ZERO, this.fallbackForward, this.fallbackForward);
        }

        // NaN and negative distances clamp to the head; distances past the end of the trail return
        // the last node.
        double targetDistance = Double.isNaN(rawDistanceFromHeadMeters)
                ? 0.0d
                : Math.max(0.0d, rawDistanceFromHeadMeters);
        PathPoint point = samplePathPoint(targetDistance);
        return sampleFrom(point.position(), point.tangent(), this.fallbackForward);
    }

    /**
     * Accumulates chord lengths from the head through each node; cursor is the distance covered
     * before the current segment.
     */
    private PathPoint samplePathPoint(double targetDistance) {
        Vec3 previous = this.headPosition;
        Vec3 before = null;
        Vec3 after = this.headPosition;
        Vec3 lastTangent = this.fallbackForward;
        double cursor = 0.0d;

        Iterator<Vec3> iterator = this.nodes.iterator();
        while (iterator.hasNext()) {
            Vec3 node = iterator.next();
            Vec3 delta = previous.subtract(node);
            double length = delta.length();
            // Zero-length segments, such as the node that reset places on the head, are skipped
            // without adding distance.
            if (length <= 1.0e-9d) {
                after = node;
                continue;
            }

            // Points from the node back toward the head.
            Vec3 tangent = delta.normalize();
            if (targetDistance <= cursor + length) {
                // Fraction along this segment, 0 at the headward end and 1 at the node.
                double localT = Mth.clamp((targetDistance - cursor) / length, 0.0d, 1.0d);
                // Consumes the iterator, which is fine because this branch returns.
                Vec3 nextAfter = nextDistinct(iterator, node);
                // At either end of the trail the neighbor is mirrored through the end point, so
                // the end knot's derivative follows the end segment.
                Vec3 leftSupport = before != null ? before : extrapolateEndpoint(previous, node);
                Vec3 rightSupport = nextAfter != null ? nextAfter : extrapolateEndpoint(node, previous);

                // knotDerivative gives a per-block direction; scaling by the segment length
                // converts it to the per-unit-t scale the Hermite basis expects.
                Vec3 incomingTangent = knotDerivative(leftSupport, previous, node).scale(length);
                Vec3 outgoingTangent = knotDerivative(previous, node, rightSupport).scale(length);
                Vec3 position = hermitePosition(previous, node, incomingTangent, outgoingTangent, localT);
                Vec3 derivative = hermiteDerivative(previous, node, incomingTangent, outgoingTangent, localT)
                        .scale(-1.0d); // The spline runs tailward; flip so the tangent points toward the head.
                // A vanishing derivative falls back to the segment's chord direction.
                if (derivative.lengthSqr() <= TANGENT_EPSILON_SQR) {
                    derivative = tangent;
                } else {
                    derivative = derivative.normalize();
                }
                return new PathPoint(position, derivative);
            }

            cursor += length;
            lastTangent = tangent;
            before = previous;
            previous = node;
            after = node;
        }

        // Past the end of the trail: the last node with the last segment's tangent.
        return new PathPoint(after, lastTangent);
    }

    /**
     * Skips points within the epsilon of the reference; returns null when the trail ends first.
     */
    private static Vec3 nextDistinct(Iterator<Vec3> iterator, Vec3 reference) {
        while (iterator.hasNext()) {
            Vec3 candidate = iterator.next();
            if (candidate.distanceToSqr(reference) > POSITION_EPSILON_SQR) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Mirrors the neighbor through the end point: end (0, 0, 0) with neighbor (0, 0, 1) gives (0,
     * 0, -1).
     */
    private static Vec3 extrapolateEndpoint(Vec3 end, Vec3 neighbor) {
        return end.add(end.subtract(neighbor));
    }

    /**
     * Blends the two adjacent unit directions, each weighted by the other segment's length, so the
     * shorter segment's direction dominates. Example: a before segment of length 1 along +X and an
     * after segment of length 3 along +Z give (3, 0, 1) / 4 = (0.75, 0, 0.25). The result is not
     * unit length in general. If one side is degenerate, it returns the other side's unit
     * direction; if both are, it returns zero.
     */
    private static Vec3 knotDerivative(Vec3 previous, Vec3 current, Vec3 next) {
        Vec3 before = current.subtract(previous);
        Vec3 after = next.subtract(current);
        double beforeLength = before.length();
        double afterLength = after.length();
        if (beforeLength <= 1.0e-9d && afterLength <= 1.0e-9d) {
            return Vec3.ZERO;
        }
        if (beforeLength <= 1.0e-9d) {
            return after.scale(1.0d / afterLength);
        }
        if (afterLength <= 1.0e-9d) {
            return before.scale(1.0d / beforeLength);
        }

        Vec3 beforeDirection = before.scale(1.0d / beforeLength);
        Vec3 afterDirection = after.scale(1.0d / afterLength);
        return beforeDirection.scale(afterLength)
                .add(afterDirection.scale(beforeLength))
                .scale(1.0d / (beforeLength + afterLength));
    }

    /**
     * Cubic Hermite basis: t = 0 yields start and t = 1 yields end, with m0 and m1 as the
     * derivatives there.
     */
    private static Vec3 hermitePosition(Vec3 start, Vec3 end, Vec3 m0, Vec3 m1, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        double h00 = 2.0d * t3 - 3.0d * t2 + 1.0d;
        double h10 = t3 - 2.0d * t2 + t;
        double h01 = -2.0d * t3 + 3.0d * t2;
        double h11 = t3 - t2;
        return start.scale(h00)
                .add(m0.scale(h10))
                .add(end.scale(h01))
                .add(m1.scale(h11));
    }

    /**
     * Derivative of hermitePosition with respect to t; at t = 0 it equals m0 and at t = 1 it
     * equals m1.
     */
    private static Vec3 hermiteDerivative(Vec3 start, Vec3 end, Vec3 m0, Vec3 m1, double t) {
        double t2 = t * t;
        double dh00 = 6.0d * t2 - 6.0d * t;
        double dh10 = 3.0d * t2 - 4.0d * t + 1.0d;
        double dh01 = -6.0d * t2 + 6.0d * t;
        double dh11 = 3.0d * t2 - 2.0d * t;
        return start.scale(dh00)
                .add(m0.scale(dh10))
                .add(end.scale(dh01))
                .add(m1.scale(dh11));
    }

    public Vec3 headPosition() {
        return this.headPosition;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public int nodeCount() {
        return this.nodes.size();
    }

    /**
     * Sums the same chord lengths that sample uses for arc length, walking every node on each
     * call.
     */
    public double retainedDistance() {
        if (!this.initialized || this.nodes.isEmpty()) {
            return 0.0d;
        }
        double distance = 0.0d;
        Vec3 previous = this.headPosition;
        for (Vec3 node : this.nodes) {
            distance += previous.distanceTo(node);
            previous = node;
        }
        return distance;
    }

    /**
     * After clear, the next record call rebuilds the trail through reset.
     */
    public void clear() {
        this.nodes.clear();
        this.headPosition = Vec3.ZERO;
        this.fallbackForward = new Vec3(0.0d, 0.0d, 1.0d);
        this.distanceSinceCommittedNode = 0.0d;
        this.initialized = false;
    }

    /**
     * Copies the whole state so the copy samples the same path; a self-copy returns early because
     * clearing first would empty the source.
     */
    public void copyFrom(VorathyxTrailBuffer source) {
        if (source == this) {
            return;
        }
        this.nodes.clear();
        this.nodes.addAll(source.nodes);
        this.headPosition = source.headPosition;
        this.fallbackForward = source.fallbackForward;
        this.distanceSinceCommittedNode = source.distanceSinceCommittedNode;
        this.initialized = source.initialized;
    }

    /**
     * Newest nodes go to the front, and anything past NODE_CAPACITY is dropped from the tail end.
     */
    private void commit(Vec3 committedPosition) {
        this.nodes.addFirst(committedPosition);
        while (this.nodes.size() > NODE_CAPACITY) {
            this.nodes.removeLast();
        }
    }

    private static Sample sampleFrom(Vec3 position, Vec3 tangent, Vec3 fallbackForward) {
        Vec3 horizontal = horizontalUnit(tangent, fallbackForward);
        // Yaw comes from atan2(-x, z), the inverse of forwardForYaw: direction (0, 0, 1) gives 0
        // degrees and (-1, 0, 0) gives 90.
        float yaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-horizontal.x, horizontal.z)));

        Vec3 unitTangent = isFinite(tangent) && tangent.lengthSqr() > TANGENT_EPSILON_SQR
                ? tangent.normalize()
                : horizontal;
        double horizontalLength = Math.sqrt(unitTangent.x * unitTangent.x + unitTangent.z * unitTangent.z);
        // Pitch is negative when the tangent points upward.
        float pitch = (float) -Math.toDegrees(Math.atan2(unitTangent.y, horizontalLength));
        return new Sample(position, unitTangent, horizontal, yaw, pitch);
    }

    private static Vec3 forwardForYaw(float yawDegrees) {
        // A non-finite yaw is treated as 0, giving the +Z direction.
        float yaw = Float.isFinite(yawDegrees) ? Mth.wrapDegrees(yawDegrees) : 0.0f;
        float yawRadians = yaw * ((float) Math.PI / 180.0f);
        return new Vec3(-Mth.sin(yawRadians), 0.0d, Mth.cos(yawRadians));
    }

    /**
     * Drops the vertical part and normalizes; if that is degenerate it uses the fallback's
     * horizontal part, then +Z.
     */
    private static Vec3 horizontalUnit(Vec3 direction, Vec3 fallback) {
        Vec3 horizontal = new Vec3(direction.x, 0.0d, direction.z);
        if (isFinite(horizontal) && horizontal.lengthSqr() > TANGENT_EPSILON_SQR) {
            return horizontal.normalize();
        }

        Vec3 fallbackHorizontal = new Vec3(fallback.x, 0.0d, fallback.z);
        return isFinite(fallbackHorizontal) && fallbackHorizontal.lengthSqr() > TANGENT_EPSILON_SQR
                ? fallbackHorizontal.normalize()
                : new Vec3(0.0d, 0.0d, 1.0d);
    }

    private static boolean isFinite(Vec3 vector) {
        return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
    }

    /**
     * tangent points toward the head; horizontalTangent is its unit horizontal part, or the
     * fallback direction when the tangent is vertical.
     */
    public record Sample(
            Vec3 position,
            Vec3 tangent,
            Vec3 horizontalTangent,
            float yawDegrees,
            float pitchDegrees
    ) {
    }

    private record PathPoint(Vec3 position, Vec3 tangent) {
    }
}
