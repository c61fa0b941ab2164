// Stand-in for Minecraft's growable vertex byte buffer (vertices are counted by the buffer source, not stored).
package com.mojang.blaze3d.vertex;

public final class ByteBufferBuilder {
    public ByteBufferBuilder(int initialCapacity) {
    }
}
