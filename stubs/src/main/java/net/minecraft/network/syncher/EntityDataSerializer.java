// Stand-in for Minecraft's type of a synched entity value.
package net.minecraft.network.syncher;

public record EntityDataSerializer<T>(String name) {
}
