/*
 * Cleans lists of station recipe ids: each id is trimmed and lowercased, kept only if it matches
 * SAFE_ID, deduplicated in first-seen order and capped at MAX_RECIPES_PER_STATION.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class ForgeStationPolicy {

    public static final int MAX_STATIONS = 128;
    public static final int MAX_RECIPES_PER_STATION = 64;

    /**
     * Allows 1 to 48 characters, starting with a lowercase letter or a digit.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[a-z0-9][a-z0-9_.-]{0,47}");

    private ForgeStationPolicy() {}

    public static String normalizeId(String id) {
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean validId(String id) {
        return id != null && SAFE_ID.matcher(id).matches();
    }

    /**
     * Example: [" Iron ", "iron", "Bad Id"] gives ["iron"]; null or empty input gives an empty
     * immutable list.
     */
    public static List<String> sanitizeRecipeIds(List<String> recipeIds) {
        if (recipeIds == null || recipeIds.isEmpty()) return List.of();
        Set<String> unique = new LinkedHashSet<>();
        for (String rawId : recipeIds) {
            String id = normalizeId(rawId);
            if (!validId(id)) continue;
            unique.add(id);
            if (unique.size() >= MAX_RECIPES_PER_STATION) break;
        }
        return List.copyOf(new ArrayList<>(unique));
    }
}
