package com.quaranor.enclosure.block;

import com.quaranor.enclosure.core.AlertType;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.registry.EnclosureBlockEntities;
import com.quaranor.enclosure.registry.EnclosureSounds;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds the enclosure-id reference and polls state.
 *
 * <p>Server-authoritative: the server ticks this (every {@value #POLL_TICKS} ticks) to
 * poll {@link AlertType} codes, drives the alert blockstate and the alarm cue, and
 * reconciles its bound enclosure.</p>
 */
public class EnclosureControllerBlockEntity extends BlockEntity {

    /** Ticks between alert polls (~2 s). */
    private static final int POLL_TICKS = 40;
    /** Minimum ticks between repeat alarm cues (10 s). */
    private static final int ALARM_COOLDOWN_TICKS = 200;

    /**
     * Null until the controller is first bound to an enclosure; saved only when set.
     */
    @Nullable
    private UUID enclosureId;

    /**
     * Starts one cooldown in the past so an alert at game time 0 can sound at once: 0 - (-200) =
     * 200 >= 200.
     */
    private long lastAlarmTick = -ALARM_COOLDOWN_TICKS;

    public EnclosureControllerBlockEntity(final BlockPos pos, final BlockState blockState) {
        super(EnclosureBlockEntities.CONTROLLER, pos, blockState);
    }

    @Nullable
    public UUID enclosureId() {
        return this.enclosureId;
    }

    /**
     * Returns the enclosure this controller governs, re-binding the id if it drifted.
     * Prefers an enclosure whose interior contains the controller itself, then any
     * enclosure a neighbouring barrier belongs to.
     */
    @Nullable
    public EnclosureData resolveOrRebind(final ServerLevel level) {
        final EnclosureManager manager = EnclosureManager.get(level);
        final EnclosureData bound = manager.byId(this.enclosureId);
        // The +0.5 tests the centre of the controller's column; containment is checked on X and Z
        // only.
        if (bound != null && bound.isTopologyValid()
                && bound.containsPosition(this.getBlockPos().getX() + 0.5, this.getBlockPos().getZ() + 0.5)) {
            return bound;
        }

        // Re-derive: the controller's own column first, then a neighbouring barrier.
        EnclosureData found = manager.enclosureContaining(this.getBlockPos().getX() + 0.5, this.getBlockPos().getZ() + 0.5);
        if (found == null) {
            for (final Direction d : Direction.values()) {
                final EnclosureData viaBarrier = manager.enclosureForBarrier(this.getBlockPos().relative(d));
                if (viaBarrier != null) {
                    found = viaBarrier;
                    break;
                }
            }
        }
        if (found == null) {
            // When nothing is found and no bound enclosure exists either, this returns null and
            // the id is left as it was.
            found = bound; // keep a stale-but-known reference rather than losing it
        }
        // The manager is told of the new binding and the BE marked dirty only when the id actually
        // changes.
        if (found != null && !found.id().equals(this.enclosureId)) {
            this.enclosureId = found.id();
            manager.bindController(this.getBlockPos(), this.enclosureId);
            this.setChanged();
        }
        return found;
    }

    // -----------------------------------------------------------------------------------------
    // Server tick — alert polling + alarm cue
    // -----------------------------------------------------------------------------------------

    public static void serverTick(final Level level, final BlockPos pos, final BlockState state,
                                  final EnclosureControllerBlockEntity be) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Polls only on game times that are multiples of 40, so every controller polls on the same
        // tick.
        if (level.getGameTime() % POLL_TICKS != 0) {
            return;
        }

        final EnclosureData data = be.resolveOrRebind(server);
        // Only CRITICAL severity lights the controller; an unresolved enclosure counts as not
        // alerting.
        final boolean alerting = data != null && hasCriticalAlert(data);

        // Drive the alert blockstate so the model can reflect it.
        if (state.hasProperty(EnclosureControllerBlock.ALERT)
                && state.getValue(EnclosureControllerBlock.ALERT) != alerting) {
            // The block is written only when ALERT differs, so a steady state sends no block
            // updates.
            level.setBlock(pos, state.setValue(EnclosureControllerBlock.ALERT, alerting), Block.UPDATE_CLIENTS);
        }

        // The cooldown applies while alerting stays on: polls are 40 ticks apart, so the cue
        // repeats at most every 5th poll.
        if (alerting && level.getGameTime() - be.lastAlarmTick >= ALARM_COOLDOWN_TICKS) {
            be.lastAlarmTick = level.getGameTime();
            // Server-side alarm tone, audible to nearby players.
            level.playSound(null, pos, EnclosureSounds.ALARM, SoundSource.BLOCKS, 0.6F, 1.2F);
        }
    }

    private static boolean hasCriticalAlert(final EnclosureData data) {
        for (final AlertType alert : data.alerts()) {
            if (alert.severity() == AlertType.Severity.CRITICAL) {
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------
    // Persistence
    // -----------------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(final ValueOutput output) {
        super.saveAdditional(output);
        if (this.enclosureId != null) {
            output.store("Enclosure", UUIDUtil.CODEC, this.enclosureId);
        }
    }

    @Override
    protected void loadAdditional(final ValueInput input) {
        super.loadAdditional(input);
        // A missing "Enclosure" entry loads as null, clearing any earlier binding.
        this.enclosureId = input.read("Enclosure", UUIDUtil.CODEC).isPresent()
                ? input.read("Enclosure", UUIDUtil.CODEC).orElse(null) : null;
    }
}
