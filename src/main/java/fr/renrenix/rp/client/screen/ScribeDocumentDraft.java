/*
 * Drafts scribe documents. It holds the list of document type keys, picks a display title and a
 * starter template for each type, and validates title, content and mark lengths. Authored text
 * travels as a single line with '|' separators (wireContent). Templates are written with '|' and
 * turned into editor newlines, so the two forms round-trip.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.utils.RpValidation;

final class ScribeDocumentDraft {
    /**
     * Type keys recognised by template; title passes every key except "lettre" to
     * RpDocumentItem.displayType.
     */
    static final String[] TYPES = {"lettre", "contrat", "certificat", "permis", "permiscommerce", "permisarme", "permisvoyage", "mandat", "mandatarret", "acte", "actelocation", "actevente", "avisrecherche", "recu", "rapport", "decret"};

    /**
     * Null becomes empty. "\r\n" and lone '\r' are normalised before conversion, so "a\r\nb\n"
     * becomes "a|b|". The trim only strips whitespace, so a trailing separator stays.
     */
    static String wireContent(String authored) {
        // Line breaks are stored as '|' record separators in the network record.
        return (authored == null ? "" : authored).replace("\r\n", "\n").replace('\r', '\n').replace('\n', '|').trim();
    }

    static boolean validTitle(String title) { return RpValidation.isCleanText(title, 48); }
    /**
     * Content is checked after conversion, so the 512 limit counts each line break as one '|'
     * character.
     */
    static boolean validContent(String content) { return RpValidation.isCleanText(wireContent(content), 512); }
    /**
     * The mark is optional: null or blank passes without the text check.
     */
    static boolean validMark(String mark) { return mark == null || mark.isBlank() || RpValidation.isCleanText(mark, 64); }

    /**
     * The type must not be null, since equals is called on it.
     */
    static String title(String type) { return type.equals("lettre") ? "Lettre officielle" : RpDocumentItem.displayType(type); }

    /**
     * An unknown type yields an empty template.
     */
    static String template(String type) {
        String text = switch (type) {
            case "lettre" -> "Destinataire : |Objet : |Message : |Signature :";
            case "contrat" -> "Partie A : |Partie B : |Objet : |Clauses : |Durée : |Engagement :";
            case "certificat" -> "Personne concernée : |Code : |Décision : |Autorité :";
            case "permis" -> "Titulaire : |Code : |Droit accordé : |Conditions : |Validité :";
            case "permiscommerce" -> "Titulaire : |Code : |Commerce autorisé : |Lieu : |Validité :";
            case "permisarme" -> "Titulaire : |Code : |Arme autorisée : |Limites : |Validité :";
            case "permisvoyage" -> "Titulaire : |Code : |Destination : |Motif : |Validité :";
            case "mandat" -> "Personne concernée : |Code : |Motif : |Ordre : |Autorité :";
            case "mandatarret" -> "Personne concernée : |Code : |Motif : |Consigne : Amener cette personne à la Guilde d'Renrenix.";
            case "acte" -> "Lieu : |Propriétaire : |Code : |Droits accordés : |Conditions :";
            case "actelocation" -> "Lieu : |Locataire : |Code : |Durée : |Conditions :";
            case "actevente" -> "Lieu : |Vendeur : |Acheteur : |Prix : |Conditions :";
            case "avisrecherche" -> "Code : |Statut : Avis de Recherche Actif |Prime : |Raison : |Consigne : Amener cette personne à la Guilde d'Renrenix.";
            case "recu" -> "Bénéficiaire : |Code : |Montant : |Motif : |Statut :";
            case "rapport" -> "Sujet : |Lieu : |Faits observés : |Témoins : |Conclusion :";
            case "decret" -> "Autorité : |Décision : |Application : |Durée :";
            default -> "";
        };
        // Converts the stored separators into newlines for the editor.
        return text.replace('|', '\n');
    }
}
