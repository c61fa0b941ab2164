/*
 * Pack ranks carry numeric ids matching their ordinals, so fromId is an array lookup. Any
 * out-of-range id falls back to HUNTER.
 */
package com.quaranor.entity;

public enum VelociraptorPackRank {
	LEADER(0),
	HUNTER(1),
	FLANKER(2),
	SENTINEL(3),
	JUVENILE(4);

	private static final VelociraptorPackRank[] VALUES = values();

	private final int id;

	VelociraptorPackRank(int id) {
		this.id = id;
	}

	public int id() {
		return this.id;
	}

	public static VelociraptorPackRank fromId(int id) {
		return id >= 0 && id < VALUES.length ? VALUES[id] : HUNTER;
	}
}
