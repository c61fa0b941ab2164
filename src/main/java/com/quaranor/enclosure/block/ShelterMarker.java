package com.quaranor.enclosure.block;

/**
 * Marks a block that gives animals cover when it stands over them.
 */
public interface ShelterMarker {

    /** How much cover the block gives. */
    int shelterWeight();
}
