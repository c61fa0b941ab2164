/*
 * Juvenile growth stages carry numeric ids equal to their ordinals, so fromId indexes values
 * directly. Out-of-range ids fall back to FOLLOW.
 */
package com.quaranor.entity;

public enum VelociraptorJuvenileStage {
	FOLLOW(0),
	PLAY_STALK(1),
	CHASE_SMALL_PREY(2),
	ASSIST_PIN(3),
	FULL_HUNTER(4);

	private static final VelociraptorJuvenileStage[] VALUES = values();

	private final int id;

	VelociraptorJuvenileStage(int id) {
		this.id = id;
	}

	public int id() {
		return this.id;
	}

	public static VelociraptorJuvenileStage fromId(int id) {
		return id >= 0 && id < VALUES.length ? VALUES[id] : FOLLOW;
	}
}
