/*
 * Classifies skill-tree activations into display roles, each with a label, an explanation and a
 * CSS class. resolve returns the two fixed kinds (ULTIMATE, DODGE) first. It then looks the id up
 * in MasteryTrees and classifies the node through forNode, and falls back on the kind string only
 * for ids with no node. forNode tests loadout, then nature, and only then the explicit table of
 * active-node roles. label puts the role label in front of the activation label, except for dodge,
 * ultimate and passive roles.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.jobs.tree.MasteryTrees;
import fr.renrenix.rp.jobs.tree.SkillTreeDefinition;

import java.util.Map;

/** Presentation roles for skill tree activations. */
final class SkillRolePresentation {
    /**
     * The key feeds cssClass; the label and explanation are French display text.
     */
    enum Role {
        ULTIMATE("ultimate", "Ultime", "Manifestation ultime, liée à sa touche dédiée."),
        DODGE("dodge", "Esquive", "Un pas pour se dégager ou se replacer."),
        ATTACK("attack", "Attaque", "Une frappe, un tir ou une ouverture offensive."),
        PROTECTION("protection", "Protection", "Une garde, une parade ou une couverture."),
        SUPPORT("support", "Soutien", "Préserver ses forces ou accompagner un compagnon."),
        CRAFT("craft", "Artisanat", "Un geste de préparation, de forge ou de service."),
        UTILITY("utility", "Utilitaire", "Observer, pister, dissimuler ou maîtriser le terrain."),
        REACTION("reaction", "Réaction", "Un effet qui répond à une condition précise."),
        SPECIALIZATION("specialization", "Spécialisation", "Une voie de maîtrise qui exclut une autre voie."),
        PASSIVE("passive", "Passif", "Un savoir acquis, sans raccourci à équiper.");

        private final String key;
        private final String label;
        private final String explanation;

        Role(String key, String label, String explanation) {
            this.key = key;
            this.label = label;
            this.explanation = explanation;
        }

        String key() { return key; }
        String label() { return label; }
        String explanation() { return explanation; }
        /**
         * For example, ATTACK gives "skill-role--attack".
         */
        String cssClass() { return "skill-role--" + key; }
    }

    // Explicit roles for active nodes; unlisted active nodes default to UTILITY.
    private static final Map<String, Role> ACTIVE_ROLES = Map.ofEntries(
            Map.entry("frappe-disciplinee", Role.ATTACK),
            Map.entry("coup-de-garde", Role.ATTACK),
            Map.entry("charge-du-chevalier", Role.ATTACK),
            Map.entry("brise-garde", Role.ATTACK),
            Map.entry("paladin_offrande", Role.SUPPORT),
            Map.entry("paladin_serment", Role.PROTECTION),
            Map.entry("ancrage-au-sol", Role.PROTECTION),
            Map.entry("protection-rapprochee", Role.PROTECTION),
            Map.entry("interception-lourde", Role.PROTECTION),
            Map.entry("provocation", Role.PROTECTION),
            Map.entry("defi", Role.ATTACK),
            Map.entry("chaman_communion", Role.SUPPORT),
            Map.entry("chaman_rappel", Role.PROTECTION),
            Map.entry("concentration_arcanique", Role.PROTECTION),
            Map.entry("mage_recentrage", Role.SUPPORT),
            Map.entry("parade-precise", Role.PROTECTION),
            Map.entry("contre-du-samourai", Role.ATTACK),
            Map.entry("degaine-rapide", Role.ATTACK),
            Map.entry("souffle-mesure", Role.SUPPORT),
            Map.entry("tavernier_urgence", Role.CRAFT),
            Map.entry("tavernier_service", Role.CRAFT),
            Map.entry("tavernier_lecture", Role.CRAFT),
            Map.entry("alchimiste_urgence", Role.CRAFT),
            Map.entry("alchimiste_analyse", Role.UTILITY),
            Map.entry("alchimiste_confinement", Role.UTILITY),
            Map.entry("forgeron_ajustement", Role.CRAFT),
            Map.entry("forgeron_reprise", Role.CRAFT),
            Map.entry("forgeron_diagnostic", Role.CRAFT),
            Map.entry("tir-charge", Role.ATTACK),
            Map.entry("cadence-maitrisee", Role.ATTACK),
            Map.entry("assise-du-tireur", Role.PROTECTION),
            Map.entry("attaque-surprise", Role.ATTACK),
            Map.entry("fumee-eclair", Role.UTILITY),
            Map.entry("camouflage", Role.UTILITY),
            Map.entry("cible-designee", Role.UTILITY),
            Map.entry("pas-offensif", Role.ATTACK),
            Map.entry("rupture-rythme", Role.ATTACK),
            Map.entry("execution", Role.ATTACK),
            Map.entry("garde-ciblee", Role.PROTECTION),
            Map.entry("lecture-des-traces", Role.UTILITY),
            Map.entry("marque-piste", Role.UTILITY),
            Map.entry("bond-de-poursuite", Role.ATTACK),
            Map.entry("piege-de-capture", Role.UTILITY));

    private SkillRolePresentation() {}

    /**
     * Kind is compared via constant.equals, so a null kind is accepted.
     */
    static Role resolve(String id, String kind) {
        if ("ULTIMATE".equals(kind)) return Role.ULTIMATE;
        if ("DODGE".equals(kind)) return Role.DODGE;
        // For any other kind, a known node decides the role and its kind string is not consulted.
        SkillTreeDefinition.Node node = MasteryTrees.node(id).orElse(null);
        // With no node, kind "MODIFIER" gives PASSIVE, "BUFF" gives SUPPORT, and null or anything
        // else gives UTILITY.
        return node != null ? forNode(node) : switch (kind == null ? "" : kind) {
            case "PASSIVE", "MODIFIER" -> Role.PASSIVE;
            case "BUFF" -> Role.SUPPORT;
            default -> Role.UTILITY;
        };
    }

    static Role forNode(SkillTreeDefinition.Node node) {
        // The order matters: loadout wins over nature, so an ultimate-loadout node is ULTIMATE
        // whatever its nature.
        if (node.loadout() == SkillTreeDefinition.Loadout.ULTIMATE) return Role.ULTIMATE;
        if (node.loadout() == SkillTreeDefinition.Loadout.DODGE) return Role.DODGE;
        if (node.nature() == SkillTreeDefinition.Nature.SPECIALIZATION) return Role.SPECIALIZATION;
        if (node.nature() == SkillTreeDefinition.Nature.REACTION) return Role.REACTION;
        if (node.nature() == SkillTreeDefinition.Nature.PASSIVE) return Role.PASSIVE;
        // The table is reached only by nodes that none of the checks above caught; ids missing
        // from it default to UTILITY.
        return ACTIVE_ROLES.getOrDefault(node.id(), Role.UTILITY);
    }

    /**
     * Checks only the explicit table, not whether the node exists in MasteryTrees.
     */
    static boolean hasAuthoredActiveRole(String id) { return ACTIVE_ROLES.containsKey(id); }

    static String label(String id, String kind, String activationLabel) {
        Role role = resolve(id, kind);
        // An ATTACK activation labelled "X" reads "Attaque · X"; dodge, ultimate and passive roles
        // show the role label alone.
        return role == Role.DODGE || role == Role.ULTIMATE || role == Role.PASSIVE
                ? role.label() : role.label() + " · " + activationLabel;
    }
}
