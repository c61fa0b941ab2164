/*
 * A payload for a short encounter cue tied to an entity id. It carries an origin, start tick,
 * strength, duration, a Kind and optional stage text. encode writes the fields in a fixed order
 * and decode must read them back in exactly that order. The optional text is preceded by a
 * boolean, so a null text costs one false byte. Kind supplies a wire id and a distance that
 * VorathyxNetwork uses to choose which players receive the packet.
 */
package com.quaranor.network;

import com.quaranor.client.VorathyxClientPacketHandler;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VorathyxEncounterImpulsePacket(
        int entityId,
        Vec3 origin,
        long startGameTime,
        float strength,
        int durationTicks,
        Kind kind,
        @Nullable Component stageText
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VorathyxEncounterImpulsePacket> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "encounter_impulse"));

    public static final StreamCodec<FriendlyByteBuf, VorathyxEncounterImpulsePacket> CODEC = StreamCodec.of(
            (buffer, packet) -> encode(packet, buffer),
            VorathyxEncounterImpulsePacket::decode
    );

    @Override
    public CustomPacketPayload.Type<VorathyxEncounterImpulsePacket> type() {
        return TYPE;
    }

    public static void encode(VorathyxEncounterImpulsePacket packet, FriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.entityId);
        buffer.writeDouble(packet.origin.x);
        buffer.writeDouble(packet.origin.y);
        buffer.writeDouble(packet.origin.z);
        buffer.writeLong(packet.startGameTime);
        buffer.writeFloat(packet.strength);
        buffer.writeVarInt(packet.durationTicks);
        // The id goes out as one byte and decode reads it unsigned, so ids 0 to 255 arrive
        // unchanged.
        buffer.writeByte(packet.kind.id());
        // The flag must be written before the text because decode reads the flag first to decide
        // whether a component follows.
        buffer.writeBoolean(packet.stageText != null);
        if (packet.stageText != null) {
            ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.encode(buffer, packet.stageText);
        }
    }

    public static VorathyxEncounterImpulsePacket decode(FriendlyByteBuf buffer) {
        int entityId = buffer.readVarInt();
        Vec3 origin = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        long startGameTime = buffer.readLong();
        float strength = buffer.readFloat();
        int durationTicks = buffer.readVarInt();
        // An unrecognised id does not throw. It decodes as IMPACT, so a byte of 9 becomes IMPACT.
        Kind kind = Kind.byId(buffer.readUnsignedByte());
        Component stageText = buffer.readBoolean()
                ? ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC.decode(buffer)
                : null;
        return new VorathyxEncounterImpulsePacket(entityId, origin, startGameTime, strength, durationTicks, kind, stageText);
    }

    public static void handle(VorathyxEncounterImpulsePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> runWhenClient(() -> VorathyxClientPacketHandler.handleEncounterImpulse(packet)));
    }

    private static void runWhenClient(Runnable action) {
        if (FMLEnvironment.getDist().isClient()) {
            action.run();
        }
    }

    /**
     * Each constant pairs a wire id with a send distance in blocks. byId indexes values()
     * directly, so each id must equal its constant's ordinal. Reordering the constants or
     * numbering them out of sequence changes what decode produces.
     */
    public enum Kind {
        RUMBLE(0, 224.0D),
        IMPACT(1, 176.0D),
        BREACH(2, 256.0D),
        SECTION_BREAK(3, 208.0D),
        CORE_EXPOSED(4, 256.0D),
        VICTORY(5, 224.0D);

        private final int id;
        private final double range;

        Kind(int id, double range) {
            this.id = id;
            this.range = range;
        }

        public int id() {
            return id;
        }

        public double range() {
            return range;
        }

        public static Kind byId(int id) {
            Kind[] values = values();
            // Ids outside 0 to values.length - 1 fall back to IMPACT. For example, id 3 gives
            // SECTION_BREAK and id -1 gives IMPACT.
            return id >= 0 && id < values.length ? values[id] : IMPACT;
        }
    }
}
