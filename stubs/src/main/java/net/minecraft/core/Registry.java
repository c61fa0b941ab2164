// Stand-in for Minecraft's registry: a working two-way map between ids and values.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A concrete class here, not an interface as in Minecraft, and never frozen, so add takes entries
 * at any time, unlike the game's registries, which reject registration once frozen.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        registry.add(id, value);
        return value;
    }

    /** Stand-in entry point: adds one entry (re-adding the same value under the same id is allowed). */
    public synchronized void add(Identifier id, T value) {
        T old = byId.get(id);
        if (old != null && old != value) throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        Identifier oldId = byValue.get(value);
        if (oldId != null && !oldId.equals(id)) throw new IllegalStateException("Value already registered as " + oldId + ", not " + id);
        byId.put(id, value);
        byValue.put(value, id);
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    public T getValue(Identifier id) {
        // Bootstraps lazily on lookup, whereas the game expects its bootstrap to have run before
        // registries are read.
        BuiltInRegistries.bootstrap();
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public Optional<T> getOptional(Identifier id) {
        BuiltInRegistries.bootstrap();
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    public boolean containsKey(Identifier id) {
        BuiltInRegistries.bootstrap();
        return byId.containsKey(id);
    }

    public Stream<T> stream() {
        BuiltInRegistries.bootstrap();
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        BuiltInRegistries.bootstrap();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }

    public int size() {
        return byId.size();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
