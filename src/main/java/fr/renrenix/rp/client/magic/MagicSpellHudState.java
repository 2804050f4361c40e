/*
 * Holds the spell-summary permissions as static flags, set by update and reset by clear.
 */
package fr.renrenix.rp.client.magic;

/** Client-owned authorization for the read-only spell summary. */
public final class MagicSpellHudState {
	private static boolean authorized;

	private static boolean etherAuthorized;

	private MagicSpellHudState() {
	}

	public static void update(boolean allowed) { update(allowed, false); }
	/**
	 * Ether permission is stored only together with the general permission, and the one-argument
	 * form revokes ether.
	 */
	public static void update(boolean allowed, boolean etherAllowed) { authorized = allowed; etherAuthorized = allowed && etherAllowed; }

	public static boolean authorized() {
		return authorized;
	}

	public static boolean etherAuthorized() { return authorized && etherAuthorized; }

	public static void clear() {
		authorized = false;
		etherAuthorized = false;
	}
}
