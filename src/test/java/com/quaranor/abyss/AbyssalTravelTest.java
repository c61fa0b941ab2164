/*
 * Tests travel between the overworld and the Abyssal Ocean through the /abyssal_ocean enter and
 * leave commands and through the Abyssal Tide Charm, and checks the dimension's natural-spawn
 * filter. All tests share one Game started in start(), so the player, the world and any blocks a
 * test changes carry over from one test to the next. For that reason each test teleports the
 * player to a known place before it acts, and a test that breaks a block puts it back before it
 * ends. Commands go through game.run, which returns the logged output, and the assertions search
 * that text for chat, actionbar and server lines.
 */
package com.quaranor.abyss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.quaranor.Game;
import com.quaranor.registry.ModEntities;
import com.quaranor.world.ModDimensions;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** /abyssal_ocean enter and leave, the Abyssal Tide Charm, and the dimension's spawn rule. */
class AbyssalTravelTest {
    /**
     * One running game and player, shared by every test in the class and closed in stop().
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        // A creative player is neither hunted nor hurt by a guardian the dimension places.
        game.run("gamemode creative");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static ServerLevel abyss() {
        // Looks the dimension up by its registry key, so each call returns the level the server
        // holds at that moment.
        return game.server().getLevel(ModDimensions.ABYSSAL_OCEAN);
    }

    private static int overworldSurface(int x, int z) {
        // Height of the column's topmost motion-blocking block, ignoring leaves; the landing
        // assertions expect the player's feet one above this value.
        return game.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    @Test
    void enterBuildsTheSanctuaryOnceAndPreparesThePlayer() {
        // Starts from the overworld so that enter has a dimension to leave.
        game.run("tp minecraft:overworld 0.5 80 0.5");
        assertTrue(game.run("abyssal_ocean enter").contains("[chat] Entered the Abyssal Ocean at the ancient tide sanctuary."));
        ServerPlayer player = game.player();
        assertSame(abyss(), player.level());
        // The player arrives 1.05 above the floor top at 96 and falls onto it during the tick 40
        // below.
        assertEquals(97.05, player.getY(), 1.0E-9);
        // 36000 ticks is 30 minutes at 20 ticks a second; both effects are checked at full length,
        // straight after entering.
        assertEquals(36000, player.getEffect(MobEffects.WATER_BREATHING).getDuration());
        assertEquals(36000, player.getEffect(MobEffects.NIGHT_VISION).getDuration());
        // Spot checks on the built sanctuary: a lantern at its centre and bricks 3 out at floor
        // level, then tiles and a lantern up the structure 12 blocks out.
        assertSame(Blocks.SEA_LANTERN, abyss().getBlockState(new BlockPos(0, 95, 0)).getBlock());
        assertSame(Blocks.PRISMARINE_BRICKS, abyss().getBlockState(new BlockPos(3, 95, 0)).getBlock());
        assertSame(Blocks.DEEPSLATE_TILES, abyss().getBlockState(new BlockPos(12, 96, 0)).getBlock());
        assertSame(Blocks.SEA_LANTERN, abyss().getBlockState(new BlockPos(12, 101, 0)).getBlock());
        // The player drops onto the floor, whose top is the water surface.
        game.run("tick 40");
        assertEquals(96.0, player.getY(), 1.0E-9);

        // The sanctuary stands once per build version: a block broken out of it stays gone.
        game.run("break 3 95 0", "abyssal_ocean leave", "abyssal_ocean enter");
        assertTrue(abyss().getBlockState(new BlockPos(3, 95, 0)).isAir());
        // Puts the brick back so later tests in this shared world see a whole sanctuary.
        game.run("setblock 3 95 0 prismarine_bricks");
    }

    @Test
    void leaveReturnsToTheOverworldSurfaceOfTheSameColumn() {
        game.run("tp extinction_echoes:abyssal_ocean 20.5 97 -30.5");
        assertTrue(game.run("abyssal_ocean leave").contains("[chat] Returned to the Overworld."));
        ServerPlayer player = game.player();
        assertSame(game.overworld(), player.level());
        assertEquals(20.5, player.getX(), 1.0E-9);
        assertEquals(-30.5, player.getZ(), 1.0E-9);
        // Feet at 20.5, -30.5 lie in block column 20, -31, because floor(-30.5) is -31.
        assertEquals(overworldSurface(20, -31) + 1, player.getY(), 1.0E-9);

        // A column the overworld has not loaded yet still lands on its surface, not at the bottom of the world.
        game.run("tp extinction_echoes:abyssal_ocean 3000.5 97 3000.5", "abyssal_ocean leave");
        // Column 3000, 3000 is far from every earlier teleport, so the overworld has not loaded it
        // before leave runs.
        assertEquals(overworldSurface(3000, 3000) + 1, game.player().getY(), 1.0E-9);
        // A landing at the world's bottom would sit below sea level, so this check tells the two
        // apart.
        assertTrue(game.player().getY() > game.overworld().getSeaLevel());
    }

    @Test
    void travelNeedsAPlayer() {
        // The plain server source has no player entity, so the command fails as a syntax exception
        // instead of returning a result.
        assertThrows(CommandSyntaxException.class, () -> game.server().getCommands().getDispatcher()
                .execute("abyssal_ocean enter", game.server().createServerSource()));
    }

    @Test
    void tideCharmNeedsDeepWaterThenCarriesThePlayerDownAndBackUp() {
        // The tick after the give lets the charm settle into the player's hand before use.
        game.run("tp minecraft:overworld 40.5 80 40.5", "give extinction_echoes:abyssal_tide_charm", "tick 1");
        // At 40.5, 80, 40.5 the player is not in water three blocks deep, so use fails and the
        // player stays in the overworld.
        String dry = game.run("use");
        assertTrue(dry.contains("[actionbar] Stand in water at least three blocks deep to use the charm."));
        assertTrue(dry.contains("[server] fail"));
        assertSame(game.overworld(), game.player().level());

        // This point is taken to be in water deep enough for the charm, since the next use is
        // expected to succeed.
        game.run("tp minecraft:overworld 1200.5 50 0.5", "tick 1");
        assertTrue(game.run("use").contains("[server] success"));
        ServerPlayer player = game.player();
        assertSame(abyss(), player.level());
        // The charm always lands the player at the sanctuary's centre column, whatever the
        // overworld x was.
        assertEquals(0.5, player.getX(), 1.0E-9);
        assertEquals(36000, player.getEffect(MobEffects.WATER_BREATHING).getDuration());
        // It arrives standing on the floor's centre lantern and stays there.
        assertSame(Blocks.SEA_LANTERN, abyss().getBlockState(player.blockPosition().below()).getBlock());
        game.run("tick 40");
        assertEquals(96.0, player.getY(), 1.0E-9);

        assertTrue(game.run("use").contains("[actionbar] The tide carries you back to the surface."));
        assertSame(game.overworld(), player.level());
        // The way back uses the column the player is in within the abyss, here 0, 0, and not the
        // overworld spot the charm was first used at.
        assertEquals(overworldSurface(0, 0) + 1, player.getY(), 1.0E-9);
    }

    @Test
    void abyssCancelsNaturalSpawnsExceptTheGuardian() {
        // One fish a hundred ticks comes near a player in open water, in the overworld ocean...
        game.run("tp minecraft:overworld 1500.5 50 0.5", "tick " + (100 - game.overworld().getGameTime() % 100));
        // Fish are looked for within 64 blocks of the player on every side.
        AABB around = game.player().getBoundingBox().inflate(64.0);
        assertFalse(game.overworld().getEntitiesOfClass(AbstractFish.class, around).isEmpty());
        // ...but none in the abyss.
        game.run("tp extinction_echoes:abyssal_ocean 40.5 90 -300.5", "tick 100");
        around = game.player().getBoundingBox().inflate(64.0);
        assertTrue(abyss().getEntitiesOfClass(AbstractFish.class, around).isEmpty());

        // A guardian is built by hand with the NATURAL reason so that the dimension's spawn rule
        // is tested directly, without waiting for a spawn cycle.
        var guardian = ModEntities.VORATHYX.get().create(abyss(), EntitySpawnReason.NATURAL);
        guardian.absSnapTo(40.5, 80.0, -300.5, 0.0F, 0.0F);
        assertTrue(abyss().spawnNaturally(guardian, EntitySpawnReason.NATURAL));
    }
}
