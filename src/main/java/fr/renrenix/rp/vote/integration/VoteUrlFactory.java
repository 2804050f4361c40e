/*
 * Builds the vote links shown to players by appending one URL-encoded query parameter to each
 * site's base URL from VoteSite.
 */
package fr.renrenix.rp.vote.integration;

import fr.renrenix.rp.vote.VoteSite;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Centralised client-facing vote URL encoding.
 */
public final class VoteUrlFactory {
    public static final String SERVEUR_PRIVE_BASE = VoteSite.SERVEUR_PRIVE.url();
    public static final String TOP_GG_VOTE_BASE = VoteSite.TOP_GG.url();
    public static final String RENRENIX_TOKEN_QUERY = "renrenix_token";

    private VoteUrlFactory() {}

    public static String serveurPrive(String otp) {
        return appendQueryBeforeFragment(SERVEUR_PRIVE_BASE, "token", otp);
    }

    public static String topGg(String token) {
        return appendQueryBeforeFragment(TOP_GG_VOTE_BASE, RENRENIX_TOKEN_QUERY, token);
    }

    /**
     * Puts key=value before any '#fragment', joined with '&' if a query already exists and with
     * '?' otherwise; e.g. base "vote?id=1#top" with key "k" and value "a b" gives
     * "vote?id=1&k=a+b#top". A null key or value throws NullPointerException.
     */
    public static String appendQueryBeforeFragment(
            String baseUrl,
            String key,
            String value
    ) {
        Objects.requireNonNull(baseUrl, "baseUrl");
        final String encodedKey = encodeQueryComponent(key);
        final String encodedValue = encodeQueryComponent(value);
        final int fragmentIndex = baseUrl.indexOf('#');
        final String beforeFragment = fragmentIndex < 0 ? baseUrl : baseUrl.substring(0, fragmentIndex);
        final String fragment = fragmentIndex < 0 ? "" : baseUrl.substring(fragmentIndex);
        final char separator = beforeFragment.indexOf('?') < 0 ? '?' : '&';
        return beforeFragment + separator + encodedKey + "=" + encodedValue + fragment;
    }

    /**
     * A literal plus is already encoded as %2B, so only spaces are rewritten; e.g. "a b" becomes
     * "a%20b".
     */
    public static String pathSegment(String value) {
        final String encoded = encodeQueryComponent(value);
        return encoded.replace("+", "%20");
    }

    // Form-encodes the value as UTF-8; spaces become '+'.
    private static String encodeQueryComponent(String value) {
        Objects.requireNonNull(value, "value");
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
