package com.quaranor.enclosure.block;

/**
 * A block entity that can power an enclosure. Main sources supply on their own; backup
 * sources are engaged by the evaluator only while no main source supplies.
 */
public interface PowerSource {

    boolean isBackup();

    boolean isSupplyingPower();

    /** Engages or releases a backup source. */
    void setEngaged(boolean engaged);
}
