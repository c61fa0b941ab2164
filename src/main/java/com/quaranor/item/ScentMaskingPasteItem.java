/*
 * An item with no gameplay effect yet, built the same way as the training whistle. On the server,
 * use sends a fixed chat line, plays a honey-block sound and starts a one-second cooldown. The
 * tooltip shows two fixed lines marking it as inactive.
 */
package com.quaranor.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class ScentMaskingPasteItem extends Item {
    public ScentMaskingPasteItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The server-only guard stops the broadcast sound and the chat line from happening a
        // second time on the client.
        if (!level.isClientSide()) {
            player.sendSystemMessage(Component.literal("Scent tracking is not part of the 0.10 circling and pounce foundation."));
            // Volume 0.55 and pitch 0.8 play a quieter, lower version of the block-placing sound.
            level.playSound(null, player.blockPosition(), SoundEvents.HONEY_BLOCK_PLACE, SoundSource.PLAYERS, 0.55F, 0.8F);
            player.getCooldowns().addCooldown(new ItemStack(this), 20);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltipAdder, TooltipFlag tooltipFlag) {
        // The lines do not depend on the stack or the flag: gray text first, then the status in
        // dark green.
        tooltipAdder.accept(Component.literal("Reserved for a future scent system").withStyle(ChatFormatting.GRAY));
        tooltipAdder.accept(Component.literal("Currently inactive").withStyle(ChatFormatting.DARK_GREEN));
    }
}
