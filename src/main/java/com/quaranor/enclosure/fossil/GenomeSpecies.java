package com.quaranor.enclosure.fossil;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The dinosaurs that can be engineered from a genome.
 */
public enum GenomeSpecies {
    /**
     * Weights total 100, so with every egg registered the odds are 50%, 32% and 18%.
     */
    VELOCIRAPTOR("velociraptor", 50, 0x8C6A3F, 0xC2A15A),
    BRACHIOSAURUS("brachiosaurus", 32, 0x5B6E4A, 0x9BB07A),
    TYRANNOSAURUS("tyrannosaurus", 18, 0x7A3B2E, 0xC0603F);

    private final String key;
    private final int weight;
    private final int baseColour;
    private final int accentColour;

    GenomeSpecies(String key, int weight, int baseColour, int accentColour) {
        this.key = key;
        this.weight = weight;
        this.baseColour = baseColour;
        this.accentColour = accentColour;
    }

    /** The species token shared by the genome, egg and entity ids. */
    public String key() {
        return key;
    }

    /** Path of this species' genome item. */
    public String genomePath() {
        return key + "_genome";
    }

    /** Id of this species' egg item. */
    public Identifier eggId() {
        // Egg items live in the extinction_echoes namespace as "<key>_egg", e.g. velociraptor_egg.
        return Identifier.fromNamespaceAndPath("extinction_echoes", key + "_egg");
    }

    /** Id of this species' entity. */
    public Identifier entityId() {
        return Identifier.fromNamespaceAndPath("extinction_echoes", key);
    }

    /** Relative weight used by {@link #roll}. */
    public int weight() {
        return weight;
    }

    public int baseColour() {
        return baseColour;
    }

    public int accentColour() {
        return accentColour;
    }

    /** The enum name in lower case. */
    public String lower() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component displayName() {
        return Component.translatable("entity.extinction_echoes." + key);
    }

    /** A fresh egg of this species, or {@link ItemStack#EMPTY} when its egg item is not registered. */
    public ItemStack egg() {
        Item item = BuiltInRegistries.ITEM.getValue(eggId());
        // An unregistered egg yields EMPTY. The incubator holds its cycle on that.
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** Whether this species' egg item is registered, and so usable. */
    public boolean isAvailable() {
        return BuiltInRegistries.ITEM.containsKey(eggId());
    }

    /**
     * Roll an available species by weight, or {@code null} when none of them is available.
     */
    @Nullable
    public static GenomeSpecies roll(RandomSource random) {
        // Only species whose egg is registered count toward the total or can be picked.
        int total = 0;
        for (GenomeSpecies species : values()) {
            if (species.isAvailable()) total += species.weight;
        }
        if (total <= 0) return null;

        // E.g. all available: pick 0–49 gives VELOCIRAPTOR, 50–81 BRACHIOSAURUS, 82–99
        // TYRANNOSAURUS.
        int pick = random.nextInt(total);
        for (GenomeSpecies species : values()) {
            if (!species.isAvailable()) continue;
            pick -= species.weight;
            if (pick < 0) return species;
        }
        // Reached only if availability changed between the two passes.
        return null;
    }

    /** Resolve a species by {@linkplain #key key} (or enum name), or {@code null} when unknown. */
    @Nullable
    public static GenomeSpecies byName(String name) {
        for (GenomeSpecies species : values()) {
            // Case-insensitive, and matches either the key or the enum name.
            if (species.key.equalsIgnoreCase(name) || species.name().equalsIgnoreCase(name)) {
                return species;
            }
        }
        return null;
    }

    /** The species a stack carries as DNA, or {@code null} for anything but a genome item. */
    @Nullable
    public static GenomeSpecies of(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Items from any other namespace never count as genomes.
        if (id == null || !id.getNamespace().equals("extinction_echoes")) return null;
        String path = id.getPath();
        if (!path.endsWith("_genome")) return null;
        // E.g. "velociraptor_genome" gives "velociraptor". An unknown prefix gives null.
        return byName(path.substring(0, path.length() - "_genome".length()));
    }
}
