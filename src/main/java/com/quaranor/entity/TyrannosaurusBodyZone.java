/*
 * Names Tyrannosaurus body regions, from head and jaws to tail tip, plus PREY_SOCKET.
 */
package com.quaranor.entity;

public enum TyrannosaurusBodyZone {
    HEAD,
    UPPER_JAW,
    LOWER_JAW,
    NECK,
    CHEST,
    TORSO,
    LEFT_THIGH,
    RIGHT_THIGH,
    LEFT_FOOT,
    RIGHT_FOOT,
    TAIL_BASE,
    TAIL_MID,
    TAIL_TIP,
    PREY_SOCKET
}
