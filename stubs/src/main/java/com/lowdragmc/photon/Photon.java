// Stand-in for Photon's mod entry: registers Photon's own payload on the mod bus.
package com.lowdragmc.photon;

import com.lowdragmc.photon.command.BlockEffectCommand;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Photon {
    private Photon() {
    }

    /** The loader adds this as a mod-bus listener, as Photon's own mod class would. */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("photon").playToClient(BlockEffectCommand.TYPE, BlockEffectCommand.STREAM_CODEC,
                (command, context) -> context.enqueueWork(command::handleClient));
    }
}
