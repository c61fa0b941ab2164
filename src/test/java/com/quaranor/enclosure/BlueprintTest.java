/*
 * Drives a running game through the blueprint planner item and checks its chat and screen text,
 * the enclosure it leaves behind and the construction manager's sites. One game is started before
 * all tests and closed after them, so each test works at its own x coordinate to keep its pens
 * apart, and it switches back to creative whenever it leaves survival. The first test places a
 * grid blueprint at once. The second builds a procedural blueprint as a site that pauses for
 * missing items, keeps waiting across a restart, resumes and is cancelled through the tablet.
 */
package com.quaranor.enclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.enclosure.blueprint.BlueprintPlacement;
import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.construction.ConstructionManager;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.item.BlueprintPlannerItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Rotation;

/** The blueprint planner: choosing, rotating and placing a grid blueprint, and a procedural one built as a site. */
class BlueprintTest {
    private static final String PLANNER = "extinction_echoes:blueprint_planner";
    /**
     * Shared by both tests and started once in start, so whatever one test builds stays in the
     * level for the other.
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

    @Test
    void thePlannerChoosesRotatesAndPlacesAGridBlueprintWhereItFits() {
        Pens.go(game, -600, 0);
        Pens.hold(game, PLANNER, 1);
        String picker = game.run("use", "tick 1", "screen");
        assertTrue(picker.contains("Enclosure Blueprints") && picker.contains("Compact Paddock"), picker);
        game.run("click Small Paddock", "tick 1");
        assertEquals(Identifier.fromNamespaceAndPath("extinction_echoes", "small_paddock"),
                BlueprintPlannerItem.selected(game.player().getMainHandItem()));
        assertTrue(game.run("sneak", "use", "sneak false").contains("Blueprint rotated to 90°."));

        // Every click targets the block one below the height Pens.ground reports. x = -540 is 60
        // blocks from where the test went, so nothing may be placed.
        String far = game.run("useon -540 " + (Pens.ground(game, -540, 0) - 1) + " 0", "tick 1");
        assertFalse(far.contains("Placed"), "out of reach: " + far);
        // In survival the planner has to be paid for, and the player holds no materials. Creative
        // is restored in the same call, so the next click at the same spot succeeds.
        String poor = game.run("gamemode survival", "useon -600 " + (Pens.ground(game, -600, 0) - 1) + " 0", "tick 1", "gamemode creative");
        assertTrue(poor.contains("You do not have the materials for this blueprint."), poor);
        String placed = game.run("useon -600 " + (Pens.ground(game, -600, 0) - 1) + " 0", "tick 20");
        assertTrue(placed.contains("Placed Small Paddock (122 blocks)."), placed);
        EnclosureData pen = Pens.at(game, -600, 0);
        assertEquals(81, pen.area());
        // The blueprint's feeder is set down before its barriers close the ring, yet the pen found
        // afterwards still lists it.
        assertEquals(1, pen.feeders().size(), "the feeder placed before the ring closed counts");
        BlockPos gate = pen.gates().keySet().iterator().next();
        assertEquals(pen.interior().minX(), gate.getX(), "turned a quarter, the south gate is on the west side");

        // The same spot now holds the pen just built, so a second placement there is refused.
        String again = game.run("useon -600 " + (Pens.ground(game, -600, 0) - 1) + " 0", "tick 1");
        assertTrue(again.contains("The site is blocked."), again);
    }

    @Test
    void aProceduralBlueprintIsBuiltOverTicksAndASurvivalSitePausesForWantOfItemsAndResumes() {
        Pens.go(game, -300, 0);
        BlockPos clicked = new BlockPos(-300, Pens.ground(game, -300, 0) - 1, 0);
        // The plan uses the same level, click, blueprint and rotation as the placement below, and
        // it is computed before anything is built. Its block count and materials therefore match
        // what the site reports when it begins.
        BlueprintPlacement.Plan plan = BlueprintPlacement.compute(game.overworld(),
                Blueprints.server().get(Identifier.fromNamespaceAndPath("extinction_echoes", "compact_paddock")),
                clicked.above(), Rotation.NONE, false, null);
        Pens.hold(game, PLANNER, 1);
        List<String> materials = new ArrayList<>(List.of("give extinction_echoes:enclosure_management_tablet"));
        plan.materials().forEach((item, count) -> {
            // Each item's count is split into give commands of at most 64. A count of 150 becomes
            // 64, 64 and 22.
            for (int left = count; left > 0; left -= 64) {
                materials.add("give " + BuiltInRegistries.ITEM.getKey(item) + " " + Math.min(64, left));
            }
        });
        Pens.run(game, materials);
        // In survival the planner screen is opened and Compact Paddock chosen, so the click below
        // starts a site that draws on the inventory.
        game.run("gamemode survival", "tick 1", "use", "tick 1", "click Compact Paddock", "tick 1");
        String begun = game.run("useon " + clicked.getX() + " " + clicked.getY() + " " + clicked.getZ(), "tick 1");
        assertTrue(begun.contains("Construction of Compact Paddock has begun: " + plan.blocks().size() + " blocks to place."), begun);

        // The perimeter pays for fences that its pylons replace, so the fences run short.
        String paused = game.run("tick 10");
        assertTrue(paused.contains("Construction paused: waiting for Reinforced Mesh Fence."), paused);
        // The same click line is reused with the tablet in hand to read the site's status.
        String tablet = "useon " + clicked.getX() + " " + clicked.getY() + " " + clicked.getZ();
        String status = game.run("hotbar 1", "tick 1", tablet);
        assertTrue(status.contains("Compact Paddock: ") && status.contains("% built, current stage: Perimeter"), status);
        // Only the text from the pen's name onward is kept. When the status 10 ticks later still
        // contains it, the built percentage has not moved.
        String line = status.substring(status.indexOf("Compact Paddock: "));
        assertTrue(game.run("tick 10", tablet).contains(line), "nothing is built while paused");
        // After a restart the plan, recomputed against the half-built level, is shorter: the site still waits.
        assertTrue(game.run("restart", "tick 10", tablet).contains("current stage: Perimeter"), "no block skipped");

        // More fences in the inventory let the paused site resume and finish its perimeter within
        // two ticks.
        String resumed = game.run("give extinction_echoes:reinforced_mesh_fence 64", "tick 2");
        assertTrue(resumed.contains("Perimeter stage of Compact Paddock finished."), resumed);

        // Sneak-using the tablet on the site cancels it, and the construction manager then holds
        // no sites at all.
        String cancelled = game.run("sneak", tablet, "sneak false");
        assertTrue(cancelled.contains("Construction cancelled."), cancelled);
        assertTrue(ConstructionManager.get(game.overworld()).sites().isEmpty());
        game.run("gamemode creative");
    }
}
