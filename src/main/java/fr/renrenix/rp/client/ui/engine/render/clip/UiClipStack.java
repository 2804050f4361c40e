/*
 * Keeps a stack of nested rounded-rectangle clips in which each push creates an immutable State
 * linked to its parent, and the top State is the active scope. Each State caches the intersection
 * of all bounds pushed so far, which gives a cheap rectangle test before the exact rounded test
 * along the whole parent chain. Scopes must be closed in reverse order of opening, and pop(State)
 * enforces this. Rect, CornerRadii and RoundedRect reject non-finite and negative values, and
 * corner radii are scaled down to fit their bounds when constructed.
 */
package fr.renrenix.rp.client.ui.engine.render.clip;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/** Owns the compositor's rounded clip scopes independently of Minecraft's rectangular scissor stack. */
public final class UiClipStack {
    /**
     * The last element is the innermost clip; an empty deque means no clip is active.
     */
    private final Deque<State> states = new ArrayDeque<>();

    public State push(RoundedRect clip) {
        RoundedRect safe = Objects.requireNonNull(clip, "clip");
        State parent = states.peekLast();
        // Example: a parent with effective bounds (0,0,100,100) and new bounds (50,50,100,100)
        // gives effective bounds (50,50,50,50).
        Rect effective = parent == null
                ? safe.bounds()
                : parent.effectiveBounds().intersection(safe.bounds());
        // Depth starts at 1 for the outermost clip and grows by one per nesting, so it matches the
        // stack size right after the push.
        State state = new State(parent, safe, effective, parent == null ? 1 : parent.depth() + 1);
        states.addLast(state);
        return state;
    }

    /**
     * Removes the top without checking which scope it is, and throws if the stack is empty.
     */
    public State pop() {
        State state = states.pollLast();
        if (state == null) {
            throw new IllegalStateException("clip stack is empty");
        }
        return state;
    }

    /**
     * Compares by identity with the top; on a mismatch it throws and leaves the stack unchanged.
     */
    public void pop(State expected) {
        Objects.requireNonNull(expected, "expected");
        State current = states.peekLast();
        if (current != expected) {
            throw new IllegalStateException("clip scopes must be closed in LIFO order");
        }
        states.removeLast();
    }

    /**
     * Returns null when no clip is active.
     */
    public State current() {
        return states.peekLast();
    }

    public int depth() {
        return states.size();
    }

    public boolean isEmpty() {
        return states.isEmpty();
    }

    /**
     * Previously returned States keep their parent links and stay usable after the stack is
     * cleared.
     */
    public void clear() {
        states.clear();
    }

    /** Immutable view of one nested clip. Parent pointers avoid copying the active stack on every draw. */
    public static final class State {
        private final State parent;
        private final RoundedRect clip;
        private final Rect effectiveBounds;
        private final int depth;

        private State(State parent, RoundedRect clip, Rect effectiveBounds, int depth) {
            this.parent = parent;
            this.clip = clip;
            this.effectiveBounds = effectiveBounds;
            this.depth = depth;
        }

        public State parent() {
            return parent;
        }

        public RoundedRect clip() {
            return clip;
        }

        public Rect effectiveBounds() {
            return effectiveBounds;
        }

        public int depth() {
            return depth;
        }

        public boolean isEmpty() {
            return effectiveBounds.isEmpty();
        }

        /**
         * The cached rectangle rejects most outside points first; then every rounded clip from
         * this scope up to the root must accept the point, so corners of outer clips are honoured
         * too.
         */
        public boolean contains(float x, float y) {
            if (!effectiveBounds.contains(x, y)) return false;
            for (State cursor = this; cursor != null; cursor = cursor.parent) {
                if (!cursor.clip.contains(x, y)) return false;
            }
            return true;
        }

        /**
         * Only tests the effective rectangle and ignores rounded corners, so true means the
         * candidate may overlap, not that it does.
         */
        public boolean mayIntersect(Rect candidate) {
            return effectiveBounds.intersects(Objects.requireNonNull(candidate, "candidate"));
        }

        /**
         * Walks from this scope to the root, then reverses the list so the outermost clip comes
         * first; the returned list is unmodifiable.
         */
        public List<RoundedRect> clips() {
            List<RoundedRect> reversed = new ArrayList<>(depth);
            for (State cursor = this; cursor != null; cursor = cursor.parent) {
                reversed.add(cursor.clip);
            }
            Collections.reverse(reversed);
            return List.copyOf(reversed);
        }
    }

    public record Rect(float x, float y, float width, float height) {
        /**
         * Non-finite coordinates and negative sizes throw; a size of zero is allowed and gives an
         * empty rect.
         */
        public Rect {
            x = finite(x, "x");
            y = finite(y, "y");
            width = nonNegativeFinite(width, "width");
            height = nonNegativeFinite(height, "height");
        }

        public float right() {
            return x + width;
        }

        public float bottom() {
            return y + height;
        }

        public boolean isEmpty() {
            return width <= 0 || height <= 0;
        }

        /**
         * Half-open: a point on the right or bottom edge is outside, and a NaN or infinite point
         * is never contained.
         */
        public boolean contains(float pointX, float pointY) {
            return !isEmpty() && Float.isFinite(pointX) && Float.isFinite(pointY)
                    && pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        public boolean intersects(Rect other) {
            Objects.requireNonNull(other, "other");
            // Strict comparisons mean that rects which only share an edge do not intersect.
            return !isEmpty() && !other.isEmpty()
                    && x < other.right() && right() > other.x
                    && y < other.bottom() && bottom() > other.y;
        }

        /**
         * Disjoint rects yield a zero-size result instead of negative sizes, e.g. (0,0,10,10) with
         * (20,0,10,10) gives (20,0,0,10), which isEmpty.
         */
        public Rect intersection(Rect other) {
            Objects.requireNonNull(other, "other");
            float left = Math.max(x, other.x);
            float top = Math.max(y, other.y);
            float right = Math.min(right(), other.right());
            float bottom = Math.min(bottom(), other.bottom());
            return new Rect(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
        }
    }

    public record CornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        public static final CornerRadii ZERO = uniform(0);

        public CornerRadii {
            topLeft = nonNegativeFinite(topLeft, "topLeft");
            topRight = nonNegativeFinite(topRight, "topRight");
            bottomRight = nonNegativeFinite(bottomRight, "bottomRight");
            bottomLeft = nonNegativeFinite(bottomLeft, "bottomLeft");
        }

        public static CornerRadii uniform(float radius) {
            return new CornerRadii(radius, radius, radius, radius);
        }

        /**
         * Applies the CSS overlap rule: all corners are scaled by one common
         * factor so that adjacent radii fit within the given size.
         */
        public CornerRadii normalized(float width, float height) {
            float safeWidth = nonNegativeFinite(width, "width");
            float safeHeight = nonNegativeFinite(height, "height");
            // Example: width 100 with topLeft 80 and topRight 40 requests 120, so the factor
            // becomes 100/120, about 0.83, and all four radii are scaled by it.
            float factor = 1f;
            factor = ratio(factor, safeWidth, topLeft + topRight);
            factor = ratio(factor, safeWidth, bottomLeft + bottomRight);
            factor = ratio(factor, safeHeight, topLeft + bottomLeft);
            factor = ratio(factor, safeHeight, topRight + bottomRight);
            // When nothing overflows, the same instance is returned unscaled.
            if (factor >= 1f) return this;
            return new CornerRadii(
                    topLeft * factor, topRight * factor,
                    bottomRight * factor, bottomLeft * factor);
        }

        private static float ratio(float current, float available, float requested) {
            // An edge whose radii sum to zero is skipped, which avoids a division by zero.
            return requested <= 0 ? current : Math.min(current, available / requested);
        }
    }

    /**
     * Rounded rectangle whose bounds are half-open: left and top edges are
     * inside, right and bottom edges are outside.
     */
    public record RoundedRect(Rect bounds, CornerRadii radii) {
        public RoundedRect {
            bounds = Objects.requireNonNull(bounds, "bounds");
            // Null radii mean square corners; radii are normalized against these bounds here, so a
            // stored RoundedRect always has radii that fit.
            CornerRadii authored = Objects.requireNonNullElse(radii, CornerRadii.ZERO);
            radii = authored.normalized(bounds.width(), bounds.height());
        }

        public RoundedRect(float x, float y, float width, float height, CornerRadii radii) {
            this(new Rect(x, y, width, height), radii);
        }

        public boolean contains(float pointX, float pointY) {
            if (!bounds.contains(pointX, pointY)) return false;

            float localX = pointX - bounds.x();
            float localY = pointY - bounds.y();
            // Distances from the point to the right and bottom edges, used to test the right-hand
            // and bottom corners.
            float right = bounds.width() - localX;
            float bottom = bounds.height() - localY;

            // Only points inside a corner's square need the circle test;
            // all other points within the bounds are accepted directly.
            if (localX < radii.topLeft() && localY < radii.topLeft()) {
                // Corners are checked in order top-left, top-right, bottom-right, bottom-left, and
                // the first corner square that holds the point decides.
                return insideCorner(localX, localY, radii.topLeft());
            }
            if (right < radii.topRight() && localY < radii.topRight()) {
                return insideCorner(right, localY, radii.topRight());
            }
            if (right < radii.bottomRight() && bottom < radii.bottomRight()) {
                return insideCorner(right, bottom, radii.bottomRight());
            }
            if (localX < radii.bottomLeft() && bottom < radii.bottomLeft()) {
                return insideCorner(localX, bottom, radii.bottomLeft());
            }
            return true;
        }

        private static boolean insideCorner(float fromHorizontalEdge, float fromVerticalEdge, float radius) {
            if (radius <= 0) return true;
            // The arc centre sits radius units in from both edges. Example: radius 4 at local
            // (0,0) gives a squared distance of 32, which exceeds 16, so the point is outside.
            double deltaX = fromHorizontalEdge - radius;
            double deltaY = fromVerticalEdge - radius;
            return deltaX * deltaX + deltaY * deltaY <= (double) radius * radius;
        }
    }

    /**
     * Shared validators for the record constructors; they throw IllegalArgumentException naming
     * the field.
     */
    private static float finite(float value, String name) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException(name + " must be finite");
        return value;
    }

    private static float nonNegativeFinite(float value, String name) {
        float finite = finite(value, name);
        if (finite < 0) throw new IllegalArgumentException(name + " must be non-negative");
        return finite;
    }
}
