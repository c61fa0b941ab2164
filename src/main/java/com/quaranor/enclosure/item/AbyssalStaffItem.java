/*
 * Keeps the staff's armed ability as an ordinal in the stack's custom tag and reads it back for
 * both use and the tooltip. Shift-use advances to the next ability and announces it. Plain use
 * checks the cooldown, then casts through StaffEffects on the server. Only a cast that succeeds
 * starts the ability's cooldown and shows the cast message. The client returns early with the
 * result, so the server does all tag writes and casting.
 */
package com.quaranor.enclosure.item;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.util.ItemData;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The Abyssal Staff: shift-use cycles the armed ability, plain use casts it,
 * and each cast puts the staff on cooldown.
 */
public class AbyssalStaffItem extends Item {

    /**
     * The ability is saved by ordinal, so reordering the StaffAbility constants changes what
     * already-saved staves hold.
     */
    private static final String TAG_ABILITY = "StaffAbility";

    public AbyssalStaffItem(Item.Properties properties) {
        super(properties);
    }

    /** The staff's armed ability. Maelstrom for a fresh staff. */
    public static StaffAbility ability(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        // A tag that exists but lacks the key is read as ordinal 0 and passed to byOrdinal.
        return tag == null ? StaffAbility.MAELSTROM : StaffAbility.byOrdinal(tag.getIntOr(TAG_ABILITY, 0));
    }

    public static void setAbility(ItemStack stack, StaffAbility ability) {
        ItemData.orCreate(stack).putInt(TAG_ABILITY, ability.ordinal());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack staff = player.getItemInHand(hand);
        StaffAbility ability = ability(staff);

        // Shift is checked before the cooldown, so a player can cycle abilities even while the
        // staff is cooling down.
        if (player.isShiftKeyDown()) {
            StaffAbility next = ability.next();
            // Only the server writes the new ability and sends the message; the client still
            // answers SUCCESS.
            if (!level.isClientSide()) {
                setAbility(staff, next);
                player.sendOverlayMessage(Component.translatable(Enclosures.tk("staff.armed"), next.displayName()));
            }
            return InteractionResult.SUCCESS;
        }

        // Checked before the client-side return, so both sides answer FAIL while the staff is
        // cooling down.
        if (player.getCooldowns().isOnCooldown(staff)) return InteractionResult.FAIL;
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        // A failed cast returns before the cooldown and message, so the player can try again at
        // once.
        if (!StaffEffects.cast((ServerLevel) level, player, ability)) return InteractionResult.FAIL;

        player.getCooldowns().addCooldown(staff, ability.cooldownTicks());
        player.sendOverlayMessage(Component.translatable(Enclosures.tk("staff.cast"), ability.displayName()));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        StaffAbility ability = ability(stack);
        tooltip.accept(Component.translatable(Enclosures.tk("staff.armed_tooltip"), ability.displayName())
                .withStyle(style -> style.withColor(ability.colour())));
        // Copied first because withStyle restyles a mutable component in place, which would change
        // the shared description.
        tooltip.accept(ability.description().copy().withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(Enclosures.tk("staff.cycle")).withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Always rendered with the enchantment glint. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
