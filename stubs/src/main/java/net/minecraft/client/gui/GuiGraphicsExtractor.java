// Stand-in for Minecraft's GUI draw collector: records text and filled boxes in GUI coordinates.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Text> texts = new ArrayList<>();
    private int boxes;

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** A box fully transparent is not drawn. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        if (argb >>> 24 != 0 && x1 != x2 && y1 != y2) {
            boxes++;
        }
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        record(text, x, y, argb);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        record(text.getString(), x, y, argb);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        record(text.getString(), x, y, argb);
    }

    /** Centred on x, with a shadow. */
    public void centeredText(Font font, Component text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }

    /** Text in transparent colour is not drawn; the position is taken through the current pose. */
    private void record(String text, int x, int y, int argb) {
        if (argb >>> 24 == 0 || text.isEmpty()) {
            return;
        }
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        Vector2f unit = pose.transformDirection(1.0F, 0.0F, new Vector2f());
        texts.add(new Text(text, Math.round(at.x), Math.round(at.y), unit.length(), argb));
    }

    public List<Text> texts() {
        return List.copyOf(texts);
    }

    /** One line per text in drawing order, then the number of boxes. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        for (Text text : texts) {
            out.append(String.format("  text %d,%d \"%s\" #%08X", text.x(), text.y(), text.text(), text.argb()));
            if (Math.abs(text.scale() - 1.0F) > 1.0E-4F) {
                out.append(String.format(" x%.2f", text.scale()));
            }
            out.append('\n');
        }
        if (boxes > 0) {
            out.append("  boxes ").append(boxes).append('\n');
        }
        return out.toString();
    }

    public record Text(String text, int x, int y, float scale, int argb) {
    }
}
