/*
 * Block side of the fossil analyser. It creates the analyser block entity and installs a ticker on
 * the server only. Right-clicks with bone fragments fill the entity's store, and clicks with any
 * other item hand over a finished genome. Both kinds of click report the entity's status to the
 * player.
 */
package com.quaranor.enclosure.fossil;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.registry.EnclosureBlockEntities;
import com.quaranor.enclosure.registry.EnclosureItems;
import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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
 * The Fossil Analyser. Feed it bone fragments; after a work cycle it prints a
 * genome of one species.
 */
public class FossilAnalyserBlock extends LabMachineBlock {
    public FossilAnalyserBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FossilAnalyserBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker on the client; all run progress happens on the server.
        if (level.isClientSide()) {
            return null;
        }
        // createTickerHelper returns a ticker only when the requested type is FOSSIL_ANALYSER.
        return createTickerHelper(type, EnclosureBlockEntities.FOSSIL_ANALYSER,
                (innerLevel, innerPos, innerState, blockEntity) -> FossilAnalyserBlockEntity
                        .serverTick(innerLevel, innerPos, innerState, blockEntity));
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                          BlockPos pos, Player player, InteractionHand hand,
                                          BlockHitResult hit) {
        // Passes when there is no analyser entity at the position.
        if (!(level.getBlockEntity(pos) instanceof FossilAnalyserBlockEntity analyser)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        if (held.is(EnclosureItems.BONE_FRAGMENT)) {
            // insert caps the amount at free capacity: with 60 stored and 10 held, only 4 are
            // accepted.
            int accepted = analyser.insert(held.getCount());
            // A full store consumes the click without taking items. The message is sent from the
            // server only, so it appears once.
            if (accepted <= 0) {
                if (!level.isClientSide()) {
                    player.sendSystemMessage(Component.translatable(Enclosures.tk("analyser.full")));
                }
                return InteractionResult.CONSUME;
            }
            if (!level.isClientSide()) {
                // Creative players keep their stack; everyone else loses exactly the accepted
                // count and keeps the rest.
                if (!player.getAbilities().instabuild) {
                    held.shrink(accepted);
                }
                level.playSound(null, pos, SoundEvents.BONE_BLOCK_PLACE, SoundSource.BLOCKS, 0.7f, 1.1f);
                player.sendSystemMessage(analyser.status());
            }
            return InteractionResult.SUCCESS;
        }
        if (!level.isClientSide()) {
            // Any other item: hand out a finished genome, if there is one.
            ItemStack output = analyser.takeOutput();
            if (!output.isEmpty()) {
                // If the inventory has no room, the genome is dropped at the player instead of
                // being lost.
                if (!player.getInventory().add(output)) {
                    player.drop(output, false);
                }
                level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.8f, 1.4f);
            }
            // Status is reported even when there was no genome to take.
            player.sendSystemMessage(analyser.status());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected MapCodec<? extends FossilAnalyserBlock> codec() {
        // Always throws; the block is only created in code.
        throw new UnsupportedOperationException("FossilAnalyserBlock is registered in code and has no data-driven form");
    }
}
