/*
 * Loads, checks and indexes the official skill trees once, when the class initializes. load puts
 * an empty "civil" tree first, then reads one JSON resource per name in JOBS into a
 * SkillTreeDefinition. indexNodes then builds a lookup by node id across all of those trees. Any
 * missing, unreadable or undersized tree throws during initialization, so the class never serves a
 * partial set. forJob, all and node are read-only lookups over the two resulting maps.
 */
package fr.renrenix.rp.jobs.tree;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Référentiel central et immuable des arbres officiels. */
public final class MasteryTrees {
    public static final List<String> JOBS = List.of("chevalier",
            "paladin", "cuirasse", "chaman", "mage", "samurai",
            "tavernier", "alchimiste", "forgeron", "archer", "bandit",
            "tueuraventurier", "traqueur");

    /**
     * Must stay declared before NODES: static fields initialize in textual order, and indexNodes
     * reads TREES.
     */
    private static final Map<String, SkillTreeDefinition> TREES = load();
    private static final Map<String, SkillTreeDefinition.Node> NODES = indexNodes();

    private MasteryTrees() {
    }

    /** Le civil est un graphe valide et vide ; une vraie classe ne doit jamais l'être. */
    public static Optional<SkillTreeDefinition> forJob(String job) {
        // Unknown or null names give an empty Optional; "civil" is present with no nodes.
        return Optional.ofNullable(TREES.get(job));
    }

    public static Collection<SkillTreeDefinition> all() {
        return TREES.values();
    }

    public static Optional<SkillTreeDefinition.Node> node(String id) {
        return Optional.ofNullable(NODES.get(id));
    }

    private static Map<String, SkillTreeDefinition.Node> indexNodes() {
        Map<String, SkillTreeDefinition.Node> result = new HashMap<>();
        for (SkillTreeDefinition tree : TREES.values()) {
            for (SkillTreeDefinition.Node node : tree.nodes()) {
                // Ids must be unique across every job, not just within one tree, because node(id)
                // looks up with no job.
                if (result.putIfAbsent(node.id(), node) != null) {
                    throw new IllegalStateException("Ambiguous mastery identifier: " + node.id());
                }
            }
        }
        return Map.copyOf(result);
    }

    private static Map<String, SkillTreeDefinition> load() {
        Map<String, SkillTreeDefinition> result = new LinkedHashMap<>();
        // Inserted first, so all() lists civil before the jobs. It passes SkillTreeDefinition's
        // civil check only because its node list is empty.
        result.put("civil", new SkillTreeDefinition("civil", List.of(), List.of()));
        Gson gson = new Gson();
        for (String job : JOBS) {
            String path = "/data/renrenix_rp/skill_trees/" + job + ".json";
            try (InputStream input = MasteryTrees.class.getResourceAsStream(path)) {
                if (input == null) {
                    throw new IllegalStateException("Missing official mastery tree: " + job);
                }
                SkillTreeDefinition tree = gson.fromJson(
                        new InputStreamReader(input, StandardCharsets.UTF_8),
                        SkillTreeDefinition.class);
                // On top of the record's own checks, each job file must name its own job, have at
                // least three branches and cost more than 24 points in total: a 25-point tree
                // loads, a 24-point one is rejected.
                if (tree == null || !tree.job().equals(job)
                        || tree.branches().size() < 3
                        || tree.totalCost() <= 24) {
                    throw new IllegalArgumentException("Incomplete mastery graph: " + path);
                }
                result.put(job, tree);
            } catch (IOException | RuntimeException exception) {
                throw new IllegalStateException("Cannot load mastery tree " + job, exception);
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
