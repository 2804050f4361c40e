/*
 * Computes a centred panel from the viewport size, with a 8-pixel margin per side and a cap of 430
 * by 380. It then splits a family count into pages of as many 30-pixel rows as fit.
 */
package fr.renrenix.rp.client.screen;

public record ArcherQuiverLayout(int x, int y, int width, int height, int rows) {
    public static ArcherQuiverLayout of(int viewportWidth, int viewportHeight) {
        int width = Math.max(1, Math.min(430, viewportWidth - 16));
        int height = Math.max(1, Math.min(380, viewportHeight - 16));
        return new ArcherQuiverLayout(
                (viewportWidth - width) / 2,
                (viewportHeight - height) / 2,
                width,
                height,
                Math.max(1, (height - 136) / 30)
        );
    }

    public int pages(int families) {
        // Ceiling division that yields at least one page. For example, 7 families over 3 rows
        // gives (7 + 2) / 3 = 3 pages, and 0 families gives 1.
        return Math.max(1, (Math.max(0, families) + rows - 1) / rows);
    }

    public int clampPage(int page, int families) {
        return Math.max(0, Math.min(pages(families) - 1, page));
    }
}
