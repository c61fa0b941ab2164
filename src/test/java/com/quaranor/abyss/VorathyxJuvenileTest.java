/*
 * Drives a running game through console commands and direct entity calls to check the Vorathyx egg
 * and the juvenile that hatches from it. One game is started before all tests and closed after
 * them, so the tests share one world; each places its egg at its own x along z 0 to keep the
 * hatchlings apart. The hatch helper sets the egg block, forces one random tick on it and takes
 * the juvenile found near it. Tests then feed it with "give" and "interact", step time with "tick"
 * and read growth, hunger, health and box width back off the entity.
 */
package com.quaranor.abyss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaranor.Game;
import com.quaranor.enclosure.registry.EnclosureBlocks;
import com.quaranor.entity.VorathyxJuvenileEntity;
import com.quaranor.registry.ModEntities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

/** The Vorathyx egg hatching a juvenile, and the juvenile feeding, hunting, growing and starving. */
class VorathyxJuvenileTest {
    /**
     * Shared by every test; set once in start and closed once in stop.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** Lays an egg in the overworld ocean at this x and gives it the random tick the world would; returns the hatchling. */
    private static VorathyxJuvenileEntity hatch(int x) {
        ServerLevel level = game.overworld();
        BlockPos egg = new BlockPos(x, 62, 0);
        game.run("tp " + x + ".5 64 2.5", "setblock " + x + " 62 0 extinction_echoes:vorathyx_egg");
        // The random tick is applied by hand instead of waiting for the world to roll one, so the
        // hatch happens within this call.
        level.getBlockState(egg).randomTick(level, egg, level.getRandom());
        // The box reaches four blocks past the egg on every side; getFirst throws if nothing
        // hatched, so a failed hatch surfaces here as an exception rather than a null.
        return level.getEntitiesOfClass(VorathyxJuvenileEntity.class, new AABB(egg).inflate(4.0)).getFirst();
    }

    @Test
    void eggHatchesIntoTouchingWaterAndWaitsOutOfIt() {
        ServerLevel level = game.overworld();
        // At y 70 the egg stands above the sea, and the random tick is expected to leave the egg
        // block in place.
        BlockPos dry = new BlockPos(1200, 70, 0);
        game.run("tp 1200.5 72 2.5", "setblock 1200 70 0 extinction_echoes:vorathyx_egg");
        level.getBlockState(dry).randomTick(level, dry, level.getRandom());
        assertSame(EnclosureBlocks.VORATHYX_EGG, level.getBlockState(dry).getBlock());

        // Read before hatching, so the check below expects exactly one more hatch sound whatever
        // earlier tests played.
        int hatchSounds = level.getSoundCounts().getOrDefault("minecraft:block.turtle_egg.hatch", 0);
        VorathyxJuvenileEntity juvenile = hatch(1230);
        assertTrue(level.getBlockState(new BlockPos(1230, 62, 0)).isAir());
        // The egg stood at y 62; the hatchling is expected exactly one block lower, at 61.0.
        assertEquals(61.0, juvenile.getY(), 1.0E-9);
        assertEquals(0.0F, juvenile.getGrowth());
        assertEquals(38.0F, juvenile.getHunger());
        assertEquals(hatchSounds + 1, level.getSoundCounts().get("minecraft:block.turtle_egg.hatch"));
    }

    @Test
    void aHungryJuvenileEatsFishFromTheHandAndGrows() {
        // The body follows its growth, from a fifteenth of full size as it hatches or is summoned.
        VorathyxJuvenileEntity juvenile = hatch(1260);
        // Expected width at growth 0: 6.7 × 0.067 ≈ 0.449, the same for a hatched and a summoned
        // juvenile.
        assertEquals(6.7F * 0.067F, juvenile.getBbWidth(), 1.0E-4);
        String summoned = game.run("summon extinction_echoes:vorathyx_juvenile 1275.5 60 0.5");
        // Pulls the entity id out of the "[summon] #<id>" part of the printed output; (?s) lets .*
        // span line breaks, so other printed lines do not stop the match.
        int id = Integer.parseInt(summoned.replaceAll("(?s).*\\[summon\\] #(\\d+).*", "$1"));
        assertEquals(6.7F * 0.067F, game.overworld().getEntity(id).getBbWidth(), 1.0E-4);
        // The hand is filled and a tick passes before the juvenile is interacted with.
        game.run("give cod 4", "tick 1", "interact " + juvenile.getId());
        // One meal adds 0.05 growth and drops hunger from 38 to 0.
        assertEquals(0.05F, juvenile.getGrowth(), 1.0E-6);
        assertEquals(0.0F, juvenile.getHunger());
        // Trace: 0.067 + 0.05 × 0.933 = 0.11365, times 6.7 ≈ 0.7615; since 0.067 + 0.933 = 1,
        // width runs linearly from 0.067 of 6.7 at growth 0 to the full 6.7 at growth 1.
        assertEquals(6.7F * (0.067F + 0.05F * 0.933F), juvenile.getBbWidth(), 1.0E-4);
        // Loaded from a save, it takes the box of its saved growth.
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, game.overworld().registryAccess());
        juvenile.saveWithoutId(saved);
        VorathyxJuvenileEntity loaded = ModEntities.VORATHYX_JUVENILE.get().create(game.overworld(), EntitySpawnReason.LOAD);
        loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, game.overworld().registryAccess(), saved.buildResult()));
        assertEquals(juvenile.getBbWidth(), loaded.getBbWidth());

        // Fed, it turns the next fish away.
        String refused = game.run("interact " + juvenile.getId());
        // The refusal is read from the "[server] consume" line of the output, and growth must stay
        // at 0.05.
        assertTrue(refused.contains("[server] consume"));
        assertEquals(0.05F, juvenile.getGrowth(), 1.0E-6);
    }

    @Test
    void onlyAGrownJuvenileHuntsFishAndFeedsOnTheKill() {
        VorathyxJuvenileEntity juvenile = hatch(1290);
        // A cod three blocks south of it; after 40 ticks a newly hatched juvenile is expected to
        // have picked no target.
        game.run("summon cod " + juvenile.getX() + " " + juvenile.getY() + " " + (juvenile.getZ() + 3.0), "tick 40");
        assertNull(juvenile.getTarget());

        // Seven meals take it out of infancy.
        game.run("give cod 7", "tick 1");
        for (int meal = 0; meal < 7; meal++) {
            // Hunger is raised before each meal because a fed juvenile refuses the next fish;
            // seven meals of 0.05 give the 0.35 checked below.
            juvenile.setHunger(50.0F);
            game.run("interact " + juvenile.getId());
        }
        assertEquals(0.35F, juvenile.getGrowth(), 1.0E-5);
        juvenile.setHunger(60.0F);
        game.run("summon cod " + juvenile.getX() + " " + juvenile.getY() + " " + (juvenile.getZ() + 3.0));
        // Steps one tick at a time, at most 200, and stops once growth passes 0.39, so the loop
        // ends as soon as the kill is eaten.
        for (int tick = 0; tick < 200 && juvenile.getGrowth() < 0.39F; tick++) {
            game.run("tick");
        }
        // The kill adds one more 0.05 step, 0.35 to 0.40, and takes hunger from 60 to below 20.
        assertEquals(0.40F, juvenile.getGrowth(), 1.0E-5);
        assertTrue(juvenile.getHunger() < 20.0F);
    }

    @Test
    void aStarvingJuvenileWastes() {
        VorathyxJuvenileEntity juvenile = hatch(1320);
        // Hunger is set to 99, and after 81 ticks the juvenile is expected to have lost health.
        juvenile.setHunger(99.0F);
        game.run("tick 81");
        assertTrue(juvenile.getHealth() < juvenile.getMaxHealth());
    }
}
