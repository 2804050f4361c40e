package fr.renrenix.rp.performance;

import java.util.List;

/**
 * Server-side heuristics for display-entity rendering performance.
 *
 * <p>The thresholds below are deterministic review heuristics: they never mutate entity data and
 * must never be presented as proof that an entity is actually frustum-culled by every client.</p>
 */
public final class DisplayEntityPerformancePolicy {
    /** The default design radius (in blocks) used by scanning commands. */
    public static final int DEFAULT_RADIUS = 64;
    /** The minimum accepted scan radius (in blocks). */
    public static final int MIN_RADIUS = 1;
    /** The maximum accepted scan radius (in blocks). */
    public static final int MAX_RADIUS = 256;

    /** Entities with any view-range multiplier above this value are flagged for manual review. */
    public static final float VIEW_RANGE_REVIEW_THRESHOLD = 4.0F;

    private DisplayEntityPerformancePolicy() {
    }

    /**
     * A display without a positive finite size cannot provide a useful client-side culling
     * volume and should be reviewed explicitly.
     */
    public static boolean needsCullingReview(float width, float height) {
        // NaN fails every comparison, so the explicit finiteness checks are what flag it. A zero
        // width or height is flagged too.
        return !Float.isFinite(width) || !Float.isFinite(height) || width <= 0.0F || height <= 0.0F;
    }

    /** A non-finite, negative or very large view range is flagged for review. */
    public static boolean needsViewRangeReview(float viewRange) {
        // The threshold is exclusive: 4.0 passes and 4.01 is flagged. NaN and infinities are
        // flagged through `isFinite`.
        return !Float.isFinite(viewRange) || viewRange < 0.0F || viewRange > VIEW_RANGE_REVIEW_THRESHOLD;
    }

    /** A shadow is active only when both radius and strength are positive. */
    public static boolean hasActiveShadow(float radius, float strength) {
        // Any NaN input yields false, because the comparisons with zero fail.
        return radius > 0.0F && strength > 0.0F;
    }

    /** Conservative aggregate predicate: it means "review", not "definitely currently culled". */
    public static boolean needsReview(Snapshot snapshot) {
        // An active shadow alone is enough to request review, even with a valid size and view
        // range.
        return needsCullingReview(snapshot.width(), snapshot.height())
                || needsViewRangeReview(snapshot.viewRange())
                || hasActiveShadow(snapshot.shadowRadius(), snapshot.shadowStrength());
    }

    /**
     * Each review counter is independent, so one snapshot can raise several of them. An empty list
     * yields all zeros.
     */
    public static Summary summarize(List<Snapshot> snapshots) {
        int blocks = 0;
        int items = 0;
        int texts = 0;
        int other = 0;
        int cullingReview = 0;
        int viewRangeReview = 0;
        int shadowed = 0;
        // Starting at 0 means negative view ranges never lower the maximum. If every range is
        // non-finite, the result stays 0.
        float maximumFiniteViewRange = 0.0F;

        for (Snapshot snapshot : snapshots) {
            // The switch has no default, so a null kind throws NullPointerException.
            switch (snapshot.kind()) {
                case BLOCK -> blocks++;
                case ITEM -> items++;
                case TEXT -> texts++;
                case OTHER -> other++;
            }
            if (needsCullingReview(snapshot.width(), snapshot.height())) {
                cullingReview++;
            }
            if (needsViewRangeReview(snapshot.viewRange())) {
                viewRangeReview++;
            }
            if (Float.isFinite(snapshot.viewRange())) {
                maximumFiniteViewRange = Math.max(maximumFiniteViewRange, snapshot.viewRange());
            }
            if (hasActiveShadow(snapshot.shadowRadius(), snapshot.shadowStrength())) {
                shadowed++;
            }
        }

        return new Summary(
                snapshots.size(),
                blocks,
                items,
                texts,
                other,
                cullingReview,
                viewRangeReview,
                maximumFiniteViewRange,
                shadowed
        );
    }

    /** Display kind. */
    public enum Kind { BLOCK, ITEM, TEXT, OTHER }

    /** Immutable state read from a display entity. */
    public record Snapshot(Kind kind,
                           float width,
                           float height,
                           float viewRange,
                           float shadowRadius,
                           float shadowStrength) {
    }

    public record Summary(int total,
                          int blocks,
                          int items,
                          int texts,
                          int other,
                          int cullingReview,
                          int viewRangeReview,
                          float maximumFiniteViewRange,
                          int shadowed) {
    }
}
