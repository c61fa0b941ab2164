/*
 * Runs smoke checks against one game started before all tests and closed after them. The tests
 * cover console ticking and unknown commands, the mod's registered items, blocks, entity types and
 * creative tabs, and quitting. Each test reads the shared game's current state, so none relies on
 * a fresh world.
 */
package com.quaranor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

class StartTest {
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
    void consoleTicksTheWorldAndReportsUnknownCommands() {
        long before = game.overworld().getGameTime();
        // After tick 20 the reported game time must be exactly twenty ticks past the time read
        // just before.
        assertTrue(game.run("tick 20").contains("[tick] game time " + (before + 20)));
        assertTrue(game.run("no_such_command").contains("[error] Unknown command"));
    }

    @Test
    void modRegistersItsContent() {
        assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("extinction_echoes", "velociraptor_egg")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("extinction_echoes", "raptor_track")));
        // Counts entity types in the mod's namespace; exactly eight must be registered.
        int modTypes = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            modTypes += BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("extinction_echoes") ? 1 : 0;
        }
        assertEquals(8, modTypes);
        String tabs = game.run("creative");
        // Each tab lists its items under their English names, as the creative inventory shows them.
        assertTrue(tabs.contains("[tab] extinction_echoes:main \"Extinction Echoes\" (21 items)"));
        assertTrue(tabs.contains("  extinction_echoes:velociraptor_egg \"Velociraptor Egg\""));
        assertTrue(tabs.contains("[tab] extinction_echoes:enclosures \"Extinction Echoes: Enclosures\" (71 items)"));
        // A raw translation key in the output would mean a name had no English text.
        assertFalse(tabs.contains("\"item.extinction_echoes.") || tabs.contains("\"block.extinction_echoes."));
    }

    @Test
    void quitEndsTheConsole() {
        // A separate console on the same server, writing to standard output; run returns false
        // when the line ends the console.
        assertFalse(new net.minecraft.server.Main(game.server(), System.out).run("quit"));
    }
}
