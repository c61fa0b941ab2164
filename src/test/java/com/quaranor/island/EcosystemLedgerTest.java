/*
 * Checks that creature deaths leave carcass records credited to the right predator. It reads the
 * records from the quaranor ecosystem_debug output and from the victim's persistent data. Each
 * test summons through the console and takes the entity by the numeric id parsed from the summon
 * output. Damage is applied directly with hurtServer and chosen damage sources, so the credited
 * attacker is fixed by the test rather than left to AI.
 */
package com.quaranor.island;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quaranor.Game;
import com.quaranor.entity.VelociraptorEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;

class EcosystemLedgerTest {
    /**
     * Matches summon output such as "[summon] #42"; group 1 is the entity id.
     */
    private static final Pattern SUMMONED = Pattern.compile("\\[summon\\] #(\\d+)");
    private static Game game;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        game = Game.start();
        level = game.overworld();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static int ground(int x, int z) {
        // Loads the chunk before reading its heightmap; x = -590 gives chunk -590 >> 4 = -37.
        level.getChunk(x >> 4, z >> 4);
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /** Moves the player onto fresh ground at x, z, away from earlier carcasses. */
    private static void goTo(int x, int z) {
        game.run("tp " + x + " " + ground(x, z) + " " + z, "tick 1");
    }

    private static LivingEntity summon(String type, int x, int z) {
        Matcher id = SUMMONED.matcher(game.run("summon " + type + " " + x + " " + ground(x, z) + " " + z));
        assertTrue(id.find());
        // Fetches the entity by the parsed id; the cast assumes a living type was summoned.
        return (LivingEntity) level.getEntity(Integer.parseInt(id.group(1)));
    }

    private static String shortId(Entity entity) {
        // The first eight characters of the UUID, the form the debug output prints after the owner
        // type.
        return entity.getUUID().toString().substring(0, 8);
    }

    @Test
    void aTyrannosaurusKillIsRecordedOnTheVictimAndCreditedToIt() {
        goTo(-600, 600);
        LivingEntity rex = summon("extinction_echoes:tyrannosaurus", -590, 600);
        LivingEntity cow = summon("minecraft:cow", -596, 604);
        // 100 damage, credited to the rex as a mob attack, kills the cow outright.
        cow.hurtServer(level, level.damageSources().mobAttack(rex), 100.0F);
        // After a tyrannosaurus kill, the persistent last-predator-type key must hold 1; a missing
        // key would read as 0.
        assertEquals(1, cow.getPersistentData().getIntOr("QuaraNorLastPredatorType", 0));
        String debug = game.run("quaranor ecosystem_debug");
        assertTrue(debug.contains(" owner=TREX:" + shortId(rex) + " active="), debug);
    }

    @Test
    void aRaptorHitCreditsItsPackWhenTheVictimDiesAfterTheRaptorIsGone() {
        goTo(600, -600);
        VelociraptorEntity raptor = (VelociraptorEntity) summon("extinction_echoes:velociraptor", 594, -600);
        LivingEntity pig = summon("minecraft:pig", 596, -604);
        // The raptor's 2-damage hit is recorded, then the raptor is discarded. 20 ticks later a
        // generic 100 kills the pig, and the carcass still goes to the raptor's pack.
        pig.hurtServer(level, level.damageSources().mobAttack(raptor), 2.0F);
        raptor.discard();
        game.run("tick 20");
        pig.hurtServer(level, level.damageSources().generic(), 100.0F);
        String pack = raptor.getPackId().toString().substring(0, 8);
        assertTrue(game.run("quaranor ecosystem_debug").contains(" owner=RAPTOR_PACK:" + pack + " active="));
    }

    @Test
    void otherDeathsOfAnimalsLeaveUnclaimedCarcassesAndNoOtherMobsDo() {
        goTo(-600, -300);
        // A player's kill is no predator's.
        LivingEntity chicken = summon("minecraft:chicken", -599, -300);
        // Up to four player attacks, 11 ticks apart, stopping once the chicken dies.
        for (int hit = 0; hit < 4 && chicken.isAlive(); hit++) {
            game.run("attack " + chicken.getId(), "tick 11");
        }
        String chickenCarcass = game.run("quaranor ecosystem_debug");
        assertTrue(chickenCarcass.contains(" owner=UNCLAIMED:NONE"), chickenCarcass);
        // The active carcass count after the chicken's death, kept as the baseline for the later
        // kills.
        int active = activeCarcasses(chickenCarcass);

        // A raptor's hit older than 300 ticks no longer credits its pack.
        goTo(-300, -700);
        VelociraptorEntity raptor = (VelociraptorEntity) summon("extinction_echoes:velociraptor", -280, -700);
        LivingEntity pig = summon("minecraft:pig", -298, -700);
        // The raptor hits for 1, then 301 ticks pass, beyond the 300 limit, before the generic
        // kill. The carcass is unclaimed, and active rises by one.
        pig.hurtServer(level, level.damageSources().mobAttack(raptor), 1.0F);
        raptor.discard();
        game.run("tick 301");
        pig.hurtServer(level, level.damageSources().generic(), 100.0F);
        String pigCarcass = game.run("quaranor ecosystem_debug");
        assertTrue(pigCarcass.contains(" owner=UNCLAIMED:NONE"), pigCarcass);
        assertEquals(active + 1, activeCarcasses(pigCarcass));

        LivingEntity zombie = summon("minecraft:zombie", -298, -704);
        // A zombie killed the same way leaves the active count unchanged.
        zombie.hurtServer(level, level.damageSources().generic(), 100.0F);
        assertEquals(active + 1, activeCarcasses(game.run("quaranor ecosystem_debug")));
    }

    private static int activeCarcasses(String debug) {
        // Reads the first active= number in the output; the test fails if none is printed.
        Matcher active = Pattern.compile("active=(\\d+)").matcher(debug);
        assertTrue(active.find(), debug);
        return Integer.parseInt(active.group(1));
    }
}
