/*
 * Schedules NPC voice lines per listener so each listener hears one line at a time. offer plays a
 * request at once when the listener is idle, otherwise parks it in one of three slots that drain
 * later releases once the listener's cooldown has passed. play picks a recording through
 * NpcVoiceSelector and sets that cooldown. Listener state is created on first offer and dropped by
 * prune after 120000 ms without activity, so every call must pass now from the same millisecond
 * clock.
 */
package fr.renrenix.rp.npc.voice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.random.RandomGenerator;

public final class NpcVoiceQueue {
    public static final int MAX_LISTENERS = 256;

    public record Request(int npcId, String profile, NpcVoiceEvent event, float volume, int cooldownMillis, double x, double y, double z) {}
    public record Cue(UUID listener, Request request, String recording, int durationMillis) {}

    /**
     * Per-listener state: until is when the next line may start, touched drives pruning, the three
     * request slots hold queued lines, and previous remembers the last recording per npcId:profile
     * key.
     */
    private static final class Listener {
        long until;
        long touched;
        Request work;
        Request pending;
        Request departure;
        final LinkedHashMap<String, String> previous = new LinkedHashMap<>();
    }

    private final LinkedHashMap<UUID, Listener> listeners = new LinkedHashMap<>();
    private final RandomGenerator random;

    public NpcVoiceQueue(RandomGenerator random) { this.random = random; }

    public Cue offer(UUID listener, Request request, long now) {
        prune(now);
        if (request.volume <= 0f || NpcVoiceCatalog.candidates(request.profile, request.event).isEmpty()) return null;
        Listener state = listeners.get(listener);
        if (state == null) {
            if (listeners.size() >= MAX_LISTENERS) return null;
            state = new Listener();
            listeners.put(listener, state);
        }
        state.touched = now;
        // Plays at once only when the cooldown is over and nothing is queued; otherwise a queued
        // line keeps its turn ahead of this request.
        if (now >= state.until && !waiting(state)) return play(listener, state, request, now);
        enqueue(state, request);
        // After queuing, an idle listener plays next(state), which may be an earlier queued
        // request rather than this one, for example a waiting WORK line.
        return now < state.until ? null : play(listener, state, next(state), now);
    }

    public void drain(long now, Consumer<Cue> consumer) {
        prune(now);
        for (var entry : listeners.entrySet()) {
            Listener state = entry.getValue();
            if (waiting(state) && now >= state.until) consumer.accept(play(entry.getKey(), state, next(state), now));
        }
    }

    private static boolean waiting(Listener state) {
        return state.work != null || state.pending != null || state.departure != null;
    }

    /**
     * WORK keeps the first request, GOODBYE keeps the latest, and other events replace pending
     * only with strictly higher priority; events with priority 0 or less are dropped.
     */
    private static void enqueue(Listener state, Request request) {
        if (request.event == NpcVoiceEvent.WORK) {
            if (state.work == null) state.work = request;
        } else if (request.event == NpcVoiceEvent.GOODBYE) {
            state.departure = request;
        } else if (request.event.priority() > 0 && (state.pending == null || request.event.priority() > state.pending.event.priority())) {
            state.pending = request;
        }
    }

    /**
     * Caller must have checked waiting(state), or null comes back; slots are taken in the order
     * work, pending, departure.
     */
    private static Request next(Listener state) {
        Request request;
        if (state.work != null) { request = state.work; state.work = null; }
        else if (state.pending != null) { request = state.pending; state.pending = null; }
        else { request = state.departure; state.departure = null; }
        return request;
    }

    private Cue play(UUID listener, Listener state, Request request, long now) {
        String key = request.npcId + ":" + request.profile;
        String id = NpcVoiceSelector.choose(NpcVoiceCatalog.candidates(request.profile, request.event), state.previous.get(key), random);
        if (id.isBlank()) return null;
        state.previous.put(key, id);
        while (state.previous.size() > 16) state.previous.remove(state.previous.keySet().iterator().next());
        int duration = NpcVoiceCatalog.recording(id).durationMillis();
        // Cooldown is clamped to 250..30000 ms: a 1800 ms recording with cooldownMillis 0 sets
        // until to now + 2050, and a cooldown of 60000 is cut to 30000.
        state.until = now + duration + Math.max(250, Math.min(30_000, request.cooldownMillis));
        state.touched = now;
        return new Cue(listener, request, id, duration);
    }

    public void forget(UUID listener) { listeners.remove(listener); }
    public void clear() { listeners.clear(); }
    public int size() { return listeners.size(); }
    public int queued() {
        return listeners.values().stream().mapToInt(s -> (s.work == null ? 0 : 1) + (s.pending == null ? 0 : 1) + (s.departure == null ? 0 : 1)).sum();
    }

    private void prune(long now) { listeners.entrySet().removeIf(e -> now - e.getValue().touched > 120_000L); }
}
