// Stand-in for Minecraft's block sound set (only its name is kept).
package net.minecraft.world.level.block;

/**
 * The game's sound types also hold volume, pitch and five sound events, absent here.
 */
public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType MUD = new SoundType("mud");
    public static final SoundType BONE_BLOCK = new SoundType("bone_block");
    public static final SoundType CORAL_BLOCK = new SoundType("coral_block");
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType{" + name + "}";
    }
}
