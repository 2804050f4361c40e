/*
 * Stores who attested each seal of a document and renders seal lines with their attesters. record
 * appends one entry per distinct seal line and attester under TAG. display lists seals from the
 * Seals text plus the older Seal field, then matches entries to each seal by their Entry text.
 */
package fr.renrenix.rp.documents;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Historique d'attestation des scellés d'un document.
 */
public final class DocumentSealHistory {
	public static final String TAG = "RenrenixSealAttestations";
	public static final String UNKNOWN_ACTOR = "Identité de l’attesteur non consignée.";

	private DocumentSealHistory() {}

	public static void record(class_2487 document, String sealWithTimestamp,
		String sealLabel, UUID actor, String actorName) {
		if (sealWithTimestamp == null || sealWithTimestamp.isBlank()) return;
		class_2487 endorsement = new class_2487();
		endorsement.method_10582("Entry", sealWithTimestamp);
		endorsement.method_10582("Seal", sealLabel == null ? "" : sealLabel);
		// Actor and Name are stored together or not at all, so an entry lacking either displays as
		// UNKNOWN_ACTOR.
		if (actor != null && actorName != null && !actorName.isBlank()) {
			endorsement.method_25927("Actor", actor);
			endorsement.method_10582("Name", actorName);
		}
		class_2499 endorsements = document.method_10554(TAG, 10);
		if (!endorsements.contains(endorsement)) endorsements.add(endorsement);
		document.method_10566(TAG, endorsements);
	}

	public static String display(class_2487 document) {
		List<String> seals = new ArrayList<>();
		for (String line : document.method_10558("Seals").split("\n"))
			if (!line.isBlank()) seals.add(line.trim());
		String legacy = document.method_10558("Seal").trim();
		// The older Seal value is added only if no listed seal equals it or starts with it
		// followed by " - ", case ignored.
		if (!legacy.isBlank() && seals.stream().noneMatch(seal -> seal.equalsIgnoreCase(legacy)
			|| seal.regionMatches(true, 0, legacy + " - ", 0, legacy.length() + 3))) seals.add(legacy);
		if (seals.isEmpty()) return "";
		class_2499 endorsements = document.method_10554(TAG, 10);
		List<String> pages = new ArrayList<>();
		for (String seal : seals) {
			LinkedHashSet<String> attesters = new LinkedHashSet<>();
			for (int i = 0; i < endorsements.size(); i++) {
				class_2487 endorsement = endorsements.method_10602(i);
				if (!seal.equalsIgnoreCase(endorsement.method_10558("Entry"))) continue;
				String name = endorsement.method_10558("Name");
				attesters.add(endorsement.method_25928("Actor") && !name.isBlank()
					? "Attesté par : " + name : UNKNOWN_ACTOR);
			}
			// A seal with no matching entry still shows UNKNOWN_ACTOR, and seal blocks are
			// separated by a blank line.
			if (attesters.isEmpty()) attesters.add(UNKNOWN_ACTOR);
			pages.add(seal + "\n" + String.join("\n", attesters));
		}
		return String.join("\n\n", pages);
	}
}
