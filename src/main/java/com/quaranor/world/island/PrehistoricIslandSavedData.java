/*
 * Keeps the persistent, per-level state of one generated island: the ocean survey that picks its
 * site, the staged generation progress, a primary nest position, and the game ticks of the last
 * population and recovery passes. Instances come from get, which reads or creates them through the
 * level's data storage using TYPE, whose codec round-trips through load and save. Phase moves to
 * READY in locateAt, to TERRAIN in upgradeGeneration and to COMPLETE in completeGeneration, with
 * setPhase allowing any other value. Every mutator calls setDirty so that the storage writes the
 * change on its next save.
 */
package com.quaranor.world.island;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class PrehistoricIslandSavedData extends SavedData {
    public static final String DATA_NAME = "extinction_echoes_prehistoric_island";
    /**
     * Registers the storage key under the extinction_echoes namespace, supplies the no-argument
     * constructor for a level with no saved copy, and maps a CompoundTag to an instance via load
     * and back via save on a fresh tag.
     */
    private static final SavedDataType<PrehistoricIslandSavedData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("extinction_echoes", DATA_NAME),
        PrehistoricIslandSavedData::new,
        CompoundTag.CODEC.xmap(PrehistoricIslandSavedData::load, data -> data.save(new CompoundTag()))
    );

    /**
     * Phase values are stored as a plain int, and setPhase accepts any int without checking it
     * against these constants.
     */
    public static final int PHASE_SURVEYING = 0;
    public static final int PHASE_READY = 1;
    public static final int PHASE_TERRAIN = 2;
    public static final int PHASE_DECORATING = 3;
    public static final int PHASE_COMPLETE = 4;
    /**
     * New instances, locateAt and upgradeGeneration stamp this value, while load reads a tag
     * without GenerationVersion as 1, so such data compares below the current 2.
     */
    public static final int CURRENT_GENERATION_VERSION = 2;

    private boolean located;
    private int centerX;
    private int centerZ;
    private int searchAttempt;
    /**
     * The -1 start means the first surveyed candidate with any non-negative score becomes the
     * best.
     */
    private int bestOceanScore = -1;
    private int bestX;
    private int bestZ;
    private int phase = PHASE_SURVEYING;
    /**
     * Progress counters for the terrain and decoration passes; both are reset to 0 by locateAt and
     * upgradeGeneration.
     */
    private int terrainCursor;
    private int decorationCursor;
    private int primaryNestX;
    private int primaryNestY;
    private int primaryNestZ;
    /**
     * The nest coordinates default to 0,0,0, so this flag is what tells a real nest from an unset
     * one.
     */
    private boolean primaryNestSet;
    private long lastPopulationTick;
    private long lastPreyRecoveryTick;
    private long lastRaptorRecoveryTick;
    private long lastBrachiosaurusRecoveryTick;
    private long lastTyrannosaurusRecoveryTick;
    private int generationVersion = CURRENT_GENERATION_VERSION;
    /**
     * True only from upgradeGeneration until completeGeneration or locateAt clears it.
     */
    private boolean expansionUpgrade;

    /**
     * Returns the instance already held by the level, otherwise decodes it from saved data,
     * otherwise constructs a fresh one with the field defaults.
     */
    public static PrehistoricIslandSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Missing keys fall back to the field initialisers' defaults, except the two keys handled with
     * contains below.
     */
    public static PrehistoricIslandSavedData load(CompoundTag tag) {
        PrehistoricIslandSavedData data = new PrehistoricIslandSavedData();
        data.located = tag.getBooleanOr("Located", false);
        data.centerX = tag.getIntOr("CenterX", 0);
        data.centerZ = tag.getIntOr("CenterZ", 0);
        data.searchAttempt = tag.getIntOr("SearchAttempt", 0);
        // The contains check keeps an absent score at -1; reading it as 0 would let a first
        // candidate scoring 0 fail the strict greater-than test in considerSurveyCandidate and
        // never be recorded.
        data.bestOceanScore = tag.contains("BestOceanScore") ? tag.getIntOr("BestOceanScore", 0) : -1;
        data.bestX = tag.getIntOr("BestX", 0);
        data.bestZ = tag.getIntOr("BestZ", 0);
        data.phase = tag.getIntOr("Phase", PHASE_SURVEYING);
        data.terrainCursor = tag.getIntOr("TerrainCursor", 0);
        data.decorationCursor = tag.getIntOr("DecorationCursor", 0);
        data.primaryNestX = tag.getIntOr("PrimaryNestX", 0);
        data.primaryNestY = tag.getIntOr("PrimaryNestY", 0);
        data.primaryNestZ = tag.getIntOr("PrimaryNestZ", 0);
        data.primaryNestSet = tag.getBooleanOr("PrimaryNestSet", false);
        data.lastPopulationTick = tag.getLongOr("LastPopulationTick", 0L);
        data.lastPreyRecoveryTick = tag.getLongOr("LastPreyRecoveryTick", 0L);
        data.lastRaptorRecoveryTick = tag.getLongOr("LastRaptorRecoveryTick", 0L);
        data.lastBrachiosaurusRecoveryTick = tag.getLongOr("LastBrachiosaurusRecoveryTick", 0L);
        data.lastTyrannosaurusRecoveryTick = tag.getLongOr("LastTyrannosaurusRecoveryTick", 0L);
        data.generationVersion = tag.contains("GenerationVersion") ? tag.getIntOr("GenerationVersion", 0) : 1;
        data.expansionUpgrade = tag.getBooleanOr("ExpansionUpgrade", false);
        return data;
    }

    /**
     * Writes every field under the same key load reads, filling and returning the tag that is
     * passed in rather than a new one.
     */
    public CompoundTag save(CompoundTag tag) {
        tag.putBoolean("Located", located);
        tag.putInt("CenterX", centerX);
        tag.putInt("CenterZ", centerZ);
        tag.putInt("SearchAttempt", searchAttempt);
        tag.putInt("BestOceanScore", bestOceanScore);
        tag.putInt("BestX", bestX);
        tag.putInt("BestZ", bestZ);
        tag.putInt("Phase", phase);
        tag.putInt("TerrainCursor", terrainCursor);
        tag.putInt("DecorationCursor", decorationCursor);
        tag.putInt("PrimaryNestX", primaryNestX);
        tag.putInt("PrimaryNestY", primaryNestY);
        tag.putInt("PrimaryNestZ", primaryNestZ);
        tag.putBoolean("PrimaryNestSet", primaryNestSet);
        tag.putLong("LastPopulationTick", lastPopulationTick);
        tag.putLong("LastPreyRecoveryTick", lastPreyRecoveryTick);
        tag.putLong("LastRaptorRecoveryTick", lastRaptorRecoveryTick);
        tag.putLong("LastBrachiosaurusRecoveryTick", lastBrachiosaurusRecoveryTick);
        tag.putLong("LastTyrannosaurusRecoveryTick", lastTyrannosaurusRecoveryTick);
        tag.putInt("GenerationVersion", generationVersion);
        tag.putBoolean("ExpansionUpgrade", expansionUpgrade);
        return tag;
    }

    public boolean isLocated() {
        return located;
    }

    /**
     * Only X and Z are stored, so the caller supplies the height; the result is 0,y,0 until
     * locateAt has run.
     */
    public BlockPos center(int y) {
        return new BlockPos(centerX, y, centerZ);
    }

    public int centerX() {
        return centerX;
    }

    public int centerZ() {
        return centerZ;
    }

    public int searchAttempt() {
        return searchAttempt;
    }

    public int bestOceanScore() {
        return bestOceanScore;
    }

    public int bestX() {
        return bestX;
    }

    public int bestZ() {
        return bestZ;
    }

    public int phase() {
        return phase;
    }

    public int terrainCursor() {
        return terrainCursor;
    }

    public int decorationCursor() {
        return decorationCursor;
    }

    public boolean hasPrimaryNest() {
        return primaryNestSet;
    }

    /**
     * Gives 0,0,0 when hasPrimaryNest is false, so callers check that first.
     */
    public BlockPos primaryNest() {
        return new BlockPos(primaryNestX, primaryNestY, primaryNestZ);
    }

    public long lastPopulationTick() {
        return lastPopulationTick;
    }

    public long lastPreyRecoveryTick() {
        return lastPreyRecoveryTick;
    }

    public long lastRaptorRecoveryTick() {
        return lastRaptorRecoveryTick;
    }

    public long lastBrachiosaurusRecoveryTick() {
        return lastBrachiosaurusRecoveryTick;
    }

    public long lastTyrannosaurusRecoveryTick() {
        return lastTyrannosaurusRecoveryTick;
    }

    public int generationVersion() {
        return generationVersion;
    }

    public boolean isExpansionUpgrade() {
        return expansionUpgrade;
    }

    /**
     * Counts every attempt but replaces the best only on a strictly higher score, so ties keep the
     * earlier site: scores 5 at (100,0) then 5 at (200,0) leave best at (100,0) with searchAttempt
     * 2.
     */
    public void considerSurveyCandidate(int candidateX, int candidateZ, int oceanScore) {
        this.searchAttempt++;
        if (oceanScore > this.bestOceanScore) {
            this.bestOceanScore = oceanScore;
            this.bestX = candidateX;
            this.bestZ = candidateZ;
        }
        setDirty();
    }

    /**
     * Fixes the site and restarts generation at READY with zeroed cursors; the survey results, the
     * nest and the tick fields are left as they were.
     */
    public void locateAt(int centerX, int centerZ) {
        this.located = true;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.phase = PHASE_READY;
        this.terrainCursor = 0;
        this.decorationCursor = 0;
        this.generationVersion = CURRENT_GENERATION_VERSION;
        this.expansionUpgrade = false;
        setDirty();
    }

    /**
     * Keeps the located center and the nest but restarts at TERRAIN, skipping READY, and zeroes
     * all five tick fields so every population and recovery timer counts from tick 0 again.
     */
    public void upgradeGeneration() {
        this.generationVersion = CURRENT_GENERATION_VERSION;
        this.expansionUpgrade = true;
        this.phase = PHASE_TERRAIN;
        this.terrainCursor = 0;
        this.decorationCursor = 0;
        this.lastPopulationTick = 0L;
        this.lastPreyRecoveryTick = 0L;
        this.lastRaptorRecoveryTick = 0L;
        this.lastBrachiosaurusRecoveryTick = 0L;
        this.lastTyrannosaurusRecoveryTick = 0L;
        setDirty();
    }

    /**
     * Clears the expansion flag but leaves both cursors at their final values.
     */
    public void completeGeneration() {
        this.phase = PHASE_COMPLETE;
        this.expansionUpgrade = false;
        setDirty();
    }

    public void setPhase(int phase) {
        this.phase = phase;
        setDirty();
    }

    public void setTerrainCursor(int terrainCursor) {
        this.terrainCursor = terrainCursor;
        setDirty();
    }

    public void setDecorationCursor(int decorationCursor) {
        this.decorationCursor = decorationCursor;
        setDirty();
    }

    /**
     * Copies the three coordinates out as ints, so later changes to a mutable position passed in
     * do not alter the stored nest.
     */
    public void setPrimaryNest(BlockPos pos) {
        this.primaryNestSet = true;
        this.primaryNestX = pos.getX();
        this.primaryNestY = pos.getY();
        this.primaryNestZ = pos.getZ();
        setDirty();
    }

    /**
     * These tick setters store whatever value they are given, and upgradeGeneration is the only
     * method here that resets them.
     */
    public void setLastPopulationTick(long lastPopulationTick) {
        this.lastPopulationTick = lastPopulationTick;
        setDirty();
    }

    public void setLastPreyRecoveryTick(long lastPreyRecoveryTick) {
        this.lastPreyRecoveryTick = lastPreyRecoveryTick;
        setDirty();
    }

    public void setLastRaptorRecoveryTick(long lastRaptorRecoveryTick) {
        this.lastRaptorRecoveryTick = lastRaptorRecoveryTick;
        setDirty();
    }

    public void setLastBrachiosaurusRecoveryTick(long lastBrachiosaurusRecoveryTick) {
        this.lastBrachiosaurusRecoveryTick = lastBrachiosaurusRecoveryTick;
        setDirty();
    }

    public void setLastTyrannosaurusRecoveryTick(long lastTyrannosaurusRecoveryTick) {
        this.lastTyrannosaurusRecoveryTick = lastTyrannosaurusRecoveryTick;
        setDirty();
    }
}
