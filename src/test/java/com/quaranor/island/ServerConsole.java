package com.quaranor.island;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.quaranor.Game;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

/** Runs a command as the server itself, a source without a player, and returns what it printed and its result. */
final class ServerConsole {
    private ServerConsole() {
    }

    static String run(Game game, String command) {
        MinecraftServer server = game.server();
        List<String> lines = new ArrayList<>();
        CommandSourceStack source = new CommandSourceStack(server, server.overworld(), Vec3.ZERO, null, 4, lines::add);
        try {
            lines.add("[result] " + server.getCommands().getDispatcher().execute(command, source));
        } catch (CommandSyntaxException e) {
            lines.add("[error] " + e.getMessage());
        }
        return String.join("\n", lines);
    }
}
