package com.quaranor.enclosure.util;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.storage.ValueInput;

/**
 * Presence checks on a save reader. The {@code get...Or} readers cannot tell a missing key from
 * a stored zero, so callers check here first and apply their own default when the key is absent.
 */
public final class ValueIn {

    private ValueIn() {}

    /** True when {@code key} holds a number that reads as an int. */
    public static boolean hasInt(ValueInput input, String key) {
        return input.getInt(key).isPresent();
    }

    /** True when {@code key} holds a number that reads as a float. */
    public static boolean hasFloat(ValueInput input, String key) {
        return input.read(key, Codec.FLOAT).isPresent();
    }

    /** True when {@code key} holds a number that reads as a double. */
    public static boolean hasDouble(ValueInput input, String key) {
        return input.read(key, Codec.DOUBLE).isPresent();
    }

    /** True when {@code key} holds a compound tag. */
    public static boolean hasCompound(ValueInput input, String key) {
        return input.child(key).isPresent();
    }
}
