package fr.renrenix.rp.jobs.alchemy;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Normalized infusion state for one item. Invalid ids or a zero charge count collapse to the empty state.
 */
public record AlchemyInfusionState(String infusionId, int charges) {
	public static final int MAX_CHARGES = 1_000_000;
	private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,47}");
	public static final AlchemyInfusionState EMPTY = new AlchemyInfusionState("", 0);

	public AlchemyInfusionState {
		infusionId = normalizeId(infusionId);
		// Charges are clamped to 0..MAX_CHARGES. For example, 2_000_000 becomes 1_000_000, and -5
		// becomes 0, which empties the state.
		charges = Math.max(0, Math.min(MAX_CHARGES, charges));
		// The id has 1 to 48 characters and starts with a letter or digit. " Feu" normalizes to
		// "feu" and passes.
		if (!SAFE_ID.matcher(infusionId).matches() || charges == 0) {
			infusionId = "";
			charges = 0;
		}
	}

	public boolean active() {
		return !infusionId.isBlank() && charges > 0;
	}

	/**
	 * A charge is spent only when the vanilla damage was accepted and the custom effect was applied;
	 * otherwise the state is returned unchanged.
	 */
	public AlchemyInfusionState afterImpact(boolean vanillaDamageAccepted, boolean customEffectApplied) {
		if (!active() || !vanillaDamageAccepted || !customEffectApplied) {
			return this;
		}
		// Spending the last charge yields the shared EMPTY state.
		return charges == 1 ? EMPTY : new AlchemyInfusionState(infusionId, charges - 1);
	}

	public static String normalizeId(String value) {
		// Locale.ROOT keeps case folding independent of the server locale.
		return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
	}
}
