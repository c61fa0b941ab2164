// Stand-in for Minecraft's vanilla block table (the blocks the mod uses), registered under minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    private static final VoxelShape PLANT = Block.box(2, 0, 2, 14, 13, 14);
    private static final VoxelShape SLAB = Block.box(0, 0, 0, 16, 8, 16);

    public static final Block AIR = register("air", new Shaped(props("air").air().replaceable().noCollision(), Shapes.empty(), null));
    /**
     * Water is a fixed block that only reports a still water source, unlike Minecraft's liquid
     * block, which flows, has a level property and schedules fluid ticks.
     */
    public static final Block WATER = register("water", new Shaped(props("water").replaceable().noCollision(), Shapes.empty(), null).withWater());
    public static final Block VOID_AIR = register("void_air", new Shaped(props("void_air").air().replaceable().noCollision(), Shapes.empty(), null));
    public static final Block BEDROCK = register("bedrock", new Block(props("bedrock").strength(-1.0F, 3600000.0F)));
    public static final Block STONE = cube("stone", SoundType.STONE);
    public static final Block GRASS_BLOCK = cube("grass_block", SoundType.GRASS);
    public static final Block DIRT = cube("dirt", SoundType.GRASS);
    public static final Block COARSE_DIRT = cube("coarse_dirt", SoundType.GRASS);
    public static final Block PODZOL = cube("podzol", SoundType.GRASS);
    public static final Block ROOTED_DIRT = cube("rooted_dirt", SoundType.GRASS);
    public static final Block MUD = cube("mud", SoundType.MUD);
    public static final Block PACKED_MUD = cube("packed_mud", SoundType.MUD);
    public static final Block CLAY = cube("clay", SoundType.GRASS);
    public static final Block GRAVEL = cube("gravel", SoundType.GRASS);
    public static final Block SAND = cube("sand", SoundType.GRASS);
    public static final Block SANDSTONE = cube("sandstone", SoundType.STONE);
    public static final Block SMOOTH_SANDSTONE = cube("smooth_sandstone", SoundType.STONE);
    public static final Block CALCITE = cube("calcite", SoundType.STONE);
    public static final Block TUFF = cube("tuff", SoundType.STONE);
    public static final Block MOSS_BLOCK = cube("moss_block", SoundType.GRASS);
    public static final Block MOSSY_COBBLESTONE = cube("mossy_cobblestone", SoundType.STONE);
    public static final Block MOSSY_STONE_BRICKS = cube("mossy_stone_bricks", SoundType.STONE);
    public static final Block CRACKED_STONE_BRICKS = cube("cracked_stone_bricks", SoundType.STONE);
    public static final Block SMOOTH_STONE = cube("smooth_stone", SoundType.STONE);
    public static final Block POLISHED_ANDESITE = cube("polished_andesite", SoundType.STONE);
    public static final Block POLISHED_DEEPSLATE = cube("polished_deepslate", SoundType.DEEPSLATE_BRICKS);
    public static final Block DEEPSLATE_TILES = cube("deepslate_tiles", SoundType.DEEPSLATE_BRICKS);
    public static final Block PRISMARINE_BRICKS = cube("prismarine_bricks", SoundType.STONE);
    public static final Block QUARTZ_BRICKS = cube("quartz_bricks", SoundType.STONE);
    public static final Block SMOOTH_QUARTZ = cube("smooth_quartz", SoundType.STONE);
    public static final Block WHITE_CONCRETE = cube("white_concrete", SoundType.STONE);
    public static final Block GRAY_CONCRETE = cube("gray_concrete", SoundType.STONE);
    public static final Block CYAN_CONCRETE = cube("cyan_concrete", SoundType.STONE);
    public static final Block LIGHT_BLUE_CONCRETE = cube("light_blue_concrete", SoundType.STONE);
    public static final Block YELLOW_CONCRETE = cube("yellow_concrete", SoundType.STONE);
    public static final Block ORANGE_TERRACOTTA = cube("orange_terracotta", SoundType.STONE);
    public static final Block IRON_BLOCK = cube("iron_block", SoundType.METAL);
    public static final Block CRAFTING_TABLE = cube("crafting_table", SoundType.WOOD);
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(props("magma_block").lightLevel(state -> 3)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(props("sea_lantern").sound(SoundType.GLASS).lightLevel(state -> 15)));
    public static final Block DIRT_PATH = register("dirt_path", new Shaped(props("dirt_path"), Block.box(0, 0, 0, 16, 15, 16), null));
    public static final Block BONE_BLOCK = register("bone_block", new RotatedPillarBlock(props("bone_block").sound(SoundType.BONE_BLOCK)));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(props("hay_block").sound(SoundType.GRASS)));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(props("spruce_log").sound(SoundType.WOOD).ignitedByLava()));
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(props("jungle_log").sound(SoundType.WOOD).ignitedByLava()));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new RotatedPillarBlock(props("stripped_oak_log").sound(SoundType.WOOD).ignitedByLava()));
    public static final Block STRIPPED_OAK_WOOD = register("stripped_oak_wood", new RotatedPillarBlock(props("stripped_oak_wood").sound(SoundType.WOOD).ignitedByLava()));
    public static final Block STRIPPED_SPRUCE_WOOD = register("stripped_spruce_wood", new RotatedPillarBlock(props("stripped_spruce_wood").sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(props("oak_leaves").strength(0.2F).sound(SoundType.GRASS).noOcclusion().ignitedByLava()));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(props("spruce_leaves").strength(0.2F).sound(SoundType.GRASS).noOcclusion().ignitedByLava()));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(props("jungle_leaves").strength(0.2F).sound(SoundType.GRASS).noOcclusion().ignitedByLava()));
    public static final Block GLASS = register("glass", new Block(props("glass").sound(SoundType.GLASS).noOcclusion()));
    public static final Block TINTED_GLASS = register("tinted_glass", new Block(props("tinted_glass").sound(SoundType.GLASS).noOcclusion()));
    /**
     * Slabs here have no type or waterlogged property and always keep the bottom half shape,
     * unlike Minecraft's slabs.
     */
    public static final Block SPRUCE_SLAB = register("spruce_slab", new Shaped(props("spruce_slab").sound(SoundType.WOOD), SLAB, null));
    public static final Block QUARTZ_SLAB = register("quartz_slab", new Shaped(props("quartz_slab"), SLAB, null));
    public static final Block DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab", new Shaped(props("deepslate_tile_slab").sound(SoundType.DEEPSLATE_BRICKS), SLAB, null));
    /**
     * Iron bars keep a fixed centre post here and never connect to neighbours as Minecraft's do.
     */
    public static final Block IRON_BARS = register("iron_bars", new Shaped(props("iron_bars").sound(SoundType.METAL).noOcclusion(), Block.box(7, 0, 7, 9, 16, 9), null));
    public static final Block LANTERN = register("lantern", new Shaped(props("lantern").sound(SoundType.METAL).noOcclusion().lightLevel(state -> 15), Block.box(5, 0, 5, 11, 9, 11), null));
    /**
     * The campfire here always gives light 15, while Minecraft's gives light only when its lit
     * property is true.
     */
    public static final Block CAMPFIRE = register("campfire", new Shaped(props("campfire").sound(SoundType.WOOD).noOcclusion().lightLevel(state -> 15), Block.box(0, 0, 0, 16, 7, 16), null));
    public static final Block BARREL = register("barrel", new BarrelBlock(props("barrel").strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block MOSS_CARPET = register("moss_carpet", new Shaped(props("moss_carpet").strength(0.1F).sound(SoundType.GRASS), Block.box(0, 0, 0, 16, 1, 16), below -> !below.isAir()));
    /**
     * Cactus survival checks only the block below here; Minecraft's cactus also fails beside a
     * solid block or lava.
     */
    public static final Block CACTUS = register("cactus", new Shaped(props("cactus").strength(0.4F).noOcclusion(), Block.box(1, 0, 1, 15, 16, 15), below -> below.is(Blocks.SAND) || below.is(Blocks.CACTUS)));
    public static final Block BAMBOO = register("bamboo", new Shaped(props("bamboo").strength(1.0F).sound(SoundType.WOOD).noOcclusion(), Block.box(6.5, 0, 6.5, 9.5, 16, 9.5), below -> isSoil(below) || below.is(Blocks.BAMBOO)));
    public static final Block SHORT_GRASS = plant("short_grass", Blocks::isSoil);
    public static final Block FERN = plant("fern", Blocks::isSoil);
    /**
     * Tall grass and large fern are one block tall here, unlike Minecraft's two-block plants with
     * upper and lower halves.
     */
    public static final Block TALL_GRASS = plant("tall_grass", Blocks::isSoil);
    public static final Block LARGE_FERN = plant("large_fern", Blocks::isSoil);
    public static final Block DEAD_BUSH = plant("dead_bush", below -> isSoil(below) || below.is(Blocks.ORANGE_TERRACOTTA));
    /**
     * Mushrooms here survive on any solid-rendering block below regardless of light, unlike
     * Minecraft, which also needs low light unless the ground is in its mushroom-growing tag.
     */
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new Shaped(props("brown_mushroom").noCollision().instabreak().sound(SoundType.GRASS).lightLevel(state -> 1), Block.box(5, 0, 5, 11, 6, 11), BlockState::isSolidRender));
    public static final Block RED_MUSHROOM = register("red_mushroom", new Shaped(props("red_mushroom").noCollision().instabreak().sound(SoundType.GRASS), Block.box(5, 0, 5, 11, 6, 11), BlockState::isSolidRender));

    private Blocks() {
    }

    /** Ground that grass, ferns and bushes grow on. */
    private static boolean isSoil(BlockState state) {
        return state.is(GRASS_BLOCK) || state.is(DIRT) || state.is(COARSE_DIRT) || state.is(PODZOL) || state.is(ROOTED_DIRT)
                || state.is(MOSS_BLOCK) || state.is(MUD) || state.is(SAND);
    }

    private static BlockBehaviour.Properties props(String name) {
        // Every block here defaults to hardness 1.5 and blast resistance 6.0 unless it overrides
        // them, whereas Minecraft sets these per block, so dirt, sand and glass break like stone.
        return BlockBehaviour.Properties.of().strength(1.5F, 6.0F).setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)));
    }

    private static Block cube(String name, SoundType sound) {
        return register(name, new Block(props(name).sound(sound)));
    }

    private static Block plant(String name, Predicate<BlockState> soil) {
        return register(name, new Shaped(props(name).noCollision().instabreak().replaceable().sound(SoundType.GRASS), PLANT, soil));
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    /** A vanilla block with a fixed shape, an optional soil rule for the block below, and optionally full of water. */
    private static final class Shaped extends Block {
        private final VoxelShape shape;
        private final Predicate<BlockState> soil;
        private boolean water;

        Shaped(BlockBehaviour.Properties properties, VoxelShape shape, Predicate<BlockState> soil) {
            super(properties);
            this.shape = shape;
            this.soil = soil;
        }

        Shaped withWater() {
            this.water = true;
            return this;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shape;
        }

        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            return soil == null || soil.test(level.getBlockState(pos.below()));
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            return water ? Fluids.WATER.getSource(false) : super.getFluidState(state);
        }
    }
}
