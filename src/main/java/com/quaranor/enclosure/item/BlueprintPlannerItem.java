/*
 * Stores three values in the stack's custom tag: a blueprint id string, a rotation ordinal and a
 * mirror flag. Shift-use, in the air or on a block, turns the rotation a quarter-turn. Plain use
 * in the air opens the picker on the client. Plain use on a block resolves a blueprint, and the
 * client sends a BlueprintPlacePacket with the anchor, rotation and mirror flag, so the actual
 * placement is left to the server's handling of that packet. The tooltip reads the same tag values
 * against the client's blueprint list.
 */
package com.quaranor.enclosure.item;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.blueprint.Blueprint;
import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.client.ClientEnclosureHooks;
import com.quaranor.enclosure.net.EnclosureNetwork;
import com.quaranor.enclosure.util.ItemData;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Blueprint Planner. It holds a selected enclosure blueprint with a rotation
 * and mirror setting: use opens the picker, shift-use rotates, and use on a block
 * asks the server to place the blueprint there.
 */
public class BlueprintPlannerItem extends Item {

    private static final String TAG_BLUEPRINT = "Blueprint";
    private static final String TAG_ROTATION = "Rotation";
    private static final String TAG_MIRROR = "Mirror";

    /**
     * Maps a saved ordinal back to a Rotation, so saved values follow the enum's declaration
     * order.
     */
    private static final Rotation[] ROTATIONS = Rotation.values();

    public BlueprintPlannerItem(Item.Properties properties) {
        super(properties);
    }

    /** The blueprint this stack points at, or {@code null} for a blank planner. */
    @Nullable
    public static Identifier selected(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        if (tag == null || !tag.contains(TAG_BLUEPRINT)) return null;
        // tryParse yields null for a malformed string, which callers treat the same as a blank
        // planner.
        return Identifier.tryParse(tag.getStringOr(TAG_BLUEPRINT, ""));
    }

    /**
     * Passing null clears the selection, which makes resolve fall back to the first available
     * blueprint.
     */
    public static void select(ItemStack stack, @Nullable Identifier blueprint) {
        CompoundTag tag = ItemData.orCreate(stack);
        if (blueprint == null) {
            tag.remove(TAG_BLUEPRINT);
        } else {
            tag.putString(TAG_BLUEPRINT, blueprint.toString());
        }
    }

    /**
     * The orientation the planner is dialled to; no rotation by default.
     */
    public static Rotation rotation(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        int ordinal = tag == null ? 0 : tag.getIntOr(TAG_ROTATION, 0);
        // floorMod keeps any stored int in range; with four rotations, -1 maps to index 3 and 5
        // maps to index 1, so a bad value cannot index out of bounds.
        return ROTATIONS[Math.floorMod(ordinal, ROTATIONS.length)];
    }

    public static void setRotation(ItemStack stack, Rotation rotation) {
        ItemData.orCreate(stack).putInt(TAG_ROTATION, rotation.ordinal());
    }

    public static boolean mirrored(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        return tag != null && tag.getBooleanOr(TAG_MIRROR, false);
    }

    public static void setMirrored(ItemStack stack, boolean mirrored) {
        ItemData.orCreate(stack).putBoolean(TAG_MIRROR, mirrored);
    }

    /**
     * The selected blueprint, or the first available one when none is
     * selected or the selection is unknown.
     */
    @Nullable
    public static Blueprint resolve(ItemStack stack, boolean client) {
        // The side flag is passed to both lookups, and a null or stale id simply misses here.
        Blueprint selected = Blueprints.get(client, selected(stack));
        if (selected != null) return selected;
        var available = Blueprints.sorted(client);
        // Returns null only when the sorted list is empty, so an unknown selection still falls
        // back to something placeable.
        return available.isEmpty() ? null : available.get(0);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (player.isShiftKeyDown()) {
            rotate(level, player, stack);
            return InteractionResult.SUCCESS;
        }

        // The picker is opened only on the client; the server just reports SUCCESS.
        if (level.isClientSide()) ClientEnclosureHooks.openBlueprintPicker(hand);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        // With no player there is no shift state to read and no one to message.
        if (player == null) return InteractionResult.PASS;

        if (player.isShiftKeyDown()) {
            rotate(level, player, stack);
            return InteractionResult.SUCCESS;
        }

        Blueprint blueprint = resolve(stack, level.isClientSide());
        if (blueprint == null) {
            if (!level.isClientSide()) {
                player.sendSystemMessage(Component.translatable(Enclosures.tk("blueprint.none_selected")));
            }
            // Answers CONSUME so the click ends here without a placement packet. The message is
            // sent only from the server so the player sees it once.
            return InteractionResult.CONSUME;
        }

        if (level.isClientSide()) {
            // The anchor is the block next to the clicked face; clicking the top of a block at
            // y=64 gives an anchor at y=65.
            BlockPos anchor = context.getClickedPos().relative(context.getClickedFace());
            // The packet is built from the client's copy of the stack, and the server-side call
            // places nothing itself.
            ClientPacketDistributor.sendToServer(new EnclosureNetwork.BlueprintPlacePacket(
                    blueprint.id(), anchor, rotation(stack), mirrored(stack)));
        }
        return InteractionResult.SUCCESS;
    }

    /** Turn the staged orientation a quarter-turn clockwise, wrapping at a full circle. */
    private static void rotate(Level level, Player player, ItemStack stack) {
        // Applying CLOCKWISE_90 steps NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 and
        // back to NONE.
        Rotation next = rotation(stack).getRotated(Rotation.CLOCKWISE_90);
        setRotation(stack, next);
        // The tag is written on both sides, but the message only on the server so it appears once.
        if (!level.isClientSide()) {
            player.sendSystemMessage(Component.translatable(
                    Enclosures.tk("blueprint.rotated"), degrees(next)));
        }
    }

    private static int degrees(Rotation rotation) {
        return switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 90;
            case CLOCKWISE_180 -> 180;
            // A counter-clockwise quarter-turn is reported as 270, keeping every value in
            // clockwise degrees.
            case COUNTERCLOCKWISE_90 -> 270;
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Uses the exact selection without resolve's fallback, so a blank planner shows "none
        // selected" even though placing would use the first blueprint.
        Blueprint blueprint = Blueprints.get(true, selected(stack));
        if (blueprint == null) {
            tooltip.accept(Component.translatable(Enclosures.tk("blueprint.none_selected"))
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            tooltip.accept(blueprint.displayName().copy().withStyle(ChatFormatting.AQUA));
            tooltip.accept(Component.translatable(Enclosures.tk("blueprint.footprint"), blueprint.sizeX(), blueprint.sizeZ())
                    .withStyle(ChatFormatting.GRAY));
            tooltip.accept(blueprint.recommendation().summary().copy().withStyle(ChatFormatting.GRAY));
            tooltip.accept(Component.translatable(Enclosures.tk("field.containment")).append(": ")
                    .append(blueprint.tier().displayName()).withStyle(ChatFormatting.DARK_GRAY));
        }
        // The orientation line is added whether or not a blueprint is selected.
        tooltip.accept(Component.translatable(Enclosures.tk("blueprint.orientation"),
                degrees(rotation(stack)), Component.translatable(
                        Enclosures.tk(mirrored(stack) ? "blueprint.mirrored" : "blueprint.normal")))
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.accept(Component.translatable(Enclosures.tk("blueprint.tooltip")).withStyle(ChatFormatting.DARK_GRAY));
    }
}
