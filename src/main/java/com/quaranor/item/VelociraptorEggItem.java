package com.quaranor.item;

import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Places a revived Velociraptor egg in the block beyond the clicked face. The egg imprints on
 * the player who placed it and hatches through the revived path.
 */
public final class VelociraptorEggItem extends Item {
    /**
     * The egg entity's own default quality. The item carries no quality of its own.
     */
    private static final float GENETIC_QUALITY = 0.5F;

    public VelociraptorEggItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client reports success and changes nothing. Only the server places the egg.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        Player player = context.getPlayer();

        VelociraptorEggEntity egg = ModEntities.VELOCIRAPTOR_EGG.get().create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (egg == null) return InteractionResult.CONSUME;

        // The egg sits centred on X/Z at the floor of the cell beyond the clicked face.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        egg.absSnapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        egg.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.SPAWN_ITEM_USE, null);
        // Without a player (a dispenser, for example) the egg has no imprint owner.
        egg.markRevived(player == null ? null : player.getUUID(), GENETIC_QUALITY);

        // An egg whose box overlaps blocks is not placed, and the stack is kept.
        if (!level.noCollision(egg, egg.getBoundingBox()) || !level.addFreshEntity(egg)) return InteractionResult.CONSUME;

        // Consumed only after a successful placement, and never in creative mode.
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }
}
