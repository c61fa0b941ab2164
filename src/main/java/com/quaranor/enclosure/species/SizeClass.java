/*
 * Groups creatures into six size classes, each with three enclosure widths that rise from minimum
 * through recommended to grand. Widths become areas by treating the width as the diameter of a
 * disc. Classes are picked either from a body height or by name from text. Each class also gives
 * its translation key.
 */
package com.quaranor.enclosure.species;

import com.quaranor.enclosure.Enclosures;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Size groups used for readable spatial planning, each with a minimum, recommended and grand
 * enclosure width.
 */
public enum SizeClass {
    SMALL("small", 60, 80, 100),
    MEDIUM("medium", 120, 160, 200),
    LARGE("large", 220, 280, 350),
    APEX("apex", 300, 375, 450),
    GIANT("giant", 400, 520, 650),
    TITAN("titan", 800, 1100, 1400);

    private final String key;
    private final int minimumWidth;
    private final int recommendedWidth;
    private final int grandWidth;

    SizeClass(final String key, final int minimumWidth, final int recommendedWidth, final int grandWidth) {
        this.key = key;
        this.minimumWidth = minimumWidth;
        this.recommendedWidth = recommendedWidth;
        this.grandWidth = grandWidth;
    }

    public String key() { return key; }
    public int minimumWidth() { return minimumWidth; }
    public int recommendedWidth() { return recommendedWidth; }
    public int grandWidth() { return grandWidth; }

    /**
     * Returns the area of a disc whose diameter is the width, with the width raised to at least 1.
     * For example, width 60 gives 3600·π/4 = 2827.43, which rounds to 2827.
     */
    public static int areaForWidth(final int width) {
        final double diameter = Math.max(1, width);
        return (int) Math.round(diameter * diameter * Math.PI / 4.0D);
    }

    public int minimumArea() { return areaForWidth(minimumWidth); }
    public int recommendedArea() { return areaForWidth(recommendedWidth); }

    public Component displayName() {
        return Component.translatable(Enclosures.tk("size_class." + key));
    }

    public String lower() { return name().toLowerCase(Locale.ROOT); }

    /**
     * Matches either the enum name or the key, ignoring case. Unknown text and null both give
     * MEDIUM, because equalsIgnoreCase(null) is false.
     */
    public static SizeClass byName(final String text) {
        for (final SizeClass value : values()) {
            if (value.name().equalsIgnoreCase(text) || value.key.equalsIgnoreCase(text)) return value;
        }
        return MEDIUM;
    }

    /** Derives a class from a body dimension; dangerous large bodies rank as apex. */
    public static SizeClass derive(final double height, final boolean danger) {
        // The thresholds are checked from largest to smallest, so the first one met wins. The
        // danger flag only matters for heights from 9 up to 18: height 10 with danger gives APEX,
        // while height 20 with danger gives GIANT.
        if (height >= 120.0D) return TITAN;
        if (height >= 18.0D) return GIANT;
        if (height >= 9.0D) return danger ? APEX : LARGE;
        if (height >= 3.5D) return MEDIUM;
        return SMALL;
    }
}
