/*
 * Exercises the enclosure tablet and blueprint planner screens in a running client. Before all
 * tests the player is given both items, two 7 by 7 fence rings are built with corners at 40, 40
 * and 80, 40, and 60 ticks pass; tests stand inside a ring to use the tablet there, or away from
 * both to get no enclosure. Screens are driven with console commands such as use, click, scroll
 * and key, and checked through the printed screen text, the choices stored on the planner item,
 * the packet log and FrameText vertex counts.
 */
package com.quaranor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaranor.Game;
import com.quaranor.enclosure.blueprint.Blueprint;
import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.item.BlueprintPlannerItem;
import com.quaranor.enclosure.net.EnclosureNetwork;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.network.PacketDistributor;

class EnclosureScreensTest {
    /**
     * Commands that select the hotbar slot each item landed in when given; heldPlanner reads the
     * same slot 1.
     */
    private static final String TABLET = "hotbar 0";
    private static final String PLANNER = "hotbar 1";

    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        game.run("gamemode creative", "give extinction_echoes:enclosure_management_tablet",
                "give extinction_echoes:blueprint_planner");
        ring(40, 40);
        ring(80, 40);
        game.run("tick 60");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** A closed 7 by 7 ring of light fence standing on the ground at y 68, its corner at x, z. */
    private static void ring(int x, int z) {
        List<String> lines = new ArrayList<>();
        // Each i places one post on each of the four sides; corners are set twice, so 28 commands
        // give the 24 distinct posts the overlay test counts.
        for (int i = 0; i < 7; i++) {
            for (int[] at : new int[][] {{x + i, z}, {x + i, z + 6}, {x, z + i}, {x + 6, z + i}}) {
                lines.add("setblock " + at[0] + " 68 " + at[1] + " extinction_echoes:light_enclosure_fence");
            }
        }
        game.run(lines.toArray(new String[0]));
    }

    /** The y of the first text on the screen that matches the pattern whole. */
    private static int textY(String screen, String pattern) {
        // The pattern sits inside the quotes and must match the whole quoted text; group 1 is the
        // y of the "text x,y" coordinates.
        Matcher matcher = Pattern.compile("text \\d+,(\\d+) \"" + pattern + "\"").matcher(screen);
        // Fails with the pattern as message when no such text exists, instead of returning a
        // default.
        assertTrue(matcher.find(), pattern);
        return Integer.parseInt(matcher.group(1));
    }

    private static ItemStack heldPlanner() {
        // Slot 1 is the planner slot, so its stored blueprint, rotation and mirror can be read
        // after each click.
        return game.player().getInventory().getItem(1);
    }

    @Test
    void thePickerListsTheCatalogueAndSendsTheChosenBlueprintRotationAndMirror() {
        String picker = game.run("tp 10 68 10", PLANNER, "tick 1", "use", "screen");
        assertTrue(picker.contains("screen BlueprintPickerScreen \"Enclosure Blueprints\""), picker);
        assertTrue(picker.contains("\"Herbivore Enclosures\"") && picker.contains("\"Small Paddock\"") && picker.contains("\"Compact Paddock\""));

        // Clicking a catalogue row stores that blueprint's id on the held planner.
        assertTrue(game.run("click Compact Paddock").contains("[clicked]"));
        assertEquals(Identifier.fromNamespaceAndPath("extinction_echoes", "compact_paddock"), BlueprintPlannerItem.selected(heldPlanner()));
        // Each button is clicked by its current label and advances the setting: 0° becomes 90°
        // (CLOCKWISE_90) and Normal becomes Mirrored, as the redrawn buttons then show.
        assertTrue(game.run("click 0°").contains("[clicked]"));
        assertTrue(game.run("click Normal").contains("[clicked]"));
        assertEquals(Rotation.CLOCKWISE_90, BlueprintPlannerItem.rotation(heldPlanner()));
        assertTrue(BlueprintPlannerItem.mirrored(heldPlanner()));
        String shown = game.run("screen");
        assertTrue(shown.contains("button \"Mirrored\"") && shown.contains("button \"90°\""), shown);
        // A label that is not on screen reports "[nothing to click]".
        assertTrue(game.run("click No such row").contains("[nothing to click]"));

        assertTrue(game.run("key escape", "screen").contains("no screen open"));
        // With no screen open, scrolling reports "[nothing to scroll]".
        assertTrue(game.run("scroll -1").contains("[nothing to scroll]"));
    }

    @Test
    void theWheelScrollsALongCatalogueWithinItsEnds() throws Exception {
        JsonObject paddock;
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(
                "/data/extinction_echoes/enclosure_blueprints/compact_paddock.json"))) {
            paddock = JsonParser.parseReader(reader).getAsJsonObject();
        }
        List<Blueprint> shipped = new ArrayList<>(Blueprints.server().values());
        List<Blueprint> longList = new ArrayList<>(shipped);
        for (int i = 0; i < 15; i++) {
            longList.add(Blueprint.fromJson(Identifier.fromNamespaceAndPath("extinction_echoes", "pen_" + i), paddock));
        }
        // Sends the long catalogue to the client; the finally block closes the screen and resends
        // the shipped list so later tests see the normal catalogue.
        PacketDistributor.sendToPlayer(game.player(), new EnclosureNetwork.BlueprintSyncPacket(longList));
        try {
            assertTrue(game.run("tp 10 68 10", PLANNER, "tick 1", "use", "screen").contains("\"Herbivore Enclosures\""));
            String down = game.run("scroll -1", "screen");
            // One notch down moves the list one row: the header is gone from the top while Small
            // Paddock is still shown.
            assertTrue(down.contains("[scrolled]") && !down.contains("\"Herbivore Enclosures\"") && down.contains("\"Small Paddock\""), down);
            // Eighteen rows, thirteen shown: five notches reach the end, more go no further.
            assertFalse(game.run("scroll -9", "screen").contains("\"Small Paddock\""));
            // Trace: offset 1 after the first notch, nine more stop at 5, which hides Small
            // Paddock; four notches up bring offset 1 back and Small Paddock with it, and nine up
            // stop at 0, showing the header again.
            assertTrue(game.run("scroll 4", "screen").contains("\"Small Paddock\""));
            assertTrue(game.run("scroll 9", "screen").contains("\"Herbivore Enclosures\""));
        } finally {
            game.run("key escape");
            PacketDistributor.sendToPlayer(game.player(), new EnclosureNetwork.BlueprintSyncPacket(shipped));
        }
    }

    @Test
    void theTerminalShowsItsCardsAndRefreshesWhileOpen() {
        // At 10, 68, 10 no ring is near, so use prints this message instead of opening the
        // terminal.
        assertTrue(game.run("tp 10 68 10", TABLET, "tick 1", "use").contains("No enclosure found nearby."));
        // 43, 43 lies inside the ring whose posts run from 40 to 46.
        String terminal = game.run("tp 43 68 43", "tick 1", "use", "tick 1", "screen");
        assertTrue(terminal.contains("screen EnclosureTerminalScreen \"Enclosure"), terminal);
        for (String card : new String[] {"Security", "Occupants", "Habitat", "Quality", "Space", "Alerts"}) {
            assertTrue(terminal.contains("\"" + card + "\""), card);
        }
        assertTrue(terminal.contains("\"No alerts\""));
        // The quality card's summary ends above the space card's top, 4 px over its title, which would cover it.
        assertTrue(textY(terminal, "[^\"]*\\d+% \\(\\w+\\)") + 9 <= textY(terminal, "Space") - 4, terminal);

        // The ring is opened; the terminal learns of it on its next refresh.
        PacketDistributor.clearLog();
        // Breaking 40, 68, 43 takes a post out of the ring's west side; the log is cleared first
        // so only packets from these 80 ticks are counted.
        String refreshed = game.run("break 40 68 43", "tick 80", "screen");
        // The refresh must come from a REFRESH_TERMINAL request the open screen sent to the
        // server.
        assertTrue(PacketDistributor.deliveredToServer().stream().anyMatch(packet -> packet instanceof EnclosureNetwork.RequestPacket request
                && request.kind() == EnclosureNetwork.RequestPacket.Kind.REFRESH_TERMINAL));
        assertTrue(refreshed.contains("\"Containment breach\"") && !refreshed.contains("\"No alerts\""), refreshed);
        game.run("key escape");
    }

    @Test
    void theOverlayIsDrawnOverTheRingWhileTheActiveTabletIsHeld() {
        // 83, 43 is inside the second ring, whose posts run from x 80 to 86 and z 40 to 46.
        game.run("tp 83 68 43", TABLET, "tick 1", "sneak true");
        // Sneaking while using toggles the overlay; sneaking is released before the ticks so the
        // frames show plain holding.
        assertTrue(game.run("use").contains("Enclosure overlay: on"));
        FrameText shown = new FrameText(game.run("sneak false", "tick 20", "frame"));
        // One square over each of the 24 fence posts, centred on the ring.
        assertEquals(96, shown.vertices("enclosure_overlay.png"));
        // Post blocks run from 80 to 86, so their centres average 83 + 0.5 = 83.5, and likewise
        // 43.5 in z.
        assertEquals(83.5, shown.centre("enclosure_overlay.png")[0], 0.01);
        assertEquals(43.5, shown.centre("enclosure_overlay.png")[2], 0.01);

        // With the planner in hand no overlay is drawn; the tablet is then reselected and
        // sneak-used again to turn it off.
        assertEquals(0, new FrameText(game.run(PLANNER, "tick 1", "frame")).vertices("enclosure_overlay.png"));
        game.run(TABLET, "sneak true");
        assertTrue(game.run("use").contains("Enclosure overlay: off"));
        assertEquals(0, new FrameText(game.run("sneak false", "tick 20", "frame")).vertices("enclosure_overlay.png"));
    }
}
