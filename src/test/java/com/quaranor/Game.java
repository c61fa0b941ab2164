package com.quaranor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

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

    /** Runs the lines as console input and returns everything they printed. */
    public String run(String... lines) {
        buffer.reset();
        for (String line : lines) {
            console.run(line);
        }
        return buffer.toString(StandardCharsets.UTF_8);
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
