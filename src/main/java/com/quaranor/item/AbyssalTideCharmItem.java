/*
 * Moves a server player between the overworld and the abyssal ocean dimension. Using it inside the
 * abyssal dimension returns the player to the overworld surface above their current X/Z. Using it
 * in any other dimension first requires the player to stand in water three blocks deep, then
 * places them at a fixed point in the abyssal dimension, where the temple code prepares the
 * arrival. Client-side calls only return success, so every teleport and message happens on the
 * server.
 */
package com.quaranor.item;

import com.quaranor.world.AbyssalOceanTemple;
import com.quaranor.world.ModDimensions;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public final class AbyssalTideCharmItem extends Item {
    /**
     * Number of stacked blocks, starting at the player's feet block and going up, that must all
     * hold water before the charm will descend.
     */
    private static final int REQUIRED_DEPTH = 3;

    public AbyssalTideCharmItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Client calls and non-server players get SUCCESS without any effect; only the server path
        // below acts.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer) || level.getServer() == null) {
            return InteractionResult.SUCCESS;
        }
        // Inside the abyssal dimension the charm only surfaces, and the water-depth check below is
        // skipped.
        if (level.dimension() == ModDimensions.ABYSSAL_OCEAN) {
            ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
            if (overworld == null) {
                // Without an overworld level the player stays where they are.
                return InteractionResult.FAIL;
            }
            // Surface height is read at the player's current X/Z in the overworld, in a chunk loaded
            // first since an unloaded column has no height. Leaves are ignored, so trees do not lift
            // the arrival point.
            overworld.getChunk(serverPlayer.getBlockX() >> 4, serverPlayer.getBlockZ() >> 4);
            double surface = overworld.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    serverPlayer.getBlockX(), serverPlayer.getBlockZ()
            );
            // Keeps the player's exact X/Z and facing; Y is the reported height plus one, so a
            // height of 64 places the player at Y 65.
            serverPlayer.teleportTo(overworld, serverPlayer.getX(), surface + 1.0D, serverPlayer.getZ(), Set.of(), serverPlayer.getYRot(), serverPlayer.getXRot(), false);
            serverPlayer.sendSystemMessage(Component.translatable("message.extinction_echoes.tide_charm.surfaced"), true);
            sound(overworld, serverPlayer);
            return InteractionResult.SUCCESS;
        }
        // Descending needs standing water; otherwise the player gets a hint message on the action
        // bar and the use fails.
        if (!isDeepEnough(level, serverPlayer)) {
            serverPlayer.sendSystemMessage(Component.translatable("message.extinction_echoes.tide_charm.needs_water"), true);
            return InteractionResult.FAIL;
        }

        ServerLevel abyssal = level.getServer().getLevel(ModDimensions.ABYSSAL_OCEAN);
        if (abyssal == null) return InteractionResult.FAIL;
        // Arrival is always at block centre (0.5, 0.5) on the dimension's surface Y, wherever the
        // charm was used.
        serverPlayer.teleportTo(abyssal, 0.5D, ModDimensions.ABYSSAL_OCEAN_SURFACE_Y, 0.5D, Set.of(), serverPlayer.getYRot(), serverPlayer.getXRot(), false);
        // Runs after the teleport, with the player already placed in the abyssal level.
        AbyssalOceanTemple.preparePlayerArrival(abyssal, serverPlayer);
        sound(abyssal, serverPlayer);
        return InteractionResult.SUCCESS;
    }

    /**
     * Tests the feet block and the blocks above it at offsets 0, 1 and 2 for REQUIRED_DEPTH 3. The
     * first block without water ends the check with false. Any fluid tagged as water counts,
     * flowing water included.
     */
    private static boolean isDeepEnough(Level level, Player player) {
        BlockPos pos = player.blockPosition();
        for (int i = 0; i < REQUIRED_DEPTH; i++) {
            if (!level.getFluidState(pos.above(i)).is(FluidTags.WATER)) return false;
        }
        return true;
    }

    /**
     * Called after the teleport, so the sound plays at the player's new position in the
     * destination level; the null player argument lets the user hear it too.
     */
    private static void sound(ServerLevel level, ServerPlayer player) {
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.2F, 0.7F);
    }
}
