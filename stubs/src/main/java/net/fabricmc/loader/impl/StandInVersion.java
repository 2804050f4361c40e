// Stand-in for the Fabric loader (its version parsing behind Version, SemanticVersion and VersionPredicate), written from the mod's callers.
package net.fabricmc.loader.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class StandInVersion {
    private StandInVersion() {
    }

    /** "1.2.3", "1.2.3-beta.4", "1.2.3+build": numeric core, optional pre-release, build metadata ignored in comparisons. */
    public static Version parse(String text, boolean semanticOnly) throws VersionParsingException {
        if (text == null || text.isBlank()) throw new VersionParsingException("Version must be a non-empty string");
        try {
            return semantic(text);
        } catch (VersionParsingException failure) {
            if (semanticOnly) throw failure;
            return new Plain(text);
        }
    }

    private static Semantic semantic(String text) throws VersionParsingException {
        String rest = text.trim();
        int plus = rest.indexOf('+');
        if (plus >= 0) rest = rest.substring(0, plus);
        String prerelease = null;
        int dash = rest.indexOf('-');
        if (dash >= 0) {
            prerelease = rest.substring(dash + 1);
            rest = rest.substring(0, dash);
            if (prerelease.isEmpty()) throw new VersionParsingException("Empty pre-release in " + text);
        }
        String[] parts = rest.split("\\.", -1);
        int[] components = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                components[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException failure) {
                throw new VersionParsingException("Could not parse version number component '" + parts[i] + "' in " + text);
            }
            if (components[i] < 0) throw new VersionParsingException("Negative version number component in " + text);
        }
        return new Semantic(text, components, prerelease);
    }

    public static VersionPredicate predicate(String text) throws VersionParsingException {
        if (text == null) throw new VersionParsingException("Predicate must not be null");
        List<VersionPredicate> terms = new ArrayList<>();
        // Terms are split only on whitespace, so a "||" between alternatives is read as one more
        // term and fails to parse in this stub. Fabric's loader reads "||" as "or".
        for (String term : text.trim().split("\\s+")) {
            if (term.isEmpty() || term.equals("*")) continue;
            terms.add(term(term));
        }
        return version -> {
            for (VersionPredicate term : terms) {
                if (!term.test(version)) return false;
            }
            return true;
        };
    }

    private static VersionPredicate term(String term) throws VersionParsingException {
        String op = "=";
        for (String candidate : new String[] {">=", "<=", ">", "<", "=", "~", "^"}) {
            if (term.startsWith(candidate)) {
                op = candidate;
                term = term.substring(candidate.length());
                break;
            }
        }
        // A bound with an "x" component, such as "1.20.x", is not semantic here. After "=" it
        // becomes a plain string, so it matches only that exact text, and after any other operator
        // it throws. Fabric treats the "x" as a wildcard.
        Version bound = parse(term, !op.equals("="));
        switch (op) {
            case ">=": return v -> compare(v, bound) >= 0;
            case "<=": return v -> compare(v, bound) <= 0;
            case ">": return v -> compare(v, bound) > 0;
            case "<": return v -> compare(v, bound) < 0;
            case "~": {
                Semantic low = (Semantic) bound;
                Semantic high = new Semantic("", new int[] {low.component(0), low.component(1) + 1}, null);
                return v -> compare(v, low) >= 0 && compare(v, high) < 0;
            }
            case "^": {
                Semantic low = (Semantic) bound;
                Semantic high = new Semantic("", new int[] {low.component(0) + 1}, null);
                return v -> compare(v, low) >= 0 && compare(v, high) < 0;
            }
            default: return v -> compare(v, bound) == 0;
        }
    }

    private static int compare(Version a, Version b) {
        if (a instanceof Semantic && b instanceof Semantic) return a.compareTo(b);
        return a.getFriendlyString().compareTo(b.getFriendlyString());
    }

    static final class Semantic implements SemanticVersion {
        private final String text;
        private final int[] components;
        private final String prerelease;

        Semantic(String text, int[] components, String prerelease) {
            this.text = text;
            this.components = components;
            this.prerelease = prerelease;
        }

        int component(int index) {
            return index < components.length ? components[index] : 0;
        }

        @Override
        public String getFriendlyString() {
            return text;
        }

        @Override
        public int compareTo(Version other) {
            if (!(other instanceof Semantic that)) return getFriendlyString().compareTo(other.getFriendlyString());
            int count = Math.max(components.length, that.components.length);
            for (int i = 0; i < count; i++) {
                int result = Integer.compare(component(i), that.component(i));
                if (result != 0) return result;
            }
            if (prerelease == null || that.prerelease == null) {
                return prerelease == null ? (that.prerelease == null ? 0 : 1) : -1;
            }
            String[] mine = prerelease.split("\\.");
            String[] theirs = that.prerelease.split("\\.");
            for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
                boolean myNumber = mine[i].matches("\\d+");
                boolean theirNumber = theirs[i].matches("\\d+");
                int result;
                if (myNumber && theirNumber) result = Long.compare(Long.parseLong(mine[i]), Long.parseLong(theirs[i]));
                else if (myNumber != theirNumber) result = myNumber ? -1 : 1;
                else result = mine[i].compareTo(theirs[i]);
                if (result != 0) return result;
            }
            return Integer.compare(mine.length, theirs.length);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Semantic that && compareTo(that) == 0;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(components);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    static final class Plain implements Version {
        private final String text;

        Plain(String text) {
            this.text = text;
        }

        @Override
        public String getFriendlyString() {
            return text;
        }

        @Override
        public int compareTo(Version other) {
            return text.compareTo(other.getFriendlyString());
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Plain that && text.equals(that.text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
