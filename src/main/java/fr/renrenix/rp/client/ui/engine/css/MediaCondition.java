/*
 * Represents a compiled media query in one of three forms: a conjunction of optional viewport
 * bounds (width, height, aspect ratio, orientation), an impossible marker, or a disjunction of
 * such conjunctions. matches tests a viewport size against it, and a null bound means no
 * constraint. and intersects two conditions, distributing over alternatives, and anyOf builds
 * unions. anyOf drops impossible members, flattens nesting, merges equal members, and becomes ALL
 * as soon as any member has no constraint at all.
 */
package fr.renrenix.rp.client.ui.engine.css;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Immutable compiled media feature predicate.
 *
 * <p>A condition either constrains the viewport directly or, when it has
 * alternatives, matches if any alternative matches.
 */
public record MediaCondition(Double minWidth, Double maxWidth, Double minHeight,
        Double maxHeight, Double minAspectRatio, Double maxAspectRatio,
        MediaCondition.Orientation orientation, boolean impossible,
        List<MediaCondition> alternatives) {
    /**
     * Tolerance applied to every bound comparison so that rounding noise still matches. With
     * minWidth 800, a width of 799.9999999999 passes because it is only 1e-10 short.
     */
    private static final double EPSILON = 1.0E-9;
    /**
     * ALL has no bounds and matches every finite positive viewport. NEVER differs only by the
     * impossible flag, which ends matches and and at once.
     */
    public static final MediaCondition ALL = new MediaCondition(
            null, null, null, null, null, null, Orientation.ANY, false, List.of());
    public static final MediaCondition NEVER = new MediaCondition(
            null, null, null, null, null, null, Orientation.ANY, true, List.of());

    public MediaCondition(Double minWidth, Double maxWidth, Double minHeight, Double maxHeight) {
        this(minWidth, maxWidth, minHeight, maxHeight, null, null, Orientation.ANY, false, List.of());
    }

    public MediaCondition(Double minWidth, Double maxWidth, Double minHeight, Double maxHeight,
            Double minAspectRatio, Double maxAspectRatio, Orientation orientation) {
        this(minWidth, maxWidth, minHeight, maxHeight, minAspectRatio, maxAspectRatio,
                orientation, false, List.of());
    }

    public MediaCondition(Double minWidth, Double maxWidth, Double minHeight, Double maxHeight,
            Double minAspectRatio, Double maxAspectRatio, Orientation orientation,
            boolean impossible) {
        this(minWidth, maxWidth, minHeight, maxHeight, minAspectRatio, maxAspectRatio,
                orientation, impossible, List.of());
    }

    /**
     * A null orientation becomes ANY. An impossible condition keeps no alternatives, a null or
     * empty list becomes List.of(), and any other list is copied so the record stays immutable.
     */
    public MediaCondition {
        orientation = orientation == null ? Orientation.ANY : orientation;
        alternatives = impossible || alternatives == null || alternatives.isEmpty()
                ? List.of()
                : List.copyOf(alternatives);
    }

    public enum Orientation {
        ANY,
        PORTRAIT,
        LANDSCAPE;

        /**
         * A square viewport counts as portrait: at 600 by 600, PORTRAIT matches and LANDSCAPE does
         * not.
         */
        boolean matches(double width, double height) {
            return switch (this) {
                case PORTRAIT -> height >= width;
                case LANDSCAPE -> width > height;
                case ANY -> true;
            };
        }

        /**
         * Intersects two orientation constraints. ANY yields the other side, and equal sides yield
         * themselves. PORTRAIT with LANDSCAPE yields null, which and turns into NEVER.
         */
        Orientation and(Orientation other) {
            if (this == ANY) {
                return other;
            }
            if (other == ANY || this == other) {
                return this;
            }
            return null;
        }
    }

    public boolean matches(double width, double height) {
        // Non-finite or non-positive sizes never match, which also keeps the width/height ratio
        // below finite and positive.
        if (impossible || !Double.isFinite(width) || !Double.isFinite(height)
                || width <= 0.0 || height <= 0.0) {
            return false;
        }
        // A condition with alternatives ignores its own bounds and matches when any alternative
        // does.
        if (!alternatives.isEmpty()) {
            for (MediaCondition alternative : alternatives) {
                if (alternative.matches(width, height)) {
                    return true;
                }
            }
            return false;
        }
        // For a 1920 by 1080 viewport the ratio is about 1.778, so a maxAspectRatio of 1.5 rejects
        // it.
        double ratio = width / height;
        return (minWidth == null || width + EPSILON >= minWidth)
                && (maxWidth == null || width - EPSILON <= maxWidth)
                && (minHeight == null || height + EPSILON >= minHeight)
                && (maxHeight == null || height - EPSILON <= maxHeight)
                && (minAspectRatio == null || ratio + EPSILON >= minAspectRatio)
                && (maxAspectRatio == null || ratio - EPSILON <= maxAspectRatio)
                && orientation.matches(width, height);
    }

    /**
     * A null argument leaves this unchanged, and an impossible side on either end makes the result
     * NEVER.
     */
    public MediaCondition and(MediaCondition other) {
        if (other == null) {
            return this;
        }
        if (impossible || other.impossible) {
            return NEVER;
        }
        // When either side is a disjunction, the result distributes: (A or B) and C becomes (A and
        // C) or (B and C). A plain side acts as a one-element list, so two alternatives on each
        // side give four pairs. anyOf then drops the impossible pairs.
        if (!alternatives.isEmpty() || !other.alternatives.isEmpty()) {
            List<MediaCondition> left = alternatives.isEmpty() ? List.of(this) : alternatives;
            List<MediaCondition> right = other.alternatives.isEmpty() ? List.of(other) : other.alternatives;
            List<MediaCondition> combined = new ArrayList<>(left.size() * right.size());
            for (MediaCondition leftCondition : left) {
                for (MediaCondition rightCondition : right) {
                    combined.add(leftCondition.and(rightCondition));
                }
            }
            return anyOf(combined);
        }
        Orientation combinedOrientation = orientation.and(other.orientation);
        if (combinedOrientation == null) {
            return NEVER;
        }
        // For two plain conjunctions the tighter bound wins: the larger minimum and the smaller
        // maximum. Contradictions are not detected here, so minWidth 900 with maxWidth 800 yields
        // a condition that simply never matches.
        return new MediaCondition(
                maximum(minWidth, other.minWidth),
                minimum(maxWidth, other.maxWidth),
                maximum(minHeight, other.minHeight),
                minimum(maxHeight, other.maxHeight),
                maximum(minAspectRatio, other.minAspectRatio),
                minimum(maxAspectRatio, other.maxAspectRatio),
                combinedOrientation);
    }

    /**
     * Null or empty input gives NEVER. The LinkedHashSet keeps first-seen order and merges members
     * with equal record values.
     */
    public static MediaCondition anyOf(List<MediaCondition> conditions) {
        if (conditions == null || conditions.isEmpty()) {
            return NEVER;
        }
        Set<MediaCondition> flattened = new LinkedHashSet<>();
        for (MediaCondition condition : conditions) {
            // An unconstrained member matches every valid viewport, so the whole union becomes ALL
            // at once.
            if (collectAlternative(condition, flattened)) {
                return ALL;
            }
        }
        if (flattened.isEmpty()) {
            return NEVER;
        }
        // A single remaining conjunction is returned as is, not wrapped in a one-item disjunction.
        if (flattened.size() == 1) {
            return flattened.iterator().next();
        }
        return new MediaCondition(null, null, null, null, null, null,
                Orientation.ANY, false, List.copyOf(flattened));
    }

    /**
     * Returns true as soon as an unconstrained member is found. Null and impossible members add
     * nothing, and nested alternatives are walked recursively, so the destination only ever holds
     * plain conjunctions.
     */
    private static boolean collectAlternative(MediaCondition condition,
            Set<MediaCondition> destination) {
        if (condition == null || condition.impossible) {
            return false;
        }
        if (!condition.alternatives.isEmpty()) {
            for (MediaCondition alternative : condition.alternatives) {
                if (collectAlternative(alternative, destination)) {
                    return true;
                }
            }
            return false;
        }
        if (condition.isUnconstrained()) {
            return true;
        }
        destination.add(condition);
        return false;
    }

    private boolean isUnconstrained() {
        return !impossible
                && alternatives.isEmpty()
                && minWidth == null
                && maxWidth == null
                && minHeight == null
                && maxHeight == null
                && minAspectRatio == null
                && maxAspectRatio == null
                && orientation == Orientation.ANY;
    }

    /**
     * A null bound means no limit, so the other value is kept; if both are null, the result stays
     * null.
     */
    private static Double minimum(Double first, Double second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return Math.min(first, second);
    }

    private static Double maximum(Double first, Double second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return Math.max(first, second);
    }
}
