/*
 * Herd roles with fixed integer ids equal to declaration order; fromId maps any id outside 0..5 to
 * ADULT.
 */
package com.quaranor.entity;

public enum BrachiosaurusHerdRole {
    MATRIARCH(0), CALF_GUARD(1), ADULT(2), REAR_GUARD(3), JUVENILE(4), CALF(5);

    private static final BrachiosaurusHerdRole[] VALUES = values();
    private final int id;
    BrachiosaurusHerdRole(int id) { this.id = id; }
    public int id() { return id; }
    public static BrachiosaurusHerdRole fromId(int id) {
        return id >= 0 && id < VALUES.length ? VALUES[id] : ADULT;
    }
}
