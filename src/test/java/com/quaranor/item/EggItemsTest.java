/*
 * Places each of the three egg items with the useon command and checks the spawned egg entity, its
 * saved data and what is left of the held stack. All tests share one world and one player,
 * stationed once near 200, -200. Each test clicks its own ground column, spaced four blocks apart
 * along Z -204, so one test's egg never lands in another test's check box. The stack object taken
 * from the inventory is read again after the use, so its count shows what the placement consumed.
 */
package com.quaranor.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.BrachiosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.quaranor.entity.VelociraptorEggEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

class EggItemsTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        // Stands the player on the block above the surface near the test columns, then ticks once
        // so the move takes effect.
        game.run("tp 200 " + ground(200, -200).above().getY() + " -200", "tick 1");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** Selects a hotbar stack of the item after giving it, as a player would. */
    private static ItemStack hold(String item, int count) {
        // One tick lets the given items reach the inventory before the hotbar is scanned.
        game.run("give extinction_echoes:" + item + " " + count, "tick 1");
        List<ItemStack> items = game.player().getInventory().getNonEquipmentItems();
        // Only the nine hotbar slots are scanned, since the hotbar command selects among them; the
        // first matching slot wins.
        for (int slot = 0; slot < 9; slot++) {
            // Only the registry path is compared, so the namespace plays no part in the match.
            if (BuiltInRegistries.ITEM.getKey(items.get(slot).getItem()).getPath().equals(item)) {
                game.run("hotbar " + slot);
                return items.get(slot);
            }
        }
        throw new AssertionError("no " + item + " in the hotbar");
    }

    private static BlockPos ground(int x, int z) {
        // Loading the chunk first makes the heightmap read reflect generated terrain.
        game.overworld().getChunk(x >> 4, z >> 4);
        // The heightmap gives the first free Y above the top solid block; one less is the surface
        // block itself, the block to click.
        return new BlockPos(x, game.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1, z);
    }

    private static <T extends Entity> List<T> at(Class<T> type, BlockPos pos) {
        // An AABB built from one BlockPos covers that single block cube, so only entities standing
        // in it are returned.
        return game.overworld().getEntitiesOfClass(type, new AABB(pos));
    }

    @Test
    void eachEggItemPlacesItsEggOnTheClickedFaceAndUsesOneUp() {
        BlockPos raptorGround = ground(200, -204);
        ItemStack raptorEggs = hold("velociraptor_egg", 2);
        // useon clicks the top face of the ground block, so the egg is expected in the block above
        // it.
        assertTrue(game.run("useon " + raptorGround.getX() + " " + raptorGround.getY() + " " + raptorGround.getZ()).contains("[server] consume"));
        List<VelociraptorEggEntity> raptor = at(VelociraptorEggEntity.class, raptorGround.above());
        assertEquals(1, raptor.size());
        assertEquals(1, raptorEggs.getCount());
        // The raptor egg is revived and imprints on the player who placed it.
        assertTrue(raptor.get(0).isRevivedEgg());
        // Saving the entity exposes the imprint owner exactly as it is stored under ImprintOwner.
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, game.overworld().registryAccess());
        raptor.get(0).saveWithoutId(saved);
        // orElse(null) turns a missing key into a failed comparison rather than an exception.
        assertEquals(game.player().getUUID(), saved.buildResult().read("ImprintOwner", UUIDUtil.CODEC).orElse(null));

        BlockPos brachiosaurusGround = ground(204, -204);
        ItemStack brachiosaurusEggs = hold("brachiosaurus_egg", 2);
        game.run("useon " + brachiosaurusGround.getX() + " " + brachiosaurusGround.getY() + " " + brachiosaurusGround.getZ());
        assertEquals(1, at(BrachiosaurusEggEntity.class, brachiosaurusGround.above()).size());
        assertEquals(1, brachiosaurusEggs.getCount());

        // The T. rex egg starts as a natural egg whose nest is the placed spot.
        BlockPos rexGround = ground(208, -204);
        ItemStack rexEggs = hold("tyrannosaurus_egg", 2);
        game.run("useon " + rexGround.getX() + " " + rexGround.getY() + " " + rexGround.getZ());
        List<TyrannosaurusEggEntity> rex = at(TyrannosaurusEggEntity.class, rexGround.above());
        assertEquals(1, rex.size());
        assertEquals(rexGround.above(), rex.get(0).getNestPosition());
        assertEquals(1, rexEggs.getCount());
    }

    @Test
    void creativePlayersPlaceEggsWithoutUsingThemUp() {
        BlockPos ground = ground(212, -204);
        ItemStack eggs = hold("brachiosaurus_egg", 1);
        int before = eggs.getCount();
        // Survival is restored in the same run because the player is shared with the other tests.
        game.run("gamemode creative", "useon " + ground.getX() + " " + ground.getY() + " " + ground.getZ(), "gamemode survival");
        assertEquals(1, at(BrachiosaurusEggEntity.class, ground.above()).size());
        assertEquals(before, eggs.getCount());
    }

    @Test
    void anEggThatWouldSitInsideABlockIsNotPlacedAndTheStackIsKept() {
        // Clicking the top of the block under the surface puts the egg inside the surface block.
        BlockPos buried = ground(216, -204).below();
        ItemStack eggs = hold("velociraptor_egg", 1);
        int before = eggs.getCount();
        // The use still reports consume, so the missing egg and the unchanged count are what prove
        // the refusal.
        assertTrue(game.run("useon " + buried.getX() + " " + buried.getY() + " " + buried.getZ()).contains("[server] consume"));
        // buried.above() is the surface block, where the egg would have gone.
        assertTrue(at(VelociraptorEggEntity.class, buried.above()).isEmpty());
        assertEquals(before, eggs.getCount());
    }
}
