/*
 * Runs the prehistoric island system. It ticks the island manager with the overworld once per
 * server tick, and it blocks hostile mobs from other namespaces from spawning inside the island's
 * hostile-free zone. It also registers the QuaraNor and Vorathyx commands.
 */
package com.quaranor.event;

import com.quaranor.command.QuaraNorCommands;
import com.quaranor.command.VorathyxCommands;
import com.quaranor.world.island.PrehistoricIslandManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "extinction_echoes")
public final class PrehistoricIslandEvents {
    private PrehistoricIslandEvents() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel overworld = event.getServer().getLevel(Level.OVERWORLD);
        // The overworld can be absent, and then the tick is skipped.
        if (overworld != null) {
            PrehistoricIslandManager.tick(overworld);
        }
    }

    @SubscribeEvent
    public static void onFinalizeMobSpawn(FinalizeSpawnEvent event) {
        if (!(event.getEntity() instanceof Monster monster) || !(monster.level() instanceof ServerLevel level)) {
            return;
        }

        // The zone is checked by X and Z only, so spawn height does not matter.
        if (!PrehistoricIslandManager.isInsideHostileFreeZone(level, monster.getX(), monster.getZ())) {
            return;
        }

        Identifier entityId = BuiltInRegistries.ENTITY_TYPE.getKey(monster.getType());
        // Monsters whose registry id is in the extinction_echoes namespace may still spawn in the
        // zone. All other monsters are cancelled, including any whose id cannot be found.
        boolean quaraNorMob = entityId != null && "extinction_echoes".equals(entityId.getNamespace());
        if (!quaraNorMob) {
            event.setSpawnCancelled(true);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        QuaraNorCommands.register(event.getDispatcher());
        VorathyxCommands.register(event.getDispatcher());
    }
}
