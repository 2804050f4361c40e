/*
 * Lists every job with its stable lowercase id and its display name, and answers questions about
 * ids given as strings. Most helpers first resolve the string with fromId, which trims, lowercases
 * and matches the id exactly, so null or unknown ids give null and fail each role check. normalize
 * also maps the alias "tank" to cuirasse and falls back to civil. The three sensitive jobs show as
 * "Civil" to players, while staffName and assignmentNameForPlayer reveal them.
 */
package fr.renrenix.rp.jobs;

import java.util.List;

public enum JobType {
    CIVIL("civil", "Civil"),
    MAGE("mage", "Mage"),
    PALADIN("paladin", "Paladin"),
    CHEVALIER("chevalier", "Chevalier"),
    SAMURAI("samurai", "Samurai"),
    CUIRASSE("cuirasse", "Cuirassé"),
    ARCHER("archer", "Archer"),
    ALCHIMISTE("alchimiste", "Alchimiste"),
    CHAMAN("chaman", "Chaman"),
    TAVERNIER("tavernier", "Tavernier"),
    FORGERON("forgeron", "Forgeron"),
    /**
     * The three sensitive jobs carry "Civil" as their display name, which is what visibleName
     * shows.
     */
    BANDIT("bandit", "Civil"),
    TUEUR_AVENTURIER("tueuraventurier", "Civil"),
    TRAQUEUR("traqueur", "Civil"),
    MAITRE_GUILDE("maitreguilde", "Maître de guilde"),
    OFFICIER_GUILDE("officierguilde", "Officier de guilde"),
    TRESORIER_GUILDE("tresorierguilde", "Trésorier de guilde"),
    COORDINATEUR_GUILDE("coordinateurguilde", "Coordinateur de guilde"),
    AMBASSADEUR_GUILDE("ambassadeurguilde", "Ambassadeur de guilde"),
    INFIRMIER_GUILDE("infirmierguilde", "Infirmier de guilde"),
    /**
     * The id differs from the constant name, and every lookup goes by id only.
     */
    MEMBRE_RENRENIX("membreastrakana", "Membre d'Renrenix"),
    RECEPTION_GUILDE("receptionguilde", "Réception de guilde");

    public static final String DEFAULT = "civil";
    /**
     * Written out by hand rather than derived from values(), so it matches the enum only while
     * both are edited together.
     */
    public static final List<String> IDS = List.of(
            "civil", "mage", "paladin", "chevalier", "samurai", "cuirasse", "archer", "alchimiste", "chaman",
            "tavernier", "forgeron", "bandit", "tueuraventurier", "traqueur",
            "maitreguilde", "officierguilde", "tresorierguilde", "coordinateurguilde",
            "ambassadeurguilde", "infirmierguilde", "membreastrakana", "receptionguilde");

    /**
     * The ids accepted as assignable guild personnel; MAITRE_GUILDE is not among them.
     */
    public static final List<String> GUILD_PERSONNEL_IDS = List.of(
            OFFICIER_GUILDE.id(),
            COORDINATEUR_GUILDE.id(),
            TRESORIER_GUILDE.id(),
            AMBASSADEUR_GUILDE.id(),
            INFIRMIER_GUILDE.id(),
            MEMBRE_RENRENIX.id(),
            RECEPTION_GUILDE.id());

    /**
     * The same fourteen jobs that isCombatJob accepts.
     */
    public static final List<String> GUILD_RESCUE_JOB_IDS = List.of(CIVIL.id(), MAGE.id(), PALADIN.id(), CHEVALIER.id(),
            SAMURAI.id(), CUIRASSE.id(), ARCHER.id(), ALCHIMISTE.id(), CHAMAN.id(), TAVERNIER.id(), FORGERON.id(),
            BANDIT.id(), TUEUR_AVENTURIER.id(), TRAQUEUR.id());

    private final String id;
    private final String displayName;

    JobType(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * The alias "tank" is not handled here, so isValid("tank") is false even though normalize
     * accepts it.
     */
    public static JobType fromId(String id) {
        if (id == null) {
            return null;
        }
        String normalized = id.trim().toLowerCase();
        for (JobType job : values()) {
            if (job.id.equals(normalized)) {
                return job;
            }
        }
        return null;
    }

    public static boolean isValid(String id) {
        return fromId(id) != null;
    }

    /**
     * Example: " Tank " → "cuirasse", "MAGE" → "mage", and "xyz" or null → "civil".
     */
    public static String normalize(String id) {
        if (id != null && "tank".equals(id.trim().toLowerCase())) {
            return CUIRASSE.id();
        }
        JobType job = fromId(id);
        return job == null ? DEFAULT : job.id();
    }

    /** Nom de métier visible, où les métiers sensibles apparaissent comme « Civil ». */
    public static String visibleName(String id) {
        // Because normalize falls back to "civil", unknown ids also show as "Civil".
        JobType job = fromId(normalize(id));
        return job == null ? "Civil" : job.displayName();
    }

    /** Nom complet du métier, métiers sensibles compris. */
    public static String staffName(String id) {
        JobType job = fromId(normalize(id));
        if (job == BANDIT) return "Bandit";
        if (job == TUEUR_AVENTURIER) return "Tueur d'aventuriers";
        if (job == TRAQUEUR) return "Traqueur";
        return job == null ? "Civil" : job.displayName();
    }

    /**
     * A player-facing variant that keeps the Civil cover but names the real job in brackets, e.g.
     * "bandit" → "Civil (Bandit)".
     */
    public static String assignmentNameForPlayer(String id) {
        JobType job = fromId(normalize(id));
        if (job == BANDIT) return "Civil (Bandit)";
        if (job == TUEUR_AVENTURIER) return "Civil (Tueur d'aventuriers)";
        if (job == TRAQUEUR) return "Civil (Traqueur)";
        return job == null ? "Civil" : job.displayName();
    }

    /**
     * This and the role checks below that call fromId directly return false for null, unknown ids
     * and "tank".
     */
    public static boolean isSensitive(String id) {
        JobType job = fromId(id);
        return job == BANDIT || job == TUEUR_AVENTURIER || job == TRAQUEUR;
    }

    /**
     * The four managerial ranks; RECEPTION_GUILDE is excluded here but is allowed by
     * canUseGuildManagementNpc.
     */
    public static boolean isGuildManager(String id) {
        JobType job = fromId(id);
        return job == MAITRE_GUILDE || job == OFFICIER_GUILDE
                || job == TRESORIER_GUILDE || job == COORDINATEUR_GUILDE;
    }

    /** Personnel autorisé à utiliser les PNJ de gestion de guilde. */
    public static boolean canUseGuildManagementNpc(String id) {
        JobType job = fromId(id);
        return job == MAITRE_GUILDE || job == OFFICIER_GUILDE
                || job == COORDINATEUR_GUILDE || job == RECEPTION_GUILDE;
    }

    /** Autorité de recrutement ou de licenciement du personnel guilde. */
    public static boolean canManageGuildPersonnel(String id) {
        JobType job = fromId(id);
        return job == MAITRE_GUILDE || job == OFFICIER_GUILDE;
    }

    /** Autorité de changement de rang, plus large que le recrutement. */
    public static boolean canChangeGuildRank(String id) {
        JobType job = fromId(id);
        return job == MAITRE_GUILDE || job == OFFICIER_GUILDE || job == COORDINATEUR_GUILDE;
    }

    /**
     * Unknown ids normalize to "civil", which is not in the list, so they return false.
     */
    public static boolean isAssignableGuildPersonnel(String id) {
        return GUILD_PERSONNEL_IDS.contains(normalize(id));
    }

    /**
     * The combat jobs minus the three sensitive ones.
     */
    public static boolean isAssignableByGuildNpc(String id) {
        JobType job = fromId(id);
        return job == CIVIL || job == MAGE || job == PALADIN || job == CHEVALIER
                || job == SAMURAI || job == CUIRASSE || job == ARCHER
                || job == ALCHIMISTE || job == CHAMAN || job == TAVERNIER
                || job == FORGERON;
    }

    /** Métiers attribuables par le secours de guilde. */
    public static boolean isAssignableByGuildRescue(String id) {
        JobType job = fromId(id);
        return job != null && GUILD_RESCUE_JOB_IDS.contains(job.id());
    }

    public static boolean isCombatJob(String id) {
        JobType job = fromId(id);
        return job == CIVIL || job == MAGE || job == PALADIN || job == CHEVALIER
                || job == SAMURAI || job == CUIRASSE || job == ARCHER
                || job == ALCHIMISTE || job == CHAMAN || job == TAVERNIER
                || job == FORGERON || job == BANDIT || job == TUEUR_AVENTURIER
                || job == TRAQUEUR;
    }

    /**
     * Any known job outside the combat list, that is, the eight guild ids from MAITRE_GUILDE to
     * RECEPTION_GUILDE.
     */
    public static boolean isGuildRole(String id) {
        JobType job = fromId(id);
        return job != null && !isCombatJob(job.id());
    }

    public static boolean canWelcomeAdventurer(String id) {
        JobType job = fromId(id);
        return job == RECEPTION_GUILDE || job == MEMBRE_RENRENIX
                || job == AMBASSADEUR_GUILDE || job == TRESORIER_GUILDE
                || job == COORDINATEUR_GUILDE || job == OFFICIER_GUILDE
                || job == MAITRE_GUILDE;
    }

    public static boolean canManageNpcsAndInns(String id) {
        JobType job = fromId(id);
        return job == MAITRE_GUILDE || job == OFFICIER_GUILDE;
    }

    public static boolean canValidateQuest(String id) {
        JobType job = fromId(id);
        return job == MAITRE_GUILDE || job == OFFICIER_GUILDE
                || job == TRESORIER_GUILDE || job == COORDINATEUR_GUILDE
                || job == MEMBRE_RENRENIX || job == RECEPTION_GUILDE;
    }

    /**
     * Only the four managers get a title; every other job, including the other guild roles, gives
     * "".
     */
    public static String titleName(String id) {
        JobType job = fromId(id);
        if (job == MAITRE_GUILDE) return "Maître de guilde";
        if (job == OFFICIER_GUILDE) return "Officier de guilde";
        if (job == TRESORIER_GUILDE) return "Trésorier de guilde";
        if (job == COORDINATEUR_GUILDE) return "Coordinateur de guilde";
        return "";
    }
}
