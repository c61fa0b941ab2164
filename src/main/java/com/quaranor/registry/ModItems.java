/*
 * Registers every item the mod adds. There are custom item classes for eggs and field tools, plain
 * `Item` instances for drops such as teeth and shell fragments, and spawn eggs tied to four entity
 * types. Each entry sets its id through `itemKey` with the same path it is registered under, plus
 * a stack limit, durability or spawn-egg binding. The creative tab reads these holders by
 * reference.
 */
package com.quaranor.registry;

import com.quaranor.item.AbyssalTideCharmItem;
import com.quaranor.item.BrachiosaurusEggItem;
import com.quaranor.item.FieldFlareItem;
import com.quaranor.item.FossilRecordFragmentItem;
import com.quaranor.item.LeviathanHarpoonItem;
import com.quaranor.item.PrehistoricIslandChartItem;
import com.quaranor.item.RaptorFieldJournalItem;
import com.quaranor.item.RaptorNoisemakerItem;
import com.quaranor.item.RaptorTrainingWhistleItem;
import com.quaranor.item.ScentMaskingPasteItem;
import com.quaranor.item.TyrannosaurusEggItem;
import com.quaranor.item.VelociraptorEggItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    /**
     * Register for all items in the "extinction_echoes" namespace; every holder below resolves
     * only after this register has been processed.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(BuiltInRegistries.ITEM, "extinction_echoes");

    /**
     * Velociraptor eggs stack to 16, while brachiosaurus and tyrannosaurus eggs stack to 8 and 4.
     */
    public static final DeferredHolder<Item, Item> VELOCIRAPTOR_EGG = ITEMS.register("velociraptor_egg", () -> new VelociraptorEggItem(
            new Item.Properties()
                    .setId(itemKey("velociraptor_egg"))
                    .stacksTo(16)));

    /**
     * Single-item stacks are used for the chart, charm, journal and whistle.
     */
    public static final DeferredHolder<Item, Item> PREHISTORIC_ISLAND_CHART = ITEMS.register("prehistoric_island_chart", () -> new PrehistoricIslandChartItem(
            new Item.Properties()
                    .setId(itemKey("prehistoric_island_chart"))
                    .stacksTo(1)));

    /**
     * The harpoon takes damage up to 842 before it breaks. Giving an item durability also limits
     * it to one per stack.
     */
    public static final DeferredHolder<Item, Item> LEVIATHAN_HARPOON = ITEMS.register("leviathan_harpoon", () -> new LeviathanHarpoonItem(
            new Item.Properties()
                    .setId(itemKey("leviathan_harpoon"))
                    .stacksTo(1)
                    .durability(842)));

    public static final DeferredHolder<Item, Item> ABYSSAL_TIDE_CHARM = ITEMS.register("abyssal_tide_charm", () -> new AbyssalTideCharmItem(
            new Item.Properties()
                    .setId(itemKey("abyssal_tide_charm"))
                    .stacksTo(1)));

    /**
     * Noisemakers, flares and paste are consumable-style items limited to stacks of 16.
     */
    public static final DeferredHolder<Item, Item> RAPTOR_NOISEMAKER = ITEMS.register("raptor_noisemaker", () -> new RaptorNoisemakerItem(
            new Item.Properties()
                    .setId(itemKey("raptor_noisemaker"))
                    .stacksTo(16)));

    public static final DeferredHolder<Item, Item> FIELD_FLARE = ITEMS.register("field_flare", () -> new FieldFlareItem(
            new Item.Properties()
                    .setId(itemKey("field_flare"))
                    .stacksTo(16)));

    public static final DeferredHolder<Item, Item> SCENT_MASKING_PASTE = ITEMS.register("scent_masking_paste", () -> new ScentMaskingPasteItem(
            new Item.Properties()
                    .setId(itemKey("scent_masking_paste"))
                    .stacksTo(16)));

    public static final DeferredHolder<Item, Item> RAPTOR_FIELD_JOURNAL = ITEMS.register("raptor_field_journal", () -> new RaptorFieldJournalItem(
            new Item.Properties()
                    .setId(itemKey("raptor_field_journal"))
                    .stacksTo(1)));

    public static final DeferredHolder<Item, Item> RAPTOR_TRAINING_WHISTLE = ITEMS.register("raptor_training_whistle", () -> new RaptorTrainingWhistleItem(
            new Item.Properties()
                    .setId(itemKey("raptor_training_whistle"))
                    .stacksTo(1)));

    /**
     * The fossil fragment and the plain drop items below use the full stack size of 64.
     */
    public static final DeferredHolder<Item, Item> FOSSIL_RECORD_FRAGMENT = ITEMS.register("fossil_record_fragment", () -> new FossilRecordFragmentItem(
            new Item.Properties()
                    .setId(itemKey("fossil_record_fragment"))
                    .stacksTo(64)));

    /**
     * A plain `Item` with no custom class, so it has only default item behaviour.
     */
    public static final DeferredHolder<Item, Item> RAPTOR_TOOTH = ITEMS.register("raptor_tooth", () -> new Item(
            new Item.Properties()
                    .setId(itemKey("raptor_tooth"))
                    .stacksTo(64)));

    public static final DeferredHolder<Item, Item> EGGSHELL_FRAGMENT = ITEMS.register("eggshell_fragment", () -> new Item(
            new Item.Properties()
                    .setId(itemKey("eggshell_fragment"))
                    .stacksTo(64)));

    /**
     * `ModEntities.VELOCIRAPTOR.get()` runs inside the supplier because the entity type only
     * exists once its registry is filled; reading it at class load would fail. `spawnEgg` is
     * called before `setId` here, unlike the other entries.
     */
    public static final DeferredHolder<Item, Item> VELOCIRAPTOR_SPAWN_EGG = ITEMS.register("velociraptor_spawn_egg", () -> new SpawnEggItem(
            new Item.Properties()
                    .spawnEgg(ModEntities.VELOCIRAPTOR.get())
                    .setId(itemKey("velociraptor_spawn_egg"))));

    public static final DeferredHolder<Item, Item> BRACHIOSAURUS_EGG = ITEMS.register("brachiosaurus_egg", () -> new BrachiosaurusEggItem(
            new Item.Properties()
                    .setId(itemKey("brachiosaurus_egg"))
                    .stacksTo(8)));

    public static final DeferredHolder<Item, Item> BRACHIOSAURUS_EGGSHELL_FRAGMENT = ITEMS.register("brachiosaurus_eggshell_fragment", () -> new Item(
            new Item.Properties()
                    .setId(itemKey("brachiosaurus_eggshell_fragment"))
                    .stacksTo(64)));

    /**
     * Binds a spawn egg to the brachiosaurus type in the same way, through a deferred get().
     */
    public static final DeferredHolder<Item, Item> BRACHIOSAURUS_SPAWN_EGG = ITEMS.register("brachiosaurus_spawn_egg", () -> new SpawnEggItem(
            new Item.Properties()
                    .spawnEgg(ModEntities.BRACHIOSAURUS.get())
                    .setId(itemKey("brachiosaurus_spawn_egg"))));

    public static final DeferredHolder<Item, Item> TYRANNOSAURUS_EGG = ITEMS.register("tyrannosaurus_egg", () -> new TyrannosaurusEggItem(
            new Item.Properties()
                    .setId(itemKey("tyrannosaurus_egg"))
                    .stacksTo(4)));

    public static final DeferredHolder<Item, Item> TYRANNOSAURUS_EGGSHELL_FRAGMENT = ITEMS.register("tyrannosaurus_eggshell_fragment", () -> new Item(
            new Item.Properties()
                    .setId(itemKey("tyrannosaurus_eggshell_fragment"))
                    .stacksTo(64)));

    public static final DeferredHolder<Item, Item> TYRANNOSAURUS_TOOTH = ITEMS.register("tyrannosaurus_tooth", () -> new Item(
            new Item.Properties()
                    .setId(itemKey("tyrannosaurus_tooth"))
                    .stacksTo(64)));

    /**
     * The tyrannosaurus and vorathyx spawn eggs follow the same pattern. No spawn egg exists for
     * the juvenile type.
     */
    public static final DeferredHolder<Item, Item> TYRANNOSAURUS_SPAWN_EGG = ITEMS.register("tyrannosaurus_spawn_egg", () -> new SpawnEggItem(
            new Item.Properties()
                    .spawnEgg(ModEntities.TYRANNOSAURUS.get())
                    .setId(itemKey("tyrannosaurus_spawn_egg"))));

    public static final DeferredHolder<Item, Item> VORATHYX_SPAWN_EGG = ITEMS.register("vorathyx_spawn_egg", () -> new SpawnEggItem(
            new Item.Properties()
                    .spawnEgg(ModEntities.VORATHYX.get())
                    .setId(itemKey("vorathyx_spawn_egg"))));

    private ModItems() {
    }

    /**
     * Builds an item key in the register's namespace; a path that differs from the registered name
     * would give the item a mismatched id.
     */
    private static ResourceKey<Item> itemKey(String path) {
        return ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("extinction_echoes", path));
    }
}
