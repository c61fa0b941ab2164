package com.quaranor.enclosure.core;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.block.EnclosureShelterBlock;
import com.quaranor.enclosure.block.FeederBlock;
import com.quaranor.enclosure.block.PowerUnitBlock;
import com.quaranor.enclosure.block.SecurityFixtureBlock;
import com.quaranor.enclosure.block.ViewingStructureBlock;
import com.quaranor.enclosure.construction.ConstructionManager;
import com.quaranor.enclosure.creature.ComfortCalculator;
import com.quaranor.enclosure.fence.ContainmentPylonBlock;
import com.quaranor.enclosure.fence.EnclosureFenceBlock;
import com.quaranor.enclosure.fence.FenceGrade;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Maintains every detected enclosure in the dimension.
 *
 * The manager does not analyse eagerly: block changes only record their location, and a few ticks
 * later the affected boundaries are re-scanned in a bounded way.
 */
public final class EnclosureManager extends SavedData {
    private static final String NAME = "extinction_echoes_enclosures";

    /** Packs chunk coordinates into a single key so lookups do not allocate. */
    private static long packChunk(int chunkX, int chunkZ) {
        // Chunk X fills the high 32 bits and chunk Z the low 32. Z is masked so a negative value
        // cannot sign-extend over X: (1, -1) packs to 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static final SavedDataType<EnclosureManager> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("extinction_echoes", NAME),
            EnclosureManager::new,
            CompoundTag.CODEC.xmap(EnclosureManager::load, manager -> manager.save(new CompoundTag())));

    /** Ticks to wait after the last world change before re-scanning, so a burst of edits is one scan. */
    private static final int REBUILD_DEBOUNCE_TICKS = 10;
    /** How many distinct boundaries may be re-scanned in a single server tick. */
    private static final int MAX_REBUILDS_PER_TICK = 1;
    /** Ticks between full habitat samples for an enclosure. */
    private static final int HABITAT_REFRESH_TICKS = 1200;
    /** The full enclosure set is evaluated across this many ticks, a little each, to bound the cost. */
    private static final int EVALUATE_CYCLE_TICKS = 40;
    /** Visual block updates processed per tick. */
    private static final int POWER_VISUAL_BUDGET = 48;

    private final Map<UUID, EnclosureData> enclosures = new HashMap<>();
    private int nextDisplayNumber = 1;

    // Derived indices, rebuilt from the stored enclosures rather than persisted.
    private final Long2ObjectOpenHashMap<UUID> barrierIndex = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<List<UUID>> chunkIndex = new Long2ObjectOpenHashMap<>();
    private final Map<BlockPos, UUID> controllerIndex = new HashMap<>();

    // Change queue, not persisted.
    private final Set<BlockPos> pendingSeeds = new LinkedHashSet<>();
    private long lastSeedTick = Long.MIN_VALUE;
    private int evaluateCursor;

    public static EnclosureManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    // ------------------------------------------------------------------ queries

    public Collection<EnclosureData> all() {
        // This is a read-only view that reflects later changes to the map.
        return Collections.unmodifiableCollection(enclosures.values());
    }

    public int count() {
        return enclosures.size();
    }

    @Nullable
    public EnclosureData byId(@Nullable UUID id) {
        return id == null ? null : enclosures.get(id);
    }

    @Nullable
    public EnclosureData enclosureForBarrier(BlockPos pos) {
        return byId(barrierIndex.get(pos.asLong()));
    }

    @Nullable
    public EnclosureData enclosureForController(BlockPos pos) {
        return byId(controllerIndex.get(pos));
    }

    /** Returns the smallest enclosure whose interior contains the given horizontal position, using the chunk index. */
    @Nullable
    public EnclosureData enclosureContaining(double x, double z) {
        // Mth.floor rather than a cast, so x = -0.5 maps to block -1 and not 0.
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // The arithmetic shift floors negative coordinates: block -1 maps to chunk -1.
        List<UUID> candidates = chunkIndex.get(packChunk(blockX >> 4, blockZ >> 4));
        if (candidates == null) {
            return null;
        }
        EnclosureData best = null;
        for (UUID id : candidates) {
            EnclosureData data = enclosures.get(id);
            // Nested enclosures resolve to the smallest area containing the point. On equal area
            // the earlier candidate is kept.
            if (data != null && data.containsPosition(x, z) && (best == null || data.area() < best.area())) {
                best = data;
            }
        }
        return best;
    }

    @Nullable
    public EnclosureData enclosureContaining(Entity entity) {
        return enclosureContaining(entity.getX(), entity.getZ());
    }

    // ------------------------------------------------------------------ changes

    /** Records that the world changed near this position, queueing the area for re-analysis. */
    public void markBarrierChanged(ServerLevel level, BlockPos pos) {
        // Construction in progress may suppress boundary scanning at this position.
        if (ConstructionManager.suppressesBoundaryScan(level, pos)) {
            return;
        }
        pendingSeeds.add(pos.immutable());
        lastSeedTick = level.getGameTime();
        setDirty();
    }

    /** Binds a controller block to an enclosure so ownership survives later re-analysis. */
    public void bindController(BlockPos controller, @Nullable UUID enclosureId) {
        if (enclosureId == null) {
            unbindController(controller);
        } else {
            // This entry lasts only until the next rebuildIndices, which restores bindings from
            // each enclosure's controllerPos. A binding to an unknown id is dropped then.
            controllerIndex.put(controller.immutable(), enclosureId);
            EnclosureData data = enclosures.get(enclosureId);
            if (data != null) {
                data.setControllerPos(controller);
            }
        }
        setDirty();
    }

    public void unbindController(BlockPos controller) {
        // Keys are made immutable because a mutable position stored as a key could change its
        // hash after insertion.
        UUID id = controllerIndex.remove(controller.immutable());
        if (id != null) {
            EnclosureData data = enclosures.get(id);
            // The stored position is cleared only if it still names this controller, so unbinding
            // a stale controller does not detach the current one.
            if (data != null && controller.equals(data.controllerPos())) {
                data.setControllerPos(null);
            }
        }
        setDirty();
    }

    /** Kinds of infrastructure that can be attached to an enclosure. */
    public enum InfrastructureKind { FEEDER, SHELTER, VIEWING, POWER, CAMERA, BEACON }

    /**
     * Associates an entity with an enclosure as its resident, making it count toward that enclosure's
     * census and husbandry. An entity belongs to at most one enclosure.
     */
    public void assignResident(Entity entity, EnclosureData data) {
        // Drop any earlier claim rather than registering the same animal with two enclosures.
        for (EnclosureData other : enclosures.values()) {
            // An entity is removed from every other enclosure, which visits the whole map.
            if (!other.id().equals(data.id())) {
                other.removeResident(entity.getUUID());
            }
        }
        data.addResident(entity.getUUID());
        setDirty();
    }

    /** Detaches an entity from any enclosure that holds it. */
    public void releaseResident(UUID entityId) {
        for (EnclosureData data : enclosures.values()) {
            data.removeResident(entityId);
        }
        setDirty();
    }

    @Nullable
    public EnclosureData enclosureOwning(UUID entityId) {
        for (EnclosureData data : enclosures.values()) {
            if (data.residents().contains(entityId)) {
                return data;
            }
        }
        return null;
    }

    /**
     * Attaches a piece of infrastructure to whichever enclosure sits beneath it. Structures are
     * optional; an enclosure without them simply has no assigned resources.
     */
    public void registerInfrastructure(BlockPos pos, InfrastructureKind kind) {
        // The block centre is used, so the containment test matches the interior cell the block
        // occupies.
        EnclosureData data = enclosureContaining(pos.getX() + 0.5, pos.getZ() + 0.5);
        if (data == null) {
            return;
        }
        switch (kind) {
            case FEEDER -> data.feeders().add(pos.immutable());
            case SHELTER -> data.shelters().add(pos.immutable());
            case VIEWING -> data.viewingStructures().add(pos.immutable());
            case POWER -> data.powerUnits().add(pos.immutable());
            case CAMERA -> data.cameras().add(pos.immutable());
            case BEACON -> data.beacons().add(pos.immutable());
        }
        setDirty();
    }

    public void unregisterInfrastructure(BlockPos pos, InfrastructureKind kind) {
        BlockPos immutable = pos.immutable();
        // Every enclosure is checked, because the enclosure beneath the position may have changed
        // since registration.
        for (EnclosureData data : enclosures.values()) {
            switch (kind) {
                case FEEDER -> data.feeders().remove(immutable);
                case SHELTER -> data.shelters().remove(immutable);
                case VIEWING -> data.viewingStructures().remove(immutable);
                case POWER -> data.powerUnits().remove(immutable);
                case CAMERA -> data.cameras().remove(immutable);
                case BEACON -> data.beacons().remove(immutable);
            }
        }
        setDirty();
    }

    /**
     * Finds the enclosure containing the position, or else the one whose interior bounds are nearest,
     * provided they lie within the given tolerance.
     */
    @Nullable
    public EnclosureData enclosureNear(BlockPos pos, int tolerance) {
        EnclosureData direct = enclosureContaining(pos.getX() + 0.5, pos.getZ() + 0.5);
        if (direct != null) {
            return direct;
        }
        EnclosureData best = null;
        double bestDistance = Double.MAX_VALUE;
        for (EnclosureData data : enclosures.values()) {
            InteriorMask interior = data.interior();
            if (interior.isEmpty()) {
                continue;
            }
            // This is the distance to the interior's bounding rectangle, zero on axes where the
            // position is inside. With minX 10, maxX 20 and x 25, dx is 5.
            double dx = Math.max(0, Math.max(interior.minX() - pos.getX(), pos.getX() - interior.maxX()));
            double dz = Math.max(0, Math.max(interior.minZ() - pos.getZ(), pos.getZ() - interior.maxZ()));
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Ties keep the first enclosure found. A tolerance of 0 only accepts boxes that cover
            // the position.
            if (distance <= tolerance && distance < bestDistance) {
                bestDistance = distance;
                best = data;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ tick

    /** Invoked once per server tick. */
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        // Positions re-queued for lack of budget leave lastSeedTick unchanged, so they are retried
        // on the very next tick. Only a CHUNKS_MISSING retry restarts the debounce.
        if (!pendingSeeds.isEmpty() && now - lastSeedTick >= REBUILD_DEBOUNCE_TICKS) {
            processPendingRebuilds(level);
        }
        if (enclosures.isEmpty()) {
            return;
        }
        List<EnclosureData> order = new ArrayList<>(enclosures.values());
        // Rotate through the set so each enclosure is evaluated once per cycle, spread across ticks.
        int perTick = Math.max(1, (order.size() + EVALUATE_CYCLE_TICKS - 1) / EVALUATE_CYCLE_TICKS);
        // With fewer enclosures than ticks in a cycle, only the first ticks of each cycle evaluate.
        if (now % EVALUATE_CYCLE_TICKS >= order.size()) perTick = 0;
        for (int i = 0; i < perTick && !order.isEmpty(); i++) {
            // The cursor is advanced before use and taken modulo the current size, so it stays in
            // range after enclosures are removed. The list is rebuilt from a HashMap every tick,
            // so its order can shift when entries change.
            evaluateCursor = (evaluateCursor + 1) % order.size();
            EnclosureData data = order.get(evaluateCursor);
            refreshHabitatIfStale(level, data, now);
            ComfortCalculator.updateResidents(level, data);
            EnclosureEvaluator.evaluate(level, this, data);
            data.requestPowerVisualIfChanged();
            data.requestBeaconVisualIfChanged();
        }
        drainPowerVisuals(level);
        drainBeaconVisuals(level);
        // Runtime figures change during evaluation, so the manager is marked dirty every tick.
        setDirty();
    }

    /** Translates a bounded number of containment lights toward their energised state each tick. */
    private void drainPowerVisuals(ServerLevel level) {
        // One budget is shared by all enclosures in map order, so later enclosures may wait for
        // several ticks. Unloaded positions still use budget and are dropped, not re-queued.
        int budget = POWER_VISUAL_BUDGET;
        for (EnclosureData data : enclosures.values()) {
            if (budget <= 0) {
                return;
            }
            ArrayDeque<Long> queue = data.pendingPowerVisual();
            while (budget > 0 && !queue.isEmpty()) {
                BlockPos pos = BlockPos.of(queue.poll());
                budget--;
                if (!level.isLoaded(pos)) {
                    continue;
                }
                // The state is read at drain time, so a queued position receives the current
                // state, not the state it had when queued.
                boolean lit = data.poweredVisual();
                // A queued position is either a fence block or a pylon; try the fence first.
                if (!EnclosureFenceBlock.applyEnergised(level, pos, lit)) {
                    ContainmentPylonBlock.applyEnergised(level, pos, lit);
                }
            }
        }
    }

    /** Translates a bounded number of beacon glows toward their current state each tick. */
    private void drainBeaconVisuals(ServerLevel level) {
        int budget = POWER_VISUAL_BUDGET;
        for (EnclosureData data : enclosures.values()) {
            if (budget <= 0) {
                return;
            }
            ArrayDeque<Long> queue = data.pendingBeaconVisual();
            while (budget > 0 && !queue.isEmpty()) {
                BlockPos pos = BlockPos.of(queue.poll());
                budget--;
                if (level.isLoaded(pos)) {
                    SecurityFixtureBlock.applyLit(level, pos, data.beaconVisual());
                }
            }
        }
    }

    private void refreshHabitatIfStale(ServerLevel level, EnclosureData data, long now) {
        if (data.interior().isEmpty()) {
            return;
        }
        // The sentinel needs its own test. For any non-negative now, now - Long.MIN_VALUE
        // overflows to a negative number and would never reach the refresh interval.
        if (data.lastHabitatTick() == Long.MIN_VALUE || now - data.lastHabitatTick() >= HABITAT_REFRESH_TICKS) {
            data.setHabitat(HabitatSampler.sample(level, data.interior()));
            data.setLastHabitatTick(now);
        }
    }

    /** Forces a fresh habitat sample. */
    public void refreshHabitatNow(ServerLevel level, EnclosureData data) {
        if (data.interior().isEmpty()) {
            return;
        }
        data.setHabitat(HabitatSampler.sample(level, data.interior()));
        data.setLastHabitatTick(level.getGameTime());
        setDirty();
    }

    private void processPendingRebuilds(ServerLevel level) {
        // The queue is copied and then cleared, so positions re-queued during this pass land in an
        // empty set.
        List<BlockPos> seeds = new ArrayList<>(pendingSeeds);
        pendingSeeds.clear();

        Set<UUID> wanted = new LinkedHashSet<>();
        for (BlockPos seed : seeds) {
            // The seed and its six neighbours are checked, so placing a block beside a boundary
            // also selects that enclosure.
            for (BlockPos nearby : around(seed)) {
                UUID id = barrierIndex.get(nearby.asLong());
                if (id != null) {
                    wanted.add(id);
                }
            }
        }

        // The positions to analyse: the seeds themselves plus the current boundary of every enclosure
        // they touched.
        List<BlockPos> worklist = new ArrayList<>(seeds);
        for (UUID id : wanted) {
            EnclosureData data = enclosures.get(id);
            if (data != null) {
                worklist.addAll(data.boundarySnapshot());
            }
        }

        LongOpenHashSet examined = new LongOpenHashSet();
        List<BoundaryScanner.Result> results = new ArrayList<>();
        int executed = 0;
        int i = 0;
        for (; i < worklist.size(); i++) {
            BlockPos pos = worklist.get(i);
            if (examined.contains(pos.asLong())) {
                continue;
            }
            // This check comes after the examined skip, so already-covered positions never use up
            // the limit. Only results that are kept count toward it; NO_BARRIER, TOO_LARGE and
            // CHUNKS_MISSING scans do not.
            if (executed >= MAX_REBUILDS_PER_TICK) {
                break;
            }
            BoundaryScanner.Result result = BoundaryScanner.scan(level, pos);
            // Missing chunks: leave the enclosure untouched and re-check later.
            if (result.outcome == BoundaryScanner.Outcome.CHUNKS_MISSING) {
                // The position is not marked examined, so it is re-queued below rather than lost.
                // Resetting lastSeedTick makes the retry wait a full debounce.
                pendingSeeds.add(pos);
                lastSeedTick = level.getGameTime();
                continue;
            }
            examined.add(pos.asLong());
            // The whole scanned barrier is marked, so other worklist entries on the same boundary
            // are not scanned again.
            examined.addAll(result.barrier);
            if (result.outcome == BoundaryScanner.Outcome.NO_BARRIER) {
                continue;
            }
            if (result.outcome == BoundaryScanner.Outcome.TOO_LARGE) {
                Enclosures.LOGGER.warn("Enclosure boundary near {} exceeds the size limit; ignoring", pos);
                continue;
            }
            results.add(result);
            executed++;
        }
        // Anything not reached this tick stays queued for a later one.
        for (int j = i; j < worklist.size(); j++) {
            BlockPos pos = worklist.get(j);
            if (!examined.contains(pos.asLong())) {
                pendingSeeds.add(pos);
            }
        }

        Set<UUID> known = new HashSet<>(enclosures.keySet());
        // Indices are rebuilt after results are applied, because they are derived entirely from
        // the enclosure map.
        applyResults(level, results, wanted, examined);
        rebuildIndices();
        // Infrastructure placed before the ring closed found no enclosure; a new one takes it now.
        for (EnclosureData data : enclosures.values()) {
            if (!known.contains(data.id())) {
                data.interior().forEachCell((x, z) -> registerStandingInfrastructure(level, x, z));
            }
        }
        setDirty();
    }

    /** Registers the infrastructure blocks standing in one column, as their placement does. */
    private void registerStandingInfrastructure(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, level.getMinY(), z);
        if (!level.isLoaded(pos)) {
            return;
        }
        for (int y = level.getMinY(); y < level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z); y++) {
            InfrastructureKind kind = switch (level.getBlockState(pos.set(x, y, z)).getBlock()) {
                case FeederBlock feeder -> InfrastructureKind.FEEDER;
                case EnclosureShelterBlock shelter -> InfrastructureKind.SHELTER;
                case ViewingStructureBlock viewing -> InfrastructureKind.VIEWING;
                case PowerUnitBlock power -> InfrastructureKind.POWER;
                case SecurityFixtureBlock fixture -> fixture.infrastructure();
                default -> null;
            };
            if (kind != null) {
                registerInfrastructure(pos, kind);
            }
        }
    }

    private void applyResults(ServerLevel level, List<BoundaryScanner.Result> results, Set<UUID> wanted,
                              LongOpenHashSet examined) {
        Set<UUID> touched = new HashSet<>();
        for (BoundaryScanner.Result result : results) {
            // Matching is by shared barrier positions. A strictly greater overlap is needed to
            // win, so ties keep the earlier wanted entry. Zero overlap means no match. Once a
            // result claims an enclosure, it is in touched and no later result can take it.
            EnclosureData data = bestMatch(result, wanted, touched);
            if (data == null) {
                if (result.outcome != BoundaryScanner.Outcome.CLOSED) {
                    continue; // An open perimeter with no prior enclosure is not tracked.
                }
                // Display numbers only increase and are never reused after deletion.
                data = new EnclosureData(UUID.randomUUID(), nextDisplayNumber++);
                enclosures.put(data.id(), data);
            }
            touched.add(data.id());
            applyResultTo(level, data, result);
        }

        // Wanted enclosures with no matching result lost their boundary: open them.
        for (UUID id : wanted) {
            if (touched.contains(id)) {
                continue;
            }
            EnclosureData data = enclosures.get(id);
            if (data == null) {
                continue;
            }
            // Only disturb an enclosure whose boundary was actually part of this re-scan.
            if (wasExamined(data, examined)) {
                data.boundary().clear();
                data.setTopologyValid(false);
                data.setStatus(EnclosureData.Status.INCOMPLETE);
                // Without a controller or any assigned animals, an open perimeter is discarded.
                if (data.controllerPos() == null && data.residents().isEmpty()) {
                    enclosures.remove(id);
                }
            }
        }
    }

    private void applyResultTo(ServerLevel level, EnclosureData data, BoundaryScanner.Result result) {
        // This is captured before the boundary is rewritten, so the breach count rises only on a
        // closed-to-open transition.
        boolean wasClosed = data.isTopologyValid();
        data.boundary().clear();
        data.boundary().addAll(result.barrier);
        data.resetGradeCounts();
        for (FenceGrade grade : FenceGrade.values()) {
            // gradeCounts is indexed by FenceGrade ordinal and must have an entry for every grade.
            for (int i = 0; i < result.gradeCounts[grade.ordinal()]; i++) {
                data.addGrade(grade);
            }
        }
        data.gates().clear();
        for (Map.Entry<BlockPos, BoundaryScanner.GateRecord> gate : result.gates.entrySet()) {
            data.putGate(gate.getKey(), gate.getValue().size, gate.getValue().open);
        }

        if (result.outcome == BoundaryScanner.Outcome.CLOSED) {
            data.setInterior(result.interior);
            data.setTopologyValid(true);
            data.setLastTopologyTick(level.getGameTime());
            // Long.MIN_VALUE is the sentinel that refreshHabitatIfStale treats as "never sampled".
            data.setLastHabitatTick(Long.MIN_VALUE); // Force a habitat sample now that geometry changed.
        } else {
            data.setTopologyValid(false);
            if (wasClosed) {
                data.incrementBreachCount();
            }
        }
        data.pruneIntegrityOutsideBoundary();
    }

    private static boolean wasExamined(EnclosureData data, LongOpenHashSet examined) {
        if (data.boundary().isEmpty()) {
            // An empty boundary counts as examined, so such an enclosure can be opened or
            // discarded.
            return true;
        }
        for (long key : data.boundary()) {
            if (examined.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /** Chooses which existing enclosure a scan result corresponds to, so identity is preserved. */
    @Nullable
    private EnclosureData bestMatch(BoundaryScanner.Result result, Set<UUID> wanted, Set<UUID> touched) {
        EnclosureData best = null;
        int bestOverlap = 0;
        for (UUID id : wanted) {
            if (touched.contains(id)) {
                continue;
            }
            EnclosureData data = enclosures.get(id);
            if (data == null) {
                continue;
            }
            int overlap = 0;
            for (long key : data.boundary()) {
                if (result.barrier.contains(key)) {
                    overlap++;
                }
            }
            if (overlap > bestOverlap) {
                bestOverlap = overlap;
                best = data;
            }
        }
        return best;
    }

    private static List<BlockPos> around(BlockPos pos) {
        // The capacity is 7: the position itself plus one neighbour for each of the six
        // directions.
        List<BlockPos> list = new ArrayList<>(7);
        list.add(pos);
        for (Direction dir : Direction.values()) {
            list.add(pos.relative(dir));
        }
        return list;
    }

    // ------------------------------------------------------------------ indices & census

    private void rebuildIndices() {
        barrierIndex.clear();
        chunkIndex.clear();
        controllerIndex.clear();
        for (EnclosureData data : enclosures.values()) {
            for (long key : data.boundary()) {
                barrierIndex.put(key, data.id());
            }
            InteriorMask interior = data.interior();
            if (!interior.isEmpty()) {
                // Every chunk the interior's bounding box overlaps lists the enclosure, and
                // containsPosition filters the candidates afterwards. minX -5 and maxX 20 give
                // chunk columns -1 to 1.
                for (int cz = interior.minZ() >> 4; cz <= interior.maxZ() >> 4; cz++) {
                    for (int cx = interior.minX() >> 4; cx <= interior.maxX() >> 4; cx++) {
                        chunkIndex.computeIfAbsent(packChunk(cx, cz), k -> new ArrayList<>()).add(data.id());
                    }
                }
            }
            if (data.controllerPos() != null) {
                controllerIndex.put(data.controllerPos(), data.id());
            }
        }
    }

    /** Recomputes resident counts and escape status. */
    public void census(ServerLevel level, EnclosureData data) {
        Map<Identifier, Integer> counts = new HashMap<>();
        int present = 0;
        // A copy is iterated because removeResident changes the resident set during the loop.
        for (UUID id : new ArrayList<>(data.residents())) {
            Entity entity = level.getEntity(id);
            // An unresolved entity stays a resident and is left out of the counts.
            if (entity == null) {
                continue;
            }
            // Removed entities count as present, so if every resolved resident was removed the
            // species counts become empty.
            present++;
            if (entity.isRemoved()) {
                data.removeResident(id);
                continue;
            }
            Identifier typeKey = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            if (typeKey != null) {
                counts.merge(typeKey, 1, Integer::sum);
            }
            if (data.containsPosition(entity.getX(), entity.getZ())) {
                data.markReturned(id);
            } else {
                data.markEscaped(id);
            }
        }
        // Only overwrite the species counts when at least one resident could be resolved.
        if (present > 0) {
            data.setSpeciesCounts(counts);
        }
    }

    public void deleteEnclosure(UUID id) {
        if (enclosures.remove(id) != null) {
            // Indices are rebuilt so the removed id no longer resolves from barrier, chunk or
            // controller lookups.
            rebuildIndices();
            setDirty();
        }
    }

    // ------------------------------------------------------------------ persistence

    public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (EnclosureData data : enclosures.values()) {
            list.add(data.save());
        }
        tag.put("Enclosures", list);
        tag.putInt("NextNumber", nextDisplayNumber);
        return tag;
    }

    public static EnclosureManager load(CompoundTag tag) {
        EnclosureManager manager = new EnclosureManager();
        ListTag list = tag.getListOrEmpty("Enclosures");
        for (int i = 0; i < list.size(); i++) {
            try {
                EnclosureData data = EnclosureData.load(list.getCompoundOrEmpty(i));
                manager.enclosures.put(data.id(), data);
            } catch (Exception e) {
                // One corrupt record must not discard every enclosure in the dimension.
                Enclosures.LOGGER.error("Dropping unreadable enclosure record: {}", e.toString());
            }
        }
        // A missing or non-positive stored number restarts numbering at 1.
        manager.nextDisplayNumber = Math.max(1, tag.getIntOr("NextNumber", 0));
        // Indices are never persisted, so they must be derived here before any lookup.
        manager.rebuildIndices();
        return manager;
    }
}
