/*
 * Holds the fixed FOV of 90 used by the lock; renderedFov returns 90.0 when restricted and the
 * vanilla value otherwise.
 */
package fr.renrenix.rp.client;

public final class FovLockPolicy {
	public static final int LOCKED_OPTION_FOV = 90;
	public static final double LOCKED_RENDER_FOV = 90.0D;

	private FovLockPolicy() {
	}

	public static double renderedFov(double vanillaFov, boolean restricted) {
		return restricted ? LOCKED_RENDER_FOV : vanillaFov;
	}
}
