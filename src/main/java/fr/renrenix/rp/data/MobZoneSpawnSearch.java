package fr.renrenix.rp.data;

import java.util.function.IntPredicate;

final class MobZoneSpawnSearch {
    private MobZoneSpawnSearch() {}

    /** Returns the surface Y if acceptable, otherwise scans at most 24 levels downward from the sampled Y, wrapping within the range. */
    static int landY(int minimum, int maximum, int surface, int sampled, IntPredicate acceptable) {
        // Integer.MIN_VALUE means no acceptable level was found.
        if (minimum > maximum) return Integer.MIN_VALUE;
        if (surface >= minimum && surface <= maximum && acceptable.test(surface)) return surface;
        int start = Math.max(minimum, Math.min(maximum, sampled));
        int span = maximum - minimum + 1;
        for (int offset = 0; offset < Math.min(24, span); offset++) {
            // With minimum 10, maximum 20 and start 12, the scan tests 12, 11, 10, then wraps to
            // 20, 19 and onward.
            int y = minimum + Math.floorMod(start - minimum - offset, span);
            // The surface level was already tested above, so it is skipped here.
            if (y != surface && acceptable.test(y)) return y;
        }
        return Integer.MIN_VALUE;
    }
}
