// Stand-in for NeoForge's client tick events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** Fired on the game bus at the end of every client tick. */
    public static class Post extends ClientTickEvent {
    }
}
