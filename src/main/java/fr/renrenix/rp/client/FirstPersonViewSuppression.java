package fr.renrenix.rp.client;

import fr.renrenix.rp.emote.RenrenixEmote;

public final class FirstPersonViewSuppression {
	private FirstPersonViewSuppression() {
	}

	/**
	 * In first person, the local body is hidden while riding an Renrenix seat
	 * or during a posed emote.
	 */
	public static boolean shouldSuppressLocalBody(boolean firstPerson, boolean ridingRenrenixSeat, RenrenixEmote emote) {
		// Third person always shows the body. TOAST suppresses the body here but is absent from
		// FirstPersonEmoteHandPolicy's arm rule.
		if (!firstPerson) {
			return false;
		}
		return ridingRenrenixSeat
				|| emote == RenrenixEmote.BOW
				|| emote == RenrenixEmote.SIT
				|| emote == RenrenixEmote.KNEEL
				|| emote == RenrenixEmote.TOAST;
	}
}
