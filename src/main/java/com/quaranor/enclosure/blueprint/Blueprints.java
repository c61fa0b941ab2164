/*
 * Loads blueprint JSON files during the server resource reload and publishes them as an immutable
 * map, while a second map holds the copy a client received by sync. Lookup, sorted listing and
 * cycling work over either map, selected by a side flag. Hooks registers the loader and pushes
 * blueprints to players on datapack sync, and acceptSync installs the received set on the client.
 * Both maps are replaced whole and never mutated, so a reader sees either the old set or the new
 * one.
 */
package com.quaranor.enclosure.blueprint;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.net.EnclosureNetwork;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

/**
 * Data-driven store for enclosure blueprints. Datapacks add files under
 * data/<namespace>/enclosure_blueprints/; this listener loads them on the
 * server, skipping malformed ones. Clients receive the server's set on
 * datapack sync and never read the directory themselves.
 */
public final class Blueprints extends SimpleJsonResourceReloadListener<JsonElement> {

    private static final Gson GSON = new GsonBuilder().setLenient().create();
    private static final String DIRECTORY = "enclosure_blueprints";

    /**
     * volatile plus whole-map replacement lets other threads read a complete, unmodifiable map
     * without locking.
     */
    private static volatile Map<Identifier, Blueprint> serverSide = Collections.emptyMap();
    private static volatile Map<Identifier, Blueprint> clientSide = Collections.emptyMap();

    public Blueprints() {
        super(ExtraCodecs.JSON, FileToIdConverter.json(DIRECTORY));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> elements, ResourceManager manager, ProfilerFiller profiler) {
        // Sorting ids by their string form before filling a LinkedHashMap makes load order, and so
        // logs and iteration, independent of the incoming map's order.
        Map<Identifier, Blueprint> loaded = new LinkedHashMap<>();
        List<Identifier> ids = new ArrayList<>(elements.keySet());
        Collections.sort(ids, Comparator.comparing(Identifier::toString));
        for (Identifier id : ids) {
            try {
                JsonElement element = elements.get(id);
                // Non-object entries are dropped silently; any exception from parsing is logged
                // and that file alone is skipped.
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                loaded.put(id, Blueprint.fromJson(id, element.getAsJsonObject()));
            } catch (Exception exception) {
                Enclosures.LOGGER.error("Skipping malformed blueprint {}: {}", id, exception.toString());
            }
        }
        // Published once after the loop, so readers never see a partly loaded set.
        serverSide = Collections.unmodifiableMap(loaded);
        Enclosures.LOGGER.info("Loaded {} enclosure blueprint(s)", serverSide.size());
    }

    public static Map<Identifier, Blueprint> server() {
        return serverSide;
    }

    public static Map<Identifier, Blueprint> client() {
        return clientSide;
    }

    public static Map<Identifier, Blueprint> forSide(boolean clientSide) {
        return clientSide ? client() : server();
    }

    @Nullable
    public static Blueprint get(boolean clientSide, @Nullable Identifier id) {
        // A null id and an unknown id both yield null.
        return id == null ? null : forSide(clientSide).get(id);
    }

    /** Category-then-tier-then-path ordered listing for the selector. */
    public static List<Blueprint> sorted(boolean clientSide) {
        List<Blueprint> list = new ArrayList<>(forSide(clientSide).values());
        list.sort(Comparator.comparingInt((Blueprint b) -> b.category().ordinal())
                .thenComparingInt(b -> b.tier().level())
                .thenComparing(b -> b.id().getPath()));
        return list;
    }

    /** Cycles the selection; an unknown or null current id counts as the first entry. */
    @Nullable
    public static Blueprint cycle(boolean clientSide, @Nullable Identifier current, int delta) {
        // With 3 entries and current at index 0, delta -1 gives floorMod(-1, 3) = 2, the last
        // entry. An unknown current starts from index 0, so delta 1 selects the second entry.
        List<Blueprint> list = sorted(clientSide);
        if (list.isEmpty()) {
            return null;
        }
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(current)) {
                index = i;
                break;
            }
        }
        return list.get(Math.floorMod(index + delta, list.size()));
    }

    /** Applies a server sync on the client side. */
    public static void acceptSync(Map<Identifier, Blueprint> synced) {
        // Copies the synced map, so later changes to the caller's map do not affect what the
        // client sees.
        clientSide = Collections.unmodifiableMap(new LinkedHashMap<>(synced));
    }

    public static void clear() {
        serverSide = Collections.emptyMap();
        clientSide = Collections.emptyMap();
    }

    // ---- server lifecycle wiring ----

    @EventBusSubscriber(modid = "extinction_echoes")
    public static final class Hooks {

        private Hooks() {
        }

        @SubscribeEvent
        public static void onAddReloadListeners(AddServerReloadListenersEvent event) {
            // Registers a fresh loader each time the server collects reload listeners.
            event.addListener(Identifier.fromNamespaceAndPath("extinction_echoes", "blueprints"), new Blueprints());
        }

        @SubscribeEvent
        public static void onDatapackSync(OnDatapackSyncEvent event) {
            // A present player is a single joining player; otherwise the whole player list is
            // resynced after a reload.
            if (event.getPlayer() != null) {
                EnclosureNetwork.sendBlueprints(event.getPlayer());
            } else {
                for (ServerPlayer player : event.getPlayerList().getPlayers()) {
                    EnclosureNetwork.sendBlueprints(player);
                }
            }
        }
    }
}
