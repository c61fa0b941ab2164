/*
 * Subscribes on the client side to the entity renderer registration event but does nothing with
 * it, so this class adds no renderers.
 */
package com.quaranor.enclosure.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client setup subscriber; no entity renderers are registered.
 */
@EventBusSubscriber(modid = "extinction_echoes", value = Dist.CLIENT)
public final class EnclosureClientSetup {

    private EnclosureClientSetup() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers e) {
        // Intentionally empty.
    }
}
