// Stand-in for Minecraft's command source: who runs a command, where, with which permissions, and where replies go.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    @Nullable
    private final Entity entity;
    private final Permissions permissions;
    private final Consumer<String> output;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, @Nullable Entity entity,
                              int permissionLevel, Consumer<String> output) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissions = new Permissions(permissionLevel);
        this.output = output;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public Permissions permissions() {
        return permissions;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        // broadcastToOps is ignored here, while Minecraft also relays the message to operators
        // when it is true and command feedback is on.
        deliver("[chat] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        deliver("[failure] " + message.getString());
    }

    private void deliver(String line) {
        // Replies go out as prefixed plain text here; Minecraft hands the component itself to the
        // source's output.
        if (entity instanceof ServerPlayer player) {
            player.receiveMessage(line);
        } else {
            output.accept(line);
        }
    }

    public record Permissions(int level) {
    }
}
