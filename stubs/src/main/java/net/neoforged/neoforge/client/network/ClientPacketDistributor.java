// Stand-in for NeoForge's client-to-server packet sender.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        // Handled at once in-process, not sent over a connection.
        PacketDistributor.deliverToServer(payload);
    }
}
