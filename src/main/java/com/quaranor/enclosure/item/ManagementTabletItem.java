/*
 * Implements a handheld tool that, on the server, either flips a per-stack overlay flag or opens
 * an enclosure terminal for the player. Right-clicking while sneaking flips the flag kept in the
 * stack's tag and reports the change, and the tooltip reads the same flag. Right-clicking in the
 * air finds an enclosure around the player. Right-clicking a block first looks for a construction
 * site there, which wins over any enclosure lookup. On the client, every path returns SUCCESS
 * without acting, so all state changes and messages come from the server.
 */
package com.quaranor.enclosure.item;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.blueprint.Blueprint;
import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.blueprint.proc.BuildSector;
import com.quaranor.enclosure.construction.ConstructionManager;
import com.quaranor.enclosure.construction.ConstructionSite;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.net.EnclosureNetwork;
import com.quaranor.enclosure.net.EnclosureSnapshot;
import com.quaranor.enclosure.util.ItemData;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Sneak-use toggles the enclosure overlay. Using it on a construction site
 * shows its status (or cancels it while sneaking); otherwise it opens the
 * terminal of the enclosure clicked on, stood in, or nearby.
 */
public class ManagementTabletItem extends Item {

    /**
     * Tag key shared by isOverlayActive, setOverlayActive and the tooltip, so all three agree on
     * one flag.
     */
    private static final String TAG_OVERLAY = "OverlayActive";

    public ManagementTabletItem(Properties properties) {
        super(properties);
    }

    /**
     * A stack with no tag, or a tag without the key, reads as off.
     */
    public static boolean isOverlayActive(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        return tag != null && tag.getBooleanOr(TAG_OVERLAY, false);
    }

    /**
     * Uses orCreate so the first toggle on a fresh stack has a tag to write into.
     */
    private static void setOverlayActive(ItemStack stack, boolean on) {
        ItemData.orCreate(stack).putBoolean(TAG_OVERLAY, on);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (player.isShiftKeyDown()) {
            // The new state is the inverse of the stored one, so each sneak-use flips it: off
            // becomes on, on becomes off.
            boolean on = !isOverlayActive(stack);
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            setOverlayActive(stack, on);
            player.sendSystemMessage(Component.translatable(Enclosures.tk(
                    on ? "tablet.overlay_on" : "tablet.overlay_off")));
            // Only switching off sends a network message, which tells the client to clear the
            // overlay it is showing.
            if (!on && player instanceof ServerPlayer serverPlayer) {
                EnclosureNetwork.sendOverlayCleared(serverPlayer);
            }
            return InteractionResult.SUCCESS;
        }

        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            ServerLevel serverLevel = (ServerLevel) level;
            // Looks up the enclosure holding the player's X/Z first, then the nearest one within
            // 32 blocks.
            EnclosureData data = findEnclosure(serverLevel, serverPlayer);
            if (data == null) {
                serverPlayer.sendSystemMessage(Component.translatable(Enclosures.tk("tablet.no_enclosure")));
            } else {
                // The habitat is refreshed before the snapshot is built, so the terminal shows the
                // refreshed data.
                EnclosureManager.get(serverLevel).refreshHabitatNow(serverLevel, data);
                // The player's own block position is sent here, whereas useOn sends the clicked
                // block.
                EnclosureNetwork.sendTerminal(serverPlayer,
                        EnclosureSnapshot.of(data), serverPlayer.blockPosition());
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // A missing player fails the instanceof test, so it is treated the same as the client side
        // and nothing happens.
        if (context.getLevel().isClientSide() || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        ServerLevel level = (ServerLevel) context.getLevel();
        ConstructionManager construction = ConstructionManager.get(level);
        // A construction site at the clicked block takes priority, and the enclosure lookup below
        // is skipped when one is found.
        ConstructionSite site = construction.siteAt(level, context.getClickedPos());

        if (site != null) {
            if (player.isShiftKeyDown()) {
                // Sneak-use on a site cancels it by its id rather than reporting its status.
                construction.cancel(site.id());
                player.sendSystemMessage(Component.translatable(
                        Enclosures.tk("blueprint.construction_cancelled")));
            } else {
                BuildSector sector = site.currentSector(level);
                // An id with no loaded blueprint falls back to the id's path as the displayed
                // name.
                Blueprint blueprint = Blueprints.server().containsKey(site.blueprintId())
                        ? Blueprints.server().get(site.blueprintId()) : null;
                // The status message takes three arguments: the blueprint name, the percent
                // complete, and the current sector's name, or the "complete" text when there is no
                // current sector.
                player.sendSystemMessage(Component.translatable(
                        Enclosures.tk("blueprint.construction_status"),
                        blueprint == null
                                ? Component.literal(site.blueprintId().getPath())
                                : blueprint.displayName(),
                        site.percentComplete(level),
                        sector == null
                                ? Component.translatable(Enclosures.tk("construction.complete_short"))
                                : sector.displayName()));
            }
            return InteractionResult.CONSUME;
        }

        EnclosureManager enclosures = EnclosureManager.get(level);
        // A clicked barrier block maps straight to its enclosure; otherwise the search widens to
        // 16 blocks around the click, half the radius used when clicking in the air.
        EnclosureData data = enclosures.enclosureForBarrier(context.getClickedPos());
        if (data == null) {
            data = enclosures.enclosureNear(context.getClickedPos(), 16);
        }
        if (data == null) {
            player.sendSystemMessage(Component.translatable(Enclosures.tk("tablet.no_enclosure")));
            return InteractionResult.CONSUME;
        }
        enclosures.refreshHabitatNow(level, data);
        EnclosureNetwork.sendTerminal(player, EnclosureSnapshot.of(data), context.getClickedPos());
        return InteractionResult.CONSUME;
    }

    /** The enclosure containing the player, or the nearest one within reach. */
    @Nullable
    private static EnclosureData findEnclosure(ServerLevel level, ServerPlayer player) {
        EnclosureManager enclosures = EnclosureManager.get(level);
        // Containment is tested on X and Z only, so the player's height does not matter.
        EnclosureData data = enclosures.enclosureContaining(player.getX(), player.getZ());
        return data != null ? data : enclosures.enclosureNear(player.blockPosition(), 32);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> output, TooltipFlag flag) {
        // Two tooltip lines: a fixed description in gray, then the current overlay state in dark
        // gray.
        output.accept(Component.translatable(Enclosures.tk("tablet.tooltip"))
                .withStyle(ChatFormatting.GRAY));
        output.accept(Component.translatable(Enclosures.tk(
                        isOverlayActive(stack) ? "tablet.overlay_on" : "tablet.overlay_off"))
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
