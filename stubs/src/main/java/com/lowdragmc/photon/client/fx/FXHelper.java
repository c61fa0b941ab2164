// Stand-in for Photon's effect lookup: an effect exists when assets/<ns>/fx/<path>.fx is on the classpath.
package com.lowdragmc.photon.client.fx;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public final class FXHelper {
    private static final Map<Identifier, FX> CACHE = new HashMap<>();

    private FXHelper() {
    }

    public static FX getFX(Identifier id) {
        if (CACHE.containsKey(id)) {
            return CACHE.get(id);
        }
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(), "fx/" + id.getPath() + ".fx");
        FX fx = null;
        try (InputStream stream = ResourceManager.ASSETS.open(file)) {
            fx = new FX(stream.readAllBytes());
        } catch (IOException missing) {
            // No such effect file: Photon reports the effect as absent.
        }
        CACHE.put(id, fx);
        return fx;
    }
}
