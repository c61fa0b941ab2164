package com.quaranor.raptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.VelociraptorBehaviorState;
import com.quaranor.entity.VelociraptorEntity;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.phys.Vec3;

class RaptorHuntTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.startQuiet();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static long pouncing(List<VelociraptorEntity> pack) {
        return pack.stream().filter(r -> r.getBehaviorState() == VelociraptorBehaviorState.POUNCE_WINDUP
                || r.getBehaviorState() == VelociraptorBehaviorState.POUNCE_AIR).count();
    }

    @Test
    void weakPinPackPinsAndKillsTheSheepOnePounceAtATimeAndItsKillerPackFeeds() {
        List<VelociraptorEntity> pack = new ArrayList<>();
        Sheep[] sheep = {null};
        long[] most = {0};
        boolean[] pinned = {false};
        boolean killed = false;
        // A grazing sheep can keep the chasers inside their minimum pounce range, so the player
        // startles it once the pack may bite (42 ticks after the target was set). Should it stand
        // still again with the pack close and spent, no pounce comes: the hunt is set up again.
        for (int attempt = 0; attempt < 3 && !killed; attempt++) {
            Raptors.freshGround(game, -500, 0);
            String out = game.run("quaranor spawn_test_weak_pin");
            assertTrue(out.contains("Spawned a hungry three-raptor pack and one sheep.") && out.contains("[result] 4"), out);
            pack.clear();
            pack.addAll(Raptors.near(game, 40));
            sheep[0] = Raptors.only(game, Sheep.class, 40);
            assertEquals(3, pack.size());
            assertTrue(pack.stream().allMatch(r -> r.getTarget() == sheep[0] && r.getPackId().equals(pack.getFirst().getPackId())));

            game.run("tick 45", "attack " + sheep[0].getId());
            most[0] = 0;
            pinned[0] = false;
            killed = game.tickUntil(1500, () -> {
                most[0] = Math.max(most[0], pouncing(pack));
                pinned[0] |= pack.stream().anyMatch(r -> r.getBehaviorState() == VelociraptorBehaviorState.PIN_PREY
                        && r.isAttachedTo(sheep[0]));
                return !sheep[0].isAlive();
            });
        }
        assertTrue(killed, "sheep still alive");
        assertEquals(1, most[0], "the attack token lets one raptor pounce at a time");
        assertTrue(pinned[0], "a pounce pins the sheep");
        assertTrue(pack.contains(sheep[0].getLastDamageSource().getEntity()));

        // The kill becomes the pack's carcass: one raptor at a time eats, and its hunger falls.
        assertTrue(game.tickUntil(200, () -> pack.stream().allMatch(
                r -> r.getBehaviorState() == VelociraptorBehaviorState.FEED || r.getBehaviorState().isCombatState())));
        // A closer packmate may take the turn; the one it displaces stops on its next tick, so only
        // raptors eating on two ticks in a row count.
        List<VelociraptorEntity> feeding = new ArrayList<>();
        long[] eaters = {0};
        assertTrue(game.tickUntil(600, () -> {
            List<VelociraptorEntity> now = pack.stream().filter(VelociraptorEntity::isActivelyFeeding).toList();
            eaters[0] = Math.max(eaters[0], now.stream().filter(feeding::contains).count());
            feeding.clear();
            feeding.addAll(now);
            return pack.stream().anyMatch(r -> r.getHunger() < 80.0F);
        }), "no raptor ate");
        assertEquals(1, eaters[0]);
    }

    @Test
    void circlePackTakesDistinctSlotsAroundTheStationaryCowAllTurningOneWay() {
        Raptors.freshGround(game, -500, 300);
        String out = game.run("quaranor spawn_test_raptor_circle");
        assertTrue(out.contains("Spawned six coordinated raptors around a stationary cow.") && out.contains("[result] 6"), out);
        Cow cow = Raptors.only(game, Cow.class, 40);
        assertTrue(cow.isNoAi() && cow.getTags().contains("extinction_echoes_force_circle"));
        List<VelociraptorEntity> pack = Raptors.near(game, 40);
        game.run("tick 20");
        assertTrue(pack.stream().allMatch(r -> r.getTarget() == cow));
        Set<Integer> slots = pack.stream().map(VelociraptorEntity::getOrbitSlot).collect(Collectors.toSet());
        assertEquals(Set.of(0, 1, 2, 3, 4, 5), slots);
        assertEquals(1, pack.stream().map(VelociraptorEntity::circlesLeft).distinct().count());
        // Six slots give six roles: coordinator, both flanks, rear pressure, pouncer and support.
        assertEquals(6, pack.stream().map(VelociraptorEntity::getCombatRole).distinct().count());
        game.run("tick 20");
        assertTrue(pack.stream().allMatch(r -> r.distanceTo(cow) < 9.0), "the ring closes on the cow");
    }

    @Test
    void fullTerritoryPackStillTakesTheSheepAndDefendsItsInnerTerritory() {
        Raptors.freshGround(game, -200, 300);
        Raptors.toughSurvivalPlayer(game);
        String out = game.run("quaranor spawn_test_raptor_territory");
        assertTrue(out.contains("with hunger 8/100 and a sheep inside its territory") && out.contains("[result] 6"), out);
        List<VelociraptorEntity> pack = Raptors.near(game, 48);
        Sheep sheep = Raptors.only(game, Sheep.class, 48);
        assertEquals(5, pack.size());
        // Small prey is taken on sight whatever the hunger (the message's "ignore the sheep" is outdated).
        game.run("tick 20");
        assertTrue(pack.stream().allMatch(r -> r.getTarget() == sheep && r.getHunger() < 10.0F));

        // The player takes the sheep before any raptor bites; 32 blocks out the full pack ignores the player.
        game.player().getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(20.0);
        game.run("attack " + sheep.getId());
        game.player().getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0);
        game.run("tick 60");
        assertTrue(pack.stream().allMatch(r -> r.getTarget() == null));

        // Inside the inner territory (0.62 of its 48 blocks) the player is an intruder.
        Vec3 centre = Vec3.atCenterOf(pack.getFirst().getTerritoryCenter());
        Raptors.stand(game, centre.x - 12, centre.z);
        assertTrue(game.tickUntil(80, () -> pack.stream().allMatch(r -> r.getTarget() == game.player())));
    }
}
