// Stand-in for Minecraft's UUID helpers: the codec stores a UUID as four ints.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.viaTag(uuid -> new IntArrayTag(uuidToIntArray(uuid)), UUIDUtil::fromTag);

    private UUIDUtil() {
    }

    public static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    /**
     * Bad input throws IllegalArgumentException here, whereas Minecraft's UUID codec reports it as
     * an error DataResult.
     */
    private static UUID fromTag(Tag tag) {
        int[] ints;
        if (tag instanceof IntArrayTag array) {
            ints = array.getAsIntArray();
        } else if (tag instanceof ListTag list) {
            ints = new int[list.size()];
            for (int i = 0; i < ints.length; i++) {
                if (!(list.get(i) instanceof NumericTag n)) throw new IllegalArgumentException("Not a UUID: " + tag);
                ints[i] = n.getAsInt();
            }
        } else {
            throw new IllegalArgumentException("Not a UUID: " + tag);
        }
        if (ints.length != 4) throw new IllegalArgumentException("Input is not a list of 4 ints: " + tag);
        return uuidFromIntArray(ints);
    }
}
