// Stand-in for Minecraft's server player: its connection, dimension changes and the messages it is sent.
package net.minecraft.server.level;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void receiveMessage(String line) {
        super.receiveMessage(line);
        server.print(line);
    }

    /** Moves the player, to another dimension if the level differs, firing the dimension change event. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative, float yaw,
                              float pitch, boolean setCamera) {
        // The relative flags and setCamera are ignored, so the coordinates are always absolute and
        // the call always returns true. The game applies relative flags against the current
        // position.
        ServerLevel from = serverLevel();
        if (level != from) {
            ResourceKey<Level> fromKey = from.dimension();
            from.removePlayerImmediately(this);
            absSnapTo(x, y, z, yaw, pitch);
            level.addPlayer(this);
            setDeltaMovement(0.0, 0.0, 0.0);
            resetFallDistance();
            // The client view is switched by a direct call rather than through packets.
            Minecraft.getInstance().changeLevel(this);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, level.dimension()));
        } else {
            absSnapTo(x, y, z, yaw, pitch);
            setDeltaMovement(0.0, 0.0, 0.0);
            resetFallDistance();
        }
        level.loadChunksAround(this);
        return true;
    }
}
