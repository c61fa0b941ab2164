/*
 * Drives the Tyrannosaurus behaviour through the mod's quaranor commands in one game shared by all
 * tests. Each test clears ground at its own coordinates, runs a spawn or setter command, then
 * advances ticks and watches behaviour state, target, health and debug text until the expected
 * outcome shows. The rexes helper sorts nearby rexes by distance to the player, so getFirst gives
 * the nearest one. Several waits collect every behaviour state they pass through, because a state
 * such as ROAR or NUZZLE_INFANT may last only a few ticks and would be missed by a single check
 * made after the wait.
 */
package com.quaranor.dinosaur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusBehaviorState;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorBehaviorState;
import com.quaranor.entity.VelociraptorEntity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;

class TyrannosaurusTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.startQuiet();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static List<TyrannosaurusEntity> rexes(double radius) {
        List<TyrannosaurusEntity> rexes = Arena.near(game, TyrannosaurusEntity.class, radius);
        // List.sort is stable, so rexes at equal distance keep the order Arena.near returned them
        // in.
        rexes.sort(Comparator.comparingDouble(game.player()::distanceToSqr));
        return rexes;
    }

    @Test
    void commandsReadAndSetTheNearestAndAFedRexPatrolsWhileItsStaminaComesBack() {
        Arena.freshGround(game, 150, 0);
        // Before any rex exists, each command fails with the same 96-block search message; the rex
        // summoned next stands 25 blocks from the player.
        assertTrue(game.run("quaranor tyrannosaurus_debug").contains("[failure] No Tyrannosaurus within 96 blocks."));
        assertTrue(game.run("quaranor tyrannosaurus_zones").contains("[failure] No Tyrannosaurus within 96 blocks."));
        assertTrue(game.run("quaranor tyrannosaurus_set_hunger 20").contains("[failure] No Tyrannosaurus within 96 blocks."));
        assertTrue(game.run("quaranor tyrannosaurus_set_stamina 20").contains("[failure] No Tyrannosaurus within 96 blocks."));
        game.run("summon extinction_echoes:tyrannosaurus 175 70 0", "tick 1");
        // 101 is rejected by the argument's range before any rex is touched.
        assertTrue(game.run("quaranor tyrannosaurus_set_stamina 101").contains("[error] Integer must be at most 100"));
        TyrannosaurusEntity rex = rexes(64).getFirst();
        // The eye height comes from the T. rex's own hook.
        assertEquals(TyrannosaurusEntity.ADULT_EYE_HEIGHT, rex.getEyeY() - rex.getY(), 0.001);

        assertTrue(game.run("quaranor tyrannosaurus_set_hunger 10").contains("Set nearest Tyrannosaurus hunger to 10/100."));
        assertTrue(game.run("quaranor tyrannosaurus_set_stamina 20").contains("Set nearest Tyrannosaurus stamina to 20/100."));
        String debug = game.run("quaranor tyrannosaurus_debug");
        assertTrue(debug.contains("age=ADULT") && debug.contains("hunger=10.0") && debug.contains("stamina=20.0"), debug);

        double startX = rex.getX();
        double startZ = rex.getZ();
        Set<TyrannosaurusBehaviorState> seen = EnumSet.noneOf(TyrannosaurusBehaviorState.class);
        // A patrol may lead out and back, so the farthest it got is what shows it walked.
        double[] farthest = {0.0};
        // The condition always returns false, so all 600 ticks run and the result is ignored; the
        // lambda only records states and distance.
        game.tickUntil(600, () -> {
            seen.add(rex.getBehaviorState());
            // Horizontal distance from the start, kept as a maximum, so a rex that walks 10 blocks
            // out and back still counts 10.
            farthest[0] = Math.max(farthest[0], Math.hypot(rex.getX() - startX, rex.getZ() - startZ));
            return false;
        });
        assertTrue(seen.contains(TyrannosaurusBehaviorState.PATROL), seen::toString);
        assertTrue(farthest[0] > 6.0);
        // Stamina set to 20 must have climbed past 40 over the 600 ticks while hunger, set to 10,
        // must have risen.
        assertTrue(rex.getStamina() > 40.0F);
        assertTrue(rex.getHunger() > 10.0F);

        // The patrol may have taken the rex far off; the zones are shown for the one near the player.
        game.run("tp " + rex.getX() + " " + rex.getY() + " " + (rex.getZ() + 10.0), "tick 1");
        // The particle count is read before, during and after the display: it grows within the
        // first 240 ticks and no longer changes 40 ticks later.
        int before = Arena.particles(game, "minecraft:soul_fire_flame");
        assertTrue(game.run("quaranor tyrannosaurus_zones").contains("Showing Tyrannosaurus body zones"));
        game.run("tick 240");
        int shown = Arena.particles(game, "minecraft:soul_fire_flame");
        assertTrue(shown > before);
        game.run("tick 40");
        assertEquals(shown, Arena.particles(game, "minecraft:soul_fire_flame"));
    }

    @Test
    void huntScenarioRexKillsTheCowAndFeedsOnItsClaim() {
        Arena.freshGround(game, 150, 390);
        assertTrue(game.run("quaranor spawn_test_tyrannosaurus_hunt").contains("Spawned a hungry adult T. rex and cow."));
        TyrannosaurusEntity rex = rexes(64).getFirst();
        Cow cow = Arena.near(game, Cow.class, 64).getFirst();
        // The hunt scenario has the rex already targeting the cow when the command returns.
        assertEquals(cow, rex.getTarget());
        // The jaw comes down to the cow on the ground.
        assertTrue(game.tickUntil(1200, () -> !cow.isAlive()));
        assertTrue(game.tickUntil(600, () -> rex.getBehaviorState() == TyrannosaurusBehaviorState.FEED));
        assertTrue(game.run("quaranor ecosystem_debug").contains("owner=TREX:"));
    }

    @Test
    void injuredBrachiosaurusIsKilledThenEatenAndTheKillGuarded() {
        Arena.freshGround(game, 150, 780);
        assertTrue(game.run("quaranor spawn_test_tyrannosaurus_brachiosaurus").contains("[result] 2"));
        TyrannosaurusEntity rex = rexes(64).getFirst();
        BrachiosaurusEntity prey = Arena.near(game, BrachiosaurusEntity.class, 64).getFirst();
        // The scenario leaves the Brachiosaurus at 48% of its maximum health.
        assertEquals(prey.getMaxHealth() * 0.48F, prey.getHealth(), 0.01F);
        assertTrue(game.tickUntil(6000, () -> !prey.isAlive()));
        assertTrue(game.tickUntil(600, () -> rex.getBehaviorState() == TyrannosaurusBehaviorState.FEED));
        // Hunger is read when feeding starts; by the time the rex guards its kill it must have
        // fallen by more than 40.
        float hungerAtKill = rex.getHunger();
        assertTrue(game.tickUntil(2400, () -> rex.getBehaviorState() == TyrannosaurusBehaviorState.GUARD_KILL));
        assertTrue(rex.getHunger() < hungerAtKill - 40.0F, () -> "hunger " + rex.getHunger());
        assertTrue(game.run("quaranor ecosystem_debug").contains("owner=TREX:"));
    }

    @Test
    void weakenedRivalYieldsToTheDisplay() {
        Arena.freshGround(game, 150, -390);
        game.run("quaranor spawn_test_tyrannosaurus_rival");
        List<TyrannosaurusEntity> rivals = rexes(64);
        // Sorted by distance, the nearer rex is taken as the strong one; the next line checks that
        // the other is the weakened one at 62% health.
        TyrannosaurusEntity strong = rivals.get(0);
        TyrannosaurusEntity weak = rivals.get(1);
        assertEquals(weak.getMaxHealth() * 0.62F, weak.getHealth(), 0.01F);
        // Only five ticks are allowed, so the display must begin almost at once.
        assertTrue(game.tickUntil(5, () -> strong.getBehaviorState() == TyrannosaurusBehaviorState.THREAT_DISPLAY));
        assertTrue(game.tickUntil(300, () -> weak.getBehaviorState() == TyrannosaurusBehaviorState.INJURED_RETREAT));
        assertFalse(strong.isFamilyMember(weak));
    }

    @Test
    void familyAdultNuzzlesItsInfantWhichKeepsNearIt() {
        Arena.freshGround(game, 150, -780);
        assertTrue(game.run("quaranor spawn_test_tyrannosaurus_family").contains("[result] 3"));
        List<TyrannosaurusEntity> family = rexes(64);
        TyrannosaurusEntity adult = family.stream().filter(rex -> !rex.isBaby()).findFirst().orElseThrow();
        TyrannosaurusEntity infant = family.stream().filter(TyrannosaurusEntity::isBaby).findFirst().orElseThrow();
        assertTrue(adult.isFamilyMember(infant));
        Set<TyrannosaurusBehaviorState> infantStates = EnumSet.noneOf(TyrannosaurusBehaviorState.class);
        Set<TyrannosaurusBehaviorState> adultStates = EnumSet.noneOf(TyrannosaurusBehaviorState.class);
        // Nuzzling is a 0.6% chance a tick while the infant is within 4.5 blocks, so it may take a while.
        assertTrue(game.tickUntil(12000, () -> {
            infantStates.add(infant.getBehaviorState());
            adultStates.add(adult.getBehaviorState());
            // Both states must have been seen at some point, not necessarily on the same tick.
            return adultStates.contains(TyrannosaurusBehaviorState.NUZZLE_INFANT)
                    && infantStates.contains(TyrannosaurusBehaviorState.FLEE_TO_PARENT);
        }), () -> adultStates + " " + infantStates);
        // The infant must still be within 24 blocks of the adult at the end.
        assertTrue(adult.distanceTo(infant) < 24.0F);
        // The egg is guarded, not hatched yet.
        assertEquals(1, Arena.near(game, TyrannosaurusEggEntity.class, 64).size());
    }

    @Test
    void eggHatchScenarioHatchesAnInfantOfTheGuardingParent() {
        Arena.freshGround(game, 470, 0);
        assertTrue(game.run("quaranor spawn_test_tyrannosaurus_egg_hatch").contains("forty incubation points before hatching"));
        TyrannosaurusEntity parent = rexes(64).getFirst();
        TyrannosaurusEggEntity egg = Arena.near(game, TyrannosaurusEggEntity.class, 64).getFirst();
        // The egg is tied to the parent by its UUID.
        assertTrue(egg.belongsToParent(parent.getUUID()));
        assertTrue(game.tickUntil(400, () -> !egg.isAlive()));
        List<TyrannosaurusEntity> infants = rexes(64).stream().filter(TyrannosaurusEntity::isBaby).toList();
        assertEquals(1, infants.size());
        assertTrue(parent.isFamilyMember(infants.getFirst()));
        assertTrue(game.run("entities 40").contains("minecraft:item"), "shells drop");
    }

    @Test
    void latchedRaptorsAreShakenOffAndHurt() {
        Arena.freshGround(game, 470, 390);
        assertTrue(game.run("quaranor spawn_test_tyrannosaurus_raptors").contains("[result] 9"));
        TyrannosaurusEntity rex = rexes(64).getFirst();
        List<VelociraptorEntity> raptors = Arena.near(game, VelociraptorEntity.class, 64);
        // The rex takes raptors on the ground in its jaws: a pack with one badly hurt retreats, and after
        // two losses for good. Raptors that outlast its bites stay on it until one latches.
        raptors.forEach(raptor -> {
            // The maximum is raised first because setHealth clamps to the current maximum health;
            // at 400 the raptors outlast the rex's bites long enough to latch.
            raptor.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400.0);
            raptor.setHealth(400.0F);
        });
        VelociraptorEntity[] latched = new VelociraptorEntity[1];
        // The assignment inside the lambda keeps the first raptor found latched onto the rex; a
        // one-element array is used because a lambda may only capture effectively final locals.
        assertTrue(game.tickUntil(1200, () -> (latched[0] = raptors.stream()
                .filter(raptor -> raptor.isAttachedTo(rex)).findFirst().orElse(null)) != null));
        VelociraptorEntity raptor = latched[0];
        // The rex has 60 ticks after a latch to switch to shaking it off, then 200 for the raptor
        // to come loose.
        assertTrue(game.tickUntil(60, () -> rex.getBehaviorState() == TyrannosaurusBehaviorState.SHAKE_OFF_RAPTORS));
        assertTrue(game.tickUntil(200, () -> !raptor.isAttachedTo(rex)));
        assertEquals(rex, raptor.getLastHurtByMob());
    }

    @Test
    void smallPackAssessesTheHealthyRexAndRetreats() {
        Arena.freshGround(game, 470, 780);
        // The pack size accepts 1 to 12; out-of-range values fail at argument parsing.
        assertTrue(game.run("quaranor spawn_test_raptor_vs_trex 13").contains("[error] Integer must be at most 12"));
        assertTrue(game.run("quaranor spawn_test_raptor_vs_trex 0").contains("[error] Integer must be at least 1"));
        String out = game.run("quaranor spawn_test_raptor_vs_trex 3");
        assertTrue(out.contains("3 healthy, high-hunger adult raptors") && out.contains("retreats"), out);
        List<VelociraptorEntity> raptors = Arena.near(game, VelociraptorEntity.class, 64);
        assertEquals(3, raptors.size());
        assertTrue(game.tickUntil(40, () -> raptors.stream()
                .allMatch(raptor -> raptor.getBehaviorState() == VelociraptorBehaviorState.RETREAT)));
        // The pack retreats after assessing the rex, before any raptor takes damage.
        assertTrue(raptors.stream().allMatch(raptor -> raptor.getHealth() == raptor.getMaxHealth()));
    }

    @Test
    void apexScenarioStarvingRexPicksArenaPreyAndTheRingedRexRoars() {
        Arena.freshGround(game, 470, -390);
        assertTrue(game.run("quaranor spawn_test_tyrannosaurus_apex").contains("Spawned three apex tests"));
        TyrannosaurusEntity primary = rexes(40).getFirst();
        // The diagnostic rex is the one more than 60 blocks toward negative z from the player,
        // searched within 130 blocks.
        TyrannosaurusEntity diagnostic = rexes(130).stream().filter(rex -> rex.getZ() < game.player().getZ() - 60).findFirst().orElseThrow();
        Set<TyrannosaurusBehaviorState> diagnosticStates = EnumSet.noneOf(TyrannosaurusBehaviorState.class);
        assertTrue(game.tickUntil(100, () -> {
            diagnosticStates.add(diagnostic.getBehaviorState());
            // The pattern binds the target only when it is an Animal, and the Brachiosaurus in the
            // arena is excluded.
            return primary.getTarget() instanceof Animal prey && !(prey instanceof BrachiosaurusEntity);
        }));
        assertTrue(primary.debugSummary().contains("targetAssessment=ordinary-prey"));
        // The rex in the raptor ring opens with a roar at the pack surrounding it.
        assertTrue(diagnosticStates.contains(TyrannosaurusBehaviorState.ROAR), diagnosticStates::toString);
        assertTrue(diagnostic.debugSummary().contains("counter=selected-roar-surrounded"), diagnostic::debugSummary);
    }

    @Test
    void grabScenarioNeedsASurvivalPlayerWhomTheRexGrabsAndShakes() {
        Arena.freshGround(game, 470, -780);
        // In creative mode the grab scenario refuses to run and spawns no rex.
        assertTrue(game.run("quaranor spawn_test_tyrannosaurus_grab").contains("[failure] Switch to Survival or Adventure before running the grab test."));
        assertTrue(rexes(64).isEmpty());
        // The finally block puts the player back in creative even when an assertion fails, so
        // later tests in the shared game start in the same mode.
        try {
            game.run("gamemode survival");
            assertTrue(game.run("quaranor spawn_test_tyrannosaurus_grab").contains("Spawned a T. rex for the player grab-and-shake test."));
            TyrannosaurusEntity rex = rexes(64).getFirst();
            assertEquals(game.player(), rex.getTarget());
            assertTrue(game.tickUntil(300, () -> rex.getBehaviorState() == TyrannosaurusBehaviorState.GRAB_PREY));
            assertTrue(rex.debugSummary().contains("grab=" + game.player().getId()), rex::debugSummary);
            assertTrue(game.player().getHealth() < game.player().getMaxHealth());
            // Held up in the jaws, well off the ground.
            game.run("tick 5");
            // Five ticks after the grab, the player is held more than 4 blocks above the rex's
            // feet.
            assertTrue(game.player().getY() > rex.getY() + 4.0);
        } finally {
            game.run("gamemode creative");
        }
    }

    @Test
    void scenariosNeedAPlayer() {
        // Every listed command, setters with their argument included, must fail the same way when
        // run without a player.
        for (String command : List.of("tyrannosaurus_debug", "tyrannosaurus_zones", "tyrannosaurus_set_hunger 5",
                "tyrannosaurus_set_stamina 5", "spawn_test_tyrannosaurus_hunt", "spawn_test_tyrannosaurus_apex",
                "spawn_test_tyrannosaurus_grab", "spawn_test_tyrannosaurus_brachiosaurus", "spawn_test_tyrannosaurus_raptors",
                "spawn_test_raptor_vs_trex 4", "spawn_test_tyrannosaurus_family", "spawn_test_tyrannosaurus_rival",
                "spawn_test_tyrannosaurus_egg_hatch")) {
            assertTrue(game.runWithoutPlayer("quaranor " + command).contains("[failure] This command must be run by a player."), command);
        }
    }
}
