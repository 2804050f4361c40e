/*
 * Lists the emotes, each with an integer network id, display label, hint and duration in seconds.
 * byNetworkId scans the constants in order and returns the first with a matching id.
 */
package fr.renrenix.rp.emote;

public enum RenrenixEmote {
	/**
	 * Ids run from 0 to 15 in declaration order with no duplicates; lookups go by id, not ordinal,
	 * so a new constant needs its own unused id.
	 */
	WAVE(0, "Saluer", "Accueil", 6.0F),
	BOW(1, "S'incliner", "Respect", 5.0F),
	CURTSY(2, "Révérence", "Courtoisie", 5.0F),
	CLAP(3, "Applaudir", "Féliciter", 6.0F),
	POINT(4, "Pointer", "Désigner", 5.0F),
	VICTORY(5, "Victoire", "Célébrer", 6.0F),
	REFUSE(6, "Refuser", "Dire non", 5.0F),
	LAUGH(7, "Rire", "Joie", 6.0F),
	PRAY(8, "Prier", "Recueillement", 8.0F),
	KNEEL(9, "S'agenouiller", "Allégeance", 8.0F),
	MEDITATE(10, "Méditer", "Calme", 10.0F),
	DANCE(11, "Danser", "Festivité", 8.0F),
	TOAST(12, "Porter un toast", "Taverne", 6.0F),
	SIT(13, "S'asseoir", "Repos", 10.0F),
	CRY(14, "Pleurer", "Chagrin", 7.0F),
	THREATEN(15, "Menacer", "Intimidation", 6.0F);

	private final int networkId;
	private final String label;
	private final String hint;
	private final float durationSeconds;

	RenrenixEmote(int networkId, String label, String hint, float durationSeconds) {
		this.networkId = networkId;
		this.label = label;
		this.hint = hint;
		this.durationSeconds = durationSeconds;
	}

	public int networkId() {
		return networkId;
	}

	public String label() {
		return label;
	}

	public String hint() {
		return hint;
	}

	public float durationSeconds() {
		return durationSeconds;
	}

	public static RenrenixEmote byNetworkId(int networkId) {
		for (RenrenixEmote emote : values())
			if (emote.networkId == networkId)
				return emote;
		// An unknown id gives null, which EmotePoseLibrary.sample rejects with
		// IllegalArgumentException.
		return null;
	}
}
