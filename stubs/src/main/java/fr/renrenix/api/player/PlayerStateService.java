// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.player;

import java.util.UUID;

/** Answers whether a player is in a given state. */
@FunctionalInterface
public interface PlayerStateService {
    boolean hasState(UUID playerId, PlayerStateKey state);
}
