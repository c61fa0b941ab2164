package com.quaranor.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

class RaptorTrackTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** Sets a track on the ground at x, z, with the player standing beside it so the chunk gets random ticks. */
    private static BlockPos trackAt(int x, int z) {
        game.overworld().getChunk(x >> 4, z >> 4);
        BlockPos track = new BlockPos(x, game.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        game.run("tp " + x + " " + track.getY() + " " + (z + 3), "tick 1");
        assertTrue(game.run("setblock " + track.getX() + " " + track.getY() + " " + track.getZ() + " extinction_echoes:raptor_track")
                .contains("extinction_echoes:raptor_track"));
        return track;
    }

    private static boolean isTrack(BlockPos pos) {
        return game.overworld().getBlockState(pos).is(ModBlocks.RAPTOR_TRACK.get());
    }

    @Test
    void aTrackOnTheGroundStaysUntilARandomTickFadesIt() {
        BlockPos track = trackAt(-300, 300);
        // A change beside it leaves the floor in place, so the track stays.
        game.run("setblock " + (track.getX() + 1) + " " + track.getY() + " " + track.getZ() + " minecraft:stone");
        assertTrue(isTrack(track));
        // Three random ticks per section and tick reach a given block about every 1 365 ticks.
        int ticks = 0;
        while (isTrack(track) && ticks < 20_000) {
            game.run("tick 100");
            ticks += 100;
        }
        assertTrue(game.overworld().getBlockState(track).isAir(), "still there after " + ticks + " ticks");
    }

    @Test
    void aTrackGoesWhenItsFloorIsBroken() {
        BlockPos track = trackAt(-340, 300);
        BlockPos floor = track.below();
        assertTrue(game.run("break " + floor.getX() + " " + floor.getY() + " " + floor.getZ()).contains("[break]"));
        assertTrue(game.overworld().getBlockState(track).isAir());
    }
}
