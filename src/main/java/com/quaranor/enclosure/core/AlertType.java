/*
 * Lists the alert kinds the enclosure code can raise, each pairing a lowercase key with a fixed
 * Severity. The key feeds the translation lookup in displayName, and the severity supplies the
 * alert's colour through Severity.colour().
 */
package com.quaranor.enclosure.core;

import com.quaranor.enclosure.Enclosures;

import net.minecraft.network.chat.Component;

public enum AlertType {
    CONTAINMENT_BREACH("containment_breach", Severity.CRITICAL),
    ESCAPED_CREATURE("escaped_creature", Severity.CRITICAL),
    POWER_FAILURE("power_failure", Severity.WARNING),
    POWER_ON_BACKUP("power_on_backup", Severity.WARNING),
    HABITAT_UNDERSIZED("habitat_undersized", Severity.WARNING),
    NO_TURNING_ROOM("no_turning_room", Severity.CRITICAL),
    TEMPORARY_HOLDING_ONLY("temporary_holding_only", Severity.WARNING),
    VIEWING_POOR("viewing_poor", Severity.INFO),
    NO_CAMERA_COVERAGE("no_camera_coverage", Severity.INFO),
    FENCE_DAMAGED("fence_damaged", Severity.WARNING),
    GATE_LEFT_OPEN("gate_left_open", Severity.WARNING),
    CONTAINMENT_INSUFFICIENT("containment_insufficient", Severity.CRITICAL),
    CREATURE_AGITATED("creature_agitated", Severity.WARNING),
    FOOD_CRITICAL("food_critical", Severity.WARNING),
    WATER_INSUFFICIENT("water_insufficient", Severity.WARNING),
    SHELTER_INADEQUATE("shelter_inadequate", Severity.INFO),
    TERRITORY_CRAMPED("territory_cramped", Severity.WARNING),
    OVERCROWDING("overcrowding", Severity.WARNING),
    SPECIES_CONFLICT("species_conflict", Severity.WARNING),
    BOUNDARY_INCOMPLETE("boundary_incomplete", Severity.INFO);

    /**
     * Declared from least to most serious, so ordinal order rises with severity; each level
     * carries one constant colour value.
     */
    public enum Severity {
        INFO(0xFF7FA8D1),
        WARNING(0xFFD1B23F),
        CRITICAL(0xFFC94F4F);

        private final int colour;

        Severity(int colour) {
            this.colour = colour;
        }

        public int colour() {
            return colour;
        }
    }

    private final String key;
    private final Severity severity;

    /**
     * Keys are stored exactly as given and are not checked for uniqueness between constants.
     */
    AlertType(String key, Severity severity) {
        this.key = key;
        this.severity = severity;
    }

    public String key() {
        return key;
    }

    public Severity severity() {
        return severity;
    }

    /**
     * Passes "alert." plus the key through Enclosures.tk and wraps the result as a translatable
     * component, so FENCE_DAMAGED hands "alert.fence_damaged" to tk.
     */
    public Component displayName() {
        return Component.translatable(Enclosures.tk("alert." + this.key));
    }
}
