/*
 * Forces a prehistoric island to be generated once, before all tests, and then checks it in @Order
 * sequence. The checks cover build timing, terrain and ground cover, landmarks, staged discovery
 * messages with experience, and population upkeep. The build's output and the island centre are
 * kept in static fields, and every test works at offsets from that centre. The tests share one
 * world and player, so each sees the moves, broken blocks and game time the earlier ones left.
 */
package com.quaranor.island;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.quaranor.Game;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.registry.ModEntities;
import com.quaranor.registry.ModItems;
import com.quaranor.world.island.PrehistoricIslandManager;
import com.quaranor.world.island.PrehistoricIslandSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The island forced from the server console and built in full once; the tests then walk up to it and live on it, in
 * order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IslandBuildTest {
    private static Game game;
    private static ServerLevel level;
    /**
     * The forced build's output joined with the first status report.
     */
    private static String forced;
    /**
     * Output of the build ticks with its two status reports.
     */
    private static String built;
    /**
     * The island centre, read from saved data once the build has run.
     */
    private static int cx;
    private static int cz;

    @BeforeAll
    static void build() {
        game = Game.start();
        level = game.overworld();
        // The player stays at spawn, some 10 000 blocks away: a forced build needs nobody nearby.
        forced = game.runWithoutPlayer("quaranor force_island") + game.run("quaranor island");
        // 124 609 terrain columns at 144 a tick, then 4 800 decoration attempts at 56 a tick.
        built = game.run("tick 951", "quaranor island", "tick 1", "quaranor island");
        PrehistoricIslandSavedData data = PrehistoricIslandManager.data(level);
        cx = data.centerX();
        cz = data.centerZ();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /**
     * Height that ignores leaves, so tree canopies do not count as ground.
     */
    private static int surface(int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    @Test
    @Order(1)
    void forceIslandSurveysAtOnceAndTheBuildCompletesIn952Ticks() {
        assertTrue(forced.contains("[chat] Prehistoric island generated at X " + cx + ", Z " + cz + "."));
        assertTrue(forced.contains("[result] 1"));
        assertTrue(forced.contains(": forming terrain 0%"));
        // Splitting on the echoed command gives the text after each status: index 1 follows the
        // first report and index 2 the second.
        String[] status = built.split("> quaranor island");
        assertTrue(status[1].contains(": growing ecosystem 99%"));
        assertTrue(status[2].contains(": complete"));
    }

    @Test
    @Order(2)
    void theTerrainRisesFromTheSeaUnderTreesAndPlants() {
        int disc = 0;
        int land = 0;
        Map<Block, Integer> cover = new HashMap<>();
        for (int dx = -150; dx <= 150; dx++) {
            for (int dz = -150; dz <= 150; dz++) {
                // Keeps only columns within a 150-block radius of the centre.
                if (dx * dx + dz * dz > 150 * 150) {
                    continue;
                }
                disc++;
                int y = surface(cx + dx, cz + dz);
                // A column counts as land when its top block, at y - 1, lies above sea level.
                land += y - 1 > level.getSeaLevel() ? 1 : 0;
                // Both the top block and the block on it are counted, so plants and logs standing
                // on the ground show up too.
                cover.merge(level.getBlockState(new BlockPos(cx + dx, y - 1, cz + dz)).getBlock(), 1, Integer::sum);
                cover.merge(level.getBlockState(new BlockPos(cx + dx, y, cz + dz)).getBlock(), 1, Integer::sum);
            }
        }
        // The site was open ocean; now most of it is dry land rising toward the centre.
        assertTrue(land > disc * 3 / 4, land + " of " + disc + " columns above the sea");
        // The centre must stand more than 20 blocks above sea level.
        assertTrue(surface(cx, cz) > level.getSeaLevel() + 20);
        for (Block expected : new Block[] {Blocks.GRASS_BLOCK, Blocks.PODZOL, Blocks.MOSS_BLOCK, Blocks.SAND, Blocks.SPRUCE_LOG,
                Blocks.JUNGLE_LOG, Blocks.BAMBOO, Blocks.FERN, Blocks.SHORT_GRASS, Blocks.RED_MUSHROOM, Blocks.DEAD_BUSH}) {
            assertTrue(cover.getOrDefault(expected, 0) > 0, "no " + expected);
        }
    }

    @Test
    @Order(3)
    void theLandmarksHoldNestsWithEggsTheRuinBarrelAndTheFossilCliff() {
        // Three nest offsets from the centre. Each nest must sit on coarse dirt with an egg entity
        // in a 5 x 3 x 5 box.
        for (int[] nest : new int[][] {{23, -17}, {-34, 9}, {8, 39}}) {
            int x = cx + nest[0];
            int z = cz + nest[1];
            int y = surface(x, z);
            assertEquals(Blocks.COARSE_DIRT, level.getBlockState(new BlockPos(x, y - 1, z)).getBlock());
            assertFalse(level.getEntitiesOfClass(VelociraptorEggEntity.class, new AABB(x - 2, y - 1, z - 2, x + 3, y + 2, z + 3)).isEmpty());
        }

        // The barrel is the block under the first free Y at (-26, -30) from the centre. The
        // campfire and crafting table sit at fixed offsets from it.
        BlockPos barrel = new BlockPos(cx - 26, surface(cx - 26, cz - 30) - 1, cz - 30);
        assertEquals(Blocks.BARREL, level.getBlockState(barrel).getBlock());
        assertEquals(Blocks.CAMPFIRE, level.getBlockState(barrel.offset(-2, 0, -1)).getBlock());
        assertEquals(Blocks.CRAFTING_TABLE, level.getBlockState(barrel.offset(-4, 0, -2)).getBlock());
        // Broken, the barrel spills its loot.
        game.run("break " + barrel.getX() + " " + barrel.getY() + " " + barrel.getZ());
        // Item entities inside the barrel's own block box after it is broken.
        List<Item> spilled = level.getEntitiesOfClass(ItemEntity.class, new AABB(barrel)).stream().map(item -> item.getItem().getItem()).toList();
        for (Item expected : new Item[] {ModItems.FOSSIL_RECORD_FRAGMENT.get(), ModItems.RAPTOR_FIELD_JOURNAL.get(),
                ModItems.RAPTOR_NOISEMAKER.get(), ModItems.FIELD_FLARE.get(), Items.COMPASS, ModItems.SCENT_MASKING_PASTE.get()}) {
            assertTrue(spilled.contains(expected), "no " + expected + " in " + spilled);
        }

        // An 11 x 7 x 5 box around (49, 18) from the centre, at surface height, must hold both
        // bone blocks and calcite.
        int fossilY = surface(cx + 49, cz + 18);
        int bones = 0;
        int calcite = 0;
        for (int dx = -5; dx <= 5; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockState state = level.getBlockState(new BlockPos(cx + 49 + dx, fossilY + dy, cz + 18 + dz));
                    bones += state.is(Blocks.BONE_BLOCK) ? 1 : 0;
                    calcite += state.is(Blocks.CALCITE) ? 1 : 0;
                }
            }
        }
        assertTrue(bones > 0 && calcite > 0, bones + " bone blocks, " + calcite + " calcite");
    }

    @Test
    @Order(4)
    void approachingPlayersHearOfTheIslandInStagesAndOnceGainTheDiscoveryXp() {
        // 500 blocks south of the centre only the approach message is told, not the coast one.
        String far = game.run("tp " + cx + " 64 " + (cz + 500), "tick 20");
        assertTrue(far.contains("[chat] You are approaching the prehistoric island."));
        assertFalse(far.contains("coast"));
        // The spore blossom particle count before moving closer, so new particles can be detected
        // at 250 blocks.
        int spores = level.getParticleCounts().getOrDefault("minecraft:spore_blossom_air", 0);
        String coast = game.run("tp " + cx + " 64 " + (cz + 250), "tick 20");
        assertTrue(coast.contains("[chat] The coast of the prehistoric island is in sight."));
        assertFalse(coast.contains("approaching"));
        assertTrue(level.getParticleCounts().get("minecraft:spore_blossom_air") > spores);

        int xp = game.player().totalExperience;
        // At 150 blocks south, standing on the surface, the discovery message comes with exactly
        // 250 experience. 40 more ticks bring no chat and no further experience.
        String discovered = game.run("tp " + cx + " " + surface(cx, cz + 150) + " " + (cz + 150), "tick 20");
        assertTrue(discovered.contains("[chat] You have discovered the prehistoric island!"));
        assertEquals(xp + 250, game.player().totalExperience);
        // Each stage is told once per player.
        assertFalse(game.run("tick 40").contains("[chat]"));
        assertEquals(xp + 250, game.player().totalExperience);
    }

    @Test
    @Order(5)
    void populationUpkeepBringsFoundersPreyCourtshipAndForage() {
        game.run("gamemode creative", "tp " + cx + " " + surface(cx, cz) + " " + cz);
        PrehistoricIslandSavedData data = PrehistoricIslandManager.data(level);
        // Passes run 400 ticks apart; the first one after the build found nobody within 286 blocks.
        long pass = data.lastPopulationTick() + 400;
        game.run("tick " + (pass - 1 - level.getGameTime()));
        assertTrue(game.runWithoutPlayer("quaranor ecosystem_balance")
                .contains("island balance: prey=0/24 raptors=0+4 eggs brachiosaurus=0+0 eggs tyrannosaurus=0+0 eggs"));
        // A well-fed founder pair, as the upkeep pairs its second founder with the first, courts at the pass.
        TyrannosaurusEntity first = null;
        for (int dx : new int[] {-12, 12}) {
            // Each rex is created, placed 12 blocks east or west of the centre and 20 south,
            // finalized, and given hunger 20 before being added. The second one is paired with the
            // first.
            TyrannosaurusEntity rex = ModEntities.TYRANNOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
            rex.absSnapTo(cx + dx + 0.5, surface(cx + dx, cz + 20), cz + 20.5, 0.0F, 0.0F);
            rex.finalizeSpawn(level, level.getCurrentDifficultyAt(rex.blockPosition()), EntitySpawnReason.COMMAND, null);
            rex.setHunger(20.0F);
            level.addFreshEntity(rex);
            if (first == null) {
                first = rex;
            } else {
                rex.establishNaturalMate(first);
            }
        }
        // This single tick reaches the pass.
        game.run("tick 1");
        String balance = game.runWithoutPlayer("quaranor ecosystem_balance");
        // Seven prey at most per pass, raptor founders up to six with the nest eggs, brachiosaurus founders for a
        // herd, and the pair's egg instead of a third tyrannosaurus.
        assertTrue(Pattern.compile("prey=7/\\d+ raptors=2\\+4 eggs brachiosaurus=[1-4]\\+\\d eggs tyrannosaurus=2\\+1 eggs")
                .matcher(balance).find(), balance);

        // The next pass grows forage for the brachiosaurus: plants on open ground, leaves beside trunks.
        game.run("tick 399");
        // Plants and persistent jungle leaves are counted one tick before the following pass and
        // again after it. Plants must rise by more than 10, and leaves by at least one.
        int plants = countPlants();
        int leaves = countPersistentJungleLeaves();
        game.run("tick 1");
        assertTrue(countPlants() > plants + 10, plants + " plants, then " + countPlants());
        assertTrue(countPersistentJungleLeaves() > leaves);

        // Run by a player, the debug command reports both tyrannosaurus nearby along with the
        // balance line; run from the console, it fails.
        String nearby = game.run("quaranor ecosystem_debug");
        assertTrue(nearby.contains("[chat] ecosystem nearby: trex=2"));
        assertTrue(nearby.contains("[chat] island balance: prey="));
        assertTrue(game.runWithoutPlayer("quaranor ecosystem_debug").contains("[failure] This command must be run by a player."));
    }

    private static int countPlants() {
        int plants = 0;
        // Scans a 331 x 331 square of columns. The block at the first free Y is whatever stands on
        // the ground.
        for (int dx = -165; dx <= 165; dx++) {
            for (int dz = -165; dz <= 165; dz++) {
                BlockState state = level.getBlockState(new BlockPos(cx + dx, surface(cx + dx, cz + dz), cz + dz));
                plants += state.is(Blocks.FERN) || state.is(Blocks.SHORT_GRASS) ? 1 : 0;
            }
        }
        return plants;
    }

    private static int countPersistentJungleLeaves() {
        int leaves = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = cx - 170; x <= cx + 170; x++) {
            for (int z = cz - 170; z <= cz + 170; z++) {
                // Leaves go beside a trunk found up to 11 blocks above the ground of a nearby column.
                int top = surface(x, z);
                // Checks 23 heights in each column, from 6 below the surface to 16 above it.
                for (int y = top - 6; y <= top + 16; y++) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    // Only jungle leaves whose PERSISTENT property is true are counted.
                    leaves += state.is(Blocks.JUNGLE_LEAVES) && state.getValue(LeavesBlock.PERSISTENT) ? 1 : 0;
                }
            }
        }
        return leaves;
    }
}
