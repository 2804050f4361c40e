/*
 * Static catalog of special arrow definitions, built once in registration order and indexed by id
 * for find(). Every definition is registered with enabled false and a_configurer as both profiles.
 */
package fr.renrenix.rp.jobs.archer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ArcherSpecialArrowRegistry {
    /**
     * BY_ID reads DEFINITIONS during static setup, so it must stay declared after it.
     */
    private static final List<Definition> DEFINITIONS = buildDefinitions();
    private static final Map<String, Definition> BY_ID = indexDefinitions();

    private ArcherSpecialArrowRegistry() {}

    public static List<Definition> definitions() {
        return DEFINITIONS;
    }

    private static List<Definition> buildDefinitions() {
        var values = new LinkedHashMap<String, Definition>();
        // The LinkedHashMap keeps registration order; registering an id twice would replace the
        // earlier entry at its original position.
        register(values, "normal", "maitre-archer", false);
        register(values, "feu", "alchimiste", false);
        register(values, "poison", "alchimiste", false);
        register(values, "gel", "alchimiste", false);
        register(values, "explosive", "alchimiste", false);
        register(values, "perforante", "forgeron", false);
        return List.copyOf(values.values());
    }

    /**
     * A null or unknown id gives an empty Optional.
     */
    public static Optional<Definition> find(String id) {
        return id == null ? Optional.empty() : Optional.ofNullable(BY_ID.get(id));
    }

    private static Map<String, Definition> indexDefinitions() {
        var values = new LinkedHashMap<String, Definition>();
        for (var definition : DEFINITIONS) {
            values.put(definition.id(), definition);
        }
        // Map.copyOf returns an unmodifiable map, so find() callers cannot alter the index.
        return Map.copyOf(values);
    }

    private static void register(Map<String, Definition> values, String id, String profession, boolean enabled) {
        values.put(id, new Definition(id, profession, enabled, "a_configurer", "a_configurer"));
    }

    public record Definition(
            String id,
            String craftingProfession,
            boolean enabled,
            String effectProfile,
            String recipeProfile
    ) {}
}
