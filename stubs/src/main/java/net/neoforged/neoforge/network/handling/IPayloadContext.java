// Stand-in for NeoForge's context handed to a payload handler.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The receiving side's player: the local player on the client, the sender on the server. */
    Player player();

    /** Runs the task on the receiving side's main thread, once the current payload has been handled. */
    void enqueueWork(Runnable task);
}
