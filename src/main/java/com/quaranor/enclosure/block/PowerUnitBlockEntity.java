package com.quaranor.enclosure.block;

import com.quaranor.enclosure.registry.EnclosureBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A power unit's supply. A main unit always supplies; a backup generator supplies only while
 * the evaluator has engaged it, which it does when no main unit of the enclosure supplies.
 */
public class PowerUnitBlockEntity extends BlockEntity implements PowerSource {

    private final boolean backup;
    private boolean engaged;

    /**
     * Backup or main follows the block of the given state; any other block counts as a main
     * unit.
     */
    public PowerUnitBlockEntity(final BlockPos pos, final BlockState blockState) {
        super(EnclosureBlockEntities.POWER_UNIT, pos, blockState);
        this.backup = blockState.getBlock() instanceof PowerUnitBlock unit && unit.isBackup();
    }

    @Override
    public boolean isBackup() {
        return this.backup;
    }

    @Override
    public boolean isSupplyingPower() {
        return !this.backup || this.engaged;
    }

    @Override
    public void setEngaged(final boolean engaged) {
        // Marked changed only on a real change, since the evaluator calls this on every pass.
        if (this.engaged != engaged) {
            this.engaged = engaged;
            this.setChanged();
        }
    }

    public static void serverTick(final Level level, final BlockPos pos, final BlockState state,
                                  final PowerUnitBlockEntity be) {
        final boolean lit = be.isSupplyingPower();
        // The block is written only when LIT differs, so a steady unit sends no updates.
        if (state.hasProperty(PowerUnitBlock.LIT) && state.getValue(PowerUnitBlock.LIT) != lit) {
            level.setBlock(pos, state.setValue(PowerUnitBlock.LIT, lit), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("Engaged", this.engaged);
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        this.engaged = input.getBooleanOr("Engaged", false);
    }
}
