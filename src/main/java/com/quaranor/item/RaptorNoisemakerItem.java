/*
 * A consumable noisemaker: use traces the player's look up to 18 blocks and stops at the first
 * block or fluid. On the server it then plays a bell and a wood sound with spark particles at that
 * point, sets a cooldown and removes one item unless the player can build instantly.
 */
package com.quaranor.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RaptorNoisemakerItem extends Item {
    private static final double THROW_DISTANCE = 18.0D;

    public RaptorNoisemakerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(THROW_DISTANCE));
        // Fluids stop the trace too, so aiming at water puts the noise on the water surface.
        HitResult hit = level.clip(new ClipContext(
                eye,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                player
        ));
        // With nothing hit, the noise lands at the full 18-block end point, in mid-air if need be.
        Vec3 location = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();

        // The trace also runs on the client, but only the server plays sounds, spawns particles,
        // sets the cooldown and consumes the stack.
        if (level instanceof ServerLevel serverLevel) {
            // Both sounds play at the hit location rather than at the player, and the null player
            // argument lets the user hear them too.
            serverLevel.playSound(null, location.x, location.y, location.z, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 1.35F, 0.65F);
            serverLevel.playSound(null, location.x, location.y, location.z, SoundEvents.WOOD_HIT, SoundSource.PLAYERS, 0.8F, 1.3F);
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, location.x, location.y + 0.15D, location.z, 14, 0.25D, 0.2D, 0.25D, 0.04D);
            player.getCooldowns().addCooldown(new ItemStack(this), 30);
            // Players with instant build keep the item.
            if (!player.getAbilities().instabuild) stack.shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.extinction_echoes.raptor_noisemaker")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.extinction_echoes.raptor_noisemaker.use")
                .withStyle(ChatFormatting.YELLOW));
    }
}
