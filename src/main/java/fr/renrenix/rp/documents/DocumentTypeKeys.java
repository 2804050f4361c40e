/*
 * Maps free-form document type names, French or English, accented or spaced, onto a fixed set of
 * canonical keys. clean reduces input to lowercase ASCII letters and digits, normalize matches
 * that against known spellings, and resolve prefers a document's own type over an inherited one.
 */
package fr.renrenix.rp.documents;

import java.util.Locale;

/**
 * Référentiel sans dépendance Minecraft des types métier de documents.
 *
 * Aucune nouvelle chaîne libre n’est acceptée : toute valeur inconnue devient explicitement le type générique
 * « document ».
 */
public final class DocumentTypeKeys {
	public static final String GENERIC = "document";

	private DocumentTypeKeys() {}

	public static String normalize(String rawType) {
		String key = clean(rawType);
		// "Permis d'arme" cleans to "permisdarme" and becomes "permisarme"; "Avis de recherche"
		// becomes "avisrecherche".
		return switch (key) {
			case "lettre" -> "lettre";
			case "grimoire", "grimoiredesort" -> "grimoire";
			case "contrat" -> "contrat";
			case "certificat" -> "certificat";
			case "permiscommerce", "permisdecommerce" -> "permiscommerce";
			case "permisarme", "permisdarme" -> "permisarme";
			case "permisvoyage", "permisdevoyage" -> "permisvoyage";
			case "permis" -> "permis";
			case "mandatarret", "mandatdarret" -> "mandatarret";
			case "mandat" -> "mandat";
			case "actelocation", "actedelocation" -> "actelocation";
			case "actevente", "actedevente" -> "actevente";
			case "acte", "actepropriete", "actedepropriete", "propriete" -> "acte";
			case "avis", "avisrecherche", "avisderecherche", "wanted" -> "avisrecherche";
			case "recu", "receipt" -> "recu";
			case "rapport", "report" -> "rapport";
			case "decret", "decree" -> "decret";
			default -> GENERIC;
		};
	}

	public static boolean isSupported(String rawType) {
		// "document" itself and every unknown value count as unsupported.
		return !GENERIC.equals(normalize(rawType));
	}

	public static String resolve(String storedType, String inheritedType) {
		String stored = normalize(storedType);
		// A recognised stored type wins; a generic one falls back to the inherited type.
		if (isSupported(stored)) return stored;
		String inherited = normalize(inheritedType);
		return isSupported(inherited) ? inherited : GENERIC;
	}

	private static String clean(String rawType) {
		String value = rawType == null ? "" : rawType.trim().toLowerCase(Locale.ROOT);
		// Accents are mapped after lowercasing, so "É" also becomes "e"; any unlisted character,
		// such as "œ", is then removed by the final filter.
		value = value.replace('é', 'e').replace('è', 'e').replace('ê', 'e')
			.replace('à', 'a').replace('â', 'a').replace('î', 'i').replace('ï', 'i')
			.replace('ô', 'o').replace('û', 'u').replace('ù', 'u').replace('ç', 'c');
		return value.replaceAll("[^a-z0-9]", "");
	}
}
