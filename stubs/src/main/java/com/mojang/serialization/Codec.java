// Stand-in for DataFixerUpper's codec: encodes a value to and parses it from a format, through NBT tags.
package com.mojang.serialization;

import java.util.function.Function;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Codec<Float> FLOAT = viaTag(FloatTag::valueOf, tag -> numeric(tag).getAsFloat());
    Codec<Double> DOUBLE = viaTag(DoubleTag::valueOf, tag -> numeric(tag).getAsDouble());

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, B input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<B> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).map(to);
            }
        };
    }

    /** Stand-in factory: a codec from a tag encoder and a tag decoder (which throws on bad input). */
    static <A> Codec<A> viaTag(Function<? super A, ? extends Tag> encoder, Function<Tag, ? extends A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                try {
                    return DataResult.success(ops.fromTag(encoder.apply(input)));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Cannot encode " + input + ": " + e.getMessage());
                }
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                try {
                    A value = decoder.apply(ops.toTag(input));
                    return value == null ? DataResult.error(() -> "Cannot decode " + input) : DataResult.success(value);
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Cannot decode " + input + ": " + e.getMessage());
                }
            }
        };
    }

    private static NumericTag numeric(Tag tag) {
        if (tag instanceof NumericTag numeric) return numeric;
        throw new IllegalArgumentException("Not a number: " + tag);
    }
}
