/*
 * Defines the four enforcement levels, each with a storage id and a display label. Command text is
 * matched with aliases and without regard to case, accents, spaces or hyphens, and stored values
 * that are unknown or missing become STRICT.
 */
package fr.renrenix.rp.data;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

/** Niveau d'application d'une zone d'accès réservée. */
public enum AccessZoneMode {
    FREE("libre", "LIBRE"),
    WARNING("avertissement", "AVERTISSEMENT"),
    CONTROLLED("controle", "CONTRÔLÉ"),
    STRICT("strict", "STRICT");

    /**
     * The storage ids in declaration order, offered as command choices.
     */
    private static final List<String> COMMAND_IDS =
            List.of(FREE.storageId, WARNING.storageId, CONTROLLED.storageId, STRICT.storageId);

    private final String storageId;
    private final String displayName;

    AccessZoneMode(String storageId, String displayName) {
        this.storageId = storageId;
        this.displayName = displayName;
    }

    public String storageId() {
        return storageId;
    }

    public String displayName() {
        return displayName;
    }

    public static List<String> commandIds() {
        return COMMAND_IDS;
    }

    /**
     * Returns null for unrecognised input, so callers must handle a missing mode.
     */
    public static AccessZoneMode fromCommand(String value) {
        String normalized = normalizeToken(value);
        return switch (normalized) {
            case "libre", "free" -> FREE;
            case "avertissement", "warning", "warn" -> WARNING;
            case "controle", "controlee", "controlled" -> CONTROLLED;
            case "strict", "interdit", "interdite", "forbidden" -> STRICT;
            default -> null;
        };
    }

    /** Les valeurs inconnues ou absentes retombent sur le mode strict. */
    public static AccessZoneMode fromStored(String value) {
        AccessZoneMode parsed = fromCommand(value);
        return parsed == null ? STRICT : parsed;
    }

    /**
     * NFD splits accented letters and the mark removal drops the accents, so "Contrôlée" becomes
     * "controlee". Spaces and hyphens become underscores.
     */
    private static String normalizeToken(String value) {
        if (value == null) {
            return "";
        }
        String withoutAccents = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return withoutAccents.toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');
    }
}
