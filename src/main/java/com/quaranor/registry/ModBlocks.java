/*
 * Creates the block register under the "extinction_echoes" namespace with a single raptor track
 * block. The block starts from moss carpet's properties and then overrides some of them.
 */
package com.quaranor.registry;

import com.quaranor.block.RaptorTrackBlock;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "extinction_echoes");

    /**
     * Copies every moss carpet property, then removes collision and occlusion, makes the block
     * break instantly, enables random ticks so it receives random tick calls, and gives it mud
     * sounds. The id set here must match the registered name.
     */
    public static final DeferredHolder<Block, Block> RAPTOR_TRACK = BLOCKS.register("raptor_track", () -> new RaptorTrackBlock(
            BlockBehaviour.Properties.ofFullCopy(Blocks.MOSS_CARPET)
                    .setId(blockKey("raptor_track"))
                    .noCollision()
                    .noOcclusion()
                    .instabreak()
                    .randomTicks()
                    .sound(SoundType.MUD)));

    private ModBlocks() {
    }

    /**
     * Builds the block key in the same namespace as the register, so `setId` and `register` agree
     * on the path.
     */
    private static ResourceKey<Block> blockKey(String path) {
        return ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("extinction_echoes", path));
    }
}
