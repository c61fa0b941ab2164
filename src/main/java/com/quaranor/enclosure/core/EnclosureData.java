/*
 * Holds the mutable state of one enclosure: identity and owner, the traced interior and boundary,
 * gates and placed fixtures, per-segment fence wear, the fence grade tally and derived containment
 * tier, power, habitat and comfort readings, residents, alerts and status. A topology pass calls
 * resetGradeCounts, then addGrade once per segment, then recomputeNominalTier. effectiveTier then
 * steps that nominal tier down using the worst condition in the sparse integrity map. Changes to
 * power or alert state refill FIFO queues of packed block positions through the
 * request...IfChanged methods, which compare the live flag with the flag last queued. save and
 * load move the persisted fields to and from an NBT CompoundTag, and load fills absent keys with
 * defaults.
 */
package com.quaranor.enclosure.core;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.creature.zone.HabitatZoneMap;
import com.quaranor.enclosure.fence.FenceGrade;
import com.quaranor.enclosure.species.SpatialAssessment;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public final class EnclosureData {

    /** Fence segment integrity is 0–100 (100 = good as new). */
    public static final int INTACT = 100;


    /**
     * Final and used as the key for HabitatZoneMap.invalidate in setInterior; load generates a
     * random one when the tag has none.
     */
    private final UUID id;
    private int displayNumber;
    @Nullable private UUID owner;
    private String ownerName = "";
    @Nullable private BlockPos controllerPos;

    private InteriorMask interior = InteriorMask.empty();
    /**
     * Boundary blocks stored as BlockPos.asLong keys; the integrity map, the power visual queue
     * and findWeakestSegmentNear all work on these same packed longs.
     */
    private final LongSet boundary = new LongOpenHashSet();

    /**
     * LinkedHashMap keeps gates in insertion order, and save writes them in that order.
     */
    private final Map<BlockPos, GateState> gates = new LinkedHashMap<>();

    private final Set<BlockPos> feeders = new HashSet<>();
    private final Set<BlockPos> shelters = new HashSet<>();
    private final Set<BlockPos> viewingStructures = new HashSet<>();
    private final Set<BlockPos> powerUnits = new HashSet<>();
    private final Set<BlockPos> cameras = new HashSet<>();
    private final Set<BlockPos> beacons = new HashSet<>();

    /**
     * Packed beacon positions queued by requestBeaconVisualIfChanged; the deque is returned live
     * so callers can poll entries off it.
     */
    private final ArrayDeque<Long> pendingBeaconVisual = new ArrayDeque<>();

    /**
     * Whether the beacons were last queued as lit, meaning some alert was active; used to queue
     * them only when that changes.
     */
    private boolean beaconVisual;

    /**
     * Sparse wear map: only damaged segments are stored, as a byte condition 0–99. A missing key
     * means intact, so a fresh perimeter needs no entries.
     */
    private final Long2ByteMap integrity = new Long2ByteOpenHashMap();

    /** Count of boundary segments per {@link FenceGrade}. */
    private final int[] gradeCounts = new int[FenceGrade.values().length];

    /**
     * Derived by recomputeNominalTier from gradeCounts, or restored by load; NONE until a grade
     * has been counted.
     */
    private ContainmentTier nominalTier = ContainmentTier.NONE;

    /**
     * Live power flag, compared against poweredVisual by requestPowerVisualIfChanged;
     * recomputeNominalTier reads its own argument, not this field.
     */
    private boolean powered;

    /** True while the perimeter runs on backup power. */
    private boolean onBackupPower;

    /** True once the perimeter includes a grade that needs power. */
    private boolean powerRequired;

    /** The powered flag last queued for boundary visual updates. */
    private boolean poweredVisual;

    /**
     * Packed boundary positions queued when the powered flag flips on a perimeter that needs
     * power.
     */
    private final ArrayDeque<Long> pendingPowerVisual = new ArrayDeque<>();

    private HabitatMetrics habitat = HabitatMetrics.UNKNOWN;

    /** Spatial suitability for this enclosure's resident species (environment-versus-demand). */
    private SpatialAssessment spatial = SpatialAssessment.UNKNOWN;

    /** Aggregated viewing quality. -1 = not computed. */
    private int viewability = -1;

    /** Comfort averages for display; {@code -1} before the first scan. */
    private int averageComfort = -1;
    private int minComfort = -1;

    /** Feeder food level 0–100; {@code -1} when not known. */
    private int foodPercent = -1;

    /**
     * residents and escaped are kept so that escaped only holds current residents, through
     * addResident, removeResident and markEscaped.
     */
    private final Set<UUID> residents = new HashSet<>();
    private final Set<UUID> escaped = new HashSet<>();

    /** Resident count per species for the dashboard. */
    private final Map<Identifier, Integer> speciesCounts = new HashMap<>();

    /**
     * Active alerts; requestBeaconVisualIfChanged treats a non-empty set as beacons lit.
     */
    private final EnumSet<AlertType> alerts = EnumSet.noneOf(AlertType.class);

    private Status status = Status.INCOMPLETE;
    /**
     * Counts breaches until resetBreachCount sets it back to 0.
     */
    private int breachCount;

    /** Game tick of the last boundary/interior reconstruction, or {@link Long#MIN_VALUE} if none. */
    private long lastTopologyTick = Long.MIN_VALUE;

    /** Game tick of the last habitat recalculation, or {@link Long#MIN_VALUE} if none. */
    private long lastHabitatTick = Long.MIN_VALUE;

    /**
     * Set by the topology rebuild through setTopologyValid and persisted by save.
     */
    private boolean topologyValid;

    public EnclosureData(UUID id, int displayNumber) {
        this.id = id;
        this.displayNumber = displayNumber;
    }


    public UUID id() { return id; }

    public int displayNumber() { return displayNumber; }

    public void setDisplayNumber(int displayNumber) { this.displayNumber = displayNumber; }

    /** Display name built from the two-digit display number. */
    public Component displayName() {
        // %02d pads to two digits, so display number 7 reads as "07"; numbers of 100 or more print
        // in full.
        return Component.translatable(Enclosures.tk("enclosure.name"), String.format("%02d", displayNumber));
    }

    @Nullable public UUID owner() { return owner; }

    public String ownerName() { return ownerName; }

    public void setOwner(@Nullable UUID owner, String ownerName) {
        this.owner = owner;
        // A null owner name is stored as an empty string, so ownerName() never returns null.
        this.ownerName = ownerName == null ? "" : ownerName;
    }

    @Nullable public BlockPos controllerPos() { return controllerPos; }

    public void setControllerPos(@Nullable BlockPos pos) {
        // Stores an immutable copy, so a MutableBlockPos passed in cannot change the stored
        // controller later.
        this.controllerPos = pos == null ? null : pos.immutable();
    }


    public InteriorMask interior() { return interior; }

    public void setInterior(InteriorMask interior) {
        // A topology change reshapes the habitat zone grid, so the cached map is dropped.
        HabitatZoneMap.invalidate(id);
        this.interior = interior;
    }

    public LongSet boundary() { return boundary; }

    /**
     * Area comes from the interior mask, so it changes only when setInterior installs a new mask.
     */
    public int area() { return interior.area(); }

    /** {@code true} when the boundary/interior were successfully traced on the last rebuild. */
    public boolean isTopologyValid() { return topologyValid; }

    public void setTopologyValid(boolean topologyValid) { this.topologyValid = topologyValid; }

    /** Game tick of the last boundary/interior rebuild; {@link Long#MIN_VALUE} if never rebuilt. */
    public long lastTopologyTick() { return lastTopologyTick; }

    public void setLastTopologyTick(long tick) { this.lastTopologyTick = tick; }

    /** Game tick of the last habitat recalculation; {@link Long#MIN_VALUE} if never calculated. */
    public long lastHabitatTick() { return lastHabitatTick; }

    public void setLastHabitatTick(long tick) { this.lastHabitatTick = tick; }

    public boolean containsPosition(double x, double z) { return interior.containsPosition(x, z); }

    public boolean isBoundary(BlockPos pos) { return boundary.contains(pos.asLong()); }


    /** Stamps the grade tally during a topology trace; resets before each trace pass. */
    public void resetGradeCounts() {
        // Must run before the addGrade calls of a trace, or counts pile up across passes. It is
        // also the only place powerRequired goes back to false, because addGrade only ever sets it
        // true.
        Arrays.fill(gradeCounts, 0);
        this.powerRequired = false;
    }

    public void addGrade(FenceGrade grade) {
        gradeCounts[grade.ordinal()]++;
        // Any single grade that needs power marks the whole perimeter as needing power.
        if (grade.needsPower()) this.powerRequired = true;
    }

    public int gradeCount(FenceGrade grade) { return gradeCounts[grade.ordinal()]; }

    /** Whether the perimeter includes a grade that depends on power. */
    public boolean powerRequired() { return powerRequired; }

    /** Sets the nominal tier to the weakest effective tier among the grades present. */
    public void recomputeNominalTier(boolean powered) {
        // Walks every grade that has at least one segment. The first one sets the tier, and each
        // later one keeps the weaker of the two, so a perimeter mixing a strong and a weak grade
        // is rated as the weak one. With no segments counted, the tier stays NONE.
        ContainmentTier tier = ContainmentTier.NONE;
        boolean any = false;
        for (FenceGrade grade : FenceGrade.values()) {
            if (gradeCounts[grade.ordinal()] > 0) {
                // Uses the powered argument, so a caller can rate the perimeter as if powered or
                // unpowered without changing the stored flag.
                ContainmentTier t = grade.effectiveTier(powered);
                tier = any ? ContainmentTier.weakest(tier, t) : t;
                any = true;
            }
        }
        this.nominalTier = any ? tier : ContainmentTier.NONE;
    }

    public ContainmentTier nominalTier() { return nominalTier; }

    /**
     * The tier actually held right now: the nominal tier stepped down by the worst
     * segment condition; NONE when breached or when the perimeter is demolished.
     */
    public ContainmentTier effectiveTier() {
        if (status == Status.BREACHED) return ContainmentTier.NONE;
        // An empty boundary gives 0 here, so a perimeter with no segments rates NONE.
        int worst = worstSegmentCondition();
        if (worst <= 0) return ContainmentTier.NONE; // demolished perimeter
        final int penalty;
        // Example: with a nominal level of 3, a worst segment at 45 gives penalty 1 and level 2,
        // and a worst at 20 gives penalty 2 and level 1. Math.max keeps the level from going below
        // 0.
        if (worst >= 60) {
            penalty = 0;
        } else if (worst >= 30) {
            penalty = 1;
        } else {
            penalty = 2;
        }
        return ContainmentTier.ofLevel(Math.max(0, nominalTier.level() - penalty));
    }


    /** 0–100 condition of a boundary block's fence segment; untracked = intact. */
    public int conditionAt(BlockPos pos) {
        byte v = integrity.get(pos.asLong());
        // The fastutil map returns 0 for an absent key, so containsKey tells a missing entry
        // (intact, 100) apart from a stored 0 (fully broken). Stored values are clamped to 0–100
        // on read.
        return v == 0 && !integrity.containsKey(pos.asLong()) ? INTACT : Mth.clamp(v, 0, INTACT);
    }

    /**
     * Wears a fence segment down by {@code amount} percent and returns the remaining
     * condition. Intact segments are never stored.
     */
    public int damageSegment(BlockPos pos, int amount) {
        long key = pos.asLong();
        // An untracked key starts at INTACT. A negative amount is treated as 0, so this call never
        // raises condition.
        int condition = integrity.containsKey(key) ? Mth.clamp(integrity.get(key), 0, INTACT) : INTACT;
        condition = Mth.clamp(condition - Math.max(0, amount), 0, INTACT);
        // Example: an intact segment hit for 30 goes from 100 to 70 and is stored as 70. A segment
        // that ends at 100 is removed rather than stored, which keeps the map to damaged segments
        // only.
        if (condition >= INTACT) {
            integrity.remove(key);
        } else {
            integrity.put(key, (byte) condition);
        }
        return condition;
    }

    /** Restores {@code amount} percent of condition; clears fully-mended segments. */
    public void repairSegment(BlockPos pos, int amount) {
        long key = pos.asLong();
        // An untracked segment is already intact, so there is nothing to restore.
        if (!integrity.containsKey(key)) return;
        // Example: a segment at 70 repaired by 40 sums to 110, clamps to 100 and is removed from
        // the map. A negative amount adds nothing.
        int condition = Mth.clamp(Mth.clamp(integrity.get(key), 0, INTACT) + Math.max(0, amount), 0, INTACT);
        if (condition >= INTACT) {
            integrity.remove(key);
        } else {
            integrity.put(key, (byte) condition);
        }
    }

    /** Restores a segment to intact. */
    public void clearSegment(BlockPos pos) {
        integrity.remove(pos.asLong());
    }

    /** Drops damage bookkeeping for blocks that no longer count as boundary. */
    public void pruneIntegrityOutsideBoundary() {
        // Uses the key-set iterator's remove so entries can be dropped during the walk. This keeps
        // damagedSegmentCount, worstSegmentCondition and fenceIntegrityPercent counting only
        // current perimeter blocks.
        LongIterator it = integrity.keySet().iterator();
        while (it.hasNext()) {
            if (!boundary.contains(it.nextLong())) it.remove();
        }
    }

    /** Boundary segments that are not at full condition. */
    public int damagedSegmentCount() { return integrity.size(); }

    /** Worst segment condition; 0 when no segments exist. */
    public int worstSegmentCondition() {
        // Blocks without an integrity entry count as 100, so only the stored entries can lower the
        // result below INTACT.
        if (boundary.isEmpty()) return 0;
        int worst = INTACT;
        for (var e : integrity.long2ByteEntrySet()) {
            worst = Math.min(worst, Mth.clamp(e.getByteValue(), 0, INTACT));
        }
        return worst;
    }

    /** 0–100: average remaining fence integrity across the perimeter. */
    public int fenceIntegrityPercent() {
        if (boundary.isEmpty()) return 0;
        long damage = 0;
        for (var e : integrity.long2ByteEntrySet()) {
            damage += (INTACT - Mth.clamp(e.getByteValue(), 0, INTACT));
        }
        // Example: 10 boundary blocks with one segment at 40 gives damage 60 out of a maximum of
        // 1000, so the result is round(100 × 940 / 1000) = 94. The empty-boundary check above
        // keeps max from being 0.
        long max = (long) boundary.size() * INTACT;
        return (int) Math.round(100.0 * (max - damage) / max);
    }

    /**
     * Boundary segment within range with the worst condition, ties broken by the
     * nearest to {@code pos}; null when none is in range.
     */
    @Nullable
    public BlockPos findWeakestSegmentNear(BlockPos pos, int maxDistance) {
        long best = 0L;
        int bestCondition = Integer.MAX_VALUE;
        double bestDist = Double.MAX_VALUE;
        boolean found = false;
        // Distances are compared squared to avoid square roots, so maxDistance is squared once
        // here.
        double maxDistSq = (double) maxDistance * maxDistance;
        // One mutable probe is reused for every boundary key, so the loop does not create a new
        // BlockPos per block.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (long key : boundary) {
            probe.set(BlockPos.getX(key), BlockPos.getY(key), BlockPos.getZ(key));
            double dist = probe.distSqr(pos);
            if (dist > maxDistSq) continue;
            int condition = integrity.containsKey(key) ? Mth.clamp(integrity.get(key), 0, INTACT) : INTACT;
            // Lower condition wins first, and among equal conditions the nearer block wins. On a
            // full tie the block reached first in the set's iteration order is kept. found is
            // needed because best = 0 is itself a valid packed position.
            if (condition < bestCondition || (condition == bestCondition && dist < bestDist)) {
                bestCondition = condition;
                bestDist = dist;
                best = key;
                found = true;
            }
        }
        return found ? BlockPos.of(best) : null;
    }


    /** Mutable: gates are opened and closed through {@link GateState#open}. */
    public Map<BlockPos, GateState> gates() { return gates; }

    public void putGate(BlockPos pos, FenceGrade.GateSize size, boolean open) {
        // Stores an immutable key, so a mutable position passed in cannot change the map key
        // later; re-putting the same position replaces its gate.
        gates.put(pos.immutable(), new GateState(size, open));
    }

    public void removeGate(BlockPos pos) { gates.remove(pos); }

    /** How many perimeter gates are standing open. */
    public int openGateCount() {
        int n = 0;
        for (GateState gate : gates.values()) if (gate.open) n++;
        return n;
    }

    public boolean hasOpenGateAdmitting(float width, float height) {
        for (GateState gate : gates.values()) {
            // A gate counts only when open and when its size admits the given width and height;
            // the first match returns true.
            if (gate.open && gate.size.admits(width, height)) return true;
        }
        return false;
    }


    public Set<BlockPos> feeders() { return feeders; }

    public Set<BlockPos> shelters() { return shelters; }

    public Set<BlockPos> viewingStructures() { return viewingStructures; }

    public Set<BlockPos> powerUnits() { return powerUnits; }

    public Set<BlockPos> cameras() { return cameras; }

    public Set<BlockPos> beacons() { return beacons; }

    /** Queues every beacon for a visual update when the alert light state changes. */
    public void requestBeaconVisualIfChanged() {
        // The light is on whenever any alert is active. The method returns early when that state
        // has not changed, so repeated calls do not refill the queue.
        boolean active = !alerts.isEmpty();
        if (active == beaconVisual) return;
        beaconVisual = active;
        // Cleared first so entries left over from the previous light state are not replayed after
        // the new ones.
        pendingBeaconVisual.clear();
        for (BlockPos beacon : beacons) pendingBeaconVisual.add(beacon.asLong());
    }

    /** The light state last queued for the beacons. */
    public boolean beaconVisual() { return beaconVisual; }

    public ArrayDeque<Long> pendingBeaconVisual() { return pendingBeaconVisual; }


    public int averageComfort() { return averageComfort; }

    public int minComfort() { return minComfort; }

    public void setComfort(int average, int min) {
        this.averageComfort = average;
        this.minComfort = min;
    }

    public int foodPercent() { return foodPercent; }

    public void setFoodPercent(int foodPercent) { this.foodPercent = foodPercent; }

    public boolean isPowered() { return powered; }

    public boolean isOnBackupPower() { return onBackupPower; }

    public void setOnBackupPower(boolean onBackupPower) { this.onBackupPower = onBackupPower; }

    public void setPowered(boolean powered) { this.powered = powered; }

    /**
     * Compares the live power flag against the flag last queued, and on change (for a
     * perimeter that needs power) rebuilds the FIFO of boundary blocks whose visuals need an update.
     */
    public void requestPowerVisualIfChanged() {
        // Returns before poweredVisual is updated, so when powerRequired is false the mismatch
        // stays and is queued by a later call once the perimeter needs power.
        if (poweredVisual == powered) return;
        if (!powerRequired) return;
        poweredVisual = powered;
        pendingPowerVisual.clear();
        // Queues every boundary block, not only the powered-grade ones, in the boundary set's
        // iteration order.
        for (long key : boundary) pendingPowerVisual.add(key);
    }

    /** The powered flag last queued for this enclosure's boundary blocks. */
    public boolean poweredVisual() { return poweredVisual; }

    public ArrayDeque<Long> pendingPowerVisual() { return pendingPowerVisual; }


    public HabitatMetrics habitat() { return habitat; }

    public SpatialAssessment spatial() { return spatial; }

    public void setSpatial(SpatialAssessment spatial) {
        this.spatial = spatial;
    }

    public int viewability() { return viewability; }

    public void setViewability(int viewability) { this.viewability = viewability; }

    public void setHabitat(HabitatMetrics habitat) { this.habitat = habitat; }

    /** Mutable set of resident UUIDs. */
    public Set<UUID> residents() { return residents; }

    /** Residents currently out of the enclosure. */
    public Set<UUID> escaped() { return escaped; }

    public int residentCount() { return residents.size(); }

    /** Residents counted as present — assigned minus escaped, floored at 0. */
    public int presentCount() { return Math.max(0, residents.size() - escaped.size()); }

    /**
     * Adding a resident also clears any escape mark for it, so re-adding a returned creature
     * leaves it present.
     */
    public void addResident(UUID uuid) { residents.add(uuid); escaped.remove(uuid); }

    public void removeResident(UUID uuid) { residents.remove(uuid); escaped.remove(uuid); }

    /** Marks a (current) resident as out of the enclosure; ignores foreign UUIDs. */
    public void markEscaped(UUID uuid) {
        // UUIDs that are not current residents are ignored, so escaped does not gain entries that
        // presentCount would subtract.
        if (residents.contains(uuid)) escaped.add(uuid);
    }

    /** Clears the escaped mark of a resident. */
    public void markReturned(UUID uuid) { escaped.remove(uuid); }


    public Map<Identifier, Integer> speciesCounts() { return speciesCounts; }

    public void setSpeciesCounts(Map<Identifier, Integer> counts) {
        // Copies into the existing map, so a reference taken earlier from speciesCounts() still
        // sees the new entries.
        speciesCounts.clear();
        speciesCounts.putAll(counts);
    }

    public Status status() { return status; }

    public void setStatus(Status status) { this.status = status; }

    public EnumSet<AlertType> alerts() { return alerts; }

    public void setAlerts(EnumSet<AlertType> alerts) {
        // Copies into the field's own EnumSet instead of keeping the caller's set, so later edits
        // to the argument do not change the alerts.
        this.alerts.clear();
        this.alerts.addAll(alerts);
    }

    public int breachCount() { return breachCount; }

    public void incrementBreachCount() { breachCount++; }

    public void resetBreachCount() { breachCount = 0; }


    public enum Status {
        /**
         * Each status has a translation key suffix used by displayName and a packed colour int
         * read through colour().
         */
        INCOMPLETE("incomplete", 0xFF8A8A8A),
        SECURE("secure", 0xFF5FD1A8),
        COMPROMISED("compromised", 0xFFD1B23F),
        BREACHED("breached", 0xFFC94F4F);

        private final String key;
        private final int colour;

        Status(String key, int colour) {
            this.key = key;
            this.colour = colour;
        }

        public int colour() { return colour; }

        public Component displayName() {
            return Component.translatable(Enclosures.tk("status." + key));
        }
    }


    /**
     * open is a public mutable field that callers flip directly on the instance held in the gates
     * map; size is fixed once the gate is made.
     */
    public static final class GateState {
        public final FenceGrade.GateSize size;
        public boolean open;

        public GateState(FenceGrade.GateSize size, boolean open) {
            this.size = size;
            this.open = open;
        }
    }


    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.store("Id", UUIDUtil.CODEC, id);
        tag.putInt("Number", displayNumber);
        if (owner != null) tag.store("Owner", UUIDUtil.CODEC, owner);
        tag.putString("OwnerName", ownerName);
        if (controllerPos != null) tag.putLong("Controller", controllerPos.asLong());

        tag.put("Interior", interior.save());
        tag.putLongArray("Boundary", boundary.toLongArray());

        ListTag gatesTag = new ListTag();
        for (var entry : gates.entrySet()) {
            CompoundTag gate = new CompoundTag();
            gate.putLong("Pos", entry.getKey().asLong());
            // Size is saved as its ordinal byte, and load clamps it back into range, so an index
            // past the end of GateSize reads as the last size.
            gate.putByte("Size", (byte) entry.getValue().size.ordinal());
            gate.putBoolean("Open", entry.getValue().open);
            gatesTag.add(gate);
        }
        tag.put("Gates", gatesTag);

        tag.putLongArray("Feeders", toLongArray(feeders));
        tag.putLongArray("Shelters", toLongArray(shelters));
        tag.putLongArray("Viewing", toLongArray(viewingStructures));
        tag.putLongArray("PowerUnits", toLongArray(powerUnits));
        tag.putLongArray("Cameras", toLongArray(cameras));
        tag.putLongArray("Beacons", toLongArray(beacons));
        tag.putInt("AvgComfort", averageComfort);
        tag.putInt("MinComfort", minComfort);
        tag.putInt("FoodPercent", foodPercent);

        // Two parallel arrays are filled from one pass over the entries, so index i in each refers
        // to the same segment.
        long[] damagedPos = new long[integrity.size()];
        byte[] damagedVal = new byte[integrity.size()];
        int i = 0;
        for (var e : integrity.long2ByteEntrySet()) {
            damagedPos[i] = e.getLongKey();
            damagedVal[i] = e.getByteValue();
            i++;
        }
        tag.putLongArray("DamagedPos", damagedPos);
        tag.putByteArray("DamagedVal", damagedVal);

        // A clone is written, so the saved array is not the same object as the live tally.
        tag.putIntArray("GradeCounts", gradeCounts.clone());
        tag.putByte("NominalTier", (byte) nominalTier.level());
        tag.putBoolean("Powered", powered);
        tag.putBoolean("OnBackup", onBackupPower);
        tag.putBoolean("PowerRequired", powerRequired);
        tag.put("Habitat", habitat.save());
        tag.put("Residents", uuidList(residents));
        tag.put("Escaped", uuidList(escaped));

        ListTag countsTag = new ListTag();
        for (var e : speciesCounts.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Id", e.getKey().toString());
            entry.putInt("Count", e.getValue());
            countsTag.add(entry);
        }
        tag.put("Species", countsTag);
        ListTag alertsTag = new ListTag();
        for (AlertType type : alerts) alertsTag.add(StringTag.valueOf(type.name()));
        tag.put("Alerts", alertsTag);

        tag.putString("Status", status.name());
        tag.putInt("Breaches", breachCount);
        tag.putBoolean("TopologyValid", topologyValid);
        tag.putLong("LastHabitat", lastHabitatTick);
        return tag;
    }

    public static EnclosureData load(CompoundTag tag) {
        // When the tag has no readable Id, a random UUID is generated.
        UUID id = tag.read("Id", UUIDUtil.CODEC).isPresent()
                ? tag.read("Id", UUIDUtil.CODEC).orElse(null)
                : UUID.randomUUID();
        EnclosureData data = new EnclosureData(id, tag.getIntOr("Number", 0));
        if (tag.read("Owner", UUIDUtil.CODEC).isPresent()) {
            data.owner = tag.read("Owner", UUIDUtil.CODEC).orElse(null);
        }
        data.ownerName = tag.getStringOr("OwnerName", "");
        if (tag.contains("Controller")) {
            data.controllerPos = BlockPos.of(tag.getLongOr("Controller", 0L));
        }
        data.interior = InteriorMask.load(tag.getCompoundOrEmpty("Interior"));
        // An absent Boundary key yields an empty array, leaving the boundary set empty.
        for (long pos : tag.getLongArray("Boundary").orElse(new long[0])) data.boundary.add(pos);

        ListTag gatesTag = tag.getListOrEmpty("Gates");
        FenceGrade.GateSize[] sizes = FenceGrade.GateSize.values();
        for (int i = 0; i < gatesTag.size(); i++) {
            CompoundTag gate = gatesTag.getCompoundOrEmpty(i);
            // The clamp keeps a bad saved size from indexing past the sizes array.
            int sizeIdx = Mth.clamp(gate.getByteOr("Size", (byte) 0), 0, sizes.length - 1);
            data.gates.put(BlockPos.of(gate.getLongOr("Pos", 0L)),
                    new GateState(sizes[sizeIdx], gate.getBooleanOr("Open", false)));
        }

        readLongArray(tag, "Feeders", data.feeders);
        readLongArray(tag, "Shelters", data.shelters);
        readLongArray(tag, "Viewing", data.viewingStructures);
        readLongArray(tag, "PowerUnits", data.powerUnits);
        readLongArray(tag, "Cameras", data.cameras);
        readLongArray(tag, "Beacons", data.beacons);
        // Missing readings load as -1 (not yet known).
        data.averageComfort = tag.contains("AvgComfort") ? tag.getIntOr("AvgComfort", 0) : -1;
        data.minComfort = tag.contains("MinComfort") ? tag.getIntOr("MinComfort", 0) : -1;
        data.foodPercent = tag.contains("FoodPercent") ? tag.getIntOr("FoodPercent", 0) : -1;

        long[] damagedPos = tag.getLongArray("DamagedPos").orElse(new long[0]);
        byte[] damagedVal = tag.getByteArray("DamagedVal").orElse(new byte[0]);
        // Reads only up to the shorter array, so a mismatched pair loads without an index error.
        // Values are stored as read; the clamps in the readers bound them later.
        for (int i = 0, n = Math.min(damagedPos.length, damagedVal.length); i < n; i++) {
            data.integrity.put(damagedPos[i], damagedVal[i]);
        }

        int[] grades = tag.getIntArray("GradeCounts").orElse(new int[0]);
        // Copies up to the shorter length, so a saved tally with more or fewer grades than
        // FenceGrade now has still loads; missing grades stay 0.
        for (int i = 0; i < Math.min(grades.length, data.gradeCounts.length); i++) {
            data.gradeCounts[i] = grades[i];
        }
        data.nominalTier = ContainmentTier.ofLevel(tag.getByteOr("NominalTier", (byte) 0));
        data.powered = tag.getBooleanOr("Powered", false);
        data.onBackupPower = tag.getBooleanOr("OnBackup", false);
        data.powerRequired = tag.getBooleanOr("PowerRequired", false);
        data.habitat = HabitatMetrics.load(tag.getCompoundOrEmpty("Habitat"));
        readUuidList(tag, "Residents", data.residents);
        readUuidList(tag, "Escaped", data.escaped);
        ListTag countsTag = tag.getListOrEmpty("Species");
        for (int i = 0; i < countsTag.size(); i++) {
            CompoundTag entry = countsTag.getCompoundOrEmpty(i);
            // Entries whose id fails to parse are skipped, and the rest keep their saved count.
            Identifier speciesId = Identifier.tryParse(entry.getStringOr("Id", ""));
            if (speciesId != null) data.speciesCounts.put(speciesId, entry.getIntOr("Count", 0));
        }
        ListTag alertsTag = tag.getListOrEmpty("Alerts");
        for (int i = 0; i < alertsTag.size(); i++) {
            // Names that are not an AlertType constant throw IllegalArgumentException and are
            // dropped one by one, so the remaining alerts still load.
            try {
                data.alerts.add(AlertType.valueOf(alertsTag.getStringOr(i, "")));
            } catch (IllegalArgumentException ignored) {}
        }
        try {
            // A missing or unknown status name falls back to INCOMPLETE.
            data.status = Status.valueOf(tag.getStringOr("Status", ""));
        } catch (IllegalArgumentException e) {
            data.status = Status.INCOMPLETE;
        }
        data.breachCount = tag.getIntOr("Breaches", 0);
        data.topologyValid = tag.getBooleanOr("TopologyValid", false);
        data.lastHabitatTick = tag.getLongOr("LastHabitat", 0L);
        return data;
    }


    private static long[] toLongArray(Set<BlockPos> set) {
        long[] out = new long[set.size()];
        int i = 0;
        // Positions are packed with asLong, the same encoding the boundary set uses.
        for (BlockPos pos : set) out[i++] = pos.asLong();
        return out;
    }

    private static void readLongArray(CompoundTag tag, String key, Set<BlockPos> into) {
        // Adds to the given set without clearing it first; an absent key adds nothing.
        for (long pos : tag.getLongArray(key).orElse(new long[0])) into.add(BlockPos.of(pos));
    }

    private static ListTag uuidList(Set<UUID> ids) {
        ListTag list = new ListTag();
        for (UUID uuid : ids) {
            // getOrThrow throws if a UUID cannot be encoded, which aborts the whole save call.
            list.add(UUIDUtil.CODEC
                    .encodeStart(NbtOps.INSTANCE, uuid)
                    .getOrThrow());
        }
        return list;
    }

    private static void readUuidList(CompoundTag tag, String key, Set<UUID> into) {
        ListTag tlist = tag.getListOrEmpty(key);
        for (int i = 0; i < tlist.size(); i++) {
            try {
                // An entry that fails to parse yields an empty result and is skipped, and any
                // exception is swallowed, so one bad element does not stop the rest from loading.
                UUIDUtil.CODEC
                        .parse(NbtOps.INSTANCE, tlist.get(i))
                        .result().ifPresent(into::add);
            } catch (Exception ignored) {}
        }
    }

    /** Boundary positions as a list. */
    public List<BlockPos> boundarySnapshot() {
        // Builds a new list of decoded positions, so callers can iterate it while the boundary set
        // itself changes.
        List<BlockPos> out = new ArrayList<>(boundary.size());
        for (long pos : boundary) out.add(BlockPos.of(pos));
        return out;
    }
}
