/*
 * Builds barrier rings with commands in a shared running game and checks how they are found and
 * evaluated as enclosures. The checks read the tablet's terminal text, block states such as
 * energised fences and lit fixtures, counted sounds, and the EnclosureData returned by Pens.at. A
 * ring of side 7 encloses 5 × 5 = 25 cells, and one of side 9 encloses 7 × 7 = 49. Each test
 * builds at its own x so earlier pens stay apart. Before asserting, each test waits past the
 * 10-tick scan delay, and usually through a 40-tick evaluation cycle as well.
 */
package com.quaranor.enclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.enclosure.block.EnclosureControllerBlock;
import com.quaranor.enclosure.block.PowerUnitBlock;
import com.quaranor.enclosure.block.SecurityFixtureBlock;
import com.quaranor.enclosure.client.ClientEnclosureHooks;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.fence.EnclosureFenceBlock;
import com.quaranor.enclosure.fence.EnclosureGateBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Rings of barriers, their evaluation, gates, feeders and the tablet, repair kit and construction tool. */
class EnclosureTest {
    private static final String LIGHT = "extinction_echoes:light_enclosure_fence";
    private static final String TABLET = "extinction_echoes:enclosure_management_tablet";
    /**
     * Started once for the whole class in start and closed in stop, so pens from earlier tests
     * remain in the level.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        game.run("gamemode creative");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /**
     * Reads the block at column x, z, offset dy from the height Pens.ground reports. Tests pass -1
     * to reach a barrier in the ring.
     */
    private static BlockState block(int x, int z, int dy) {
        return game.overworld().getBlockState(new BlockPos(x, Pens.ground(game, x, z) + dy, z));
    }

    /** Opens the terminal with the tablet from where the player stands and returns the screen text. */
    private static String terminal() {
        Pens.hold(game, TABLET, 1);
        return game.run("use", "tick 1", "screen");
    }

    @Test
    void barriersInAClosedRingBecomeAnEnclosureAndAnOpenedRingIsABreach() {
        Pens.go(game, -600, -600);
        List<String> ring = Pens.ring(game, -604, -604, 7, LIGHT);
        ring.add(Pens.at(game, -604, -604, "extinction_echoes:light_enclosure_fence_pylon"));
        ring.add(Pens.at(game, -601, -604, "extinction_echoes:light_enclosure_fence_service_gate"));
        // The command for one fence on the far side is held back, so the ring stays open. After 12
        // ticks, past the scan delay, the terminal still finds no enclosure.
        String gap = Pens.at(game, -601, -598, LIGHT);
        ring.remove(gap);
        Pens.run(game, ring);
        game.run("tick 12");
        String open = terminal();
        assertTrue(open.contains("No enclosure found nearby."), open);

        // The scan waits 10 ticks after the last change; evaluation then visits each enclosure once a 40-tick cycle.
        game.run(gap, "tick 60");
        String screen = terminal();
        assertTrue(screen.contains("Secure"), screen);
        assertTrue(screen.contains("\"25 blocks\""), screen);
        assertTrue(screen.contains("\"Tier 1\""), screen);
        // Of the pylon and the service gate added to the ring, only the gate is counted as one.
        assertEquals(1, Pens.at(game, -601, -601).gates().size());

        // Breaking a fence on the west side reopens a ring that is already registered. The
        // terminal reports that as a breach, not as a missing enclosure.
        game.run("break -604 " + (Pens.ground(game, -604, -601) - 1) + " -601", "tick 60");
        screen = terminal();
        assertTrue(screen.contains("Breached") && screen.contains("Containment breach"), screen);
    }

    @Test
    void evaluationPowersElectrifiedFencesFromUnitsAndBackupsLightsBeaconsAndSoundsTheControllerAlarm() {
        Pens.go(game, -500, -600);
        // The controller is set where no ring surrounds it yet, so using it binds nothing.
        String unbound = game.run(Pens.at(game, -490, -590, "extinction_echoes:enclosure_controller"), "hotbar 8", "tick 1",
                "useon -490 " + Pens.ground(game, -490, -590) + " -590");
        assertTrue(unbound.contains("No enclosure found nearby."), "a controller outside any pen binds nothing");

        Pens.run(game, Pens.ring(game, -504, -604, 9, "extinction_echoes:electrified_fence"));
        game.run("tick 12");
        int y = Pens.ground(game, -500, -600);
        // Both blocks stand inside the side-9 ring. One evaluation later the electrified fence is
        // energised, the unit is lit and the pen rates Tier 4.
        game.run("setblock -502 " + y + " -602 extinction_echoes:enclosure_controller",
                "setblock -501 " + y + " -602 extinction_echoes:enclosure_power_unit", "tick 60");
        assertTrue(block(-504, -600, -1).getValue(EnclosureFenceBlock.ENERGISED), "a main unit energises the fence");
        assertTrue(game.overworld().getBlockState(new BlockPos(-501, y, -602)).getValue(PowerUnitBlock.LIT));
        String screen = terminal();
        assertTrue(screen.contains("\"Tier 4\"") && screen.contains("\"Online\"") && screen.contains("No alerts"), screen);

        // Removing the only power unit while adding a beacon tests the failure path. 41 ticks
        // cover one 40-tick evaluation cycle.
        game.run("setblock -500 " + y + " -602 extinction_echoes:emergency_beacon", "setblock -501 " + y + " -602 air", "tick 41");
        assertFalse(block(-504, -600, -1).getValue(EnclosureFenceBlock.ENERGISED), "without a unit the fence goes dead");
        assertTrue(game.overworld().getBlockState(new BlockPos(-500, y, -602)).getValue(SecurityFixtureBlock.LIT),
                "the power failure lights the beacon");
        assertTrue(terminal().contains("Power failure"));

        // A backup generator restores power. The terminal calls it backup power, and it does not
        // raise the controller's alert.
        game.run("setblock -499 " + y + " -602 extinction_echoes:enclosure_backup_generator", "tick 41");
        assertTrue(block(-504, -600, -1).getValue(EnclosureFenceBlock.ENERGISED), "the backup takes over");
        assertTrue(game.overworld().getBlockState(new BlockPos(-499, y, -602)).getValue(PowerUnitBlock.LIT));
        assertTrue(terminal().contains("On backup power"));
        assertFalse(game.overworld().getBlockState(new BlockPos(-502, y, -602)).getValue(EnclosureControllerBlock.ALERT));

        // Bell sounds are counted before the breach, so the check afterwards proves exactly one
        // alarm rang.
        int bells = game.overworld().getSoundCounts().getOrDefault("minecraft:block.bell.use", 0);
        // The scan waits 10 ticks, evaluation visits each enclosure in turn and the controller polls every 40.
        game.run("break -504 " + (Pens.ground(game, -504, -600) - 1) + " -600", "tick 80");
        assertTrue(game.overworld().getBlockState(new BlockPos(-502, y, -602)).getValue(EnclosureControllerBlock.ALERT),
                "a breach is critical");
        assertEquals(bells + 1, game.overworld().getSoundCounts().getOrDefault("minecraft:block.bell.use", 0));
    }

    @Test
    void aGatesPanelsOpenAndCloseTogether() {
        Pens.go(game, -400, -600);
        Pens.run(game, Pens.ring(game, -404, -604, 9, LIGHT));
        int y = Pens.ground(game, -400, -604);
        // Three vehicle gate panels side by side form one gate. A service gate stands next to them
        // on the same side.
        game.run("setblock -401 " + y + " -604 extinction_echoes:light_enclosure_fence_vehicle_gate",
                "setblock -400 " + y + " -604 extinction_echoes:light_enclosure_fence_vehicle_gate",
                "setblock -399 " + y + " -604 extinction_echoes:light_enclosure_fence_vehicle_gate",
                "setblock -398 " + y + " -604 extinction_echoes:light_enclosure_fence_service_gate", "tick 12");
        // Using the middle panel opens all three panels but not the neighbouring service gate.
        game.run("hotbar 8", "tick 1", "useon -400 " + y + " -604", "tick 60");
        for (int x = -401; x <= -399; x++) {
            assertTrue(game.overworld().getBlockState(new BlockPos(x, y, -604)).getValue(EnclosureGateBlock.OPEN), "panel " + x);
        }
        assertFalse(game.overworld().getBlockState(new BlockPos(-398, y, -604)).getValue(EnclosureGateBlock.OPEN),
                "the service gate beside it is another gate");
        assertTrue(terminal().contains("Gate left open"));
        // openGateCount counts each open panel, so one gate of three panels gives 3.
        assertEquals(3, Pens.at(game, -400, -600).openGateCount());

        // Using an end panel closes all three, so the panels act together from either position.
        game.run("hotbar 8", "tick 1", "useon -401 " + y + " -604", "tick 60");
        for (int x = -401; x <= -399; x++) {
            assertFalse(game.overworld().getBlockState(new BlockPos(x, y, -604)).getValue(EnclosureGateBlock.OPEN), "panel " + x);
        }
        assertTrue(terminal().contains("No alerts"));
    }

    @Test
    void feedersTakeTheFoodOfTheirKindAndViewingStructuresCountForTheEnclosure() {
        Pens.go(game, -300, -600);
        Pens.run(game, Pens.ring(game, -304, -604, 9, LIGHT));
        game.run("tick 12");
        int y = Pens.ground(game, -300, -600);
        // The feeder sits at the pen's centre. Survival mode makes every accepted portion cost an
        // item.
        game.run("setblock -300 " + y + " -600 extinction_echoes:herbivore_feeder", "gamemode survival");
        Pens.hold(game, "beef", 1);
        String wrong = game.run("useon -300 " + y + " -600");
        assertTrue(wrong.contains("The Herbivore Feeder does not accept this food."), wrong);
        // The refused beef stays in slot 0.
        assertEquals(1, game.player().getInventory().getItem(0).getCount());

        Pens.hold(game, "hay_block", 4);
        // Four uses take one hay block each and empty the stack. The feeder then holds 36 of 64,
        // which the terminal rounds to 56% (36 / 64 = 56.25).
        game.run("useon -300 " + y + " -600", "useon -300 " + y + " -600", "useon -300 " + y + " -600", "useon -300 " + y + " -600");
        assertTrue(game.player().getInventory().getItem(0).isEmpty(), "survival pays for every portion");
        String status = game.run("hotbar 8", "tick 1", "useon -300 " + y + " -600", "gamemode creative", "tick 40");
        assertTrue(status.contains("Food: 36 / 64 (Herbivore Feeder)"), status);
        assertTrue(terminal().contains("\"56%\""), "the evaluation reads the feeder's fill");

        EnclosureData pen = Pens.at(game, -300, -600);
        assertEquals(0, pen.viewability());
        // A viewing platform inside the pen raises viewability from 0 to 100.
        game.run("setblock -302 " + y + " -602 extinction_echoes:viewing_platform", "tick 40");
        assertEquals(100, pen.viewability(), "every cell lies within sight of the platform");
    }

    @Test
    void aTreeCanopyShelters() {
        Pens.go(game, 106, -600);
        // Two equal rings side by side, centred at x = 100 and x = 112. Only the first gets a
        // four-block trunk with a 5 × 5 leaf layer above it, so the second serves as the baseline.
        List<String> lines = Pens.ring(game, 96, -604, 9, LIGHT);
        lines.addAll(Pens.ring(game, 108, -604, 9, LIGHT));
        int y = Pens.ground(game, 100, -600);
        for (int dy = 0; dy < 4; dy++) {
            lines.add("setblock 100 " + (y + dy) + " -600 jungle_log");
        }
        for (int x = 98; x <= 102; x++) {
            for (int z = -602; z <= -598; z++) {
                lines.add("setblock " + x + " " + (y + 4) + " " + z + " oak_leaves");
            }
        }
        lines.add("tick 60");
        Pens.run(game, lines);
        float treed = Pens.at(game, 100, -600).habitat().shelterFraction();
        assertTrue(treed > Pens.at(game, 112, -600).habitat().shelterFraction(), "sheltered under the tree: " + treed);
    }

    @Test
    void theTabletTogglesTheOverlayThatTheHeldTabletKeepsFetching() {
        Pens.go(game, -200, -600);
        Pens.run(game, Pens.ring(game, -204, -604, 7, LIGHT));
        game.run("tick 12");
        Pens.hold(game, TABLET, 1);
        // Sneak-using the tablet turns the overlay on. Within 21 ticks the held tablet has fetched
        // it, so the client hook holds the pen's number. It also holds 24 segments, the 4 × 7 − 4
        // barriers of a side-7 ring.
        String on = game.run("sneak", "use", "sneak false", "tick 21");
        assertTrue(on.contains("Enclosure overlay: on"), on);
        assertNotNull(ClientEnclosureHooks.overlay(), "the held tablet asked for the overlay");
        assertEquals(Pens.at(game, -201, -601).displayNumber(), ClientEnclosureHooks.overlay().number());
        assertEquals(24, ClientEnclosureHooks.overlay().segments().size());

        // A second sneak-use turns the overlay off, and the client hook no longer holds one.
        String off = game.run("sneak", "use", "sneak false", "tick 1");
        assertTrue(off.contains("Enclosure overlay: off"), off);
        assertNull(ClientEnclosureHooks.overlay());
    }

    @Test
    void theRepairKitMendsADamagedSegmentOfARegisteredEnclosureOnly() {
        Pens.go(game, -100, -600);
        Pens.run(game, Pens.ring(game, -104, -604, 7, LIGHT));
        // A lone fence outside the ring gives a barrier that no enclosure owns.
        game.run(Pens.at(game, -90, -590, LIGHT), "tick 12");
        BlockPos segment = new BlockPos(-104, Pens.ground(game, -104, -601) - 1, -601);
        // The damage a breakout's strikes leave on a segment.
        Pens.at(game, -101, -601).damageSegment(segment, 60);

        Pens.hold(game, "extinction_echoes:fence_repair_kit", 1);
        String repaired = game.run("useon -104 " + segment.getY() + " -601");
        assertTrue(repaired.contains("Segment repaired to 74%."), repaired);
        assertEquals(74, Pens.at(game, -101, -601).conditionAt(segment));
        // A fence in the same ring that took no damage is reported as undamaged.
        assertTrue(game.run("useon -101 " + (Pens.ground(game, -101, -604) - 1) + " -604").contains("This segment is undamaged."));
        assertTrue(game.run("useon -90 " + (Pens.ground(game, -90, -590) - 1) + " -590")
                .contains("This barrier is not part of a registered enclosure."));
    }

    @Test
    void theConstructionToolBuildsRunsOfTheOffHandBarrierIntoARing() {
        Pens.go(game, 0, -600);
        Pens.hold(game, "extinction_echoes:enclosure_construction_tool", 1);
        game.run("gamemode survival");
        List<String> corners = new ArrayList<>();
        // Each run starts beside the last one's end: in follow-terrain mode a run over a barrier stacks on it.
        for (int[] c : new int[][] {{-4, -604}, {4, -604}, {4, -603}, {4, -596}, {3, -596}, {-4, -596}, {-4, -597}, {-4, -603}}) {
            corners.add("useon " + c[0] + " " + (Pens.ground(game, c[0], c[1]) - 1) + " " + c[1]);
        }
        // With nothing in the off hand, the first run is refused.
        String noBarrier = game.run(corners.get(0), corners.get(1));
        assertTrue(noBarrier.contains("Hold a fence, gate or pylon in your off hand."), noBarrier);
        // The off hand names the barrier; survival pays from the main inventory.
        game.run("offhand " + LIGHT + " 1", "give " + LIGHT + " 40");
        // From x = -4 to x = 100 is more than the 96-block limit.
        String far = game.run(corners.get(0), "useon 100 " + Pens.ground(game, 100, -600) + " -600");
        assertTrue(far.contains("Too far: a run can span at most 96 blocks."), far);
        List<String> built = new ArrayList<>();
        // The four runs place 9 + 8 + 8 + 7 = 32 barriers of a side-9 ring. That leaves 8 of the
        // 40 given and encloses 7 × 7 = 49 cells.
        for (int i = 0; i < 4; i++) {
            built.add(game.run(corners.get(2 * i), corners.get(2 * i + 1)));
        }
        assertTrue(built.get(0).contains("Anchor set at -4, ") && built.get(0).contains("Built 9 barrier blocks (0 blocked)."), built.get(0));
        assertTrue(built.get(3).contains("Built 7 barrier blocks (0 blocked)."), built.get(3));
        assertEquals(8, game.player().getInventory().getItem(1).getCount(), "survival pays one barrier per block");
        game.run("gamemode creative", "tick 12");
        assertEquals(49, Pens.at(game, 0, -600).area());

        // Sneak-using the tool switches its mode, and the reply names Straight.
        assertTrue(game.run("sneak", "use", "sneak false").contains("Mode: Straight"));

        // With none in the main inventory, the off hand's own barriers are counted and used up.
        Pens.hold(game, "extinction_echoes:enclosure_construction_tool", 1);
        // The only barriers the player has are 3 in the off hand. The run from x = 10 to 16 builds
        // 3, and the off hand ends up empty.
        String offHandOnly = game.run("gamemode survival", "offhand " + LIGHT + " 3",
                "useon 10 " + (Pens.ground(game, 10, -590) - 1) + " -590", "useon 16 " + (Pens.ground(game, 16, -590) - 1) + " -590",
                "gamemode creative");
        assertTrue(offHandOnly.contains("Built 3 barrier blocks (0 blocked)."), offHandOnly);
        assertTrue(game.player().getOffhandItem().isEmpty(), "the off-hand barriers were used");
    }
}
