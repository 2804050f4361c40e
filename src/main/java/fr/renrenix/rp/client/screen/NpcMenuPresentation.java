/*
 * Maps NPC role strings, a legality flag, job, skin model and pose to icon indices, French labels,
 * dialogue choice buttons and canned replies for the NPC dialogue screen. Every method is static
 * and keeps no state, and a null argument is matched as the empty string, so it falls to the
 * default branch. choicesFor and responseFor are paired by position: the button at index i of a
 * role's choices gets reply i, and index 2 is always the farewell. Only roleIconIndex trims and
 * lowercases its role; the other role methods match the string exactly as given.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.npc.NpcMerchantKind;

import java.util.Locale;

/** Pure client-facing mappings used by the NPC dialogue screen. */
public final class NpcMenuPresentation {
	private NpcMenuPresentation() {
	}

	/**
	 * An NPC that is not legal gets icon 14 whatever its role. Otherwise the role is trimmed and
	 * lowercased first, so " Banque " gives 5. The merchant-like roles share icon 15, and an
	 * unknown role gives 0.
	 */
	public static int roleIconIndex(String role, boolean legal) {
		if (!legal) {
			return 14;
		}
		String cleanRole = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
		return switch (cleanRole) {
			case "commerce", "boutique", "magie", "alchimiste", "pnjalchimistesecours", "fermier", "archer", "chaman" -> 15;
			case "guilde" -> 1;
			case "quetes" -> 2;
			case "vendeur" -> 3;
			case "acheteur" -> 4;
			case "banque", "coffrebanque" -> 5;
			case "justice" -> 6;
			case "auberge" -> 7;
			case "batelier" -> 8;
			case "scribe" -> 9;
			case "calendrier" -> 10;
			case "propriete" -> 11;
			case "gestionguilde" -> 12;
			case "personnelguilde" -> 13;
			default -> 0;
		};
	}

	/**
	 * Matching is exact and case-sensitive, unlike roleIconIndex, so "Banque" gives the empty
	 * string. The three roles on the NpcMerchantKind branch take their label from that enum rather
	 * than from a literal here.
	 */
	public static String displayRole(String role) {
		return switch (role == null ? "" : role) {
			case "guilde" -> "Guilde";
			case "quetes" -> "Quêtes";
			case "vendeur" -> "Vendeur";
			case "acheteur" -> "Acheteur";
			case "boutique" -> "Boutique";
			case "magie" -> "Échoppe de magie";
			case "pnjalchimistesecours" -> "Échoppe d’alchimie";
			case "chaman" -> "Gardien des esprits";
			case "alchimiste", "fermier", "archer" -> NpcMerchantKind.forRole(role).label();
			case "banque" -> "Banque";
			case "coffrebanque" -> "Coffre de Guilde";
			case "justice" -> "Justice";
			case "auberge" -> "Auberge";
			case "batelier" -> "Batelier";
			case "scribe" -> "Scribe";
			case "calendrier" -> "Calendrier";
			case "propriete" -> "Propriété";
			case "gestionguilde" -> "Gestion de Guilde";
			case "personnelguilde" -> "Personnel de Guilde";
			default -> "";
		};
	}

	/**
	 * Underscores become spaces and only the first character is uppercased, so "garde_royal"
	 * becomes "Garde royal". A null or whitespace-only job gives "Aucun".
	 */
	public static String displayJob(String job) {
		if (job == null || job.isBlank()) {
			return "Aucun";
		}
		String clean = job.replace('_', ' ');
		return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
	}

	/**
	 * Only the exact string "slim" maps to Slim; any other value, including null or "Slim", gives
	 * Classic.
	 */
	public static String displayModel(String model) {
		return "slim".equals(model) ? "Slim" : "Classic";
	}

	public static String displayPose(String pose) {
		return switch (pose == null ? "" : pose) {
			case "accueil" -> "Accueil";
			case "garde" -> "Garde";
			case "marchand" -> "Marchand";
			case "scribe" -> "Scribe";
			case "assis" -> "Assis";
			default -> "Neutre";
		};
	}

	/**
	 * Each result is a new three-entry array ending in "Partir", so a caller may change it freely.
	 * A non-legal NPC gets the black-market choices whatever its role.
	 */
	public static String[] choicesFor(String role, boolean legal) {
		if (!legal) {
			return new String[]{"Marché Noir", "Rumeur", "Partir"};
		}
		return switch (role == null ? "" : role) {
			case "vendeur", "acheteur", "boutique", "magie", "alchimiste", "fermier", "archer" -> new String[]{"Commerce", "Prix", "Partir"};
			case "pnjalchimistesecours" -> new String[]{"Commerce", "Prix", "Partir"};
			case "guilde", "quetes" -> new String[]{"Contrats", "Progression", "Partir"};
			case "gestionguilde" -> new String[]{"Membres", "Rangs", "Partir"};
			case "personnelguilde" -> new String[]{"Fonctions", "Registre", "Partir"};
			case "justice" -> new String[]{"Avis", "Conseil", "Partir"};
			case "scribe" -> new String[]{"Document", "Sceau", "Partir"};
			case "calendrier" -> new String[]{"Date", "Événement", "Partir"};
			case "propriete" -> new String[]{"Habitants", "Banque", "Partir"};
			case "auberge" -> new String[]{"Chambre", "Renouveler", "Partir"};
			case "batelier" -> new String[]{"Billet", "Horaires", "Partir"};
			case "banque", "coffrebanque" -> new String[]{"Dépôt", "Retrait", "Partir"};
			default -> new String[]{"Saluer", "Demander", "Partir"};
		};
	}

	/**
	 * Index 0 and 1 answer the first two buttons of choicesFor; any other index, including a
	 * negative one, gives the closing line. The pnjalchimistesecours check comes before the
	 * legality check, so that role gives the same replies whether or not the NPC is legal.
	 */
	public static String responseFor(String role, boolean legal, int index) {
		if ("pnjalchimistesecours".equals(role)) {
			return switch (index) {
				case 0 -> "Voyons les potions et les fioles de l’échoppe.";
				case 1 -> "Les prix des potions et des fioles sont consignés dans ce registre.";
				default -> "Prenez soin de vos préparations.";
			};
		}
		if (!legal) {
			return switch (index) {
				case 0 -> "Le PNJ ouvre un registre discret. Les affaires illégales laissent parfois des traces.";
				case 1 -> "Une rumeur circule bas : la Guilde n'oublie jamais vraiment les dettes.";
				default -> "Le PNJ incline la tête et reprend son silence.";
			};
		}
		return switch (role == null ? "" : role) {
			case "vendeur", "acheteur", "boutique", "magie", "alchimiste", "fermier", "archer" -> switch (index) {
				case 0 -> "Les échanges légaux protègent votre réputation.";
				case 1 -> "Les prix peuvent dépendre de votre réputation et des taxes.";
				default -> "Que votre bourse reste honnête.";
			};
			case "banque", "coffrebanque" -> switch (index) {
				case 0 -> "Les dépôts sécurisent les pièces sans encombrer votre sac.";
				case 1 -> "Les retraits respectent la place disponible : rien ne disparaît.";
				default -> "Les comptes bien tenus évitent bien des disputes.";
			};
			case "guilde", "quetes" -> switch (index) {
				case 0 -> "Le tableau des contrats s'ouvre. Les preuves remises à la Guilde comptent vraiment.";
				case 1 -> "Les rangs se gagnent avec des actes, des preuves et une réputation tenue.";
				default -> "Que la Guilde veille sur vos pas.";
			};
			case "justice" -> switch (index) {
				case 0 -> "Le registre public affiche les avis et primes actuellement connus.";
				case 1 -> "Une affaire solide repose sur un code, un motif et un témoignage clair.";
				default -> "Que la justice d'Renrenix reste droite.";
			};
			case "scribe" -> switch (index) {
				case 0 -> "Le bureau du scribe prépare lettres, contrats, certificats, permis et actes.";
				case 1 -> "Un sceau officiel donne du poids aux documents importants.";
				default -> "L'encre sèche, mais la trace demeure.";
			};
			case "auberge" -> switch (index) {
				case 0 -> "Une chambre louée donne une clé temporaire jusqu'à expiration.";
				case 1 -> "Renouveler coûte la moitié du prix initial.";
				default -> "Bonne nuit, et gardez votre clé près de vous.";
			};
			case "batelier" -> switch (index) {
				case 0 -> "Le batelier prépare un billet signé pour la prochaine traversée.";
				case 1 -> "La cloche du port annonce les départs avant que les amarres soient larguées.";
				default -> "Que les vents vous soient favorables.";
			};
			case "calendrier" -> switch (index) {
				case 0 -> "Le calendrier suit les lunes, les saisons et les annonces d'Renrenix.";
				case 1 -> "Les prochains événements sont consignés par les chroniqueurs.";
				default -> "Les jours passent, les serments restent.";
			};
			case "propriete" -> switch (index) {
				case 0 -> "Les habitants autorisés reçoivent l'accès par clé et registre.";
				case 1 -> "La banque de propriété reste visible aux membres autorisés.";
				default -> "Respectez les seuils et les portes resteront paisibles.";
			};
			default -> switch (index) {
				case 0 -> "Le PNJ vous salue d'un signe sobre.";
				case 1 -> "Il n'a rien de plus à confier pour le moment.";
				default -> "Vous prenez congé calmement.";
			};
		};
	}

	/**
	 * For property NPCs, a blank name or the generic "RENCONTRE" (any case, surrounding spaces
	 * ignored) becomes "BUREAU DES PROPRIÉTÉS". Ferrymen default to "GUICHET DU PORT" and all
	 * other roles to "RENCONTRE". A non-blank name is returned untrimmed.
	 */
	public static String importantTitle(String name, String role) {
		if ("propriete".equals(role)) {
			String received = blankTo(name, "BUREAU DES PROPRIÉTÉS");
			return "RENCONTRE".equalsIgnoreCase(received.trim()) ? "BUREAU DES PROPRIÉTÉS" : received;
		}
		return blankTo(name, "batelier".equals(role) ? "GUICHET DU PORT" : "RENCONTRE");
	}

	private static String blankTo(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value;
	}
}
