/*
 * Checks a raptor's everyday rules in a live game: hunger and stamina over time, starvation
 * damage, when a lone raptor hunts the player, how a hard hit injures one raptor and sends its
 * whole pack into retreat, and that raptor damage never harms a raptor. Each test clears fresh
 * ground at its own coordinates, then spawns raptors and sets hunger or stamina through game
 * commands before ticking the world and reading the entities directly. One game serves all the
 * tests, started once before them and closed once after.
 */
package com.quaranor.raptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.VelociraptorBehaviorState;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.entity.VelociraptorInjury;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

class RaptorLifeTest {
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
    void hungerRisesStaminaRecoversAndAStarvingRaptorTakesDamage() {
        Raptors.freshGround(game, -200, -400);
        VelociraptorEntity raptor = Raptors.summon(game, 4, 0);
        // Ten 20-tick intervals pass, so hunger should end between 50.75 and 51.0; the bounds 50.7
        // and 51.05 leave a little slack on either side.
        game.run("quaranor raptor_set_hunger 50", "quaranor raptor_set_stamina 40", "tick 200");
        // An idle adult gains 0.075 every 20 ticks, 0.1 while walking: 0.75 to 1.0 over 200 ticks.
        assertTrue(raptor.getHunger() > 50.7F && raptor.getHunger() < 51.05F, "hunger " + raptor.getHunger());
        // Stamina must recover by more than 6 from 40 over the same 200 ticks.
        assertTrue(raptor.getStamina() > 46.0F, "stamina " + raptor.getStamina());

        // At hunger 100 the raptor is starving; 220 ticks give starvation time to deal damage,
        // whose source type must be starve.
        game.run("quaranor raptor_set_hunger 100", "tick 220");
        assertTrue(raptor.getHealth() < raptor.getMaxHealth(), "health " + raptor.getHealth());
        assertEquals("starve", raptor.getLastDamageSource().type());
    }

    @Test
    void aRaptorHuntsAPlayerOutsideItsInnerTerritoryOnlyWhenHungry() {
        Raptors.freshGround(game, 0, -400);
        Raptors.toughSurvivalPlayer(game);
        // 36 blocks from the spawn point (its territory centre) the player is no intruder.
        VelociraptorEntity raptor = Raptors.summon(game, 36, 0);
        // At hunger 40 and 36 blocks from its centre, the player is neither intruder nor prey, so
        // no target is set.
        game.run("quaranor raptor_set_hunger 40", "tick 60");
        assertNull(raptor.getTarget());

        // The player steps 33 blocks beyond where the raptor roamed to, still outside the inner
        // territory, and makes it hungry.
        Vec3 centre = Vec3.atCenterOf(raptor.getTerritoryCenter());
        // Horizontal direction from the territory centre to the raptor, with height dropped;
        // standing along it keeps the player farther from the centre than the raptor.
        Vec3 away = raptor.position().subtract(centre).multiply(1, 0, 1);
        // A raptor within 1 block of the centre gives no usable direction, so east is used
        // instead; for an offset of (3, 0, 4) the direction is (0.6, 0, 0.8), placing the player
        // 19.8 and 26.4 blocks out.
        away = away.lengthSqr() < 1.0 ? new Vec3(1, 0, 0) : away.normalize();
        Raptors.stand(game, raptor.getX() + away.x * 33, raptor.getZ() + away.z * 33);
        // The command's reply must confirm the new hunger before the raptor gets 60 ticks to take
        // the player as prey.
        assertTrue(game.run("quaranor raptor_set_hunger 70").contains("hunger to 70/100"));
        assertTrue(game.tickUntil(60, () -> raptor.getTarget() == game.player()), raptor.debugSummary());
    }

    @Test
    void aBadlyHurtRaptorIsInjuredAndTurnsItsWholePackToRetreat() {
        Raptors.freshGround(game, 200, -400);
        assertTrue(game.run("quaranor spawn_test_friendly_pack").contains("[result] 8"));
        List<VelociraptorEntity> pack = Raptors.near(game, 40);
        game.run("tick 20");
        VelociraptorEntity victim = pack.getFirst();
        // Attack damage 8 makes the player's hit at least 7, the size that always wounds; it is
        // set back to 1 after the second hit.
        game.player().getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(8.0);
        game.run("attack " + victim.getId());
        // A hit of 7 or more always leaves a leg wound or bleeding.
        assertTrue(victim.hasInjury(VelociraptorInjury.LEG) || victim.hasInjury(VelociraptorInjury.BLEEDING));
        // One wounding hit alone does not send the pack into retreat.
        assertTrue(pack.stream().noneMatch(r -> r.getBehaviorState() == VelociraptorBehaviorState.RETREAT));

        // Under 24 % health the pack retreats, away from where the hurt raptor stood.
        victim.setHealth(9.0F);
        // The 25-tick wait lets the hurt cooldown from the first hit run out so this hit lands,
        // leaving 1 health.
        game.run("tick 25", "attack " + victim.getId());
        game.player().getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
        // The origin is taken after the hit so the retreat is measured from where the hurt raptor
        // then stood.
        Vec3 origin = victim.position();
        game.run("tick 5");
        assertTrue(pack.stream().allMatch(r -> r.getBehaviorState() == VelociraptorBehaviorState.RETREAT));
        double before = pack.stream().mapToDouble(r -> r.position().distanceTo(origin)).average().orElseThrow();
        game.run("tick 100");
        double after = pack.stream().mapToDouble(r -> r.position().distanceTo(origin)).average().orElseThrow();
        // The pack's mean distance from the origin must grow by more than 8 blocks in 100 ticks,
        // so scattering in place does not pass.
        assertTrue(after > before + 8.0, before + " -> " + after);
    }

    @Test
    void friendlyPackRefusesToTargetPackmatesAndStaysUnharmed() {
        Raptors.freshGround(game, 400, -400);
        String out = game.run("quaranor spawn_test_friendly_pack");
        assertTrue(out.contains("Spawned eight tightly grouped packmates"), out);
        List<VelociraptorEntity> pack = Raptors.near(game, 40);
        assertEquals(8, pack.size());
        assertEquals(1, pack.stream().map(VelociraptorEntity::getPackId).distinct().count());
        // Two hundred ticks with no prey around give packmates every chance to turn on each other.
        game.run("tick 200");
        for (VelociraptorEntity raptor : pack) {
            assertNull(raptor.getTarget());
            assertTrue(raptor.isAlive() && raptor.getHealth() == raptor.getMaxHealth());
        }
        // Raptor damage never lands on a raptor, packmate or not.
        VelociraptorEntity first = pack.get(0);
        VelociraptorEntity second = pack.get(1);
        // hurtServer returning false means the hit from another raptor was refused outright, and
        // health stays at maximum.
        assertTrue(!second.hurtServer(game.overworld(), first.damageSources().mobAttack(first), 6.0F));
        assertEquals(second.getMaxHealth(), second.getHealth());
    }
}
