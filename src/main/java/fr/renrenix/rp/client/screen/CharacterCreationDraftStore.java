/*
 * Holds one character draft in static fields, tied to one player id, so reopening the screen
 * resumes it. Both methods synchronize on the class, so owner and draft always change together.
 */
package fr.renrenix.rp.client.screen;

import java.util.UUID;

// Keeps the local character draft of one player across screen reopenings.
final class CharacterCreationDraftStore {
    private static UUID owner;
    private static CharacterCreationState draft;

    private CharacterCreationDraftStore() {
    }

    static synchronized CharacterCreationState acquire(UUID playerId) {
        // A missing draft, a null id or a different player all start a fresh draft. A null id
        // therefore never reuses a draft.
        if (draft == null || playerId == null || !playerId.equals(owner)) {
            owner = playerId;
            draft = new CharacterCreationState();
        }
        return draft;
    }

    static synchronized void clear(UUID playerId) {
        // A null id clears the draft whoever owns it; otherwise, only the owner can clear it.
        if (draft != null && (playerId == null || playerId.equals(owner))) {
            owner = null;
            draft = null;
        }
    }
}
