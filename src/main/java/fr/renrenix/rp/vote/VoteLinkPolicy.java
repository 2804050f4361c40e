/*
 * Checks a URL returned for a vote site against that site's configured URL before it is sent to a
 * player. isAllowed requires an active site and a non-blank URL of at most 1024 characters. The
 * URL must use https, carry no user info and no explicit port, and have the same host (ignoring
 * case) and the same raw path and fragment as the base. allowedQuery then admits either no query
 * or exactly one key=value token pair.
 */
package fr.renrenix.rp.vote;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class VoteLinkPolicy {
    private static final int MAX_URL_LENGTH = 1024;
    private static final Pattern SAFE_RENRENIX_TOKEN = Pattern.compile("[A-Za-z0-9._~-]{16,256}");
    private static final Pattern SAFE_SERVEUR_PRIVE_OTP = Pattern.compile("[A-Za-z0-9._~-]{8,256}");

    private VoteLinkPolicy() {
    }

    public static boolean isAllowed(VoteSite site, String candidate) {
        Objects.requireNonNull(site, "site");
        if (!site.active()
                || candidate == null
                || candidate.isBlank()
                || candidate.length() > MAX_URL_LENGTH) {
            return false;
        }
        try {
            URI base = new URI(site.url());
            URI target = new URI(candidate);
            // An explicit port fails even when it is 443. Path and fragment are compared raw, so a
            // percent-encoded spelling of the base path is refused.
            return "https".equals(target.getScheme())
                    && target.getUserInfo() == null
                    && target.getPort() == -1
                    && target.getHost() != null
                    && target.getHost().toLowerCase(Locale.ROOT).equals(base.getHost().toLowerCase(Locale.ROOT))
                    && Objects.equals(target.getRawPath(), base.getRawPath())
                    && Objects.equals(target.getRawFragment(), base.getRawFragment())
                    && allowedQuery(site, target.getRawQuery());
        } catch (URISyntaxException ignored) {
            // A malformed candidate or base URL makes the check return false instead of throwing.
            return false;
        }
    }

    private static boolean allowedQuery(VoteSite site, String rawQuery) {
        if (rawQuery == null) {
            return true;
        }
        if (rawQuery.isBlank() || rawQuery.indexOf('&') >= 0 || rawQuery.indexOf(';') >= 0) {
            return false;
        }
        int separator = rawQuery.indexOf('=');
        // Requires a non-empty key and exactly one '=': "token=abc" passes here, while "=abc" and
        // "token=a=b" fail.
        if (separator <= 0 || separator != rawQuery.lastIndexOf('=')) {
            return false;
        }
        boolean serveurPrive = site == VoteSite.SERVEUR_PRIVE;
        // SERVEUR_PRIVE expects "token" with 8–256 characters, and other sites expect
        // "renrenix_token" with 16–256. Only unreserved URI characters are allowed, so
        // percent-escapes fail.
        String expectedKey = serveurPrive ? "token" : "renrenix_token";
        String key = rawQuery.substring(0, separator);
        String value = rawQuery.substring(separator + 1);
        Pattern tokenPattern = serveurPrive ? SAFE_SERVEUR_PRIVE_OTP : SAFE_RENRENIX_TOKEN;
        return expectedKey.equals(key) && tokenPattern.matcher(value).matches();
    }
}
