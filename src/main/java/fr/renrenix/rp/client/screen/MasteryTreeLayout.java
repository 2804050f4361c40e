package fr.renrenix.rp.client.screen;

import java.util.Collection;

/** Card metrics and frame placement for mastery nodes. */
final class MasteryTreeLayout {
    private MasteryTreeLayout() { }

    static int cardHeight(boolean compact) { return compact ? 60 : 94; }
    /**
     * Compact rows step 60 + 16 = 76, full rows 94 + 20 = 114.
     */
    static int rowStep(boolean compact) { return cardHeight(compact) + (compact ? 16 : 20); }

    /** Collapses hidden rows before rendering so displayed cards keep uniform visual spacing. */
    static int rowOffset(int row, Collection<Integer> visibleRows, boolean compact) {
        // Duplicates count once, and the row itself need not be listed. With visible rows {0, 2,
        // 5}, row 5 sits 2 × 114 = 228 down in full layout.
        long above = visibleRows.stream().distinct().filter(other -> other < row).count();
        return (int) above * rowStep(compact);
    }

    /** Centres and clamps the frame; compact layouts give the graph and the detail panel the full width. */
    static Frame fit(int viewportWidth, int viewportHeight) {
        // Leaves 8 on each side, caps the frame at 1040 by 600, and never goes below 1.
        int width = Math.max(1, Math.min(1040, viewportWidth - 16));
        int height = Math.max(1, Math.min(600, viewportHeight - 16));
        int left = (viewportWidth - width) / 2;
        int top = (viewportHeight - height) / 2;
        // Compact layouts stack the detail panel at the graph's x with the same width. Otherwise,
        // at width 1040 the graph gets 680 and the detail starts 30 past it with width 316.
        boolean compact = width < 960 || height < 340;
        int graphWidth = compact ? width - 28 : width - 360;
        return new Frame(left, top, width, height, compact, left + 14, top + (compact ? 68 : 100), graphWidth,
                Math.max(20, height - (compact ? 104 : 140)), compact ? left + 14 : left + graphWidth + 30,
                compact ? width - 28 : width - graphWidth - 44);
    }

    record Frame(int x, int y, int width, int height, boolean compact, int graphX, int graphY, int graphWidth,
            int graphHeight, int detailX, int detailWidth) { }
}
