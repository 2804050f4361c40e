// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.capability;

import java.util.Objects;

/** Names a capability; keys compare by value. */
public record CapabilityKey(String id) {
    public CapabilityKey {
        Objects.requireNonNull(id, "id");
    }
}
