package com.quaranor.enclosure;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;

/**
 * Static constants and helpers for the mod; never instantiated.
 */
public final class Enclosures {

    public static final String MOD_ID = "extinction_echoes";
    public static final Logger LOGGER = LogUtils.getLogger();

    private Enclosures() {
    }

    /** Namespaced resource id for this mod. */
    public static Identifier id(final String path) {
        // For example, id("controller") gives "extinction_echoes:controller".
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /** Shared translation-key prefix for this mod's enclosure content. */
    public static final String TK = "enclosure.extinction_echoes.";

    /** Builds a full {@code enclosure.extinction_echoes.*} translation key for this mod's content. */
    public static String tk(final String path) {
        // For example, tk("feeder.status") gives "enclosure.extinction_echoes.feeder.status".
        return TK + path;
    }
}
