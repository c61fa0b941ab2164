// Stand-in for Minecraft's item stack: an item, a count, damage and data components, with a save codec.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.TagMembers;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    public static final Codec<ItemStack> CODEC = Codec.viaTag(ItemStack::save, ItemStack::parse);

    @Nullable
    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    private ItemStack(Void unused) {
        this.item = null;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return TagMembers.contains(tag, BuiltInRegistries.ITEM.getKey(getItem()));
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        components.forEach((type, value) -> copy.components.put(type, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    public boolean isDamageableItem() {
        return !isEmpty() && getItem().maxDamage() > 0;
    }

    public int getMaxDamage() {
        return getItem().maxDamage();
    }

    public void setDamageValue(int damage) {
        // Only negative values are clamped here, while the game also caps damage at the stack's
        // maximum damage.
        this.damage = Math.max(0, damage);
    }

    /** Adds damage; at full damage the stack loses one item. Creative players take no damage. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The slot is ignored here, while the game uses it to tell the entity that its equipped
        // item broke.
        hurtAndBreak(amount, null, entity, item -> {
        });
    }

    public void hurtAndBreak(int amount, @Nullable ServerLevel level, @Nullable LivingEntity entity, Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player player && player.getAbilities().instabuild) return;
        // The full amount is added here, with no enchantment lowering it as Unbreaking does in the
        // game.
        setDamageValue(damage + amount);
        if (damage >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            damage = 0;
            onBreak.accept(broken);
        }
    }

    /** The item's attribute modifiers that apply in this slot. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        // Only the item's own default modifiers are read here, while the game also takes a
        // modifiers component set on the stack and modifiers from enchantments.
        for (ItemAttributeModifiers.Entry entry : getItem().attributes().modifiers()) {
            if (entry.slot().test(slot)) action.accept(entry.attribute(), entry.modifier());
        }
    }

    public Component getHoverName() {
        return getItem().getName(this);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && a.damage == b.damage && a.components.equals(b.components);
    }

    private static Tag save(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", Objects.requireNonNull(BuiltInRegistries.ITEM.getKey(stack.item), "unregistered item").toString());
        tag.putInt("count", stack.count);
        // Damage is saved as a top-level damage key here, whereas the game keeps it as a data
        // component under components.
        if (stack.damage > 0) tag.putInt("damage", stack.damage);
        CompoundTag saved = new CompoundTag();
        stack.components.forEach((type, value) -> saveComponent(saved, type, value));
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> void saveComponent(CompoundTag out, DataComponentType<T> type, Object value) {
        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        if (id == null || type.codec() == null) return;
        out.put(id.toString(), type.codec().encodeStart(NbtOps.INSTANCE, (T) value).getOrThrow());
    }

    private static ItemStack parse(Tag tag) {
        CompoundTag compound = (CompoundTag) tag;
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(compound.getStringOr("id", "minecraft:air")));
        ItemStack stack = new ItemStack(item, compound.getIntOr("count", 1));
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
        stack.damage = compound.getIntOr("damage", 0);
        CompoundTag saved = compound.getCompoundOrEmpty("components");
        for (String key : saved.keySet()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(key));
            if (type != null && type.codec() != null) loadComponent(stack, type, saved.get(key));
        }
        return stack;
    }

    private static <T> void loadComponent(ItemStack stack, DataComponentType<T> type, Tag tag) {
        stack.set(type, type.codec().parse(NbtOps.INSTANCE, tag).getOrThrow());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
