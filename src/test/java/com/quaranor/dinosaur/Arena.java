package com.quaranor.dinosaur;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.quaranor.Game;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/** What the dinosaur tests share: fresh ground, ticking until something happens, commands run without a player. */
final class Arena {
    private Arena() {
    }

    /** Starts the game with the player in creative (predators leave it alone) and no natural spawns. */
    static Game start() {
        Game game = Game.start();
        game.server().getGameRules().set(GameRules.SPAWN_MOBS, false);
        game.run("gamemode creative");
        return game;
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

    /** Ticks until the condition holds, at most max ticks; the AI's dice decide how soon. */
    static boolean tickUntil(Game game, int max, BooleanSupplier condition) {
        for (int tick = 0; tick < max && !condition.getAsBoolean(); tick++) {
            game.server().tick();
        }
        return condition.getAsBoolean();
    }

    static <T extends Entity> List<T> near(Game game, Class<T> type, double radius) {
        return game.overworld().getEntitiesOfClass(type, game.player().getBoundingBox().inflate(radius), Entity::isAlive);
    }

    /** Runs a command from the server console, which is not a player, and returns what it printed. */
    static String withoutPlayer(Game game, String command) {
        StringBuilder printed = new StringBuilder();
        CommandSourceStack console = new CommandSourceStack(game.server(), game.overworld(), Vec3.ZERO, null, 4,
                line -> printed.append(line).append('\n'));
        try {
            game.server().getCommands().getDispatcher().execute(command, console);
        } catch (CommandSyntaxException exception) {
            printed.append("[error] ").append(exception.getMessage());
        }
        return printed.toString();
    }

    static int particles(Game game, String type) {
        return game.overworld().getParticleCounts().getOrDefault(type, 0);
    }
}
