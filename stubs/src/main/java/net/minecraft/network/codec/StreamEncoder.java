// Stand-in for Minecraft's stream encoder (writes a value into a buffer).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
