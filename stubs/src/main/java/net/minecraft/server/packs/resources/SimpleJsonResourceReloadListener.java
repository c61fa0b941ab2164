// Stand-in for Minecraft's JSON reload listener: reads data/<ns>/<folder>/**.json, decodes each and hands the map to apply().
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

public abstract class SimpleJsonResourceReloadListener<T> implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Codec<T> codec;
    private final FileToIdConverter lister;

    protected SimpleJsonResourceReloadListener(Codec<T> codec, FileToIdConverter lister) {
        this.codec = codec;
        this.lister = lister;
    }

    protected Map<Identifier, T> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, T> out = new HashMap<>();
        for (Map.Entry<Identifier, Resource> entry : lister.listMatchingResources(manager).entrySet()) {
            Identifier id = lister.fileToId(entry.getKey());
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonElement json = JsonParser.parseReader(reader);
                codec.parse(JsonOps.INSTANCE, json)
                        .resultOrPartial(error -> LOGGER.error("Couldn't parse data file '{}' from '{}': {}", id, entry.getKey(), error))
                        .ifPresent(value -> out.put(id, value));
            } catch (Exception e) {
                LOGGER.error("Couldn't parse data file '{}' from '{}': {}", id, entry.getKey(), e.toString());
            }
        }
        return out;
    }

    protected abstract void apply(Map<Identifier, T> elements, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reloadFromClasspath() {
        ResourceManager manager = ResourceManager.DATA;
        // Runs prepare and apply back to back on the calling thread, with only the data resource
        // manager. The game runs prepare on a background executor and apply on the main thread
        // during a reload.
        apply(prepare(manager, ProfilerFiller.INACTIVE), manager, ProfilerFiller.INACTIVE);
    }
}
