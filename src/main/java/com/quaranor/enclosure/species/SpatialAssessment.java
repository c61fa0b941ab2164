/*
 * Judges whether an enclosure's usable area, turning clearance and boundary clearance are enough
 * for a group of one species, and sends the result over the network. of() takes the required and
 * recommended areas and the clearances from a SpeciesSpatialProfile and picks one of four
 * verdicts. write and read must keep the same field order. UNKNOWN stands for "not assessed".
 */
package com.quaranor.enclosure.species;

import com.quaranor.enclosure.Enclosures;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Spatial plausibility of an enclosure for a group of one species. */
public record SpatialAssessment(int requiredArea, int recommendedArea, int usableArea,
                                int turningClearance, int boundaryClearance,
                                int requiredTurningClearance, int requiredBoundaryClearance,
                                int characteristicWidth, int minimumWidth, int recommendedWidth,
                                Verdict verdict) {
    /**
     * All figures are zero, so isKnown() is false and supplyFraction() returns 1.
     */
    public static final SpatialAssessment UNKNOWN = new SpatialAssessment(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Verdict.UNKNOWN);

    public enum Verdict {
        SUITABLE(0xFF5FD1A8),
        MARGINAL(0xFFD1B23F),
        TEMPORARY_ONLY(0xFFE0913A),
        UNSUITABLE(0xFFC94F4F),
        UNKNOWN(0xFF9AA3AD);

        private final int colour;
        Verdict(final int colour) { this.colour = colour; }
        public int colour() { return colour; }
        /**
         * A lower ordinal is the better verdict, so SUITABLE.isAtLeast(MARGINAL) is true and
         * anything isAtLeast(UNKNOWN) is true. Reordering these constants changes this test. It
         * also changes the wire format, because writeEnum sends the ordinal.
         */
        public boolean isAtLeast(final Verdict other) { return ordinal() <= other.ordinal(); }
        public String lower() { return name().toLowerCase(Locale.ROOT); }
        public Component displayName() {
            return Component.translatable(Enclosures.tk("spatial.verdict." + lower()));
        }
    }

    public static SpatialAssessment of(final SpeciesSpatialProfile profile, final int inhabitants,
                                       final int area, final int turning, final int boundary) {
        // A group of zero or fewer is assessed as a single animal.
        final int required = profile.requiredAreaFor(Math.max(1, inhabitants));
        final int recommended = profile.recommendedAreaFor(Math.max(1, inhabitants));
        final int width = widthOf(area);
        final int requiredTurning = Mth.ceil(profile.preferredTurnRadius());
        final int requiredBoundary = profile.boundaryClearance();
        final Verdict verdict;
        // The checks cascade from worst to best, and the first failed tier decides the verdict.
        // With required 1000, area 450 is below 1000/2 (integer halving) and gives UNSUITABLE,
        // while area 800 gives TEMPORARY_ONLY. Boundary clearance can only lower a verdict to
        // MARGINAL.
        if (area < required / 2 || turning < Mth.ceil(profile.minimumTurnRadius())) verdict = Verdict.UNSUITABLE;
        else if (area < required || width < profile.minimumWidth() || turning < requiredTurning) {
            verdict = Verdict.TEMPORARY_ONLY;
        } else if (area < recommended || width < profile.recommendedWidth()
            || boundary < requiredBoundary) verdict = Verdict.MARGINAL;
        else verdict = Verdict.SUITABLE;
        return new SpatialAssessment(required, recommended, area, turning, boundary,
            requiredTurning, requiredBoundary, width, profile.minimumWidth(), profile.recommendedWidth(), verdict);
    }

    /** The diameter of the disc with the same area as the given footprint. */
    public static int widthOf(final int area) {
        if (area <= 0) return 0;
        // This is the inverse of SizeClass.areaForWidth. For example, area 2827 gives
        // sqrt(2827·4/π) ≈ 59.995, which rounds to 60.
        return (int) Math.round(Math.sqrt(area * 4.0D / Math.PI));
    }

    public boolean isKnown() { return verdict != Verdict.UNKNOWN; }
    public float supplyFraction() {
        // For example, usable 800 against recommended 1600 gives 0.5. Any surplus is capped at 1,
        // and a non-positive recommendation also counts as fully supplied.
        return recommendedArea <= 0 ? 1.0F : Mth.clamp(usableArea / (float) recommendedArea, 0.0F, 1.0F);
    }

    /**
     * Field order here is the wire contract with read(). Reordering or adding fields must be done
     * in both methods.
     */
    public void write(final FriendlyByteBuf buffer) {
        buffer.writeVarInt(requiredArea);
        buffer.writeVarInt(recommendedArea);
        buffer.writeVarInt(usableArea);
        buffer.writeVarInt(turningClearance);
        buffer.writeVarInt(boundaryClearance);
        buffer.writeVarInt(requiredTurningClearance);
        buffer.writeVarInt(requiredBoundaryClearance);
        buffer.writeVarInt(characteristicWidth);
        buffer.writeVarInt(minimumWidth);
        buffer.writeVarInt(recommendedWidth);
        buffer.writeEnum(verdict);
    }

    /**
     * Java evaluates arguments from left to right, so each readVarInt lands in the constructor
     * parameter in the same order that write() sent it.
     */
    public static SpatialAssessment read(final FriendlyByteBuf buffer) {
        return new SpatialAssessment(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
            buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
            buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readEnum(Verdict.class));
    }
}
