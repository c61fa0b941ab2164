/*
 * Lists the staff abilities; each carries a translation key, a cooldown in ticks and an RGB
 * colour. Declaration order sets both the cycling order and the indices accepted by byOrdinal.
 */
package com.quaranor.enclosure.item;

import com.quaranor.enclosure.Enclosures;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** The abilities a staff can cast, in cycling order. */
public enum StaffAbility {

    /**
     * Reordering these constants changes what next() returns and which ability each stored ordinal
     * maps to.
     */
    MAELSTROM("maelstrom", 240, 0x2E7F9E),
    TIDAL_SURGE("tidal_surge", 180, 0x3FA9C9),
    ABYSSAL_LANCE("abyssal_lance", 80, 0x8FE8FF),
    TEMPEST("tempest", 600, 0x9FB6C6);

    private final String key;
    private final int cooldownTicks;
    private final int colour;

    StaffAbility(String key, int cooldownTicks, int colour) {
        this.key = key;
        this.cooldownTicks = cooldownTicks;
        this.colour = colour;
    }

    public String key() {
        return key;
    }

    public int cooldownTicks() {
        return cooldownTicks;
    }

    public int colour() {
        return colour;
    }

    /**
     * For every constant here this equals its key, for example TIDAL_SURGE gives "tidal_surge".
     */
    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable(Enclosures.tk("staff.ability." + key));
    }

    public Component description() {
        return Component.translatable(Enclosures.tk("staff.ability." + key + ".desc"));
    }

    /** The next ability, wrapping around to the first. */
    public StaffAbility next() {
        // For example, TEMPEST has ordinal 3, and (3 + 1) % 4 = 0 gives MAELSTROM.
        return values()[(ordinal() + 1) % values().length];
    }

    public static StaffAbility byOrdinal(int ordinal) {
        StaffAbility[] values = values();
        // Negative or too-large ordinals fall back to MAELSTROM instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : MAELSTROM;
    }
}
