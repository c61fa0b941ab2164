/*
 * On the server, finds live Velociraptors within 48 blocks of the player's box, reports details of
 * the closest one and the total count, and, while the player is crouching, adds the direction and
 * distance to the located island. The client side only returns success. Messages are literal
 * English text rather than translation keys.
 */
package com.quaranor.item;

import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.world.island.PrehistoricIslandManager;
import com.quaranor.world.island.PrehistoricIslandSavedData;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class RaptorFieldJournalItem extends Item {
    public RaptorFieldJournalItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        if (level instanceof ServerLevel serverLevel) {
            // The filter keeps only living entities, so dead raptors are neither counted nor
            // reported.
            List<VelociraptorEntity> nearby = serverLevel.getEntitiesOfClass(
                    VelociraptorEntity.class,
                    player.getBoundingBox().inflate(48.0D),
                    LivingEntity::isAlive
            );
            // Picks the closest raptor by squared distance from the player, or null when the list
            // is empty.
            VelociraptorEntity closest = nearby.stream()
                    .min(Comparator.comparingDouble(player::distanceToSqr))
                    .orElse(null);
            if (closest == null) {
                player.sendSystemMessage(Component.literal("No Velociraptor within 48 blocks."));
            } else {
                // Age shows INFANT for babies and ADULT otherwise; genetic quality is printed as a
                // whole percentage, so 0.873 becomes 87%.
                player.sendSystemMessage(Component.literal(String.format(
                        Locale.ROOT,
                        "%s | age=%s origin=%s genetics=%.0f%% %s",
                        closest.getDisplayName().getString(),
                        closest.isBaby() ? "INFANT" : "ADULT",
                        closest.getLifeOriginName(),
                        closest.getGeneticQuality() * 100.0F,
                        closest.debugSummary()
                )));
            }
            // The count covers every live raptor found, including the one reported above.
            player.sendSystemMessage(Component.literal("Local Velociraptors: " + nearby.size()));
            PrehistoricIslandSavedData islands = PrehistoricIslandManager.data(serverLevel.getServer().overworld());
            // The island line appears only while crouching and only once the island is located;
            // otherwise it is skipped silently.
            if (player.isCrouching() && islands.isLocated()) {
                double distance = PrehistoricIslandManager.horizontalDistance(player.getX(), player.getZ(), islands);
                String direction = PrehistoricIslandManager.compassDirection(player.getX(), player.getZ(), islands);
                player.sendSystemMessage(Component.literal(String.format(
                        Locale.ROOT,
                        "Lost Island: %s, %.0f blocks",
                        direction,
                        distance
                )));
            }
            // Every server use sets a 20-tick cooldown, whatever was found.
            player.getCooldowns().addCooldown(new ItemStack(this), 20);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.literal("Reports pack, orbit and pounce state").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.literal("Shows target, circle side, latch slot and token").withStyle(ChatFormatting.AQUA));
    }
}
