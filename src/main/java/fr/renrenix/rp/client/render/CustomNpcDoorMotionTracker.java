/*
 * Tracks how open each door is over time, as a value from 0 to 1 keyed by a packed position, so
 * rendering can animate between states. observe takes the door's current state and a nanosecond
 * clock, then starts, retargets or keeps a Motion and returns its sampled value. The map is kept
 * in access order and trimmed to 256 entries, so the least recently observed doors are dropped
 * first.
 */
package fr.renrenix.rp.client.render;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.LongPredicate;

final class CustomNpcDoorMotionTracker {
  static final long FULL_MOTION_NANOS =
      220_000_000L;

  static final long MIN_MOTION_NANOS =
      70_000_000L;

  static final long UNOBSERVED_NANOS =
      1_000_000_000L;

  static final int LIMIT = 256;

  private final LinkedHashMap<Long, Motion>
      motions = new LinkedHashMap<>(16, .75F, true);

  float observe(
      long lowerPosition,
      Object shape,
      boolean open,
      long now
  ) {
    Motion previous =
        motions.get(lowerPosition);

    float target =
        open ? 1 : 0;

    // Snaps straight to the target with no animation in four cases: there is no entry, the shape
    // differs, the clock went backwards, or the door went unobserved for over one second. This way
    // a door seen again later doesn't replay an old swing.
    if (previous == null
        || !Objects.equals(previous.shape, shape)
        || now < previous.seen
        || now - previous.seen > UNOBSERVED_NANOS) {

      motions.put(
          lowerPosition,
          new Motion(
              shape,
              target,
              target,
              now,
              0,
              now
          )
      );
    } else if (previous.to != target) {
      // Starts from wherever the current motion is now, so reversing mid-swing turns back
      // smoothly.
      float from =
          previous.sample(now);

      // Duration scales with the distance left. Going from 0.5 to 1 takes 110 ms and from 0 to 1
      // the full 220 ms; from 0.9 to 1 would take 22 ms and is raised to the 70 ms floor.
      long duration =
          Math.max(
              MIN_MOTION_NANOS,
              Math.round(
                  (double) FULL_MOTION_NANOS
                      * Math.abs(target - from)
              )
          );

      motions.put(
          lowerPosition,
          new Motion(
              shape,
              from,
              target,
              now,
              duration,
              now
          )
      );
    } else {
      // Same target: the running motion is kept and only its last-seen time is refreshed.
      previous.seen = now;
    }

    // The first key in access order is the least recently used. The current key was just touched,
    // so it is never the one evicted.
    while (motions.size() > LIMIT) {
      motions.remove(
          motions.keySet().iterator().next()
      );
    }

    return motions.get(lowerPosition)
                   .sample(now);
  }

  void forgetIf(
      LongPredicate predicate
  ) {
    motions.keySet().removeIf(
        predicate::test
    );
  }

  void clear() {
    motions.clear();
  }

  int size() {
    return motions.size();
  }

  private static final class Motion {
    final Object shape;
    final float from;
    final float to;
    final long start;
    final long duration;

    long seen;

    Motion(
        Object shape,
        float from,
        float to,
        long start,
        long duration,
        long seen
    ) {
      this.shape = shape;
      this.from = from;
      this.to = to;
      this.start = start;
      this.duration = duration;
      this.seen = seen;
    }

    float sample(long now) {
      if (
          duration == 0
          || now - start >= duration
      ) {
        return to;
      }

      // Progress is clamped to 0..1 before OpenableAnimationMath.smooth. A zero duration, or
      // elapsed time past the duration, has already returned the target.
      float progress =
          Math.max(
              0,
              Math.min(
                  1,
                  (float) (now - start)
                      / duration
              )
          );

      return from
          + (to - from)
              * OpenableAnimationMath.smooth(
                  progress
              );
    }
  }
}
