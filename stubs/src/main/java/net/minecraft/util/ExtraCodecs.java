// Stand-in for Minecraft's extra codecs (only JSON: passes JsonElements through, converting for other formats).
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

public final class ExtraCodecs {
    public static final Codec<JsonElement> JSON = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, JsonElement input) {
            return DataResult.success(ops == JsonOps.INSTANCE ? (T) input : ops.fromTag(JsonOps.INSTANCE.toTag(input)));
        }

        @Override
        public <T> DataResult<JsonElement> parse(DynamicOps<T> ops, T input) {
            return DataResult.success(ops == JsonOps.INSTANCE ? (JsonElement) input : JsonOps.INSTANCE.fromTag(ops.toTag(input)));
        }
    };

    private ExtraCodecs() {
    }
}
