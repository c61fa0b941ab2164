/*
 * Registers a single creative tab whose title comes from a translation key and whose icon is the
 * velociraptor egg. Its contents are filled by a lambda that runs when the tab's entries are
 * built. Because of that, the item holders are resolved with `get()` only after the items exist.
 */
package com.quaranor.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB,
            "extinction_echoes");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = CREATIVE_TABS.register("main", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.extinction_echoes.main"))
            .icon(() -> ModItems.VELOCIRAPTOR_EGG.get().getDefaultInstance())
            .displayItems((parameters, output) -> {
                // The order of the `accept` calls is the order items show in the tab, not the
                // order they are declared in `ModItems`. All twenty-one items registered in
                // `ModItems` are listed once each, so a new item appears in the tab only if it is
                // added here.
                output.accept(ModItems.PREHISTORIC_ISLAND_CHART.get());
                output.accept(ModItems.LEVIATHAN_HARPOON.get());
                output.accept(ModItems.ABYSSAL_TIDE_CHARM.get());
                output.accept(ModItems.FOSSIL_RECORD_FRAGMENT.get());
                output.accept(ModItems.RAPTOR_FIELD_JOURNAL.get());
                output.accept(ModItems.RAPTOR_NOISEMAKER.get());
                output.accept(ModItems.FIELD_FLARE.get());
                output.accept(ModItems.SCENT_MASKING_PASTE.get());
                output.accept(ModItems.RAPTOR_TRAINING_WHISTLE.get());
                output.accept(ModItems.RAPTOR_TOOTH.get());
                output.accept(ModItems.EGGSHELL_FRAGMENT.get());
                output.accept(ModItems.VELOCIRAPTOR_EGG.get());
                output.accept(ModItems.VELOCIRAPTOR_SPAWN_EGG.get());
                output.accept(ModItems.BRACHIOSAURUS_EGG.get());
                output.accept(ModItems.BRACHIOSAURUS_EGGSHELL_FRAGMENT.get());
                output.accept(ModItems.BRACHIOSAURUS_SPAWN_EGG.get());
                output.accept(ModItems.TYRANNOSAURUS_EGG.get());
                output.accept(ModItems.TYRANNOSAURUS_EGGSHELL_FRAGMENT.get());
                output.accept(ModItems.TYRANNOSAURUS_TOOTH.get());
                output.accept(ModItems.TYRANNOSAURUS_SPAWN_EGG.get());
                output.accept(ModItems.VORATHYX_SPAWN_EGG.get());
            })
            .build());

    private ModCreativeTabs() {
    }
}
