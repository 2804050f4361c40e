/*
 * Holds the registry caps and the id rules the station manager uses: ids are trimmed and
 * lower-cased with Locale.ROOT, then must match SAFE_ID.
 */
package fr.renrenix.rp.jobs.alchemy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Validation and normalization of alchemy station identifiers and recipe ids. */
public final class AlchemyStationPolicy {
    public static final int MAX_STATIONS = 128;
    public static final int MAX_RECIPES_PER_STATION = 64;

    /**
     * 1 to 48 characters, the first a lowercase letter or digit: "cuve.1" passes, "_cuve" and ""
     * fail.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,47}");

    private AlchemyStationPolicy() {
    }

    public static String normalizeId(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean validId(String id) {
        return id != null && SAFE_ID.matcher(id).matches();
    }

    /**
     * Keeps normalized, valid ids in first-seen order, dropping duplicates and stopping at 64.
     */
    public static List<String> sanitizeRecipeIds(List<String> recipeIds) {
        if (recipeIds == null || recipeIds.isEmpty()) return List.of();
        Set<String> unique = new LinkedHashSet<>();
        for (String raw : recipeIds) {
            String id = normalizeId(raw);
            if (!validId(id)) continue;
            unique.add(id);
            if (unique.size() >= MAX_RECIPES_PER_STATION) break;
        }
        return List.copyOf(new ArrayList<>(unique));
    }
}
