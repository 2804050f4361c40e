package fr.renrenix.rp.data;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_3222;

/**
 * Two-step confirmation of a character reset. Each administrator holds at most one request; it
 * is bound to a random nonce, must be confirmed once (stage 1 to 2) and then finally, each step
 * within 60 seconds. Requests live in memory only.
 */
public final class CharacterResetConfirmationManager {
    public static final long CONFIRMATION_WINDOW_MILLIS = 60_000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Pending request per administrator UUID. */
    private static final Map<UUID, PendingReset> PENDING = new HashMap<>();

    private CharacterResetConfirmationManager() {
    }

    public enum Scope { SINGLE, ALL }

    public enum Status { OK, NONE, EXPIRED, INVALID_TOKEN, WRONG_STAGE }

    public record Target(UUID playerId, String playerName) {
    }

    /** stage is 1 until the first confirmation, then 2. */
    public record PendingReset(String nonce, Scope scope, List<Target> targets, String targetName,
                               int stage, long expiresAt) {
        public PendingReset {
            targets = List.copyOf(targets);
        }

        private PendingReset advanced(long now) {
            return new PendingReset(nonce, scope, targets, targetName, 2, now + CONFIRMATION_WINDOW_MILLIS);
        }
    }

    public record Resolution(Status status, PendingReset pending) {
        public boolean success() {
            return status == Status.OK;
        }
    }

    /** Replaces any request the administrator already had; its buttons stop working. */
    public static PendingReset begin(class_3222 actor, Target target) {
        return begin(actor.method_5667(), Scope.SINGLE, List.of(target), target.playerName(), System.currentTimeMillis());
    }

    public static PendingReset beginAll(class_3222 actor, List<Target> targets) {
        return begin(actor.method_5667(), Scope.ALL, targets,
                "tous les profils (" + targets.size() + ")", System.currentTimeMillis());
    }

    public static Resolution advance(class_3222 actor, String nonce) {
        return advance(actor.method_5667(), nonce, System.currentTimeMillis());
    }

    public static Resolution consumeFinal(class_3222 actor, String nonce) {
        return consumeFinal(actor.method_5667(), nonce, System.currentTimeMillis());
    }

    public static Resolution cancel(class_3222 actor, String nonce) {
        return cancel(actor.method_5667(), nonce, System.currentTimeMillis());
    }

    public static synchronized void forget(class_3222 actor) {
        if (actor != null) PENDING.remove(actor.method_5667());
    }

    /** Drops every request that would reset this player. */
    public static synchronized void invalidateTarget(UUID playerId) {
        PENDING.values().removeIf(pending -> pending.targets().stream()
                .anyMatch(target -> target.playerId().equals(playerId)));
    }

    public static synchronized void clearRuntime() {
        PENDING.clear();
    }

    static synchronized PendingReset begin(UUID actor, Scope scope, List<Target> targets, String targetName, long now) {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        PendingReset pending = new PendingReset(HexFormat.of().formatHex(bytes), scope, targets, targetName,
                1, now + CONFIRMATION_WINDOW_MILLIS);
        PENDING.put(actor, pending);
        return pending;
    }

    /** Stage 1 to 2; the nonce stays, and the second step gets a fresh 60 seconds. */
    static synchronized Resolution advance(UUID actor, String nonce, long now) {
        Resolution checked = check(actor, nonce, 1, now);
        if (!checked.success()) return checked;
        PendingReset advanced = checked.pending().advanced(now);
        PENDING.put(actor, advanced);
        return new Resolution(Status.OK, advanced);
    }

    /** Only from stage 2; the request is used up. */
    static synchronized Resolution consumeFinal(UUID actor, String nonce, long now) {
        Resolution checked = check(actor, nonce, 2, now);
        if (checked.success()) PENDING.remove(actor);
        return checked;
    }

    /** Either stage; the request is dropped. */
    static synchronized Resolution cancel(UUID actor, String nonce, long now) {
        Resolution checked = check(actor, nonce, 0, now);
        if (checked.success()) PENDING.remove(actor);
        return checked;
    }

    /**
     * Checks in order: a request exists, it has not expired (an expired one is dropped), the
     * nonce matches, and the stage is the expected one (0 accepts any).
     */
    private static Resolution check(UUID actor, String nonce, int stage, long now) {
        PendingReset pending = PENDING.get(actor);
        if (pending == null) return new Resolution(Status.NONE, null);
        if (now > pending.expiresAt()) {
            PENDING.remove(actor);
            return new Resolution(Status.EXPIRED, pending);
        }
        if (nonce == null || !nonce.equals(pending.nonce())) return new Resolution(Status.INVALID_TOKEN, pending);
        if (stage != 0 && pending.stage() != stage) return new Resolution(Status.WRONG_STAGE, pending);
        return new Resolution(Status.OK, pending);
    }
}
