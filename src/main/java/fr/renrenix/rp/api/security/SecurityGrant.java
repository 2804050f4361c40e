/*
 * Holds one validated grant and converts it to the central CapabilityGrant. The compact
 * constructor checks every component, so an instance built directly or through of, scalar or
 * positioned already has a positive bounded duration, a source, a value in range, a destination
 * matching the capability's policy and checked metadata.
 */
package fr.renrenix.rp.api.security;

import fr.renrenix.api.capability.CapabilityGrant;
import fr.renrenix.api.capability.CapabilitySource;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/** Grant centralisé déjà validé : source, durée, valeur et destination explicites. */
public record SecurityGrant(
        SecurityCapability capability,
        Duration duration,
        String source,
        double value,
        SecurityDestination destination,
        Map<String, String> metadata) {

    public static final Duration MAX_DURATION = CapabilityGrant.MAX_DURATION;
    /**
     * Same cap as the distance clamp in RenrenixSecurity.grantPosition.
     */
    public static final double MAX_VALUE = 1_000_000.0D;
    public static final int MAX_METADATA_ENTRIES = 16;
    private static final Pattern METADATA_KEY_PATTERN = Pattern.compile("[a-z][a-z0-9._-]{0,47}");

    public SecurityGrant {
        capability = Objects.requireNonNull(capability, "capability");
        // The duration must be strictly positive and at most MAX_DURATION; for example
        // Duration.ofMillis(500) passes while Duration.ZERO throws.
        duration = validateDuration(duration);
        source = validateSource(source);
        if (!Double.isFinite(value) || value < 0.0D || value > MAX_VALUE) {
            throw new IllegalArgumentException("Valeur de grant invalide: " + value);
        }
        // Taken together, the two checks mean REQUIRED needs a non-null destination, FORBIDDEN
        // needs null, and OPTIONAL accepts either.
        if (capability.destinationRequired() && destination == null) {
            throw new IllegalArgumentException("La capacite " + capability + " exige une destination");
        }
        if (!capability.destinationAllowed() && destination != null) {
            throw new IllegalArgumentException("La capacite " + capability + " n'accepte pas de destination");
        }
        metadata = validateMetadata(metadata);
    }

    public CapabilityGrant toApiGrant() {
        // The single-use flag is true when a destination is present or the capability is
        // single-use; for example KNOCKBACK gives true without one, while SPECIAL_MOVEMENT gives
        // false without one and true with one.
        return new CapabilityGrant(capability.apiKey(), duration, CapabilitySource.singleton(source), value,
                destination == null ? null : destination.toApiDestination(),
                destination != null || capability.singleUse(), metadata);
    }

    public static SecurityGrant of(SecurityCapability capability, Duration duration, String source) {
        // Uses value 1.0, no destination and empty metadata, so it throws for the five
        // capabilities that require a destination.
        return new SecurityGrant(capability, duration, source, 1.0D, null, Map.of());
    }

    public static SecurityGrant scalar(SecurityCapability capability, Duration duration, String source,
            double value, Map<String, String> metadata) {
        return new SecurityGrant(capability, duration, source, value, null, metadata);
    }

    public static SecurityGrant positioned(SecurityCapability capability, Duration duration, String source,
            double value, SecurityDestination destination, Map<String, String> metadata) {
        return new SecurityGrant(capability, duration, source, value, destination, metadata);
    }

    private static Duration validateDuration(Duration duration) {
        Objects.requireNonNull(duration, "duration");
        if (duration.isZero() || duration.isNegative() || duration.compareTo(MAX_DURATION) > 0) {
            throw new IllegalArgumentException("Duree de grant invalide: " + duration);
        }
        return duration;
    }

    private static String validateSource(String source) {
        Objects.requireNonNull(source, "source");
        // The result is discarded, so any exception this factory throws for the source surfaces at
        // construction instead of later in toApiGrant.
        CapabilitySource.singleton(source);
        return source;
    }

    private static Map<String, String> validateMetadata(Map<String, String> metadata) {
        Objects.requireNonNull(metadata, "metadata");
        // The size limit is checked before any entry is examined, so a map of 17 entries fails
        // even if every entry is valid.
        if (metadata.size() > MAX_METADATA_ENTRIES) {
            throw new IllegalArgumentException("Trop de metadonnees: " + metadata.size());
        }
        if (metadata.isEmpty()) {
            return Map.of();
        }
        Map<String, String> sanitized = new LinkedHashMap<>();
        metadata.forEach((key, value) -> {
            Objects.requireNonNull(key, "metadata key");
            Objects.requireNonNull(value, "metadata value");
            // Keys must start with a lowercase letter followed by up to 47 lowercase letters,
            // digits, dots, underscores or hyphens, giving 1 to 48 characters; "zone.id" passes,
            // while "Zone" or "1a" throws.
            if (!METADATA_KEY_PATTERN.matcher(key).matches()) {
                throw new IllegalArgumentException("Cle de metadata invalide: " + key);
            }
            // Values must be non-blank, at most 192 characters long and free of ISO control
            // characters, so tabs and line breaks are rejected.
            if (value.isBlank() || value.length() > 192 || containsControlCharacter(value)) {
                throw new IllegalArgumentException("Valeur de metadata invalide pour " + key);
            }
            sanitized.put(key, value);
        });
        // Map.copyOf returns an unmodifiable map, so the metadata cannot be changed through the
        // record accessor.
        return Map.copyOf(sanitized);
    }

    private static boolean containsControlCharacter(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                return true;
            }
        }
        return false;
    }
}
