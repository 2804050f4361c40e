/*
 * Works out display choices and French labels for one skill's mastery rank. entry looks up the
 * skill's graph entry in a snapshot state, and every other helper reads that entry's rank, maximum
 * rank, next cost, effects and texts. Callers therefore resolve the entry first and call the other
 * helpers only when it is present.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.network.SkillTreeGraphCodec;

import java.util.Optional;

/** Small client-side presentation helpers for skill mastery ranks. */
final class SkillTreeMasteryPresentation {
    private SkillTreeMasteryPresentation() {
    }

    /**
     * Returns empty when the skill is null or the graph is not available, so no lookup is run
     * against a graph that is not available.
     */
    static Optional<SkillTreeGraphCodec.Entry> entry(
            SkillTreeSnapshot.State state, SkillTreeSnapshot.SkillEntry skill) {
        return skill == null || !state.graph().available()
                ? Optional.empty()
                : state.graph().find(skill.id());
    }

    /**
     * Offered only at rank 0 when the entry allows an upgrade; learned skills go through
     * showUpgrade instead.
     */
    static boolean canLearn(SkillTreeGraphCodec.Entry entry) {
        return entry.rank() == 0 && entry.canUpgrade();
    }

    /**
     * True strictly between 0 and the maximum: with a maximum of 3, ranks 1 and 2 show the button,
     * while ranks 0 and 3 do not.
     */
    static boolean showUpgrade(SkillTreeGraphCodec.Entry entry) {
        return entry.rank() > 0 && entry.rank() < entry.maximumRank();
    }

    static boolean automatic(SkillTreeSnapshot.SkillEntry skill) {
        return "PASSIVE".equals(skill.kind()) || "MODIFIER".equals(skill.kind());
    }

    static String rank(SkillTreeGraphCodec.Entry entry) {
        return "Rang " + entry.rank() + " / " + entry.maximumRank();
    }

    static String current(SkillTreeGraphCodec.Entry entry) {
        return "Actuel · " + entry.currentEffect();
    }

    static String description(
            SkillTreeGraphCodec.Entry entry, SkillTreeSnapshot.SkillEntry skill) {
        // A non-blank condition text takes the place of the skill's own description.
        return entry.condition().isBlank() ? skill.description() : entry.condition();
    }

    static String next(SkillTreeGraphCodec.Entry entry) {
        return entry.rank() >= entry.maximumRank()
                ? "Rang maximal."
                : "Prochain rang · " + entry.nextEffect();
    }

    static String requirements(SkillTreeGraphCodec.Entry entry) {
        String prerequisites = entry.prerequisiteText().isBlank()
                ? "Aucun prérequis."
                : "Prérequis : " + entry.prerequisiteText();
        return entry.exclusiveGroup().isBlank()
                ? prerequisites
                : prerequisites + " · Spécialisation : une seule voie de ce groupe peut être choisie.";
    }

    static String cost(SkillTreeGraphCodec.Entry entry, int availablePoints) {
        // At or past the maximum rank the cost is ignored; otherwise a next cost of exactly 1
        // reads "point", and 0 or 2 read "points".
        return entry.rank() >= entry.maximumRank()
                ? "Tous les rangs sont appris."
                : "Prochain rang : " + entry.nextCost()
                        + (entry.nextCost() == 1 ? " point" : " points")
                        + " · disponibles : " + availablePoints + ".";
    }

    static String upgradeLabel(SkillTreeGraphCodec.Entry entry) {
        return "Améliorer · " + entry.nextCost() + (entry.nextCost() == 1 ? " pt" : " pts");
    }
}
