package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.data.PropertyMenuPagePolicy;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class RpPlacePresentation {
    /**
     * Matches the whole string, case-insensitively: a known type word ("guilde" may carry "
     * secondaire"), optional spaces, '#', and digits.
     */
    private static final Pattern GENERATED_NAME = Pattern.compile(
            "(?iu)^(?:maison|appartement|boutique|forge|ferme|terrain|guilde(?: secondaire)?|auberge)\\s*#\\s*\\d+$");
    private static final Set<String> TYPES = Set.of("maison", "appartement", "boutique", "forge", "ferme", "terrain", "guilde", "auberge");

    private RpPlacePresentation() {}

    static String type(String raw) {
        String clean = raw == null ? "" : raw.strip();
        String key = clean.toLowerCase(Locale.ROOT);
        // Guild types are checked before the fixed set, so every type PropertyMenuPagePolicy
        // treats as a guild shows as "Guilde".
        if (PropertyMenuPagePolicy.isGuildType(key)) return "Guilde";
        // Capitalises the first letter only, for example "ferme" becomes "Ferme".
        if (TYPES.contains(key)) return Character.toUpperCase(key.charAt(0)) + key.substring(1);
        // Unknown non-blank types are shown as given, minus surrounding whitespace.
        return clean.isBlank() ? "Propriété" : clean;
    }

    static String name(String raw, String rawType) {
        String clean = raw == null ? "" : raw.strip();
        if (clean.isBlank() || GENERATED_NAME.matcher(clean).matches()) return type(rawType);
        // A generated name wrapped in guillemets also falls back to the type. For example,
        // "Domaine « Maison #3 »" yields the type label.
        int open = clean.indexOf('«'), close = clean.lastIndexOf('»');
        if (open >= 0 && close > open && GENERATED_NAME.matcher(clean.substring(open + 1, close).strip()).matches()) return type(rawType);
        return clean;
    }
}
