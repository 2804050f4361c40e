/*
 * Counts render-recovery incidents per source key and decides which ones deserve a log entry.
 * record() truncates each incident and updates a bounded per-source counter. It returns a Notice
 * only when both a global one-second gap and a thirty-second gap for that source have passed;
 * everything else is counted as suppressed. All public methods are synchronized, so one instance
 * can be shared between threads.
 */
package fr.renrenix.rp.client.compat.render;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.LongSupplier;

/** Bounded deduplication for repeated render-recovery incidents. */
public final class RenderFailureTracker {
    public record Incident(String sourceKey, String summary, String trace) {}

    public record Notice(Incident incident, long sourceCount, long suppressedSinceLog) {}

    public record Snapshot(long recovered, long suppressedLogs, long evictedSources, int trackedSources, Incident last) {}

    public static final int MAX_SOURCES = 128;
    /**
     * Intervals are in nanoseconds, matching System.nanoTime used by the public constructor.
     */
    private static final long SOURCE_INTERVAL = 30_000_000_000L;
    private static final long GLOBAL_INTERVAL = 1_000_000_000L;

    private final LinkedHashMap<String, Counter> sources = new LinkedHashMap<>();
    private final LongSupplier clock;
    private long total;
    private long suppressed;
    private long evicted;
    private long lastLog;
    private boolean hasLogged;
    private Incident last;

    public RenderFailureTracker() { this(System::nanoTime); }
    /**
     * Lets code in this package supply its own clock.
     */
    RenderFailureTracker(LongSupplier clock) { this.clock = clock; }

    public synchronized Optional<Notice> record(Incident incident) {
        long now = clock.getAsLong();
        Incident bounded = new Incident(limit(incident.sourceKey(), 1024),
                limit(incident.summary(), 2048), limit(incident.trace(), 4096));
        last = bounded;
        total++;
        Counter counter = sources.get(bounded.sourceKey());
        if (counter == null) {
            // The map keeps insertion order, so the source added earliest is dropped even if it is
            // still active, and its counts restart if it returns.
            if (sources.size() == MAX_SOURCES) {
                sources.remove(sources.keySet().iterator().next());
                evicted++;
            }
            counter = new Counter();
            sources.put(bounded.sourceKey(), counter);
        }
        counter.total++;
        counter.sinceLog++;

        boolean globalReady = !hasLogged || now - lastLog >= GLOBAL_INTERVAL;
        boolean sourceReady = !counter.logged || now - counter.lastLog >= SOURCE_INTERVAL;
        if (!globalReady || !sourceReady) {
            suppressed++;
            return Optional.empty();
        }
        // sinceLog includes this incident, so one is subtracted. A source noticed at 0 s, then hit
        // five times, then hit again at 31 s reports 5 grouped repeats.
        Notice notice = new Notice(bounded, counter.total, counter.sinceLog - 1);
        counter.sinceLog = 0;
        counter.lastLog = now;
        counter.logged = true;
        hasLogged = true;
        lastLog = now;
        return Optional.of(notice);
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(total, suppressed, evicted, sources.size(), last);
    }

    /**
     * lastLog is kept, but clearing hasLogged lets the next incident be noticed at once.
     */
    public synchronized void resetSession() {
        sources.clear();
        total = 0;
        suppressed = 0;
        evicted = 0;
        hasLogged = false;
        last = null;
    }

    private static String limit(String text, int length) {
        // Null becomes an empty string; longer text is cut to the given number of chars.
        return text == null ? "" : text.substring(0, Math.min(length, text.length()));
    }

    private static final class Counter {
        long total;
        long sinceLog;
        long lastLog;
        boolean logged;
    }
}
