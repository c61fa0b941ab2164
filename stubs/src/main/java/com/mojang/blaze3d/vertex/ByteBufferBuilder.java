// Stand-in for Minecraft's growable vertex byte buffer (vertices are counted, not stored).
package com.mojang.blaze3d.vertex;

public final class ByteBufferBuilder {
    private final int initialCapacity;

    public ByteBufferBuilder(int initialCapacity) {
        this.initialCapacity = initialCapacity;
    }

    public int initialCapacity() {
        return initialCapacity;
    }
}
