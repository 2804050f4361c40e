/*
 * Loads a JSON command catalogue from the classpath once, during class initialisation, and serves
 * it through immutable lookup maps. load checks the version, validates each entry's fields, and
 * indexes each resulting Root under its root name and every alias. It also copies the branches,
 * verbs, parameters and examples objects as string maps. describe and example build space-joined
 * command paths whose first word is replaced by the canonical root, so a command typed through an
 * alias finds the same text. A missing resource, unknown version, duplicate name or invalid field
 * throws while the class initialises.
 */
package fr.renrenix.rp.wiki;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Catalogue statique du wiki administrateur, en français.
 */
public final class WikiCatalogue {
    public static final String RESOURCE = "/assets/renrenix_rp/wiki/commands_fr.json";

    /**
     * Built eagerly, so any load failure surfaces as a class initialisation error on first use of
     * the class.
     */
    private static final WikiCatalogue INSTANCE = load();

    /**
     * Keyed by root name and by each alias, so one Root appears under several keys, and rootNames
     * includes the aliases.
     */
    private final Map<String, Root> roots;
    private final Map<String, String> branches;
    private final Map<String, String> verbs;
    private final Map<String, String> parameters;
    private final Map<String, String> examples;

    private WikiCatalogue(
        Map<String, Root> roots,
        Map<String, String> branches,
        Map<String, String> verbs,
        Map<String, String> parameters,
        Map<String, String> examples
    ) {
        // Map.copyOf drops the insertion order of the LinkedHashMaps built in load.
        this.roots = Map.copyOf(roots);
        this.branches = Map.copyOf(branches);
        this.verbs = Map.copyOf(verbs);
        this.parameters = Map.copyOf(parameters);
        this.examples = Map.copyOf(examples);
    }

    public static WikiCatalogue get() {
        return INSTANCE;
    }

    public Set<String> rootNames() {
        return roots.keySet();
    }

    public Root root(String name) {
        return roots.get(name);
    }

    public Map<String, String> branches() {
        return branches;
    }

    /**
     * Looks up "/" plus the canonical path, then swaps the canonical root at the start of the
     * authored text for the word actually typed. With root eco and path [money, give], the key is
     * "/eco give", and an authored "eco give 10" becomes "money give 10". path must not be empty.
     */
    public String example(Root root, java.util.List<String> path) {
        var normalized = new java.util.ArrayList<>(path);
        normalized.set(0, root.root());
        String authored = examples.getOrDefault("/" + String.join(" ", normalized), "");
        // An empty result means no example was written for that path.
        if (authored.isEmpty()) return "";
        return path.get(0) + authored.substring(root.root().length());
    }

    public String parameterMeaning(String name) {
        return parameters.getOrDefault(name, "Valeur de « " + name + " ».");
    }

    /** Renvoie la description la plus spécifique connue pour ces littéraux. */
    public String describe(Root root, java.util.List<String> literals) {
        // Tries every prefix of two or more words against branches and keeps the longest match,
        // falling back to the root summary. With literals [money, give, add] and only "eco give"
        // in branches, that text is chosen and chosen becomes 2.
        var normalized = new java.util.ArrayList<>(literals);
        normalized.set(0, root.root());
        String selected = root.summary();
        int chosen = 1;
        for (int length = 2; length <= normalized.size(); length++) {
            String exact = branches.get(String.join(" ", normalized.subList(0, length)));
            if (exact != null) {
                selected = exact;
                chosen = length;
            }
        }
        // When the match stops short of the full path, the verb text for the last literal is
        // appended, unless it equals the selected text.
        if (chosen < normalized.size()) {
            String action = verbs.get(normalized.get(normalized.size() - 1));
            if ((action != null) && !selected.equals(action)) selected = selected + " " + action;
        }
        return selected;
    }

    private static WikiCatalogue load() {
        try (InputStream stream = WikiCatalogue.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) throw new IllegalStateException("Catalogue administratif absent");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.get("version").getAsInt() != 1) {
                throw new IllegalStateException("Version du catalogue administratif inconnue");
            }

            Map<String, Root> roots = new LinkedHashMap<>();
            for (JsonElement value : json.getAsJsonArray("entries")) {
                JsonObject entry = value.getAsJsonObject();
                java.util.List<String> aliases = strings(entry.getAsJsonArray("aliases"));
                Root root = new Root(
                    entry.get("root").getAsString(),
                    entry.get("title").getAsString(),
                    entry.get("category").getAsString(),
                    entry.get("summary").getAsString(),
                    aliases
                );
                // Validation fail-fast des champs avant de les distribuer dans les clés d'index.
                new AdminWikiSnapshot.Entry(
                        root.root(), root.title(), root.category(), root.summary(), aliases, java.util.List.of());
                // putIfAbsent rejects any name used twice, including an alias equal to another
                // entry's root name.
                java.util.ArrayList<String> names = new java.util.ArrayList<>();
                names.add(root.root());
                names.addAll(aliases);
                for (String name : names) {
                    if (roots.putIfAbsent(name, root) != null) {
                        throw new IllegalStateException("Racine wiki en double : " + name);
                    }
                }
            }
            return new WikiCatalogue(
                roots,
                map(json, "branches"),
                map(json, "verbs"),
                map(json, "parameters"),
                map(json, "examples")
            );
        } catch (IOException failure) {
            throw new IllegalStateException("Lecture du catalogue administratif impossible", failure);
        }
    }

    private static java.util.List<String> strings(JsonArray array) {
        java.util.List<String> values = new java.util.ArrayList<>();
        for (JsonElement value : array) values.add(value.getAsString());
        return java.util.List.copyOf(values);
    }

    /**
     * Each member value must convert to a string through getAsString, otherwise Gson throws while
     * the catalogue loads.
     */
    private static Map<String, String> map(JsonObject json, String memberName) {
        Map<String, String> values = new LinkedHashMap<>();
        json.getAsJsonObject(memberName).entrySet()
            .forEach(member -> values.put(member.getKey(), member.getValue().getAsString()));
        return values;
    }

    /** Métadonnées documentaires d'une commande. */
    public record Root(String root, String title, String category, String summary, java.util.List<String> aliases) {}
}
