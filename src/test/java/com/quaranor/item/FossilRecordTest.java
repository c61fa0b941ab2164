/*
 * Measures fossil record fragment drops by setting and breaking a block many times in one column,
 * then checks that using a fragment counts pages read. After each breaking run the helper sums and
 * then discards the item entities near the block, so no count carries into the next run. The
 * bounds are wide because the drops are random.
 */
package com.quaranor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

class FossilRecordTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** Sets and breaks the block as the player the given number of times and returns the fragments that dropped. */
    private static int fragmentsFromBreaking(String block, int times, int x, int z) {
        game.overworld().getChunk(x >> 4, z >> 4);
        // The first free Y above the surface, so the block is set in open air on top of the
        // ground.
        BlockPos pos = new BlockPos(x, game.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        String at = pos.getX() + " " + pos.getY() + " " + pos.getZ();
        for (int i = 0; i < times; i++) {
            // Each round sets the block again and breaks it as the player; all drops pile up at
            // one spot.
            game.run("setblock " + at + " " + block, "break " + at);
        }
        int fragments = 0;
        // Growing the box by 2 blocks catches items that bounced out of the block's own cube.
        for (ItemEntity item : game.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2.0))) {
            // Stack sizes are summed rather than entities, since dropped items can merge into one
            // entity.
            fragments += item.getItem().is(ModItems.FOSSIL_RECORD_FRAGMENT.get()) ? item.getItem().getCount() : 0;
            // Every item is discarded, fragment or not, leaving the spot empty for the next run.
            item.discard();
        }
        return fragments;
    }

    @Test
    void breakingFossilBlocksInSurvivalDropsFragmentsAtTheirRates() {
        // 30 % for bone blocks: about 30 in 100.
        int bone = fragmentsFromBreaking("minecraft:bone_block", 100, 500, 504);
        // 100 breaks at 30 % expect about 30; 10 to 50 is accepted.
        assertTrue(bone >= 10 && bone <= 50, bone + " fragments from 100 bone blocks");
        // 3.5 % for calcite and tuff: about 14 in 400 each.
        int calcite = fragmentsFromBreaking("minecraft:calcite", 400, 504, 504);
        // 400 breaks at 3.5 % expect 14; 1 to 40 is accepted.
        assertTrue(calcite >= 1 && calcite <= 40, calcite + " fragments from 400 calcite");
        int tuff = fragmentsFromBreaking("minecraft:tuff", 400, 508, 504);
        assertTrue(tuff >= 1 && tuff <= 40, tuff + " fragments from 400 tuff");
        assertEquals(0, fragmentsFromBreaking("minecraft:stone", 100, 512, 504));
    }

    @Test
    void creativeBreaksNeverDropFragments() {
        game.run("gamemode creative");
        // Column X 600 keeps these breaks clear of the survival test's drops.
        int fragments = fragmentsFromBreaking("minecraft:bone_block", 100, 600, 504);
        game.run("gamemode survival");
        assertEquals(0, fragments);
    }

    @Test
    void readingAFragmentCountsUpToTwelveWithoutUsingItUp() {
        game.run("give extinction_echoes:fossil_record_fragment", "tick 1", "hotbar 0");
        String first = game.run("use");
        assertTrue(first.contains("[chat] Fossil records studied: 1 of 12"));
        // Half a second passes before the next page can be read.
        assertTrue(game.run("use").contains("[server] pass"));
        String last = "";
        // Twelve more reads ten ticks apart make thirteen successful reads in all, and the last
        // still shows 12 of 12, so the count stops at twelve.
        for (int read = 2; read <= 13; read++) {
            last = game.run("tick 10", "use");
        }
        assertTrue(last.contains("[chat] Fossil records studied: 12 of 12"), last);
        assertEquals(1, game.player().getMainHandItem().getCount());
    }
}
