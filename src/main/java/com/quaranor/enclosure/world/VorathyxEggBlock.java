/*
 * An egg block with no state of its own: each random tick scans the six neighbouring positions for
 * water, and the first one found becomes the spawn spot handed to hatch. Hatch creates the
 * juvenile there and adds it to the level, and only then removes the egg, plays the hatch sound
 * and sends bubble particles. An egg with no water beside it stays as it is and is checked again
 * on its next random tick.
 */
package com.quaranor.enclosure.world;

import com.quaranor.entity.VorathyxJuvenileEntity;
import com.quaranor.registry.ModEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A Vorathyx egg, the only source of juveniles. On a random tick it hatches into water touching
 * one of its sides; out of water it waits.
 */
public class VorathyxEggBlock extends Block {
    /**
     * Ten sixteenths wide and twelve tall, centred on the block's floor: 3..13 on X and Z, 0..12
     * on Y.
     */
    private static final VoxelShape SHAPE = Block.box(3.0, 0.0, 3.0, 13.0, 12.0, 13.0);

    public VorathyxEggBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Direction.values() runs down, up, north, south, west, east, so water below is found
        // first. The return after a hatch keeps one egg from spawning more than one juvenile.
        for (Direction direction : Direction.values()) {
            BlockPos water = pos.relative(direction);
            if (level.getFluidState(water).is(FluidTags.WATER)) {
                hatch(level, pos, water, random);
                return;
            }
        }
    }

    /** The egg is removed only once the hatchling is in the world. */
    private static void hatch(ServerLevel level, BlockPos pos, BlockPos water, RandomSource random) {
        VorathyxJuvenileEntity juvenile = ModEntities.VORATHYX_JUVENILE.get().create(level, EntitySpawnReason.COMMAND);
        // A null entity leaves the egg in place, so it can try again on a later tick.
        if (juvenile == null) {
            return;
        }
        // Centred on the water block's X and Z at its floor, with a random yaw of 0..360 degrees
        // and level pitch.
        juvenile.snapTo(water.getX() + 0.5, water.getY(), water.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        // If the level refuses the entity, the egg is kept, so a failed spawn never uses it up.
        if (!level.addFreshEntity(juvenile)) {
            return;
        }
        level.removeBlock(pos, false);
        level.playSound(null, pos, SoundEvents.TURTLE_EGG_HATCH, SoundSource.BLOCKS, 1.0F, 0.7F);
        // Sends 24 bubbles spread up to 0.3 blocks around the water block's centre, at speed 0.05.
        level.sendParticles(ParticleTypes.BUBBLE, water.getX() + 0.5, water.getY() + 0.5, water.getZ() + 0.5,
                24, 0.3, 0.3, 0.3, 0.05);
    }

    @Override
    protected MapCodec<? extends VorathyxEggBlock> codec() {
        // Code-registered only; any request for a data-driven codec fails loudly.
        throw new UnsupportedOperationException("VorathyxEggBlock is registered in code and has no data-driven form");
    }
}
