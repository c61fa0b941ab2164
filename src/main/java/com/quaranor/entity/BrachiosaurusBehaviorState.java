/*
 * Lists every behaviour a Brachiosaurus can be in, each with a numeric id, an adult and an infant
 * animation clip name, and whether that clip repeats. fromId turns a stored id back into a
 * constant by indexing the cached values() array, so each id must equal its constant's declaration
 * position (0 to 22 here). The predicate methods group states: the three attacks, then the attacks
 * plus the warning stomp, then all states that hold the animal in place.
 */
package com.quaranor.entity;

public enum BrachiosaurusBehaviorState {
    IDLE(0, "idle", "idle_curious", true),
    WALK(1, "walk", "toddle", true),
    FOLLOW_HERD(2, "walk", "toddle", true),
    MIGRATE(3, "walk", "toddle", true),
    BROWSE_HIGH(4, "browse_high", "leaf_nibble", true),
    BROWSE_LOW(5, "browse_low", "leaf_nibble", true),
    DRINK(6, "drink", "sip_water", true),
    SOCIAL_CALL(7, "social_call", "chirp", false),
    LISTEN(8, "idle", "curious_look", false),
    ALERT(9, "idle", "startle_hop", true),
    REGROUP(10, "walk", "scamper", true),
    PROTECT_CALF(11, "idle", "startle_hop", true),
    WARNING_STOMP(12, "front_stomp", "startle_hop", false),
    FRONT_STOMP(13, "front_stomp", "startle_hop", false),
    TAIL_SWEEP(14, "tail_sweep", "startle_hop", false),
    NECK_SHOVE(15, "neck_sweep", "startle_hop", false),
    FAST_WALK(16, "walk", "scamper", true),
    REST(17, "rest", "curl_sleep", true),
    SLEEP(18, "sleep", "curl_sleep", true),
    WAKE(19, "idle", "curious_look", false),
    HURT(20, "idle", "startle_hop", false),
    DYING(21, "death", "death", false),
    DEAD(22, "death", "death", true);

    /**
     * Cached once so fromId does not copy the array on every lookup.
     */
    private static final BrachiosaurusBehaviorState[] VALUES = values();

    private final int id;
    private final String adultClip;
    private final String infantClip;
    /**
     * True for repeating clips such as walking or sleeping; false for one-shot clips such as a
     * stomp or DYING, while DEAD loops to hold the final pose.
     */
    private final boolean looping;

    BrachiosaurusBehaviorState(int id, String adultClip, String infantClip, boolean looping) {
        this.id = id;
        this.adultClip = adultClip;
        this.infantClip = infantClip;
        this.looping = looping;
    }

    public int id() {
        return this.id;
    }

    /**
     * Several states share clips, e.g. WALK, FOLLOW_HERD and MIGRATE all pick "walk" for adults
     * and "toddle" for infants.
     */
    public String clip(boolean infant) {
        return infant ? this.infantClip : this.adultClip;
    }

    public boolean looping() {
        return this.looping;
    }

    public boolean isDefensiveAttack() {
        return this == FRONT_STOMP || this == TAIL_SWEEP || this == NECK_SHOVE;
    }

    public boolean isDefensiveAction() {
        return this == WARNING_STOMP || isDefensiveAttack();
    }

    /**
     * Covers every defensive action plus feeding, drinking, calling, rest, sleep, waking, hurt and
     * death; movement states and ALERT, REGROUP, PROTECT_CALF and LISTEN stay free to move.
     */
    public boolean locksMovement() {
        return isDefensiveAction()
                || this == SOCIAL_CALL
                || this == DRINK
                || this == BROWSE_HIGH
                || this == BROWSE_LOW
                || this == REST
                || this == SLEEP
                || this == WAKE
                || this == HURT
                || this == DYING
                || this == DEAD;
    }

    public static BrachiosaurusBehaviorState fromId(int id) {
        // Out-of-range ids, e.g. -1 or 23, fall back to IDLE instead of throwing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : IDLE;
    }
}
