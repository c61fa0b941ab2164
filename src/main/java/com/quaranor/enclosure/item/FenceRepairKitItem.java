/*
 * Repairs one damaged barrier block that belongs to a registered enclosure. On the server it finds
 * the owning enclosure, reads the segment's condition, adds REPAIR_PER_USE, marks the manager
 * dirty, redraws the block's damage from the new condition, and spends one durability unless the
 * player is in creative mode.
 */
package com.quaranor.enclosure.item;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.fence.Barrier;
import com.quaranor.enclosure.fence.EnclosureFenceBlock;
import com.quaranor.enclosure.registry.EnclosureSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Patches a damaged barrier segment that belongs to a registered enclosure. */
public class FenceRepairKitItem extends Item {

    /** Each use restores this much of a single segment. */
    private static final int REPAIR_PER_USE = 34;

    public FenceRepairKitItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        Player player = context.getPlayer();

        // Non-barrier blocks pass on both sides, leaving them to other handlers. The client
        // reports success for barriers without changing anything.
        if (!Barrier.is(state)) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ServerLevel server = (ServerLevel) level;
        EnclosureManager manager = EnclosureManager.get(server);
        // Only barriers that an enclosure knows about can be repaired.
        EnclosureData data = manager.enclosureForBarrier(pos);
        if (data == null) {
            if (player != null) player.sendSystemMessage(Component.translatable(Enclosures.tk("repair.not_registered")));
            return InteractionResult.CONSUME;
        }

        int before = data.conditionAt(pos);
        // A segment at or above INTACT is left alone, and the kit loses no durability.
        if (before >= EnclosureData.INTACT) {
            if (player != null) player.sendSystemMessage(Component.translatable(Enclosures.tk("repair.undamaged")));
            return InteractionResult.CONSUME;
        }

        data.repairSegment(pos, REPAIR_PER_USE);
        // Marks the manager's saved data as changed so the repaired condition is written out.
        manager.setDirty();

        int after = data.conditionAt(pos);
        // The visual damage is set from the condition after the repair, which may still be below
        // INTACT.
        EnclosureFenceBlock.applyVisualDamage(server, pos, after);
        level.playSound(null, pos, EnclosureSounds.METAL_STRESS, SoundSource.BLOCKS, 0.5f, 1.5f);

        if (player != null) {
            player.sendSystemMessage(Component.translatable(Enclosures.tk("repair.progress"), after));
            ItemStack stack = context.getItemInHand();
            // Durability is spent only when a non-creative player used the kit. With no player,
            // the repair costs nothing.
            if (!player.getAbilities().instabuild) {
                stack.hurtAndBreak(1, (ServerLevel) player.level(), player, item -> {});
            }
        }
        return InteractionResult.CONSUME;
    }
}
