/*
 * Turns a viewport size into a screen layout: the width picks a breakpoint, which sets margins,
 * bar heights and navigation width, and a centered shell is stacked into header, body and footer,
 * with the body split into navigation, main and an optional inspector. Most sizes snap down to
 * multiples of 8 through gridSize. workspaceIn lays out at the origin and then shifts every
 * rectangle, and columns splits any rectangle by integer weights.
 */
package fr.renrenix.rp.client.ui.design;

import java.util.Arrays;

public final class UiGrid {
    private UiGrid() {
    }

    public static Workspace workspace(int viewportWidth, int viewportHeight) {
        int safeWidth = Math.max(1, viewportWidth);
        int safeHeight = Math.max(1, viewportHeight);
        // Width alone picks the breakpoint: below 640 is COMPACT, 640 to 879 is REGULAR, and 880
        // and up is WIDE.
        Breakpoint breakpoint = safeWidth < 640 ? Breakpoint.COMPACT
                : safeWidth < 880 ? Breakpoint.REGULAR : Breakpoint.WIDE;
        int edge = breakpoint == Breakpoint.COMPACT ? 8 : breakpoint == Breakpoint.REGULAR ? 16 : 24;
        UiRect viewport = new UiRect(0, 0, safeWidth, safeHeight);
        UiRect safeArea = viewport.inset(edge);
        // The shell is capped at 1536 by 920, snapped down to 8 and centered in the safe area.
        int shellWidth = gridSize(Math.min(safeArea.width(), 1536));
        int shellHeight = gridSize(Math.min(safeArea.height(), 920));
        UiRect shell = safeArea.centered(shellWidth, shellHeight);
        int headerHeight = breakpoint == Breakpoint.COMPACT ? 40 : 64;
        int footerHeight = breakpoint == Breakpoint.COMPACT ? 40 : 56;
        int gap = 8;
        int structuralHeight = headerHeight + footerHeight + gap * 2;
        // If both bars and their two gaps don't fit, each bar becomes a quarter of the shell
        // height snapped to 8, with a floor of 24: a 100-high shell needs 64+56+16=136, so both
        // bars get 24.
        if (structuralHeight > shell.height()) {
            headerHeight = Math.max(24, gridSize(shell.height() / 4));
            footerHeight = headerHeight;
        }
        UiRect header = new UiRect(shell.x(), shell.y(), shell.width(), Math.min(headerHeight, shell.height()));
        // The footer may not start above the header's bottom, and the body sits one gap from each
        // bar; the min and max clamps give a crowded shell a zero-height body rather than a
        // negative one.
        int footerY = Math.max(header.bottom(), shell.bottom() - footerHeight);
        UiRect footer = new UiRect(shell.x(), footerY, shell.width(), shell.bottom() - footerY);
        int bodyY = Math.min(footer.y(), header.bottom() + gap);
        int bodyBottom = Math.max(bodyY, footer.y() - gap);
        UiRect body = new UiRect(shell.x(), bodyY, shell.width(), bodyBottom - bodyY);
        int navigationWidth = breakpoint == Breakpoint.COMPACT ? 56
                : breakpoint == Breakpoint.REGULAR ? 160 : 224;
        // Navigation is capped at a third of the body. A 1872-wide WIDE body keeps 224, the
        // inspector gets min(320, gridSize(468)=464)=320, and main gets 1872-224-320-16=1312.
        navigationWidth = Math.min(gridSize(navigationWidth), gridSize(body.width() / 3));
        boolean showInspector = breakpoint == Breakpoint.WIDE && body.width() >= 800;
        int inspectorWidth = showInspector ? Math.min(320, gridSize(body.width() / 4)) : 0;
        int columnGapCount = showInspector ? 2 : 1;
        int mainWidth = Math.max(0, body.width() - navigationWidth - inspectorWidth - gap * columnGapCount);
        UiRect navigation = new UiRect(body.x(), body.y(), navigationWidth, body.height());
        UiRect main = new UiRect(navigation.right() + gap, body.y(), mainWidth, body.height());
        UiRect inspector = showInspector
                ? new UiRect(main.right() + gap, body.y(), inspectorWidth, body.height())
                : new UiRect(body.right(), body.y(), 0, body.height());
        return new Workspace(breakpoint, viewport, safeArea, shell, header, body, navigation, main, inspector,
                footer, gap);
    }

    public static Workspace workspaceIn(UiRect viewportBounds) {
        if (viewportBounds == null) {
            throw new IllegalArgumentException("viewportBounds must not be null");
        }
        // The breakpoint depends only on the size of the bounds, never on their position.
        return workspace(viewportBounds.width(), viewportBounds.height())
                .translate(viewportBounds.x(), viewportBounds.y());
    }

    public static UiRect[] columns(UiRect bounds, int gap, int... weights) {
        if (bounds == null) {
            throw new IllegalArgumentException("bounds must not be null");
        }
        if (weights == null || weights.length == 0
                || Arrays.stream(weights).anyMatch(weight -> weight <= 0)) {
            throw new IllegalArgumentException("at least one strictly positive weight is required");
        }
        int requestedGap = Math.max(0, gap);
        // Gaps are clamped so that they alone fit in the width: three columns in a 10-wide
        // rectangle with gap 8 get gap min(8, 10/2)=5, which leaves 0 for the columns.
        int cleanGap = weights.length <= 1 ? 0 : Math.min(requestedGap, bounds.width() / (weights.length - 1));
        int gapWidth = cleanGap * (weights.length - 1);
        int available = Math.max(0, bounds.width() - gapWidth);
        long totalWeight = Arrays.stream(weights).asLongStream().sum();
        UiRect[] result = new UiRect[weights.length];
        int cursor = bounds.x();
        int allocated = 0;
        long cumulativeWeight = 0;
        for (int index = 0; index < weights.length; index++) {
            cumulativeWeight += weights[index];
            // Each right edge comes from the cumulative weight in long arithmetic, so rounding
            // doesn't accumulate, and the last column takes the remainder. Width 100, gap 10 and
            // weights 1,2,1 give available 80 and widths 20, 40 and 20 at offsets 0, 30 and 80.
            int cumulativeWidth = index == weights.length - 1 ? available
                    : (int) (available * cumulativeWeight / totalWeight);
            int width = Math.max(0, cumulativeWidth - allocated);
            result[index] = new UiRect(cursor, bounds.y(), width, bounds.height());
            allocated += width;
            cursor += width + cleanGap;
        }
        return result;
    }

    public static int snapDown(int value) {
        if (value <= 0) {
            return 0;
        }
        return value - (value % 8);
    }

    public static int snapNearest(int value) {
        // Halves round up: 12 gives 16, 11 gives 8, and -12 gives -8 because Math.round turns -1.5
        // into -1.
        return Math.round(value / 8.0F) * 8;
    }

    private static int gridSize(int value) {
        int snapped = snapDown(value);
        // Values from 1 to 7 would snap to 0, so they are kept as they are (5 stays 5); negative
        // values give 0.
        return snapped > 0 ? snapped : Math.max(0, value);
    }

    public enum Breakpoint {
        COMPACT, REGULAR, WIDE
    }

    public record Workspace(
            Breakpoint breakpoint,
            UiRect viewport,
            UiRect safeArea,
            UiRect shell,
            UiRect header,
            UiRect body,
            UiRect navigation,
            UiRect main,
            UiRect inspector,
            UiRect footer,
            int gap) {
        public boolean hasInspector() {
            return !inspector.isEmpty();
        }

        public Workspace translate(int deltaX, int deltaY) {
            return new Workspace(breakpoint,
                    viewport.translate(deltaX, deltaY),
                    safeArea.translate(deltaX, deltaY),
                    shell.translate(deltaX, deltaY),
                    header.translate(deltaX, deltaY),
                    body.translate(deltaX, deltaY),
                    navigation.translate(deltaX, deltaY),
                    main.translate(deltaX, deltaY),
                    inspector.translate(deltaX, deltaY),
                    footer.translate(deltaX, deltaY),
                    gap);
        }
    }
}
