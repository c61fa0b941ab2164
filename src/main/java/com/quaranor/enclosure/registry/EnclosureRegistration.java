/*
 * Registers this mod's blocks, items, data component types, block entity types and one creative
 * tab during NeoForge's RegisterEvent. That event fires once per registry, and each event.register
 * call runs its callback only when the event's registry key matches. So each map from the
 * Enclosure* holders is walked once, and every entry is registered under Enclosures.id(path). The
 * tab is built in the same pass and shows the contents of the item map.
 */
package com.quaranor.enclosure.registry;

import com.quaranor.enclosure.Enclosures;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the mod's blocks, items, data components, block entity types and creative tab
 * from a single {@link RegisterEvent} hook.
 */
@EventBusSubscriber(modid = "extinction_echoes")
public final class EnclosureRegistration {
    /**
     * One path serves both as the tab's registry id and as the suffix of its translation key, so
     * renaming it changes both together.
     */
    public static final String TAB_PATH = "enclosures";

    private EnclosureRegistration() {}

    @SubscribeEvent
    public static void onRegister(final RegisterEvent event) {
        // Each map key is the path part of the registered id. The objects must not be registered
        // anywhere else, or the same instance would be registered twice.
        event.register(Registries.BLOCK, helper -> EnclosureBlocks.all().forEach(
            (path, block) -> helper.register(Enclosures.id(path), block)));
        event.register(Registries.ITEM, helper -> EnclosureItems.all().forEach(
            (path, item) -> helper.register(Enclosures.id(path), item)));
        event.register(Registries.DATA_COMPONENT_TYPE, helper -> EnclosureComponents.all().forEach(
            (path, type) -> helper.register(Enclosures.id(path), type)));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> EnclosureBlockEntities.all().forEach(
            (path, type) -> helper.register(Enclosures.id(path), type)));
        // The icon is a supplier, so the tablet item is only read when the tab is shown, which
        // happens after item registration has finished.
        event.register(Registries.CREATIVE_MODE_TAB, helper -> helper.register(Enclosures.id(TAB_PATH),
            CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.extinction_echoes." + TAB_PATH))
                .icon(() -> EnclosureItems.MANAGEMENT_TABLET.getDefaultInstance())
                .displayItems((parameters, output) -> {
                    // Every entry of EnclosureItems.all() is listed in the tab.
                    for (final Map.Entry<String, Item> entry : EnclosureItems.all().entrySet()) {
                        // Items appear in the tab in whatever order all() iterates its map.
                        output.accept(entry.getValue());
                    }
                })
                .build()));
    }
}
