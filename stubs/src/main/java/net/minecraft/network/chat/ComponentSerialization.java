// Stand-in for Minecraft's component serialisation: components travel as an NBT tree.
package net.minecraft.network.chat;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    /**
     * Sends the compound tree built by toTag, which keeps only text or translate and with, colour,
     * bold and extra; the game runs its full component codec, which also carries other content
     * kinds and style fields.
     */
    public static final StreamCodec<FriendlyByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC = StreamCodec.of(
            (buffer, component) -> buffer.writeNbt(toTag(component)),
            buffer -> fromTag((CompoundTag) buffer.readNbt()));

    private ComponentSerialization() {
    }

    public static CompoundTag toTag(Component component) {
        CompoundTag tag = new CompoundTag();
        MutableComponent c = component instanceof MutableComponent m ? m : component.copy();
        if (c.getKey() != null) {
            tag.putString("translate", c.getKey());
            ListTag with = new ListTag();
            for (Object arg : c.getArgs()) {
                with.add(switch (arg) {
                    case Component sub -> toTag(sub);
                    case Integer i -> IntTag.valueOf(i);
                    case Long l -> LongTag.valueOf(l);
                    case Float f -> FloatTag.valueOf(f);
                    case Double d -> DoubleTag.valueOf(d);
                    case Boolean b -> ByteTag.valueOf(b);
                    case null, default -> StringTag.valueOf(String.valueOf(arg));
                });
            }
            tag.put("with", with);
        } else {
            tag.putString("text", c.getLiteral());
        }
        Style style = c.getStyle();
        if (style.getColor() != null) tag.putInt("color", style.getColor());
        if (style.boldOrNull() != null) tag.putBoolean("bold", style.boldOrNull());
        ListTag extra = new ListTag();
        for (Component sibling : c.getSiblings()) extra.add(toTag(sibling));
        if (!extra.isEmpty()) tag.put("extra", extra);
        return tag;
    }

    public static MutableComponent fromTag(CompoundTag tag) {
        MutableComponent c;
        if (tag.contains("translate")) {
            ListTag with = tag.getListOrEmpty("with");
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                Tag arg = with.get(i);
                args[i] = switch (arg) {
                    case CompoundTag sub -> fromTag(sub);
                    case ByteTag b -> b.value() != 0;
                    case NumericTag n -> n.box();
                    case StringTag s -> s.value();
                    default -> arg.toString();
                };
            }
            c = Component.translatable(tag.getStringOr("translate", ""), args);
        } else {
            c = Component.literal(tag.getStringOr("text", ""));
        }
        Style style = Style.EMPTY;
        if (tag.contains("color")) style = style.withColor(tag.getIntOr("color", 0));
        if (tag.contains("bold")) style = style.withBold(tag.getBooleanOr("bold", false));
        c.setStyle(style);
        ListTag extra = tag.getListOrEmpty("extra");
        for (int i = 0; i < extra.size(); i++) c.append(fromTag(extra.getCompoundOrEmpty(i)));
        return c;
    }
}
