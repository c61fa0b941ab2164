package com.quaranor.enclosure.creature.zone;

import com.quaranor.enclosure.Enclosures;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * A region of an enclosure, named for what a creature does there, not where it is.
 */
public enum HabitatZone
{
    /** Open, walkable ground. */
    OPEN,
    /** Among logs or leaves, or under overhanging leaves. */
    COVER,
    /** Water at or just below the surface. */
    WATER,
    /** Above one of the enclosure's feeders. */
    FEEDING,
    /** Above one of the enclosure's shelters. */
    SHELTER,
    /** Stony ground. */
    ROUGH,
    /** At the enclosure's viewing structures. */
    VIEWING_EDGE,
    /** Close to the edge of the enclosure's interior. */
    BOUNDARY;

    /**
     * lower() forms the translation key in displayName(), so renaming a constant changes its key.
     */
    public String lower()
    {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * No Activity targets BOUNDARY; the map files edge points there instead of in any other zone.
     */
    public Component displayName()
    {
        return Component.translatable(Enclosures.tk("zone." + lower()));
    }
}
