/*
 * Immutable skill-tree model that validates itself on construction. Rank, Requirement and Node
 * each check their own fields first, and the outer constructor then checks the graph as a whole.
 * The graph checks run in this order: size bounds, known branches with unique ids and distinct
 * grid cells, prerequisites that exist and are reachable, then a depth-first search that rejects
 * cycles. A tree for job "civil" must be empty. find and totalCost query the validated node list.
 */
package fr.renrenix.rp.jobs.tree;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Validation immuable du graphe d'un métier. */
public record SkillTreeDefinition(String job,
                                  List<String> branches,
                                  List<Node> nodes) {

    public SkillTreeDefinition {
        if (job == null || job.isBlank()) {
            throw new IllegalArgumentException("Missing job");
        }
        // Defensive copies make the record immutable; List.copyOf throws NullPointerException on a
        // null list or a null element.
        branches = List.copyOf(branches);
        nodes = List.copyOf(nodes);
        // Caps of 64 nodes and 6 branches; 6 branches matches the Node column range 0 to 5.
        if (nodes.size() > 64 || branches.size() > 6) {
            throw new IllegalArgumentException("Graph exceeds protocol bounds");
        }
        Map<String, Node> index = new LinkedHashMap<>();
        Set<String> positions = new HashSet<>();
        for (Node node : nodes) {
            // putIfAbsent indexes the node and detects a duplicate id in the same step.
            if (!branches.contains(node.branch()) || index.putIfAbsent(node.id(), node) != null) {
                throw new IllegalArgumentException("Unknown branch or duplicate node " + node.id());
            }
            // Cell key is "column:row", for example "2:7". Two nodes in one cell are rejected even
            // if they sit in different branches.
            if (!positions.add(node.column() + ":" + node.row())) {
                throw new IllegalArgumentException("Overlapping graph nodes");
            }
        }
        for (Node node : nodes) {
            for (Requirement prerequisite : node.prerequisites()) {
                // The index is complete by now, so a node may require one listed after it.
                Node target = index.get(prerequisite.node());
                if (target == null || prerequisite.rank() > target.maximumRank()) {
                    throw new IllegalArgumentException("Missing prerequisite rank for " + node.id());
                }
                // A blank group means no exclusivity. A node that requires a member of its own
                // group could never be bought, because SkillTreePolicy refuses a second member
                // once one is learned.
                if (!node.exclusiveGroup().isBlank()
                        && node.exclusiveGroup().equals(target.exclusiveGroup())) {
                    throw new IllegalArgumentException("Exclusive prerequisite makes node unreachable");
                }
            }
        }
        Set<String> visiting = new HashSet<>();
        Set<String> complete = new HashSet<>();
        // Every prerequisite was shown to exist above, so visit is never passed null.
        for (Node node : nodes) {
            visit(node, index, visiting, complete);
        }
        if ("civil".equals(job) && !nodes.isEmpty()) {
            throw new IllegalArgumentException("Civil has no tree");
        }
    }

    /**
     * Depth-first search in which visiting holds the current path and complete holds nodes already
     * proven acyclic, so each node is explored once. Meeting a node already on the path means a
     * cycle: if a requires b and b requires a, visiting a reaches b, then a again, and throws.
     */
    private static void visit(Node node, Map<String, Node> index,
                              Set<String> visiting, Set<String> complete) {
        if (complete.contains(node.id())) {
            return;
        }
        if (!visiting.add(node.id())) {
            throw new IllegalArgumentException("Cyclic skill prerequisite");
        }
        for (Requirement requirement : node.prerequisites()) {
            visit(index.get(requirement.node()), index, visiting, complete);
        }
        visiting.remove(node.id());
        complete.add(node.id());
    }

    public Optional<Node> find(String skillId) {
        // Linear scan, bounded by the 64-node cap.
        return nodes.stream().filter(node -> node.id().equals(skillId)).findFirst();
    }

    /** Coût total nominal du graphe, utilisé par les invariants économiques. */
    public int totalCost() {
        // Sums every rank cost of every node; MasteryTrees requires more than 24 for a job tree.
        return nodes.stream().mapToInt(Node::totalCost).sum();
    }

    public enum Nature {PASSIVE, ACTIVE, REACTION, SPECIALIZATION}

    /** Emplacement auquel une compétence apprise devient réellement disponible. */
    public enum Loadout {PASSIVE, ACTIVE, DODGE, ULTIMATE}

    public record Rank(int mastery, int cost, String effect, Map<String, Double> values) {
        public Rank {
            // mastery is the job level the rank needs (1 to 20); cost is the points it takes (1 to
            // 8).
            if (mastery < 1 || mastery > 20 || cost < 1 || cost > 8) {
                throw new IllegalArgumentException("Invalid rank cost or mastery");
            }
            effect = Objects.requireNonNull(effect);
            values = Map.copyOf(values);
            // After Map.copyOf no key or value is null, so this check only has to reject NaN and
            // infinities.
            if (values.values().stream().anyMatch(value -> !Double.isFinite(value))) {
                throw new IllegalArgumentException("Non-finite skill value");
            }
        }

        public double value(String key, double fallback) {
            return values.getOrDefault(key, fallback);
        }
    }

    public record Requirement(String node, int rank) {
        public Requirement {
            // Rank is limited to 1 to 3, matching the three-rank maximum per node.
            if (node == null || node.isBlank() || rank < 1 || rank > 3) {
                throw new IllegalArgumentException("Invalid prerequisite");
            }
        }
    }

    public record Node(String id,
                       String name,
                       String branch,
                       Nature nature,
                       String behavior,
                       int column,
                       int row,
                       String exclusiveGroup,
                       List<Requirement> prerequisites,
                       List<Rank> ranks,
                       String condition,
                       Loadout loadout) {
        public Node(String id,
                    String name,
                    String branch,
                    Nature nature,
                    String behavior,
                    int column,
                    int row,
                    String exclusiveGroup,
                    List<Requirement> prerequisites,
                    List<Rank> ranks,
                    String condition) {
            // Derives the loadout when none is given: PASSIVE and SPECIALIZATION nodes go to the
            // passive slot, and ACTIVE and REACTION nodes go to the active slot. DODGE and
            // ULTIMATE are reachable only through the full constructor.
            this(id, name, branch, nature, behavior, column, row, exclusiveGroup,
                    prerequisites, ranks, condition,
                    nature == Nature.PASSIVE || nature == Nature.SPECIALIZATION
                            ? Loadout.PASSIVE : Loadout.ACTIVE);
        }

        public Node {
            // The id must be 1 to 48 characters drawn from lowercase letters, digits, underscore
            // and hyphen.
            if (id == null || !id.matches("[a-z0-9_-]{1,48}")
                    || behavior == null || behavior.isBlank()) {
                throw new IllegalArgumentException("Invalid node identifier or missing behavior");
            }
            name = Objects.requireNonNull(name);
            branch = Objects.requireNonNull(branch);
            nature = Objects.requireNonNull(nature);
            loadout = Objects.requireNonNull(loadout);
            if (column < 0 || column > 5 || row < 0 || row > 15) {
                throw new IllegalArgumentException("Node outside bounded graph");
            }
            // A null group or condition becomes "", so later isBlank and equals calls never meet
            // null.
            exclusiveGroup = exclusiveGroup == null ? "" : exclusiveGroup;
            prerequisites = List.copyOf(prerequisites);
            ranks = List.copyOf(ranks);
            condition = condition == null ? "" : condition;
            if (ranks.isEmpty() || ranks.size() > 3 || prerequisites.size() > 8) {
                throw new IllegalArgumentException("Invalid node rank or prerequisite count");
            }
            // Required mastery must not decrease from rank to rank, though equal values pass: 1,
            // 5, 5 is accepted and 5, 3 is rejected.
            int previous = 0;
            for (Rank rank : ranks) {
                if (rank.mastery() < previous) {
                    throw new IllegalArgumentException("Ranks must progress");
                }
                previous = rank.mastery();
            }
        }

        public Rank rank(int oneBasedRank) {
            // One-based: rank(1) is the first rank. Zero or anything above maximumRank throws
            // IndexOutOfBoundsException.
            return ranks.get(oneBasedRank - 1);
        }

        public int maximumRank() {
            return ranks.size();
        }

        public int totalCost() {
            return ranks.stream().mapToInt(Rank::cost).sum();
        }
    }
}
