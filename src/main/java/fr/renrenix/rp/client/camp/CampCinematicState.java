/*
 * Tracks at most one client-side camera cue at a time and decides how each server message changes
 * it. accept() filters messages by connection, dimension and context, then starts, refreshes or
 * stops the cue. tick() and expired() drop the cue when the context changes, heartbeats lapse or
 * its time runs out. elapsedTicks(), progress() and frame() turn wall-clock time into a position
 * on the cue's path. Every removal goes through clear(), which records the cue's instance so later
 * messages for it are ignored until the connection changes or disconnect() resets that record.
 */
package fr.renrenix.rp.client.camp;

import fr.renrenix.rp.camp.CampCameraPath;

import java.util.LinkedHashSet;
import java.util.List;

/** Client-side state of the camp camera cue: ownership, heartbeats and progress. */
public final class CampCinematicState {

    public static final long HEARTBEAT_TIMEOUT_MILLIS = 8_000L;
    /**
     * Lifetime given to non-preview cues. endsAt is not moved by heartbeats, so with the heartbeat
     * grace such a cue is dropped once now - endsAt exceeds 8 s, that is 68 s after it started.
     */
    private static final long MAX_CONSTRUCTION_MILLIS = 60_000L;

    public record Cue(
            String instance,
            int template,
            String dimension,
            int elapsedTicks,
            int durationTicks,
            boolean preview,
            boolean stop,
            List<CampCameraPath.Point> points) {
        public Cue {
            // Copies the points into an unmodifiable list, so the heartbeat check can compare
            // paths with equals and later changes to the sender's list cannot alter a running cue.
            points = List.copyOf(points);
        }
    }

    /** Opaque identities, compared by reference. */
    public record Context(Object connection, Object world, Object player, String dimension, boolean alive, boolean downed) {
        public boolean usable() {
            return connection != null && world != null && player != null && dimension != null
                    && alive && !downed;
        }
    }

    public enum Change {IGNORED, STARTED, HEARTBEAT, STOPPED}

    /**
     * Insertion order makes the first element the oldest retired instance, which clear() evicts
     * once more than RETIRED_LIMIT are held.
     */
    private final LinkedHashSet<String> retiredInstances = new LinkedHashSet<>();
    private static final int RETIRED_LIMIT = 32;

    /**
     * Connection that the retired set belongs to; a message arriving over another connection
     * empties the set.
     */
    private Object retiredConnection;
    private Cue cue;
    private Context context;
    /**
     * Tick count known at heartbeatAt; elapsedTicks() extrapolates from this anchor.
     */
    private double elapsedAtHeartbeat;
    private long heartbeatAt;
    private long endsAt;

    public Change accept(Cue incoming, Object sourceConnection, Context current, long now) {
        // Connections are compared by reference, so a message from an earlier connection object is
        // dropped even if it is equal by value.
        if (!current.usable() || sourceConnection != current.connection()) return Change.IGNORED;
        if (!incoming.dimension().equals(current.dimension())) return Change.IGNORED;
        if (retiredConnection != current.connection()) {
            retiredInstances.clear();
            retiredConnection = current.connection();
        }
        // A stop only removes the active cue with the same instance and a matching context; a stop
        // for anything else changes nothing.
        if (incoming.stop()) {
            if (active() && cue.instance().equals(incoming.instance()) && matches(current)) { clear(); return Change.STOPPED; }
            return Change.IGNORED;
        }
        // Retired instances stay dead, so a late heartbeat for a stopped or expired cue cannot
        // restart it.
        if (retiredInstances.contains(incoming.instance())) return Change.IGNORED;

        if (active() && cue.instance().equals(incoming.instance())) {
            // A heartbeat may correct phase, never change authority or scene.
            if (!matches(current) || cue.template() != incoming.template()
                    || cue.durationTicks() != incoming.durationTicks()
                    || cue.preview() != incoming.preview() || !cue.points().equals(incoming.points())) {
                return Change.IGNORED;
            }
            // Phase only moves forward and never past the duration: with a local estimate of 40.5
            // ticks, an incoming 38 keeps 40.5, while an incoming 45 jumps to 45.
            elapsedAtHeartbeat = Math.max(elapsedTicks(now), Math.min(cue.durationTicks(), incoming.elapsedTicks()));
            heartbeatAt = now;
            return Change.HEARTBEAT;
        }

        // A new instance replaces any running cue, and clear() retires the old one first.
        clear();
        cue = incoming;
        context = current;
        elapsedAtHeartbeat = Math.min(incoming.durationTicks(), incoming.elapsedTicks());
        heartbeatAt = now;
        // Preview cues end when their remaining ticks run out at 50 ms per tick, so duration 100
        // and elapsed 20 give 4000 ms; other cues get the fixed construction window.
        endsAt = now + (incoming.preview()
                ? Math.max(0L, incoming.durationTicks() - incoming.elapsedTicks()) * 50L
                : MAX_CONSTRUCTION_MILLIS);
        return Change.STARTED;
    }

    public boolean active() { return cue != null; }
    public Cue cue() { return cue; }

    /**
     * World and player are compared by reference and the dimension by value, against the context
     * captured when the cue started.
     */
    public boolean matches(Context current) {
        return active() && current.usable()
                && context.connection() == current.connection() && context.world() == current.world()
                && context.player() == current.player() && context.dimension().equals(current.dimension());
    }

    /**
     * Any one of the following expires a cue: a context change, more than 8 s without a heartbeat,
     * a preview reaching its end time or duration, or an end time more than 8 s in the past.
     */
    public boolean expired(Context current, long now) {
        return active() && (!matches(current)
                || now - heartbeatAt > HEARTBEAT_TIMEOUT_MILLIS
                || (cue.preview() && (now >= endsAt || elapsedTicks(now) >= cue.durationTicks()))
                || now - endsAt > HEARTBEAT_TIMEOUT_MILLIS);
    }

    /**
     * Returns true exactly when this call removed an expired cue.
     */
    public boolean tick(Context current, long now) {
        if (!expired(current, now)) return false;
        clear();
        return true;
    }

    public double elapsedTicks(long now) {
        if (!active()) return 0;
        // Ticks advance at 50 ms each from the heartbeat anchor and are capped at the duration.
        // For example, 10 ticks at the heartbeat plus 500 ms gives 20. A clock reading earlier
        // than heartbeatAt adds nothing.
        return Math.min(cue.durationTicks(), elapsedAtHeartbeat + Math.max(0L, now - heartbeatAt) / 50.0);
    }

    public double progress(long now) {
        return !active() ? 0 : Math.max(0, Math.min(1, elapsedTicks(now) / cue.durationTicks()));
    }

    public CampCameraPath.Point frame(long now) {
        // Null when no cue is active.
        return active() ? CampCameraPath.sample(cue.points(), progress(now)) : null;
    }

    public boolean cancelPreview() {
        if (active() && cue.preview()) { clear(); return true; }
        return false;
    }

    public void clear() {
        if (cue != null) {
            retiredInstances.add(cue.instance());
            // Bounds the retired record to RETIRED_LIMIT instances by dropping the oldest.
            if (retiredInstances.size() > RETIRED_LIMIT) retiredInstances.remove(retiredInstances.iterator().next());
        }
        cue = null;
        context = null;
        elapsedAtHeartbeat = 0;
        heartbeatAt = 0L;
        endsAt = 0L;
    }

    public void disconnect(Object connection) {
        // Ignores the disconnect of a connection that does not own the active cue, or that the
        // retired record does not belong to. Otherwise it removes the cue and forgets every
        // retired instance.
        if (active() && context.connection() != connection) return;
        if (retiredConnection != connection) return;
        clear();
        retiredInstances.clear();
        retiredConnection = null;
    }
}
