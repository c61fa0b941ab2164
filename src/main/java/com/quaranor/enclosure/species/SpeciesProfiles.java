/*
 * Loads species profiles from datapack JSON files in the enclosure_species directory on each
 * server reload, and exposes them through static lookups keyed by entity type id. Each reload
 * builds a fresh map in apply, skipping entries that are not JSON objects or that fail to parse.
 * It then replaces the shared volatile field with an immutable copy, so readers see either the old
 * map or the new one whole. The lookups by entity, type or id all read that one map, and the
 * nested Hooks class adds a new instance to the server reload pipeline.
 */
package com.quaranor.enclosure.species;

import com.quaranor.enclosure.Enclosures;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

/** Server-side species registry, populated from datapack JSON. */
public final class SpeciesProfiles extends SimpleJsonResourceReloadListener<JsonElement> {
    private static final Gson GSON = new GsonBuilder().setLenient().create();
    private static final String DIRECTORY = "enclosure_species";
    /**
     * Replaced as a whole on each reload and never changed in place; it starts empty, so lookups
     * before the first reload return null.
     */
    private static volatile Map<Identifier, SpeciesProfile> profiles = Collections.emptyMap();

    public SpeciesProfiles() {
        super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> objects, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        Map<Identifier, SpeciesProfile> loaded = new HashMap<>();
        for (Map.Entry<Identifier, JsonElement> entry : objects.entrySet()) {
            Identifier fileId = entry.getKey();
            try {
                // Arrays and primitives are skipped without a log line, unlike entries that fail
                // to parse.
                if (!entry.getValue().isJsonObject()) continue;
                SpeciesProfile profile = SpeciesProfile.fromJson(fileId, entry.getValue().getAsJsonObject());
                // Keyed by the entity id the profile names, not by the file id, so when two files
                // name the same entity, the one iterated later replaces the earlier one.
                loaded.put(profile.entityId(), profile);
            } catch (Exception e) {
                // One bad file is logged and skipped so the rest of the reload still loads.
                Enclosures.LOGGER.error("Skipping malformed enclosure species profile {}: {}", fileId, e.toString());
            }
        }
        // Map.copyOf makes the result immutable, and a single volatile write publishes it to other
        // threads.
        profiles = Map.copyOf(loaded);
        Enclosures.LOGGER.info("Loaded {} enclosure species profile(s)", profiles.size());
    }

    @Nullable
    public static SpeciesProfile get(EntityType<?> type) {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        // Guards against a null registry key before using it for the map lookup.
        return id == null ? null : profiles.get(id);
    }

    @Nullable
    public static SpeciesProfile get(Entity entity) {
        return get(entity.getType());
    }

    @Nullable
    public static SpeciesProfile get(Identifier entityId) {
        return profiles.get(entityId);
    }

    public static SpeciesProfile getOrFallback(Entity entity) {
        SpeciesProfile profile = get(entity.getType());
        // Never returns null, so callers get fallback rules for entity types that have no profile.
        return profile != null ? profile : SpeciesProfile.FALLBACK;
    }

    public static boolean isContainable(Entity entity) {
        // An entity counts as containable exactly when its type has a loaded profile.
        return get(entity.getType()) != null;
    }

    public static Map<Identifier, SpeciesProfile> all() {
        // Both values this field can hold are immutable maps, so callers cannot change the
        // registry through this view.
        return profiles;
    }

    /** Drops all loaded profiles. */
    public static void clear() {
        profiles = Collections.emptyMap();
    }

    /** NeoForge bus hooks — registers this listener with the server's reload pipeline. */
    @EventBusSubscriber(modid = "extinction_echoes")
    public static final class Hooks {
        private Hooks() {}

        @SubscribeEvent
        public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
            // Each reload-listener event registers a fresh instance under the
            // extinction_echoes:species_profiles id.
            event.addListener(Identifier.fromNamespaceAndPath("extinction_echoes", "species_profiles"),
                new SpeciesProfiles());
        }
    }
}
