package com.quaranor.enclosure.fossil;

import com.quaranor.enclosure.registry.EnclosureBlockEntities;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Genetic Incubator. Load a genome; after a gestation cycle it holds the
 * species' egg until someone takes it.
 */
public class GeneticIncubatorBlock extends LabMachineBlock {
    public GeneticIncubatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GeneticIncubatorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker on the client, so gestation runs only on the server.
        if (level.isClientSide()) {
            return null;
        }
        return createTickerHelper(type, EnclosureBlockEntities.GENETIC_INCUBATOR,
                (innerLevel, innerPos, innerState, blockEntity) -> GeneticIncubatorBlockEntity
                        .serverTick(innerLevel, innerPos, innerState, blockEntity));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof GeneticIncubatorBlockEntity incubator)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        GenomeSpecies genome = GenomeSpecies.of(held);
        if (genome != null) {
            // A refused genome (busy, or an egg waiting) stays in hand; the status line says why.
            if (!level.isClientSide()) {
                if (incubator.accept(genome)) {
                    // Creative players keep their genome.
                    if (!player.getAbilities().instabuild) {
                        held.shrink(1);
                    }
                    level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.5f, 1.8f);
                }
                player.sendSystemMessage(incubator.status());
            }
            return InteractionResult.SUCCESS;
        }
        // Any other item, including an empty hand, collects the egg and is never consumed.
        if (!level.isClientSide()) {
            ItemStack egg = incubator.takeEgg();
            if (!egg.isEmpty()) {
                // If the inventory has no room, the egg drops at the player instead.
                if (!player.getInventory().add(egg)) {
                    player.drop(egg, false);
                }
                level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.8f, 1.2f);
            }
            player.sendSystemMessage(incubator.status());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected MapCodec<? extends GeneticIncubatorBlock> codec() {
        // Any path that asks this block for a codec fails at runtime.
        throw new UnsupportedOperationException("GeneticIncubatorBlock is registered in code and has no data-driven form");
    }
}
