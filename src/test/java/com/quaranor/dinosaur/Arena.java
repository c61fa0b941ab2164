package com.quaranor.dinosaur;

import java.util.List;

import com.quaranor.Game;

import net.minecraft.world.entity.Entity;

/** What the dinosaur tests share: fresh ground and looking up what is near. */
final class Arena {
    private Arena() {
    }


    /** Removes every entity but the player and moves the player to (x, z), so one test cannot disturb the next. */
    static void freshGround(Game game, int x, int z) {
        for (Entity entity : game.overworld().getAllEntities()) {
            if (entity != game.player()) {
                entity.discard();
            }
        }
        game.run("tp " + x + " 80 " + z, "tick 2");
    }


    static <T extends Entity> List<T> near(Game game, Class<T> type, double radius) {
        return game.overworld().getEntitiesOfClass(type, game.player().getBoundingBox().inflate(radius), Entity::isAlive);
    }


    static int particles(Game game, String type) {
        return game.overworld().getParticleCounts().getOrDefault(type, 0);
    }
}
