/*
 * Builds a world full of mod state through console lines, snapshots it as text, restarts and
 * checks that the same text and values come back. The guardian is killed in the Abyssal Ocean
 * first, then the overworld gets the island, a fenced pen with a feeder and a raptor, a distant
 * pack, an egg and a dead chicken. The state helper concatenates debug output, while row pulls
 * single values from the terminal screen so they can be compared before and after. The ground
 * helper loads the chunk before reading the heightmap, so every placement lands on the surface.
 */
package com.quaranor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.quaranor.enclosure.block.FeederBlockEntity;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.entity.VorathyxEntity;
import com.quaranor.world.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** The console's restart: the world saved, closed and opened again, and what the mod keeps in it comes back. */
class RestartTest {
    /**
     * 80 by 80 blocks round the origin, Y 0 to 120; inflated by 400 it becomes 880 blocks wide for
     * the guardian search.
     */
    private static final AABB SPAWN = new AABB(-40, 0, -40, 40, 120, 40);

    @Test
    void islandCarcassEnclosureSlainGuardianRaptorPackAndEggSurviveARestart() {
        try (Game game = Game.startQuiet()) {
            game.run("abyssal_ocean enter", "abyssal_ocean summon_vorathyx", "abyssal_ocean stage 4");
            VorathyxEntity guardian = game.server().getLevel(ModDimensions.ABYSSAL_OCEAN)
                    .getEntitiesOfClass(VorathyxEntity.class, SPAWN.inflate(400.0)).getFirst();
            // At half a point of health the one console attack kills it, which later makes a
            // second summon report it as already killed.
            guardian.setHealth(0.5F);
            // Home faces the egg, so that the client's frame shows it.
            String home = "tp minecraft:overworld 0.5 " + ground(game, 0, 0) + " 0.5 135 0";
            // The attack targets the first part's entity id, not the guardian's own id.
            game.run("attack " + guardian.getParts()[0].getId(), home);

            // A pack far off; at home, the island building, a 9 x 9 pen round the player with a fed raptor, and
            // outside it an egg and a carcass.
            List<String> lines = new ArrayList<>(List.of("quaranor force_island", "give extinction_echoes:enclosure_management_tablet",
                    "give beef 2", "tp 300 68 300", "quaranor spawn_test_raptor_circle", "quaranor raptor_set_hunger 30", home));
            // Each i sets one cell on each of the four edges at ±4, so corners are set twice and
            // the ring is 9 by 9.
            for (int i = -4; i <= 4; i++) {
                for (int[] c : new int[][]{{i, -4}, {i, 4}, {-4, i}, {4, i}}) {
                    lines.add("setblock " + c[0] + " " + ground(game, c[0], c[1]) + " " + c[1] + " extinction_echoes:light_enclosure_fence");
                }
            }
            // (2, 2) lies inside the ring at ±4, so the feeder is in the pen.
            BlockPos feeder = new BlockPos(2, ground(game, 2, 2), 2);
            String at = feeder.getX() + " " + feeder.getY() + " " + feeder.getZ();
            lines.addAll(List.of("tick 12", "setblock " + at + " extinction_echoes:carnivore_feeder", "hotbar 1", "tick 1", "useon " + at,
                    "useon " + at, "summon extinction_echoes:velociraptor -2 " + ground(game, -2, -2) + " -2",
                    "summon extinction_echoes:velociraptor_egg -19.5 " + ground(game, -20, -20) + " -19.5",
                    "summon chicken 20 " + ground(game, 20, 20) + " 20", "hotbar 0", "tick 100"));
            // The summon output prints the new entity's numeric id, which is the only handle to
            // the chicken.
            Matcher chicken = Pattern.compile("\\[summon\\] #(\\d+) minecraft:chicken").matcher(game.run(lines.toArray(new String[0])));
            assertTrue(chicken.find());
            game.overworld().getEntity(Integer.parseInt(chicken.group(1)))
                    .hurtServer(game.overworld(), game.overworld().damageSources().generic(), 100.0F);

            // The terminal screen is read before the restart, so its rows can be compared with the
            // reopened one.
            String pen = game.run("use", "tick 1", "screen");
            String before = state(game, home);
            // The egg's hatch progress must carry over unchanged, not restart from zero.
            int hatchAge = egg(game).getHatchAge();
            game.run("restart");
            assertEquals(before, state(game, home));
            assertEquals(hatchAge, egg(game).getHatchAge());
            assertEquals(8, ((FeederBlockEntity) game.overworld().getBlockEntity(feeder)).foodLevel());
            String reopened = game.run("use", "tick 1", "screen");
            assertTrue(reopened.contains("\"Enclosure 01\""), reopened);
            assertTrue(game.run("frame").contains("VelociraptorEggRenderer #" + egg(game).getId() + " "), "the client sees the egg");
            for (String label : List.of("Creatures", "Food")) {
                assertEquals(row(pen, label), row(reopened, label), reopened);
            }
            assertTrue(game.run("abyssal_ocean enter", "abyssal_ocean summon_vorathyx", home)
                    .contains("Vorathyx has already been killed."));

            // The box spans x and z from -24 to -15, round the egg at -19.5, and exactly one baby
            // raptor in it means the egg hatched.
            assertTrue(game.tickUntil(600, () -> game.overworld().getEntitiesOfClass(VelociraptorEntity.class,
                    new AABB(-20, 60, -20, -19, 70, -19).inflate(4.0), LivingEntity::isBaby).size() == 1), "the egg hatched");
        }
    }

    private static int ground(Game game, int x, int z) {
        // Loads the chunk first, so the heightmap read below reflects generated terrain.
        game.overworld().getChunk(x >> 4, z >> 4);
        return game.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    private static VelociraptorEggEntity egg(Game game) {
        return game.overworld().getEntitiesOfClass(VelociraptorEggEntity.class, SPAWN).getFirst();
    }

    /** The island, the carcass nearby, and each raptor's pack and hunger, read without a tick passing. */
    private static String state(Game game, String home) {
        String out = game.run("quaranor island", "quaranor ecosystem_debug", "tp 300 68 300", "quaranor raptor_pack_debug", home);
        // Keeps the island and ecosystem output up to the pack command's echo; from the raptor
        // debug only pack and hunger are kept.
        StringBuilder state = new StringBuilder(out.substring(0, out.indexOf("> tp")));
        Matcher raptor = Pattern.compile("pack=(\\S+) .* hunger=(\\S+)").matcher(out);
        while (raptor.find()) {
            state.append(raptor.group(1)).append(' ').append(raptor.group(2)).append('\n');
        }
        return state.toString();
    }

    /** The text drawn after a label on the terminal screen. */
    private static String row(String screen, String label) {
        // Matches the quoted label, its #id, a newline, then a text line, capturing the quoted
        // text.
        Matcher value = Pattern.compile("\"" + label + "\" #\\w+\\n\\s*text \\S+ \"([^\"]*)\"").matcher(screen);
        assertTrue(value.find(), screen);
        return value.group(1);
    }
}
