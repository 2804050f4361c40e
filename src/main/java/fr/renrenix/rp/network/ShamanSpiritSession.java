/*
 * Keeps one player's transient spirit session and decides whether an incoming request may run.
 * valid() requires authorization, the same relic object and hand, the same dimension, and an age
 * of less than LIFETIME_TICKS. accept() checks the nonce and context first, then the sequence, and
 * then the rate limit, updating lastSequence and lastAction as it goes.
 */
package fr.renrenix.rp.network;

import java.util.Objects;
import java.util.UUID;

/** Session non persistante, liée à l'objet, à la main et à la dimension d'ouverture. */
public final class ShamanSpiritSession {
    /**
     * This is 18,000 ticks, which is fifteen minutes at 20 ticks per second.
     */
    public static final long LIFETIME_TICKS = 20L * 60L * 15L;
    public static final long ACTION_INTERVAL_TICKS = 4L;
    public enum Decision { READY, INVALID_CONTEXT, REPLAY, TOO_FAST }

    private final UUID nonce;
    /**
     * The relic is compared by identity, so swapping in another stack with the same contents
     * invalidates the session.
     */
    private final Object relic;
    private final boolean mainHand;
    private final String dimension;
    private final long openedAt;
    private long lastAction;
    private int lastSequence;

    public ShamanSpiritSession(UUID nonce, Object relic, boolean mainHand, String dimension, long tick) {
        this.nonce = Objects.requireNonNull(nonce);
        this.relic = Objects.requireNonNull(relic);
        this.mainHand = mainHand;
        this.dimension = Objects.requireNonNull(dimension);
        this.openedAt = tick;
        // Starting lastAction one interval back lets an action on the opening tick pass, since
        // tick minus (tick − 4) equals 4.
        this.lastAction = tick - ACTION_INTERVAL_TICKS;
    }

    public UUID nonce() { return nonce; }

    public boolean mainHand() { return mainHand; }

    public boolean valid(Object currentRelic, boolean currentMainHand, String currentDimension, boolean authorized, long tick) {
        // The check tick >= openedAt also rejects a tick that is earlier than the opening tick.
        return authorized && relic == currentRelic && mainHand == currentMainHand
                && dimension.equals(currentDimension) && tick >= openedAt && tick - openedAt < LIFETIME_TICKS;
    }

    /** Valide la session avant la cadence, puis consomme le numéro même si l'action est rejetée. */
    public Decision accept(ShamanSpiritActionPayload request, Object currentRelic, boolean currentMainHand,
            String currentDimension, boolean authorized, long tick) {
        if (!nonce.equals(request.nonce()) || !valid(currentRelic, currentMainHand, currentDimension, authorized, tick))
            return Decision.INVALID_CONTEXT;
        // lastSequence starts at 0 and the payload requires a positive sequence, so any first
        // number is accepted. After that, numbers must strictly increase.
        if (request.sequence() <= lastSequence) return Decision.REPLAY;
        lastSequence = request.sequence();
        // close skips the rate limit but still updates lastAction.
        if (!request.action().equals("close") && tick - lastAction < ACTION_INTERVAL_TICKS) return Decision.TOO_FAST;
        lastAction = tick;
        return Decision.READY;
    }
}
