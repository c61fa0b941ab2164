/*
 * Drives one started game through console lines to check four things: the fossil analyser, the
 * genetic incubator, ginkgo saplings and the abyssal staff. Assertions read the text each run
 * returns, and also block states, entities and the inventory straight from the overworld. The game
 * is shared: it starts before the first test and closes after the last, so each test first moves
 * to its own far-apart spot with Pens.go. Items come from Pens.hold, which empties slots 0 to 35
 * and selects hotbar slot 0, so slot 0 is where results land and are checked.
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
import com.quaranor.enclosure.fossil.LabMachineBlock;
import com.quaranor.enclosure.registry.EnclosureBlocks;
import com.quaranor.enclosure.registry.EnclosureItems;
import com.quaranor.enclosure.world.TreeSpecies;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** The fossil lab (analyser and incubator), prehistoric saplings and the abyssal staff. */
class LabTest {
    /**
     * Created once in start and closed once in stop, so every test inherits the position, game
     * mode and world changes that earlier tests left.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        // Creative, so that the zombies the staff's thunderstorm brings leave the player alone.
        game.run("gamemode creative");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /**
     * Uses the held item on the block at pos through the useon console line and returns the run's
     * output, which tests search for action-bar and chat text.
     */
    private static String useOn(BlockPos pos) {
        return game.run("useon " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    /**
     * Renders a slot as count and registry key, e.g. "1 extinction_echoes:velociraptor_egg", for
     * one exact string comparison.
     */
    private static String item(int slot) {
        ItemStack stack = game.player().getInventory().getItem(slot);
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    @Test
    void theAnalyserTurnsEightBoneFragmentsIntoAGenome() {
        // This test works at x = -600, apart from the other tests' -500, -400 and -300, so their
        // machines and mobs do not meet.
        Pens.go(game, -600, 200);
        BlockPos analyser = new BlockPos(-600, Pens.ground(game, -600, 200), 200);
        game.run("setblock -600 " + analyser.getY() + " 200 extinction_echoes:fossil_analyser");
        Pens.hold(game, "extinction_echoes:bone_fragment", 5);
        // Five fragments are used in survival, then creative is restored for the rest of the
        // class. The machine takes all five, since slot 0 ends empty, and reports 8 - 5 = 3 still
        // needed.
        String few = game.run("gamemode survival", "useon -600 " + analyser.getY() + " 200", "gamemode creative");
        assertTrue(few.contains("Needs 3 more bone fragments"), few);
        assertTrue(game.player().getInventory().getItem(0).isEmpty(), "the fragments went in");

        // Three more bring the load to 5 + 3 = 8, so this use starts the analysis at 0%.
        Pens.hold(game, "extinction_echoes:bone_fragment", 3);
        String working = useOn(analyser);
        assertTrue(working.contains("Analysing: 0% (8 fragments loaded)"), working);
        game.run("tick 20");
        assertTrue(game.overworld().getBlockState(analyser).getValue(LabMachineBlock.WORKING));
        // 20 + 890 + 1 ticks have passed by the time of the next use. Hotbar 8 was emptied by
        // Pens.hold, so the use is empty-handed and loads nothing. The reply counts from zero
        // again, with 8 fragments needed, and a genome is now in the inventory.
        game.run("tick 890");
        String ready = game.run("hotbar 8", "tick 1", "useon " + analyser.getX() + " " + analyser.getY() + " " + analyser.getZ(), "tick 10");
        assertTrue(ready.contains("Needs 8 more bone fragments"), ready);
        assertTrue(game.player().getInventory().getNonEquipmentItems().stream()
                .anyMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath().endsWith("_genome")), "a genome came out");
        assertFalse(game.overworld().getBlockState(analyser).getValue(LabMachineBlock.WORKING));

        // Broken by the player with fragments loaded, the analyser drops them.
        Pens.hold(game, "extinction_echoes:bone_fragment", 5);
        // Five fragments are loaded in survival and the block is then broken; exactly one item
        // entity within 2 blocks must hold those 5 fragments.
        String at = analyser.getX() + " " + analyser.getY() + " " + analyser.getZ();
        game.run("gamemode survival", "useon " + at, "break " + at, "gamemode creative");
        assertEquals(1, game.overworld().getEntitiesOfClass(ItemEntity.class, new AABB(analyser).inflate(2),
                e -> e.getItem().is(EnclosureItems.BONE_FRAGMENT) && e.getItem().getCount() == 5).size());
    }

    @Test
    void theIncubatorGrowsAGenomeIntoAnEggFastOnlyInAPoweredEnclosure() {
        Pens.go(game, -500, 200);
        // The 9-block ring spans x -504 to -496 and z 196 to 204, so the incubator at (-500, 200)
        // is its centre.
        Pens.run(game, Pens.ring(game, -504, 196, 9, "extinction_echoes:electrified_fence"));
        game.run("tick 12");
        BlockPos incubator = new BlockPos(-500, Pens.ground(game, -500, 200), 200);
        game.run("setblock -500 " + incubator.getY() + " 200 extinction_echoes:genetic_incubator");
        Pens.hold(game, "extinction_echoes:velociraptor_genome", 1);
        game.run("gamemode survival", "useon -500 " + incubator.getY() + " 200", "gamemode creative");
        assertTrue(game.player().getInventory().getItem(0).isEmpty(), "the genome went in");
        // After 40 ticks, an empty-handed use from hotbar 8 only reports status; with no power on
        // the fence, progress reads 0% and slow.
        String slow = game.run("tick 40", "hotbar 8", "tick 1", "useon -500 " + incubator.getY() + " 200");
        assertTrue(slow.contains("Incubating Velociraptor: 0% (slow outside a working facility)"), "the fence has no power: " + slow);

        // A power unit goes at (-502, 198), inside the ring, followed by 60 ticks; after that the
        // status no longer says slow and the block shows WORKING.
        game.run("setblock -502 " + incubator.getY() + " 198 extinction_echoes:enclosure_power_unit", "tick 60");
        String fast = game.run("useon -500 " + incubator.getY() + " 200");
        assertTrue(fast.contains("Incubating Velociraptor: ") && !fast.contains("slow"), fast);
        assertTrue(game.overworld().getBlockState(incubator).getValue(LabMachineBlock.WORKING));
        // After 2400 ticks the incubator reports itself empty, and the egg sits in slot 0, the
        // first empty slot.
        game.run("tick 2400");
        String ready = game.run("useon -500 " + incubator.getY() + " 200");
        assertTrue(ready.contains("Empty: insert a genome"), ready);
        assertEquals("1 extinction_echoes:velociraptor_egg", item(0));
    }

    @Test
    void aSaplingTakesOnlyOnSoilAndGrowsItsTree() {
        Pens.go(game, -400, 200);
        // The block under the first free Y is the surface block, and it is replaced with sand. Of
        // the 17 saplings held, this attempt must fail, leaving 16 for the grid.
        int sandY = Pens.ground(game, -390, 190) - 1;
        game.run("setblock -390 " + sandY + " 190 sand");
        Pens.hold(game, "extinction_echoes:ginkgo_sapling", 17);
        assertTrue(game.run("useon -390 " + sandY + " 190").contains("[server] fail"), "no sapling on sand");
        List<BlockPos> saplings = new ArrayList<>();
        // Builds a 4 x 4 grid with 4-block spacing: x runs -406 to -394 and z runs 194 to 206. For
        // example, i = 5 gives x = -402, z = 198. Each use targets the surface block, so the
        // sapling stands one above it.
        for (int i = 0; i < 16; i++) {
            int x = -406 + 4 * (i % 4);
            int z = 194 + 4 * (i / 4);
            BlockPos soil = new BlockPos(x, Pens.ground(game, x, z) - 1, z);
            useOn(soil);
            saplings.add(soil.above());
        }
        assertTrue(saplings.stream().allMatch(p -> game.overworld().getBlockState(p).is(EnclosureBlocks.treeSapling(TreeSpecies.GINKGO))));

        BlockPos grown = null;
        // Runs up to 60 rounds of 100 ticks, 6000 ticks in all, and stops at the first sapling
        // spot that has turned into a ginkgo log.
        for (int i = 0; i < 60 && grown == null; i++) {
            game.run("tick 100");
            grown = saplings.stream().filter(p -> game.overworld().getBlockState(p).is(EnclosureBlocks.treeLog(TreeSpecies.GINKGO)))
                    .findFirst().orElse(null);
        }
        assertTrue(grown != null, "a random tick grew one");
        int trunk = 0;
        // Counts ginkgo logs straight up from the former sapling spot. The trunk must be 6 to 10
        // tall, with leaves directly on top.
        while (game.overworld().getBlockState(grown.above(trunk)).is(EnclosureBlocks.treeLog(TreeSpecies.GINKGO))) {
            trunk++;
        }
        assertTrue(trunk >= 6 && trunk <= 10, "ginkgo trunk " + trunk);
        assertTrue(game.overworld().getBlockState(grown.above(trunk)).is(EnclosureBlocks.treeLeaves(TreeSpecies.GINKGO)), "crowned");
    }

    /** A cow summoned on the ground at (x, z), just before it is aimed at. */
    private static LivingEntity cow(int x, int z) {
        int y = Pens.ground(game, x, z);
        game.run("summon cow " + (x + 0.5) + " " + y + " " + (z + 0.5));
        // Takes the first living entity in a 1 x 3 x 1 box at the spawn spot; getFirst throws if
        // the cow is not found there.
        return game.overworld().getEntitiesOfClass(LivingEntity.class, new AABB(x, y - 1, z, x + 1, y + 2, z + 1), e -> true).getFirst();
    }

    @Test
    void theStaffCyclesItsFourAbilitiesAndEachCastsOnce() {
        Pens.go(game, -300, 200);
        // A tp prefix to the block centre (-299.5, 200.5); each cast appends yaw and pitch to it,
        // so every cast faces a fixed direction.
        String at = "tp -299.5 " + Pens.ground(game, -300, 200) + " 200.5 ";
        Pens.hold(game, "extinction_echoes:abyssal_staff", 1);

        // Facing south: the vortex forms 48 blocks ahead and pulls in what is within 14 of it.
        LivingEntity south = cow(-296, 246);
        // Yaw 0 faces south. The cow at (-296, 246) lies about 4.5 blocks from the vortex point 48
        // ahead, at z 248.5, so it is within the 14-block pull.
        String maelstrom = game.run(at + "0 0", "use");
        assertTrue(maelstrom.contains("[actionbar] Cast Maelstrom"), maelstrom);
        // Maelstrom takes 5 health; Tidal Surge and Abyssal Lance below are expected to take 7 and
        // 9.
        assertEquals(5.0F, south.getMaxHealth() - south.getHealth(), "pulled in and hurt at the aimed point");
        assertFalse(game.run("use").contains("Cast"), "the staff is cooling down");

        // The game uses no item on cooldown, so the staff is turned once it has cooled down.
        String armed = game.run("tick 240", "sneak", "use", "sneak false");
        assertTrue(armed.contains("[actionbar] Armed: Tidal Surge"), armed);
        // Pitch 90 looks straight down, and the wave is refused there.
        assertTrue(game.run(at + "90 90", "use").contains("[server] fail"), "no wave straight down");
        LivingEntity west = cow(-310, 204);
        // Yaw 90 faces west, toward the cow about 10 blocks away at x = -310.
        assertTrue(game.run(at + "90 0", "use").contains("[actionbar] Cast Tidal Surge"));
        assertEquals(7.0F, west.getMaxHealth() - west.getHealth());

        // 180 ticks of cooldown, then a sneaking use arms the third ability. Yaw 180 faces north,
        // toward the cow 20 blocks away at z = 180.
        game.run("tick 180", "sneak", "use", "sneak false");
        LivingEntity north = cow(-300, 180);
        assertTrue(game.run(at + "180 0", "use").contains("[actionbar] Cast Abyssal Lance"));
        assertEquals(9.0F, north.getMaxHealth() - north.getHealth());

        // 80 ticks, then the fourth ability is armed. Tempest is cast without aiming, and the
        // storm is checked 100 ticks later.
        game.run("tick 80", "sneak", "use", "sneak false");
        String tempest = game.run("use");
        assertTrue(tempest.contains("[actionbar] Cast Tempest"), tempest);
        game.run("tick 100");
        assertTrue(game.overworld().isRaining() && game.overworld().isThundering(), "the storm has set in");
    }
}
