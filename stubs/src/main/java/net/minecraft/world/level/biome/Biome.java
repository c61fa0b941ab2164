// Stand-in for Minecraft's biome: a name and the biome tags it belongs to.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/**
 * Unlike Minecraft's biome, which takes tags from the registry and holds climate settings, this
 * keeps only an id and tags.
 */
public final class Biome {
    private final Identifier id;
    private final Set<Identifier> tags;

    public Biome(Identifier id, Set<Identifier> tags) {
        this.id = id;
        this.tags = tags;
    }

    public Identifier id() {
        return id;
    }

    /** A holder that answers tag checks from this biome's tags. */
    public Holder<Biome> holder() {
        return new Holder<>() {
            @Override
            public Biome value() {
                return Biome.this;
            }

            @Override
            public boolean is(TagKey<Biome> tag) {
                return tags.contains(tag.location());
            }
        };
    }

    public static final Biome PLAINS = new Biome(Identifier.withDefaultNamespace("plains"), Set.of());
    public static final Biome OCEAN = new Biome(Identifier.withDefaultNamespace("ocean"),
            Set.of(Identifier.withDefaultNamespace("is_ocean")));
    public static final Biome DEEP_OCEAN = new Biome(Identifier.withDefaultNamespace("deep_ocean"),
            Set.of(Identifier.withDefaultNamespace("is_ocean"), Identifier.withDefaultNamespace("is_deep_ocean")));
}
