/*
 * Holds three built-in infusion definitions, all disabled and with placeholder profiles, plus a
 * concurrent overlay of configured replacements keyed by normalized id. find checks the overlay
 * first and falls back to the built-in entry. configure accepts only ids that are already built
 * in, and clearConfiguration drops the overlay so lookups return to the disabled defaults.
 */
package fr.renrenix.rp.jobs.alchemy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Registry for weapon infusions. The built-in definitions start disabled until configured. */
public final class AlchemyInfusionRegistry {
	private static final List<Definition> DEFINITIONS = List.of(
			placeholder("feu"),
			placeholder("poison"),
			placeholder("gel")
	);
	private static final Map<String, Definition> BY_ID = index();
	private static final Map<String, Definition> CONFIGURED = new ConcurrentHashMap<>();

	private AlchemyInfusionRegistry() {
	}

	public static List<Definition> definitions() {
		return DEFINITIONS;
	}

	public static Optional<Definition> find(String id) {
		String normalized = AlchemyInfusionState.normalizeId(id);
		// An id such as " FEU " normalizes to "feu" before both lookups; an id found in neither
		// map gives an empty Optional.
		return Optional.ofNullable(CONFIGURED.getOrDefault(normalized, BY_ID.get(normalized)));
	}

	/** Returns false for ids that are not among the built-in definitions. */
	public static boolean configure(String id, boolean enabled, String effectProfile, String recipeProfile) {
		String normalized = AlchemyInfusionState.normalizeId(id);
		if (!BY_ID.containsKey(normalized)) {
			return false;
		}
		// A later call for the same id replaces the earlier configuration, and the stored id is
		// already normalized.
		CONFIGURED.put(normalized, new Definition(normalized, enabled, effectProfile, recipeProfile));
		return true;
	}

	public static void clearConfiguration() {
		CONFIGURED.clear();
	}

	private static Definition placeholder(String id) {
		return new Definition(id, false, "a_configurer", "a_configurer");
	}

	private static Map<String, Definition> index() {
		LinkedHashMap<String, Definition> result = new LinkedHashMap<>();
		for (Definition definition : DEFINITIONS) {
			result.put(definition.id(), definition);
		}
		// Map.copyOf does not keep insertion order, so ordered iteration relies on DEFINITIONS
		// through definitions().
		return Map.copyOf(result);
	}

	public record Definition(String id, boolean enabled, String effectProfile, String recipeProfile) {
		public Definition {
			id = AlchemyInfusionState.normalizeId(id);
			effectProfile = effectProfile == null ? "" : effectProfile.strip();
			recipeProfile = recipeProfile == null ? "" : recipeProfile.strip();
		}
	}
}
