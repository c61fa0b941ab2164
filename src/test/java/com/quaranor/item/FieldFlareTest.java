/*
 * Checks that using a field flare in the air prints an inactive notice, reports success, plays the
 * flint-and-steel sound once and keeps both flares, then refuses a second use until the cooldown
 * has run out.
 */
package com.quaranor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;

import net.minecraft.world.item.ItemStack;

class FieldFlareTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void aFlareUsedInTheAirReportsItselfInactiveKeepsTheStackAndCoolsDown() {
        game.run("give extinction_echoes:field_flare 2", "tick 1", "hotbar 0");
        ItemStack flares = game.player().getMainHandItem();
        // Reading the count before the use, defaulting to 0, makes the assertion measure exactly
        // one new play even if the sound was heard earlier.
        int sounds = game.overworld().getSoundCounts().getOrDefault("minecraft:item.flintandsteel.use", 0);
        String used = game.run("use");
        assertTrue(used.contains("[chat] Field flares are not part of the 0.10 circling and pounce foundation."));
        assertTrue(used.contains("[server] success"));
        assertEquals(sounds + 1, game.overworld().getSoundCounts().get("minecraft:item.flintandsteel.use"));
        assertEquals(2, flares.getCount());
        // The one-second cooldown refuses a second use until it has passed.
        String again = game.run("use");
        assertTrue(again.contains("[server] pass"));
        assertFalse(again.contains("[chat]"));
        // Twenty ticks make one second, enough for the cooldown to pass.
        assertTrue(game.run("tick 20", "use").contains("[chat] Field flares are not part"));
    }
}
