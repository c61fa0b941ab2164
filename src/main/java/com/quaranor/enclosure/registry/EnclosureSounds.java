/*
 * Gives this mod's sound cues names that all point at vanilla sound events, so nothing is
 * registered here and callers use plain SoundEvent values.
 */
package com.quaranor.enclosure.registry;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Vanilla sounds only. Holder-backed entries are resolved so every constant is a plain
 *  {@link SoundEvent}. */
public final class EnclosureSounds {
    public static final SoundEvent GATE_OPEN = SoundEvents.IRON_DOOR_OPEN;
    public static final SoundEvent GATE_CLOSE = SoundEvents.IRON_DOOR_CLOSE;
    public static final SoundEvent GATE_MOTOR = SoundEvents.PISTON_EXTEND;
    public static final SoundEvent ALARM = SoundEvents.BELL_BLOCK;
    public static final SoundEvent FENCE_IMPACT = SoundEvents.NETHERITE_BLOCK_HIT;
    public static final SoundEvent METAL_STRESS = SoundEvents.IRON_GOLEM_DAMAGE;
    public static final SoundEvent BREACH = SoundEvents.NETHERITE_BLOCK_BREAK;
    public static final SoundEvent ELECTRIC_HUM = SoundEvents.BEACON_AMBIENT;
    /**
     * These value() calls run when the class is first loaded, so that must happen after vanilla
     * has bound these sound holders.
     */
    public static final SoundEvent ELECTRIC_ARC = SoundEvents.TRIDENT_THUNDER.value();
    public static final SoundEvent TERMINAL_CLICK = SoundEvents.UI_BUTTON_CLICK.value();

    private EnclosureSounds() {}
}
