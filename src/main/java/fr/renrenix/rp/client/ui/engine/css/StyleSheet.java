/*
 * Holds a parsed stylesheet: its source name, rules, keyframe sets by name, font-face declaration
 * maps and diagnostics. The constructor copies every collection into an immutable one, including
 * each keyframe list and each font-face map, so the sheet exposes read-only views; List.copyOf
 * rejects null lists or null elements. StyleResolver reads rules in list order to rank
 * equal-specificity rules.
 */
package fr.renrenix.rp.client.ui.engine.css;

import fr.renrenix.rp.client.ui.engine.dom.UiDiagnostic;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A parsed stylesheet. */
public final class StyleSheet {
    private final String source;
    private final List<StyleRule> rules;
    private final Map<String, List<Keyframe>> keyframes;
    private final List<Map<String, String>> fontFaces;
    private final List<UiDiagnostic> diagnostics;

    public StyleSheet(
            String source,
            List<StyleRule> rules,
            Map<String, List<Keyframe>> keyframes,
            List<Map<String, String>> fontFaces,
            List<UiDiagnostic> diagnostics) {
        // A missing source name falls back to <memory>, as in StyleRule.
        this.source = Objects.requireNonNullElse(source, "<memory>");
        this.rules = List.copyOf(rules);
        Map<String, List<Keyframe>> copiedFrames = new LinkedHashMap<>();
        // Each frame list is copied separately so the outer map holds no mutable lists.
        keyframes.forEach((name, frames) -> copiedFrames.put(name, List.copyOf(frames)));
        this.keyframes = Map.copyOf(copiedFrames);
        this.fontFaces = fontFaces.stream().map(Map::copyOf).toList();
        this.diagnostics = List.copyOf(diagnostics);
    }

    public String source() {
        return source;
    }

    public List<StyleRule> rules() {
        return rules;
    }

    public Map<String, List<Keyframe>> keyframes() {
        return keyframes;
    }

    public List<Map<String, String>> fontFaces() {
        return fontFaces;
    }

    public List<UiDiagnostic> diagnostics() {
        return diagnostics;
    }

    /**
     * One keyframe step; progress is clamped to the range 0 to 1, so 1.5 becomes 1.0 and -0.2
     * becomes 0.0.
     */
    public record Keyframe(double progress, Map<String, String> declarations) {
        public Keyframe {
            progress = Math.max(0.0, Math.min(1.0, progress));
            declarations = Map.copyOf(declarations);
        }
    }
}
