/*
 * Keeps a deque of recent spell traces in arrival order, oldest first, capped at MAX_SAMPLES and
 * aged out after LIFETIME_TICKS. record filters and appends traces, and nearby returns up to
 * MAX_REPLAY of the newest traces with both ends inside a radius, in chronological order. Both
 * methods first expire traces against the caller's current tick.
 */
package fr.renrenix.rp.magic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;

/** Mémoire bornée des traces de sorts récentes, rejouables autour d'un point. */
public final class MagicWorldMemory {
  public static final int MAX_SAMPLES = 128;
  public static final int MAX_REPLAY = 12;
  public static final int LIFETIME_TICKS = 200;

  public record Trace(long tick, UUID caster, String spell, class_243 from, class_243 to, boolean motion) {}

  private final ArrayDeque<Trace> traces = new ArrayDeque<>();

  public void record(Trace trace, boolean invisible) {
    // Traces from invisible casters and from the memory spell itself are never recorded.
    if (trace == null || invisible || "ether_memoire_du_monde".equals(trace.spell())) return;
    if (trace.caster() == null || trace.spell() == null || trace.from() == null || trace.to() == null) return;
    // Traces with non-finite coordinates, or whose ends are more than 64 blocks apart, are
    // rejected.
    if (!finite(trace.from()) || !finite(trace.to()) || trace.from().method_1025(trace.to()) > 64.0D * 64.0D) return;
    expire(trace.tick());
    // Les mouvements quasi immobiles ne sont pas retenus.
    if (trace.motion() && trace.from().method_1025(trace.to()) < 0.04D) return;
    while (traces.size() >= MAX_SAMPLES) traces.removeFirst();
    // When the deque is full, the oldest traces are evicted first to hold the size at MAX_SAMPLES.
    traces.addLast(trace);
  }

  public List<Trace> nearby(long now, class_243 center, double radius) {
    expire(now);
    List<Trace> result = new ArrayList<>();
    var descending = traces.descendingIterator();
    while (descending.hasNext() && result.size() < MAX_REPLAY) {
      Trace trace = descending.next();
      // Both endpoints must lie inside the sphere, and comparing squared distances avoids a square
      // root.
      if (trace.from().method_1025(center) <= radius * radius && trace.to().method_1025(center) <= radius * radius) {
        result.add(trace);
      }
    }
    // Traces are collected newest first, then reversed so the replay runs from oldest to newest.
    Collections.reverse(result);
    return List.copyOf(result);
  }

  public void forget(UUID caster) { traces.removeIf(trace -> trace.caster().equals(caster)); }

  public void expire(long now) {
    // Traces stamped after now are dropped too, so a tick counter that went backwards empties the
    // memory. A trace exactly LIFETIME_TICKS old also expires.
    traces.removeIf(trace -> trace.tick() > now || now - trace.tick() >= LIFETIME_TICKS);
  }

  public int size() { return traces.size(); }

  private static boolean finite(class_243 p) {
    return Double.isFinite(p.field_1352) && Double.isFinite(p.field_1351) && Double.isFinite(p.field_1350);
  }
}
