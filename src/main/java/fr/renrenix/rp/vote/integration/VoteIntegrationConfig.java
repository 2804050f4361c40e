/*
 * Holds the vote integration settings that SafeJsonStorage loads from JSON, split into four public
 * nested sections that Gson fills field by field. normalize runs after loading: it replaces
 * missing sections, turns null strings into empty ones, defaults the relay URL and clamps every
 * number into a fixed range. The configured predicates then decide which integrations are active.
 * validRelayUrl also gates the relay connector's constructor.
 */
package fr.renrenix.rp.vote.integration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side configuration for vote integrations, stored as JSON in the world
 * directory.
 */
public final class VoteIntegrationConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String DEFAULT_TOP_GG_RELAY_URL = "https://vote-relay.example/api/vote/topgg";

    public ServeurPrive serveurPrive = new ServeurPrive();
    public TopGg topGg = new TopGg();
    public Webhook webhook = new Webhook();
    public Network network = new Network();

    /**
     * Supplies a default factory and normalize, so callers always receive a complete, normalized
     * object.
     */
    public static VoteIntegrationConfig load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, VoteIntegrationConfig.class,
                VoteIntegrationConfig::new, VoteIntegrationConfig::normalize, "vote-integrations.json");
    }

    public static Path file(MinecraftServer server) {
        // The file resolves to renrenix-rp/vote-integrations.json under the returned directory.
        return server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp").resolve("vote-integrations.json");
    }

    public boolean serveurPriveConfigured() {
        return VoteTokenCodec.isSafeOpaqueToken(serveurPrive.serverToken);
    }

    /**
     * Needs a nonzero port and a webhook secret of at least 16 characters.
     */
    public boolean topGgWebhookConfigured() {
        return webhook.port > 0 && validSecret(topGg.webhookSecret, 16);
    }

    public boolean topGgRelayConfigured() {
        // Requires the expected HTTPS relay endpoint and a secret of at least
        // 32 characters with 12 distinct characters and no whitespace.
        return validRelayUrl(topGg.relayUrl, "/api/vote/topgg")
                && validSecret(topGg.relaySecret, 32)
                && topGg.relaySecret.chars().distinct().count() >= 12
                && topGg.relaySecret.chars().noneMatch(Character::isWhitespace);
    }

    public boolean topGgConfigured() {
        return topGgRelayConfigured() || topGgWebhookConfigured();
    }

    /**
     * The upper bound of 1024 characters matches the limit ackBody puts on event ids.
     */
    private static boolean validSecret(String secret, int minimumLength) {
        return secret != null && !secret.isBlank()
                && secret.length() >= minimumLength
                && secret.length() <= 1024
                && secret.chars().noneMatch(Character::isISOControl);
    }

    static void normalize(VoteIntegrationConfig config) {
        if (config.serveurPrive == null) config.serveurPrive = new ServeurPrive();
        if (config.topGg == null) config.topGg = new TopGg();
        if (config.webhook == null) config.webhook = new Webhook();
        if (config.network == null) config.network = new Network();
        // Only the server token is stripped. Secrets are kept as written, so stray whitespace in
        // the relay secret makes topGgRelayConfigured return false instead of being removed.
        config.serveurPrive.serverToken = nullable(config.serveurPrive.serverToken).strip();
        config.topGg.webhookSecret = nullable(config.topGg.webhookSecret);
        // A missing or blank URL falls back to the default. Otherwise surrounding spaces and
        // trailing slashes are removed before validation.
        config.topGg.relayUrl = config.topGg.relayUrl == null || config.topGg.relayUrl.isBlank()
                ? DEFAULT_TOP_GG_RELAY_URL : trimTrailingSlashes(config.topGg.relayUrl.trim());
        config.topGg.relaySecret = nullable(config.topGg.relaySecret);
        config.webhook.bindAddress = config.webhook.bindAddress == null || config.webhook.bindAddress.isBlank()
                ? "127.0.0.1" : config.webhook.bindAddress.trim();
        // For example, port -1 becomes 0, which disables the webhook, and 70000 becomes 65535.
        config.webhook.port = clamp(config.webhook.port, 0, 65_535);
        config.webhook.maximumClockSkewSeconds = clamp(config.webhook.maximumClockSkewSeconds, 30, 900);
        config.webhook.maximumBodyBytes = clamp(config.webhook.maximumBodyBytes, 1024, 256 * 1024);
        config.webhook.workerThreads = clamp(config.webhook.workerThreads, 1, 8);
        config.network.connectTimeoutSeconds = clamp(config.network.connectTimeoutSeconds, 2, 30);
        config.network.requestTimeoutSeconds = clamp(config.network.requestTimeoutSeconds, 2, 30);
        config.network.maximumResponseBytes = clamp(config.network.maximumResponseBytes, 64 * 1024, 256 * 1024);
        config.serveurPrive.pollIntervalSeconds = clamp(config.serveurPrive.pollIntervalSeconds, 3, 30);
        // Bounds are 5 minutes to 24 hours, that is 1440 minutes.
        config.topGg.pendingTokenMinutes = clamp(config.topGg.pendingTokenMinutes, 5, 24 * 60);
        // For example, 0 becomes 3 and 600 becomes 300 seconds between relay polls.
        config.topGg.pollIntervalSeconds = clamp(config.topGg.pollIntervalSeconds, 3, 300);
    }

    private static String nullable(String value) {
        return value == null ? "" : value;
    }

    private static int clamp(int value, int minimum, int maximum) {
        // For example, clamp(1000, 30, 900) gives min(900, 1000) = 900, then max(30, 900) = 900.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static String trimTrailingSlashes(String value) {
        int end = value.length();
        while (end > "https://vote-relay.example".length() && value.charAt(end - 1) == '/') {
            end--;
        }
        return value.substring(0, end);
    }

    static boolean validRelayUrl(String value) {
        return validRelayUrl(value, "/api/vote/topgg");
    }

    /**
     * Accepts only an absolute HTTPS URL on the fixed relay host and the default port. It must
     * have no user info, query or fragment, and its path must be the expected path, optionally
     * followed by one slash. The URI must also equal its normalized form. Any parse error counts
     * as invalid.
     */
    private static boolean validRelayUrl(String value, String expectedPath) {
        if (value == null || value.isBlank() || value.length() > 2048
                || value.chars().anyMatch(Character::isISOControl)) {
            return false;
        }
        try {
            URI uri = new URI(value);
            String path = uri.getRawPath();
            return uri.isAbsolute()
                    && "https".equalsIgnoreCase(uri.getScheme())
                    && "vote-relay.example".equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && (expectedPath.equals(path) || (expectedPath + "/").equals(path))
                    && uri.normalize().equals(uri);
        } catch (URISyntaxException exception) {
            return false;
        }
    }

    /**
     * Its poll interval is clamped to 3 to 30 seconds.
     */
    public static final class ServeurPrive {
        public String serverToken = "";
        public int pollIntervalSeconds = 5;
    }

    /**
     * The relay secret must also meet the stricter relay rules in topGgRelayConfigured.
     */
    public static final class TopGg {
        public String webhookSecret = "";
        public String relayUrl = DEFAULT_TOP_GG_RELAY_URL;
        public String relaySecret = "";
        public int pollIntervalSeconds = 5;
        public int pendingTokenMinutes = 120;
    }

    public static final class Webhook {
        // Port 0 disables the webhook server.
        public String bindAddress = "127.0.0.1";
        public int port = 0;
        public int maximumClockSkewSeconds = 300;
        public int maximumBodyBytes = 32 * 1024;
        public int workerThreads = 2;
    }

    /**
     * Both timeouts are clamped to 2 to 30 seconds, and the response limit to 64 to 256 KiB.
     */
    public static final class Network {
        public int connectTimeoutSeconds = 5;
        public int requestTimeoutSeconds = 10;
        public int maximumResponseBytes = 256 * 1024;
    }
}
