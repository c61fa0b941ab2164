// Stand-in for Minecraft's holder of a (registered) value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    default boolean is(net.minecraft.tags.TagKey<T> tag) {
        return false;
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
    }
}
