/*
 * Lists Tyrannosaurus behaviour states, each with a fixed id, one animation clip name for adults
 * and one for infants, and whether that clip loops. The classification methods sort states into
 * attacks, moving states and states that lock movement. fromId turns a stored id back into a
 * state.
 */
package com.quaranor.entity;

public enum TyrannosaurusBehaviorState {
    IDLE(0, "idle", "infant_idle", true),
    ROAM(1, "walk", "infant_walk", true),
    PATROL(2, "walk", "infant_walk", true),
    SCENT_TRACK(3, "sniff", "infant_idle", true),
    INVESTIGATE(4, "walk", "infant_walk", true),
    STALK(5, "stalk", "infant_walk", true),
    THREAT_DISPLAY(6, "threat_display", "infant_distress", false),
    CHASE(7, "run", "infant_run", true),
    LUNGE_BITE(8, "forward_lunge_bite", "infant_play_pounce", false),
    GRAB_PREY(9, "prey_ragdoll", "infant_play_pounce", false),
    LARGE_DINO_BITE(10, "large_dino_bite", "infant_play_pounce", false),
    HEAD_BASH(11, "head_bash", "infant_play_pounce", false),
    TAIL_ATTACK(12, "tail_attack", "infant_tail_chase", false),
    SHAKE_OFF_RAPTORS(13, "getting_off_raptors", "infant_distress", false),
    ROAR(14, "roar", "infant_distress", false),
    FEED(15, "feeding", "infant_eating", true),
    DRINK(16, "drinking", "infant_drinking", true),
    GUARD_KILL(17, "carcass_guard", "infant_idle", true),
    RETURN_HOME(18, "walk", "infant_run", true),
    GUARD_INFANT(19, "guard_baby", "infant_idle", true),
    NUZZLE_INFANT(20, "nuzzle_baby", "infant_idle", true),
    CALL_INFANT(21, "gentle_call_baby", "infant_distress", false),
    GO_TO_SLEEP(22, "go_to_sleep", "infant_sleep", false),
    SLEEP(23, "sleeping", "infant_sleep", true),
    GET_UP(24, "getting_up", "infant_idle", false),
    PLAY_HOP(25, "idle", "infant_play_hop", true),
    TAIL_CHASE(26, "idle", "infant_tail_chase", true),
    PLAY_POUNCE(27, "idle", "infant_play_pounce", false),
    FLEE_TO_PARENT(28, "run", "infant_run", true),
    DISTRESS(29, "roar", "infant_distress", false),
    HURT(30, "hurt", "infant_hurt", false),
    INJURED_RETREAT(31, "injured_walk", "infant_run", true),
    RECOVER(32, "idle", "infant_idle", true),
    DYING(33, "death", "infant_death", false),
    /**
     * DYING plays the death clip without looping, while DEAD loops the same clip.
     */
    DEAD(34, "death", "infant_death", true),
    EVADE(35, "run", "infant_run", true),
    APPROACH_KILL(36, "walk", "infant_walk", true),
    BITE(37, "bite", "infant_play_pounce", false);

    /**
     * Cached once so fromId does not copy the values array on each call.
     */
    private static final TyrannosaurusBehaviorState[] VALUES = values();
    private final int id;
    private final String adultClip;
    private final String infantClip;
    private final boolean looping;

    TyrannosaurusBehaviorState(int id, String adultClip, String infantClip, boolean looping) {
        this.id = id;
        this.adultClip = adultClip;
        this.infantClip = infantClip;
        this.looping = looping;
    }

    public int id() { return id; }
    /**
     * Several states share a clip; GRAB_PREY, LARGE_DINO_BITE and HEAD_BASH all play
     * infant_play_pounce for infants.
     */
    public String clip(boolean infant) { return infant ? infantClip : adultClip; }
    public boolean looping() { return looping; }

    /**
     * These seven attack states also count as locking movement in locksMovement.
     */
    public boolean isAttack() {
        return this == BITE || this == LUNGE_BITE || this == GRAB_PREY || this == LARGE_DINO_BITE
                || this == HEAD_BASH || this == TAIL_ATTACK || this == SHAKE_OFF_RAPTORS;
    }

    /**
     * No moving state locks movement, and IDLE, GUARD_KILL, GUARD_INFANT, PLAY_HOP and TAIL_CHASE
     * are in neither group.
     */
    public boolean isLocomotion() {
        return this == ROAM || this == PATROL || this == SCENT_TRACK || this == INVESTIGATE
                || this == STALK || this == CHASE || this == RETURN_HOME || this == FLEE_TO_PARENT
                || this == INJURED_RETREAT || this == EVADE || this == APPROACH_KILL;
    }

    /**
     * Locking does not follow from looping: FEED, SLEEP and DEAD loop yet lock, and the attacks
     * lock without looping.
     */
    public boolean locksMovement() {
        return isAttack() || this == THREAT_DISPLAY || this == ROAR || this == FEED || this == DRINK
                || this == NUZZLE_INFANT || this == CALL_INFANT || this == GO_TO_SLEEP || this == SLEEP
                || this == GET_UP || this == PLAY_POUNCE || this == DISTRESS || this == HURT
                || this == RECOVER || this == DYING || this == DEAD;
    }

    /**
     * Searches by the id field rather than by position in the array; an unknown id gives IDLE.
     */
    public static TyrannosaurusBehaviorState fromId(int id) {
        for (TyrannosaurusBehaviorState state : VALUES) {
            if (state.id == id) {
                return state;
            }
        }
        return IDLE;
    }
}
