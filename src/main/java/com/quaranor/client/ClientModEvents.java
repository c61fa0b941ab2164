/*
 * Binds each mod entity type to the renderer that draws it. The Dist.CLIENT subscription keeps
 * these renderer classes from being registered on a dedicated server.
 */
package com.quaranor.client;

import com.quaranor.QuaraNor;
import com.quaranor.client.renderer.BrachiosaurusEggRenderer;
import com.quaranor.client.renderer.BrachiosaurusRenderer;
import com.quaranor.client.renderer.TyrannosaurusEggRenderer;
import com.quaranor.client.renderer.TyrannosaurusRenderer;
import com.quaranor.client.renderer.VelociraptorEggRenderer;
import com.quaranor.client.renderer.VelociraptorRenderer;
import com.quaranor.client.renderer.VorathyxJuvenileRenderer;
import com.quaranor.client.renderer.VorathyxRenderer;
import com.quaranor.registry.ModEntities;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = QuaraNor.MOD_ID, value = Dist.CLIENT)
public final class ClientModEvents {
    /**
     * Subscribed but empty, so nothing happens at client setup.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // get() is safe here because deferred entity entries are bound by the time renderers are
        // registered; calling it earlier, as in a static initializer, would find an unbound
        // holder. Each creature and its egg get separate renderers.
        event.registerEntityRenderer(ModEntities.VELOCIRAPTOR.get(), VelociraptorRenderer::new);
        event.registerEntityRenderer(ModEntities.VELOCIRAPTOR_EGG.get(), VelociraptorEggRenderer::new);
        event.registerEntityRenderer(ModEntities.BRACHIOSAURUS.get(), BrachiosaurusRenderer::new);
        event.registerEntityRenderer(ModEntities.BRACHIOSAURUS_EGG.get(), BrachiosaurusEggRenderer::new);
        event.registerEntityRenderer(ModEntities.TYRANNOSAURUS.get(), TyrannosaurusRenderer::new);
        event.registerEntityRenderer(ModEntities.TYRANNOSAURUS_EGG.get(), TyrannosaurusEggRenderer::new);
        event.registerEntityRenderer(ModEntities.VORATHYX.get(), VorathyxRenderer::new);
        event.registerEntityRenderer(ModEntities.VORATHYX_JUVENILE.get(), VorathyxJuvenileRenderer::new);
    }

    private ClientModEvents() {
    }
}
