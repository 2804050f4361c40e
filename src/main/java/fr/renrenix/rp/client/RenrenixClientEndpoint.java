/*
 * Picks the server address the client targets from a system property, an environment variable, a
 * config-file line or a built-in default, and checks whether a connected address equals it.
 * Property, environment and file values pass through clean, which turns over-long or
 * whitespace-containing values into "" and rewrites LEGACY_ENDPOINT to DEFAULT_ENDPOINT.
 */
package fr.renrenix.rp.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class RenrenixClientEndpoint {
    private static final String DEFAULT_ENDPOINT = "203.0.113.10:23631";
    private static final String LEGACY_ENDPOINT = "203.0.113.20:23464";
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("renrenix-rp").resolve("client-server.txt");

    private RenrenixClientEndpoint() {}

    /**
     * Precedence is system property renrenix.server, then RENRENIX_SERVER, then the first
     * non-blank line of the file not starting with #, then DEFAULT_ENDPOINT. A read error also
     * yields the default.
     */
    public static String resolve() {
        String property = clean(System.getProperty("renrenix.server"));
        if (!property.isBlank()) return property;
        String environment = clean(System.getenv("RENRENIX_SERVER"));
        if (!environment.isBlank()) return environment;
        try {
            if (!Files.isRegularFile(CONFIG_PATH)) return DEFAULT_ENDPOINT;
            // Lines are cleaned before filtering, so a line with inner whitespace, such as "#
            // note", becomes blank and is skipped.
            String configured = Files.readAllLines(CONFIG_PATH, StandardCharsets.UTF_8).stream()
                    .map(RenrenixClientEndpoint::clean)
                    .filter(line -> !line.isBlank() && !line.startsWith("#"))
                    .findFirst()
                    .orElse("");
            return configured.isBlank() ? DEFAULT_ENDPOINT : configured;
        } catch (IOException ignored) {
            return DEFAULT_ENDPOINT;
        }
    }

    public static boolean matchesConnectedAddress(String connectedAddress) {
        // Resolves afresh on every call, so the property, environment and file are read each time;
        // the comparison ignores case.
        String expected = comparable(resolve());
        String actual = comparable(connectedAddress);
        return !expected.isBlank() && expected.equalsIgnoreCase(actual);
    }

    /**
     * Same length and whitespace rules as clean but without the legacy rewrite, so the connected
     * address is compared as given.
     */
    private static String comparable(String value) {
        if (value == null) return "";
        String result = value.trim();
        if (result.length() > 255 || result.chars().anyMatch(Character::isWhitespace)) return "";
        return result;
    }

    private static String clean(String value) {
        if (value == null) return "";
        String clean = value.trim();
        if (clean.length() > 255 || clean.chars().anyMatch(Character::isWhitespace)) return "";
        return LEGACY_ENDPOINT.equals(clean) ? DEFAULT_ENDPOINT : clean;
    }
}
