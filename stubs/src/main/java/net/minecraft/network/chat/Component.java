// Stand-in for Minecraft's text component.
package net.minecraft.network.chat;

import java.util.List;
import java.util.function.BiConsumer;

public interface Component {
    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    /** The text with translations resolved, siblings included. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    /** Stand-in helper: visits the resolved text runs in order with their effective styles. */
    void visit(Style parent, BiConsumer<Style, String> consumer);
}
