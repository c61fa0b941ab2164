// Stand-in for Minecraft's resource manager: reads <root>/<namespace>/<path> from the classpath.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

/**
 * A class that reads straight from the classpath, unlike the game's interface over ordered packs.
 * Where several classpath roots hold the same file, getResource returns the class loader's first
 * match rather than the top pack's.
 */
public class ResourceManager {
    /** Client resources: assets/<ns>/<path>. */
    public static final ResourceManager ASSETS = new ResourceManager("assets");
    /** Server data: data/<ns>/<path>. */
    public static final ResourceManager DATA = new ResourceManager("data");

    private final String root;

    public ResourceManager(String root) {
        this.root = root;
    }

    public Optional<Resource> getResource(Identifier id) {
        URL url = ClasspathResources.find(root + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    public InputStream open(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).open();
    }

    public BufferedReader openAsReader(Identifier id) throws IOException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString())).openAsReader();
    }

    /** Files under <root>/<ns>/<folder>/, keyed by <ns>:<folder>/<rest>, filtered by id. */
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new HashMap<>();
        for (String name : ClasspathResources.list(root)) {
            String rest = name.substring(root.length() + 1);
            int slash = rest.indexOf('/');
            if (slash <= 0) continue;
            String path = rest.substring(slash + 1);
            if (!path.startsWith(folder + "/")) continue;
            Identifier id = Identifier.tryParse(rest.substring(0, slash) + ":" + path);
            if (id == null || !filter.test(id)) continue;
            getResource(id).ifPresent(r -> out.put(id, r));
        }
        return out;
    }
}
