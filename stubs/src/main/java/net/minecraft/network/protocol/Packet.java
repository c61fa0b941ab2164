// Stand-in for Minecraft's network packet, addressed to a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
