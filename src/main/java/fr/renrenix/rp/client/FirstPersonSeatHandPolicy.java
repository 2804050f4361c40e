package fr.renrenix.rp.client;

public final class FirstPersonSeatHandPolicy {
	private FirstPersonSeatHandPolicy() {
	}

	/**
	 * The arm is hidden only in first person while riding an Renrenix seat.
	 */
	public static boolean shouldHideEmptyArm(boolean firstPerson, boolean ridingRenrenixSeat) {
		return firstPerson && ridingRenrenixSeat;
	}
}
