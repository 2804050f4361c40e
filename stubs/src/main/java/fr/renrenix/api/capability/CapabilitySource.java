// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.capability;

import java.util.Objects;

/** Who granted a capability; a grant is revoked by its source. */
public record CapabilitySource(String id) {
    public CapabilitySource {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("Capability source must not be blank");
        }
    }

    public static CapabilitySource singleton(String id) {
        return new CapabilitySource(id);
    }
}
