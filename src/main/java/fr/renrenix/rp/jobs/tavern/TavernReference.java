/*
 * Parses and formats tavern identifiers of the form prefix:number, where the prefix picks a public
 * or property tavern and the number must be positive; parse returns empty instead of throwing on
 * malformed text.
 */
package fr.renrenix.rp.jobs.tavern;

import java.util.Locale;
import java.util.Optional;

public record TavernReference(Kind kind, int id) {
    public TavernReference {
        if (kind == null || id <= 0)
            throw new IllegalArgumentException("Référence de taverne invalide.");
    }

    public String stableId() {
        return kind.prefix + ':' + id;
    }

    public static Optional<TavernReference> parse(String raw) {
        String clean = raw == null ? "" : raw.strip().toLowerCase(Locale.ROOT);
        int separator = clean.indexOf(':');
        // Rejects a missing colon or a colon at either end, so "public:" and ":5" yield empty;
        // "public:1:2" reaches parseInt with "1:2" and fails there.
        if (separator <= 0 || separator == clean.length() - 1) return Optional.empty();

        Kind kind = Kind.fromPrefix(clean.substring(0, separator));
        if (kind == null) return Optional.empty();
        try {
            int id = Integer.parseInt(clean.substring(separator + 1));
            return id > 0 ? Optional.of(new TavernReference(kind, id)) : Optional.empty();
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    public enum Kind {
        PUBLIC("public"),
        PROPERTY("property");

        private final String prefix;

        Kind(String prefix) {
            this.prefix = prefix;
        }

        public String prefix() {
            return prefix;
        }

        private static Kind fromPrefix(String prefix) {
            return switch (prefix) {
                // French aliases are accepted, but stableId writes the canonical prefix, so
                // "propriété:3" comes back as "property:3".
                case "public", "publique" -> PUBLIC;
                case "property", "propriete", "propriété" -> PROPERTY;
                default -> null;
            };
        }
    }
}
