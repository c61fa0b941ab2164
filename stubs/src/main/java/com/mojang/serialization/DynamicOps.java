// Stand-in for DataFixerUpper's data format adapter; here every format converts to and from NBT tags.
package com.mojang.serialization;

import net.minecraft.nbt.Tag;

public interface DynamicOps<T> {
    Tag toTag(T value);

    T fromTag(Tag tag);
}
