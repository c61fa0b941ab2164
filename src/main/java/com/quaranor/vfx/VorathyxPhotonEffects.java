package com.quaranor.vfx;

import com.quaranor.QuaraNor;
import com.quaranor.network.VorathyxNetwork;
import com.lowdragmc.photon.command.BlockEffectCommand;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Spawns Vorathyx's water VFX through Photon.
 *
 * <p>Each effect is sent to every player in the level as a
 * {@link BlockEffectCommand} with an explicit location, rotation and scale,
 * {@code forcedDeath} set and {@code checkState=false}.
 */
public final class VorathyxPhotonEffects {

    /**
     * Lifetime handed to the networked beam; the Photon effect has no duration of its own.
     */
    private static final int WATER_BEAM_DURATION = 44;
    // Upper bound for the beam length; also the length that maps to a Z scale of 1.
    private static final float WATER_BEAM_LENGTH = 180.0F;
    private static final int TORNADO_DURATION = 96;

    public static final Identifier WATER_TORNADO = Identifier.fromNamespaceAndPath("extinction_echoes", "water_tornado");
    public static final Identifier TSUNAMI = Identifier.fromNamespaceAndPath("extinction_echoes", "tsunami");
    public static final Identifier WATER_BEAM = Identifier.fromNamespaceAndPath("extinction_echoes", "water_beam");

    private VorathyxPhotonEffects() {
    }

    /** A swirling water column: the networked tornado plus a Photon effect. */
    public static void waterTornado(ServerLevel level, Vec3 center) {
        VorathyxNetwork.sendBlenderTornado(level, center, TORNADO_DURATION);
        play(level, WATER_TORNADO, center, Vec3.ZERO, new Vec3(3.25, 3.25, 3.25));
    }

    /** Sends the tsunami wave, facing the horizontal part of the given direction. */
    public static void tsunami(ServerLevel level, Vec3 center, Vec3 faceDirection, int warmupTicks, int durationTicks) {
        VorathyxNetwork.sendTsunamiWave(level, center, normalizeHorizontal(faceDirection), warmupTicks, durationTicks);
    }

    /** Plays the tsunami effect turned toward the horizontal facing direction. */
    public static void tsunamiCrest(ServerLevel level, Vec3 position, Vec3 faceDirection) {
        Vec3 horizontal = normalizeHorizontal(faceDirection);
        // Yaw that turns the effect's +Z axis toward the horizontal facing.
        double yaw = Math.toDegrees(Math.atan2(-horizontal.x, horizontal.z));
        play(level, TSUNAMI, position, new Vec3(0.0, yaw, 0.0), new Vec3(4.5, 4.5, 4.5));
    }

    /**
     * Sends the networked water beam and plays the matching Photon effect,
     * stretched along Z by the clamped beam length.
     */
    public static void waterBeam(ServerLevel level, Vec3 origin, Vec3 direction, float length) {
        // A near-zero direction has no usable normal, so the beam falls back to +Z instead of
        // normalizing a zero vector.
        Vec3 facing = direction.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : direction.normalize();
        // Keeps the length within 1 to 180. For example, 0.2 becomes 1 and 400 becomes 180.
        float clampedLength = Math.min(WATER_BEAM_LENGTH, Math.max(1.0F, length));
        VorathyxNetwork.sendWaterBeam(level, origin, facing, clampedLength, WATER_BEAM_DURATION);
        // Positive pitch tilts the effect downward, so facing straight up (y = 1) gives -90
        // degrees.
        double pitch = Math.toDegrees(Math.atan2(-facing.y, Math.sqrt(facing.x * facing.x + facing.z * facing.z)));
        double yaw = Math.toDegrees(Math.atan2(-facing.x, facing.z));
        // Only Z stretches with length: 180 gives a Z scale of 1 and 45 gives 0.25, while X and Y
        // stay 2.025.
        play(level, WATER_BEAM, origin, new Vec3(pitch, yaw, 0.0), new Vec3(2.025, 2.025, clampedLength / WATER_BEAM_LENGTH));
    }

    public static void biteSnap(ServerLevel level, Vec3 mouth, Vec3 faceDirection) {
        Vec3 horizontal = normalizeHorizontal(faceDirection);
        // The yaw is computed as in tsunamiCrest, so facing +X gives -90 degrees, shown with a
        // smaller tsunami effect.
        double yaw = Math.toDegrees(Math.atan2(-horizontal.x, horizontal.z));
        play(level, TSUNAMI, mouth, new Vec3(0.0, yaw, 0.0), new Vec3(1.6, 1.6, 1.6));
    }

    public static void roarShockwave(ServerLevel level, Vec3 mouth) {
        play(level, TSUNAMI, mouth, Vec3.ZERO, new Vec3(5.0, 3.0, 5.0));
    }

    public static void sectionBreak(ServerLevel level, Vec3 center) {
        play(level, WATER_TORNADO, center, Vec3.ZERO, new Vec3(3.0, 3.0, 3.0));
    }

    private static Vec3 normalizeHorizontal(Vec3 vector) {
        Vec3 horizontal = new Vec3(vector.x, 0.0, vector.z);
        // A vertical or zero vector has no horizontal part, so it maps to +Z and the yaw becomes
        // 0.
        return horizontal.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
    }

    private static void play(ServerLevel level, Identifier effect, Vec3 position, Vec3 rotation, Vec3 scale) {
        // The position is split into its containing block plus a fractional offset. For example, x
        // = -0.25 gives block -1 and offset 0.75, and together they recover the exact point.
        BlockPos cell = BlockPos.containing(position);

        BlockEffectCommand command = new BlockEffectCommand();
        command.setLocation(effect);
        command.setPos(cell);
        command.setOffset(position.subtract(Vec3.atLowerCornerOf(cell)));
        command.setRotation(rotation);
        command.setScale(scale);
        command.setDelay(0);
        command.setForcedDeath(true);
        command.setAllowMulti(true);
        command.setCheckState(false);

        List<ServerPlayer> players = level.players();
        // Every player in the level gets the packet whatever their distance. With no players
        // nothing is sent, but the call is still logged.
        players.forEach(player -> PacketDistributor.sendToPlayer(player, command));
        QuaraNor.LOGGER.info(
                "photon effect {} at {} {} {} -> {} player(s), scale {}",
                effect,
                cell.getX(),
                cell.getY(),
                cell.getZ(),
                players.size(),
                scale);
    }
}
