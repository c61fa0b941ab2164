package com.quaranor.raptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorBehaviorState;
import com.quaranor.entity.VelociraptorEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

class RaptorLatchTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.startQuiet();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static List<VelociraptorEntity> latchedOn(List<VelociraptorEntity> pack, LivingEntity host) {
        return pack.stream().filter(r -> r.isAttachedTo(host) && r.isLatchedToLargeDinosaur()).toList();
    }

    /** Ticks until the host carries a latched raptor; on the way no two raptors share a slot and no more than the cap hang on. */
    private static boolean latches(List<VelociraptorEntity> pack, LivingEntity host, int cap, int maxTicks) {
        return game.tickUntil(maxTicks, () -> carriesLatched(pack, host, cap));
    }

    /** Whether the host carries a latched raptor now, checking that no two share a slot and no more than the cap hang on. */
    private static boolean carriesLatched(List<VelociraptorEntity> pack, LivingEntity host, int cap) {
        List<VelociraptorEntity> latched = latchedOn(pack, host);
        assertTrue(latched.size() <= cap);
        assertEquals(latched.size(), latched.stream().map(VelociraptorEntity::getLatchSlot).distinct().count());
        return latched.stream().anyMatch(r -> r.getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE);
    }

    @Test
    void onlyEightHungryAdultsTakeOnAnAdultBrachiosaurusOnSight() {
        // An adult brachiosaurus is prey on sight only for at least eight adults at hunger 78 or more:
        // three hungry adults (with their five young) leave it alone, eight go for it.
        Raptors.freshGround(game, 0, 200);
        game.run("quaranor spawn_test_juvenile_school");
        Entity host = Raptors.summon(game, "brachiosaurus", 36, 0);
        List<VelociraptorEntity> three = Raptors.near(game, 40).stream().filter(r -> !r.isBaby()).toList();
        assertTrue(three.size() == 3 && three.stream().allMatch(r -> r.getHunger() >= 78.0F));
        game.run("tick 60");
        assertTrue(three.stream().noneMatch(r -> r.getTarget() == host));

        Raptors.freshGround(game, 0, 350);
        game.run("quaranor spawn_test_friendly_pack");
        Entity prey = Raptors.summon(game, "brachiosaurus", 30, 0);
        List<VelociraptorEntity> eight = Raptors.near(game, 40);
        assertTrue(game.tickUntil(60, () -> eight.stream().allMatch(r -> r.getTarget() == prey)));
    }

    @Test
    void largeLatchPackLeapsOntoTheStandingBrachiosaurusAndBitesIt() {
        Raptors.freshGround(game, 0, 500);
        String out = game.run("quaranor spawn_test_large_latch");
        assertTrue(out.contains("Spawned eight healthy, high-hunger raptors around one isolated stationary adult Brachiosaurus.")
                && out.contains("[result] 9"), out);
        BrachiosaurusEntity host = Raptors.only(game, BrachiosaurusEntity.class, 60);
        List<VelociraptorEntity> pack = Raptors.near(game, 70);
        assertEquals(8, pack.size());
        assertTrue(latches(pack, host, 5, 300));
        VelociraptorEntity rider = latchedOn(pack, host).getFirst();
        // The rider is carried on its anchor, clear of the ground, and its bites hurt the host.
        assertTrue(rider.noPhysics && rider.isNoGravity() && rider.getY() > host.getY() + 1.0);
        game.run("tick 60");
        assertTrue(host.getHealth() < host.getMaxHealth());
        assertTrue(pack.contains(host.getLastDamageSource().getEntity()));

        // A rider killed on the host dies there; it is not thrown off as a living one is.
        VelociraptorEntity killed = latchedOn(pack, host).getFirst();
        killed.hurtServer(game.overworld(), game.overworld().damageSources().generic(), 1000.0F);
        assertEquals(VelociraptorBehaviorState.DYING, killed.getBehaviorState());
    }

    @Test
    void latchPairPacksLatchOntoTheBrachiosaurusAndAtMostThreeOntoTheTyrannosaurus() {
        // The rex roars at the start and again once its roar is ready, 440 ticks later: a roar from
        // within 10 blocks drives off a pack with none latched on, so the fight is set up again then,
        // at most three times.
        boolean[] latched = {false, false};
        for (int attempt = 0; attempt < 3 && !latched[0]; attempt++) {
            latched = latchPairFight();
        }
        assertTrue(latched[0] && latched[1]);
    }

    /** Sets the latch-pair fight up and watches it for up to 1200 ticks: whether the rex, and the brachiosaurus, carried a latched raptor. */
    private static boolean[] latchPairFight() {
        Raptors.freshGround(game, 300, 500);
        String out = game.run("quaranor spawn_test_large_latch_pair");
        assertTrue(out.contains("eight raptors versus Brachiosaurus and six versus a weakened T. rex") && out.contains("[result] 16"), out);
        BrachiosaurusEntity brachiosaurus = Raptors.only(game, BrachiosaurusEntity.class, 100);
        TyrannosaurusEntity rex = Raptors.only(game, TyrannosaurusEntity.class, 100);
        assertEquals(rex.getMaxHealth() * 0.72F, rex.getHealth(), 0.01F);
        List<VelociraptorEntity> raptors = Raptors.near(game, 100);
        assertEquals(14, raptors.size());
        // The rex (its brain runs under NoAI too) takes raptors on the ground in its jaws: a pack with one
        // badly hurt retreats, and one that lost one is short of the six adults a rex needs for good.
        // Raptors that outlast its bites stay on it until one latches or the rex roars again.
        raptors.forEach(Raptors::tough);
        // Both fights are watched from the start: the brachiosaurus pack gives its hunt up after a while (its
        // strength, as its stamina drains, falls to the threat; or a display with the other pack), so it may be
        // over by the time one latches on the rex.
        boolean[] latched = new boolean[2];
        game.tickUntil(1200, () -> {
            latched[0] |= carriesLatched(raptors, rex, 3);
            latched[1] |= carriesLatched(raptors, brachiosaurus, 5);
            return latched[0] && latched[1];
        });
        return latched;
    }

    @Test
    void anActiveBrachiosaurusThrowsOffALatchedRaptor() {
        Raptors.freshGround(game, -300, 500);
        String out = game.run("quaranor spawn_test_active_brach_latch");
        assertTrue(out.contains("Spawned eight healthy raptors against an active adult Brachiosaurus.") && out.contains("[result] 9"), out);
        BrachiosaurusEntity host = Raptors.only(game, BrachiosaurusEntity.class, 60);
        List<VelociraptorEntity> pack = Raptors.near(game, 70);
        // A rider lets go by itself only after 132 to 188 ticks and unhurt; here the host's strike
        // knocks one off: it is released the tick the host's hit lands.
        Set<VelociraptorEntity> riding = new HashSet<>();
        assertTrue(game.tickUntil(700, () -> {
            boolean thrown = riding.stream().anyMatch(r -> !r.isAttachedTo(host) && r.hurtTime > 0
                    && r.getLastDamageSource().getEntity() == host && !r.noPhysics);
            riding.clear();
            riding.addAll(latchedOn(pack, host));
            return thrown;
        }));
    }
}
