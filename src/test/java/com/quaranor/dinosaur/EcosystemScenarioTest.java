package com.quaranor.dinosaur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusBehaviorState;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorBehaviorState;
import com.quaranor.entity.VelociraptorEntity;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;

class EcosystemScenarioTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.startQuiet();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void basicFeedingPackAndRexKillTheirPreyAndFeedOnTheCarcasses() {
        Sheep[] sheep = new Sheep[1];
        Pig[] pig = new Pig[1];
        TyrannosaurusEntity[] rexes = new TyrannosaurusEntity[1];
        List<VelociraptorEntity> pack = new ArrayList<>();
        // The rex, at hunger 88, kills its pig and eats its own claim, read while it feeds: it may eat the
        // whole body before the pack is done with the sheep.
        String[] rexClaim = {""};
        BooleanSupplier readRexClaim = () -> {
            if (rexClaim[0].isEmpty() && !pig[0].isAlive() && rexes[0].getBehaviorState() == TyrannosaurusBehaviorState.FEED) {
                rexClaim[0] = game.run("tp " + pig[0].getX() + " " + pig[0].getY() + " " + pig[0].getZ(), "quaranor ecosystem_debug");
            }
            return true;
        };
        // A pack can stall on a sheep that stands still (see RaptorHuntTest); the rex, done with its pig, may then
        // kill the sheep and raptors with it. The scenario is then set up again, at most three times.
        for (int attempt = 0; attempt < 3 && (sheep[0] == null || !pack.contains(sheep[0].getLastDamageSource().getEntity())); attempt++) {
            Arena.freshGround(game, 180, 0);
            assertTrue(game.run("quaranor spawn_test_basic_feeding").contains("[result] 7"));
            sheep[0] = Arena.near(game, Sheep.class, 80).getFirst();
            pig[0] = Arena.near(game, Pig.class, 80).getFirst();
            rexes[0] = Arena.near(game, TyrannosaurusEntity.class, 80).getFirst();
            pack.clear();
            pack.addAll(Arena.near(game, VelociraptorEntity.class, 80));
            assertEquals(4, pack.size());
            assertEquals(1, pack.stream().map(VelociraptorEntity::getPackId).distinct().count());
            rexClaim[0] = "";
            assertTrue(game.tickUntil(1200, () -> readRexClaim.getAsBoolean() && !sheep[0].isAlive()));
        }
        TyrannosaurusEntity rex = rexes[0];
        assertTrue(game.tickUntil(100, () -> readRexClaim.getAsBoolean()
                && pack.stream().anyMatch(raptor -> raptor.getBehaviorState() == VelociraptorBehaviorState.FEED)));
        String debug = game.run("tp " + sheep[0].getX() + " " + sheep[0].getY() + " " + sheep[0].getZ(), "quaranor ecosystem_debug");
        assertTrue(debug.contains("trex=1 raptors=4") && debug.contains("owner=RAPTOR_PACK:"), debug);
        // The pack started at hunger 92; the feeder's falls as it eats.
        assertTrue(game.tickUntil(600, () -> readRexClaim.getAsBoolean() && pack.stream().anyMatch(raptor -> raptor.getHunger() < 80.0F)));
        assertTrue(game.tickUntil(1200, () -> readRexClaim.getAsBoolean() && !rexClaim[0].isEmpty()));
        assertTrue(rexClaim[0].contains("owner=TREX:"), rexClaim[0]);
        assertTrue(game.tickUntil(1200, () -> rex.getHunger() < 60.0F));
    }

    @Test
    void carcassCompetitionKillIsClaimedByItsKiller() {
        Arena.freshGround(game, 180, 390);
        assertTrue(game.run("quaranor spawn_test_carcass_competition").contains("[result] 7"));
        Cow cow = Arena.near(game, Cow.class, 64).getFirst();
        TyrannosaurusEntity rex = Arena.near(game, TyrannosaurusEntity.class, 64).getFirst();
        assertEquals(cow, rex.getTarget());
        List<VelociraptorEntity> pack = Arena.near(game, VelociraptorEntity.class, 64);
        assertTrue(pack.stream().allMatch(raptor -> raptor.getTarget() == cow));
        // A cow that stands still can stall the pack's pounce range for a while.
        assertTrue(game.tickUntil(8000, () -> !cow.isAlive()));
        // The cow's body becomes a shared carcass of 78 food, claimed by its killer.
        String debug = game.run("quaranor ecosystem_debug");
        assertTrue(debug.matches("(?s).*carcass=\\w+ dist=[0-9.]+ food=[0-9.]+/78\\.0 owner=(RAPTOR_PACK|TREX):.*"), debug);
    }

    @Test
    void ecosystemPackHuntsTheHerdCalfWhileTheHerdDefends() {
        // The pack goes for the calf and the herd answers: a raptor is struck by an adult. A strike lands only if
        // the raptor it answers is in reach at the impact, so the pack may kill the calf, eat and leave without
        // one: a second herd and pack then have their own.
        assertTrue(herdStrikesAtTheCalfHunters(180) || herdStrikesAtTheCalfHunters(470));
    }

    /** Spawns the ecosystem scenario at (x, 780); true once the calf threat is active and a raptor was struck. */
    private static boolean herdStrikesAtTheCalfHunters(int x) {
        Arena.freshGround(game, x, 780);
        assertTrue(game.run("quaranor spawn_test_ecosystem").contains("(9 entities)"));
        List<BrachiosaurusEntity> herd = Arena.near(game, BrachiosaurusEntity.class, 64);
        List<VelociraptorEntity> pack = Arena.near(game, VelociraptorEntity.class, 64);
        assertEquals(4, herd.size());
        assertEquals(1, herd.stream().filter(BrachiosaurusEntity::isBaby).count());
        assertEquals(1, herd.stream().map(BrachiosaurusEntity::getHerdId).distinct().count());
        assertEquals(5, pack.size());
        assertEquals(1, pack.stream().map(VelociraptorEntity::getPackId).distinct().count());
        assertTrue(game.run("quaranor ecosystem_debug").contains("trex=0 raptors=5 brachiosaurus=4 | carcass=NONE"));
        return game.tickUntil(2400, () -> herd.getFirst().isCalfThreatActive()
                && pack.stream().anyMatch(raptor -> raptor.getLastHurtByMob() instanceof BrachiosaurusEntity));
    }

    @Test
    void ecosystemSurvivalAddsPreyAndABondedPairThatNeverFights() {
        Arena.freshGround(game, 180, -390);
        String out = game.run("quaranor spawn_test_ecosystem_survival");
        assertTrue(out.contains("Spawned Brachiosaurus herd plus one coordinated Velociraptor pack (9 entities)."), out);
        assertTrue(out.contains("18 managed prey and a bonded T. rex pair (29 entities)"), out);
        assertEquals(18, Arena.near(game, Animal.class, 100).stream()
                .filter(animal -> animal instanceof Cow || animal instanceof Pig || animal instanceof Sheep).count());
        List<TyrannosaurusEntity> pair = Arena.near(game, TyrannosaurusEntity.class, 140);
        assertEquals(2, pair.size());
        assertTrue(pair.get(0).isNaturalMate(pair.get(1)) && pair.get(1).isNaturalMate(pair.get(0)));
        assertTrue(game.run("quaranor ecosystem_balance").contains("[failure] The prehistoric island is not fully generated."));
        game.run("tick 600");
        // Unbonded adults display and fight at once (see the rival scenario); mates leave each other alone.
        for (TyrannosaurusEntity rex : pair) {
            assertFalse(rex.getTarget() instanceof TyrannosaurusEntity);
            assertEquals(rex.getMaxHealth(), rex.getHealth());
        }
    }

    @Test
    void clearPredatorTestAreaDiscardsDinosaursWithin160Blocks() {
        Arena.freshGround(game, 470, 0);
        assertTrue(game.runWithoutPlayer("quaranor clear_predator_test_area").contains("[failure] This command must be run by a player."));
        game.run("summon extinction_echoes:velociraptor 480 70 0", "summon extinction_echoes:tyrannosaurus 500 70 10",
                "summon extinction_echoes:brachiosaurus 520 70 -20", "summon extinction_echoes:brachiosaurus 640 70 0",
                "summon minecraft:cow 475 70 5", "tick 1");
        assertTrue(game.run("quaranor clear_predator_test_area").contains("Removed 3 predator-test dinosaurs within 160 blocks."));
        game.run("tick 1");
        assertTrue(Arena.near(game, VelociraptorEntity.class, 100).isEmpty());
        assertTrue(Arena.near(game, TyrannosaurusEntity.class, 100).isEmpty());
        assertEquals(1, Arena.near(game, BrachiosaurusEntity.class, 200).size(), "the one 170 blocks out stays");
        assertEquals(1, Arena.near(game, Cow.class, 100).size(), "other animals stay");
    }

    @Test
    void scenariosNeedAPlayer() {
        for (String command : List.of("spawn_test_basic_feeding", "spawn_test_ecosystem", "spawn_test_ecosystem_survival",
                "spawn_test_carcass_competition")) {
            assertTrue(game.runWithoutPlayer("quaranor " + command).contains("[failure] This command must be run by a player."), command);
        }
    }
}
