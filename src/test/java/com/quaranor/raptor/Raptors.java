package com.quaranor.raptor;

import java.util.List;

import com.quaranor.Game;
import com.quaranor.entity.VelociraptorEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;

/** What the raptor tests share: fresh ground, summoning on it, and looking up what is near. */
final class Raptors {
    private Raptors() {
    }


    /** Removes every entity but the player and puts the player, in creative, on the ground at (x, z). */
    static void freshGround(Game game, int x, int z) {
        for (Entity entity : game.overworld().getAllEntities()) {
            if (entity != game.player()) {
                entity.discard();
            }
        }
        game.run("gamemode creative");
        stand(game, x, z);
        game.player().setHealth(game.player().getMaxHealth());
    }

    /** Moves the player onto the ground at (x, z). */
    static void stand(Game game, double x, double z) {
        BlockPos column = BlockPos.containing(x, 64, z);
        game.overworld().getBlockState(column);
        int y = game.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
        game.run("tp " + x + " " + y + " " + z, "tick 2");
    }

    /** Summons a raptor from the console on the ground dx, dz from the player and returns it. */
    static VelociraptorEntity summon(Game game, int dx, int dz) {
        return (VelociraptorEntity) summon(game, "velociraptor", dx, dz);
    }

    /** Summons a mod entity from the console on the ground dx, dz from the player and returns it. */
    static Entity summon(Game game, String type, int dx, int dz) {
        int x = game.player().getBlockX() + dx;
        int z = game.player().getBlockZ() + dz;
        game.overworld().getBlockState(new BlockPos(x, 64, z));
        int y = game.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        String out = game.run("summon extinction_echoes:" + type + " " + (x + 0.5) + " " + y + " " + (z + 0.5));
        int id = Integer.parseInt(out.substring(out.indexOf("[summon] #") + 10).split(" ")[0]);
        return game.overworld().getEntity(id);
    }

    /** A survival player that outlasts many bites, so a hunt on it can be watched to the end. */
    static void toughSurvivalPlayer(Game game) {
        game.run("gamemode survival");
        tough(game.player());
    }

    /** Gives the creature 400 health, so that it outlasts many bites. */
    static void tough(LivingEntity creature) {
        creature.getAttribute(Attributes.MAX_HEALTH).setBaseValue(400.0);
        creature.setHealth(400.0F);
    }


    static List<VelociraptorEntity> near(Game game, double radius) {
        return game.overworld().getEntitiesOfClass(VelociraptorEntity.class,
                game.player().getBoundingBox().inflate(radius), Entity::isAlive);
    }

    static <T extends LivingEntity> T only(Game game, Class<T> type, double radius) {
        List<T> found = game.overworld().getEntitiesOfClass(type, game.player().getBoundingBox().inflate(radius),
                Entity::isAlive);
        if (found.size() != 1) {
            throw new AssertionError("expected one " + type.getSimpleName() + ", found " + found.size());
        }
        return found.getFirst();
    }

}
