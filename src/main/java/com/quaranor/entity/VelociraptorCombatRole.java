package com.quaranor.entity;

/**
 * Velociraptor pack combat roles with numeric ids. fromSlot assigns roles to a group by slot
 * position and group size, and fromId maps unknown ids to SUPPORT.
 */
public enum VelociraptorCombatRole
{
    COORDINATOR(0),
    LEFT_FLANK(1),
    RIGHT_FLANK(2),
    REAR_PRESSURE(3),
    POUNCER(4),
    SUPPORT(5);

    private static final VelociraptorCombatRole[] VALUES = values();

    private final int id;

    VelociraptorCombatRole(int id)
    {
        this.id = id;
    }

    public int id()
    {
        return this.id;
    }

    public static VelociraptorCombatRole fromId(int id)
    {
        return id >= 0 && id < VALUES.length ? VALUES[id] : SUPPORT;
    }

    public static VelociraptorCombatRole fromSlot(int slot, int total)
    {
        // A lone member, or a total of zero or less, is the coordinator.
        if (total <= 1)
        {
            return COORDINATOR;
        }
        if (total == 2)
        {
            // In a pair, slot 0 takes the left flank and any other slot takes the right.
            return slot == 0 ? LEFT_FLANK : RIGHT_FLANK;
        }
        if (total == 3)
        {
            // floorMod wraps the slot into 0 to 2, so slot 4 becomes the right flank and slot -1
            // becomes rear pressure.
            return switch (Math.floorMod(slot, 3))
            {
                case 0 -> LEFT_FLANK;
                case 1 -> RIGHT_FLANK;
                default -> REAR_PRESSURE;
            };
        }
        // Groups of four or more fill roles by slot: a negative slot counts as 0, the coordinator,
        // and slot 5 and above all become support.
        return switch (Math.max(0, slot))
        {
            case 0 -> COORDINATOR;
            case 1 -> LEFT_FLANK;
            case 2 -> RIGHT_FLANK;
            case 3 -> REAR_PRESSURE;
            case 4 -> POUNCER;
            default -> SUPPORT;
        };
    }
}
