/*
 * A payload that names an entity by network id and carries a start tick and duration for its intro
 * presentation. encode writes a varint id, a long start and a varint duration. decode reads them
 * back inside one constructor call, relying on left-to-right argument evaluation to keep that
 * order. handle queues the client handler on the main thread and skips it outside a client
 * distribution.
 */
package com.quaranor.network;

import com.quaranor.client.VorathyxClientPacketHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VorathyxPresentationPacket(int entityId, long startGameTime, int durationTicks) implements CustomPacketPayload {
    public static final Type<VorathyxPresentationPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "presentation"));
    public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, VorathyxPresentationPacket> CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer)
    );

    @Override
    public Type<VorathyxPresentationPacket> type() {
        return TYPE;
    }

    public static void encode(VorathyxPresentationPacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.entityId);
        buffer.writeLong(packet.startGameTime);
        // When sent through VorathyxNetwork.sendIntroToPlayer, this value is already at least 40.
        buffer.writeVarInt(packet.durationTicks);
    }

    public static VorathyxPresentationPacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        return new VorathyxPresentationPacket(buffer.readVarInt(), buffer.readLong(), buffer.readVarInt());
    }

    public static void handle(VorathyxPresentationPacket packet, IPayloadContext context) {
        // The distribution check inside the task means the client handler is called only on a
        // client.
        context.enqueueWork(() -> runWhenClient(() -> VorathyxClientPacketHandler.handlePresentation(packet)));
    }

    private static void runWhenClient(Runnable action) {
        if (FMLEnvironment.getDist().isClient()) {
            action.run();
        }
    }
}
