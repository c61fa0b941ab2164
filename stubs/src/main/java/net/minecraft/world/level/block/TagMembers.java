// Stand-in helper (no game counterpart): tag membership, vanilla members in code plus data/<ns>/tags/<registry>/<path>.json files.
package net.minecraft.world.level.block;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.tags.TagKey;

public final class TagMembers {
    /** Vanilla members, keyed by "<registry folder>/<tag id>". */
    private static final Map<String, List<String>> VANILLA = Map.of(
            "block/minecraft:leaves", List.of("minecraft:oak_leaves", "minecraft:spruce_leaves", "minecraft:jungle_leaves"),
            "block/minecraft:logs", List.of("minecraft:spruce_log", "minecraft:jungle_log", "minecraft:stripped_oak_log",
                    "minecraft:stripped_oak_wood", "minecraft:stripped_spruce_wood"),
            "block/minecraft:base_stone_overworld", List.of("minecraft:stone", "minecraft:tuff"),
            "block/minecraft:stone_bricks", List.of("minecraft:mossy_stone_bricks", "minecraft:cracked_stone_bricks"),
            "item/minecraft:fishes", List.of("minecraft:cod", "minecraft:salmon", "minecraft:tropical_fish", "minecraft:pufferfish"),
            "fluid/minecraft:water", List.of("minecraft:water", "minecraft:flowing_water"));
    /**
     * Resolved sets are never cleared in this stub, unlike the game, which rebuilds tags on every
     * data pack reload.
     */
    private static final Map<String, Set<Identifier>> RESOLVED = new ConcurrentHashMap<>();
    private static final Map<TagKey<?>, Set<Identifier>> BY_KEY = new ConcurrentHashMap<>();

    private TagMembers() {
    }

    /** Whether the entry with this id belongs to the tag (resolved once per tag, then cached). */
    public static boolean contains(TagKey<?> tag, Identifier id) {
        return id != null && members(tag).contains(id);
    }

    public static Set<Identifier> members(TagKey<?> tag) {
        Set<Identifier> members = BY_KEY.get(tag);
        if (members == null) {
            String folder = tag.registry().identifier().getPath();
            members = RESOLVED.computeIfAbsent(folder + "/" + tag.location(), key -> resolve(folder, tag.location(), new HashSet<>()));
            BY_KEY.put(tag, members);
        }
        return members;
    }

    private static Set<Identifier> resolve(String folder, Identifier tag, Set<String> visiting) {
        String key = folder + "/" + tag;
        if (!visiting.add(key)) return Set.of();
        List<String> entries = new ArrayList<>(VANILLA.getOrDefault(key, List.of()));
        String file = "data/" + tag.getNamespace() + "/tags/" + folder + "/" + tag.getPath() + ".json";
        for (URL url : ClasspathResources.findAll(file)) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
                JsonArray values = json.has("values") ? json.getAsJsonArray("values") : new JsonArray();
                for (JsonElement value : values) {
                    // An object entry's required flag is ignored, so its id is always added, while
                    // the game skips missing optional entries.
                    entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read tag file " + url + ": " + e.getMessage(), e);
            }
        }
        Set<Identifier> out = new LinkedHashSet<>();
        for (String entry : entries) {
            if (entry.startsWith("#")) out.addAll(resolve(folder, Identifier.parse(entry.substring(1)), visiting));
            else out.add(Identifier.parse(entry));
        }
        return Set.copyOf(out);
    }
}
