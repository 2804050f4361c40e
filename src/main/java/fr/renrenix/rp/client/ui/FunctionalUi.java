/*
 * Provides flat, stateless drawing helpers and rectangle layout math for simple screens. A caller
 * derives a Canvas from the viewport and carves it into Rect rows, button strips or a bottom bar,
 * then paints each Rect with the matching helper. Every helper draws straight into the given
 * class_332, using the shared color constants and the client's current text renderer. Rect forces
 * its size to at least 1x1, so the layout helpers return one-pixel boxes rather than empty or
 * negative ones.
 */
package fr.renrenix.rp.client.ui;

import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_5481;

/** Primitives de rendu volontairement simples, nettes et dépendantes seulement des dimensions effectives. */
public final class FunctionalUi {
    public static final int BACKGROUND = 0xE0101010;
    public static final int WORLD_OVERLAY = 0xB0101010;
    public static final int TEXT = 0xFFE8E8E8;
    public static final int MUTED = 0xFFB0B0B0;
    public static final int CONTROL = 0xFF242424;
    public static final int CONTROL_HOVER = 0xFF303030;
    public static final int BORDER = 0xFF707070;
    public static final int FOCUS = 0xFFF0F0F0;
    public static final int DISABLED = 0xFF555555;
    public static final int ERROR = 0xFFD0A0A0;

    /**
     * wrapped() steps down by LINE_HEIGHT per line, and its return value uses the same step.
     */
    public static final int LINE_HEIGHT = 12;
    public static final int CONTROL_HEIGHT = 22;
    public static final int GAP = 6;

    private FunctionalUi() {
    }

    /**
     * The margin is the smaller viewport side divided by 32, clamped to 8..14. For 640x360, 360/32
     * = 11, which gives a canvas of (11, 11, 618, 338). For 100x50, 50/32 = 1 is raised to 8,
     * which gives 84x34.
     */
    public static Canvas canvas(int viewportWidth, int viewportHeight) {
        int margin = class_3532.method_15340(Math.min(viewportWidth, viewportHeight) / 32, 8, 14);
        return new Canvas(margin, margin, Math.max(1, viewportWidth - margin * 2), Math.max(1, viewportHeight - margin * 2));
    }

    /**
     * When the world is visible nothing is painted, so the world shows through unchanged.
     */
    public static void background(class_332 context, int width, int height, boolean worldVisible) {
        if (!worldVisible) {
            context.method_25294(0, 0, width, height, BACKGROUND);
        }
    }

    public static void title(class_332 context, String value, int x, int y) {
        draw(context, value, x, y, TEXT);
    }

    public static void label(class_332 context, String value, int x, int y) {
        draw(context, value, x, y, TEXT);
    }

    public static void muted(class_332 context, String value, int x, int y) {
        draw(context, value, x, y, MUTED);
    }

    public static void error(class_332 context, String value, int x, int y) {
        draw(context, value, x, y, ERROR);
    }

    public static void rule(class_332 context, int x, int y, int width) {
        if (width > 0) {
            context.method_25294(x, y, x + width, y + 1, BORDER);
        }
    }

    public static void button(class_332 context, Rect rect, String label, boolean hovered, boolean enabled) {
        // A disabled button ignores hover and always uses the fixed dark fill with the DISABLED
        // border.
        int fill = enabled ? hovered ? CONTROL_HOVER : CONTROL : 0xFF1A1A1A;
        int border = enabled ? hovered ? FOCUS : BORDER : DISABLED;
        context.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(), fill);
        context.method_49601(rect.x(), rect.y(), rect.width(), rect.height(), border);
        class_327 renderer = class_310.method_1551().field_1772;
        class_2561 text = RpText.readable(label == null ? "" : label);
        // Text is clipped to the width minus 8, leaving 4 pixels of padding on each side, and
        // never below 1.
        int clippedWidth = Math.max(1, rect.width() - 8);
        String clipped = renderer.method_27523(text.getString(), clippedWidth);
        // The text is centred horizontally but starts at least 4 pixels in. For a width of 100 and
        // text 40 wide, textX = x + 30.
        int textX = rect.x() + Math.max(4, (rect.width() - renderer.method_1727(clipped)) / 2);
        int y = rect.y();
        int height = rect.height();
        // The text is centred vertically against a text height of 9 and stays at least 1 pixel
        // below the top edge.
        int textY = y + Math.max(1, (height - 9) / 2);
        context.method_51439(renderer, RpText.readable(clipped), textX, textY, enabled ? TEXT : MUTED, false);
    }

    public static void field(class_332 context, Rect rect, boolean focused, boolean invalid) {
        context.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(), CONTROL);
        // The border colour follows the priority invalid, then focused, then normal.
        context.method_49601(rect.x(), rect.y(), rect.width(), rect.height(), invalid ? ERROR : focused ? FOCUS : BORDER);
    }

    public static void row(class_332 context, Rect rect, boolean selected, boolean hovered) {
        if (selected || hovered) {
            // Selected takes priority over hovered for the fill. The 1-pixel separator at the
            // bottom is drawn in every state.
            context.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(), selected ? CONTROL_HOVER : CONTROL);
        }
        context.method_25294(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), BORDER);
    }

    public static void slot(class_332 context, Rect rect, boolean selected) {
        context.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(), CONTROL);
        context.method_49601(rect.x(), rect.y(), rect.width(), rect.height(), selected ? FOCUS : BORDER);
    }

    public static void progress(class_332 context, Rect rect, float progress) {
        context.method_25294(rect.x(), rect.y(), rect.right(), rect.bottom(), 0xFF181818);
        context.method_49601(rect.x(), rect.y(), rect.width(), rect.height(), BORDER);
        int innerWidth = Math.max(0, rect.width() - 2);
        // progress is clamped to 0..1 and fills inside the 1-pixel border. For a width of 102 and
        // progress 0.5, the inner width is 100 and the fill is 50.
        int fillWidth = Math.round(innerWidth * class_3532.method_15363(progress, 0.0F, 1.0F));
        if (fillWidth > 0) {
            context.method_25294(rect.x() + 1, rect.y() + 1, rect.x() + 1 + fillWidth, rect.bottom() - 1, MUTED);
        }
    }

    /**
     * Returns the y just below the last drawn line, so calls can be stacked. Null or blank text,
     * or a width or maxLines of zero or less, returns y unchanged. Lines beyond maxLines are
     * dropped.
     */
    public static int wrapped(class_332 context, String value, int x, int y, int width, int maxLines, int color) {
        if (value == null || value.isBlank() || width <= 0 || maxLines <= 0) {
            return y;
        }
        class_327 renderer = class_310.method_1551().field_1772;
        List<class_5481> lines = renderer.method_1728(RpText.readable(value), width);
        int count = Math.min(maxLines, lines.size());
        for (int index = 0; index < count; index++) {
            context.method_51430(renderer, lines.get(index), x, y + index * LINE_HEIGHT, color, false);
        }
        return y + count * LINE_HEIGHT;
    }

    /**
     * Rows are stacked from the top of the area, and the loop stops at the first row that would
     * cross area.bottom(), so fewer than count rows can come back. For a height of 50, rows of 22
     * and a gap of 6, rows start at 0 and 28, and a third row at 56 is dropped. A negative count
     * returns an empty list.
     */
    public static List<Rect> verticalRows(Rect area, int count, int rowHeight, int gap) {
        List<Rect> rows = new ArrayList<>(Math.max(0, count));
        int safeHeight = Math.max(1, rowHeight);
        int safeGap = Math.max(0, gap);
        for (int index = 0; index < count; index++) {
            int y = area.y() + index * (safeHeight + safeGap);
            if (y + safeHeight > area.bottom()) {
                break;
            }
            rows.add(new Rect(area.x(), y, area.width(), safeHeight));
        }
        return List.copyOf(rows);
    }

    /**
     * All buttons get the same floor-divided width, and the last one stretches to area.right() to
     * absorb the remainder. For a width of 100 and a count of 3, each width is (100-12)/3 = 29, x
     * = 0, 35, 70, and the last button is 30 wide.
     */
    public static List<Rect> buttonRow(Rect area, int count) {
        if (count <= 0) {
            return List.of();
        }
        int gap = GAP;
        int width = Math.max(1, (area.width() - gap * (count - 1)) / count);
        List<Rect> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int x = area.x() + index * (width + gap);
            int right = index == count - 1 ? area.right() : x + width;
            result.add(new Rect(x, area.y(), Math.max(1, right - x), area.height()));
        }
        return List.copyOf(result);
    }

    /**
     * A full-width strip of CONTROL_HEIGHT resting on the canvas bottom edge.
     */
    public static Rect bottomBar(Canvas canvas) {
        return new Rect(canvas.x(), canvas.bottom() - CONTROL_HEIGHT, canvas.width(), CONTROL_HEIGHT);
    }

    private static void draw(class_332 context, String value, int x, int y, int color) {
        context.method_51439(
                class_310.method_1551().field_1772,
                RpText.readable(value == null ? "" : value),
                x,
                y,
                color,
                false
        );
    }

    /**
     * Unlike Rect, Canvas does not clamp its size. canvas() supplies the lower bound of 1.
     */
    public record Canvas(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }
        public Rect rect() { return new Rect(x, y, width, height); }

        /**
         * Negative insets count as 0, and the resulting height never drops below 1.
         */
        public Rect inset(int top, int bottom) {
            int safeTop = Math.max(0, top);
            int safeBottom = Math.max(0, bottom);
            return new Rect(x, y + safeTop, width, Math.max(1, height - safeTop - safeBottom));
        }
    }

    public record Rect(int x, int y, int width, int height) {
        /**
         * The compact constructor raises width and height to at least 1 before the fields are set.
         */
        public Rect {
            width = Math.max(1, width);
            height = Math.max(1, height);
        }

        public int right() { return x + width; }
        public int bottom() { return y + height; }

        /**
         * The test is half-open, so the right and bottom edges belong to the next box.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < right() && mouseY >= y && mouseY < bottom();
        }

        /**
         * The inset is capped at half the smaller side. A 10x4 box inset by 5 uses 2 and becomes
         * 6x1.
         */
        public Rect inset(int amount) {
            int safe = Math.max(0, Math.min(amount, Math.min(width, height) / 2));
            return new Rect(x + safe, y + safe, Math.max(1, width - safe * 2), Math.max(1, height - safe * 2));
        }
    }
}
