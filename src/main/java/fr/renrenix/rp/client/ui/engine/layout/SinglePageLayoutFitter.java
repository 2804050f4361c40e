/*
 * Lays out a document at shrinking CSS pixel scales until no visible descendant of a boundary box
 * sticks out past that boundary by more than a small tolerance. fit first tries a coarse ladder of
 * scales. Once a step fits, it bisects between that step and the last failing one to find a larger
 * scale that still fits. If no step fits, it returns the layout with the smallest overflow.
 * Overflow is measured by maximumOverflowDiagnostic, which finds boundaries through data-ui-fit,
 * scrolling overflow styles or class names, and reports the worst boundary, descendant and edge.
 */
package fr.renrenix.rp.client.ui.engine.layout;

import fr.renrenix.rp.client.ui.engine.css.ComputedStyle;
import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Réduit l'échelle CSS d'un document annoncé comme page entière jusqu'à ce que
 * son contenu tienne dans ses limites, ou retient la meilleure échelle essayée.
 */
public final class SinglePageLayoutFitter {
    /** Plus petite échelle CSS essayée. */
    public static final double MIN_CSS_PIXEL_SCALE = 0.32;
    /**
     * Largest worst overflow that Candidate.fits still accepts: an overflow of 0.5 fits, while
     * 0.52 does not.
     */
    private static final double OVERFLOW_TOLERANCE = 0.51;
    /**
     * Ladder tried in order by fit, from full scale down to MIN_CSS_PIXEL_SCALE; entry 0 is tried
     * alone first, so a document that already fits costs one layout.
     */
    private static final double[] SCALE_STEPS = {1.0, 0.90, 0.80, 0.70, 0.60, 0.50, 0.40, MIN_CSS_PIXEL_SCALE};
    private static final int REFINEMENT_STEPS = 6;
    /**
     * Upper bound on layouts per fit call: eight ladder steps plus six bisection steps gives 14.
     */
    public static final int MAX_LAYOUT_PASSES = SCALE_STEPS.length + REFINEMENT_STEPS;
    /**
     * Classes that make an element a boundary whatever its overflow style.
     */
    private static final List<String> STRUCTURAL_BOUNDARIES = List.of(
            "ui-root", "ui-safe-area", "ui-page", "ui-shell", "ui-app-main",
            "ui-scroll-region", "ui-list-scroll", "ui-dialog", "ui-modal",
            "ui-paged-region", "ui-page-slice", "audit-entry-list",
            "audit-detail-content", "document-stage", "justice-panel",
            "justice-record-list");

    private SinglePageLayoutFitter() {
    }

    /**
     * Matches the data-ui-fit value after trimming and lower-casing, so " Page " also requests
     * fitting.
     */
    public static boolean isRequestedBy(UiDocument document) {
        Objects.requireNonNull(document, "document");
        return document.elements().stream().anyMatch(element -> {
            String value = element.attribute("data-ui-fit").trim().toLowerCase(Locale.ROOT);
            return "single-page".equals(value) || "page".equals(value);
        });
    }

    public static Result fit(
            LayoutEngine engine,
            UiDocument document,
            ResolvedStyles styles,
            ResponsiveContext viewport) {
        Objects.requireNonNull(engine, "engine");
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(styles, "styles");
        Objects.requireNonNull(viewport, "viewport");
        // Example: if 1.0 and 0.9 overflow but 0.8 fits, refine bisects between 0.8 and 0.9, and
        // the 0.7 to 0.32 steps are never laid out.
        Candidate previous = candidate(engine, document, styles, viewport.withCssPixelScale(SCALE_STEPS[0]));
        if (previous.fits()) return result(previous);
        Candidate best = previous;
        for (int index = 1; index < SCALE_STEPS.length; index++) {
            Candidate current = candidate(engine, document, styles, viewport.withCssPixelScale(SCALE_STEPS[index]));
            // The strict comparison keeps the earlier, larger scale when two steps overflow by the
            // same amount.
            if (current.overflow().amount() < best.overflow().amount()) best = current;
            if (current.fits()) {
                // previous is the last failing step, so it becomes the upper bound of the
                // bisection.
                return result(refine(engine, document, styles, viewport, previous.context().cssPixelScale(), current));
            }
            previous = current;
        }
        // Reached only when even MIN_CSS_PIXEL_SCALE overflows; the least-overflowing layout is
        // returned with fitted false.
        return result(best);
    }

    /**
     * Retourne le pire débordement parmi tous les éléments contraints.
     */
    public static double maximumOverflow(LayoutResult layout, ResolvedStyles styles) {
        return maximumOverflowDiagnostic(layout, styles).amount();
    }

    public static OverflowDiagnostic maximumOverflowDiagnostic(
            LayoutResult layout, ResolvedStyles styles) {
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(styles, "styles");
        OverflowDiagnostic maximum = OverflowDiagnostic.none();
        // Only visible boundaries are checked, each against its whole visible subtree; a boundary
        // nested inside another is therefore measured against both.
        for (UiBox box : layout.boxes()) {
            if (!box.visible() || !isBoundary(box.element(), styles.get(box.element()))) continue;
            for (UiBox child : box.children()) {
                maximum = maximum.maximum(descendantOverflow(box, child));
            }
        }
        return maximum;
    }

    private static OverflowDiagnostic descendantOverflow(UiBox boundary, UiBox descendant) {
        // Returning early here also skips the whole subtree, and so does the "ignore" check below.
        if (!descendant.visible()) return OverflowDiagnostic.none();
        if ("ignore".equals(descendant.element().attribute("data-ui-fit").trim().toLowerCase(Locale.ROOT))) {
            return OverflowDiagnostic.none();
        }
        String boundaryName = describe(boundary.element());
        String descendantName = describe(descendant.element());
        // Boundaries marked region, bounded or paged are measured against the area inside border
        // and padding; others use their outer frame.
        boolean contentRegion = usesContentBox(boundary.element());
        double boundaryLeft = contentRegion ? boundary.contentX() : boundary.x();
        double boundaryTop = contentRegion ? boundary.contentY() : boundary.y();
        double boundaryRight = contentRegion ? boundary.contentX() + boundary.contentWidth() : boundary.right();
        double boundaryBottom = contentRegion ? boundary.contentY() + boundary.contentHeight() : boundary.bottom();
        // Each edge yields a non-negative excess and the largest is kept. Example: boundary right
        // edge at 300 and descendant right edge at 312 gives 12 on "right".
        OverflowDiagnostic maximum = new OverflowDiagnostic(
                Math.max(0.0, boundaryLeft - descendant.x()), boundaryName, descendantName, "left");
        maximum = maximum.maximum(new OverflowDiagnostic(
                Math.max(0.0, boundaryTop - descendant.y()), boundaryName, descendantName, "top"));
        maximum = maximum.maximum(new OverflowDiagnostic(
                Math.max(0.0, descendant.right() - boundaryRight), boundaryName, descendantName, "right"));
        maximum = maximum.maximum(new OverflowDiagnostic(
                Math.max(0.0, descendant.bottom() - boundaryBottom), boundaryName, descendantName, "bottom"));
        // Deeper descendants are still compared with the same boundary, not with their direct
        // parent.
        for (UiBox child : descendant.children()) maximum = maximum.maximum(descendantOverflow(boundary, child));
        return maximum;
    }

    private static boolean usesContentBox(fr.renrenix.rp.client.ui.engine.dom.UiElement element) {
        String explicit = element.attribute("data-ui-fit").trim().toLowerCase(Locale.ROOT);
        return "region".equals(explicit) || "bounded".equals(explicit) || "paged".equals(explicit);
    }

    /**
     * Produces "#id" when the id is non-blank; otherwise it produces the tag plus dot-joined
     * classes, such as "div.card.wide".
     */
    private static String describe(fr.renrenix.rp.client.ui.engine.dom.UiElement element) {
        String id = element.id();
        if (!id.isBlank()) return "#" + id;
        String classes = String.join(".", element.classes());
        return element.tagName() + (classes.isBlank() ? "" : "." + classes);
    }

    private static Candidate refine(
            LayoutEngine engine,
            UiDocument document,
            ResolvedStyles styles,
            ResponsiveContext viewport,
            double failingScale,
            Candidate fitting) {
        // Bisection invariant: low is always a scale that fits and high one that failed. Example:
        // low 0.8, high 0.9 gives a middle of 0.85, which replaces low if it fits and high
        // otherwise. After six steps the gap is 0.1/64, about 0.0016.
        double low = fitting.context().cssPixelScale();
        double high = failingScale;
        Candidate best = fitting;
        for (int index = 0; index < REFINEMENT_STEPS; index++) {
            double middle = (low + high) / 2.0;
            Candidate candidate = candidate(engine, document, styles, viewport.withCssPixelScale(middle));
            if (candidate.fits()) {
                low = middle;
                best = candidate;
            } else {
                high = middle;
            }
        }
        return best;
    }

    private static Candidate candidate(
            LayoutEngine engine,
            UiDocument document,
            ResolvedStyles styles,
            ResponsiveContext context) {
        // Each candidate is a complete new layout pass at the given scale, which is why the number
        // of passes is bounded.
        LayoutResult layout = engine.layout(document, styles, context);
        return new Candidate(layout, context, maximumOverflowDiagnostic(layout, styles));
    }

    private static Result result(Candidate candidate) {
        return new Result(candidate.layout(), candidate.context().cssPixelScale(), candidate.fits(),
                candidate.overflow().amount(), candidate.overflow());
    }

    /**
     * Checks run in this order: explicit data-ui-fit values, then auto or scroll on any overflow
     * property, then listed classes, then scroll-like class names.
     */
    private static boolean isBoundary(fr.renrenix.rp.client.ui.engine.dom.UiElement element, ComputedStyle style) {
        String explicit = element.attribute("data-ui-fit").trim().toLowerCase(Locale.ROOT);
        if ("page".equals(explicit) || "single-page".equals(explicit) || "region".equals(explicit)
                || "bounded".equals(explicit) || "paged".equals(explicit)) return true;
        String overflowX = style.value("overflow-x").trim().toLowerCase(Locale.ROOT);
        String overflowY = style.value("overflow-y").trim().toLowerCase(Locale.ROOT);
        String overflow = style.value("overflow").trim().toLowerCase(Locale.ROOT);
        if ("auto".equals(overflowY) || "scroll".equals(overflowY)
                || "auto".equals(overflowX) || "scroll".equals(overflowX)
                || "auto".equals(overflow) || "scroll".equals(overflow)) return true;
        for (String className : STRUCTURAL_BOUNDARIES) {
            if (element.hasClass(className)) return true;
        }
        for (String className : element.classes()) {
            String token = className.toLowerCase(Locale.ROOT);
            // Class names such as "chat-scroll" or "x-scroll-region-y" count as boundaries,
            // compared case-insensitively.
            if (token.contains("scroll-region") || (token.endsWith("-scroll"))) return true;
        }
        return false;
    }

    private record Candidate(LayoutResult layout, ResponsiveContext context, OverflowDiagnostic overflow) {
        private boolean fits() {
            // A candidate fits when its worst overflow is at or below OVERFLOW_TOLERANCE.
            return overflow.amount() <= OVERFLOW_TOLERANCE;
        }
    }

    public record Result(LayoutResult layout, double cssPixelScale, boolean fitted, double maximumOverflow,
                         OverflowDiagnostic overflowDiagnostic) {
        /**
         * Rejects a non-positive or non-finite scale and a negative or non-finite overflow.
         */
        public Result {
            Objects.requireNonNull(layout, "layout");
            Objects.requireNonNull(overflowDiagnostic, "overflowDiagnostic");
            if (!Double.isFinite(cssPixelScale) || cssPixelScale <= 0.0) {
                throw new IllegalArgumentException("cssPixelScale must be finite and positive");
            }
            if (!Double.isFinite(maximumOverflow) || maximumOverflow < 0.0) {
                throw new IllegalArgumentException("maximumOverflow must be finite and positive");
            }
        }
    }

    /** Diagnostic conservant le plus grand débordement détecté. */
    public record OverflowDiagnostic(double amount, String boundary, String descendant, String edge) {
        public OverflowDiagnostic {
            if (!Double.isFinite(amount) || amount < 0.0) {
                throw new IllegalArgumentException("amount must be finite and non-negative");
            }
            // Null labels become empty strings, so toString never prints "null".
            boundary = Objects.requireNonNullElse(boundary, "");
            descendant = Objects.requireNonNullElse(descendant, "");
            edge = Objects.requireNonNullElse(edge, "");
        }

        private static OverflowDiagnostic none() {
            return new OverflowDiagnostic(0.0, "", "", "");
        }

        private OverflowDiagnostic maximum(OverflowDiagnostic other) {
            // On equal amounts this is kept, so the first edge checked wins, in the order left,
            // top, right, bottom.
            return other.amount > amount ? other : this;
        }

        @Override
        public String toString() {
            // Example output: "#panel <- div.row (right +12.0)".
            if (amount <= 0.0) return "none";
            return boundary + " <- " + descendant + " (" + edge + " +" + amount + ")";
        }
    }
}
