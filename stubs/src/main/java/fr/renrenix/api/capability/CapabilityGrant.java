// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.capability;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;

/** A request to let a player use a capability for a duration. */
public record CapabilityGrant(CapabilityKey capability, Duration duration, CapabilitySource source, double value,
        CapabilityDestination destination, boolean singleUse, Map<String, String> metadata) {
    public static final Duration MAX_DURATION = Duration.ofMinutes(10);

    public CapabilityGrant {
        Objects.requireNonNull(capability, "capability");
        Objects.requireNonNull(duration, "duration");
        Objects.requireNonNull(source, "source");
        if (duration.isZero() || duration.isNegative() || duration.compareTo(MAX_DURATION) > 0) {
            throw new IllegalArgumentException("Invalid grant duration: " + duration);
        }
        metadata = Map.copyOf(Objects.requireNonNull(metadata, "metadata"));
    }
}
