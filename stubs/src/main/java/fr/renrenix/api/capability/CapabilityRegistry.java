// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.capability;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The capabilities granted to each player, dropped once expired. */
public final class CapabilityRegistry {
    private final Map<UUID, List<ActiveCapability>> active = new HashMap<>();

    public synchronized void grant(UUID playerId, CapabilityGrant grant) {
        active.computeIfAbsent(playerId, ignored -> new ArrayList<>()).add(new ActiveCapability(
            grant.capability(), grant.source(), grant.value(), grant.destination(), grant.singleUse(),
            grant.metadata(), Instant.now().plus(grant.duration())));
    }

    /** The unexpired capabilities of the player, in grant order. */
    public synchronized List<ActiveCapability> active(UUID playerId) {
        List<ActiveCapability> capabilities = active.get(playerId);
        if (capabilities == null) {
            return List.of();
        }
        Instant now = Instant.now();
        capabilities.removeIf(capability -> !capability.expiresAt().isAfter(now));
        return List.copyOf(capabilities);
    }

    /** Removes the player's grants from that source; returns how many were removed. */
    public synchronized int revokeSource(UUID playerId, String source) {
        List<ActiveCapability> capabilities = active.get(playerId);
        if (capabilities == null) {
            return 0;
        }
        int before = capabilities.size();
        capabilities.removeIf(capability -> capability.source().id().equals(source));
        return before - capabilities.size();
    }

    /** Removes all the player's grants; returns how many were removed. */
    public synchronized int clear(UUID playerId) {
        List<ActiveCapability> removed = active.remove(playerId);
        return removed == null ? 0 : removed.size();
    }
}
