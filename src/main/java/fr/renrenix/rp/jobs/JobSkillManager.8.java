package fr.renrenix.rp.jobs;
import fr.renrenix.rp.magic.MagicCastTimingPolicy;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class JobSkillManager {
    public enum SkillKind { ACTIVE, PASSIVE, DODGE, BUFF, UTILITY, ULTIMATE, MODIFIER }

    /**
     * As stored, id and job are normalized, requiredMastery lies in 1..20, and cost,
     * cooldownSeconds and resourceCost are at least 0. Prerequisites are an unmodifiable list of
     * normalized ids.
     */
    public record SkillDefinition(String id, String job, SkillKind kind, String branch, String name, String description,
                                   int requiredMastery, int cost, int cooldownSeconds, int resourceCost, List<String> prerequisites) {}

    /**
     * Keyed by "job:id" after normalization. The LinkedHashMap keeps skills in registration order.
     */
    private static final Map<String, SkillDefinition> SKILLS = new LinkedHashMap<>();

    private static void registerAlchimiste() {
        add("alchimiste", SkillKind.UTILITY, "Remèdes", "antidote", "Antidote", "Purifie les afflictions du porteur.", 1, 1, 14, 1);
        add("alchimiste", SkillKind.UTILITY, "Remèdes", "fiole-de-soin", "Remède préparé", "Consomme un Tonique stimulant du sac pour soigner les alliés blessés proches. Les soins progressent avec vos passifs.", 4, 1, 22, 2, "antidote");
        add("alchimiste", SkillKind.ACTIVE, "Bombes", "bombe-aveuglante", "Brume irritante", "Active une nappe toxique ou cryogénique déjà posée : faiblesse et ralentissement brefs des menaces.", 8, 1, 28, 2);
        add("alchimiste", SkillKind.ACTIVE, "Bombes", "feu-alchimique", "Embrasement", "Enflamme vos nappes incendiaires déjà déposées près du point visé. Aucun feu permanent sur le terrain.", 13, 1, 32, 3, "bombe-aveuglante");
        passive("alchimiste", "Remèdes", "efficacite-remedes", "Efficacité des remèdes", "Augmente de 30 % les soins prodigués par vos compétences.", 2);
        passive("alchimiste", "Résistance", "resistance-toxines", "Résistance aux toxines", "Dissipe Poison et Nausée.", 6);
        passive("alchimiste", "Économie", "economie-ingredients", "Économie d'ingrédients", "25 % de chance de ne pas consommer la ressource d'une compétence.", 10);
        passive("alchimiste", "Préparation", "preparation-amelioree", "Préparation améliorée", "Prolonge les effets de 25 % et réduit les délais de 10 %.", 15);
        add("alchimiste", SkillKind.BUFF, "Remèdes", "tonique-stimulant", "Administration du stimulant", "Consomme un Tonique stimulant du sac et renforce temporairement votre vitesse, force et célérité.", 10, 1, 40, 3, "efficacite-remedes");
        dodge("alchimiste", "esquive-alchimiste", "Repli chimique", 2);
        // Registered through add rather than passive() so that its cost is 2 instead of the fixed
        // 1.
        add("alchimiste", SkillKind.PASSIVE, "Préparation", "grand-oeuvre", "Grand œuvre", "Savoir d'artisanat permettant de préparer les formules exceptionnelles.", 20, 2, 0, 0, "feu-alchimique");
        add("alchimiste", SkillKind.ULTIMATE, "Réactions", "reaction-en-chaine", "Réaction en chaîne", "Consume deux ou trois nappes déjà préparées autour du point visé. Leur réaction inflige un budget limité de dégâts aux menaces.", 20, 2, 150, 7, "grand-oeuvre");
    }

    private static void registerChaman() {
        // This is the only shown skill with a cost of 0.
        add("chaman", SkillKind.ACTIVE, "Fondations", "esprit-offensif", "Lien primordial", "Dès la maîtrise 1, le Cœur propose Feu, Foudre, Terre, Eau et Soin. Un appel invoque les compagnons liés manquants ; leurs coûts s’additionnent. Deux compagnons à maîtrise 8, trois à 16. Dégâts, vitalité et vitesse de réaction progressent ; leur taille reste fixe. Le lien d’Éther relève d’un artefact distinct.", 1, 0, 20, 24);
        add("chaman", SkillKind.UTILITY, "Ordres", "totem-de-soin", "Souffle réparateur", "Ordonne un soin à votre esprit de Soin actif pour vous ou un allié blessé en combat. Il vous secourt en priorité. La maîtrise renforce le soin et réduit son délai ; son aide autonome existe sans ce talent. Coût et récupération partagés avec sa capacité naturelle.", 3, 1, 5, 2);
        add("chaman", SkillKind.UTILITY, "Ordres", "totem-de-protection", "Protection ancestrale", "Ordonne à votre esprit de Terre actif de vous protéger par Résistance I face à une menace. La maîtrise raccourcit sa récupération. Sa garde autonome reste disponible sans ce talent ; ordre et garde partagent leur coût et leur récupération.", 5, 1, 15, 8);
        add("chaman", SkillKind.ACTIVE, "Ordres", "racines", "Désignation tellurique", "Désigne la menace regardée et ordonne à votre esprit de Terre actif de la frapper d’un trait minéral. La maîtrise augmente les dégâts et la fréquence de ses attaques. Votre défense reste prioritaire. Coût et récupération partagés avec son attaque autonome.", 8, 1, 4, 2);
        passive("chaman", "Lien", "resistance-poisons", "Affinité spirituelle", "Réduit de quatre points le lien requis pour chaque appel et de deux points la Purification de l'Eau à partir de maîtrise 8. Chaque coût reste au moins égal à un ; les récupérations sont conservées.", 2);
        passive("chaman", "Lien", "duree-totems", "Mémoire des gardiens", "Prolonge de 40 % les protections accordées par les esprits, dans leur limite de durée.", 6);
        passive("chaman", "Lien", "recuperation-spirituelle", "Récupération spirituelle", "Régénère un point de lien supplémentaire par seconde hors combat et sans menace proche.", 10);
        passive("chaman", "Lien", "lien-nature", "Lien avec la nature", "À ciel ouvert, hors combat et sans menace proche, régénère un point de lien supplémentaire par seconde.", 15);
        add("chaman", SkillKind.BUFF, "Ordres", "benediction-anciens", "Rempart des anciens", "Ordonne à votre esprit de Terre actif de vous accorder Résistance II face à une menace majeure. Ce rempart renforce votre défense sans poser de blocs. La maîtrise raccourcit sa récupération ; ordre et réaction autonome partagent leur coût et leur récupération.", 16, 1, 30, 8, "totem-de-protection");
        dodge("chaman", "esquive-chaman", "Pas des esprits", 2);
        // Registered through add rather than ultimate() so it can use a 180-second cooldown and a
        // resource cost of 70 instead of the default 150 and 90.
        add("chaman", SkillKind.ULTIMATE, "Esprits", "conseil-des-esprits", "Convergence des ancêtres", "Rassemble les esprits présents, renforce leur protection et leurs capacités, puis libère une onde de recul. Longue récupération.", 20, 2, 180, 70, "esprit-offensif");
    }

    private static void registerTavernier() {
        passive("tavernier", "Cuisine", "repas-reconfortant", "Repas réconfortant", "Savoir historique conservé pour les recettes de plats simples.", 1);
        passive("tavernier", "Cuisine", "plats-nourrissants", "Plats nourrissants", "Savoir de production sans bonus de nutrition automatique.", 2);
        passive("tavernier", "Cuisine", "ration-de-donjon", "Ration de donjon", "Savoir historique conservé pour les recettes avancées.", 5, "repas-reconfortant");
        passive("tavernier", "Repos", "meilleure-recuperation", "Meilleure récupération", "Savoir de service, sans effet arbitraire automatique.", 6);
        passive("tavernier", "Service", "service-rapide", "Service rapide", "Savoir de service validé par une production ou une vente réelle.", 8);
        passive("tavernier", "Commerce", "fidelite-clients", "Fidélité des clients", "Savoir commercial, sans multiplicateur d'expérience automatique.", 10);
        passive("tavernier", "Service", "boisson-revigorante", "Boisson revigorante", "Savoir historique conservé ; les effets restent configurables et désactivés par défaut.", 10, "service-rapide");
        passive("tavernier", "Rumeurs", "rumeur-utile", "Rumeur utile", "Savoir social conservé, sans bonus de chance automatique.", 13);
        passive("tavernier", "Accueil", "hospitalite", "Hospitalité", "Savoir d'accueil et de service humain.", 15);
        dodge("tavernier", "esquive-tavernier", "Pas du service", 2);
        add("tavernier", SkillKind.PASSIVE, "Cuisine", "festin-de-guilde", "Festin de Guilde", "Savoir de groupe M20 : débloque sa recette rare lorsqu'elle est configurée.", 20, 1, 0, 0, "ration-de-donjon");
    }

    private static void registerForgeron() {
        passive("forgeron", "Martelage", "maitrise-marteau", "Maîtrise du marteau", "Réduit de 25 % le temps de martelage de chaque ouvrage.", 2);
        passive("forgeron", "Foyer", "feu-regulier", "Feu régulier", "Réduit de 25 % le temps de chauffe de chaque ouvrage.", 6, "maitrise-marteau");
        passive("forgeron", "Signature", "signature-maitre", "Signature de maître", "Augmente de 25 % l'expérience accordée par un ouvrage terminé.", 10, "feu-regulier");
    }

    private static void registerBandit() {
        add("bandit", SkillKind.ACTIVE, "Ruse", "fumee-eclair", "Fumée éclair", "Disparaît dans un nuage et recule.", 1, 1, 22, 22);
        add("bandit", SkillKind.ACTIVE, "Ruse", "attaque-surprise", "Attaque surprise", "Aveugle la cible frappée.", 5, 1, 14, 26, "fumee-eclair");
        add("bandit", SkillKind.UTILITY, "Ruse", "camouflage", "Camouflage", "Masque brièvement le Bandit.", 8, 1, 32, 30);
        passive("bandit", "Opportunité", "instinct-bandit", "Instinct de Bandit", "Accorde Vitesse I et 25 % de dégâts en plus en étant accroupi ou invisible.", 6);
        add("bandit", SkillKind.BUFF, "Opportunité", "opportunite", "Opportunité", "Accélère une attaque préparée.", 12, 1, 38, 38, "instinct-bandit");
        dodge("bandit", "esquive-bandit", "Pas de l'ombre", 2);
        ultimate("bandit", "Ruse", "coup-monte", "Coup monté", "Sème le chaos puis disparaît.", 20, "attaque-surprise");
    }

    private static void registerTueur() {
        add("tueuraventurier", SkillKind.ACTIVE, "Assaut", "pas-offensif", "Pas offensif", "Avance brutalement sur la cible.", 1, 1, 10, 18);
        add("tueuraventurier", SkillKind.ACTIVE, "Assaut", "brise-garde-tueur", "Brise-garde", "Affaiblit fortement la cible.", 5, 1, 18, 28, "pas-offensif");
        add("tueuraventurier", SkillKind.ACTIVE, "Exécution", "execution", "Exécution", "Porte un coup très lourd.", 12, 1, 28, 38, "brise-garde-tueur");
        add("tueuraventurier", SkillKind.UTILITY, "Survie", "resistance-limitee", "Résistance limitée", "Accorde une protection courte.", 8, 1, 30, 30);
        add("tueuraventurier", SkillKind.BUFF, "Marque", "cible-designee", "Cible désignée", "Révèle une cible sans permettre le pistage abusif d'un joueur.", 15, 1, 45, 42);
        dodge("tueuraventurier", "esquive-tueuraventurier", "Pas meurtrier", 3);
        ultimate("tueuraventurier", "Exécution", "sentence", "Sentence", "Une frappe terminale contre une cible déjà affaiblie.", 20, "execution");
    }

    private static void registerTraqueur() {
        add("traqueur", SkillKind.ACTIVE, "Poursuite", "bond-de-poursuite", "Bond de poursuite", "Rattrape une menace proche.", 1, 1, 12, 18);
        add("traqueur", SkillKind.UTILITY, "Piste", "lecture-des-traces", "Lecture des traces", "Révèle uniquement les créatures hostiles proches.", 4, 1, 24, 24);
        add("traqueur", SkillKind.UTILITY, "Capture", "piege-de-capture", "Piège de capture", "Immobilise une créature visée.", 8, 1, 28, 30);
        add("traqueur", SkillKind.UTILITY, "Piste", "detection-piste", "Détection de piste", "Repère les menaces sans révéler les joueurs.", 12, 1, 36, 36, "lecture-des-traces");
        add("traqueur", SkillKind.BUFF, "Poursuite", "piste-fraiche", "Piste fraîche", "Accélère le Traqueur.", 15, 1, 38, 38);
        passive("traqueur", "Piste", "memoire-traces", "Mémoire des traces", "Ajoute 8 blocs de repérage et un marquage prolongé. La marche ne rapporte pas de maîtrise.", 6);
        dodge("traqueur", "esquive-traqueur", "Pas du pisteur", 2);
        ultimate("traqueur", "Poursuite", "chasse-implacable", "Chasse implacable", "Révèle les menaces et lance une poursuite limitée.", 20, "detection-piste");
    }

    /**
     * Passives always cost 1 and have no cooldown or resource cost.
     */
    private static void passive(String job, String branch, String id, String name, String description, int mastery, String... prerequisites) {
        add(job, SkillKind.PASSIVE, branch, id, name, description, mastery, 1, 0, 0, prerequisites);
    }

    private static void dodge(String job, String id, String name, int mastery) {
        // Only these two ids get their own text; every other dodge id gets the backward-leap
        // description.
        String description = switch (id) {
            case "esquive-cuirasse" -> "Effectue un court repli adapté à l'armure lourde.";
            case "esquive-chevalier" -> "Effectue un pas latéral, sans avancer vers la cible.";
            default -> "Effectue un bond rapide vers l'arrière.";
        };
        // Alchemist dodges cost 2 of the job resource and every other job's dodge costs 18. Cost 1
        // and a 12-second cooldown are fixed for all dodges.
        int resource = "alchimiste".equals(JobType.normalize(job)) ? 2 : 18;
        add(job, SkillKind.DODGE, "Esquive", id, name, description, mastery, 1, 12, resource);
    }

    private static void ultimate(String job, String branch, String id, String name, String description, int mastery, String... prerequisites) {
        // Ultimates share cost 2 and a 150-second cooldown. Only the resource cost varies by job,
        // and unlisted jobs use 90.
        int resource = switch (JobType.normalize(job)) {
            case "mage" -> 120;
            case "cuirasse" -> 30;
            case "alchimiste" -> 7;
            default -> 90;
        };
        add(job, SkillKind.ULTIMATE, branch, id, name, description, mastery, 2, 150, resource, prerequisites);
    }

    private static void add(String job, SkillKind kind, String branch, String id, String name, String description,
                            int requiredMastery, int cost, int cooldownSeconds, int resourceCost, String... prerequisites) {
        String cleanJob = JobType.normalize(job);
        String cleanId = normalize(id);
        // Mage skills take their name, branch, cooldown and cost from the matching spell
        MagicSpell mageSpell = "mage".equals(cleanJob) ? MagicSpells.get(mageSpellId(cleanId)) : null;
        if (mageSpell != null) {
            name = mageSpell.displayName();
            branch = mageSpell.element().displayName();
            description = MageSkillSpellBridge.description(mageSpell);
            // ticks to seconds, rounded up
            cooldownSeconds = (MagicCastTimingPolicy.effectiveBaseCooldownTicks(mageSpell) + 19) / 20;
            resourceCost = mageSpell.manaCost();
        }
        List<String> cleanPrerequisites = new ArrayList<>();
        // A null varargs array is treated as no prerequisites. Each entry is normalized, and blank
        // results are dropped so they never count as a requirement. Ids are stored without
        // checking that a matching skill is registered.
        if (prerequisites != null) for (String prerequisite : prerequisites) {
            String clean = normalize(prerequisite);
            if (!clean.isBlank()) cleanPrerequisites.add(clean);
        }
        // Out-of-range numbers are clamped rather than rejected: a required mastery of 0 is stored
        // as 1 and 25 as 20, and negative cost, cooldown or resource become 0. A second
        // registration with the same job and id replaces the earlier definition but keeps its
        // original position in the map's order.
        SKILLS.put(key(cleanJob, cleanId), new SkillDefinition(cleanId, cleanJob, kind, branch, name, description,
                Math.max(1, Math.min(20, requiredMastery)), Math.max(0, cost), Math.max(0, cooldownSeconds),
                Math.max(0, resourceCost), List.copyOf(cleanPrerequisites)));
    }

    /**
     * Both parts are normalized again here, so " Bandit" and "bandit" produce the same key. The
     * key depends on JobType.normalize and normalize giving the same results at registration and
     * at lookup.
     */
    private static String key(String job, String id) {
        return JobType.normalize(job) + ":" + normalize(id);
    }

    /**
     * Null becomes an empty string so callers never need a null check. Locale.ROOT keeps
     * lowercasing independent of the server's default locale; for example, with a Turkish default,
     * "I" would not become "i".
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static String label(SkillKind kind) {
        // The switch expression has no default, so adding a SkillKind constant fails to compile
        // until it gets a label here.
        return switch (kind) {
            case ACTIVE -> "Active";
            case UTILITY -> "Utilitaire";
            case BUFF -> "Renforcement";
            case DODGE -> "Esquive";
            case ULTIMATE -> "Ultime";
            case PASSIVE -> "Passive";
            case MODIFIER -> "Modificateur";
        };
    }

    /**
     * Null and blank entries are skipped. The fallback is returned only when nothing remains,
     * including for an empty list; otherwise the kept values are joined with ", ".
     */
    private static String compact(List<String> values, String fallback) {
        List<String> clean = new ArrayList<>();
        for (String value : values) if (value != null && !value.isBlank()) clean.add(value);
        return clean.isEmpty() ? fallback : String.join(", ", clean);
    }

    private static boolean containsIgnoreCase(List<String> values, String expected) {
        // Null entries never match. A null expected value also never matches, because
        // equalsIgnoreCase returns false for null.
        for (String value : values) if (value != null && value.equalsIgnoreCase(expected)) return true;
        return false;
    }
}
