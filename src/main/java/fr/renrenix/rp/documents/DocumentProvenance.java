/*
 * Attaches the identities of a document's author and signers as structured entries beside its
 * plain text fields, and turns them back into display text. recordAuthor and recordSignature store
 * entries built by identity, and signatureEntries matches each visible signature line with stored
 * entries by exact Entry text. mergeMirror and appendEntry keep the single-value and multi-line
 * fields from showing one endorsement twice. exportMetadata and restoreMetadata carry only the
 * author, signature and seal-history keys as text.
 */
package fr.renrenix.rp.documents;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_3222;

/**
 * Métadonnées techniques de provenance d'un document : identités (UUID, personnage, nom RP) de l'auteur et des
 * signataires.
 */
public final class DocumentProvenance {
	public static final String AUTHOR = "RenrenixAuthorIdentity";
	public static final String SIGNATURES = "RenrenixSignatureIdentities";
	public static final String UNKNOWN_NAME = "Identité RP non renseignée";
	/**
	 * A day/month/year and hours:minutes stamp that may follow " - " in an endorsement line.
	 */
	private static final Pattern STAMP = Pattern.compile("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}");

	private DocumentProvenance() {}

	public static String rpName(class_3222 player) {
		return rpName(player == null ? null : RpDataManager.get(player));
	}

	public static String rpName(RpProfile profile) {
		// An incomplete profile and the placeholder first name "Inconnu" both give UNKNOWN_NAME; a
		// blank last name leaves just the first name, without a trailing space.
		if (profile == null || !profile.isFirstJoinCompleted()) return UNKNOWN_NAME;
		String first = profile.getFirstName().trim();
		if (first.isBlank() || first.equalsIgnoreCase("Inconnu")) return UNKNOWN_NAME;
		return (first + " " + profile.getLastName().trim()).trim();
	}

	public static class_2487 identity(class_3222 player) {
		if (player == null) return new class_2487();
		RpProfile profile = RpDataManager.get(player);
		return identity(player.method_5667(), profile.getCharacterToken(), rpName(profile));
	}

	public static class_2487 identity(UUID actor, String character, String name) {
		class_2487 result = new class_2487();
		// Without an actor or a character token the result stays empty, which validIdentity
		// rejects, so recordAuthor and recordSignature then store nothing.
		if (actor == null || character == null || character.isBlank()) return result;
		result.method_25927("Actor", actor);
		result.method_10582("Character", character);
		result.method_10582("Name", name == null || name.isBlank() ? UNKNOWN_NAME : name.trim());
		return result;
	}

	public static void recordAuthor(class_2487 document, class_2487 identity) {
		if (validIdentity(identity)) document.method_10566(AUTHOR, identity.method_10553());
	}

	public static void recordSignature(class_2487 document, String stampedName, class_2487 identity) {
		if (!validIdentity(identity) || stampedName == null || stampedName.isBlank()) return;
		// Entry est la ligne publique exacte : une même identité peut ainsi signer plusieurs fois un document
		// sans que ses entrées précédentes soient confondues.
		class_2487 value = identity.method_10553();
		value.method_10582("Entry", stampedName);
		class_2499 identities = document.method_10554(SIGNATURES, 10);
		// The whole compound is compared, so the same identity signing the same Entry line again
		// is stored once.
		if (!identities.contains(value)) identities.add(value);
		document.method_10566(SIGNATURES, identities);
	}

	public static String displayAuthor(class_2487 document) {
		class_2487 identity = document.method_10562(AUTHOR);
		return validIdentity(identity) ? identity.method_10558("Name") : document.method_10558("Author");
	}

	public static String displaySignatures(class_2487 document) {
		return String.join("\n", signatureEntries(document));
	}

	public static int signatureCount(class_2487 document) {
		return signatureEntries(document).size();
	}

	public static int entryCount(String legacyNames, String timestamped) {
		String merged = mergeMirror(legacyNames, timestamped);
		return merged.isBlank() ? 0 : (int) Arrays.stream(merged.split("\n")).filter(line -> !line.isBlank()).count();
	}

	private static List<String> signatureEntries(class_2487 document) {
		String stored = mergeMirror(document.method_10558("Signatures"),
			document.method_10558("Signature"));
		if (stored.isBlank()) return List.of();
		class_2499 identities = document.method_10554(SIGNATURES, 10);
		ArrayList<String> result = new ArrayList<>();
		for (String line : stored.split("\n")) {
			LinkedHashMap<String, String> matches = new LinkedHashMap<>();
			for (int i = 0; i < identities.size(); i++) {
				class_2487 identity = identities.method_10602(i);
				// An identity matches only a line whose trimmed text equals its Entry exactly,
				// case included.
				if (!validIdentity(identity) || !identity.method_10558("Entry").equals(line.trim())) continue;
				// Keyed by actor and character, so one character is listed once per line, with the
				// first stored name.
				matches.putIfAbsent(identity.method_25926("Actor") + ":" + identity.method_10558("Character"),
					identity.method_10558("Name"));
			}
			if (matches.isEmpty()) result.add(line);
			else for (String name : matches.values()) result.add(namesSigner(line.trim(), name)
				? line : line + "\nSigné par : " + name);
		}
		return result;
	}

	public static String mergeMirror(String legacyNames, String timestamped) {
		List<String> endorsements = Arrays.stream((legacyNames == null ? "" : legacyNames).split("\n"))
			.map(String::trim).filter(v -> !v.isBlank()).toList();
		// Drops a bare endorsement when another line repeats it with " - " and a stamp: of "Marie"
		// and "Marie - dd/mm/yyyy hh:mm" only the second stays.
		String merged = String.join("\n", endorsements.stream()
			.filter(e -> endorsements.stream().noneMatch(other -> !other.equalsIgnoreCase(e) && mirrors(other, e)))
			.toList());
		String mirror = timestamped == null ? "" : timestamped.trim();
		// The single-value field is appended only if no kept line equals it or repeats it with a
		// stamp.
		if (mirror.isBlank() || Arrays.stream(merged.split("\n"))
			.anyMatch(line -> mirrors(line.trim(), mirror))) return merged;
		return merged.isBlank() ? mirror : merged + "\n" + mirror;
	}

	private static boolean mirrors(String endorsement, String periodicStamp) {
		if (endorsement.equalsIgnoreCase(periodicStamp)) return true;
		String prefix = periodicStamp + " - ";
		return endorsement.regionMatches(true, 0, prefix, 0, prefix.length())
			&& STAMP.matcher(endorsement.substring(prefix.length())).matches();
	}

	/**
	 * The line names the signer when it is the name, the name with a stamp, or "name - Code
	 * <digits> - <stamp>".
	 */
	private static boolean namesSigner(String line, String name) {
		if (mirrors(line, name)) return true;
		String withProof = name + " - Code ";
		return line.regionMatches(true, 0, withProof, 0, withProof.length())
			&& line.substring(withProof.length()).matches("\\d+ - \\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}");
	}

	public static String appendEntry(String existing, String legacyMirror, String entry) {
		String result = existing == null ? "" : existing.trim();
		String value = entry == null ? "" : entry.trim();
		// On the first entry the older single value is copied in first unless the entry is that
		// value or it with a stamp: existing "", legacy "Marie", entry "Paul" gives "Marie\nPaul".
		if (result.isBlank() && legacyMirror != null && !legacyMirror.isBlank()
			&& !mirrors(value, legacyMirror.trim())) result = legacyMirror.trim();
		if (value.isBlank() || Arrays.stream(result.split("\n"))
			.anyMatch(line -> line.trim().equalsIgnoreCase(value))) return result;
		return result.isBlank() ? value : result + "\n" + value;
	}

	private static boolean validIdentity(class_2487 value) {
		return value != null && value.method_25928("Actor")
			&& !value.method_10558("Character").isBlank() && !value.method_10558("Name").isBlank();
	}

	public static String exportMetadata(class_2487 document) {
		class_2487 metadata = new class_2487();
		copyMetadata(document, metadata);
		return metadata.toString();
	}

	/**
	 * Blank text or text that method_10718 cannot parse returns false and leaves the document as
	 * it was; on success only keys present in the text are overwritten.
	 */
	public static boolean restoreMetadata(class_2487 document, String serialized) {
		if (serialized == null || serialized.isBlank()) return false;
		try {
			class_2487 metadata = class_2522.method_10718(serialized);
			copyMetadata(metadata, document);
			return true;
		} catch (CommandSyntaxException invalid) {
			return false;
		}
	}

	private static void copyMetadata(class_2487 source, class_2487 target) {
		// Only these three keys are carried; the plain Author, Signature, Signatures and Seal
		// fields are not.
		for (String key : new String[] { AUTHOR, SIGNATURES, DocumentSealHistory.TAG }) {
			class_2520 value = source.method_10580(key);
			if (value != null) target.method_10566(key, value.method_10707());
		}
	}
}
