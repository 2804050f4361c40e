/*
 * Blends one straight-alpha pixel over another with Porter-Duff source-over on packed integers:
 * alpha in the top byte, then blue, green and red in the low byte. Transparent and opaque sources
 * take shortcuts, and other cases use integer math with rounded division.
 */
package fr.renrenix.rp.client.skinrp;

public final class SkinRpAlphaCompositor {
    private SkinRpAlphaCompositor() {
    }

    /**
     * Porter-Duff source-over for straight-alpha pixels in NativeImage's ABGR integer format.
     */
    public static int overAbgr(int destination, int source) {
        int sourceAlpha = source >>> 24;
        if (sourceAlpha == 0) {
            return destination;
        }
        if (sourceAlpha == 255) {
            return source;
        }

        int destinationAlpha = destination >>> 24;
        int sourceInverse = 255 - sourceAlpha;
        // This is the output alpha times 255, computed as sa*255 + da*(255-sa). Example: sa=128
        // over da=255 gives 32640+32385=65025, so outputAlpha rounds to 255. Because sa is between
        // 1 and 254 here, the value is at least 255, so compositeChannel never divides by zero.
        int alphaNumerator = sourceAlpha * 255 + destinationAlpha * sourceInverse;
        int outputAlpha = divideRounded(alphaNumerator, 255);
        if (outputAlpha == 0) {
            return 0;
        }

        int red = compositeChannel(
                destination & 0xFF,
                destinationAlpha,
                source & 0xFF,
                sourceAlpha,
                sourceInverse,
                alphaNumerator
        );
        int green = compositeChannel(
                (destination >>> 8) & 0xFF,
                destinationAlpha,
                (source >>> 8) & 0xFF,
                sourceAlpha,
                sourceInverse,
                alphaNumerator
        );
        int blue = compositeChannel(
                (destination >>> 16) & 0xFF,
                destinationAlpha,
                (source >>> 16) & 0xFF,
                sourceAlpha,
                sourceInverse,
                alphaNumerator
        );

        return (outputAlpha << 24) | (blue << 16) | (green << 8) | red;
    }

    private static int compositeChannel(
            int destinationChannel,
            int destinationAlpha,
            int sourceChannel,
            int sourceAlpha,
            int sourceInverse,
            int alphaNumerator
    ) {
        // Adds the premultiplied contributions and divides by the alpha numerator to return to
        // straight alpha. The largest sum is about 2*255^3, which fits in an int. Example: red 200
        // at alpha 128 over opaque black gives 6528000/65025, which rounds to 100.
        int premultiplied = sourceChannel * sourceAlpha * 255
                + destinationChannel * destinationAlpha * sourceInverse;
        return divideRounded(premultiplied, alphaNumerator);
    }

    private static int divideRounded(int value, int divisor) {
        // Adding half the divisor makes the non-negative quotient round to nearest.
        return (value + divisor / 2) / divisor;
    }
}
