// Stand-in for Minecraft's font: fixed width, 6 px per character (7 when bold), 9 px lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Widths here ignore glyph shapes: every code point counts alike, whereas the game's font measures
 * each glyph, so narrow letters come out wider.
 */
public class Font {
    private static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        int[] width = {0};
        text.visit(Style.EMPTY, (style, run) -> width[0] += run.codePointCount(0, run.length()) * (CHAR_WIDTH + (style.isBold() ? 1 : 0)));
        return width[0];
    }

    public int width(FormattedCharSequence text) {
        return text.getString().codePointCount(0, text.getString().length()) * (CHAR_WIDTH + (text.style().isBold() ? 1 : 0));
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        int used = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            used += CHAR_WIDTH;
            if (used > maxWidth) {
                break;
            }
            end = next;
        }
        return text.substring(0, end);
    }

    /** Word-wraps the text to lines no wider than maxWidth (a word longer than a line is cut); newlines break too. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Only the root style sets every character's width, so bold inner parts measure as plain,
        // unlike the game.
        Style style = text.getStyle();
        int perChar = CHAR_WIDTH + (style.isBold() ? 1 : 0);
        int limit = Math.max(1, maxWidth / perChar);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > limit) {
                    if (!line.isEmpty()) {
                        lines.add(FormattedCharSequence.forward(line.toString(), style));
                        line.setLength(0);
                    }
                    lines.add(FormattedCharSequence.forward(word.substring(0, limit), style));
                    word = word.substring(limit);
                }
                if (!line.isEmpty() && line.length() + 1 + word.length() > limit) {
                    lines.add(FormattedCharSequence.forward(line.toString(), style));
                    line.setLength(0);
                }
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(FormattedCharSequence.forward(line.toString(), style));
        }
        return lines;
    }
}
