/*
 * Computes the centred sub-rectangle of an image whose aspect ratio matches a destination. Drawing
 * that crop scaled to the destination fills it without distortion, trimming the excess axis
 * equally on both sides.
 */
package fr.renrenix.rp.client.ui;

/** Computes centred cover crops for textures. */
public final class TextureCover {

    private TextureCover() {}

    public record Crop(int sourceX, int sourceY, int sourceWidth, int sourceHeight) {}

    /**
     * Returns a centred source crop whose aspect ratio matches the destination.
     */
    public static Crop centered(int imageWidth, int imageHeight,
                                int destinationWidth, int destinationHeight) {
        // Dimensions below 1 are clamped to 1, so neither aspect ratio divides by zero.
        imageWidth = Math.max(1, imageWidth);
        imageHeight = Math.max(1, imageHeight);
        destinationWidth = Math.max(1, destinationWidth);
        destinationHeight = Math.max(1, destinationHeight);
        double destinationAspect = (double) destinationWidth / destinationHeight;
        double imageAspect = (double) imageWidth / imageHeight;
        int sourceX = 0;
        int sourceY = 0;
        int sourceWidth = imageWidth;
        int sourceHeight = imageHeight;
        if (destinationAspect > imageAspect) {
            // Destination is wider than the image: crop vertically.
            sourceHeight = Math.max(1, (int) Math.round(imageWidth / destinationAspect));
            sourceY = (imageHeight - sourceHeight) / 2;
        } else {
            // When the image is at least as wide as the destination, the crop keeps the full
            // height and trims the width. For example, 200x100 into 100x100 gives width
            // round(100*1)=100 and x (200-100)/2=50.
            sourceWidth = Math.max(1, (int) Math.round(imageHeight * destinationAspect));
            sourceX = (imageWidth - sourceWidth) / 2;
        }
        return new Crop(sourceX, sourceY, sourceWidth, sourceHeight);
    }
}
