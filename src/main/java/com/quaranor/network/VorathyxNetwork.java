/*
 * Registers the server-to-client payloads under one protocol string, then builds and sends each
 * effect. Builders normalise input before packing: directions get unit length with a +z fallback
 * for near-zero vectors, durations and ranges get lower bounds, and encounter strength is clamped.
 * Tornado, tsunami and beam broadcasts reach every player in the level. Intro and encounter sends
 * skip spectators and players beyond a distance. Tornado seeds are random, while tsunami and beam
 * seeds come from origin and start time, so a later per-player send with the same start time
 * rebuilds the same seed.
 */
package com.quaranor.network;

import com.quaranor.entity.VorathyxEntity;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class VorathyxNetwork {
    /**
     * Every payload below is registered under this one string.
     */
    private static final String PROTOCOL = "5";
    /**
     * Stored squared so distance checks skip the square root: 360 × 360 = 129600.
     */
    private static final double PRESENTATION_RANGE_SQR = 360.0D * 360.0D;
    private VorathyxNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        // playToClient marks each payload as server-to-client and pairs its type id with its codec
        // and handler.
        registrar.playToClient(BlenderTornadoPacket.TYPE, BlenderTornadoPacket.CODEC, (packet, context) -> BlenderTornadoPacket.handle(packet, context));
        registrar.playToClient(TsunamiWavePacket.TYPE, TsunamiWavePacket.CODEC, (packet, context) -> TsunamiWavePacket.handle(packet, context));
        registrar.playToClient(WaterBeamPacket.TYPE, WaterBeamPacket.CODEC, (packet, context) -> WaterBeamPacket.handle(packet, context));
        registrar.playToClient(VorathyxPresentationPacket.TYPE, VorathyxPresentationPacket.CODEC, (packet, context) -> VorathyxPresentationPacket.handle(packet, context));
        registrar.playToClient(VorathyxEncounterImpulsePacket.TYPE, VorathyxEncounterImpulsePacket.CODEC, (packet, context) -> VorathyxEncounterImpulsePacket.handle(packet, context));
    }

    public static void sendBlenderTornado(ServerLevel level, Vec3 origin, int durationTicks) {
        // The seed comes from the level random, so unlike the wave and beam seeds it cannot be
        // rebuilt later for a single player.
        BlenderTornadoPacket packet = new BlenderTornadoPacket(origin, durationTicks, level.getRandom().nextLong());
        level.players().forEach(player -> PacketDistributor.sendToPlayer(player, packet));
    }

    public static void sendTsunamiWave(ServerLevel level, Vec3 origin, Vec3 direction, int warmupTicks, int durationTicks) {
        TsunamiWavePacket packet = tsunamiWavePacket(origin, direction, level.getGameTime(), warmupTicks, durationTicks);
        level.players().forEach(player -> sendToPlayer(player, packet));
    }

    public static void sendTsunamiWaveToPlayer(ServerPlayer player, Vec3 origin, Vec3 direction, long startGameTime, int warmupTicks, int durationTicks) {
        sendToPlayer(player, tsunamiWavePacket(origin, direction, startGameTime, warmupTicks, durationTicks));
    }

    private static TsunamiWavePacket tsunamiWavePacket(Vec3 origin, Vec3 direction, long startGameTime, int warmupTicks, int durationTicks) {
        // y is zeroed before normalising because the packet carries only x and z. For example, (3,
        // 5, 4) becomes (0.6, 0, 0.8). A straight-up or zero direction falls back to +z.
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        if (horizontal.lengthSqr() < 1.0E-6D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // Each effect passes its own salt, so a wave and a beam from the same spot and tick still
        // get different seeds.
        return new TsunamiWavePacket(origin, horizontal.normalize(), startGameTime, warmupTicks, durationTicks, presentationSeed(origin, startGameTime, 6076294116844325196L));
    }

    public static void sendWaterBeam(ServerLevel level, Vec3 origin, Vec3 direction, float range, int durationTicks) {
        WaterBeamPacket packet = waterBeamPacket(origin, direction, range, level.getGameTime(), durationTicks);
        level.players().forEach(player -> sendToPlayer(player, packet));
    }

    public static void sendWaterBeamToPlayer(ServerPlayer player, Vec3 origin, Vec3 direction, float range, long startGameTime, int durationTicks) {
        sendToPlayer(player, waterBeamPacket(origin, direction, range, startGameTime, durationTicks));
    }

    private static WaterBeamPacket waterBeamPacket(Vec3 origin, Vec3 direction, float range, long startGameTime, int durationTicks) {
        // Unlike the wave, the beam keeps its vertical component. Only a near-zero vector is
        // replaced with +z.
        Vec3 normalizedDirection = direction.lengthSqr() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : direction.normalize();
        // Range is raised to at least 1 and duration to at least 4 ticks. For example, range 0.2
        // becomes 1 and a duration of 2 becomes 4.
        return new WaterBeamPacket(origin, normalizedDirection, Math.max(1.0F, range), startGameTime, Math.max(4, durationTicks), presentationSeed(origin, startGameTime, 6287399211495474497L));
    }

    public static void sendIntro(ServerLevel level, VorathyxEntity entity, long startGameTime, int durationTicks) {
        for (ServerPlayer player : level.players()) {
            // Players are taken from the entity's level here, so the level test in
            // sendIntroToPlayer passes and only spectator status and distance filter them.
            if (!player.isSpectator() && player.distanceToSqr(entity) <= PRESENTATION_RANGE_SQR) {
                sendIntroToPlayer(player, entity, startGameTime, durationTicks);
            }
        }
    }

    public static void sendIntroToPlayer(ServerPlayer player, VorathyxEntity entity, long startGameTime, int durationTicks) {
        // Players in another level are rejected, since their distance to the entity is not
        // comparable. Spectators and anyone farther than 360 blocks are rejected too.
        if (player.isSpectator() || player.level() != entity.level() || player.distanceToSqr(entity) > PRESENTATION_RANGE_SQR) {
            return;
        }
        // The intro lasts at least 40 ticks, even if a shorter duration is asked for.
        PacketDistributor.sendToPlayer(player, new VorathyxPresentationPacket(entity.getId(), startGameTime, Math.max(40, durationTicks)));
    }

    public static void sendEncounterImpulse(Entity entity, VorathyxEncounterImpulsePacket.Kind kind, float strength, int durationTicks) {
        sendEncounterImpulse(entity, entity.position(), kind, strength, durationTicks, null);
    }

    public static void sendEncounterImpulse(Entity entity, VorathyxEncounterImpulsePacket.Kind kind, float strength, int durationTicks, @Nullable Component stageText) {
        sendEncounterImpulse(entity, entity.position(), kind, strength, durationTicks, stageText);
    }

    public static void sendEncounterImpulse(Entity entity, Vec3 origin, VorathyxEncounterImpulsePacket.Kind kind, float strength, int durationTicks, @Nullable Component stageText) {
        // A client-side level, a null origin or kind, or a NaN or infinite coordinate ends the
        // call without sending anything.
        if (!(entity.level() instanceof ServerLevel level) || origin == null || kind == null || !isFinite(origin)) {
            return;
        }

        // NaN or infinite strength becomes 0, and other values are clamped to [0, 2]. For example,
        // 3.5 becomes 2 and -1 becomes 0. A result of 0 sends nothing.
        float clampedStrength = Float.isFinite(strength) ? Math.max(0.0F, Math.min(2.0F, strength)) : 0.0F;
        if (clampedStrength <= 0.0F) {
            return;
        }

        // Duration is clamped to 4 to 200 ticks, so 1 becomes 4 and 500 becomes 200.
        int clampedDuration = Math.max(4, Math.min(200, durationTicks));
        VorathyxEncounterImpulsePacket packet = new VorathyxEncounterImpulsePacket(
                entity.getId(),
                origin,
                level.getGameTime(),
                clampedStrength,
                clampedDuration,
                kind,
                stageText
        );

        // Reach depends on kind; IMPACT's 176 squares to 30976. Distance is measured from origin,
        // which can differ from the entity's position.
        double rangeSqr = kind.range() * kind.range();
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.position().distanceToSqr(origin) <= rangeSqr) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
    }

    private static boolean isFinite(Vec3 vec) {
        return Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z);
    }

    private static void sendToPlayer(ServerPlayer player, CustomPacketPayload packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    // Deterministic seed from start time, salt and origin, so every client renders the same effect
    private static long presentationSeed(Vec3 origin, long startGameTime, long salt) {
        long value = startGameTime ^ salt;
        value ^= Double.doubleToLongBits(origin.x);
        // Rotating between the XORs moves each coordinate's bits to different positions, so
        // swapped coordinates generally give a different seed.
        value = Long.rotateLeft(value, 17);
        value ^= Double.doubleToLongBits(origin.y);
        value = Long.rotateLeft(value, 23);
        value ^= Double.doubleToLongBits(origin.z);
        return Long.rotateLeft(value, 31);
    }
}
