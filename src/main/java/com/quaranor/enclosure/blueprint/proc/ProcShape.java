/*
 * Describes a seeded enclosure footprint centred on the origin and answers geometric questions
 * about it. The constructor clamps every input and turns the seed into three fixed phase/amplitude
 * pairs, so equal inputs always give the same outline. Every geometric query (interior tests,
 * boundary points, the traced outline and the area estimate) goes through radialFactor, which
 * scales the base ellipse per direction. The one exception is perimeterEstimate, which uses only
 * the radii. fromJson, write and read build or transfer the raw parameters, and read must consume
 * fields in the exact order write emits them.
 */
package com.quaranor.enclosure.blueprint.proc;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

/**
 * A procedurally-generated footprint outline as a pure function of a seed.
 * Irregular forms use a seeded Fourier boundary around an elliptical base;
 * circles, ellipses and rounded polygons are supported for cleaner layouts.
 */
public final class ProcShape {

    /** Hard ceiling on either radius. */
    public static final int MAX_RADIUS = 720;

    /** Minimum angular samples used to trace the outline into integer boundary points. */
    private static final int OUTLINE_SAMPLES = 64;

    /**
     * Selects which formula radialFactor applies; CIRCLE and ELLIPSE share the plain-ellipse
     * branch.
     */
    public enum Type {
        CIRCLE,
        ELLIPSE,
        IRREGULAR_OVAL,
        ROUNDED_POLYGON;

        /**
         * Matches case-insensitively, so "circle" and "CIRCLE" both resolve. A null or unknown
         * name falls back to IRREGULAR_OVAL, because equalsIgnoreCase returns false for null.
         */
        public static Type byName(String value) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return IRREGULAR_OVAL;
        }
    }

    private final Type type;
    private final int radiusX;
    private final int radiusZ;
    private final float irregularity;
    private final int sides;
    private final float roundness;
    private final int seed;

    // Fourier phases and amplitudes derived purely from the seed.
    private final float[] phase = new float[3];
    private final float[] amplitude = new float[3];

    private ProcShape(Type type, int radiusX, int radiusZ, float irregularity,
                      int sides, float roundness, int seed) {
        this.type = type;
        // Radii are clamped to 3..720, so a requested radiusX of 1000 becomes 720 and width()
        // becomes 1441.
        this.radiusX = Mth.clamp(radiusX, 3, MAX_RADIUS);
        this.radiusZ = Mth.clamp(radiusZ, 3, MAX_RADIUS);
        // With all three amplitude weights summing to 2.0, the largest possible wobble is 0.35 *
        // 2.0 = 0.7, which the 0.55 floor in radialFactor still catches.
        this.irregularity = Mth.clamp(irregularity, 0.0f, 0.35f);
        this.sides = Mth.clamp(sides, 3, 16);
        this.roundness = Mth.clamp(roundness, 0.0f, 1.0f);
        this.seed = seed;

        // The multiply-add steps rely on Java int overflow wrapping, which keeps the sequence
        // deterministic for any seed, including negative ones.
        int state = seed * 1664525 + 1013904223;
        for (int i = 0; i < 3; i++) {
            state = state * 1664525 + 1013904223;
            // Takes 16 bits from the middle of the state, then maps 0..65535 onto a phase in
            // 0..2π.
            int bits = (state >>> 8) & 0xffff;
            phase[i] = (float) (bits / 65535.0 * Math.PI * 2.0);
            // Only the phases depend on the seed; the amplitudes are fixed fractions (1, 0.62,
            // 0.38) of the clamped irregularity.
            amplitude[i] = this.irregularity * (i == 0 ? 1.0f : i == 1 ? 0.62f : 0.38f);
        }
    }

    // -----------------------------------------------------------------
    // Shape maths
    // -----------------------------------------------------------------

    public Type type() { return type; }
    public int radiusX() { return radiusX; }
    public int radiusZ() { return radiusZ; }

    /** Bounding box width in blocks. */
    public int width() { return radiusX * 2 + 1; }

    /** Bounding box depth in blocks. */
    public int depth() { return radiusZ * 2 + 1; }

    public int majorAxis() { return Math.max(width(), depth()); }
    public int minorAxis() { return Math.min(width(), depth()); }

    /**
     * Normalised boundary factor f(θ) in roughly [0.55, 1.0]; the boundary for
     * direction θ sits at {@code (radiusX*f*cosθ, radiusZ*f*sinθ)}.
     */
    public double radialFactor(double angle) {
        return switch (type) {
            case CIRCLE, ELLIPSE -> 1.0;
            case ROUNDED_POLYGON -> {
                // The wedge is the angle each polygon side spans. phi is the offset from the
                // wedge's middle and lies in [-wedge/2, wedge/2); Math.floor keeps this true for
                // the negative angles that atan2 returns.
                double wedge = 2.0 * Math.PI / sides;
                double phi = angle - Math.floor(angle / wedge) * wedge - wedge / 2.0;
                // Equals 1 at the vertices and cos(wedge/2) at side midpoints. For 4 sides, the
                // midpoint gives 0.707, and roundness 0.45 blends this to 0.45 + 0.55 * 0.707 ≈
                // 0.84.
                double polygon = Math.cos(wedge / 2.0) / Math.cos(phi);
                yield roundness + (1.0 - roundness) * polygon;
            }
            case IRREGULAR_OVAL -> {
                // Each term (1 - cos) / 2 lies in [0, 1], so the wobble only pulls the boundary
                // inward, with 2, 3 and 5 lobes layered over the ellipse.
                double wobble = amplitude[0] * (1.0 - Math.cos(2.0 * angle + phase[0])) * 0.5
                    + amplitude[1] * (1.0 - Math.cos(3.0 * angle + phase[1])) * 0.5
                    + amplitude[2] * (1.0 - Math.cos(5.0 * angle + phase[2])) * 0.5;
                yield Mth.clamp(1.0 - wobble, 0.55, 1.0);
            }
        };
    }

    /** Interior test; coordinates are relative to the shape centre. */
    public boolean inside(double relX, double relZ) {
        // The centre counts as inside for every shape.
        if (relX == 0.0 && relZ == 0.0) {
            return true;
        }
        double angle = Math.atan2(relZ, relX);
        double factor = radialFactor(angle);
        // Dividing by the per-direction radius normalises the point. For example, on a radius-10
        // circle the point (6, 8) gives 0.36 + 0.64 = 1.0 and counts as inside.
        double nx = relX / (radiusX * factor);
        double nz = relZ / (radiusZ * factor);
        return nx * nx + nz * nz <= 1.0;
    }

    /** Interior test against the boundary pulled inward by {@code inset} blocks. */
    public boolean insideInset(double relX, double relZ, double inset) {
        if (inset <= 0.0) {
            return inside(relX, relZ);
        }
        double factor = radialFactor(Math.atan2(relZ, relX));
        // Each axis shrinks by the inset but never below 1, so the divisor stays positive. With
        // radius 10, factor 1 and inset 3, the point (8, 0) falls outside.
        double insetX = Math.max(1.0, radiusX * factor - inset);
        double insetZ = Math.max(1.0, radiusZ * factor - inset);
        double nx = relX / insetX;
        double nz = relZ / insetZ;
        return nx * nx + nz * nz <= 1.0;
    }

    /** Boundary point at angle {@code angle}, optionally pulled inward by {@code inset}. */
    public int[] pointAt(double angle) {
        double factor = radialFactor(angle);
        // Rounds to the nearest block, so neighbouring angles can land on the same cell.
        return new int[] {
            (int) Math.round(Math.cos(angle) * radiusX * factor),
            (int) Math.round(Math.sin(angle) * radiusZ * factor)
        };
    }

    public int[] pointAt(double angle, double inset) {
        double factor = radialFactor(angle);
        // Radii bottom out at 0, so an inset larger than the boundary collapses the point onto the
        // centre (0, 0).
        double rx = Math.max(0.0, radiusX * factor - inset);
        double rz = Math.max(0.0, radiusZ * factor - inset);
        return new int[] {
            (int) Math.round(Math.cos(angle) * rx),
            (int) Math.round(Math.sin(angle) * rz)
        };
    }

    /**
     * Traces the boundary as a single ordered, 4-connected integer ring.
     */
    public List<int[]> outline() {
        // Samples about 1.6 times the circumference of the larger radius, with a floor of 64.
        // Radius 40 gives ceil(402.1) = 403 samples, while radius 6 gives 61, which is raised to
        // 64.
        int samples = Math.max(OUTLINE_SAMPLES,
            (int) Math.ceil(2.0 * Math.PI * Math.max(radiusX, radiusZ) * 1.6));
        List<int[]> out = new ArrayList<>(samples);
        int[] previous = null;
        int[] first = null;
        for (int i = 0; i < samples; i++) {
            double angle = 2.0 * Math.PI * i / samples;
            int[] point = pointAt(angle);
            // Only the first point is added directly. Later points arrive through bridge, which
            // never re-adds its start point.
            if (previous == null) {
                first = point;
                out.add(point);
            } else {
                bridge(out, previous, point);
            }
            previous = point;
        }
        // The closing bridge ends on a second copy of the first point, which dedupe then removes.
        if (previous != null && first != null) {
            bridge(out, previous, first);
        }
        // Removes any cell visited twice, keeping the first visit, so the ring order survives.
        return dedupe(out);
    }

    /**
     * Walks from a to b one axis step at a time, adding every cell after a up to and including b.
     * It steps on x while the x gap is at least the z gap: (0,0) to (2,1) yields (1,0), (2,0),
     * (2,1). Equal points add nothing.
     */
    private static void bridge(List<int[]> out, int[] a, int[] b) {
        int x = a[0];
        int z = a[1];
        while (x != b[0] || z != b[1]) {
            if (Math.abs(b[0] - x) >= Math.abs(b[1] - z) && x != b[0]) {
                x += Integer.signum(b[0] - x);
            } else if (z != b[1]) {
                z += Integer.signum(b[1] - z);
            } else {
                x += Integer.signum(b[0] - x);
            }
            out.add(new int[] { x, z });
        }
    }

    private static List<int[]> dedupe(List<int[]> points) {
        HashSet<Long> seen = new HashSet<>(points.size() * 2);
        List<int[]> result = new ArrayList<>(points.size());
        for (int[] point : points) {
            // Packs x into the high 32 bits and z into the low 32 bits. The mask stops a negative
            // z from sign-extending over x.
            long key = ((long) point[0] << 32) | (point[1] & 0xffffffffL);
            if (seen.add(key)) {
                result.add(point);
            }
        }
        return result;
    }

    /** Approximate footprint area in square blocks, from the sampled factor integral. */
    public int interiorArea() {
        double integral = 0.0;
        int steps = 180;
        for (int i = 0; i < steps; i++) {
            // For a polar-scaled ellipse, the area is π·rx·rz times the mean of f², approximated
            // here with 180 evenly spaced samples. A radius-10 circle gives π·100 ≈ 314.
            double factor = radialFactor(2.0 * Math.PI * i / steps);
            integral += factor * factor;
        }
        integral /= steps;
        return (int) Math.round(Math.PI * radiusX * radiusZ * integral);
    }

    /** Ramanujan perimeter estimate of the (roughly elliptical) boundary, padded by 8%. */
    public int perimeterEstimate() {
        double a = radiusX;
        double b = radiusZ;
        // Depends only on the radii, not on type or wobble. For a = b = 10, this gives π·(60 −
        // 40)·1.08 ≈ 68.
        return (int) Math.round(Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b))) * 1.08);
    }

    // -----------------------------------------------------------------
    // Serialisation
    // -----------------------------------------------------------------

    public static ProcShape fromJson(JsonObject obj, int globalSeed) {
        Type type = Type.byName(GsonHelper.getAsString(obj, "type", "irregular_oval"));
        int baseRadius = GsonHelper.getAsInt(obj, "radius", 0);
        // The single "radius" key fills both axes. Otherwise radius_x defaults to 40 and radius_z
        // follows radius_x; all values are clamped later by the constructor.
        int rx = GsonHelper.getAsInt(obj, "radius_x", baseRadius > 0 ? baseRadius : 40);
        int rz = GsonHelper.getAsInt(obj, "radius_z", baseRadius > 0 ? baseRadius : rx);
        // A circle always uses radiusX for both axes, even when radius_z is given.
        if (type == Type.CIRCLE) {
            rz = rx;
        }
        return new ProcShape(
            type,
            rx,
            rz,
            GsonHelper.getAsFloat(obj, "irregularity", type == Type.IRREGULAR_OVAL ? 0.10f : 0.0f),
            GsonHelper.getAsInt(obj, "sides", 8),
            GsonHelper.getAsFloat(obj, "roundness", 0.45f),
            GsonHelper.getAsInt(obj, "seed", globalSeed)
        );
    }

    /**
     * Sends only the raw parameters; the Fourier arrays are rebuilt from the seed on the receiving
     * side.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeEnum(type);
        buf.writeVarInt(radiusX);
        buf.writeVarInt(radiusZ);
        buf.writeFloat(irregularity);
        buf.writeVarInt(sides);
        buf.writeFloat(roundness);
        buf.writeInt(seed);
    }

    /**
     * The argument order must mirror write. Values pass through the constructor again, so they are
     * re-clamped.
     */
    public static ProcShape read(FriendlyByteBuf buf) {
        return new ProcShape(
            buf.readEnum(Type.class),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readFloat(),
            buf.readVarInt(),
            buf.readFloat(),
            buf.readInt()
        );
    }
}
