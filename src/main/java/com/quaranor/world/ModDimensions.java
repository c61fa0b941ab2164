/*
 * Holds the resource key of the abyssal ocean dimension and a Y value of 96.0 named as its ocean
 * surface; the class cannot be instantiated.
 */
package com.quaranor.world;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ModDimensions {
    public static final double ABYSSAL_OCEAN_SURFACE_Y = 96.0;
    public static final ResourceKey<Level> ABYSSAL_OCEAN = ResourceKey.create(
            Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("extinction_echoes", "abyssal_ocean"));

    private ModDimensions() {
    }
}
