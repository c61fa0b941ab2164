package com.quaranor.entity;

/**
 * Velociraptor call kinds with numeric ids, where fromId maps any id outside 0 to 7 to NONE.
 */
public enum VelociraptorCallType
{
    NONE(0),
    CONTACT(1),
    HUNT_RALLY(2),
    ALARM(3),
    FOOD(4),
    DISTRESS(5),
    RETREAT(6),
    TERRITORIAL(7);

    private static final VelociraptorCallType[] VALUES = values();

    private final int id;

    VelociraptorCallType(int id)
    {
        this.id = id;
    }

    public int id()
    {
        return this.id;
    }

    public static VelociraptorCallType fromId(int id)
    {
        // Ids match declaration order, so a valid id is also an array index.
        return id >= 0 && id < VALUES.length ? VALUES[id] : NONE;
    }
}
