/*
 * Tests the raptor debug and setter commands with raptors summoned by the Raptors helper on fresh
 * ground. Each test first checks the refusals with no raptor near, with out-of-range arguments and
 * with no player as the source. It then summons two raptors at different offsets and checks that
 * the single-raptor commands touch only the nearer one. Raptors are told apart in the output by
 * the start of their pack id.
 */
package com.quaranor.raptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.VelociraptorEntity;

class RaptorCommandsTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.startQuiet();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static String pack(VelociraptorEntity raptor) {
        // The first eight characters of the pack UUID, as the debug output prints them after
        // pack=.
        return "pack=" + raptor.getPackId().toString().substring(0, 8);
    }

    @Test
    void debugReadoutsReportTheNearestRaptorsAndNeedOneInRangeAndAPlayer() {
        Raptors.freshGround(game, -400, -300);
        assertTrue(game.run("quaranor raptor_debug").contains("[failure] No Velociraptor within 40 blocks."));
        assertTrue(game.run("quaranor raptor_pack_debug").contains("[failure] No Velociraptors within 96 blocks."));
        assertTrue(game.runWithoutPlayer("quaranor raptor_debug")
                .contains("[failure] This command must be run by a player."));
        assertTrue(game.runWithoutPlayer("quaranor raptor_pack_debug")
                .contains("[failure] This command must be run by a player."));

        // The first raptor, at offset -6, is the one expected nearest; the second is at offset 24.
        List<VelociraptorEntity> raptors = List.of(Raptors.summon(game, -6, 0), Raptors.summon(game, 24, 0));
        // One tick lets the summoned raptors settle in the level before the commands search for
        // them.
        game.run("tick 1");

        String one = game.run("quaranor raptor_debug");
        assertTrue(one.contains("[chat] Velociraptor | age=ADULT origin=WILD genetics=0."), one);
        assertTrue(one.contains(pack(raptors.get(0))) && !one.contains(pack(raptors.get(1))), one);
        assertTrue(one.contains("[result] 1"), one);

        String all = game.run("quaranor raptor_pack_debug");
        assertTrue(all.contains("[chat] Raptor pack debug: showing 2 of 2 nearby living raptors."), all);
        // The pack readout numbers its lines #01, #02; the nearer raptor is expected on #01, so
        // the list runs nearest first.
        String first = all.lines().filter(line -> line.startsWith("[chat] #01 distance=")).findFirst().orElseThrow();
        String second = all.lines().filter(line -> line.startsWith("[chat] #02 distance=")).findFirst().orElseThrow();
        assertTrue(first.contains(pack(raptors.get(0))) && second.contains(pack(raptors.get(1))), all);
        assertTrue(all.contains("[result] 2"), all);
    }

    @Test
    void settersChangeOnlyTheNearestRaptorWithinBounds() {
        Raptors.freshGround(game, -400, -100);
        assertTrue(game.run("quaranor raptor_set_hunger 50").contains("[failure] No Velociraptor within 40 blocks."));
        assertTrue(game.run("quaranor raptor_set_stamina 50").contains("[failure] No Velociraptor within 40 blocks."));
        // The argument bounds 0..100 reject 101 and -1 during parsing, so these are reported as
        // [error], not [failure].
        assertTrue(game.run("quaranor raptor_set_hunger 101").contains("[error] Integer must be at most 100"));
        assertTrue(game.run("quaranor raptor_set_stamina -1").contains("[error] Integer must be at least 0"));
        assertTrue(game.runWithoutPlayer("quaranor raptor_set_hunger 10")
                .contains("[failure] This command must be run by a player."));
        assertTrue(game.runWithoutPlayer("quaranor raptor_set_stamina 10")
                .contains("[failure] This command must be run by a player."));

        VelociraptorEntity near = Raptors.summon(game, 3, 0);
        VelociraptorEntity far = Raptors.summon(game, 30, 0);
        // The far raptor's values are captured before the setters so they can be shown unchanged
        // afterwards.
        float farHunger = far.getHunger();
        float farStamina = far.getStamina();

        assertTrue(game.run("quaranor raptor_set_hunger 100").contains("[chat] Set nearest Velociraptor hunger to 100/100."));
        assertTrue(game.run("quaranor raptor_set_stamina 0").contains("[chat] Set nearest Velociraptor stamina to 0/100."));
        assertEquals(100.0F, near.getHunger());
        assertEquals(0.0F, near.getStamina());
        assertEquals(farHunger, far.getHunger());
        assertEquals(farStamina, far.getStamina());
        String debug = game.run("quaranor raptor_debug");
        // The debug readout prints the set values as floats.
        assertTrue(debug.contains("hunger=100.0 stamina=0.0"), debug);
    }
}
