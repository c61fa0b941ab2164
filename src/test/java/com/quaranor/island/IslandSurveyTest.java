/*
 * Drives one shared game world through the island's life: commands before any site exists, the
 * tick-driven survey that locates an ocean site, the clearing of hostile mobs around it, and the
 * player approach that starts the build. The second test parses the centre into static fields that
 * the later tests read, so the Order annotations carry a real dependency: a later test run alone
 * would see a centre of 0, 0. State is read back through command output and the overworld itself.
 */
package com.quaranor.island;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.quaranor.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

/** The island from the survey to the start of its build; one world, so the tests run in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IslandSurveyTest {
    /**
     * Captures the signed X and Z of the centre and the status text after the colon, from the
     * output of the island command.
     */
    private static final Pattern LOCATION = Pattern.compile("Prehistoric island at X (-?\\d+), Z (-?\\d+): (.*)");
    private static Game game;
    /**
     * Set by the survey test from the located message and read by the later tests; zero until
     * then.
     */
    private static int centerX;
    private static int centerZ;

    @BeforeAll
    static void start() {
        game = Game.start();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    @Order(1)
    void beforeASiteIsFoundTheCommandsReportTheSurveyAndRefuseWhatNeedsTheIsland() {
        assertTrue(game.run("quaranor island").contains("[chat] The prehistoric island has not been found yet (survey attempt 0)."));
        assertTrue(game.run("quaranor ecosystem_balance").contains("[failure] The prehistoric island is not fully generated."));
        // With no player as the source, the teleport is refused and reports a result of 0.
        String teleport = game.runWithoutPlayer("quaranor teleport_island");
        assertTrue(teleport.contains("[failure] This command must be run by a player."));
        assertTrue(teleport.contains("[result] 0"));
        // The refused teleport forced nothing.
        assertTrue(game.run("quaranor island").contains("not been found yet (survey attempt 0)"));
    }

    @Test
    @Order(2)
    void theServerTickSurveysUntilAnOceanSiteIsLocated() {
        // A candidate is surveyed every 40 ticks.
        assertTrue(game.run("tick 39", "quaranor island").contains("(survey attempt 0)"));
        // The 39 earlier ticks plus this one reach the fortieth tick, when a candidate is surveyed
        // and the site is expected to be located; find() is used because the output holds other
        // lines too.
        Matcher located = LOCATION.matcher(game.run("tick 1", "quaranor island"));
        assertTrue(located.find());
        assertEquals("located; dormant until approached", located.group(3));
        centerX = Integer.parseInt(located.group(1));
        centerZ = Integer.parseInt(located.group(2));
        // Casting to double before multiplying keeps the squares from overflowing int; a centre at
        // 8000, 6000 gives 10 000 blocks.
        double fromSpawn = Math.sqrt((double) centerX * centerX + (double) centerZ * centerZ);
        // The band is 6 500 to 12 000 blocks, with 16 blocks (one chunk's width) of slack on each
        // side.
        assertTrue(fromSpawn >= 6_500 - 16 && fromSpawn <= 12_000 + 16, "site " + fromSpawn + " blocks out");
        // floorMod keeps negative coordinates in 0..15, so X = -8 still gives 8; both axes must
        // land on block 8 of their chunk.
        assertEquals(8, Math.floorMod(centerX, 16));
        assertEquals(8, Math.floorMod(centerZ, 16));
        // The biome is checked at Y 63, the overworld sea level.
        assertTrue(game.overworld().getBiome(new BlockPos(centerX, 63, centerZ)).is(BiomeTags.IS_OCEAN));
        // Once located, the site stays put while nobody comes near.
        assertTrue(game.run("tick 80", "quaranor island")
                .contains("Prehistoric island at X " + centerX + ", Z " + centerZ + ": located; dormant until approached"));
    }

    @Test
    @Order(3)
    void hostileMobsAreClearedFromTheIslandAndTheirSpawnsCancelled() {
        ServerLevel level = game.overworld();
        // Inside 208 blocks of the centre, just outside it in a corner of the checked box, and far out.
        String summoned = game.run("summon minecraft:zombie " + centerX + " 64 " + (centerZ + 200),
                "summon minecraft:zombie " + (centerX + 150) + " 64 " + (centerZ + 150),
                "summon minecraft:zombie " + (centerX + 300) + " 64 " + centerZ);
        // Counts the "[summon] #" markers: split with limit -1 keeps trailing empty pieces, so the
        // piece count minus one is the marker count even when a marker ends the text.
        assertEquals(3, summoned.split("\\[summon\\] #", -1).length - 1);
        // One second of ticks gives the clearing time to run.
        game.run("tick 20");
        assertEquals(0, zombiesNear(centerX, centerZ + 200));
        // This zombie is 150 blocks out on each axis, inside a 208-block square, yet sqrt(150² +
        // 150²) ≈ 212 blocks from the centre, so the clearing measures round distance.
        assertEquals(1, zombiesNear(centerX + 150, centerZ + 150));
        assertEquals(1, zombiesNear(centerX + 300, centerZ));

        // spawnNaturally returns false when the spawn is cancelled; 40 blocks out is on the
        // island, 260 blocks out is beyond the 208-block range.
        Zombie onIsland = EntityType.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        onIsland.absSnapTo(centerX + 40.5, 70, centerZ + 0.5, 0.0F, 0.0F);
        assertFalse(level.spawnNaturally(onIsland, EntitySpawnReason.NATURAL));
        Zombie offIsland = EntityType.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
        offIsland.absSnapTo(centerX + 260.5, 70, centerZ + 0.5, 0.0F, 0.0F);
        assertTrue(level.spawnNaturally(offIsland, EntitySpawnReason.NATURAL));
    }

    /**
     * Counts zombies in an 8-block-wide column over the whole overworld height, -64 to 320, so a
     * zombie that fell or was lifted still counts.
     */
    private static int zombiesNear(int x, int z) {
        return game.overworld().getEntitiesOfClass(Zombie.class,
                new net.minecraft.world.phys.AABB(x - 4, -64, z - 4, x + 4, 320, z + 4)).size();
    }

    @Test
    @Order(4)
    void aPlayerWithinRangeStartsTheStagedBuildAndTeleportIslandSendsThemToTheCentre() {
        // Twenty more ticks with nobody near leave the site dormant.
        assertTrue(game.run("tick 20", "quaranor island").contains("located; dormant until approached"));
        // Standing 930 blocks south of the centre is within range, and one tick is enough for the
        // approach to start the build at 0%.
        String approached = game.run("tp " + centerX + " 64 " + (centerZ + 930), "tick 1", "quaranor island");
        assertTrue(approached.contains("[chat] An uncharted island has been detected nearby."));
        assertTrue(approached.contains(": forming terrain 0%"));

        assertTrue(game.run("quaranor teleport_island").contains("[chat] Teleported to the prehistoric island."));
        // The teleport lands on the middle of the centre block, at least 12 blocks above sea
        // level.
        assertEquals(centerX + 0.5, game.player().getX());
        assertEquals(centerZ + 0.5, game.player().getZ());
        assertTrue(game.player().getY() >= 63 + 12);
    }
}
