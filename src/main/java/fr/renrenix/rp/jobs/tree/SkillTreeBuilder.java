/*
 * Assembles a SkillTreeDefinition in code rather than from JSON. The constructor fixes the job and
 * the ordered branch names. Each node call appends a Node, and build hands the list to the record
 * constructor, which does every validity check. The static rank and requires helpers produce the
 * argument values node expects.
 */
package fr.renrenix.rp.jobs.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Constructeur compact des données ; la validité reste dans les records. */
public final class SkillTreeBuilder {
    private final String job;
    private final List<String> branches;
    private final List<SkillTreeDefinition.Node> nodes = new ArrayList<>();

    public SkillTreeBuilder(String job, String... branches) {
        this.job = job;
        this.branches = List.of(branches);
    }

    public SkillTreeBuilder node(String id, String name, int branch, int row,
            SkillTreeDefinition.Nature nature, SkillTreeDefinition.Loadout loadout,
            String exclusiveGroup, String condition,
            List<SkillTreeDefinition.Requirement> prerequisites, SkillTreeDefinition.Rank... ranks) {
        // The id is reused as the behavior key and the branch index as the column. An out-of-range
        // branch index throws IndexOutOfBoundsException before any record check runs.
        nodes.add(new SkillTreeDefinition.Node(id, name, branches.get(branch), nature,
                id, branch, row, exclusiveGroup, prerequisites, List.of(ranks), condition, loadout));
        return this;
    }

    public SkillTreeDefinition build() {
        return new SkillTreeDefinition(job, branches, nodes);
    }

    /** Effets sous forme de paires nommées clé/valeur. */
    public static SkillTreeDefinition.Rank rank(int level, int cost, String effect, Object... values) {
        // Arguments alternate name and number: ("damage", 4, "range", 2.5) yields {damage=4.0,
        // range=2.5}. A non-String name or non-Number value throws ClassCastException.
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException("Expected named values");
        }
        Map<String, Double> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) {
            result.put((String) values[index], ((Number) values[index + 1]).doubleValue());
        }
        return new SkillTreeDefinition.Rank(level, cost, effect, result);
    }

    public static List<SkillTreeDefinition.Requirement> requires(String id) {
        // Shortcut that requires rank 1 of the given node.
        return List.of(new SkillTreeDefinition.Requirement(id, 1));
    }

    public static List<SkillTreeDefinition.Requirement> requires(String id, int rank) {
        return List.of(new SkillTreeDefinition.Requirement(id, rank));
    }
}
