// Stand-in for Minecraft's long array NBT tag.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Prints plain numbers joined by comma and space, as [L;1, 2], where Minecraft's SNBT
        // writes [L;1L,2L].
        return "[L;" + Arrays.toString(data).replace("[", "").replace("]", "") + "]";
    }
}
