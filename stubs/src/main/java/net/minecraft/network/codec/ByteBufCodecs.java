// Stand-in for Minecraft's common stream codecs (those the mod uses).
package net.minecraft.network.codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    /**
     * No size quota here, unlike the game's COMPOUND_TAG.
     */
    public static final StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, buffer -> {
        Tag tag = buffer.readNbt();
        if (tag instanceof CompoundTag compound) return compound;
        throw new IllegalStateException("Not a compound tag: " + tag);
    });

    private ByteBufCodecs() {
    }
}
