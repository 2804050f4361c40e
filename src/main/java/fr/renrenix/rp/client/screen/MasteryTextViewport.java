package fr.renrenix.rp.client.screen;

import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/** Pure text clipping and scrolling rules for mastery panels. */
final class MasteryTextViewport {
    static final int ASCENT = 5;
    static final int DESCENT = 14;

    private MasteryTextViewport() { }

    /** A line is fully visible only when its complete glyph height stays inside the panel. */
    static boolean visible(int baseline, int top, int bottom) {
        // The glyph spans 5 above and 14 below the baseline. Baseline 20 fits between top 15 and
        // bottom 34.
        return baseline - ASCENT >= top && baseline + DESCENT <= bottom;
    }

    /** Moves from one line baseline stop to the next, clamped to the scroll range. */
    static int scroll(int current, int direction, int steps, int maximum, List<Integer> baselines) {
        // A negative maximum means no scrolling at all, and current is pulled into 0..max.
        int max = Math.max(0, maximum);
        int position = Math.max(0, Math.min(max, current));
        if (direction == 0 || steps <= 0) return position;
        // Including 0 and max lets scrolling always reach both ends. The set merges duplicate and
        // clamped baselines.
        TreeSet<Integer> stops = new TreeSet<>();
        stops.add(0);
        stops.add(max);
        for (int baseline : baselines) stops.add(Math.max(0, Math.min(max, baseline)));
        // Stops are taken strictly beyond the position, so each step moves whenever a further stop
        // exists.
        NavigableSet<Integer> ordered = direction > 0
                ? stops.tailSet(position, false)
                : stops.headSet(position, false).descendingSet();
        // Each step advances one stop and stops at the last one available. With stops {0, 30, 60,
        // 90}, current 30 and two steps forward, the result is 90.
        for (int stop : ordered) {
            position = stop;
            if (--steps == 0) break;
        }
        return position;
    }
}
