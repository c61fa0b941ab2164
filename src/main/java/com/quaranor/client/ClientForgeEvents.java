/*
 * Sends client-only game events to the Vorathyx effect renderers and the cinematic director, which
 * keep their own static state. Each client tick advances the storm, and each frame draws the
 * effects in a fixed order after the level. The camera and GUI hooks let the director take over
 * the view. Logging out clears all five so no state carries into the next world.
 */
package com.quaranor.client;

import com.quaranor.QuaraNor;
import com.quaranor.client.vfx.VorathyxBlenderTornadoRenderer;
import com.quaranor.client.vfx.VorathyxStormRenderer;
import com.quaranor.client.vfx.VorathyxTsunamiRenderer;
import com.quaranor.client.vfx.VorathyxWaterBeamRenderer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = QuaraNor.MOD_ID, value = Dist.CLIENT)
public final class ClientForgeEvents {
    private ClientForgeEvents() {
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent.AfterLevel event) {
        // Clouds draw first and rain last, so rain lies over the tsunami, beam and tornado drawn
        // between them.
        VorathyxStormRenderer.renderClouds(event);
        VorathyxTsunamiRenderer.render(event);
        VorathyxWaterBeamRenderer.render(event);
        VorathyxBlenderTornadoRenderer.render(event);
        VorathyxStormRenderer.renderRain(event);
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        // This runs on the Post phase, so storm state advances once per client tick, after the
        // game's own update.
        VorathyxStormRenderer.tickClient();
    }

    @SubscribeEvent
    public static void computeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        VorathyxCinematicDirector.applyCamera(event);
    }

    @SubscribeEvent
    public static void renderGui(RenderGuiEvent.Post event) {
        VorathyxCinematicDirector.renderGui(event);
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        VorathyxBlenderTornadoRenderer.clear();
        VorathyxTsunamiRenderer.clear();
        VorathyxWaterBeamRenderer.clear();
        VorathyxStormRenderer.clear();
        VorathyxCinematicDirector.clear();
    }
}
