// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.player;

import java.util.Objects;

/** Names a player state; keys compare by value. */
public record PlayerStateKey(String id) {
    public PlayerStateKey {
        Objects.requireNonNull(id, "id");
    }
}
