/*
 * Creates the block entity types for the feeders, power units, controller, analyser and incubator,
 * binds each type to the blocks it may attach to, and records each type in an insertion-ordered
 * map under its path. Building the types reads block fields from EnclosureBlocks, which forces
 * that class to finish its static setup first. all() exposes the map read-only.
 */
package com.quaranor.enclosure.registry;

import com.quaranor.enclosure.block.EnclosureControllerBlockEntity;
import com.quaranor.enclosure.block.FeederBlockEntity;
import com.quaranor.enclosure.block.PowerUnitBlockEntity;
import com.quaranor.enclosure.fossil.FossilAnalyserBlockEntity;
import com.quaranor.enclosure.fossil.GeneticIncubatorBlockEntity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Block entity types for the enclosure blocks, plus the lookup map. */
public final class EnclosureBlockEntities {

    /**
     * Declared above the constants on purpose: static fields initialise in text order, so moving
     * it below them would leave it null when register runs.
     */
    private static final Map<String, BlockEntityType<?>> REGISTRY = new LinkedHashMap<>();

    public static final BlockEntityType<FeederBlockEntity> FEEDER = register("feeder",
            new BlockEntityType<>(FeederBlockEntity::new, EnclosureBlocks.FEEDERS));

    /**
     * One type serves both the power unit and the backup generator, so either block gets a
     * PowerUnitBlockEntity.
     */
    public static final BlockEntityType<PowerUnitBlockEntity> POWER_UNIT = register("enclosure_power_unit",
            new BlockEntityType<>(PowerUnitBlockEntity::new,
                    new Block[]{EnclosureBlocks.POWER_UNIT, EnclosureBlocks.BACKUP_GENERATOR}));

    public static final BlockEntityType<EnclosureControllerBlockEntity> CONTROLLER = register("enclosure_controller",
            new BlockEntityType<>(EnclosureControllerBlockEntity::new, new Block[]{EnclosureBlocks.CONTROLLER}));

    public static final BlockEntityType<FossilAnalyserBlockEntity> FOSSIL_ANALYSER = register("fossil_analyser",
            new BlockEntityType<>(FossilAnalyserBlockEntity::new, new Block[]{EnclosureBlocks.FOSSIL_ANALYSER}));

    public static final BlockEntityType<GeneticIncubatorBlockEntity> GENETIC_INCUBATOR = register("genetic_incubator",
            new BlockEntityType<>(GeneticIncubatorBlockEntity::new, new Block[]{EnclosureBlocks.GENETIC_INCUBATOR}));

    private EnclosureBlockEntities() {}

    private static <T extends BlockEntityType<?>> T register(String path, T type) {
        REGISTRY.put(path, type);
        return type;
    }

    public static Map<String, BlockEntityType<?>> all() {
        return Collections.unmodifiableMap(REGISTRY);
    }
}
