/*
 * Controls the abyssal ocean dimension. It cancels most spawns there except the Vorathyx, prepares
 * each player who arrives, and on a timer repeats the arrival checks and makes sure the temple and
 * its guardian exist. All three handlers return early outside that dimension, and the temple work
 * is done by AbyssalOceanTemple.
 */
package com.quaranor.event;

import com.quaranor.entity.VorathyxEntity;
import com.quaranor.world.AbyssalOceanTemple;
import com.quaranor.world.ModDimensions;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "extinction_echoes")
public final class AbyssalOceanEvents {
    private AbyssalOceanEvents() {
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level) || level.dimension() != ModDimensions.ABYSSAL_OCEAN) {
            return;
        }

        // Vorathyx spawns are let through for every spawn type.
        if (event.getEntity() instanceof VorathyxEntity) {
            return;
        }

        // Only the listed spawn types are cancelled; any other type falls to the empty default and
        // proceeds.
        switch (event.getSpawnType()) {
            case NATURAL, CHUNK_GENERATION, STRUCTURE, SPAWNER, REINFORCEMENT, PATROL, JOCKEY, TRIGGERED ->
                    event.setSpawnCancelled(true);
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getTo() != ModDimensions.ABYSSAL_OCEAN) {
            return;
        }

        AbyssalOceanTemple.preparePlayerArrival(player.level(), player);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != ModDimensions.ABYSSAL_OCEAN) {
            return;
        }

        // Every 20 game ticks, each non-spectator player that playerNeedsArrivalUpgrade flags is
        // prepared again, in addition to the one-time call on dimension change.
        if (level.getGameTime() % 20L == 0L) {
            for (ServerPlayer player : level.players()) {
                if (!player.isSpectator() && AbyssalOceanTemple.playerNeedsArrivalUpgrade(player)) {
                    AbyssalOceanTemple.preparePlayerArrival(level, player);
                }
            }
        }

        // Every 100 ticks, and only while a non-spectator is present, the temple and then the
        // guardian are ensured. At game time 200 both this and the 20-tick check run, with
        // arrivals handled first.
        if (level.getGameTime() % 100L == 0L && level.players().stream().anyMatch(player -> !player.isSpectator())) {
            AbyssalOceanTemple.ensureGenerated(level);
            AbyssalOceanTemple.ensureGuardian(level);
        }
    }
}
