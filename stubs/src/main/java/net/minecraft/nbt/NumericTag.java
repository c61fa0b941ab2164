// Stand-in for Minecraft's numeric NBT tag.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number box();

    default byte getAsByte() {
        return box().byteValue();
    }

    /**
     * Truncates toward zero; Minecraft floors double and float tags.
     */
    default int getAsInt() {
        return box().intValue();
    }

    default long getAsLong() {
        return box().longValue();
    }

    default float getAsFloat() {
        return box().floatValue();
    }

    default double getAsDouble() {
        return box().doubleValue();
    }
}
