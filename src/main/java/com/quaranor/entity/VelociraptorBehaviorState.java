/*
 * Lists the velociraptor behaviour states, each with a fixed numeric id for storage or syncing.
 * The grouping predicates let callers test a state by category instead of naming each constant.
 * The categories overlap: every territory state is also a pack-life state, RALLY and RETREAT count
 * as both combat and pack life, and each pin state is also an attached state.
 */
package com.quaranor.entity;

public enum VelociraptorBehaviorState
{
    IDLE(0),
    ROAM(1),
    ALERT(2),
    PATROL_TERRITORY(3),
    RETURN_TERRITORY(4),
    CIRCLE(5),
    POUNCE_WINDUP(6),
    POUNCE_AIR(7),
    PIN_CONTACT(8),
    PIN_PLAYER(9),
    PIN_PREY_CONTACT(10),
    PIN_PREY(11),
    LATCH_CONTACT(12),
    LATCH_LARGE(13),
    DISMOUNT(14),
    RECOVER(15),
    FEED(16),
    STALK_PLAYER(17),
    CHASE_PLAYER(18),
    RALLY(19),
    SENTINEL(20),
    RETREAT(21),
    REST(22),
    DRINK(23),
    GUARD_NEST(24),
    CARRY_FOOD(25),
    PRACTICE_STALK(26),
    SCENT_MARK(27),
    TERRITORIAL_DISPLAY(28),
    SOCIAL_CALL(29),
    DYING(30),
    DEAD(31);

    /**
     * fromId indexes this array directly, which works because the ids run 0 to 31 in declaration
     * order.
     */
    private static final VelociraptorBehaviorState[] VALUES = values();

    private final int id;

    VelociraptorBehaviorState(int id)
    {
        this.id = id;
    }

    public int id()
    {
        return this.id;
    }

    public boolean isCombatState()
    {
        return this == ALERT || this == STALK_PLAYER || this == CHASE_PLAYER || this == CIRCLE
                || this == POUNCE_WINDUP || this == POUNCE_AIR || this.isAttachedState() || this == DISMOUNT
                || this == RECOVER || this == RALLY || this == RETREAT || this == TERRITORIAL_DISPLAY;
    }

    public boolean isTerritoryState()
    {
        return this == PATROL_TERRITORY || this == RETURN_TERRITORY || this == SENTINEL
                || this == GUARD_NEST || this == SCENT_MARK || this == DRINK;
    }

    public boolean isPackLifeState()
    {
        return this.isTerritoryState() || this == RALLY || this == RETREAT || this == REST
                || this == CARRY_FOOD || this == PRACTICE_STALK || this == SOCIAL_CALL || this == FEED;
    }

    public boolean isAttachedState()
    {
        // Attached states are the four pin states plus the two latch states.
        return this == PIN_CONTACT || this == PIN_PLAYER || this == PIN_PREY_CONTACT
                || this == PIN_PREY || this == LATCH_CONTACT || this == LATCH_LARGE;
    }

    public boolean isPinState()
    {
        return this == PIN_CONTACT || this == PIN_PLAYER || this == PIN_PREY_CONTACT || this == PIN_PREY;
    }

    public static VelociraptorBehaviorState fromId(int id)
    {
        // Any id outside 0 to 31 falls back to IDLE instead of failing.
        return id >= 0 && id < VALUES.length ? VALUES[id] : IDLE;
    }
}
