/*
 * Decides, without changing any state, whether a player may buy the next rank of a skill, and
 * which skills depend on a removed one. preview checks in a fixed order: the skill exists, its
 * rank is not maxed, the job mastery is enough, prerequisites are met, no exclusive rival is
 * learned, and enough points remain. The first failure is returned as a Refusal with a message.
 * dependentClosure works out every skill that transitively requires a given one.
 */
package fr.renrenix.rp.jobs.tree;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Politique pure d'acquisition et de remboursement. */
public final class SkillTreePolicy {

    /**
     * NONE is the only value that means the purchase is allowed.
     */
    public enum Refusal {NONE, UNKNOWN, MAXIMUM, MASTERY, PREREQUISITE, SPECIALIZATION, POINTS}

    public record Purchase(Refusal refusal, int nextRank, int cost,
                           int requiredMastery, String detail) {
        public boolean allowed() {
            return refusal == Refusal.NONE;
        }
    }

    private SkillTreePolicy() {
    }

    public static Purchase preview(SkillTreeDefinition tree, String skillId,
            Map<String, Integer> learned, int mastery, int points) {
        SkillTreeDefinition.Node node = tree.find(skillId).orElse(null);
        if (node == null) {
            return new Purchase(Refusal.UNKNOWN, 0, 0, 0, "Compétence absente de ce métier.");
        }
        // A missing or negative stored rank counts as 0.
        int current = Math.max(0, learned.getOrDefault(skillId, 0));
        if (current >= node.maximumRank()) {
            return new Purchase(Refusal.MAXIMUM, current, 0, 0, "Rang maximal acquis.");
        }
        // The maximum check above guarantees current + 1 is a valid one-based rank.
        SkillTreeDefinition.Rank rank = node.rank(current + 1);
        if (mastery < rank.mastery()) {
            return denied(Refusal.MASTERY, current, rank,
                    "Niveau métier " + rank.mastery() + " requis.");
        }
        for (SkillTreeDefinition.Requirement prerequisite : node.prerequisites()) {
            if (learned.getOrDefault(prerequisite.node(), 0) < prerequisite.rank()) {
                // SkillTreeDefinition guarantees every prerequisite id exists in the tree, so
                // orElseThrow does not fire here.
                SkillTreeDefinition.Node parent = tree.find(prerequisite.node()).orElseThrow();
                return denied(Refusal.PREREQUISITE, current, rank,
                        parent.name() + " — rang " + prerequisite.rank() + " requis.");
            }
        }
        if (!node.exclusiveGroup().isBlank()) {
            for (SkillTreeDefinition.Node other : tree.nodes()) {
                // Any other node of the same group with a learned rank blocks the purchase.
                // Upgrading a node that is itself the group's chosen member stays allowed.
                if (!other.id().equals(node.id())
                        && other.exclusiveGroup().equals(node.exclusiveGroup())
                        && learned.getOrDefault(other.id(), 0) > 0) {
                    return denied(Refusal.SPECIALIZATION, current, rank,
                            "Choix incompatible avec « " + other.name() + " ».");
                }
            }
        }
        if (points < rank.cost()) {
            return denied(Refusal.POINTS, current, rank, rank.cost() + " points nécessaires.");
        }
        return new Purchase(Refusal.NONE, current + 1, rank.cost(), rank.mastery(), "");
    }

    private static Purchase denied(Refusal refusal, int current,
            SkillTreeDefinition.Rank rank, String detail) {
        // Refusals still report the next rank, its cost and its mastery level, so the caller can
        // show what was checked.
        return new Purchase(refusal, current + 1, rank.cost(), rank.mastery(), detail);
    }

    /** Fermeture des dépendants ; l'ensemble inclut toujours le nœud supprimé. */
    public static Set<String> dependentClosure(SkillTreeDefinition tree, String removed) {
        Set<String> result = new HashSet<>();
        result.add(removed);
        boolean changed;
        // Repeats full passes until one adds nothing. Take b requiring a and c requiring b, with
        // nodes listed c, b, a: removing a adds b in the first pass, c in the second, and nothing
        // in the third, which ends the loop.
        do {
            changed = false;
            for (SkillTreeDefinition.Node node : tree.nodes()) {
                if (!result.contains(node.id())
                        && node.prerequisites().stream().anyMatch(
                                requirement -> result.contains(requirement.node()))) {
                    changed |= result.add(node.id());
                }
            }
        } while (changed);
        return Set.copyOf(result);
    }
}
