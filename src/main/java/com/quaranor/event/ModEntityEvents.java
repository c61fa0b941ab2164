/*
 * Registers the attribute sets for eight entity types, egg entities included, and the water spawn
 * placement rule for the Vorathyx. Both handlers read types from ModEntities holders, so those
 * types must already be registered when the events fire.
 */
package com.quaranor.event;

import com.quaranor.entity.BrachiosaurusEggEntity;
import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.entity.VorathyxEntity;
import com.quaranor.entity.VorathyxJuvenileEntity;
import com.quaranor.registry.ModEntities;

import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

@EventBusSubscriber(modid = "extinction_echoes")
public final class ModEntityEvents {
    private ModEntityEvents() {
    }

    @SubscribeEvent
    public static void createAttributes(EntityAttributeCreationEvent event) {
        // Each put pairs a registered type with the builder from its entity class; a living entity
        // type left out here would have no default attributes.
        event.put(ModEntities.VELOCIRAPTOR.get(), VelociraptorEntity.createAttributes().build());
        event.put(ModEntities.VORATHYX_JUVENILE.get(), VorathyxJuvenileEntity.createAttributes().build());
        event.put(ModEntities.VELOCIRAPTOR_EGG.get(), VelociraptorEggEntity.createAttributes().build());
        event.put(ModEntities.BRACHIOSAURUS.get(), BrachiosaurusEntity.createAttributes().build());
        event.put(ModEntities.BRACHIOSAURUS_EGG.get(), BrachiosaurusEggEntity.createAttributes().build());
        event.put(ModEntities.TYRANNOSAURUS.get(), TyrannosaurusEntity.createAttributes().build());
        event.put(ModEntities.TYRANNOSAURUS_EGG.get(), TyrannosaurusEggEntity.createAttributes().build());
        event.put(ModEntities.VORATHYX.get(), VorathyxEntity.createAttributes().build());
    }

    @SubscribeEvent
    public static void registerSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        // Vorathyx spawns need a water position, are placed using the MOTION_BLOCKING_NO_LEAVES
        // heightmap, and must pass checkVorathyxSpawnRules; REPLACE overrides any placement
        // already registered for the type.
        event.register(
                ModEntities.VORATHYX.get(),
                SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                VorathyxEntity::checkVorathyxSpawnRules,
                RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }
}
