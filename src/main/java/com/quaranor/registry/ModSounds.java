/*
 * Registers four sound events, each under its dotted path. The `register` helper turns each path
 * into a namespaced identifier and a variable-range event.
 */
package com.quaranor.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(
            BuiltInRegistries.SOUND_EVENT,
            "extinction_echoes");

    public static final DeferredHolder<SoundEvent, SoundEvent> VORATHYX_DISTANT_MOAN = register("entity.vorathyx.distant_moan");
    public static final DeferredHolder<SoundEvent, SoundEvent> VORATHYX_ROAR = register("entity.vorathyx.roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> VORATHYX_SECTION_FRACTURE = register("entity.vorathyx.section_fracture");
    public static final DeferredHolder<SoundEvent, SoundEvent> VORATHYX_DEATH_SINK = register("entity.vorathyx.death_sink");

    private ModSounds() {
    }

    /**
     * The path serves both as the registry name and as the sound id, so it must match the key used
     * in the mod's sound definitions.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String path) {
        Identifier key = Identifier.fromNamespaceAndPath("extinction_echoes", path);
        // A variable-range event's audible distance grows with its playback volume instead of
        // being fixed. The identifier is built once outside the supplier and captured by it.
        return SOUND_EVENTS.register(path, () -> SoundEvent.createVariableRangeEvent(key));
    }
}
