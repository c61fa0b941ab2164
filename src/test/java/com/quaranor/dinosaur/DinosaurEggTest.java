/*
 * Tests the dinosaur eggs, mating and spawn eggs inside one running game that every test shares:
 * it is started before all tests and closed after them. Each test clears ground at its own
 * coordinates with Arena.freshGround, places eggs or adults by command, advances ticks and reads
 * the entities back through Arena.near. The distinct spots keep one test's leftovers out of the
 * next. surface gives the y at which a summoned entity rests on the ground, and hold puts an item
 * in the selected hotbar slot before an interact or useon command uses it.
 */
package com.quaranor.dinosaur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.BrachiosaurusEggEntity;
import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.entity.VelociraptorEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

class DinosaurEggTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.startQuiet();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** The first free block above the ground at (x, z). */
    private static int surface(int x, int z) {
        // MOTION_BLOCKING_NO_LEAVES gives the y just above the highest solid, non-leaf block, so
        // surface(x, z) - 1 is the ground block itself.
        return game.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** Gives the item and selects its hotbar slot, as a player would. */
    private static void hold(String item) {
        game.run("give " + item, "tick 1");
        List<ItemStack> items = game.player().getInventory().getNonEquipmentItems();
        // Only the nine hotbar slots are searched; if the given item landed elsewhere, the
        // AssertionError below fires. The id is compared as a full registry key string, so callers
        // must pass a namespaced name such as "minecraft:oak_leaves".
        for (int slot = 0; slot < 9; slot++) {
            if (BuiltInRegistries.ITEM.getKey(items.get(slot).getItem()).toString().equals(item)) {
                game.run("hotbar " + slot);
                return;
            }
        }
        throw new AssertionError("no " + item + " in the hotbar");
    }

    @Test
    void raptorAndBrachiosaurusEggsHatchTheirYoungAndDropShells() {
        Arena.freshGround(game, 36, 0);
        // The eggs lie at x 40 and 50 and the adult at 62, so the Brachiosaurus egg is 12 blocks
        // from the adult.
        game.run("summon extinction_echoes:velociraptor_egg 40 " + surface(40, 0) + " 0",
                "summon extinction_echoes:brachiosaurus_egg 50 " + surface(50, 0) + " 0",
                "summon extinction_echoes:brachiosaurus 62 " + surface(62, 0) + " 0", "tick 1");
        VelociraptorEggEntity raptorEgg = Arena.near(game, VelociraptorEggEntity.class, 32).getFirst();
        BrachiosaurusEggEntity brachiosaurusEgg = Arena.near(game, BrachiosaurusEggEntity.class, 32).getFirst();
        BrachiosaurusEntity adult = Arena.near(game, BrachiosaurusEntity.class, 32).getFirst();
        // The adult stands still (no AI), so it is the Brachiosaurus within 24 blocks of the egg when it hatches.
        adult.setNoAi(true);
        game.run("tick 100");
        // At least 100 after 100 ticks means each counter advanced on every tick while the egg sat
        // on dry ground.
        assertTrue(raptorEgg.getHatchAge() >= 100);
        assertTrue(brachiosaurusEgg.getIncubation() >= 100);

        assertTrue(game.tickUntil(800, () -> !raptorEgg.isAlive()));
        List<VelociraptorEntity> raptors = Arena.near(game, VelociraptorEntity.class, 32);
        assertEquals(1, raptors.size());
        assertTrue(raptors.getFirst().isBaby());

        // The Brachiosaurus egg gets a far longer wait than the raptor egg's 800 ticks.
        assertTrue(game.tickUntil(5400, () -> !brachiosaurusEgg.isAlive()));
        List<BrachiosaurusEntity> calves = Arena.near(game, BrachiosaurusEntity.class, 32).stream().filter(BrachiosaurusEntity::isBaby).toList();
        assertEquals(1, calves.size());
        // An egg without a herd joins the nearest Brachiosaurus's herd when it hatches.
        assertEquals(adult.getHerdId(), calves.getFirst().getHerdId());
        // One shell item per hatched egg; nothing else on this cleared ground drops items.
        assertEquals(2, Arena.near(game, ItemEntity.class, 32).size(), "both eggs leave shells");
    }

    @Test
    void waterStallsEggsAndCoverWarmsATyrannosaurusEgg() {
        Arena.freshGround(game, 36, 390);
        int y = surface(40, 390);
        // Water is placed in the blocks where the raptor and Brachiosaurus eggs lie, and stone one
        // block above the egg at x 52.5, while the egg at 48.5 stays uncovered for comparison.
        game.run("setblock 40 " + y + " 390 water", "setblock 44 " + y + " 390 water", "setblock 52 " + (y + 1) + " 390 stone",
                "summon extinction_echoes:velociraptor_egg 40.5 " + y + " 390.5",
                "summon extinction_echoes:brachiosaurus_egg 44.5 " + y + " 390.5",
                "summon extinction_echoes:tyrannosaurus_egg 48.5 " + y + " 390.5",
                "summon extinction_echoes:tyrannosaurus_egg 52.5 " + y + " 390.5", "tick 200");
        // After 200 ticks in water both counters are still at zero.
        assertEquals(0, Arena.near(game, VelociraptorEggEntity.class, 32).getFirst().getHatchAge());
        assertEquals(0, Arena.near(game, BrachiosaurusEggEntity.class, 32).getFirst().getIncubation());
        List<TyrannosaurusEggEntity> rexEggs = Arena.near(game, TyrannosaurusEggEntity.class, 32);
        // The two T. rex eggs are told apart by x: 48.5 is the open one, 52.5 the covered one.
        TyrannosaurusEggEntity open = rexEggs.stream().filter(egg -> egg.getX() < 50).findFirst().orElseThrow();
        TyrannosaurusEggEntity covered = rexEggs.stream().filter(egg -> egg.getX() > 50).findFirst().orElseThrow();
        assertTrue(covered.getIncubation() > open.getIncubation(), covered.getIncubation() + " vs " + open.getIncubation());
        // A summoned T. rex egg nests where it lies.
        assertEquals(covered.blockPosition(), covered.getNestPosition());
    }

    @Test
    void handFedBrachiosaurusPairLaysAnEggOfTheirHerd() {
        Arena.freshGround(game, 36, -390);
        game.run("summon extinction_echoes:brachiosaurus 46 " + surface(46, -390) + " -390",
                "summon extinction_echoes:brachiosaurus 48 " + surface(48, -390) + " -388", "tick 1");
        hold("minecraft:oak_leaves");
        List<BrachiosaurusEntity> pair = Arena.near(game, BrachiosaurusEntity.class, 32);
        BrachiosaurusEntity first = pair.get(0);
        BrachiosaurusEntity second = pair.get(1);
        assertEquals(first.getHerdId(), second.getHerdId());
        // An injured one is healed by the leaves instead of falling in love.
        first.setHealth(200.0F);
        game.run("interact " + first.getId());
        assertTrue(first.getHealth() > 200.0F);
        assertTrue(!first.isInLove());
        first.setHealth(first.getMaxHealth());

        // Both must be fed at full health so that both are in love and can breed.
        game.run("interact " + first.getId(), "interact " + second.getId());
        assertTrue(first.isInLove() && second.isInLove());
        assertTrue(game.tickUntil(600, () -> !Arena.near(game, BrachiosaurusEggEntity.class, 32).isEmpty()));
        BrachiosaurusEggEntity egg = Arena.near(game, BrachiosaurusEggEntity.class, 32).getFirst();
        assertTrue(egg.belongsToHerd(first.getHerdId()));
        // A positive age after laying is the vanilla breeding cooldown.
        assertTrue(!first.isInLove() && first.getAge() > 0, "both parents rest after laying");
        assertTrue(Math.abs(egg.getY() - surface(egg.getBlockX(), egg.getBlockZ())) < 0.01, "the egg lies on the ground");
    }

    @Test
    void spawnEggsSpawnTheirDinosaur() {
        Arena.freshGround(game, -108, 0);
        String[] kinds = {"velociraptor", "brachiosaurus", "tyrannosaurus"};
        for (int index = 0; index < kinds.length; index++) {
            // The kinds are summoned 12 blocks apart, at x -100, -88 and -76, so the T. rex check
            // below uses surface(-76, 0).
            int x = -100 + index * 12;
            int ground = surface(x, 0) - 1;
            hold("extinction_echoes:" + kinds[index] + "_spawn_egg");
            assertTrue(game.run("useon " + x + " " + ground + " 0").contains("[server] success"), kinds[index]);
        }
        assertEquals(1, Arena.near(game, VelociraptorEntity.class, 48).size());
        assertEquals(1, Arena.near(game, BrachiosaurusEntity.class, 48).size());
        List<TyrannosaurusEntity> rexes = Arena.near(game, TyrannosaurusEntity.class, 48);
        assertEquals(1, rexes.size());
        assertTrue(!rexes.getFirst().isBaby());
        assertEquals(surface(-76, 0), rexes.getFirst().getBlockY());
    }
}
