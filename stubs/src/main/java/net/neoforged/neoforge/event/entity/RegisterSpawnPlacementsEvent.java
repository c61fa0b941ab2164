// Stand-in for NeoForge's event that sets natural-spawn placement rules per entity type (mod bus).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacementType placementType,
                                            Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate,
                                            Operation operation) {
        switch (operation) {
            case REPLACE -> SpawnPlacements.register(entityType, placementType, heightmap, predicate);
        }
    }

    public enum Operation {
        /** Drops any rule already registered for the type and uses this one. */
        REPLACE
    }
}
