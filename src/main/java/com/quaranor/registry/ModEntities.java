/*
 * Registers eight entity types: three land creatures, three matching egg entities and two water
 * creatures. Each builder sets the hitbox width and height in blocks, the client tracking range in
 * chunks, and usually how many ticks pass between position updates. Each type is built with a
 * resource key whose path repeats its registry name.
 */
package com.quaranor.registry;

import com.quaranor.entity.BrachiosaurusEggEntity;
import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.entity.VorathyxEntity;
import com.quaranor.entity.VorathyxJuvenileEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModEntities {
    /**
     * Holds every entity type below; each type is built inside a supplier, so construction waits
     * until the entity type registry is filled.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
            BuiltInRegistries.ENTITY_TYPE,
            "extinction_echoes");

    /**
     * A hitbox 1.05 blocks wide and 1.75 tall, visible to clients within 10 chunks, with position
     * updates sent every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VelociraptorEntity>> VELOCIRAPTOR = ENTITY_TYPES.register(
            "velociraptor",
            () -> EntityType.Builder.of(VelociraptorEntity::new, MobCategory.CREATURE)
                    .sized(1.05F, 1.75F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("extinction_echoes", "velociraptor"))));

    /**
     * MISC keeps eggs out of the creature spawn category. Updates every 3 ticks are sent less
     * often than for the living creatures.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VelociraptorEggEntity>> VELOCIRAPTOR_EGG = ENTITY_TYPES.register(
            "velociraptor_egg",
            () -> EntityType.Builder.of(VelociraptorEggEntity::new, MobCategory.MISC)
                    .sized(0.75F, 0.95F)
                    .clientTrackingRange(8)
                    .updateInterval(3)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("extinction_echoes", "velociraptor_egg"))));

    /**
     * The widest and tallest land hitbox, 8.5 by 13.1 blocks, is paired with a 20-chunk tracking
     * range so clients see it from further off.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BrachiosaurusEntity>> BRACHIOSAURUS = ENTITY_TYPES.register(
            "brachiosaurus",
            () -> EntityType.Builder.of(BrachiosaurusEntity::new, MobCategory.CREATURE)
                    .sized(8.5F, 13.1F)
                    .clientTrackingRange(20)
                    .updateInterval(2)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("extinction_echoes", "brachiosaurus"))));

    /**
     * Slightly larger than the velociraptor egg, at 0.95 by 1.25 blocks, with the same 3-tick
     * update interval.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BrachiosaurusEggEntity>> BRACHIOSAURUS_EGG = ENTITY_TYPES.register(
            "brachiosaurus_egg",
            () -> EntityType.Builder.of(BrachiosaurusEggEntity::new, MobCategory.MISC)
                    .sized(0.95F, 1.25F)
                    .clientTrackingRange(10)
                    .updateInterval(3)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("extinction_echoes", "brachiosaurus_egg"))));

    /**
     * A 4.3 by 5.9 block hitbox with a 16-chunk tracking range, between the velociraptor's and the
     * brachiosaurus's.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TyrannosaurusEntity>> TYRANNOSAURUS = ENTITY_TYPES.register(
            "tyrannosaurus",
            () -> EntityType.Builder.of(TyrannosaurusEntity::new, MobCategory.CREATURE)
                    .sized(4.3F, 5.9F)
                    .clientTrackingRange(16)
                    .updateInterval(2)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("extinction_echoes", "tyrannosaurus"))));

    /**
     * Same tracking and update settings as the brachiosaurus egg, with a slightly smaller 0.9 by
     * 1.15 block box.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TyrannosaurusEggEntity>> TYRANNOSAURUS_EGG = ENTITY_TYPES.register(
            "tyrannosaurus_egg",
            () -> EntityType.Builder.of(TyrannosaurusEggEntity::new, MobCategory.MISC)
                    .sized(0.9F, 1.15F)
                    .clientTrackingRange(10)
                    .updateInterval(3)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("extinction_echoes", "tyrannosaurus_egg"))));

    /**
     * The largest type here. fireImmune stops fire and lava damage, the 32-chunk range is the
     * widest, and an interval of 1 sends position updates every tick. It is counted as a water
     * creature for spawn caps.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VorathyxEntity>> VORATHYX = ENTITY_TYPES.register(
            "vorathyx",
            () -> EntityType.Builder.of(VorathyxEntity::new, MobCategory.WATER_CREATURE)
                    .sized(12.0F, 16.0F)
                    .fireImmune()
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("extinction_echoes", "vorathyx"))));

    /**
     * Never calls updateInterval, so it uses the builder's default interval, unlike every other
     * type here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VorathyxJuvenileEntity>> VORATHYX_JUVENILE = ENTITY_TYPES.register(
            "vorathyx_juvenile",
            () -> EntityType.Builder.of(VorathyxJuvenileEntity::new, MobCategory.WATER_CREATURE)
                    .sized(6.7F, 8.4F)
                    .clientTrackingRange(12)
                    .build(ResourceKey.create(
                            Registries.ENTITY_TYPE,
                            Identifier.fromNamespaceAndPath("extinction_echoes", "vorathyx_juvenile"))));

    /**
     * Private constructor so the class only serves as a holder for its static fields.
     */
    private ModEntities() {
    }
}
