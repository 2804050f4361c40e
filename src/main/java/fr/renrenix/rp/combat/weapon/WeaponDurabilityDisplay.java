package fr.renrenix.rp.combat.weapon;

/** Calcule l'affichage de la barre de durabilité en bornant les dégâts hors limites. */
public final class WeaponDurabilityDisplay {

	/** Largeur de la barre de durabilité, en pixels. */
	public static final int BAR_WIDTH = 13;

	private WeaponDurabilityDisplay() {}

	/** Retourne la fraction restante en bornant les dégâts entre zéro et le maximum. */
	public static float remainingFraction(int damage, int maximum) {
		if (maximum <= 0) {
			return 0f;
		}
		// Negative damage counts as zero and damage above the maximum counts as the maximum, so
		// the fraction stays between 0 and 1.
		int boundedDamage = Math.max(0, Math.min(damage, maximum));
		return Math.max(0f, (float) (maximum - boundedDamage) / maximum);
	}

	/** Calcule le nombre de pixels restants de la barre. */
	public static int barStep(int damage, int maximum) {
		if (maximum <= 0) {
			return 0;
		}
		// Damage is clamped only after scaling. Example: damage 50 of 100 gives 13 - 6.5 = 6.5,
		// which rounds to 7 pixels.
		return Math.max(0, Math.min(BAR_WIDTH, Math.round(BAR_WIDTH - damage * (float) BAR_WIDTH / maximum)));
	}
}
