package com.quaranor.dinosaur;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.BrachiosaurusBehaviorState;
import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.BrachiosaurusHerdRole;
import com.quaranor.entity.VelociraptorEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

class BrachiosaurusTest {
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.startQuiet();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** Blocks of the kind in the box from (x0, y0, z0) to (x1, y1, z1). */
    private static int count(Predicate<BlockState> kind, int x0, int y0, int z0, int x1, int y1, int z1) {
        int found = 0;
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    found += kind.test(game.overworld().getBlockState(new BlockPos(x, y, z))) ? 1 : 0;
                }
            }
        }
        return found;
    }

    private static boolean leaf(BlockState state) {
        return state.is(BlockTags.LEAVES);
    }

    @Test
    void herdSurvivalScenarioBuildsItsHerdAndDrinksAtThePond() {
        Arena.freshGround(game, 150, 0);
        String out = game.run("quaranor spawn_test_brachiosaurus_herd_survival");
        assertTrue(out.contains("herd with browse and water resources (7 Brachiosaurus)"), out);
        // Twelve leaf blocks on a 15-block ring around the herd and a 5 x 5 pond 18 blocks beyond its centre.
        assertEquals(12, count(BrachiosaurusTest::leaf, 158, 60, -16, 190, 85, 16));
        assertEquals(25, count(state -> state.getFluidState().is(FluidTags.WATER), 190, 60, -2, 194, 80, 2));
        List<BrachiosaurusEntity> herd = Arena.near(game, BrachiosaurusEntity.class, 48);
        assertEquals(7, herd.size());
        // Calves start at 78% thirst and go down to the pond to sip once a member's scan (120 random
        // blocks within 16) finds it. A hungry herd browses first, which skips scans, and may follow its
        // calves to forage out of reach; a fed one keeps scanning by the pond.
        herd.forEach(b -> b.setHungerPercent(0));
        assertTrue(game.tickUntil(1500, () -> herd.stream().anyMatch(b -> b.getThirstPressure() < 0.3F)));

        // One shared herd: the leader is the only matriarch and both calves hold the calf role.
        assertEquals(1, herd.stream().map(BrachiosaurusEntity::getHerdId).distinct().count());
        assertEquals(1, herd.stream().filter(b -> b.getHerdRole() == BrachiosaurusHerdRole.MATRIARCH).count());
        assertTrue(herd.stream().filter(BrachiosaurusEntity::isBaby).allMatch(b -> b.getHerdRole() == BrachiosaurusHerdRole.CALF));
        assertEquals(5, herd.getFirst().getHerdAdultCount());
        assertEquals(2, herd.getFirst().getHerdCalfCount());
    }

    @Test
    void aHungryAdultBrowsesACanopyAndBreaksThePatchItAte() {
        Arena.freshGround(game, -120, 390);
        game.run("summon extinction_echoes:brachiosaurus -108 70 390", "tick 1", "quaranor brachiosaurus_set_thirst 0",
                "quaranor brachiosaurus_set_hunger 90");
        // A ring of canopy six blocks up around it, 6 to 8 blocks out: 168 leaf blocks.
        for (int x = -116; x <= -100; x++) {
            for (int z = 382; z <= 398; z++) {
                if (Math.max(Math.abs(x + 108), Math.abs(z - 390)) >= 6) {
                    game.run("setblock " + x + " 75 " + z + " oak_leaves");
                }
            }
        }
        BrachiosaurusEntity brachiosaurus = Arena.near(game, BrachiosaurusEntity.class, 64).getFirst();
        assertTrue(game.tickUntil(1500, () -> brachiosaurus.getHungerPressure() < 0.6F));
        // The canopy is more than 3 blocks above its feet, so it browses high.
        assertTrue(game.run("quaranor brachiosaurus_debug").contains("state=BROWSE_HIGH"));
        assertTrue(game.tickUntil(400, () -> count(BrachiosaurusTest::leaf, -116, 75, 382, -100, 75, 398) < 168));
    }

    @Test
    void needCommandsSetTheNearestAndAFullNeedStarvesAndDehydrates() {
        Arena.freshGround(game, 150, 390);
        assertTrue(game.run("quaranor brachiosaurus_debug").contains("[failure] No Brachiosaurus within 64 blocks."));
        assertTrue(game.run("quaranor brachiosaurus_set_thirst 50").contains("[failure] No Brachiosaurus within 64 blocks."));
        assertTrue(game.run("quaranor brachiosaurus_zones").contains("[failure] No Brachiosaurus within 96 blocks."));
        game.run("summon extinction_echoes:brachiosaurus 170 70 390", "tick 1");
        assertTrue(game.run("quaranor brachiosaurus_set_hunger 101").contains("[error] Integer must be at most 100"));

        String set = game.run("quaranor brachiosaurus_set_hunger 100", "quaranor brachiosaurus_set_thirst 100");
        assertTrue(set.contains("hunger set to 100% capacity used.") && set.contains("thirst set to 100% capacity used."), set);
        // No water or forage on this ground: dehydration bites from 700 ticks, starvation from 1000.
        game.run("tick 1001");
        String debug = game.run("quaranor brachiosaurus_debug");
        assertTrue(debug.contains("age=ADULT") && debug.contains("hunger=100% thirst=100%"), debug);
        assertTrue(debug.contains("starving=1001 dehydrated=1001"), debug);
        BrachiosaurusEntity brachiosaurus = Arena.near(game, BrachiosaurusEntity.class, 64).getFirst();
        assertTrue(brachiosaurus.getHealth() < brachiosaurus.getMaxHealth());
        // Any hunger below the cap clears the starvation count.
        game.run("quaranor brachiosaurus_set_hunger 50");
        assertEquals(0, brachiosaurus.getStarvationTicks());
        assertEquals(0.5F, brachiosaurus.getHungerPressure(), 0.001F);

        // The zones show for 240 ticks and then stop.
        int before = Arena.particles(game, "minecraft:soul_fire_flame");
        assertTrue(game.run("quaranor brachiosaurus_zones").contains("Showing Titan body zones and latch anchors for 12 seconds."));
        game.run("tick 240");
        int shown = Arena.particles(game, "minecraft:soul_fire_flame");
        assertTrue(shown > before);
        game.run("tick 40");
        assertEquals(shown, Arena.particles(game, "minecraft:soul_fire_flame"));
    }

    @Test
    void aTiredAdultRestsOnFlatGroundAfterASaveAndLoad() {
        Arena.freshGround(game, -108, 0);
        game.run("summon extinction_echoes:brachiosaurus -90 70 0", "tick 1", "quaranor brachiosaurus_set_hunger 30",
                "quaranor brachiosaurus_set_thirst 20");
        BrachiosaurusEntity brachiosaurus = Arena.near(game, BrachiosaurusEntity.class, 64).getFirst();
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, game.overworld().registryAccess());
        brachiosaurus.saveWithoutId(saved);
        CompoundTag tag = saved.buildResult();
        // Nearly spent: fatigue 21 000 of 21 600.
        tag.putInt("Fatigue", 21_000);
        brachiosaurus.load(TagValueInput.create(ProblemReporter.DISCARDING, game.overworld().registryAccess(), tag));
        assertEquals(0.30F, brachiosaurus.getHungerPressure(), 0.01F);
        assertEquals(0.20F, brachiosaurus.getThirstPressure(), 0.01F);

        assertTrue(game.tickUntil(300, () -> brachiosaurus.getBehaviorState() == BrachiosaurusBehaviorState.REST
                || brachiosaurus.getBehaviorState() == BrachiosaurusBehaviorState.SLEEP));
        float tired = brachiosaurus.getFatiguePressure();
        game.run("tick 100");
        assertTrue(brachiosaurus.getFatiguePressure() < tired - 0.01F, () -> tired + " -> " + brachiosaurus.getFatiguePressure());
    }

    @Test
    void calfDefenceAdultsStrikeTheRaptorsWhileCalvesRegroup() {
        // An adult's strike lands only if the raptor it answers is in reach at the impact, so a hunt may
        // end (the starving pack gives up after some 1400 ticks) without one: a second herd and pack then
        // have their own.
        assertTrue(calfDefenceStrikes(150) || calfDefenceStrikes(450));
    }

    /** Sets six raptors on the calves of a herd at (x, 780); true once an adult's strike hurt one of them. */
    private static boolean calfDefenceStrikes(int x) {
        Arena.freshGround(game, x, 780);
        String out = game.run("quaranor spawn_test_brachiosaurus_calf_defence");
        assertTrue(out.contains("Spawned a five-adult/two-calf herd") && out.contains("Added six hungry raptors targeting a calf"), out);
        assertTrue(out.contains("[result] 13"), out);
        List<BrachiosaurusEntity> herd = Arena.near(game, BrachiosaurusEntity.class, 80);
        List<VelociraptorEntity> raptors = Arena.near(game, VelociraptorEntity.class, 80);
        assertEquals(6, raptors.size());

        Set<BrachiosaurusBehaviorState> calfStates = EnumSet.noneOf(BrachiosaurusBehaviorState.class);
        if (!game.tickUntil(2000, () -> {
            herd.stream().filter(BrachiosaurusEntity::isBaby).forEach(calf -> calfStates.add(calf.getBehaviorState()));
            return raptors.stream().anyMatch(raptor -> raptor.getLastHurtByMob() instanceof BrachiosaurusEntity adult && !adult.isBaby());
        })) {
            return false;
        }
        assertTrue(calfStates.contains(BrachiosaurusBehaviorState.PROTECT_CALF) || calfStates.contains(BrachiosaurusBehaviorState.REGROUP), calfStates::toString);
        assertTrue(herd.getFirst().isCalfThreatActive());
        assertTrue(herd.getFirst().getHerdAlarm() > 0.10F);
        return true;
    }

    @Test
    void aDefensiveStrikeThrowsOffALatchedRaptor() {
        Arena.freshGround(game, 150, -390);
        game.run("quaranor spawn_test_active_brach_latch");
        BrachiosaurusEntity brachiosaurus = Arena.near(game, BrachiosaurusEntity.class, 64).getFirst();
        List<VelociraptorEntity> raptors = Arena.near(game, VelociraptorEntity.class, 64);
        // A latch that runs its course ends on its own; watch for one that a stomp, tail sweep or neck shove ends.
        Set<VelociraptorEntity> latched = new HashSet<>();
        Set<BrachiosaurusBehaviorState> answers = EnumSet.noneOf(BrachiosaurusBehaviorState.class);
        assertTrue(game.tickUntil(1500, () -> {
            raptors.stream().filter(raptor -> raptor.isAttachedTo(brachiosaurus)).forEach(latched::add);
            if (!latched.isEmpty()) {
                answers.add(brachiosaurus.getBehaviorState());
            }
            return latched.stream().anyMatch(raptor -> !raptor.isAttachedTo(brachiosaurus)
                    && raptor.getLastHurtByMob() == brachiosaurus && raptor.getHealth() < raptor.getMaxHealth());
        }));
        assertTrue(answers.stream().anyMatch(BrachiosaurusBehaviorState::isDefensiveAttack), answers::toString);
    }

    @Test
    void scenariosAndSettersNeedAPlayer() {
        for (String command : List.of("brachiosaurus_debug", "brachiosaurus_zones", "spawn_test_brachiosaurus_herd_survival",
                "spawn_test_brachiosaurus_calf_defence")) {
            assertTrue(game.runWithoutPlayer("quaranor " + command).contains("[failure] This command must be run by a player."), command);
        }
        // The setters find no Brachiosaurus for a source that is not a player.
        assertTrue(game.runWithoutPlayer("quaranor brachiosaurus_set_hunger 10").contains("[failure] No Brachiosaurus within 64 blocks."));
    }
}
