/*
 * Forwards each decoded encounter packet to its client-side handler. The tornado, tsunami and
 * water beam packets are passed field by field to their renderers' spawn methods, while the
 * presentation and impulse packets go to VorathyxCinematicDirector, which starts the intro or an
 * impulse. Only the tsunami and beam calls pass a start game time; the tornado receives origin,
 * duration and seed.
 */
package com.quaranor.client;

import com.quaranor.client.vfx.VorathyxBlenderTornadoRenderer;
import com.quaranor.client.vfx.VorathyxTsunamiRenderer;
import com.quaranor.client.vfx.VorathyxWaterBeamRenderer;
import com.quaranor.network.BlenderTornadoPacket;
import com.quaranor.network.TsunamiWavePacket;
import com.quaranor.network.VorathyxEncounterImpulsePacket;
import com.quaranor.network.VorathyxPresentationPacket;
import com.quaranor.network.WaterBeamPacket;

public final class VorathyxClientPacketHandler {
    private VorathyxClientPacketHandler() {}

    public static void handleTornado(final BlenderTornadoPacket packet) {
        VorathyxBlenderTornadoRenderer.spawn(packet.origin(), packet.durationTicks(), packet.seed());
    }

    public static void handleTsunami(final TsunamiWavePacket packet) {
        VorathyxTsunamiRenderer.spawn(
                packet.origin(),
                packet.direction(),
                packet.startGameTime(),
                packet.warmupTicks(),
                packet.durationTicks(),
                packet.seed()
        );
    }

    public static void handleWaterBeam(final WaterBeamPacket packet) {
        VorathyxWaterBeamRenderer.spawn(
                packet.origin(),
                packet.direction(),
                packet.length(),
                packet.startGameTime(),
                packet.durationTicks(),
                packet.seed()
        );
    }

    public static void handlePresentation(final VorathyxPresentationPacket packet) {
        VorathyxCinematicDirector.beginIntro(packet);
    }

    public static void handleEncounterImpulse(final VorathyxEncounterImpulsePacket packet) {
        VorathyxCinematicDirector.beginImpulse(packet);
    }
}
