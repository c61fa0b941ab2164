// Stand-in for Minecraft's styled text run (one wrapped line of a component); here plain text plus its style.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text, Style style) {
    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text, style);
    }

    public String getString() {
        return text;
    }
}
