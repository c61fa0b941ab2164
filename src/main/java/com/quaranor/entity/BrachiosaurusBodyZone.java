/*
 * Names the eleven body regions a Brachiosaurus is divided into.
 */
package com.quaranor.entity;

public enum BrachiosaurusBodyZone {
    HEAD,
    UPPER_NECK,
    LOWER_NECK,
    TORSO,
    FRONT_LEFT_FOOT,
    FRONT_RIGHT_FOOT,
    REAR_LEFT_FOOT,
    REAR_RIGHT_FOOT,
    TAIL_BASE,
    TAIL_MID,
    TAIL_TIP
}
