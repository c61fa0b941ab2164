/*
 * Builds every enclosure item in one static initializer and records each item in an
 * insertion-ordered map under its path. It first walks EnclosureBlocks.all(), which forces the
 * block setup to complete, and wraps each block in a BlockItem whose id path equals the block's.
 * The standalone tools, the bone fragment, one genome per species and the staff follow. Genome
 * items are also kept in an enum map that genome() reads, and all() exposes the full map read-only
 * in build order.
 */
package com.quaranor.enclosure.registry;

import com.quaranor.enclosure.fossil.GenomeSpecies;
import com.quaranor.enclosure.item.AbyssalStaffItem;
import com.quaranor.enclosure.item.BlueprintPlannerItem;
import com.quaranor.enclosure.item.CreatureTransferUnitItem;
import com.quaranor.enclosure.item.EnclosureConstructionToolItem;
import com.quaranor.enclosure.item.FenceRepairKitItem;
import com.quaranor.enclosure.item.ManagementTabletItem;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;

/**
 * Every enclosure block gets a block item under its block id, followed by the
 * standalone tools, genomes and the staff.
 */
public final class EnclosureItems {

    /**
     * Filled in build order, so block items come before every other item.
     */
    private static final Map<String, Item> REGISTRY = new LinkedHashMap<>();

    public static final EnclosureConstructionToolItem CONSTRUCTION_TOOL;

    public static final ManagementTabletItem MANAGEMENT_TABLET;

    public static final CreatureTransferUnitItem TRANSFER_UNIT;

    public static final FenceRepairKitItem REPAIR_KIT;

    public static final BlueprintPlannerItem BLUEPRINT_PLANNER;

    public static final Item BONE_FRAGMENT;

    private static final EnumMap<GenomeSpecies, Item> GENOMES = new EnumMap<>(GenomeSpecies.class);

    public static final AbyssalStaffItem ABYSSAL_STAFF;

    /**
     * The static block fills an entry for every species; a null species returns null, because
     * EnumMap.get does not throw on a null key.
     */
    public static Item genome(GenomeSpecies species) {
        return GENOMES.get(species);
    }

    static {
        // Iteration follows the block map's insertion order, so block items come out in the order
        // the blocks were built.
        for (Map.Entry<String, Block> entry : EnclosureBlocks.all().entrySet()) {
            REGISTRY.put(entry.getKey(), new BlockItem(entry.getValue(),
                    new Item.Properties().setId(itemKey(entry.getKey()))));
        }

        // The construction tool, tablet, transfer unit and planner each stack to one.
        CONSTRUCTION_TOOL = new EnclosureConstructionToolItem(new Item.Properties()
                .stacksTo(1)
                .setId(itemKey("enclosure_construction_tool")));
        REGISTRY.put("enclosure_construction_tool", CONSTRUCTION_TOOL);

        MANAGEMENT_TABLET = new ManagementTabletItem(new Item.Properties()
                .stacksTo(1)
                .setId(itemKey("enclosure_management_tablet")));
        REGISTRY.put("enclosure_management_tablet", MANAGEMENT_TABLET);
        TRANSFER_UNIT = new CreatureTransferUnitItem(new Item.Properties()
                .stacksTo(1).setId(itemKey("creature_transfer_unit")));
        REGISTRY.put("creature_transfer_unit", TRANSFER_UNIT);
        // A durability of 64 gives the kit 64 uses and also limits it to one per stack.
        REPAIR_KIT = new FenceRepairKitItem(new Item.Properties()
                .durability(64).setId(itemKey("fence_repair_kit")));
        REGISTRY.put("fence_repair_kit", REPAIR_KIT);
        BLUEPRINT_PLANNER = new BlueprintPlannerItem(new Item.Properties()
                .stacksTo(1).setId(itemKey("blueprint_planner")));
        REGISTRY.put("blueprint_planner", BLUEPRINT_PLANNER);
        BONE_FRAGMENT = new Item(new Item.Properties().setId(itemKey("bone_fragment")));
        REGISTRY.put("bone_fragment", BONE_FRAGMENT);
        // Genomes stack to 16; only the tyrannosaurus genome is rare, and every other species is
        // uncommon.
        for (GenomeSpecies species : GenomeSpecies.values()) {
            Item genome = new Item(new Item.Properties()
                    .stacksTo(16)
                    .rarity(species == GenomeSpecies.TYRANNOSAURUS
                            ? Rarity.RARE
                            : Rarity.UNCOMMON)
                    .setId(itemKey(species.genomePath())));
            GENOMES.put(species, genome);
            REGISTRY.put(species.genomePath(), genome);
        }
        // The staff is the only item here with epic rarity.
        ABYSSAL_STAFF = new AbyssalStaffItem(new Item.Properties()
                .stacksTo(1)
                .rarity(Rarity.EPIC)
                .setId(itemKey("abyssal_staff")));
        REGISTRY.put("abyssal_staff", ABYSSAL_STAFF);
    }

    private EnclosureItems() {}

    public static Map<String, Item> all() {
        return Collections.unmodifiableMap(REGISTRY);
    }

    /**
     * Uses the same namespace as blockKey, so a block item's id matches its block's id.
     */
    private static ResourceKey<Item> itemKey(String path) {
        return ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("extinction_echoes", path));
    }
}
