package com.quaranor.enclosure.blueprint.proc;

import com.quaranor.enclosure.Enclosures;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The build order and grouping for a generative enclosure.
 *
 * <p>The perimeter is built first; the other sectors follow in declaration order.
 */
public enum BuildSector {

    /**
     * Declaration order is the build order, because ProcBuilder walks values() in turn. letter()
     * also derives from the ordinal, so reordering changes both the build order and the tags.
     */
    PERIMETER("perimeter"),
    ACCESS("access"),
    VIEWING("viewing"),
    SERVICE("service"),
    HABITAT("habitat"),
    SECURITY("security");

    private final String key;

    BuildSector(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable(Enclosures.tk("sector." + key));
    }

    /** Letter tag in build order, starting at 'A'. */
    public char letter() {
        // For example, PERIMETER is 'A', ACCESS is 'B' and SECURITY is 'F'.
        return (char) ('A' + ordinal());
    }
}
