// Stand-in for Minecraft's client-side listener of game packets (used only as a packet address type).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
