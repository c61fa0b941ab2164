/*
 * Builds every enclosure block, with its hardness, sound, light and collision settings, inside one
 * static initializer, and gives each an id in the extinction_echoes namespace. Each block is
 * stored twice: in a typed array slot indexed by its enum's ordinal, which the small lookup
 * methods read back, and in an insertion-ordered map keyed by the same path as its id. The map
 * order is therefore the build order, and any code walking all(), such as the item setup, sees
 * blocks in that order. The arrays are sized from the enum value counts, and the loops fill every
 * slot.
 */
package com.quaranor.enclosure.registry;

import com.quaranor.enclosure.block.EnclosureControllerBlock;
import com.quaranor.enclosure.block.EnclosureShelterBlock;
import com.quaranor.enclosure.block.EnclosureSignBlock;
import com.quaranor.enclosure.block.FeederBlock;
import com.quaranor.enclosure.block.PowerUnitBlock;
import com.quaranor.enclosure.block.SecurityFixtureBlock;
import com.quaranor.enclosure.block.ViewingStructureBlock;
import com.quaranor.enclosure.fence.ContainmentPylonBlock;
import com.quaranor.enclosure.fence.EnclosureFenceBlock;
import com.quaranor.enclosure.fence.EnclosureGateBlock;
import com.quaranor.enclosure.fence.FenceGrade;
import com.quaranor.enclosure.fossil.FossilAnalyserBlock;
import com.quaranor.enclosure.fossil.GeneticIncubatorBlock;
import com.quaranor.enclosure.world.PrehistoricLeavesBlock;
import com.quaranor.enclosure.world.PrehistoricLogBlock;
import com.quaranor.enclosure.world.PrehistoricSaplingBlock;
import com.quaranor.enclosure.world.TreeSpecies;
import com.quaranor.enclosure.world.VorathyxEggBlock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Every enclosure block: the fence, gate and pylon grades, feeders, signs, security
 * fixtures, power units, fossil machines, viewing structures and prehistoric trees,
 * registered in order under their path.
 */
public final class EnclosureBlocks {

    /**
     * Keys are the same path strings passed to blockKey, so each key equals its block's id path;
     * reusing a path would overwrite the earlier block while keeping its first position.
     */
    private static final Map<String, Block> REGISTRY = new LinkedHashMap<>();

    /**
     * One slot per grade, written at grade.ordinal() by the grade loop and read back by
     * fence(grade).
     */
    public static final EnclosureFenceBlock[] FENCES = new EnclosureFenceBlock[FenceGrade.values().length];
    /**
     * Indexed as [grade ordinal][gate size ordinal]; the nested loop fills every pair, so every
     * grade holds one gate of each size.
     */
    public static final EnclosureGateBlock[][] GATES =
            new EnclosureGateBlock[FenceGrade.values().length][FenceGrade.GateSize.values().length];

    /**
     * The whole array is also passed to the feeder block entity type, so every feeder kind shares
     * one type.
     */
    public static final FeederBlock[] FEEDERS = new FeederBlock[FeederBlock.FeederKind.values().length];

    public static final EnclosureSignBlock[] SIGNS = new EnclosureSignBlock[EnclosureSignBlock.Kind.values().length];
    public static final ContainmentPylonBlock[] PYLONS = new ContainmentPylonBlock[FenceGrade.values().length];
    public static final SecurityFixtureBlock[] FIXTURES =
            new SecurityFixtureBlock[SecurityFixtureBlock.Kind.values().length];
    /**
     * Blank finals: the compiler requires each to be assigned exactly once in the static block
     * below, so none can be skipped or set twice.
     */
    public static final EnclosureControllerBlock CONTROLLER;
    public static final PowerUnitBlock POWER_UNIT;
    public static final Block FOSSIL_BLOCK;
    public static final FossilAnalyserBlock FOSSIL_ANALYSER;
    public static final GeneticIncubatorBlock GENETIC_INCUBATOR;
    public static final PowerUnitBlock BACKUP_GENERATOR;
    public static final EnclosureShelterBlock SHELTER;
    public static final ViewingStructureBlock VIEWING_PLATFORM;
    public static final ViewingStructureBlock VIEWING_WINDOW;
    /**
     * The three tree arrays are sized by the species count and filled together in one loop, with
     * one log, one leaves block and one sapling per species.
     */
    public static final PrehistoricLogBlock[] TREE_LOGS =
            new PrehistoricLogBlock[TreeSpecies.values().length];
    public static final PrehistoricLeavesBlock[] TREE_LEAVES =
            new PrehistoricLeavesBlock[TreeSpecies.values().length];
    public static final VorathyxEggBlock VORATHYX_EGG;
    public static final PrehistoricSaplingBlock[] TREE_SAPLINGS =
            new PrehistoricSaplingBlock[TreeSpecies.values().length];

    static {
        // For each grade, the map receives the fence, then its pylon, then one gate per size,
        // before moving on to the next grade.
        for (FenceGrade grade : FenceGrade.values()) {
            EnclosureFenceBlock fence = new EnclosureFenceBlock(grade,
                    barrierProperties(grade).setId(blockKey(grade.path())));
            FENCES[grade.ordinal()] = fence;
            REGISTRY.put(grade.path(), fence);

            // Pylons are tougher than the grade's fence: hardness is the grade hardness times 1.4
            // and blast resistance is that hardness times 6, so a hardness of 5 gives 7.0 and
            // 30.0, against 5.0 and 15.0 for the fence.
            ContainmentPylonBlock pylon = new ContainmentPylonBlock(grade, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(grade.hardness() * 1.4f, grade.hardness() * 6f)
                    .sound(SoundType.DEEPSLATE_BRICKS)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .setId(blockKey(grade.pylonPath())));
            PYLONS[grade.ordinal()] = pylon;
            REGISTRY.put(grade.pylonPath(), pylon);

            for (FenceGrade.GateSize size : FenceGrade.GateSize.values()) {
                // Gate ids come from grade.gatePath(size), which also keys the map, so every grade
                // and size pair needs its own path.
                EnclosureGateBlock gate = new EnclosureGateBlock(grade, size,
                        barrierProperties(grade).setId(blockKey(grade.gatePath(size))));
                GATES[grade.ordinal()][size.ordinal()] = gate;
                REGISTRY.put(grade.gatePath(size), gate);
            }
        }

        CONTROLLER = new EnclosureControllerBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .strength(3.5f, 12.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion()
                .setId(blockKey("enclosure_controller")));
        REGISTRY.put("enclosure_controller", CONTROLLER);

        // The false flag separates the main unit from the backup generator, which shares this
        // class with true.
        POWER_UNIT = new PowerUnitBlock(false, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY)
                .strength(4.0f, 14.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .lightLevel(state -> state.getValue(PowerUnitBlock.LIT) ? 8 : 0)
                .setId(blockKey("enclosure_power_unit")));
        REGISTRY.put("enclosure_power_unit", POWER_UNIT);

        // Same class and strength as the main unit, but flagged true, orange on maps and lighting
        // 10 when lit; both blocks share the POWER_UNIT block entity type.
        BACKUP_GENERATOR = new PowerUnitBlock(true, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_ORANGE)
                .strength(4.0f, 14.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .lightLevel(state -> state.getValue(PowerUnitBlock.LIT) ? 10 : 0)
                .setId(blockKey("enclosure_backup_generator")));
        REGISTRY.put("enclosure_backup_generator", BACKUP_GENERATOR);

        // One feeder per kind, all with identical properties; only the kind and its path differ.
        for (FeederBlock.FeederKind kind : FeederBlock.FeederKind.values()) {
            FeederBlock feeder = new FeederBlock(kind, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(2.5f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .setId(blockKey(kind.path())));
            FEEDERS[kind.ordinal()] = feeder;
            REGISTRY.put(kind.path(), feeder);
        }

        SHELTER = new EnclosureShelterBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_GRAY)
                .strength(3.0f, 9.0f)
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops()
                .setId(blockKey("enclosure_shelter")));
        REGISTRY.put("enclosure_shelter", SHELTER);
        // The false flag marks the open platform; the secure window further down is the same class
        // with true.
        VIEWING_PLATFORM = new ViewingStructureBlock(false, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GRAY).strength(2.5f, 8.0f).sound(SoundType.METAL)
                .requiresCorrectToolForDrops().setId(blockKey("viewing_platform")));
        REGISTRY.put("viewing_platform", VIEWING_PLATFORM);

        // Signs use a single strength of 0.6 for both hardness and resistance, and noCollision
        // lets entities pass through them.
        for (EnclosureSignBlock.Kind kind : EnclosureSignBlock.Kind.values()) {
            EnclosureSignBlock sign = new EnclosureSignBlock(kind, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(0.6f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .noCollision()
                    .setId(blockKey(kind.path())));
            SIGNS[kind.ordinal()] = sign;
            REGISTRY.put(kind.path(), sign);
        }

        for (SecurityFixtureBlock.Kind kind : SecurityFixtureBlock.Kind.values()) {
            // The light lambda captures the loop's kind, so each fixture glows at its own
            // kind.litLevel() while LIT is true and at 0 otherwise.
            SecurityFixtureBlock fixture = new SecurityFixtureBlock(kind, BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(2.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(SecurityFixtureBlock.LIT) ? kind.litLevel() : 0)
                    .setId(blockKey(kind.path())));
            FIXTURES[kind.ordinal()] = fixture;
            REGISTRY.put(kind.path(), fixture);
        }

        // A plain Block with no subclass: bone sound, hardness 3.2 and resistance 6, and it drops
        // only when broken with the matching tool.
        FOSSIL_BLOCK = new Block(BlockBehaviour.Properties.of()
                .mapColor(MapColor.TERRACOTTA_WHITE)
                .strength(3.2f, 6.0f)
                .sound(SoundType.BONE_BLOCK)
                .requiresCorrectToolForDrops()
                .setId(blockKey("fossil_block")));
        REGISTRY.put("fossil_block", FOSSIL_BLOCK);
        // Glows at 9 only while its WORKING state is set; the incubator below follows the same
        // pattern at 11.
        FOSSIL_ANALYSER = new FossilAnalyserBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_LIGHT_GRAY)
                .strength(3.5f, 9.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .lightLevel(state -> state.getValue(FossilAnalyserBlock.WORKING) ? 9 : 0)
                .setId(blockKey("fossil_analyser")));
        REGISTRY.put("fossil_analyser", FOSSIL_ANALYSER);
        GENETIC_INCUBATOR = new GeneticIncubatorBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.QUARTZ)
                .strength(3.5f, 9.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .lightLevel(state -> state.getValue(GeneticIncubatorBlock.WORKING) ? 11 : 0)
                .setId(blockKey("genetic_incubator")));
        REGISTRY.put("genetic_incubator", GENETIC_INCUBATOR);
        // The true flag marks the secure window; a blast resistance of 1200 against a hardness of
        // only 4 makes it hard to blow up yet quick to mine, and MapColor.NONE leaves it off maps.
        VIEWING_WINDOW = new ViewingStructureBlock(true, BlockBehaviour.Properties.of()
                .mapColor(MapColor.NONE).strength(4.0f, 1200.0f).sound(SoundType.GLASS)
                .requiresCorrectToolForDrops().noOcclusion()
                .setId(blockKey("secure_viewing_window")));
        REGISTRY.put("secure_viewing_window", VIEWING_WINDOW);
        // For each species, the map gets the log, then the leaves, then the sapling; all three
        // names come from the species, so each id is tied to its species.
        for (TreeSpecies species : TreeSpecies.values()) {
            PrehistoricLogBlock log = new PrehistoricLogBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(2f).sound(SoundType.WOOD).ignitedByLava()
                    .setId(blockKey(species.logName())));
            TREE_LOGS[species.ordinal()] = log;
            REGISTRY.put(species.logName(), log);
            // Leaves tick randomly, and the three false predicates stop mobs spawning on them,
            // stop entities suffocating inside them and keep them from blocking view.
            PrehistoricLeavesBlock leaves = new PrehistoricLeavesBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.PLANT).strength(0.2f).randomTicks().sound(SoundType.GRASS)
                    .noOcclusion().ignitedByLava()
                            .isValidSpawn((state, level, pos, entity) -> false)
                            .isSuffocating((state, level, pos) -> false)
                            .isViewBlocking((state, level, pos) -> false)
                    .setId(blockKey(species.leavesName())));
            TREE_LEAVES[species.ordinal()] = leaves;
            REGISTRY.put(species.leavesName(), leaves);
            // Only the sapling receives its species; it ticks randomly, has no collision and
            // breaks instantly.
            PrehistoricSaplingBlock sapling = new PrehistoricSaplingBlock(species,
                    BlockBehaviour.Properties.of().mapColor(MapColor.PLANT).noCollision().randomTicks()
                            .instabreak().sound(SoundType.GRASS).setId(blockKey(species.saplingName())));
            TREE_SAPLINGS[species.ordinal()] = sapling;
            REGISTRY.put(species.saplingName(), sapling);
        }
        // The egg glows at a constant 6 whatever its state, and it ticks randomly.
        VORATHYX_EGG = new VorathyxEggBlock(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_CYAN)
                .strength(0.6f).randomTicks().noOcclusion().sound(SoundType.CORAL_BLOCK)
                .lightLevel(state -> 6).setId(blockKey("vorathyx_egg")));
        REGISTRY.put("vorathyx_egg", VORATHYX_EGG);
    }

    private EnclosureBlocks() {}

    /** Shared physical properties for every fence and gate of a grade. */
    private static BlockBehaviour.Properties barrierProperties(FenceGrade grade) {
        // Returns a fresh Properties on each call, which matters because setId writes onto the
        // object it is called on; resistance is three times hardness, so a hardness of 4 gives 12.
        return BlockBehaviour.Properties.of()
                // The light grade maps light grey; every other grade maps plain grey.
                .mapColor(grade == FenceGrade.LIGHT ? MapColor.COLOR_LIGHT_GRAY : MapColor.COLOR_GRAY)
                .strength(grade.hardness(), grade.hardness() * 3f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion();
    }

    /**
     * Lookups index by ordinal into arrays that the static block fills for every enum value, so
     * each constant returns a block; a null argument throws a NullPointerException.
     */
    public static EnclosureFenceBlock fence(FenceGrade grade) {
        return FENCES[grade.ordinal()];
    }

    public static EnclosureGateBlock gate(FenceGrade grade, FenceGrade.GateSize size) {
        return GATES[grade.ordinal()][size.ordinal()];
    }

    public static FeederBlock feeder(FeederBlock.FeederKind kind) {
        return FEEDERS[kind.ordinal()];
    }

    public static EnclosureSignBlock sign(EnclosureSignBlock.Kind kind) {
        return SIGNS[kind.ordinal()];
    }
    public static ContainmentPylonBlock pylon(FenceGrade grade) {
        return PYLONS[grade.ordinal()];
    }

    public static SecurityFixtureBlock fixture(SecurityFixtureBlock.Kind kind) {
        return FIXTURES[kind.ordinal()];
    }
    public static PrehistoricLogBlock treeLog(TreeSpecies species) {
        return TREE_LOGS[species.ordinal()];
    }

    public static PrehistoricLeavesBlock treeLeaves(TreeSpecies species) {
        return TREE_LEAVES[species.ordinal()];
    }

    public static PrehistoricSaplingBlock treeSapling(TreeSpecies species) {
        return TREE_SAPLINGS[species.ordinal()];
    }

    /**
     * Read-only view in build order; any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public static Map<String, Block> all() {
        return Collections.unmodifiableMap(REGISTRY);
    }

    /**
     * Every block id uses the extinction_echoes namespace with the given path, the same string
     * used as the map key.
     */
    private static ResourceKey<Block> blockKey(String path) {
        return ResourceKey.create(Registries.BLOCK,
                Identifier.fromNamespaceAndPath("extinction_echoes", path));
    }
}
