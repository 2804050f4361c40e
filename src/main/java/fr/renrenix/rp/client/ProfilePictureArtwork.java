/*
 * Maps profile picture ids to the pixel box of their content inside a 32×32 texture and fits that
 * box into a screen area. bounds falls back to the whole texture for unknown ids. centered scales
 * the chosen box uniformly until its larger side fills the available square, then centers it in
 * the given box. It returns both the screen rectangle and the source region to draw from.
 */
package fr.renrenix.rp.client;

import java.util.Map;

/** Content bounds of the profile picture textures, used to center their visible part. */
public final class ProfilePictureArtwork {
    public static final int TEXTURE_SIZE = 32;
    public static final int MIN_VISIBLE_ALPHA = 64;

    private static final Map<String, Bounds> BOUNDS = Map.ofEntries(
        Map.entry("library_book", new Bounds(8, 4, 27, 27)),
        Map.entry("crystal_ball", new Bounds(7, 4, 24, 27)),
        Map.entry("grimoire", new Bounds(3, 5, 21, 28)),
        Map.entry("divine_light", new Bounds(9, 3, 27, 25)),
        Map.entry("sword", new Bounds(9, 2, 20, 25)),
        Map.entry("fleur_de_lys", new Bounds(3, 3, 20, 25)),
        Map.entry("alchemy_potion", new Bounds(7, 4, 25, 27)),
        Map.entry("royal_shield", new Bounds(6, 5, 24, 28)),
        Map.entry("crown", new Bounds(2, 8, 26, 26)),
        Map.entry("quill_scroll", new Bounds(7, 3, 26, 25)),
        Map.entry("tankard", new Bounds(5, 4, 26, 27)),
        Map.entry("crescent_moon", new Bounds(3, 4, 27, 27))
    );

    private static final Bounds FULL_TEXTURE = new Bounds(0, 0, TEXTURE_SIZE - 1, TEXTURE_SIZE - 1);

    private ProfilePictureArtwork() {
    }

    public static Bounds bounds(String id) {
        return BOUNDS.getOrDefault(id, FULL_TEXTURE);
    }

    public static Placement centered(String id, int boxX, int boxY, int boxWidth, int boxHeight, int maximumSize) {
        Bounds bounds = bounds(id);
        // The available square is the smaller box side, capped by maximumSize and never below 1,
        // so a zero or negative box still yields at least a 1-pixel result.
        int available = Math.max(1, Math.min(Math.min(boxWidth, boxHeight), maximumSize));
        // Example for crown: bounds 2,8 to 26,26 are 25×19. With 50 available, the scale is
        // min(2.0, 2.63) = 2.0, giving 50×38. In a 60×60 box at 0,0 the position is 5,11.
        float scale = Math.min((float) available / bounds.width(), (float) available / bounds.height());
        int width = Math.max(1, Math.round(bounds.width() * scale));
        int height = Math.max(1, Math.round(bounds.height() * scale));
        int x = boxX + (boxWidth - width) / 2;
        int y = boxY + (boxHeight - height) / 2;
        return new Placement(x, y, width, height, bounds.minX(), bounds.minY(), bounds.width(), bounds.height());
    }

    /**
     * Both ends of a bound are inclusive, hence the +1 in width and height; FULL_TEXTURE, 0 to 31,
     * is 32 wide.
     */
    public record Bounds(int minX, int minY, int maxX, int maxY) {
        public int width() {
            return maxX - minX + 1;
        }

        public int height() {
            return maxY - minY + 1;
        }
    }

    public record Placement(
        int x,
        int y,
        int width,
        int height,
        int sourceX,
        int sourceY,
        int sourceWidth,
        int sourceHeight
    ) {
    }
}
