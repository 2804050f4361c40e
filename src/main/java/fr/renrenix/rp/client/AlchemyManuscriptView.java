/*
 * Carries the display and learning data for a recipe manuscript, with compact constructors that
 * strip and cap every string and bound the ingredient list.
 */
package fr.renrenix.rp.client;

import java.util.List;

import net.minecraft.class_1799;

/** Immutable data surface for the readable recipe book and learning dialog. */
public record AlchemyManuscriptView(
		String recipeId,
		String label,
		String description,
		String rarity,
		List<Ingredient> ingredients,
		String nonce,
		boolean mainHand,
		boolean alreadyKnown,
		boolean canLearn,
		String status) {
	private static final int MAX_INGREDIENTS = 16;

	public AlchemyManuscriptView {
		recipeId = bounded(recipeId, 48);
		label = bounded(label, 96);
		description = bounded(description, 200);
		rarity = bounded(rarity, 32);
		// Keeps at most 16 ingredients and replaces each null entry with a placeholder that has an
		// empty icon and a count of 1. toList returns an unmodifiable list.
		ingredients = ingredients == null
				? List.of()
				: ingredients.stream()
						.limit(MAX_INGREDIENTS)
						.map(ingredient -> ingredient == null
								? new Ingredient("Ingrédient", class_1799.field_8037, 1)
								: ingredient)
						.toList();
		nonce = bounded(nonce, 36);
		status = bounded(status, 160);
	}

	public record Ingredient(String label, class_1799 icon, int count) {
		public Ingredient {
			label = bounded(label, 80);
			icon = icon == null ? class_1799.field_8037 : icon.method_7972();
			if (!icon.method_7960()) {
				// The icon is a copy set to a single item, because the quantity is carried
				// separately in count.
				icon.method_7939(1);
			}
			// Clamps count to the range 1 to 999; for example, 0 becomes 1 and 1500 becomes 999.
			count = Math.max(1, Math.min(999, count));
		}
	}

	private static String bounded(String value, int maximum) {
		String clean = value == null ? "" : value.strip();
		// Taking the minimum avoids an index error when the string is shorter than the limit.
		return clean.substring(0, Math.min(maximum, clean.length()));
	}
}
