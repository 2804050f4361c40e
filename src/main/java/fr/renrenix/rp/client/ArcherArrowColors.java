package fr.renrenix.rp.client;

/**
 * Not instantiable; register() exists only as a no-op hook.
 */
public final class ArcherArrowColors {
	private ArcherArrowColors() {
	}

	/** Registers no color providers for archer arrows. */
	public static void register() {
	}
}
