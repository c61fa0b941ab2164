/*
 * Integration tests that drive one shared game, started once before all tests and closed after
 * them, through the raptors' player hunts. Each test first calls Raptors.freshGround at its own
 * spot, which removes every other entity and puts the player in creative with full health. It then
 * spawns raptors by command or summon and advances server ticks, often through game.tickUntil,
 * polling the pack's behaviour states, targets, distances and the player's health. Hunts on the
 * player also need Raptors.toughSurvivalPlayer, because these commands refuse to run in creative.
 */
package com.quaranor.raptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.VelociraptorBehaviorState;
import com.quaranor.entity.VelociraptorEntity;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.phys.Vec3;

class RaptorPlayerTest {
    /**
     * Suffixes of every spawn_test command that the first test expects to be refused when no
     * player runs it.
     */
    private static final String[] SCENARIOS = {"raptor_baseline", "raptor_circle", "player_stalk", "player_pin",
            "player_chase_pin", "weak_pin", "raptor_territory", "pack_life", "rival_packs", "juvenile_school",
            "friendly_pack", "large_latch", "large_latch_pair", "active_brach_latch"};

    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.startQuiet();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /**
     * Counts pack members whose state is exactly the given one; the polled conditions below
     * compare this count against a threshold.
     */
    private static long inState(List<VelociraptorEntity> pack, VelociraptorBehaviorState state) {
        return pack.stream().filter(r -> r.getBehaviorState() == state).count();
    }

    @Test
    void scenariosNeedAPlayerAndThePlayerHuntsNeedSurvival() {
        Raptors.freshGround(game, 500, 0);
        for (String scenario : SCENARIOS) {
            // Each scenario is sent from the console, so each one must fail with the player-only
            // message.
            assertTrue(game.runWithoutPlayer("quaranor spawn_test_" + scenario)
                    .contains("[failure] This command must be run by a player."), scenario);
        }
        // freshGround has just left the player in creative, so the three player hunts must each
        // refuse with their own message.
        assertTrue(game.run("quaranor spawn_test_player_stalk")
                .contains("[failure] Switch to Survival or Adventure before running the stalk test."));
        assertTrue(game.run("quaranor spawn_test_player_pin")
                .contains("[failure] Switch to Survival or Adventure before running the player-pin test."));
        assertTrue(game.run("quaranor spawn_test_player_chase_pin")
                .contains("[failure] Switch to Survival or Adventure before running the chase-pin test."));
        // The refused commands must have spawned nothing: the player is the only entity left.
        assertTrue(game.overworld().getAllEntities().stream().allMatch(entity -> entity == game.player()));
    }

    @Test
    void playerPinPackRingsTheStandingPlayerAndOneDesignatedPouncerPinsIt() {
        Raptors.freshGround(game, 500, 300);
        // Survival with 400 health lets the pin run through several bites without the player
        // dying.
        Raptors.toughSurvivalPlayer(game);
        String out = game.run("quaranor spawn_test_player_pin");
        assertTrue(out.contains("Spawned six healthy raptors around you.") && out.contains("[result] 6"), out);
        List<VelociraptorEntity> pack = Raptors.near(game, 40);
        // Every spawned raptor must already target the player and start with hunger of at least
        // 96.
        assertTrue(pack.stream().allMatch(r -> r.getTarget() == game.player() && r.getHunger() >= 96.0F));

        // The pack settles into a ring, each on its own slot, before anyone pounces.
        assertTrue(game.tickUntil(200, () -> inState(pack, VelociraptorBehaviorState.CIRCLE) >= 5));
        // Six raptors with six distinct slots means no two share one.
        assertEquals(6, pack.stream().map(VelociraptorEntity::getOrbitSlot).distinct().count());
        // One raptor at a time leaps and pins the player; no second raptor ever holds it.
        long[] most = {0};
        // most[0] keeps the largest number of raptors winding up or airborne on any polled tick.
        // Expecting exactly 1 proves that a pounce happened and that two never overlapped; one
        // raptor in POUNCE_WINDUP while another is in POUNCE_AIR would sum to 2 and fail.
        assertTrue(game.tickUntil(400, () -> {
            most[0] = Math.max(most[0], inState(pack, VelociraptorBehaviorState.POUNCE_WINDUP)
                    + inState(pack, VelociraptorBehaviorState.POUNCE_AIR));
            // This assertion runs on every polled tick, so a second raptor attaching fails the
            // test at once instead of only at the end.
            assertTrue(pack.stream().filter(r -> r.isAttachedTo(game.player())).count() <= 1);
            return inState(pack, VelociraptorBehaviorState.PIN_PLAYER) == 1;
        }));
        assertEquals(1, most[0]);
        // While pinned the player is slowed and weakened, and the pinner bites it every 20 ticks.
        VelociraptorEntity pinner = pack.stream()
                .filter(r -> r.getBehaviorState() == VelociraptorBehaviorState.PIN_PLAYER).findFirst().orElseThrow();
        List<Long> bites = new ArrayList<>();
        // One-element array so the lambda can update the last seen health between ticks.
        float[] health = {game.player().getHealth()};
        assertTrue(game.tickUntil(100, () -> {
            assertTrue(pack.stream().filter(r -> r.isAttachedTo(game.player())).count() <= 1);
            // Any drop in health since the previous tick counts as a bite, and the pinner must be
            // the one that dealt it.
            if (game.player().getHealth() < health[0]) {
                assertEquals(pinner, game.player().getLastDamageSource().getEntity());
                assertTrue(game.player().hasEffect(MobEffects.SLOWNESS) && game.player().hasEffect(MobEffects.WEAKNESS));
                bites.add(game.overworld().getGameTime());
            }
            health[0] = game.player().getHealth();
            // The wait ends when the pinner leaves PIN_PLAYER; tickUntil must report success, so
            // the pin has to end within 100 ticks.
            return pinner.getBehaviorState() != VelociraptorBehaviorState.PIN_PLAYER;
        }));
        // At least two bites, each exactly 20 game ticks after the last, e.g. at ticks 1040, 1060
        // and 1080.
        assertTrue(bites.size() >= 2, bites.toString());
        for (int i = 1; i < bites.size(); i++) {
            assertEquals(20, bites.get(i) - bites.get(i - 1), bites.toString());
        }
    }

    @Test
    void aHungryTamedRaptorNeverHuntsItsOwner() {
        Raptors.freshGround(game, -200, 300);
        Raptors.toughSurvivalPlayer(game);
        VelociraptorEntity raptor = Raptors.summon(game, 8, 0);
        // Ownership is set through the player's UUID, and hunger is put at 100.
        raptor.setOwnerReference(new EntityReference<>(game.player().getUUID()));
        raptor.setHunger(100.0F);
        // assertFalse requires that the target never becomes the owner on any of the 300 ticks.
        assertFalse(game.tickUntil(300, () -> raptor.getTarget() == game.player()));
    }

    @Test
    void chasePinPackPursuesAFleeingPlayerAndRingsItOnceItStops() {
        Raptors.freshGround(game, 200, 300);
        Raptors.toughSurvivalPlayer(game);
        String out = game.run("quaranor spawn_test_player_chase_pin");
        assertTrue(out.contains("Spawned six raptors for the chase/circle/pin contract.") && out.contains("[result] 6"), out);
        List<VelociraptorEntity> pack = Raptors.near(game, 40);
        // Sixty ticks first, so the pack starts from the ring before the player moves.
        game.run("tick 60");

        // The player runs east for two seconds: the pack drops its ring and chases.
        for (int tick = 0; tick < 40; tick++) {
            // Horizontal velocity is overwritten every tick to 0.35 toward +x while the vertical
            // part is kept, so gravity still applies; 40 ticks is two seconds at 20 ticks per
            // second.
            game.player().setDeltaMovement(new Vec3(0.35, game.player().getDeltaMovement().y, 0));
            game.server().tick();
        }
        // Checked right after the run: at least four of the six must be chasing.
        assertTrue(inState(pack, VelociraptorBehaviorState.CHASE_PLAYER) >= 4);
        assertTrue(pack.stream().allMatch(r -> r.getTarget() == game.player()));
        // Standing still again, the pack closes around the player.
        assertTrue(game.tickUntil(200, () -> inState(pack, VelociraptorBehaviorState.CIRCLE) >= 4
                && pack.stream().allMatch(r -> r.distanceTo(game.player()) < 14.0)));
    }

    @Test
    void stalkPackClosesFromBehindOnTheWalkingPlayer() {
        Raptors.freshGround(game, 200, 0);
        Raptors.toughSurvivalPlayer(game);
        String out = game.run("quaranor spawn_test_player_stalk");
        assertTrue(out.contains("Spawned five hungry raptors behind you.") && out.contains("[result] 5"), out);
        List<VelociraptorEntity> pack = Raptors.near(game, 40);
        Vec3 look = game.player().getLookAngle();
        // A dot product below -15 with the look vector puts each raptor more than 15 blocks behind
        // the player; with look (0,0,1), a raptor at relative z -20 gives -20 and passes.
        assertTrue(pack.stream().allMatch(r -> r.position().subtract(game.player().position()).dot(look) < -15.0));
        // Every raptor must target the player and have hunger of at least 86.
        assertTrue(pack.stream().allMatch(r -> r.getTarget() == game.player() && r.getHunger() >= 86.0F));

        // The player walks on; the pack gains on it and then rings it.
        for (int tick = 0; tick < 60; tick++) {
            // The scaled look direction becomes the velocity on every tick, with the current
            // vertical speed added to it.
            game.player().setDeltaMovement(look.scale(0.2).add(0, game.player().getDeltaMovement().y, 0));
            game.server().tick();
        }
        assertTrue(game.tickUntil(200, () -> inState(pack, VelociraptorBehaviorState.CIRCLE) >= 3
                && pack.stream().allMatch(r -> r.distanceTo(game.player()) < 14.0)));
    }
}
