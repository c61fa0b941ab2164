package com.quaranor.item;

import com.quaranor.entity.BrachiosaurusEggEntity;
import com.quaranor.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Places a Brachiosaurus egg in the block beyond the clicked face. The egg has no herd; it
 * adopts the herd of a nearby adult when it hatches.
 */
public final class BrachiosaurusEggItem extends Item {
    public BrachiosaurusEggItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client reports success and changes nothing. Only the server places the egg.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();

        BrachiosaurusEggEntity egg = ModEntities.BRACHIOSAURUS_EGG.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (egg == null) return InteractionResult.CONSUME;

        // The egg sits centred on X/Z at the floor of the cell beyond the clicked face.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        egg.absSnapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        egg.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.SPAWN_ITEM_USE, null);

        // An egg whose box overlaps blocks is not placed, and the stack is kept.
        if (!level.noCollision(egg, egg.getBoundingBox()) || !level.addFreshEntity(egg)) return InteractionResult.CONSUME;

        // Consumed only after a successful placement, and never in creative mode.
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
