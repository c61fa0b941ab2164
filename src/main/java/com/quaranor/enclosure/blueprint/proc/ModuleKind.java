package com.quaranor.enclosure.blueprint.proc;

import java.util.Locale;

/** The module types, each tied to the sector it is built in. */
public enum ModuleKind {

    // ACCESS - the thresholds people and vehicles pass through.
    GATEHOUSE(BuildSector.ACCESS),
    /**
     * ProcModule.write sends kinds by ordinal, so reordering or inserting constants changes the
     * network encoding.
     */
    AIRLOCK(BuildSector.ACCESS),
    // VIEWING - the faces that show the animal.
    VIEWING_GALLERY(BuildSector.VIEWING),
    OBSERVATION_DECK(BuildSector.VIEWING),
    OBSERVATION_TOWER(BuildSector.VIEWING),
    VIEWING_SHELTER(BuildSector.VIEWING),
    GUEST_FRONTAGE(BuildSector.VIEWING),
    // SERVICE - keeper zones and stations.
    SERVICE_COMPOUND(BuildSector.SERVICE),
    FEEDING_ZONE(BuildSector.SERVICE),
    CONTROLLER_STATION(BuildSector.SERVICE),
    RESEARCH_DOCK(BuildSector.SERVICE),
    // AQUATIC - the wet layouts.
    FEEDING_BUOY(BuildSector.SERVICE),
    UNDERWATER_GALLERY(BuildSector.VIEWING),
    EMERGENCY_BULKHEAD(BuildSector.ACCESS),
    // SECURITY - power, cameras, beacons and floodlights.
    POWER_SUBSTATION(BuildSector.SECURITY),
    BACKUP_POWER(BuildSector.SECURITY),
    CAMERA_POST(BuildSector.SECURITY),
    EMERGENCY_BEACON(BuildSector.SECURITY),
    FLOODLIGHT(BuildSector.SECURITY),
    // HABITAT - terrain, cover and water inside the containment.
    TREE_CLUSTER(BuildSector.HABITAT),
    ROCK_CLUSTER(BuildSector.HABITAT),
    SHELTER_ZONE(BuildSector.HABITAT),
    WATER_BASIN(BuildSector.HABITAT),
    DEEP_WATER_ZONE(BuildSector.HABITAT),
    ENRICHMENT_POINT(BuildSector.HABITAT),
    /**
     * Listed with the habitat kinds, but built in the VIEWING sector.
     */
    PATH_SEGMENT(BuildSector.VIEWING);

    private final BuildSector sector;

    ModuleKind(BuildSector sector) {
        this.sector = sector;
    }

    public BuildSector sector() {
        return sector;
    }

    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ModuleKind byName(String name) {
        for (ModuleKind kind : values()) {
            if (kind.name().equalsIgnoreCase(name)) {
                return kind;
            }
        }
        // Matching ignores case, so "camera_post" from JSON matches. An unknown or null name falls
        // back to CAMERA_POST instead of failing.
        return CAMERA_POST;
    }
}
