// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.diagnostic;

import java.util.UUID;

/** Served by the anti-cheat module: what it currently knows about a player. */
@FunctionalInterface
public interface GuardDiagnosticService {
    GuardInspection inspect(UUID playerId);
}
