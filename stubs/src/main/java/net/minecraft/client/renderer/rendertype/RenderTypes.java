// Stand-in for Minecraft's render type factory; identical arguments give the identical instance.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    private static RenderType of(String name, Identifier texture) {
        return TYPES.computeIfAbsent(name + "|" + texture, key -> new RenderType(name, texture));
    }

    public static RenderType entityCutout(Identifier texture) {
        return entityCutout(texture, true);
    }

    public static RenderType entityCutout(Identifier texture, boolean affectsOutline) {
        return of(affectsOutline ? "entity_cutout" : "entity_cutout_no_outline", texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return of("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return of("entity_translucent_emissive", texture);
    }

    public static RenderType eyes(Identifier texture) {
        return of("eyes", texture);
    }
}
