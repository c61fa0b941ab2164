// Stand-in for Minecraft's packet buffer: typed reads and writes over a Netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/**
 * Only wraps the Netty buffer and offers just these calls, whereas the game's FriendlyByteBuf
 * itself extends ByteBuf and delegates every ByteBuf method.
 */
public class FriendlyByteBuf {
    public static final int DEFAULT_MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeChar(int value) {
        source.writeChar(value);
        return this;
    }

    public char readChar() {
        return source.readChar();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, DEFAULT_MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        return readUtf(DEFAULT_MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > source.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + source.readableBytes());
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf(DEFAULT_MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    /** Writes a tag as its type id followed by its payload. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        // This byte layout is the stub's own: lengths and entry counts are VarInts, strings go
        // through writeUtf, lists carry no element type and compounds no end tag, so the bytes
        // differ from the game's NBT encoding. Short tags (type 2) fall to the error branch, and a
        // null tag throws NullPointerException from the switch, where the game writes an end tag.
        switch (tag) {
            case ByteTag t -> writeByte(1).writeByte(t.value());
            case IntTag t -> writeByte(3).writeInt(t.value());
            case LongTag t -> writeByte(4).writeLong(t.value());
            case FloatTag t -> writeByte(5).writeFloat(t.value());
            case DoubleTag t -> writeByte(6).writeDouble(t.value());
            case ByteArrayTag t -> {
                writeByte(7).writeVarInt(t.getAsByteArray().length);
                source.writeBytes(t.getAsByteArray());
            }
            case StringTag t -> writeByte(8).writeUtf(t.value());
            case ListTag t -> {
                writeByte(9).writeVarInt(t.size());
                for (Tag element : t) writeNbt(element);
            }
            case CompoundTag t -> {
                writeByte(10).writeVarInt(t.size());
                for (String key : t.keySet()) writeUtf(key).writeNbt(t.get(key));
            }
            case IntArrayTag t -> {
                writeByte(11).writeVarInt(t.getAsIntArray().length);
                for (int v : t.getAsIntArray()) writeInt(v);
            }
            case LongArrayTag t -> {
                writeByte(12).writeVarInt(t.getAsLongArray().length);
                for (long v : t.getAsLongArray()) writeLong(v);
            }
            default -> throw new IllegalArgumentException("Unknown tag " + tag);
        }
        return this;
    }

    public Tag readNbt() {
        // Reads only the stub's layout and applies no size quota, unlike the game's limited read;
        // an end tag (type 0) throws here, where the game gives null.
        byte type = readByte();
        switch (type) {
            case 1: return ByteTag.valueOf(readByte());
            case 3: return IntTag.valueOf(readInt());
            case 4: return LongTag.valueOf(readLong());
            case 5: return FloatTag.valueOf(readFloat());
            case 6: return DoubleTag.valueOf(readDouble());
            case 7: {
                byte[] a = new byte[readVarInt()];
                source.readBytes(a);
                return new ByteArrayTag(a);
            }
            case 8: return StringTag.valueOf(readUtf());
            case 9: {
                ListTag list = new ListTag();
                for (int n = readVarInt(); n > 0; n--) list.add(readNbt());
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (int n = readVarInt(); n > 0; n--) {
                    String key = readUtf();
                    compound.put(key, readNbt());
                }
                return compound;
            }
            case 11: {
                int[] a = new int[readVarInt()];
                for (int i = 0; i < a.length; i++) a[i] = readInt();
                return new IntArrayTag(a);
            }
            case 12: {
                long[] a = new long[readVarInt()];
                for (int i = 0; i < a.length; i++) a[i] = readLong();
                return new LongArrayTag(a);
            }
            default: throw new IllegalStateException("Unknown tag type " + type);
        }
    }
}
