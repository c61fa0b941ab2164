/*
 * Gives non-creative players a chance to find a fossil record fragment when they break bone
 * blocks, calcite or tuff.
 */
package com.quaranor.event;

import com.quaranor.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

@EventBusSubscriber(modid = "extinction_echoes")
public final class WorldDiscoveryEvents {
    private WorldDiscoveryEvents() {
    }

    @SubscribeEvent
    public static void onBlockBroken(BreakBlockEvent event) {
        if (event.getPlayer().isCreative()) {
            return;
        }

        boolean fossilBlock = event.getState().is(Blocks.BONE_BLOCK)
                || event.getState().is(Blocks.CALCITE)
                || event.getState().is(Blocks.TUFF);
        // Bone blocks use 0.30 and the other two use 0.035. The value is computed for every block
        // but only used when fossilBlock holds.
        float chance = event.getState().is(Blocks.BONE_BLOCK) ? 0.30F : 0.035F;

        // nextFloat returns a value in [0, 1), so a roll of 0.2 drops a fragment from a bone block
        // but not from tuff.
        if (fossilBlock && event.getPlayer().getRandom().nextFloat() < chance) {
            Block.popResource(event.getPlayer().level(), event.getPos(), new ItemStack(ModItems.FOSSIL_RECORD_FRAGMENT.get()));
        }
    }
}
