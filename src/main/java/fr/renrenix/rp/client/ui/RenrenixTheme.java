/*
 * Holds the shared visual constants (palette, spacing, radii and motion values) and derives a
 * Layout from the screen size. layout() treats a screen as compact when it is below 520 wide or
 * 320 tall, and as spacious when it is at least 960x540. It then picks the edge margin, gap,
 * header height, dialog limits and a scale from that class and the raw size. The records only
 * carry values.
 */
package fr.renrenix.rp.client.ui;

import net.minecraft.class_3532;

public final class RenrenixTheme {
    public static final Palette COLORS = new Palette(
            0xFF0D0715,
            0xF2170C24,
            0xF2221331,
            0xF238204A,
            0xF22D193E,
            0xFFF5C84C,
            0xFFC49F3D,
            0xFF824AA0,
            0xFFB27BCF,
            0xFFF7F2FF,
            0xFFC4BAD4,
            0xFFE06373,
            0xFF5DDB8A,
            0xFFF5C84C
    );

    public static final Spacing SPACE = new Spacing(4, 8, 12, 18, 24, 32);
    public static final Radius RADIUS = new Radius(5, 8, 12, 16);
    public static final Motion MOTION = new Motion(90, 150, 220);

    private RenrenixTheme() {
    }

    /**
     * Sizes below 1 are raised to 1, so the divisions and clamps work on positive numbers.
     */
    public static Layout layout(int screenWidth, int screenHeight) {
        int safeWidth = Math.max(1, screenWidth);
        int safeHeight = Math.max(1, screenHeight);
        boolean compact = safeWidth < 520 || safeHeight < 320;
        boolean spacious = safeWidth >= 960 && safeHeight >= 540;
        // For 640x360, edge = 360/34 = 10, the gap is medium (12) since the screen is neither
        // compact nor spacious, the header is 360/11 = 32, the dialog limits are 620 by 340, and a
        // raw scale of 0.667 is raised to 0.72.
        int edge = class_3532.method_15340(Math.min(safeWidth, safeHeight) / 34, 8, 24);
        int gap = compact ? SPACE.small() : spacious ? SPACE.large() : SPACE.medium();
        int header = class_3532.method_15340(safeHeight / 11, 32, spacious ? 50 : 44);
        int dialogMaxWidth = compact ? safeWidth - edge * 2 : Math.min(760, safeWidth - edge * 2);
        int dialogMaxHeight = Math.min(520, safeHeight - edge * 2);
        float scale = class_3532.method_15363(Math.min(safeWidth / 960.0F, safeHeight / 540.0F), 0.72F, 1.12F);
        // The 240 and 180 floors apply even when the screen itself is smaller than that.
        return new Layout(
                edge,
                gap,
                header,
                Math.max(240, dialogMaxWidth),
                Math.max(180, dialogMaxHeight),
                scale,
                compact,
                spacious
        );
    }

    public record Palette(
            int ink,
            int surface,
            int surfaceSoft,
            int surfaceHover,
            int card,
            int gold,
            int goldSoft,
            int purple,
            int purpleLight,
            int text,
            int muted,
            int danger,
            int success,
            int warning
    ) {
    }

    public record Spacing(int tiny, int small, int medium, int large, int xlarge, int huge) {
    }

    public record Radius(int small, int medium, int large, int pill) {
    }

    public record Motion(int quickMs, int normalMs, int deliberateMs) {
    }

    public record Layout(
            int edge,
            int gap,
            int headerHeight,
            int dialogMaxWidth,
            int dialogMaxHeight,
            float scale,
            boolean compact,
            boolean spacious
    ) {
    }
}
