package fr.renrenix.rp.vote.integration;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Opaque vote tokens and the event ids derived from them. A token only ever holds URL-unreserved
 * characters, so it goes into a path or a query unchanged.
 */
final class VoteTokenCodec {
    private static final Pattern SAFE_OPAQUE_TOKEN = Pattern.compile("[A-Za-z0-9._~-]{8,256}");
    private static final Pattern SAFE_SOURCE = Pattern.compile("[a-z0-9-]{1,32}");
    private static final int MAXIMUM_EXTERNAL_ID_LENGTH = 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    private VoteTokenCodec() {}

    static boolean isSafeOpaqueToken(String token) {
        return token != null && SAFE_OPAQUE_TOKEN.matcher(token).matches();
    }

    /** 32 random bytes as unpadded URL-safe Base64: 43 characters. */
    static String newToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * "source:" followed by the SHA-256 of the external id in unpadded URL-safe Base64, so the same
     * external id always gives the same event id and raw ids never reach the logs. Throws
     * IllegalArgumentException for a bad source, or an external id that is null, blank, longer than
     * 1024 characters or holds control characters.
     */
    static String eventId(String source, String externalId) {
        if (source == null || !SAFE_SOURCE.matcher(source).matches()) {
            throw new IllegalArgumentException("Source d'événement de vote invalide");
        }
        if (externalId == null || externalId.isBlank() || externalId.length() > MAXIMUM_EXTERNAL_ID_LENGTH
                || externalId.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Identifiant d'événement de vote invalide");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(externalId.getBytes(StandardCharsets.UTF_8));
            return source + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
