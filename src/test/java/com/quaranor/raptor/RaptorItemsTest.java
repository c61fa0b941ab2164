/*
 * Drives one running game through command strings to check what three raptor-themed items do when
 * used: the field journal's readout, the noisemaker's sound, sparks and use-up, and the whistle
 * and paste reports. One game, started before the first test and closed after the last, serves
 * every test. Each test first moves to fresh ground at its own coordinates, so raptors from one
 * test never reach another. The `hold` helper makes the chosen item the only one in the main hand.
 * Sound and particle counters only grow, so checks compare a reading taken before a use with one
 * taken after.
 */
package com.quaranor.raptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.world.island.PrehistoricIslandManager;
import com.quaranor.world.island.PrehistoricIslandSavedData;

import net.minecraft.world.item.ItemStack;

class RaptorItemsTest {
    /**
     * Shared by all tests, so a game mode or sneak state one test leaves behind is still there for
     * the next.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.startQuiet();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** Empties the inventory, gives the item and selects it. */
    private static void hold(String item, int count) {
        // Slots 0 to 35 are the player's hotbar and main inventory; with them empty, the given
        // stack lands in hotbar slot 0 and the main-hand count is exactly the count given.
        for (int slot = 0; slot < 36; slot++) {
            game.player().getInventory().setItem(slot, ItemStack.EMPTY);
        }
        game.run("give extinction_echoes:" + item + " " + count, "hotbar 0", "tick 1");
    }

    /**
     * Yields 0 for a sound not heard yet, so the first reading of a new sound still gives a base
     * to add to.
     */
    private static int sounds(String id) {
        return game.overworld().getSoundCounts().getOrDefault("minecraft:" + id, 0);
    }

    @Test
    void fieldJournalReadsTheNearestRaptorAndWhenCrouchingTheIslandBearing() {
        Raptors.freshGround(game, 600, -600);
        hold("raptor_field_journal", 1);
        String empty = game.run("use");
        assertTrue(empty.contains("[chat] No Velociraptor within 48 blocks.") && empty.contains("[chat] Local Velociraptors: 0"), empty);
        // The use right after the first falls inside the journal's cooldown, so the server answers
        // pass and prints no readout.
        assertTrue(game.run("use").contains("[server] pass"), "20-tick cooldown");

        // Both raptors are within 48 blocks, so the local count is 2, while the readout describes
        // the one 5 blocks away; the 20 ticks also outlast the cooldown.
        VelociraptorEntity near = Raptors.summon(game, 5, 0);
        Raptors.summon(game, -30, 0);
        game.run("tick 20");
        String read = game.run("use");
        // The readout shows only the first 8 characters of the pack UUID.
        String pack = "pack=" + near.getPackId().toString().substring(0, 8);
        assertTrue(read.contains("[chat] Velociraptor | age=ADULT origin=WILD genetics=") && read.contains(pack), read);
        assertTrue(read.contains("[chat] Local Velociraptors: 2"), read);
        assertFalse(read.contains("Lost Island"), read);

        // The island is located within the first 40 ticks; 5000 blocks east and south of it, it lies
        // north-west at 5000 * sqrt 2 blocks.
        PrehistoricIslandSavedData island = PrehistoricIslandManager.data(game.overworld());
        assertTrue(game.tickUntil(40, island::isLocated));
        // 5000 times sqrt 2 is 7071.07, shown as 7071.
        Raptors.stand(game, island.centerX() + 5000, island.centerZ() + 5000);
        game.run("sneak", "tick 20");
        String bearing = game.run("use");
        // Sneaking is turned off at once so later tests do not use items while crouched.
        game.run("sneak false");
        assertTrue(bearing.contains("[chat] No Velociraptor within 48 blocks."), bearing);
        assertTrue(bearing.contains("[chat] Lost Island: northwest, 7071 blocks"), bearing);
    }

    @Test
    void noisemakerSoundsAndSparksWhereTheLookLandsAndIsSpentOutsideCreative() {
        Raptors.freshGround(game, 600, -300);
        // Survival mode makes a use consume one of the 2 noisemakers.
        game.run("gamemode survival");
        hold("raptor_noisemaker", 2);
        int bells = sounds("block.note_block.bell");
        int sparks = game.overworld().getParticleCounts().getOrDefault("minecraft:electric_spark", 0);
        assertTrue(game.run("use").contains("[server] success"));
        assertEquals(bells + 1, sounds("block.note_block.bell"));
        // One use adds 14 electric sparks to the running particle count.
        assertEquals(sparks + 14, game.overworld().getParticleCounts().get("minecraft:electric_spark"));
        assertEquals(1, game.player().getMainHandItem().getCount());
        // Within the cooldown the item does nothing and is not consumed.
        assertTrue(game.run("use").contains("[server] pass"), "30-tick cooldown");
        assertEquals(1, game.player().getMainHandItem().getCount());

        // Thirty ticks end the cooldown; in creative the use succeeds but the stack stays at 1.
        game.run("gamemode creative", "tick 30");
        assertTrue(game.run("use").contains("[server] success"));
        assertEquals(1, game.player().getMainHandItem().getCount());
    }

    @Test
    void whistleAndPasteOnlyReportTheyAreInactive() {
        Raptors.freshGround(game, 600, 0);
        hold("raptor_training_whistle", 1);
        int flutes = sounds("block.note_block.flute");
        String whistle = game.run("use");
        assertTrue(whistle.contains("[chat] Velociraptor training is not part of the 0.10 circling and pounce foundation."), whistle);
        assertEquals(flutes + 1, sounds("block.note_block.flute"));
        assertTrue(game.run("use").contains("[server] pass"), "20-tick cooldown");

        hold("scent_masking_paste", 1);
        int honey = sounds("block.honey_block.place");
        String paste = game.run("use");
        assertTrue(paste.contains("[chat] Scent tracking is not part of the 0.10 circling and pounce foundation."), paste);
        assertEquals(honey + 1, sounds("block.honey_block.place"));
        // The one paste given is still there after use, so using it consumes nothing.
        assertEquals(1, game.player().getMainHandItem().getCount());
        assertTrue(game.run("use").contains("[server] pass"), "20-tick cooldown");
    }
}
