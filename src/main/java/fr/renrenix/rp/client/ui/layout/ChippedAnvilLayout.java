/*
 * Centers an anvil panel in the viewport, with smaller compact sizes when the viewport is under
 * 640x400. It precomputes 39 slot positions in menu order: three station slots, then a 3x9 grid
 * row by row, then one more row of nine. Slot and card coordinates are relative to the panel,
 * while closeX, controlsY and helpTop add the panel origin. inventoryTray depends on this order,
 * taking index 3 as the first grid slot and 38 as the last. nearest scans the same list to move
 * focus in a direction.
 */
package fr.renrenix.rp.client.ui.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/** Owns the Chipped anvil viewport arithmetic and menu-slot order. */
public record ChippedAnvilLayout(
        int left,
        int top,
        int width,
        int height,
        boolean compact,
        int statusY,
        int inventoryLabelY,
        List<Point> slots) {

    public record Point(int x, int y) {
    }

    public record Rect(int x, int y, int width, int height) {
    }

    /** Scaled-render origin that centers a glyph within a fixed frame. */
    public record GlyphOffset(float x, float y) {
    }

    /**
     * Computes the origin that centers a glyph's bounds, scaled, within a square of the given
     * diameter; falls back to the square's center when the bounds are not finite.
     */
    public static GlyphOffset centerGlyph(double minX, double minY, double maxX, double maxY,
                                          float scale, int diameter) {
        // Any NaN or infinite bound puts the origin at the frame's center instead of propagating
        // NaN into the render offset.
        if (!Double.isFinite(minX) || !Double.isFinite(minY)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY)) {
            return new GlyphOffset(diameter / 2.0F, diameter / 2.0F);
        }
        // Subtracts the scaled bounds' midpoint from the frame center; bounds 0..8 on x at scale 2
        // in a diameter of 20 give 10 - 8 = 2.
        return new GlyphOffset(
                (float) (diameter / 2.0 - (minX + maxX) * scale / 2.0),
                (float) (diameter / 2.0 - (minY + maxY) * scale / 2.0));
    }

    public static ChippedAnvilLayout at(int viewportWidth, int viewportHeight) {
        boolean compact = viewportWidth < 640 || viewportHeight < 400;
        // The width is capped at the viewport width minus 8, leaving at least 4 on each side when
        // the viewport is narrower than the preferred panel.
        int width = Math.min(compact ? 440 : 556, viewportWidth - 8);
        int height = compact ? 232 : 346;
        int top = (viewportHeight - height) / 2;
        int left = (viewportWidth - width) / 2;
        ArrayList<Point> slots = new ArrayList<>(39);
        int stationY = compact ? 70 : 101;
        int inset = compact ? 14 : 24;
        int gap = compact ? 12 : 18;
        // Three cards share the width left after both insets and two gaps; a full-size 556 panel
        // gives (556 - 48 - 36) / 3 = 157.
        int cardWidth = (width - 2 * inset - 2 * gap) / 3;
        // one slot centered in each of the three station cards
        for (int index = 0; index < 3; index++) {
            // Subtracting 8 centers a 16-wide slot in its card; the first full-size station slot
            // lands at 24 + 78 - 8 = 94.
            slots.add(new Point(inset + index * (cardWidth + gap) + cardWidth / 2 - 8, stationY));
        }
        int step = compact ? 20 : 24;
        // The nine columns span 8 steps plus one 16-wide slot, and this centers that span; a 556
        // panel gives (556 - 208) / 2 = 174.
        int gridX = (width - (8 * step + 16)) / 2;
        int gridY = compact ? 140 : 199;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                slots.add(new Point(gridX + column * step, gridY + row * step));
            }
        }
        // The final row uses the grid's columns but a fixed y below the grid, leaving a gap after
        // the three grid rows.
        for (int column = 0; column < 9; column++) {
            slots.add(new Point(gridX + column * step, compact ? 206 : 277));
        }
        return new ChippedAnvilLayout(
                left,
                top,
                width,
                height,
                compact,
                compact ? 99 : 146,
                compact ? 119 : 178,
                List.copyOf(slots));
    }

    public int closeX() {
        return left + width - 40;
    }

    public Rect headerIcon() {
        return new Rect(12, 9, 28, 28);
    }

    public int headerTextX() {
        return 48;
    }

    public int headerRuleY() {
        return 40;
    }

    public int footerRuleY() {
        return height - 6;
    }

    public int controlsY() {
        return top + 6;
    }

    public int helpTop() {
        return top + 48;
    }

    public int helpHeight() {
        return height - 61;
    }

    public Rect workbench() {
        int inset = compact ? 10 : 18;
        return new Rect(inset, compact ? 42 : 62, width - 2 * inset, compact ? 74 : 106);
    }

    public Rect inventoryTray() {
        // Indices 3 and 38 are the first grid slot and the last slot of the final row; 6 of
        // padding on each side of a 16-wide slot explains the +28.
        Point first = slots.get(3);
        Point last = slots.get(38);
        return new Rect(first.x - 6, first.y - 6, last.x - first.x + 28, last.y - first.y + 28);
    }

    public int slotLabelY() {
        return compact ? 47 : 72;
    }

    public List<Rect> stationCards() {
        int inset = compact ? 14 : 24;
        int gap = compact ? 12 : 18;
        // This repeats the card arithmetic from at, so each station slot placed there stays
        // centered in its card; both places must change together.
        int cardWidth = (width - 2 * inset - 2 * gap) / 3;
        ArrayList<Rect> cards = new ArrayList<>(3);
        for (int index = 0; index < 3; index++) {
            cards.add(new Rect(inset + index * (cardWidth + gap), compact ? 44 : 66,
                    cardWidth, compact ? 50 : 68));
        }
        return List.copyOf(cards);
    }

    /** Returns the nearest strictly-ahead slot in the requested cardinal menu direction. */
    public int nearest(int origin, int horizontal, int vertical, IntPredicate allowed) {
        // Only slots strictly ahead along (horizontal, vertical) are considered. The score is
        // forward distance squared plus four times the squared sideways offset, and a slot exactly
        // in line beats any off-line slot. When nothing qualifies, origin is returned. Example
        // moving right: a slot at dx 24, dy 0 (score 576, aligned) wins over one at dx 10, dy 10
        // (score 500, not aligned).
        Point start = slots.get(origin);
        int found = origin;
        long best = Long.MAX_VALUE;
        boolean bestAligned = false;
        for (int index = 0; index < slots.size(); index++) {
            if (!allowed.test(index)) {
                continue;
            }
            Point p = slots.get(index);
            int dx = p.x - start.x;
            int dy = p.y - start.y;
            int forward = dx * horizontal + dy * vertical;
            if (forward <= 0) {
                continue;
            }
            int cross = horizontal != 0 ? dy : dx;
            long distance = (long) forward * forward + 4L * cross * cross;
            boolean aligned = cross == 0;
            // Because && binds tighter than ||, an aligned candidate replaces an unaligned best
            // outright, and otherwise distance decides only between candidates of the same
            // alignment.
            if (aligned && !bestAligned || aligned == bestAligned && distance < best) {
                best = distance;
                found = index;
                bestAligned = aligned;
            }
        }
        return found;
    }
}
