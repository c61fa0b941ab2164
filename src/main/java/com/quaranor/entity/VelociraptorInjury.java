/*
 * Each injury kind carries a distinct power-of-two bit, so several injuries can be combined in one
 * int.
 */
package com.quaranor.entity;

public enum VelociraptorInjury {
	LEG(1),
	BLEEDING(2),
	CLAW(4),
	JAW(8);

	private final int mask;

	VelociraptorInjury(int mask) {
		this.mask = mask;
	}

	public int mask() {
		return this.mask;
	}
}
