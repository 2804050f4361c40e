/*
 * Sizes a centered book from the viewport, capped at 720x420, with one or two page columns. Text
 * boundaries, meaning margins, text top and bottom and the folio line, are then derived as
 * fractions of the page width and book height. pageX places each column after a 6-pixel border.
 * textX adds the wider outer margin on column 0 and the inner margin on other columns, so the fold
 * sides stay narrower.
 */
package fr.renrenix.rp.client.ui.layout;

/** Derives parchment text boundaries from the book rectangle itself. */
public record GrimoireBookLayout(
        int x,
        int y,
        int width,
        int height,
        int pageWidth,
        int columns,
        int controlsY,
        int controlWidth,
        int artSize) {

    /**
     * Uses two pages when the available width and height allow it; on that path the
     * height is reduced so the book keeps a 3:2 width-to-height ratio.
     */
    public static GrimoireBookLayout at(int viewportWidth, int viewportHeight) {
        int availableWidth = Math.max(1, Math.min(720, viewportWidth - 20));
        int h = Math.max(1, Math.min(420, viewportHeight - 40));
        int columns = availableWidth >= 380 && h >= 220 ? 2 : 1;
        // Example: a 1000x600 viewport gives available width 720 and h 420, so two columns with w
        // = min(720, 630) = 630; h then stays 420. A single page is 0.86 of the height wide, but
        // at least 140.
        int w = Math.min(availableWidth, columns == 2 ? (int) (h * 1.5D)
                : Math.max(140, (int) (h * 0.86D)));
        if (columns == 2) {
            h = Math.min(h, (int) (w / 1.5D));
        }
        int x = (viewportWidth - w) / 2;
        // 32 pixels are reserved below the book for the controls row before centering, and y never
        // goes above 4.
        int y = Math.max(4, (viewportHeight - h - 32) / 2);
        // Each page gets an equal share of the width minus the 12-pixel border. Controls sit 7
        // below the book. Art is 32 from a height of 260, 24 from 175, and 0 below that.
        return new GrimoireBookLayout(x, y, w, h, (w - 12) / columns, columns,
                y + h + 7, Math.max(28, Math.min(92, (w - 24) / 3)),
                h >= 260 ? 32 : h >= 175 ? 24 : 0);
    }

    /** Outer page edges are wider than the fold-side edges. */
    public int outerMargin() {
        // Books at least 220 tall use 24% of the page width for the outer margin, smaller ones
        // 20%, never under 14.
        return Math.max(14, (int) Math.ceil(pageWidth * (height >= 220 ? 0.24D : 0.20D)));
    }

    public int innerMargin() {
        return Math.max(12, (int) Math.ceil(pageWidth * 0.07D));
    }

    public int textWidth() {
        return Math.max(12, pageWidth - outerMargin() - innerMargin());
    }

    public int textY() {
        return y + Math.max(10, (int) Math.ceil(height * 0.14D));
    }

    public int textBottom() {
        return y + height - Math.max(16, (int) Math.ceil(height * 0.22D));
    }

    public int textHeight() {
        return Math.max(16, textBottom() - textY());
    }

    public int textX(int column) {
        // Column 0 starts after its outer margin; later columns start after the inner margin at
        // the fold.
        return pageX(column) + (column == 0 ? outerMargin() : innerMargin());
    }

    public int textCenter(int column) {
        return textX(column) + textWidth() / 2;
    }

    public int folioY() {
        return y + height - Math.max(12, (int) Math.ceil(height * 0.16D));
    }

    public int pageX(int column) {
        return x + 6 + column * pageWidth;
    }
}
