/*
 * Lays out a notice card. It wraps the title and body at one of five text scales, then derives the
 * line height, body offset and card height. It keeps the largest scale whose card fits the
 * available height, or else the smallest. header centers the icon-plus-title group using the
 * stored lines and scale. readingDurationMillis sets how long a card stays from its text length
 * and an accessibility factor.
 */
package fr.renrenix.rp.client.notifications;

import fr.renrenix.rp.client.font.AdaptiveTextPolicy;

import java.util.List;
import java.util.function.ToIntFunction;

public record GameplayNoticeCardLayout(int width, int height, float textScale, int lineHeight, int bodyY, List<String> titleLines, List<String> bodyLines) {
    public static GameplayNoticeCardLayout resolve(String title, String body, int width, int availableHeight, ToIntFunction<String> uniformMeasure) {
        GameplayNoticeCardLayout fallback = null;
        // Try decreasing text scales until the card fits the available height.
        for (float scale : new float[] {1.5f, 1.375f, 1.25f, 1.125f, 1.0f}) {
            float activeScale = scale;
            // Scales the caller's unscaled width, rounding up, so that wrapping accounts for the
            // larger glyphs at this scale.
            ToIntFunction<String> measure = value -> (int) Math.ceil(uniformMeasure.applyAsInt(value) * activeScale);
            List<String> titleLines = lines(title, Math.max(1, width - 104), measure);
            List<String> bodyLines = lines(body, Math.max(1, width - 24), measure);
            int lineHeight = (int) Math.ceil(9f * scale) + 2;
            int headerHeight = Math.max(24, titleLines.size() * lineHeight);
            int bodyY = 8 + headerHeight + 8;
            // Example at scale 1.5: lineHeight is ceil(13.5) + 2 = 15. One title line gives
            // headerHeight max(24, 15) = 24, so bodyY is 40. Two body lines then give max(72, 40 +
            // 30 + 12) = 82.
            int height = Math.max(72, bodyY + bodyLines.size() * lineHeight + 12);
            fallback = new GameplayNoticeCardLayout(width, height, scale, lineHeight, bodyY, titleLines, bodyLines);
            if (height <= availableHeight) return fallback;
        }
        // When no scale fits, the 1.0 layout from the last pass is returned, even though it
        // exceeds availableHeight.
        return fallback;
    }

    public record Header(int iconX, int iconY, int iconSize, int titleX, int titleY, int titleWidth) {}

    public Header header(ToIntFunction<String> uniformMeasure) {
        int titleWidth = titleLines.stream().mapToInt(line -> (int) Math.ceil(uniformMeasure.applyAsInt(line) * textScale)).max().orElse(0);
        int headerHeight = Math.max(24, titleLines.size() * lineHeight);
        int groupWidth = 32 + titleWidth;
        // The group is the 24-wide icon, an 8-unit gap and the widest title line, centered as one
        // block in the card.
        int iconX = (width - groupWidth) / 2;
        int iconY = 8 + (headerHeight - 24) / 2;
        int titleY = 8 + (headerHeight - titleLines.size() * lineHeight) / 2;
        return new Header(iconX, iconY, 24, iconX + 32, titleY, titleWidth);
    }

    public static List<String> lines(String value, int width, ToIntFunction<String> measure) {
        return List.copyOf(AdaptiveTextPolicy.wrap(value, width, Integer.MAX_VALUE, measure));
    }

    public static long readingDurationMillis(String title, String body, double accessibilityTextScale) {
        long characters = (long) title.codePointCount(0, title.length()) + body.codePointCount(0, body.length());
        // Example: 20 code points give 1800 + 1100 = 2900, which is raised to 5500. 100 code
        // points give 7300, and at an accessibility scale of 1.5 that becomes 10950.
        long base = Math.max(GameplayNoticeQueue.DURATION_MS, 1_800L + characters * 55L);
        double scale = Double.isFinite(accessibilityTextScale) && accessibilityTextScale > 0.0 ? accessibilityTextScale : 1.0;
        return Math.max(1L, Math.round(base * scale));
    }
}
