package fr.renrenix.rp.client.screen;

import net.minecraft.class_332;

/**
 * Draws the square marker used for players on the administration map.
 *
 * <p>The yaw is ignored, so the marker never rotates. {@link #geometry} exposes
 * the same bounds that {@link #draw} uses, so hit-testing can match the drawn
 * shape.</p>
 */
final class AdminMapPlayerMarkerRenderer {
    private AdminMapPlayerMarkerRenderer() {
    }

    /**
     * The yaw is accepted but never read. Translating to the marker centre lets the two fills be
     * drawn symmetrically around the origin.
     */
    static void draw(class_332 context, double centerX, double centerY, float ignoredYaw, double zoom, Tone tone) {
        MarkerGeometry marker = geometry(centerX, centerY, zoom);
        // A null tone is drawn in the OTHER colour.
        Tone safeTone = tone == null ? Tone.OTHER : tone;
        int halfWidth = marker.width() / 2;
        int halfHeight = marker.height() / 2;
        // Keep the translation local to this marker: a dark border, then the tone fill.
        context.method_51448().method_22903();
        try {
            context.method_51448().method_22904(marker.centerX(), marker.centerY(), 250);
            context.method_25294(-halfWidth, -halfHeight, halfWidth, halfHeight, 0xE6070A13);
            // The fill is inset by one pixel, which leaves a one-pixel dark border. At the minimum
            // size of 2, halfWidth is 1 and the fill is empty, so only the border shows.
            context.method_25294(-halfWidth + 1, -halfHeight + 1, halfWidth - 1, halfHeight - 1, safeTone.argb);
        } finally {
            context.method_51448().method_22909();
        }
    }

    static MarkerGeometry geometry(double centerX, double centerY, double zoom) {
        // The rounded value is the full side, made even so that halving loses nothing. For
        // example, 4.6 rounds to 5 and is bumped to 6, so halfWidth is 3.
        int diameter = centeredEvenSize((int) Math.round(AdminMapLayout.markerRadius(zoom)));
        return new MarkerGeometry(centerX, centerY, diameter, diameter);
    }

    /**
     * Clamps to at least 2, then rounds odd values up. Keeping the size even keeps draw() and the
     * geometry bounds identical.
     */
    private static int centeredEvenSize(int requested) {
        int clean = Math.max(2, requested);
        return (clean & 1) == 0 ? clean : clean + 1;
    }

    enum Tone {
        SELF(0xFFFFD76A),
        OTHER(0xFF75E6FF),
        VANISHED(0xC7FF8AFF);

        private final int argb;

        Tone(int argb) {
            this.argb = argb;
        }
    }

    /** Square outer bounds expressed in floating map coordinates. */
    record MarkerGeometry(double centerX, double centerY, int width, int height) {
        double left() {
            return centerX - width / 2.0;
        }

        double top() {
            return centerY - height / 2.0;
        }

        double right() {
            return centerX + width / 2.0;
        }

        double bottom() {
            return centerY + height / 2.0;
        }

        double hoverRadius() {
            // Half the marker size plus a small picking margin.
            return height / 2.0 + 2.0;
        }
    }
}
