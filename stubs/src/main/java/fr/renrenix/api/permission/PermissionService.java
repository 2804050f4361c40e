// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.permission;

import java.util.UUID;

/** Answers permission checks: effective (with inherited grants) or explicit only. */
public interface PermissionService {
    boolean has(UUID playerId, String permission);

    boolean hasExplicit(UUID playerId, String permission);
}
