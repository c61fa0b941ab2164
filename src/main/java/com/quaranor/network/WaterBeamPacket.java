/*
 * Carries one water beam's origin, direction, length, start game tick, duration and seed from one
 * side to the other. `CODEC` delegates to `encode` and `decode`, which must write and read the
 * fields in the same fixed order. On receipt, `handle` queues the work onto the main thread, and
 * `runWhenClient` passes the packet to the client handler only on a client distribution.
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

public record WaterBeamPacket(
        Vec3 origin,
        Vec3 direction,
        float length,
        long startGameTime,
        int durationTicks,
        long seed) implements CustomPacketPayload {
    /**
     * Wire identifier for this payload; both sides must use the same namespace and path or the
     * payload is not matched.
     */
    public static final Type<WaterBeamPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("extinction_echoes", "water_beam"));
    public static final StreamCodec<FriendlyByteBuf, WaterBeamPacket> CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            WaterBeamPacket::decode);

    @Override
    public Type<WaterBeamPacket> type() {
        return TYPE;
    }

    public static void encode(WaterBeamPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.origin.x);
        buffer.writeDouble(packet.origin.y);
        buffer.writeDouble(packet.origin.z);
        // Direction is narrowed to float on the wire while origin keeps full double precision, so
        // a component such as 0.1 arrives as the nearest float value.
        buffer.writeFloat((float) packet.direction.x);
        buffer.writeFloat((float) packet.direction.y);
        buffer.writeFloat((float) packet.direction.z);
        buffer.writeFloat(packet.length);
        buffer.writeLong(packet.startGameTime);
        // VarInt keeps small tick counts compact: a duration of 40 fits in one byte, while any
        // negative value takes five.
        buffer.writeVarInt(packet.durationTicks);
        buffer.writeLong(packet.seed);
    }

    public static WaterBeamPacket decode(FriendlyByteBuf buffer) {
        // Reads mirror the write order exactly, and Java evaluates constructor arguments left to
        // right, so x, y and z are taken in sequence.
        Vec3 origin = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        Vec3 direction = new Vec3(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
        return new WaterBeamPacket(
                origin,
                direction,
                buffer.readFloat(),
                buffer.readLong(),
                buffer.readVarInt(),
                buffer.readLong());
    }

    public static void handle(WaterBeamPacket packet, IPayloadContext context) {
        // enqueueWork moves the call off the network thread onto the main game thread before the
        // client handler touches any game state.
        context.enqueueWork(() -> runWhenClient(() -> VorathyxClientPacketHandler.handleWaterBeam(packet)));
    }

    private static void runWhenClient(Runnable action) {
        if (FMLEnvironment.getDist().isClient()) {
            action.run();
        }
    }
}
