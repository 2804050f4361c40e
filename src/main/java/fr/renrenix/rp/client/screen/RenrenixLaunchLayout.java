package fr.renrenix.rp.client.screen;

final class RenrenixLaunchLayout {
    // The brand wordmark artwork has a 1:1 source aspect.
    private static final int BRAND_ASPECT_WIDTH = 1;
    private static final int BRAND_ASPECT_HEIGHT = 1;

    private RenrenixLaunchLayout() {
    }

    record Rect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }
    }

    record Loading(Rect wordmark, Rect progressBar) {
    }

    record Connection(Rect cancelButton) {
    }

    /**
     * Geometry for the loading screen: a centred wordmark stacked above the
     * progress bar, the stack centred slightly above the middle of the screen.
     */
    static Loading loading(int screenWidth, int screenHeight) {
        // Example at 854x480: wordmark 111x111 at (371,139), gap 58, bar 427x13 at (213,308).
        var wordmarkByWidth = clamp(Math.round(screenWidth * 0.130F), 56, 132);
        var contentWidth = Math.max(1, screenWidth - 32);
        // This is the width allowed by 28% of the screen height; with the 1:1 aspect the
        // multiplication changes nothing.
        var contentHeight = Math.max(1, Math.round(screenHeight * 0.280F)) * BRAND_ASPECT_WIDTH;
        var wordmarkWidth = Math.max(1, Math.min(wordmarkByWidth, Math.min(contentWidth, contentHeight)));
        var wordmarkHeight = Math.max(1, Math.round(wordmarkWidth * BRAND_ASPECT_HEIGHT / (float) BRAND_ASPECT_WIDTH));
        var barWidthByScreen = clamp(Math.round(screenWidth * 0.500F), 190, 620);
        var barWidth = Math.min(barWidthByScreen, Math.max(1, screenWidth - 16));
        var barHeight = clamp(Math.round(screenHeight * 0.022F), 13, 18);
        var barX = (screenWidth - barWidth) / 2;

        // Gap between wordmark and bar, bounded by the space left on screen.
        var textGapReserve = Math.max(4, screenHeight - wordmarkHeight - barHeight - 8);
        var maximumGap = Math.min(130, textGapReserve);
        // minimumGap is capped by maximumGap so the clamp bounds never invert on short screens.
        var minimumGap = Math.min(28, maximumGap);
        var stackGap = clamp(Math.round(screenHeight * 0.120F), minimumGap, maximumGap);
        var stackHeight = wordmarkHeight + stackGap + barHeight;
        var visualCentreY = Math.round(screenHeight * 0.480F);
        // Keeps the wordmark at least 4 px from the top and, when the stack fits, 4 px above the
        // bottom; a taller stack is pinned at 4.
        var wordmarkY = clamp(visualCentreY - stackHeight / 2, 4, Math.max(4, screenHeight - stackHeight - 4));
        var wordmark = new Rect((screenWidth - wordmarkWidth) / 2, wordmarkY, wordmarkWidth, wordmarkHeight);
        var barY = wordmark.bottom() + stackGap;
        return new Loading(wordmark, new Rect(barX, barY, barWidth, barHeight));
    }

    /**
     * Launch splash geometry: keeps the loading wordmark size and gap, centres
     * the wordmark vertically and uses a narrower progress bar.
     */
    static Loading launchSplash(int screenWidth, int screenHeight) {
        // Example at 854x480: wordmark 111x111 at y 184, gap 58, bar 376x13 at (239,353).
        var baseline = loading(screenWidth, screenHeight);
        var preferredWidth = clamp(Math.round(screenWidth * 0.440F), 180, 560);
        var progressWidth = Math.min(preferredWidth, Math.max(1, screenWidth - 16));
        var progressHeight = clamp(Math.round(screenHeight * 0.022F), 13, 18);
        var visualGap = baseline.progressBar().y() - baseline.wordmark().bottom();
        var stackHeight = baseline.wordmark().height() + visualGap + progressHeight;
        // Only the wordmark is centred, so the bar hangs below the middle of the screen.
        var top = clamp((screenHeight - baseline.wordmark().height()) / 2, 4, Math.max(4, screenHeight - stackHeight - 4));
        var wordmark = new Rect(baseline.wordmark().x(), top, baseline.wordmark().width(), baseline.wordmark().height());
        var progressX = (screenWidth - progressWidth) / 2;
        return new Loading(wordmark, new Rect(progressX, wordmark.bottom() + visualGap, progressWidth, progressHeight));
    }

    /** Cancel button, centred horizontally and placed below the centre of the screen. */
    static Connection connection(int screenWidth, int screenHeight) {
        // Example at 854x480: a 213x24 button at (320,413).
        var buttonWidth = clamp(screenWidth / 4, 140, 220);
        // Top is at most screenHeight - 30, leaving 6 px under the 24 px button, and at least 18;
        // the 18 wins on very short screens.
        var buttonTop = Math.max(18, Math.min(screenHeight - 30, Math.round(screenHeight * 0.860F)));
        return new Connection(new Rect((screenWidth - buttonWidth) / 2, buttonTop, buttonWidth, 24));
    }

    /**
     * Sizes corner bands by scaling the source art's corners to the screen.
     * Corner bands are capped to half of the screen on each axis; the centre
     * area is what remains between them.
     */
    static FrameInsets edgeAnchoredFrame(int screenWidth, int screenHeight, int sourceWidth, int sourceHeight,
            int sourceBorderWidth, int sourceBorderHeight) {
        // Inputs below 1 become 1 and source borders are clamped to half the source, so no
        // division by zero or oversized border. Example: screen 854x480, source 1920x1080, border
        // 64x64 gives scale 0.444, corners 28x28, centre 798x424.
        var safeWidth = Math.max(1, screenWidth);
        var safeHeight = Math.max(1, screenHeight);
        var safeSourceWidth = Math.max(1, sourceWidth);
        var safeSourceHeight = Math.max(1, sourceHeight);
        var safeBorderWidth = clamp(sourceBorderWidth, 1, Math.max(1, safeSourceWidth / 2));
        var safeBorderHeight = clamp(sourceBorderHeight, 1, Math.max(1, safeSourceHeight / 2));
        var scale = Math.min(safeWidth / (float) safeSourceWidth, safeHeight / (float) safeSourceHeight);
        var borderWidth = Math.min(safeWidth / 2, Math.max(1, Math.round(safeBorderWidth * scale)));
        var borderHeight = Math.min(safeHeight / 2, Math.max(1, Math.round(safeBorderHeight * scale)));
        // The centre size never drops below zero.
        return new FrameInsets(borderWidth, borderHeight, Math.max(0, safeWidth - borderWidth * 2), Math.max(0, safeHeight - borderHeight * 2));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    record FrameInsets(int cornerWidth, int cornerHeight, int centerWidth, int centerHeight) {
    }
}
