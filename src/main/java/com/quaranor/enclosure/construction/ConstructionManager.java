/*
 * Keeps the level's construction sites in a saved map keyed by site id and moves them forward on
 * the server tick. Each tick splits one shared block budget across the sites in insertion order.
 * For each site, advance walks a stage and block cursor over the site's recomputed plan, places
 * blocks, and in survival takes one item per block. It also tells the owner about progress and
 * asks the enclosure manager for a boundary scan around perimeter stages. Finished sites are
 * removed after the loop, and save and load write the map to a single list tag and read it back.
 */
package com.quaranor.enclosure.construction;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.blueprint.Blueprint;
import com.quaranor.enclosure.blueprint.BlueprintPlacement;
import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.blueprint.proc.BuildSector;
import com.quaranor.enclosure.core.EnclosureManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Level-saved set of active construction sites, advanced on the server tick. Builds
 * write block states directly; in survival, blocks are consumed from the online
 * owner's inventory while they are in range, pausing when an item runs out.
 */
public final class ConstructionManager extends SavedData {

    /**
     * Used as the path of the identifier under which the level's data storage keeps this data.
     */
    private static final String NAME = "extinction_echoes_construction";

    /**
     * Builds an empty manager when none is stored and converts between the stored compound tag and
     * a manager through load and save.
     */
    private static final SavedDataType<ConstructionManager> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("extinction_echoes", NAME),
            ConstructionManager::new,
            CompoundTag.CODEC.xmap(ConstructionManager::load, m -> m.save(new CompoundTag())));

    /**
     * Per-tick block caps: creative sites get up to 512 blocks a tick, survival sites up to 96,
     * and all sites together share 1024.
     */
    private static final int CREATIVE_BUDGET = 512;
    private static final int SURVIVAL_BUDGET = 96;
    private static final int GLOBAL_BUDGET = 1024;
    /**
     * Squared, because it is compared against distanceToSqr; the owner's own Y is used there, so
     * only horizontal distance counts.
     */
    private static final double SUPPLY_RANGE_SQR = 96.0D * 96.0D;

    /**
     * Insertion order means older sites are visited first in tick and get first claim on the
     * shared budget.
     */
    private final Map<UUID, ConstructionSite> sites = new LinkedHashMap<>();

    /**
     * Creates and registers an empty manager on first access.
     */
    public static ConstructionManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public Collection<ConstructionSite> sites() {
        return sites.values();
    }

    @Nullable
    public ConstructionSite begin(ServerLevel level, Blueprint blueprint, BlueprintPlacement.Plan plan,
                                  BlockPos anchor, Rotation rotation, boolean mirror, Player owner) {
        // An empty plan gives no site; the site later recomputes its own stages from the anchor
        // instead of keeping this plan.
        if (plan.stages().isEmpty()) return null;
        // Creative mode is taken from the owner's instabuild ability once, here, and stays fixed
        // for the site's lifetime.
        ConstructionSite site = new ConstructionSite(UUID.randomUUID(), blueprint.id(), anchor,
                rotation, mirror, plan.baseY(), owner.getUUID(), owner.getAbilities().instabuild);
        sites.put(site.id(), site);
        setDirty();
        return site;
    }

    public boolean cancel(UUID id) {
        boolean removed = sites.remove(id) != null;
        if (removed) setDirty();
        return removed;
    }

    /**
     * Returns the first unfinished site, in insertion order, whose blueprint footprint plus a
     * margin covers pos horizontally; Y is not checked.
     */
    @Nullable
    public ConstructionSite siteAt(ServerLevel level, BlockPos pos) {
        for (ConstructionSite s : sites.values()) {
            if (s.finished()) continue;
            Blueprint bp = Blueprints.server().get(s.blueprintId());
            if (bp == null) continue;
            // Half the larger horizontal size plus 8; a 40 by 24 blueprint gives 20 + 8 = 28
            // blocks on each side of the anchor.
            int reach = Math.max(bp.sizeX(), bp.sizeZ()) / 2 + 8;
            if (Math.abs(pos.getX() - s.anchor().getX()) <= reach
                    && Math.abs(pos.getZ() - s.anchor().getZ()) <= reach) return s;
        }
        return null;
    }

    /** True when a running site near pos is still building its perimeter. */
    public static boolean suppressesBoundaryScan(ServerLevel level, BlockPos pos) {
        // Uses get rather than computeIfAbsent, so this query never creates saved data for the
        // level.
        ConstructionManager manager = level.getDataStorage().get(TYPE);
        if (manager == null || manager.sites.isEmpty()) return false;
        ConstructionSite site = manager.siteAt(level, pos);
        return site != null && !site.paused() && site.perimeterIncomplete(level);
    }

    public void tick(ServerLevel level) {
        if (sites.isEmpty()) return;
        int budget = GLOBAL_BUDGET;
        List<UUID> finished = new ArrayList<>();
        for (ConstructionSite site : sites.values()) {
            // Once the budget is spent, the remaining sites, including already finished ones, wait
            // for a later tick.
            if (budget <= 0) break;
            if (site.finished()) {
                finished.add(site.id());
                continue;
            }
            // The budget is reduced by the blocks actually placed, not by the limit; for example,
            // ten survival sites placing 96 each leave 64 for the eleventh.
            budget -= advance(level, site, Math.min(budget, site.creative() ? CREATIVE_BUDGET : SURVIVAL_BUDGET));
            if (site.finished()) finished.add(site.id());
        }
        // Removal happens after the loop so the map is not changed while it is being iterated.
        for (UUID id : finished) sites.remove(id);
        // Any placed block or removed site marks the data for saving.
        if (!finished.isEmpty() || budget < GLOBAL_BUDGET) setDirty();
    }

    private int advance(ServerLevel level, ConstructionSite site, int limit) {
        List<BlueprintPlacement.Stage> stages = site.stages(level);
        // No stages means the blueprint is unknown or the plan is empty; the site ends without any
        // message.
        if (stages.isEmpty()) {
            site.markFinished();
            return 0;
        }
        ServerPlayer owner = site.owner() == null ? null
                : level.getServer().getPlayerList().getPlayer(site.owner());
        boolean survival = !site.creative();
        // A survival site waits silently, without touching its paused flag, while the owner is
        // offline, in another level, or out of range.
        if (survival && (owner == null
                || owner.level() != level
                || owner.distanceToSqr(site.anchor().getX() + 0.5D, owner.getY(),
                site.anchor().getZ() + 0.5D) > SUPPLY_RANGE_SQR)) {
            return 0;
        }

        // The cursor is worked on in local copies and written back with site.advance before every
        // return.
        int placed = 0;
        int stage = site.stageIndex();
        int block = site.blockIndex();
        while (placed < limit) {
            if (stage >= stages.size()) {
                site.advance(stage, 0);
                site.markFinished();
                announce(owner, Component.translatable(
                        Enclosures.tk("construction.complete"), blueprintName(site)));
                requestBoundaryScan(level, site, stages);
                return placed;
            }
            BlueprintPlacement.Stage current = stages.get(stage);
            List<BlueprintPlacement.PlannedBlock> blocks = current.blocks();
            // Moving to the next stage costs nothing against the limit; finishing a perimeter
            // stage triggers a boundary scan before the announcement.
            if (block >= blocks.size()) {
                BuildSector completed = current.sector();
                stage++;
                block = 0;
                site.advance(stage, block);
                if (completed == BuildSector.PERIMETER) requestBoundaryScan(level, site, stages);
                announce(owner, Component.translatable(
                        Enclosures.tk("construction.sector"),
                        completed.displayName(), blueprintName(site)));
                continue;
            }
            BlueprintPlacement.PlannedBlock planned = blocks.get(block);
            // Blocks already in the planned state are skipped without using items or counting
            // toward the limit.
            if (level.getBlockState(planned.pos()) == planned.state()) {
                block++;
                continue;
            }
            // In survival, air and blocks without an item form are placed for free.
            if (survival && !planned.state().isAir()) {
                Item item = planned.state().getBlock().asItem();
                // On a shortage the cursor stays on the unplaced block and the site pauses. A paused
                // site retries that block every tick, announces only the first shortage, and is
                // unpaused once the owner can pay for it.
                if (item != Items.AIR && !take(owner, item)) {
                    site.advance(stage, block);
                    if (site.paused()) return placed;
                    site.setPaused(true);
                    site.setWaitingFor(item.getDescriptionId());
                    announce(owner, Component.translatable(
                            Enclosures.tk("construction.waiting"),
                            Component.translatable(item.getDescriptionId())));
                    return placed;
                }
                // A successful payment clears the pause and, through setPaused, the waiting item.
                site.setPaused(false);
            }
            level.setBlock(planned.pos(), planned.state(), Block.UPDATE_ALL);
            block++;
            placed++;
        }
        // The limit was reached mid-stage, so the cursor is saved to resume from here next tick.
        site.advance(stage, block);
        return placed;
    }

    /**
     * Marks a barrier change at the first block of the first non-empty perimeter stage only.
     */
    private void requestBoundaryScan(ServerLevel level, ConstructionSite site,
                                     List<BlueprintPlacement.Stage> stages) {
        for (BlueprintPlacement.Stage stage : stages) {
            if (stage.sector() == BuildSector.PERIMETER && !stage.blocks().isEmpty()) {
                EnclosureManager.get(level).markBarrierChanged(level, stage.blocks().getFirst().pos());
                break;
            }
        }
    }

    /**
     * Takes one item from the first matching stack that getNonEquipmentItems returns; returns
     * false if no such stack is found.
     */
    private static boolean take(ServerPlayer owner, Item item) {
        for (ItemStack stack : owner.getInventory().getNonEquipmentItems()) {
            if (stack.is(item) && !stack.isEmpty()) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * The owner may be null here for creative sites whose owner is offline.
     */
    private static void announce(@Nullable ServerPlayer owner, Component message) {
        if (owner != null) owner.sendSystemMessage(message);
    }

    /**
     * Falls back to the identifier's path when the blueprint is no longer registered.
     */
    private static Component blueprintName(ConstructionSite site) {
        Blueprint bp = Blueprints.server().get(site.blueprintId());
        return bp == null ? Component.literal(site.blueprintId().getPath()) : bp.displayName();
    }

    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (ConstructionSite s : sites.values()) list.add(s.save());
        tag.put("Sites", list);
        return tag;
    }

    /**
     * Entries that fail to parse, and sites already finished, are dropped while loading.
     */
    public static ConstructionManager load(CompoundTag tag) {
        ConstructionManager m = new ConstructionManager();
        ListTag list = tag.getListOrEmpty("Sites");
        for (int i = 0; i < list.size(); i++) {
            ConstructionSite s = ConstructionSite.load(list.getCompoundOrEmpty(i));
            if (s != null && !s.finished()) m.sites.put(s.id(), s);
        }
        return m;
    }
}
