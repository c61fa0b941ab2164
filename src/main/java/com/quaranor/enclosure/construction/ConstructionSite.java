package com.quaranor.enclosure.construction;

import com.quaranor.enclosure.blueprint.Blueprint;
import com.quaranor.enclosure.blueprint.BlueprintPlacement;
import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.blueprint.proc.BuildSector;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;

/**
 * A begun build. Identity and stage persist in the level's ConstructionManager;
 * the placement plan itself is recomputed from the anchor, so an in-progress
 * blueprint survives a server restart mid-build.
 */
public final class ConstructionSite {

    private final UUID id;
    private final Identifier blueprintId;
    private final BlockPos anchor;
    private final Rotation rotation;
    private final boolean mirror;
    private final int baseY;
    @Nullable private final UUID owner;
    private final boolean creative;

    /**
     * Cursor: blockIndex is the next block in stage stageIndex. A stageIndex equal to the stage
     * count means the plan is done.
     */
    private int stageIndex;
    private int blockIndex;
    private boolean paused;
    private boolean finished;
    /** Description id of the item the site is waiting on. */
    @Nullable private String waitingFor;

    /** Lazily computed; not persisted. */
    @Nullable private List<BlueprintPlacement.Stage> stages;
    /**
     * Valid only after stages() has computed the plan.
     */
    private int totalBlocks;

    public ConstructionSite(UUID id, Identifier blueprintId, BlockPos anchor, Rotation rotation,
                            boolean mirror, int baseY, @Nullable UUID owner, boolean creative) {
        this.id = id;
        this.blueprintId = blueprintId;
        // Copied with immutable() so a mutable position passed in cannot move the site.
        this.anchor = anchor.immutable();
        this.rotation = rotation;
        this.mirror = mirror;
        this.baseY = baseY;
        this.owner = owner;
        this.creative = creative;
    }

    public UUID id() { return id; }
    public Identifier blueprintId() { return blueprintId; }
    public BlockPos anchor() { return anchor; }
    @Nullable public UUID owner() { return owner; }
    public boolean creative() { return creative; }
    public boolean finished() { return finished; }

    public boolean paused() { return paused; }
    /**
     * Unpausing clears the waiting item.
     */
    public void setPaused(boolean paused) { this.paused = paused; if (!paused) waitingFor = null; }
    @Nullable public String waitingFor() { return waitingFor; }
    void setWaitingFor(@Nullable String item) { this.waitingFor = item; }

    /**
     * Drops the cached plan. A later stages() call computes it again.
     */
    void markFinished() { finished = true; stages = null; }

    /**
     * Computed on first use against the current level and then cached. An unknown blueprint caches
     * an empty plan.
     */
    public List<BlueprintPlacement.Stage> stages(ServerLevel level) {
        if (stages != null) return stages;
        Blueprint bp = Blueprints.server().get(blueprintId);
        if (bp == null) {
            stages = List.of();
            return stages;
        }
        stages = BlueprintPlacement.compute(level, bp, anchor, rotation, mirror, null).stages();
        totalBlocks = 0;
        for (BlueprintPlacement.Stage s : stages) totalBlocks += s.blocks().size();
        return stages;
    }

    /** The sector currently being worked, or null when done. */
    @Nullable
    public BuildSector currentSector(ServerLevel level) {
        List<BlueprintPlacement.Stage> list = stages(level);
        // Null once the cursor is past the last stage.
        return stageIndex < list.size() ? list.get(stageIndex).sector() : null;
    }

    /** True while the perimeter sector is the one being built. */
    public boolean perimeterIncomplete(ServerLevel level) {
        return currentSector(level) == BuildSector.PERIMETER;
    }

    public int percentComplete(ServerLevel level) {
        List<BlueprintPlacement.Stage> list = stages(level);
        // With no plan, only a finished site reports 100.
        if (list.isEmpty() || totalBlocks <= 0) return finished ? 100 : 0;
        int done = blockIndex;
        for (int i = 0; i < stageIndex && i < list.size(); i++) done += list.get(i).blocks().size();
        // Stages of 40 and 60 blocks, with the cursor at stage 1, block 15: done = 40 + 15 = 55,
        // and 55 * 100 / 100 = 55%. The result is clamped to 0..100.
        return Math.min(100, Math.max(0, done * 100 / totalBlocks));
    }

    public int sectorPercent(ServerLevel level) {
        List<BlueprintPlacement.Stage> list = stages(level);
        if (stageIndex >= list.size()) return 100;
        int total = list.get(stageIndex).blocks().size();
        // Block 15 of a 60-block stage gives 25. An empty stage counts as 100.
        return total <= 0 ? 100 : Math.min(100, blockIndex * 100 / total);
    }

    public int stageIndex() { return stageIndex; }
    public int blockIndex() { return blockIndex; }

    void advance(int stageIndex, int blockIndex) {
        this.stageIndex = stageIndex;
        this.blockIndex = blockIndex;
    }

    /** The remaining plan, current stage included. */
    public List<BlueprintPlacement.Stage> remainingStages(ServerLevel level) {
        List<BlueprintPlacement.Stage> list = stages(level);
        // A view of the cached plan starting at the current stage.
        return stageIndex >= list.size() ? List.of() : list.subList(stageIndex, list.size());
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The plan itself is not saved; only identity and the cursor's stage are.
        tag.store("Id", UUIDUtil.CODEC, id);
        tag.putString("Blueprint", blueprintId.toString());
        tag.putLong("Anchor", anchor.asLong());
        tag.putString("Rotation", rotation.name());
        tag.putBoolean("Mirror", mirror);
        tag.putInt("BaseY", baseY);
        if (owner != null) tag.store("Owner", UUIDUtil.CODEC, owner);
        tag.putBoolean("Creative", creative);
        tag.putInt("Stage", stageIndex);
        tag.putBoolean("Paused", paused);
        tag.putBoolean("Finished", finished);
        return tag;
    }

    @Nullable
    public static ConstructionSite load(CompoundTag tag) {
        Identifier blueprint = Identifier.tryParse(tag.getStringOr("Blueprint", ""));
        // A missing id or unparseable blueprint id yields null, and the manager skips it.
        if (blueprint == null || tag.read("Id", UUIDUtil.CODEC).isEmpty()) return null;
        Rotation rotation;
        try {
            rotation = Rotation.valueOf(tag.getStringOr("Rotation", ""));
        } catch (IllegalArgumentException e) {
            // Unknown rotation names fall back to NONE.
            rotation = Rotation.NONE;
        }
        ConstructionSite site = new ConstructionSite(
                tag.read("Id", UUIDUtil.CODEC).orElse(null),
                blueprint,
                BlockPos.of(tag.getLongOr("Anchor", 0L)),
                rotation,
                tag.getBooleanOr("Mirror", false),
                tag.getIntOr("BaseY", 0),
                tag.read("Owner", UUIDUtil.CODEC).isPresent()
                        ? tag.read("Owner", UUIDUtil.CODEC).orElse(null) : null,
                tag.getBooleanOr("Creative", false));
        // A negative stage is clamped to 0. A stage past the end makes advance finish the site.
        // The stage is walked again from its first block: the plan recomputed against the
        // half-built level can list fewer blocks, and blocks already in place are skipped for free.
        site.stageIndex = Math.max(0, tag.getIntOr("Stage", 0));
        site.paused = tag.getBooleanOr("Paused", false);
        site.finished = tag.getBooleanOr("Finished", false);
        return site;
    }
}
