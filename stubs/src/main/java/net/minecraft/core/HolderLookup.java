// Stand-in for Minecraft's registry lookup; only the Provider type is used.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
