/*
 * The factory of computes every raster field from the four doubles, while the scissor methods work
 * from x, y, width and height directly.
 */
package fr.renrenix.rp.client.ui.engine.render;

/**
 * Splits a fractional pixel rectangle into integer raster bounds and the remaining fractional
 * translation, while the scissor receives the outward-rounded visual bounds.
 */
record SubpixelBox(
        double x,
        double y,
        double width,
        double height,
        int rasterX,
        int rasterY,
        int rasterWidth,
        int rasterHeight,
        double translateX,
        double translateY
) {
    static SubpixelBox of(double x, double y, double width, double height) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(width) || !Double.isFinite(height)) {
            throw new IllegalArgumentException("Subpixel box must be finite");
        }
        // Floor, not truncation, so x = -0.5 gives rasterX -1 and translateX 0.5; x = 10.3 with
        // width 20.6 gives rasterX 10, rasterWidth 21, translateX 0.3 and scissor edges 10 and 31.
        int rasterX = (int) Math.floor(x);
        int rasterY = (int) Math.floor(y);
        return new SubpixelBox(x, y, width, height,
                rasterX, rasterY,
                (int) Math.round(width), (int) Math.round(height),
                x - rasterX, y - rasterY);
    }

    int scissorLeft() {
        return (int) Math.floor(x);
    }

    int scissorTop() {
        return (int) Math.floor(y);
    }

    int scissorRight() {
        return (int) Math.ceil(x + width);
    }

    int scissorBottom() {
        return (int) Math.ceil(y + height);
    }
}
