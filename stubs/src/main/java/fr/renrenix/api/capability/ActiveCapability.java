// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.capability;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/** A grant in force, until its expiry. */
public record ActiveCapability(CapabilityKey capability, CapabilitySource source, double value,
        CapabilityDestination destination, boolean singleUse, Map<String, String> metadata, Instant expiresAt) {
    /** Time left; negative once expired. */
    public Duration remaining() {
        return Duration.between(Instant.now(), expiresAt);
    }
}
