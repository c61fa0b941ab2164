// Stand-in for Minecraft's barrel block entity: 27 item slots, saved per slot.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class BarrelBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items = new ItemStack[27];

    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BARREL, pos, state);
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        for (int i = 0; i < items.length; i++) {
            // Each filled slot is stored under its own key here, while the game's barrel writes a
            // single Items list.
            if (!items[i].isEmpty()) output.store("Slot" + i, ItemStack.CODEC, items[i]);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        for (int i = 0; i < items.length; i++) items[i] = input.read("Slot" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
