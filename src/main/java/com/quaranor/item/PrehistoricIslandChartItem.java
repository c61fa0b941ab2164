/*
 * On the server, reads the shared prehistoric island record kept with the overworld and reports it
 * to the player. While the island is not yet located, the message gives the current search
 * attempt. Once it is located, the message gives the compass direction, rounded horizontal
 * distance, center coordinates and status text. Each server use ends with a 30-tick cooldown.
 */
package com.quaranor.item;

import com.quaranor.world.island.PrehistoricIslandManager;
import com.quaranor.world.island.PrehistoricIslandSavedData;

import java.util.Locale;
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

public final class PrehistoricIslandChartItem extends Item {
    public PrehistoricIslandChartItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        if (!level.isClientSide() && level.getServer() != null) {
            // Island data always comes from the overworld, whatever level the player is in.
            PrehistoricIslandSavedData data = PrehistoricIslandManager.data(level.getServer().overworld());
            if (!data.isLocated()) {
                player.sendSystemMessage(Component.translatable(
                        "message.extinction_echoes.chart_surveying",
                        data.searchAttempt()
                ));
            } else {
                // Distance and direction use only the player's X and Z against the stored island
                // data.
                double distance = PrehistoricIslandManager.horizontalDistance(player.getX(), player.getZ(), data);
                String direction = PrehistoricIslandManager.compassDirection(player.getX(), player.getZ(), data);
                // The distance is formatted without decimals under Locale.ROOT, so the server's
                // default locale doesn't change how the number looks.
                player.sendSystemMessage(Component.translatable(
                        "message.extinction_echoes.chart_reading",
                        direction,
                        String.format(Locale.ROOT, "%.0f", distance),
                        data.centerX(),
                        data.centerZ(),
                        PrehistoricIslandManager.statusText(data)
                ));
            }
            // The cooldown follows both branches, so surveying messages are rate-limited as well.
            player.getCooldowns().addCooldown(new ItemStack(this), 30);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Two lines from translation keys: a gray description and a dark-green usage hint.
        tooltip.accept(Component.translatable("tooltip.extinction_echoes.prehistoric_island_chart")
                .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("tooltip.extinction_echoes.prehistoric_island_chart.use")
                .withStyle(ChatFormatting.DARK_GREEN));
    }
}
