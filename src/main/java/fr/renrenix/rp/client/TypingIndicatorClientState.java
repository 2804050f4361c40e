/*
 * Keeps the set of player UUIDs that are currently marked as typing on the client. receive adds or
 * removes one id, isTyping reads it and clear empties it. Null ids are ignored when writing and
 * read as not typing.
 */
package fr.renrenix.rp.client;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** État visuel des joueurs repérés comme en train d'écrire. */
public final class TypingIndicatorClientState {
    private static final Set<UUID> TYPING_PLAYERS = new HashSet<>();

    private TypingIndicatorClientState() {
    }

    public static boolean isTyping(UUID playerId) {
        return playerId != null && TYPING_PLAYERS.contains(playerId);
    }

    public static void receive(UUID playerId, boolean typing) {
        if (playerId == null) {
            return;
        }
        if (typing) {
            TYPING_PLAYERS.add(playerId);
        } else {
            TYPING_PLAYERS.remove(playerId);
        }
    }

    public static void clear() {
        TYPING_PLAYERS.clear();
    }
}
