package com.quaranor.enclosure.util;

import com.quaranor.enclosure.registry.EnclosureComponents;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Access to an item's custom data, kept in the {@link EnclosureComponents#DATA} component.
 */
public final class ItemData {

    private ItemData() {}

    /** The stack's data tag, or {@code null} when it has none. */
    @Nullable
    public static CompoundTag tag(ItemStack stack) {
        return stack.get(EnclosureComponents.DATA);
    }

    /**
     * The stack's data tag, created when missing. Callers change the returned tag and never write
     * it back, so it is always the instance stored on the stack.
     */
    public static CompoundTag orCreate(ItemStack stack) {
        CompoundTag existing = stack.get(EnclosureComponents.DATA);
        // A fresh copy is stored rather than the old instance, which copies of the stack may
        // share; a new instance also lets item sync see the change.
        CompoundTag tag = existing == null ? new CompoundTag() : existing.copy();
        stack.set(EnclosureComponents.DATA, tag);
        return tag;
    }
}
