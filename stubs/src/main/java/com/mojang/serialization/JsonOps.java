// Stand-in for DataFixerUpper's JSON format adapter (JSON <-> NBT tag conversion).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Map;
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
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public Tag toTag(JsonElement json) {
        if (json == null || json.isJsonNull()) return new CompoundTag();
        if (json.isJsonObject()) {
            CompoundTag tag = new CompoundTag();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) tag.put(e.getKey(), toTag(e.getValue()));
            return tag;
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            for (JsonElement e : json.getAsJsonArray()) list.add(toTag(e));
            return list;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return ByteTag.valueOf(p.getAsBoolean());
        if (p.isString()) return StringTag.valueOf(p.getAsString());
        double d = p.getAsDouble();
        if (d == Math.rint(d) && !p.getAsString().contains(".")) {
            long l = p.getAsLong();
            return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
        }
        return DoubleTag.valueOf(d);
    }

    @Override
    public JsonElement fromTag(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            JsonObject obj = new JsonObject();
            for (String key : compound.keySet()) obj.add(key, fromTag(compound.get(key)));
            return obj;
        }
        if (tag instanceof ListTag list) {
            JsonArray arr = new JsonArray();
            for (int i = 0; i < list.size(); i++) arr.add(fromTag(list.get(i)));
            return arr;
        }
        if (tag instanceof StringTag s) return new JsonPrimitive(s.value());
        // A JSON boolean that went through toTag comes back here as a number. DataFixerUpper's
        // JsonOps keeps JSON values as they are, with no tag step between.
        if (tag instanceof ByteTag b) return new JsonPrimitive(b.getAsByte());
        if (tag instanceof IntTag || tag instanceof LongTag) return new JsonPrimitive(((NumericTag) tag).getAsLong());
        if (tag instanceof FloatTag f) return new JsonPrimitive(f.getAsFloat());
        if (tag instanceof DoubleTag d) return new JsonPrimitive(d.getAsDouble());
        JsonArray arr = new JsonArray();
        if (tag instanceof IntArrayTag a) for (int v : a.getAsIntArray()) arr.add(v);
        else if (tag instanceof LongArrayTag a) for (long v : a.getAsLongArray()) arr.add(v);
        else if (tag instanceof ByteArrayTag a) for (byte v : a.getAsByteArray()) arr.add(v);
        else return JsonNull.INSTANCE;
        return arr;
    }
}
