/*
 * Checks what the client draws for dinosaurs and their eggs by reading the console's "frame"
 * output through FrameText. One game is started in creative mode for all tests; each test
 * teleports to its own area, spawns its scene with commands, prints a frame and then finds each
 * entity's line by id to match model, texture, animation, shadow or scale. The near helper looks
 * up the live entities around a point, so the expected text can be built from their state, such as
 * whether they are babies or how far an egg has incubated.
 */
package com.quaranor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaranor.Game;
import com.quaranor.entity.BrachiosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.entity.VorathyxJuvenileEntity;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

class DinosaurRenderTest {
    /**
     * Shared by all tests and closed once after them.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        game.run("gamemode creative");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static <T extends Entity> List<T> near(Class<T> type, double x, double z) {
        // Spans 60 blocks each way in x and z and the full height from -64 to 320, so entities are
        // found whatever height they spawned at.
        return game.overworld().getEntitiesOfClass(type, new AABB(x - 60, -64, z - 60, x + 60, 320, z + 60));
    }

    @Test
    void adultsInfantsAndEggsDrawTheModelTextureAndClipOfTheirState() {
        // The scenarios spawn beside the player; the camera then looks down on them from the south.
        game.run("tp 200 80 200", "tick 1", "quaranor spawn_test_tyrannosaurus_family",
                "quaranor spawn_test_tyrannosaurus_egg_hatch", "summon extinction_echoes:brachiosaurus_egg 206 67 190",
                "tp 200 100 170 0 40");
        FrameText frame = new FrameText(game.run("tick 2", "frame"));
        List<TyrannosaurusEntity> rexes = near(TyrannosaurusEntity.class, 200, 200);
        // Both ages must be present, or the loop below would check only one of the two model sets.
        assertTrue(rexes.stream().anyMatch(TyrannosaurusEntity::isBaby) && rexes.stream().anyMatch(rex -> !rex.isBaby()));
        for (TyrannosaurusEntity rex : rexes) {
            // The age word names model, texture and animations alike, e.g. a baby expects
            // tyrannosaurus_infant and textures/entity/tyrannosaurus_infant.png.
            String age = rex.isBaby() ? "infant" : "adult";
            String line = frame.entity(rex.getId());
            assertTrue(line.contains("model=extinction_echoes:tyrannosaurus_" + age
                    + " texture=extinction_echoes:textures/entity/tyrannosaurus_" + age + ".png"), line);
            assertTrue(line.contains("animations=extinction_echoes:tyrannosaurus_" + age), line);
        }
        List<TyrannosaurusEggEntity> eggs = near(TyrannosaurusEggEntity.class, 200, 200);
        // Exactly two tyrannosaurus eggs are expected within the search box.
        assertEquals(2, eggs.size());
        for (TyrannosaurusEggEntity egg : eggs) {
            // The clip follows incubation: at or above WIGGLE_START the egg loops egg_wiggle,
            // below it egg_idle.
            String clip = egg.getIncubation() >= TyrannosaurusEggEntity.WIGGLE_START ? "egg_wiggle" : "egg_idle";
            String line = frame.entity(egg.getId());
            assertTrue(line.contains("texture=extinction_echoes:textures/entity/tyrannosaurus_egg.png"), line);
            assertTrue(line.contains("egg=animation.tyrannosaurus." + clip + "(loop)"), line);
        }
        // The brachiosaurus egg summoned at 206, 67, 190 lies in the same search box; its line is
        // checked for model, texture, idle clip and a 0.45 shadow.
        String brachiosaurusEgg = frame.entity(near(BrachiosaurusEggEntity.class, 200, 200).getFirst().getId());
        assertTrue(brachiosaurusEgg.contains(
                "model=extinction_echoes:brachiosaurus_egg texture=extinction_echoes:textures/entity/brachiosaurus_egg.png"), brachiosaurusEgg);
        assertTrue(brachiosaurusEgg.contains("animation.brachiosaurus_egg.idle") && brachiosaurusEgg.contains("shadow=0.45"), brachiosaurusEgg);
    }

    @Test
    void aRaptorKeepsItsColourAsItGrowsAndPlaysTheClipOfWhatHappensToIt() {
        game.run("tp 300 100 270 0 40", "tick 1", "quaranor spawn_test_juvenile_school");
        FrameText frame = new FrameText(game.run("tick 2", "frame"));
        VelociraptorEntity baby = near(VelociraptorEntity.class, 300, 270).stream()
                .filter(raptor -> raptor.isBaby() && !frame.entity(raptor.getId()).isEmpty()).findFirst().orElseThrow();
        String line = frame.entity(baby.getId());
        assertTrue(line.contains("model=extinction_echoes:velociraptor_infant"), line);
        // Captures the colour suffix, "" for the plain texture or _dark or _amber; when the
        // pattern does not match, replaceAll leaves the whole line, which the next check rejects.
        String variant = line.replaceAll(".*texture=extinction_echoes:textures/entity/velociraptor_infant(_dark|_amber)?\\.png.*", "$1");
        assertTrue(List.of("", "_dark", "_amber").contains(variant), line);
        assertTrue(line.contains("raptor_behavior=animation.infant."), line);

        // One tick after the attack the infant is expected to play the hurt clip once.
        game.run("attack " + baby.getId());
        String hurt = new FrameText(game.run("tick 1", "frame")).entity(baby.getId());
        assertTrue(hurt.contains("raptor_behavior=animation.infant.hurt(play_once)"), hurt);

        // Age 0 is grown-up age for Minecraft's ageable mobs, so one tick later the same raptor
        // must draw the adult model with the colour suffix captured above.
        baby.setAge(0);
        String grown = new FrameText(game.run("tick 1", "frame")).entity(baby.getId());
        assertTrue(grown.contains("model=extinction_echoes:velociraptor_adult texture=extinction_echoes:textures/entity/velociraptor_adult"
                + variant + ".png"), grown);
        assertTrue(grown.contains("animations=extinction_echoes:velociraptor_adult") && grown.contains("animation.creature."), grown);
    }

    @Test
    void eachJuvenileVorathyxIsDrawnAtTheScaleOfItsOwnGrowth() {
        // One cod is given, so only one of the two juveniles, four blocks apart, can be fed.
        game.run("tp 400 100 370 0 40", "tick 1", "give cod", "summon extinction_echoes:vorathyx_juvenile 398 70 392",
                "summon extinction_echoes:vorathyx_juvenile 402 70 392", "tick 1");
        List<VorathyxJuvenileEntity> juveniles = near(VorathyxJuvenileEntity.class, 400, 392);
        // Relies on the order getEntitiesOfClass returns them in: the first is fed, the second
        // left unfed.
        VorathyxJuvenileEntity fed = juveniles.get(0);
        VorathyxJuvenileEntity unfed = juveniles.get(1);
        // "success" from interact means the juvenile ate the cod.
        assertTrue(game.run("interact " + fed.getId()).contains("success"));
        // A fed juvenile is no longer hungry and takes no second meal.
        assertTrue(game.run("interact " + fed.getId()).contains("[server] consume"));
        FrameText frame = new FrameText(game.run("tick 1", "frame"));
        assertEquals(0.05F, fed.getGrowth(), 1.0E-6F);
        // The fed juvenile, at growth 0.05, is expected at scale 0.1205 and the unfed one at
        // 0.0709, so each is drawn at its own size rather than one shared scale.
        assertTrue(frame.entity(fed.getId()).contains("scale=0.1205"), frame.entity(fed.getId()));
        assertTrue(frame.entity(unfed.getId()).contains("scale=0.0709"), frame.entity(unfed.getId()));
        assertTrue(frame.entity(unfed.getId()).contains("model=extinction_echoes:vorathyx texture=extinction_echoes:textures/entity/vorathyx_head_v35.png"));
    }
}
