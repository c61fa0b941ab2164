/*
 * Uses the island chart in one shared world, first before the survey has located the island and
 * then after, checking the blank notice with its cooldown and then the bearing, distance and
 * status readout. The chart given at start sits in hotbar slot 0 for both tests, and the first
 * test must run before any survey attempt.
 */
package com.quaranor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.quaranor.Game;
import com.quaranor.world.island.PrehistoricIslandManager;
import com.quaranor.world.island.PrehistoricIslandSavedData;

/** The chart before and after the survey locates the island; one world, so the tests run in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrehistoricIslandChartTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        game.run("give extinction_echoes:prehistoric_island_chart", "tick 1", "hotbar 0");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    @Order(1)
    void beforeTheIslandIsLocatedTheChartIsBlankAndCoolsDown() {
        String used = game.run("use");
        assertTrue(used.contains("[chat] The chart is still blank: the island survey continues (attempt 0)."));
        assertTrue(used.contains("[server] success"));
        // 29 ticks after the use still fall within the cooldown, so the chart passes and prints
        // nothing.
        String again = game.run("tick 29", "use");
        assertTrue(again.contains("[server] pass"));
        assertFalse(again.contains("[chat]"));
    }

    @Test
    @Order(2)
    void onceLocatedTheChartReadsTheBearingDistanceAndStatus() {
        // The survey locates the site on its first candidate, at tick 40.
        game.run("tick 40");
        // The centre is read straight from the saved island data rather than parsed from chat.
        PrehistoricIslandSavedData data = PrehistoricIslandManager.data(game.overworld());
        assertTrue(data.isLocated());
        // From 1 000 blocks east of the centre the island lies due west.
        String read = game.run("tp " + (data.centerX() + 1000) + " 64 " + data.centerZ(), "use");
        assertTrue(read.contains("[chat] The island lies west, 1000 blocks away (X " + data.centerX() + ", Z " + data.centerZ()
                + "): located; dormant until approached"), read);
        // Reading the chart leaves the single chart in hand.
        assertEquals(1, game.player().getMainHandItem().getCount());
    }
}
