/*
 * Holds one fixed palette of fourteen block states for the procedural builder, one for each
 * building role: shell, trim, foundations, hard ground, walkways, decks, glass, hazard band,
 * rails, lighting, ground, subsoil, water bed and shore. Instances come only from of(). It selects
 * one of three hard-coded palettes from a blueprint theme and builds a new palette object on each
 * call. RESEARCH and SECURITY have their own palettes, and every other theme value shares the
 * default palette. The builder reads each role through its accessor, and the fields never change
 * after construction.
 */
package com.quaranor.enclosure.blueprint.proc;

import com.quaranor.enclosure.blueprint.Blueprint;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Palettes for the procedural builder, one per blueprint theme.
 */
public final class ThemeMaterials {

    /**
     * All fourteen fields are final and set once in the constructor.
     */
    private final BlockState structure;        // main enclosure shell
    private final BlockState structureAccent;  // trim course, beams, frame
    private final BlockState plinth;           // foundations, pads
    private final BlockState hardstanding;     // yards, service courts
    private final BlockState path;             // walkways
    private final BlockState decking;          // gallery decks, floors
    private final BlockState glass;            // windows, basin walls
    private final BlockState hazard;           // wall-top marker band
    private final BlockState trim;             // rails, posts, edges
    private final BlockState light;            // light source
    private final BlockState ground;           // bare ground
    private final BlockState subsoil;          // under the ground
    private final BlockState liner;            // deep water bed
    private final BlockState shore;            // shallow margin

    /**
     * The constructor is private so that palettes come only from of(). Every parameter is a
     * BlockState passed by position, so swapping two arguments still compiles but misassigns the
     * roles; the order must follow the field list.
     */
    private ThemeMaterials(BlockState structure, BlockState structureAccent,
                           BlockState plinth, BlockState hardstanding, BlockState path,
                           BlockState decking, BlockState glass, BlockState hazard,
                           BlockState trim, BlockState light, BlockState ground,
                           BlockState subsoil, BlockState liner, BlockState shore) {
        this.structure = structure;
        this.structureAccent = structureAccent;
        this.plinth = plinth;
        this.hardstanding = hardstanding;
        this.path = path;
        this.decking = decking;
        this.glass = glass;
        this.hazard = hazard;
        this.trim = trim;
        this.light = light;
        this.ground = ground;
        this.subsoil = subsoil;
        this.liner = liner;
        this.shore = shore;
    }

    public BlockState structure() { return structure; }
    public BlockState structureAccent() { return structureAccent; }
    public BlockState plinth() { return plinth; }
    public BlockState hardstanding() { return hardstanding; }
    public BlockState path() { return path; }
    public BlockState decking() { return decking; }
    public BlockState glass() { return glass; }
    public BlockState hazard() { return hazard; }
    public BlockState trim() { return trim; }
    public BlockState light() { return light; }
    public BlockState ground() { return ground; }
    public BlockState subsoil() { return subsoil; }
    public BlockState liner() { return liner; }
    public BlockState shore() { return shore; }

    /**
     * Builds a fresh palette from default block states on every call instead of caching one. Any
     * theme other than RESEARCH or SECURITY takes the default branch.
     */
    public static ThemeMaterials of(Blueprint.Theme theme) {
        return switch (theme) {
            // A light palette of quartz, white and blue concrete, with a cyan hazard band, sea
            // lantern light and a prismarine-brick water bed.
            case RESEARCH -> new ThemeMaterials(
                Blocks.SMOOTH_QUARTZ.defaultBlockState(),
                Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(),
                Blocks.QUARTZ_BRICKS.defaultBlockState(),
                Blocks.WHITE_CONCRETE.defaultBlockState(),
                Blocks.SMOOTH_QUARTZ.defaultBlockState(),
                Blocks.QUARTZ_SLAB.defaultBlockState(),
                Blocks.GLASS.defaultBlockState(),
                Blocks.CYAN_CONCRETE.defaultBlockState(),
                Blocks.IRON_BLOCK.defaultBlockState(),
                Blocks.SEA_LANTERN.defaultBlockState(),
                Blocks.GRASS_BLOCK.defaultBlockState(),
                Blocks.COARSE_DIRT.defaultBlockState(),
                Blocks.PRISMARINE_BRICKS.defaultBlockState(),
                Blocks.SAND.defaultBlockState()
            );
            // A grey palette of concrete and deepslate, with tinted glass and a yellow hazard
            // band. Smooth stone serves as both the hardstanding and the water-bed liner.
            case SECURITY -> new ThemeMaterials(
                Blocks.GRAY_CONCRETE.defaultBlockState(),
                Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                Blocks.DEEPSLATE_TILES.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(),
                Blocks.POLISHED_ANDESITE.defaultBlockState(),
                Blocks.DEEPSLATE_TILE_SLAB.defaultBlockState(),
                Blocks.TINTED_GLASS.defaultBlockState(),
                Blocks.YELLOW_CONCRETE.defaultBlockState(),
                Blocks.IRON_BLOCK.defaultBlockState(),
                Blocks.SEA_LANTERN.defaultBlockState(),
                Blocks.GRASS_BLOCK.defaultBlockState(),
                Blocks.COARSE_DIRT.defaultBlockState(),
                Blocks.SMOOTH_STONE.defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState()
            );
            // The fallback palette uses sandstone, stripped wood, mossy cobblestone and packed
            // mud, a dirt-path walkway, an orange terracotta hazard band, a lantern for light and
            // a plain stone water bed. Like the other two palettes, it uses grass for the ground
            // and a slab for the decking.
            default -> new ThemeMaterials(
                Blocks.SMOOTH_SANDSTONE.defaultBlockState(),
                Blocks.STRIPPED_SPRUCE_WOOD.defaultBlockState(),
                Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                Blocks.PACKED_MUD.defaultBlockState(),
                Blocks.DIRT_PATH.defaultBlockState(),
                Blocks.SPRUCE_SLAB.defaultBlockState(),
                Blocks.GLASS.defaultBlockState(),
                Blocks.ORANGE_TERRACOTTA.defaultBlockState(),
                Blocks.STRIPPED_OAK_WOOD.defaultBlockState(),
                Blocks.LANTERN.defaultBlockState(),
                Blocks.GRASS_BLOCK.defaultBlockState(),
                Blocks.DIRT.defaultBlockState(),
                Blocks.STONE.defaultBlockState(),
                Blocks.SAND.defaultBlockState()
            );
        };
    }
}
