/*
 * A payload that starts a wave effect on clients. It carries the origin, a horizontal heading, the
 * server game time the wave began, warm-up and run lengths in ticks, and a seed. Because it holds
 * a start time rather than a send time, VorathyxNetwork can send the same wave to a single player
 * later and still give an older start. encode and decode must keep one field order. handle queues
 * the client handler and skips it outside a client distribution.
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

public record TsunamiWavePacket(
        Vec3 origin,
        Vec3 direction,
        long startGameTime,
        int warmupTicks,
        int durationTicks,
        long seed
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TsunamiWavePacket> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "tsunami_wave"));
    public static final StreamCodec<net.minecraft.network.FriendlyByteBuf, TsunamiWavePacket> CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            TsunamiWavePacket::decode
    );

    @Override
    public CustomPacketPayload.Type<TsunamiWavePacket> type() {
        return TYPE;
    }

    public static void encode(TsunamiWavePacket packet, net.minecraft.network.FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.origin.x);
        buffer.writeDouble(packet.origin.y);
        buffer.writeDouble(packet.origin.z);
        // Only x and z are sent, as floats. The y part is dropped here and rebuilt as 0 in decode.
        // The float cast can leave a unit heading very slightly off unit length after the trip.
        buffer.writeFloat((float) packet.direction.x);
        buffer.writeFloat((float) packet.direction.z);
        buffer.writeLong(packet.startGameTime);
        buffer.writeVarInt(packet.warmupTicks);
        buffer.writeVarInt(packet.durationTicks);
        buffer.writeLong(packet.seed);
    }

    public static TsunamiWavePacket decode(net.minecraft.network.FriendlyByteBuf buffer) {
        Vec3 origin = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        // Left-to-right argument evaluation reads x before z, which matches encode.
        Vec3 direction = new Vec3(buffer.readFloat(), 0.0D, buffer.readFloat());
        long startGameTime = buffer.readLong();
        int warmupTicks = buffer.readVarInt();
        int durationTicks = buffer.readVarInt();
        long seed = buffer.readLong();
        return new TsunamiWavePacket(origin, direction, startGameTime, warmupTicks, durationTicks, seed);
    }

    public static void handle(TsunamiWavePacket packet, IPayloadContext context) {
        // The client handler runs on the main thread through enqueueWork, and only when the
        // distribution is a client.
        context.enqueueWork(() -> runWhenClient(() -> VorathyxClientPacketHandler.handleTsunami(packet)));
    }

    private static void runWhenClient(Runnable action) {
        if (FMLEnvironment.getDist().isClient()) {
            action.run();
        }
    }
}
