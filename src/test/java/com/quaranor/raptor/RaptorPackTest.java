/*
 * Checks pack structure and rivalry in a live game: border disputes between packs, how young
 * raptors are staged and follow adults, and a pack's single leader and egg. Each test spawns a
 * scenario with a game command, checks the command's chat and result count, then groups or filters
 * the raptors near the player and ticks the world. Rivalries must end in display and retreat,
 * never blood, which `unharmed` confirms by requiring every raptor alive at full health. One game
 * serves all the tests; each moves to fresh ground at its own coordinates first.
 */
package com.quaranor.raptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.VelociraptorBehaviorState;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.entity.VelociraptorJuvenileStage;
import com.quaranor.entity.VelociraptorPackRank;

class RaptorPackTest {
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
     * Full health rather than a mere alive check is required, so even one landed bite fails it.
     */
    private static boolean unharmed(List<VelociraptorEntity> raptors) {
        return raptors.stream().allMatch(r -> r.isAlive() && r.getHealth() == r.getMaxHealth());
    }

    @Test
    void baselineRaptorsAreThreeLonePacksThatSettleTheirBordersWithoutBloodshed() {
        Raptors.freshGround(game, -600, -200);
        // The result count 3 is the number of raptors spawned.
        String out = game.run("quaranor spawn_test_raptor_baseline");
        assertTrue(out.contains("[chat] Spawned 3 rebuilt Velociraptors. They remain peaceful until prey is detected.")
                && out.contains("[result] 3"), out);
        List<VelociraptorEntity> raptors = Raptors.near(game, 20);
        // Three distinct pack IDs among three raptors means each raptor is a pack of its own.
        assertEquals(3, raptors.stream().map(VelociraptorEntity::getPackId).distinct().count());
        game.run("tick 5");
        // Five ticks are enough for every lone pack to start displaying at its neighbours.
        assertTrue(raptors.stream().allMatch(r -> r.getBehaviorState() == VelociraptorBehaviorState.TERRITORIAL_DISPLAY));
        // A display lasts 100 ticks; then the weaker side withdraws.
        assertTrue(game.tickUntil(150,
                () -> raptors.stream().anyMatch(r -> r.getBehaviorState() == VelociraptorBehaviorState.RETREAT)));
        // A further 100 ticks after the first withdrawal give any fight time to break out; none
        // may, and no raptor may keep a target.
        game.run("tick 100");
        assertTrue(unharmed(raptors));
        assertTrue(raptors.stream().allMatch(r -> r.getTarget() == null));
    }

    @Test
    void rivalPacksDisplayAndTheSmallerPackWithdrawsUnharmed() {
        Raptors.freshGround(game, -600, 100);
        String out = game.run("quaranor spawn_test_rival_packs");
        // Nine raptors, which the grouping by pack ID must split into one pack of 5 and one of 4.
        assertTrue(out.contains("Spawned two foreign packs with overlapping borders.") && out.contains("[result] 9"), out);
        Map<UUID, List<VelociraptorEntity>> packs = Raptors.near(game, 60).stream()
                .collect(Collectors.groupingBy(VelociraptorEntity::getPackId));
        // orElseThrow fails the test outright if no pack has exactly that size.
        List<VelociraptorEntity> larger = packs.values().stream().filter(p -> p.size() == 5).findFirst().orElseThrow();
        List<VelociraptorEntity> smaller = packs.values().stream().filter(p -> p.size() == 4).findFirst().orElseThrow();
        game.run("tick 5");
        assertTrue(Raptors.near(game, 60).stream()
                .allMatch(r -> r.getBehaviorState() == VelociraptorBehaviorState.TERRITORIAL_DISPLAY));

        // Every raptor of the smaller pack must be retreating within 150 ticks, and none of the
        // larger.
        assertTrue(game.tickUntil(150,
                () -> smaller.stream().allMatch(r -> r.getBehaviorState() == VelociraptorBehaviorState.RETREAT)));
        assertTrue(larger.stream().noneMatch(r -> r.getBehaviorState() == VelociraptorBehaviorState.RETREAT));
        game.run("tick 60");
        assertTrue(unharmed(larger) && unharmed(smaller));
    }

    @Test
    void juvenileSchoolHasEveryStageAndTheYoungFollowTheAdults() {
        Raptors.freshGround(game, -300, -200);
        String out = game.run("quaranor spawn_test_juvenile_school");
        // The five young and three adults make the result count 8.
        assertTrue(out.contains("Spawned five juvenile development stages with three adults.") && out.contains("[result] 8"), out);
        List<VelociraptorEntity> raptors = Raptors.near(game, 40);
        List<VelociraptorEntity> young = raptors.stream().filter(VelociraptorEntity::isBaby).toList();
        List<VelociraptorEntity> adults = raptors.stream().filter(r -> !r.isBaby()).toList();
        assertEquals(5, young.size());
        // One tick lets each young raptor take its stage and rank.
        game.run("tick 1");
        // A baby's age is negative and climbs toward zero, so sorting ascending puts the youngest
        // first; the stages must then run from FOLLOW to FULL_HUNTER in that order.
        assertEquals(List.of(VelociraptorJuvenileStage.FOLLOW, VelociraptorJuvenileStage.PLAY_STALK,
                        VelociraptorJuvenileStage.CHASE_SMALL_PREY, VelociraptorJuvenileStage.ASSIST_PIN,
                        VelociraptorJuvenileStage.FULL_HUNTER),
                young.stream().sorted((a, b) -> Integer.compare(a.getAge(), b.getAge()))
                        .map(VelociraptorEntity::getJuvenileStage).toList());
        // The young hold the JUVENILE rank and belong to the adults' pack.
        assertTrue(young.stream().allMatch(r -> r.getPackRank() == VelociraptorPackRank.JUVENILE
                && r.getPackId().equals(adults.getFirst().getPackId())));

        // Each young raptor keeps to an adult of its pack as they roam.
        game.run("tick 300");
        // After 300 ticks of roaming, each young raptor must be within 8 blocks of at least one
        // adult; its debug summary explains a failure.
        for (VelociraptorEntity juvenile : young) {
            assertTrue(adults.stream().anyMatch(adult -> adult.distanceTo(juvenile) < 8.0), juvenile.debugSummary());
        }
    }

    @Test
    void packLifeHasOneLeaderJuvenileStagesAndANestEgg() {
        Raptors.freshGround(game, -300, 100);
        String out = game.run("quaranor spawn_test_pack_life");
        // Six adults, two young and the egg make the result count 9, while the raptor count below
        // is 8.
        assertTrue(out.contains("Spawned a six-adult pack, two juvenile stages and a pack egg.") && out.contains("[result] 9"), out);
        List<VelociraptorEntity> raptors = Raptors.near(game, 50);
        List<VelociraptorEntity> adults = raptors.stream().filter(r -> !r.isBaby()).toList();
        VelociraptorEggEntity egg = Raptors.only(game, VelociraptorEggEntity.class, 50);
        UUID pack = adults.getFirst().getPackId();
        assertEquals(8, raptors.size());
        assertTrue(raptors.stream().allMatch(r -> r.getPackId().equals(pack)));
        // The egg is tied to the same pack ID as the raptors.
        assertTrue(egg.belongsToPack(pack));

        // Two ticks let ranks be assigned before they are read.
        game.run("tick 2");
        List<VelociraptorPackRank> ranks = adults.stream().map(VelociraptorEntity::getPackRank).toList();
        // Exactly one adult leads, and no adult carries the juvenile rank.
        assertEquals(1, ranks.stream().filter(rank -> rank == VelociraptorPackRank.LEADER).count());
        assertTrue(ranks.stream().noneMatch(rank -> rank == VelociraptorPackRank.JUVENILE));
        // The younger of the two young follows and the older chases small prey.
        assertEquals(List.of(VelociraptorJuvenileStage.FOLLOW, VelociraptorJuvenileStage.CHASE_SMALL_PREY),
                raptors.stream().filter(VelociraptorEntity::isBaby).sorted((a, b) -> Integer.compare(a.getAge(), b.getAge()))
                        .map(VelociraptorEntity::getJuvenileStage).toList());

        // The hierarchy holds through the next role refreshes, and the fed pack stays calm.
        game.run("tick 250");
        // The rank list is compared in the adults' fixed order, so each adult must keep its own
        // rank, not just the same number of each.
        assertEquals(ranks, adults.stream().map(VelociraptorEntity::getPackRank).toList());
        // The calm check requires that no raptor has a target and that none is hurt.
        assertTrue(raptors.stream().allMatch(r -> r.getTarget() == null) && unharmed(raptors));
        assertTrue(egg.isAlive());
    }
}
