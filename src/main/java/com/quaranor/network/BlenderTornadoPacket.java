/*
 * A server-to-client payload that starts a tornado effect at a point for a given number of ticks.
 * It also carries a seed, so every receiver can drive the same randomness. CODEC routes through
 * encode and decode, which must agree on field order: three doubles for the origin, a varint
 * duration, then the long seed. handle queues the work on the main thread and calls the client
 * handler only in a client distribution.
 */
package com.quaranor.network;

import com.quaranor.client.VorathyxClientPacketHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BlenderTornadoPacket(Vec3 origin, int durationTicks, long seed) implements CustomPacketPayload {
    /**
     * VorathyxNetwork registers this id together with CODEC. Both sides must use the same
     * namespace and path for the payload to be matched.
     */
    public static final CustomPacketPayload.Type<BlenderTornadoPacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "blender_tornado"));
    public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, BlenderTornadoPacket> CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            buffer -> decode(buffer)
    );

    @Override
    public CustomPacketPayload.Type<BlenderTornadoPacket> type() {
        return TYPE;
    }

    public static void encode(BlenderTornadoPacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.origin.x);
        buffer.writeDouble(packet.origin.y);
        buffer.writeDouble(packet.origin.z);
        // A varint keeps small tick counts to one byte. A negative duration would take five bytes.
        buffer.writeVarInt(packet.durationTicks);
        buffer.writeLong(packet.seed);
    }

    public static BlenderTornadoPacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the three readDouble calls yield x, y, z in
        // the order encode wrote them.
        return new BlenderTornadoPacket(
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.readVarInt(),
                buffer.readLong()
        );
    }

    public static void handle(BlenderTornadoPacket packet, IPayloadContext context) {
        // The distribution check runs inside the queued task, so the call into the client handler
        // is skipped when not running as a client.
        context.enqueueWork(() -> runWhenClient(() -> VorathyxClientPacketHandler.handleTornado(packet)));
    }

    private static void runWhenClient(Runnable action) {
        if (FMLEnvironment.getDist().isClient()) {
            action.run();
        }
    }
}
