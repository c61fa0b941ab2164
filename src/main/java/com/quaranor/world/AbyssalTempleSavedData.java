/*
 * Stores one non-negative build version per level in the level's data storage. get loads the
 * record or creates a fresh one at version 0, load reads the stored integer, markBuilt changes it
 * and flags the data dirty only when the value actually differs, and save writes it back under a
 * single key.
 */
package com.quaranor.world;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Records which build version of the Abyssal Temple has been placed.
 *
 * <p>The Vorathyx guardian state lives in {@link VorathyxSingletonSavedData}.
 */
public final class AbyssalTempleSavedData extends SavedData {
    private static final String FILE_NAME = "extinction_echoes_abyssal_temple";
    /**
     * The codec turns a stored tag into an instance through load and turns an instance back into a
     * tag by saving into a new empty tag.
     */
    private static final SavedDataType<AbyssalTempleSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("extinction_echoes", FILE_NAME),
            AbyssalTempleSavedData::new,
            CompoundTag.CODEC.xmap(AbyssalTempleSavedData::load, data -> data.save(new CompoundTag())));

    private static final String BUILD_VERSION = "BuildVersion";

    private int buildVersion;

    public static AbyssalTempleSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static AbyssalTempleSavedData load(CompoundTag tag) {
        AbyssalTempleSavedData data = new AbyssalTempleSavedData();
        // A missing key loads as 0, and a negative stored value is raised to 0; for example, -3
        // loads as 0.
        data.buildVersion = Math.max(0, tag.getIntOr(BUILD_VERSION, 0));
        return data;
    }

    public int buildVersion() {
        return buildVersion;
    }

    /**
     * Negative versions are clamped to 0 before the comparison, so calling markBuilt(-5) on a
     * fresh record (version 0) changes nothing and marks nothing dirty.
     */
    public void markBuilt(int version) {
        int clamped = Math.max(0, version);
        if (buildVersion != clamped) {
            buildVersion = clamped;
            setDirty();
        }
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putInt(BUILD_VERSION, buildVersion);
        return tag;
    }
}
