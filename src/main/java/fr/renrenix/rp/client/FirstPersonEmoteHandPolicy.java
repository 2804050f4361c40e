/*
 * Hides the empty arm in first person only for BOW, SIT and KNEEL; a null or any other emote gives
 * false.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.emote.RenrenixEmote;

public final class FirstPersonEmoteHandPolicy {
	private FirstPersonEmoteHandPolicy() {
	}

	public static boolean shouldHideEmptyArm(boolean firstPerson, RenrenixEmote activeEmote) {
		return firstPerson
				&& (activeEmote == RenrenixEmote.BOW
					|| activeEmote == RenrenixEmote.SIT
					|| activeEmote == RenrenixEmote.KNEEL);
	}
}
