/*
 * Checks a webhook header of the form t=<seconds>,v1=<hex>, which may hold several v1 entries,
 * against an HMAC-SHA256 of the decimal timestamp, a '.', and the raw body. The header is parsed
 * and the timestamp checked for freshness before any HMAC work. Each problem maps to one Failure
 * value.
 */
package fr.renrenix.rp.vote.integration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-SHA256 webhook signature verification. */
public final class VoteWebhookSecurity {
    private static final int MAX_HEADER_LENGTH = 512;

    private VoteWebhookSecurity() {}

    /**
     * Returns valid with the signing instant on a match, or else a Failure. maximumSkew bounds the
     * distance between signedAt and now in either direction; e.g. t=100 checked at 450 seconds
     * with a 300-second skew is STALE.
     */
    public static Verification verify(
            String signatureHeader,
            byte[] rawBody,
            String secret,
            Instant now,
            Duration maximumSkew
    ) {
        if (signatureHeader == null
                || signatureHeader.length() > MAX_HEADER_LENGTH
                || rawBody == null
                || secret == null
                || secret.isBlank()
                || now == null
                || maximumSkew == null
                || maximumSkew.isNegative()) {
            return Verification.invalid(Failure.MALFORMED);
        }

        Long timestamp = null;
        final List<byte[]> candidates = new ArrayList<>();
        try {
            // Limit -1 keeps empty parts, so a trailing or doubled comma fails as MALFORMED; keys
            // other than t and v1 are skipped but must still have the key=value form.
            for (String rawPart : signatureHeader.split(",", -1)) {
                final String part = rawPart.trim();
                final int equals = part.indexOf('=');
                if (equals <= 0 || equals == part.length() - 1) {
                    return Verification.invalid(Failure.MALFORMED);
                }
                final String key = part.substring(0, equals);
                final String value = part.substring(equals + 1);
                if ("t".equals(key)) {
                    // A second t is rejected. A value of up to 19 digits can still exceed
                    // Long.MAX_VALUE, in which case parseLong throws and the catch below reports
                    // MALFORMED.
                    if (timestamp != null || !value.matches("[0-9]{1,19}")) {
                        return Verification.invalid(Failure.MALFORMED);
                    }
                    timestamp = Long.parseLong(value);
                } else if ("v1".equals(key)) {
                    if (!value.matches("[0-9a-fA-F]{64}")) {
                        return Verification.invalid(Failure.MALFORMED);
                    }
                    candidates.add(HexFormat.of().parseHex(value));
                }
            }
        } catch (RuntimeException ignored) {
            return Verification.invalid(Failure.MALFORMED);
        }
        if (timestamp == null || candidates.isEmpty()) return Verification.invalid(Failure.MALFORMED);

        final Instant signedAt;
        try {
            signedAt = Instant.ofEpochSecond(timestamp);
            if (Duration.between(signedAt, now).abs().compareTo(maximumSkew) > 0) {
                return Verification.invalid(Failure.STALE);
            }
        } catch (RuntimeException ignored) {
            return Verification.invalid(Failure.MALFORMED);
        }

        final byte[] expected;
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The parsed number is written out again, so t=007 is signed as "7".
            mac.update(Long.toString(timestamp).getBytes(StandardCharsets.US_ASCII));
            mac.update((byte) '.');
            expected = mac.doFinal(rawBody);
        } catch (GeneralSecurityException ignored) {
            return Verification.invalid(Failure.CRYPTOGRAPHY_UNAVAILABLE);
        }
        for (byte[] candidate : candidates) {
            // MessageDigest.isEqual takes the same time wherever the bytes differ, unlike a
            // comparison that stops at the first mismatch.
            if (MessageDigest.isEqual(expected, candidate)) {
                return new Verification(true, signedAt, Failure.NONE);
            }
        }
        return Verification.invalid(Failure.BAD_SIGNATURE);
    }

    public enum Failure {
        NONE,
        MALFORMED,
        STALE,
        BAD_SIGNATURE,
        CRYPTOGRAPHY_UNAVAILABLE
    }

    public record Verification(boolean valid, Instant signedAt, Failure failure) {
        /**
         * A failed Verification always carries a null signedAt.
         */
        private static Verification invalid(Failure failure) {
            return new Verification(false, null, failure);
        }
    }
}
