/*
 * Defines the enclosure's custom item data components and records each one in an insertion-ordered
 * map under its path, which all() exposes read-only.
 */
package com.quaranor.enclosure.registry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;

/** Custom data components for the enclosure's items. */
public final class EnclosureComponents {

    /**
     * Declared above DATA so that it exists when register runs; static fields initialise in text
     * order.
     */
    private static final Map<String, DataComponentType<?>> REGISTRY = new LinkedHashMap<>();

    /** Generic NBT payload, persisted and synced to clients. */
    public static final DataComponentType<CompoundTag> DATA = register("data",
            DataComponentType.<CompoundTag>builder()
                    .persistent(CompoundTag.CODEC)
                    .networkSynchronized(ByteBufCodecs.COMPOUND_TAG)
                    .build());

    private EnclosureComponents() {}

    /**
     * Returns the type it stores, so a constant can be built and registered in one expression.
     */
    private static <T extends DataComponentType<?>> T register(String path, T type) {
        REGISTRY.put(path, type);
        return type;
    }

    public static Map<String, DataComponentType<?>> all() {
        return Collections.unmodifiableMap(REGISTRY);
    }
}
