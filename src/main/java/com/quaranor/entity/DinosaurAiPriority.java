/*
 * Ranks behaviours by urgency; mayInterrupt lets one replace no active behaviour or one of equal
 * or higher rank, so equal priorities can pre-empt each other.
 */
package com.quaranor.entity;

/** Behaviour priorities. Lower rank value is more urgent. */
public enum DinosaurAiPriority {
    TERMINAL(0),
    COMMITTED_ACTION(1),
    EXTERNAL_CONTROL(2),
    IMMEDIATE_THREAT(3),
    FEEDING(4),
    SURVIVAL_NEED(5),
    SOCIAL_OR_FAMILY(6),
    LOCOMOTION(7),
    IDLE(8);

    private final int rank;

    DinosaurAiPriority(int rank) {
        this.rank = rank;
    }

    public int rank() {
        return rank;
    }

    public boolean mayInterrupt(DinosaurAiPriority active) {
        return active == null || rank <= active.rank;
    }

}
