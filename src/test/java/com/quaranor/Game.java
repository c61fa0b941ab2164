package com.quaranor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;

/**
 * Starts the stand-in game with the mod loaded, as the console does, and runs console lines against it, returning
 * what they printed.
 */
public final class Game implements AutoCloseable {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(buffer, true, StandardCharsets.UTF_8);
    private final MinecraftServer server;
    private final Main console;

    private Game() {
        server = MinecraftServer.start(out, 20_261_217L);
        console = new Main(server, out);
        buffer.reset();
    }

    public static Game start() {
        return new Game();
    }

    /** Starts the game with no natural spawns and the player in creative, which predators leave alone. */
    public static Game startQuiet() {
        Game game = new Game();
        game.server.getGameRules().set(GameRules.SPAWN_MOBS, false);
        game.run("gamemode creative");
        return game;
    }

    /** Runs the lines as console input and returns everything they printed. */
    public String run(String... lines) {
        buffer.reset();
        for (String line : lines) {
            console.run(line);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Runs a command as the server itself, a source without a player, and returns what it printed and its result. */
    public String runWithoutPlayer(String command) {
        List<String> lines = new ArrayList<>();
        CommandSourceStack source = new CommandSourceStack(server, server.overworld(), Vec3.ZERO, null, 4, lines::add);
        try {
            lines.add("[result] " + server.getCommands().getDispatcher().execute(command, source));
        } catch (CommandSyntaxException e) {
            lines.add("[error] " + e.getMessage());
        }
        return String.join("\n", lines);
    }

    /** Ticks until the condition holds, at most max ticks, asking it once between ticks; the AI's dice decide how soon. */
    public boolean tickUntil(int max, BooleanSupplier condition) {
        for (int tick = 0; tick < max; tick++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            server.tick();
        }
        return condition.getAsBoolean();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return server.getPlayer();
    }

    public ServerLevel overworld() {
        return server.overworld();
    }

    @Override
    public void close() {
        server.stop();
    }
}
