/*
 * Text helpers for the rescue screen: the receptionist name shown in its header, and a one-line
 * description for each offered job id.
 */
package fr.renrenix.rp.client.screen;

import java.util.Locale;

final class GuildRescueJobPresentation {
    /**
     * Also what the screen shows for its default empty snapshot, whose name is blank.
     */
    static final String RECEPTIONIST_NAME = "Réceptionneur de la Guilde d’Renrenix";
    private GuildRescueJobPresentation() {}
    /**
     * Null, blank, or "Intendant de secours" in any letter case with surrounding spaces falls back
     * to RECEPTIONIST_NAME; any other name is returned unchanged, spaces included.
     */
    static String receptionistName(String name) { return name == null || name.isBlank() || name.strip().equalsIgnoreCase("Intendant de secours") ? RECEPTIONIST_NAME : name; }
    static String identity(String offeredJobId) {
        // Ids match case-insensitively through Locale.ROOT, so "MAGE" gets the mage text; null
        // maps to the empty string and, like any unknown id, gets the default line.
        return switch (offeredJobId == null ? "" : offeredJobId.toLowerCase(Locale.ROOT)) {
            case "chevalier" -> "Tenez votre garde, parez au bon instant et saisissez l’ouverture d’une riposte.";
            case "samurai" -> "Faites du dégainé, du mouvement et du contre un art de précision.";
            case "cuirasse" -> "Ancrez votre défense et interceptez les coups pour tenir la ligne.";
            case "archer" -> "Préparez votre carquois et choisissez la bonne munition, puis ajustez chaque tir.";
            case "bandit" -> "Approchez sans bruit, frappez dans l’ouverture et ménagez votre fuite.";
            case "tueuraventurier" -> "Observez votre adversaire, exploitez ses ouvertures et maintenez la pression.";
            case "traqueur" -> "Lisez les traces, marquez votre proie et tirez parti du terrain pour la poursuivre.";
            case "alchimiste" -> "Dosez vos mixtures, stabilisez vos préparations et gardez le remède utile à portée de main.";
            case "chaman" -> "Nouez un lien avec les esprits et veillez à leur présence, leur rappel et leur communion.";
            case "paladin" -> "Portez secours à vos compagnons et interposez votre garde, guidé par vos pouvoirs sacrés.";
            case "mage" -> "Étudiez les arcanes, accordez votre bâton et maîtrisez le souffle de vos incantations.";
            case "tavernier" -> "Préparez mets et boissons, soignez le service et faites vivre votre établissement.";
            case "forgeron" -> "Travaillez les matériaux, entretenez les armes et façonnez des équipements durables.";
            case "civil" -> "Vivez des rencontres et des échanges du royaume, sans suivre une maîtrise de métier.";
            default -> "Découvrez cette voie auprès du Réceptionneur avant de lui confier votre choix.";
        };
    }
}
