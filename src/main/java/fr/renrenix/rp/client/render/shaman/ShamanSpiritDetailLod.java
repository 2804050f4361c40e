package fr.renrenix.rp.client.render.shaman;

/** Distance fade for the spirit's detail materials. */
public final class ShamanSpiritDetailLod {
    private ShamanSpiritDetailLod() {}

    /**
     * Full detail within 12, none beyond 24, with a smoothstep in between. A distance of 18
     * (squared 324) gives t = 0.5 and opacity 0.5.
     */
    public static float opacity(double squaredDistance) {
        if (!Double.isFinite(squaredDistance)) return 0.0F;
        if (squaredDistance <= 12.0 * 12.0) return 1.0F;
        if (squaredDistance >= 24.0 * 24.0) return 0.0F;
        double t = (Math.sqrt(squaredDistance) - 12.0) / 12.0;
        return (float) (1.0 - t * t * (3.0 - 2.0 * t));
    }

    /** Each part is either fully shown or hidden, at a stable threshold derived from its name. */
    public static boolean materialVisible(float detailOpacity, String partName) {
        // floorMod keeps negative hashes in range, giving a threshold between 0.12 and 0.88 that
        // does not change across frames. Non-finite opacity hides the part.
        float threshold = 0.12F + 0.76F * Math.floorMod(partName.hashCode(), 997) / 996.0F;
        return Float.isFinite(detailOpacity) && detailOpacity >= threshold;
    }
}
