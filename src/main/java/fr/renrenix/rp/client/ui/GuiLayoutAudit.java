/*
 * Keeps the latest layout measurement for each screen and window size, and turns them into French
 * warnings about interfaces drawn too small. record fills an access-ordered map capped at
 * MAX_SAMPLES, warnings reads it, and sampleCount reports its size. All three synchronize on the
 * class, so callers on different threads see one consistent map.
 */
package fr.renrenix.rp.client.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GuiLayoutAudit {
    private static final int MAX_SAMPLES = 128;
    private static final List<ViewportPreset> REFERENCE_VIEWPORTS = List.of(
            new ViewportPreset("Compacte", 427, 240),
            new ViewportPreset("Standard", 640, 360),
            new ViewportPreset("Large", 960, 540),
            new ViewportPreset("Très large", 1280, 720)
    );
    /**
     * Access order moves a re-put key to the end, so the first key in iteration order is the least
     * recently touched one and is evicted first.
     */
    private static final Map<String, LayoutSample> SAMPLES = new LinkedHashMap<>(MAX_SAMPLES, 0.75F, true);

    private GuiLayoutAudit() {
    }

    public static synchronized void record(
            String screen,
            int windowWidth,
            int windowHeight,
            int designWidth,
            int designHeight,
            float scale
    ) {
        // Screen name plus window size form the key, so recording the same size again replaces
        // that sample.
        String key = screen + ":" + windowWidth + "x" + windowHeight;
        SAMPLES.put(
                key,
                new LayoutSample(screen, windowWidth, windowHeight, designWidth, designHeight, scale)
        );
        // Evicts from the front until the map is back within MAX_SAMPLES.
        while (SAMPLES.size() > MAX_SAMPLES) {
            SAMPLES.remove(SAMPLES.keySet().iterator().next());
        }
    }

    public static synchronized List<String> warnings() {
        List<String> result = new ArrayList<>();
        Map<String, LayoutSample> uniqueScreens = new LinkedHashMap<>();
        for (LayoutSample sample : SAMPLES.values()) {
            // The first sample met for each screen supplies the design size that is checked
            // against the presets.
            uniqueScreens.putIfAbsent(sample.screen(), sample);
            if (sample.scale() < 0.55F) {
                result.add(sample.screen() + " : interface très réduite en "
                        + sample.windowWidth() + "x" + sample.windowHeight() + ".");
            }
        }

        for (LayoutSample sample : uniqueScreens.values()) {
            for (ViewportPreset viewport : REFERENCE_VIEWPORTS) {
                // Design 800x450 at the compact 427x240 view gives min(0.534, 0.533), which warns
                // at 53 %. Design 640x360 gives 0.667, with no warning. The check stops at the
                // first failing preset, and the presets are ordered smallest first.
                float referenceScale = Math.min(
                        (float) viewport.width() / Math.max(1, sample.designWidth()),
                        (float) viewport.height() / Math.max(1, sample.designHeight())
                );
                if (referenceScale < 0.55F) {
                    result.add(sample.screen() + " : mise à l'échelle "
                            + Math.round(referenceScale * 100.0F) + " % en vue "
                            + viewport.label().toLowerCase()
                            + " (" + viewport.width() + "x" + viewport.height() + ").");
                    break;
                }
            }
        }

        return List.copyOf(result);
    }

    public static synchronized int sampleCount() {
        return SAMPLES.size();
    }

    public record LayoutSample(
            String screen,
            int windowWidth,
            int windowHeight,
            int designWidth,
            int designHeight,
            float scale
    ) {
    }

    private record ViewportPreset(String label, int width, int height) {
    }
}
