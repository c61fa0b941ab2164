/*
 * Keeps, per level, one optional guardian entity UUID and a slain flag. claim gives the slot to
 * the first caller and afterwards only confirms that same holder. release and markSlain act only
 * when they are passed the current holder's id. releaseIfOrphaned frees a claim whose entity can't
 * be found, unless the guardian was slain. Every change calls setDirty so the storage writes it,
 * and load and save round-trip both fields.
 */
package com.quaranor.world;

import com.quaranor.QuaraNor;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Records which entity currently holds the world's single Vorathyx guardian
 * claim and whether that guardian has been slain.
 */
public final class VorathyxSingletonSavedData extends SavedData {
    private static final String FILE_NAME = "extinction_echoes_vorathyx_singleton";
    private static final SavedDataType<VorathyxSingletonSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("extinction_echoes", FILE_NAME),
            VorathyxSingletonSavedData::new,
            CompoundTag.CODEC.xmap(VorathyxSingletonSavedData::load, data -> data.save(new CompoundTag())));

    private static final String GUARDIAN_ID = "GuardianId";
    private static final String SLAIN = "Slain";

    @Nullable
    private UUID guardianId;
    private boolean slain;

    public static VorathyxSingletonSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static VorathyxSingletonSavedData load(CompoundTag tag) {
        VorathyxSingletonSavedData data = new VorathyxSingletonSavedData();
        // A missing GuardianId key loads as no claim.
        data.guardianId = tag.read(GUARDIAN_ID, UUIDUtil.CODEC).orElse(null);
        data.slain = tag.getBooleanOr(SLAIN, false);
        return data;
    }

    public boolean hasGuardian() {
        return guardianId != null;
    }

    public boolean isSlain() {
        return slain;
    }

    /**
     * A claim counts as live only while level.getEntity finds that UUID in this level.
     */
    public boolean hasLiveGuardian(ServerLevel level) {
        return guardianId != null && level.getEntity(guardianId) != null;
    }

    /**
     * Returns true both for a fresh claim and when the current holder asks again; any other id
     * gets false and the stored claim is left unchanged.
     */
    public boolean claim(UUID entityId) {
        if (guardianId == null) {
            guardianId = entityId;
            setDirty();
            return true;
        }
        return guardianId.equals(entityId);
    }

    /**
     * Calling equals on the argument works even when no claim is stored; a release from any id
     * other than the holder's is ignored.
     */
    public void release(UUID entityId) {
        if (entityId.equals(guardianId)) {
            guardianId = null;
            setDirty();
        }
    }

    /**
     * Clears the stored guardian claim when the guardian was never slain and
     * its entity cannot be found in the level.
     */
    public boolean releaseIfOrphaned(ServerLevel level) {
        // A slain guardian's claim is kept even when its entity is gone, and a claim whose entity
        // is still found is kept too.
        if (slain || guardianId == null || hasLiveGuardian(level)) {
            return false;
        }
        QuaraNor.LOGGER.info("Vorathyx claim {} has no living entity and the guardian was never killed; releasing it so the temple can place one again", guardianId);
        guardianId = null;
        setDirty();
        return true;
    }

    /**
     * guardianId stays set after this call, so hasGuardian remains true once the guardian is
     * slain; no method in this class resets slain.
     */
    public void markSlain(UUID entityId) {
        if (entityId.equals(guardianId)) {
            slain = true;
            setDirty();
        }
    }

    public CompoundTag save(CompoundTag tag) {
        // The UUID key is written only when a claim exists, which load reads back as null.
        if (guardianId != null) {
            tag.store(GUARDIAN_ID, UUIDUtil.CODEC, guardianId);
        }
        tag.putBoolean(SLAIN, slain);
        return tag;
    }
}
