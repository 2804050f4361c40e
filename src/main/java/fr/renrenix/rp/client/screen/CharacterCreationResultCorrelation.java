/*
 * Sorts an incoming creation result by its request id, where 0 means no request.
 */
package fr.renrenix.rp.client.screen;

/** Classifies creation results against the active and the expired request ids. */
final class CharacterCreationResultCorrelation {
    enum Match {
        ACTIVE,
        LATE_TERMINAL,
        LATE_RECOVERABLE,
        STALE
    }

    private CharacterCreationResultCorrelation() {
    }

    static Match classify(
            long requestId,
            long activeRequestId,
            long expiredRequestId,
            boolean success,
            String message) {
        if (requestId == 0L) {
            return Match.STALE;
        }
        // While a request is active, only an exact match counts, and the expired id is ignored.
        if (activeRequestId != 0L) {
            return requestId == activeRequestId ? Match.ACTIVE : Match.STALE;
        }
        // With no active request, a match on the expired id is a late result, and the policy picks
        // terminal or recoverable. For example, classify(7, 0, 7, false, "x") gives
        // LATE_RECOVERABLE.
        if (expiredRequestId != 0L && requestId == expiredRequestId) {
            return CharacterCreationResultPolicy.closesScreen(success, message)
                    ? Match.LATE_TERMINAL
                    : Match.LATE_RECOVERABLE;
        }
        return Match.STALE;
    }
}
