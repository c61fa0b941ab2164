/*
 * Entry point for the mod. The loader builds it with the mod event bus, and the constructor gives
 * that bus to each deferred registry and hooks network setup before it logs startup.
 */
package com.quaranor;

import com.quaranor.network.VorathyxNetwork;
import com.quaranor.registry.ModBlocks;
import com.quaranor.registry.ModCreativeTabs;
import com.quaranor.registry.ModEntities;
import com.quaranor.registry.ModItems;
import com.quaranor.registry.ModSounds;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(QuaraNor.MOD_ID)
public final class QuaraNor {
    public static final String MOD_ID = "extinction_echoes";
    public static final Logger LOGGER = LogUtils.getLogger();

    public QuaraNor(IEventBus modEventBus, ModContainer container) {
        ModBlocks.BLOCKS.register(modEventBus);
        ModEntities.ENTITY_TYPES.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);
        ModCreativeTabs.CREATIVE_TABS.register(modEventBus);
        // Only a method reference is attached here; the bus calls VorathyxNetwork.register later,
        // when that event fires.
        modEventBus.addListener(VorathyxNetwork::register);
        LOGGER.info("Loading Extinction Echoes");
    }
}
