/*
 * Validates a table of percentages, turns it into whole quotas for a given volume, and tests
 * whether two boxes, each given by two opposite corners, intersect.
 */
package fr.renrenix.rp.data;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VolumetricMinePolicy {
    public static final int MAX_VOLUME = 250_000;
    private VolumetricMinePolicy() {}

    public static boolean valid(Map<String, Double> percentages) {
        // Rules: at most 128 entries, non-blank keys, each rate greater than 0 and at most 100,
        // and a total of at most 100 with a small float tolerance. An empty map passes.
        if (percentages == null || percentages.size() > 128) return false;
        double sum = 0;
        for (Map.Entry<String, Double> entry : percentages.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank()
                    || entry.getValue() == null || !Double.isFinite(entry.getValue())
                    || entry.getValue() <= 0 || entry.getValue() > 100) return false;
            sum += entry.getValue();
        }
        return sum <= 100.000000001;
    }

    public static Map<String, Integer> quotas(int volume, Map<String, Double> percentages) {
        if (volume < 1 || volume > MAX_VOLUME || !valid(percentages))
            throw new IllegalArgumentException("Invalid mine volume/rates");
        Map<String, Integer> result = new LinkedHashMap<>();
        // Each quota is floored, with a 1e-9 nudge so that a product landing just under a whole
        // number, such as 332.9999999 for 1000 × 33.3%, still gives 333. Any remainder stays
        // unassigned, and the input map's order is kept.
        percentages.forEach((id, rate) -> result.put(id, (int) Math.floor(volume * rate / 100.0 + 1e-9)));
        return result;
    }

    /**
     * The test is inclusive on every axis, so boxes sharing only a face overlap. Corners may be
     * given in any order.
     */
    public static boolean overlaps(int ax,int ay,int az,int bx,int by,int bz,int cx,int cy,int cz,int dx,int dy,int dz) {
        return Math.min(ax,bx) <= Math.max(cx,dx) && Math.max(ax,bx) >= Math.min(cx,dx)
                && Math.min(ay,by) <= Math.max(cy,dy) && Math.max(ay,by) >= Math.min(cy,dy)
                && Math.min(az,bz) <= Math.max(cz,dz) && Math.max(az,bz) >= Math.min(cz,dz);
    }
}
