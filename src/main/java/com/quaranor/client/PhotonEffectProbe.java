/*
 * Once a client world exists, checks on a single tick whether the three Vorathyx Photon effects
 * resolve. It logs the result for each one and has no effect on gameplay.
 */
package com.quaranor.client;

import com.quaranor.QuaraNor;
import com.quaranor.vfx.VorathyxPhotonEffects;
import com.lowdragmc.photon.client.fx.FX;
import com.lowdragmc.photon.client.fx.FXHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = QuaraNor.MOD_ID, value = Dist.CLIENT)
public final class PhotonEffectProbe {
    /**
     * Set before the lookups run, so the probe happens once per client session even if a lookup
     * throws; nothing resets it on logout.
     */
    private static boolean probed;

    private PhotonEffectProbe() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Skipped until a level exists, so the probe runs on the first tick inside a world rather
        // than on the title screen.
        if (probed || Minecraft.getInstance().level == null) {
            return;
        }
        probed = true;
        for (Identifier id : new Identifier[]{
                VorathyxPhotonEffects.WATER_TORNADO,
                VorathyxPhotonEffects.TSUNAMI,
                VorathyxPhotonEffects.WATER_BEAM}) {
            // Each lookup is guarded separately, so one failing effect does not stop the others
            // being checked.
            try {
                FX fx = FXHelper.getFX(id);
                if (fx == null) {
                    QuaraNor.LOGGER.warn("photon probe: {} did not load", id);
                } else {
                    QuaraNor.LOGGER.info("photon probe: {} loaded, data {}", id,
                            fx.getFxData() == null ? "absent" : "present");
                }
            } catch (RuntimeException exception) {
                QuaraNor.LOGGER.warn("photon probe: {} threw {}", id, exception.toString());
            }
        }
    }
}
