// Stand-in for Minecraft's chat formatting codes (those the mod uses).
package net.minecraft;

/**
 * Six codes only; the game also has other colours, styles and reset.
 */
public enum ChatFormatting {
    DARK_GREEN("dark_green", '2', 0x00AA00),
    GRAY("gray", '7', 0xAAAAAA),
    DARK_GRAY("dark_gray", '8', 0x555555),
    AQUA("aqua", 'b', 0x55FFFF),
    YELLOW("yellow", 'e', 0xFFFF55),
    BOLD("bold", 'l', null);

    private final String name;
    private final char code;
    private final Integer color;

    ChatFormatting(String name, char code, Integer color) {
        this.name = name;
        this.code = code;
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
