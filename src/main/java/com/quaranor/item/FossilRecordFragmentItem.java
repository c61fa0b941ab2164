/*
 * On server-side use, adds one to a per-player read counter kept in the player's persistent data,
 * capped at 12, reports the new count in chat and sets a short cooldown. The client side only
 * returns success.
 */
package com.quaranor.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class FossilRecordFragmentItem extends Item {
    /**
     * Key in the player's persistent data under which the count is kept, so the count belongs to
     * the player rather than to any item stack.
     */
    private static final String READ_COUNT = "QuaraNorFossilRecordsRead";

    public FossilRecordFragmentItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        if (!level.isClientSide()) {
            // A missing key reads as 0, so the first use stores 1; once the count reaches 12,
            // later uses keep storing 12.
            int count = Math.min(12, player.getPersistentData().getIntOr(READ_COUNT, 0) + 1);
            player.getPersistentData().putInt(READ_COUNT, count);
            player.sendSystemMessage(Component.translatable("message.extinction_echoes.fossil_record_read", count));
            // The 10-tick cooldown is taken from a default stack of this item rather than from the
            // held stack.
            player.getCooldowns().addCooldown(new ItemStack(this), 10);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("tooltip.extinction_echoes.fossil_record_fragment").withStyle(ChatFormatting.GRAY));
    }
}
