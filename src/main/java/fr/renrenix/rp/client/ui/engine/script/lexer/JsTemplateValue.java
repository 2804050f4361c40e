package fr.renrenix.rp.client.ui.engine.script.lexer;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.List;
import java.util.Objects;

/**
 * Cooked template literal: segments surround the interpolations, so there is one more segment
 * than interpolations.
 */
public record JsTemplateValue(List<String> segments, List<Interpolation> interpolations) {
    public JsTemplateValue {
        segments = List.copyOf(Objects.requireNonNullElse(segments, List.of()));
        interpolations = List.copyOf(Objects.requireNonNullElse(interpolations, List.of()));
    }

    /** Source text of one `${...}` reference and where it stands. */
    public record Interpolation(String reference, JsSourceSpan span) {
        public Interpolation {
            reference = Objects.requireNonNullElse(reference, "");
            span = Objects.requireNonNull(span, "span");
        }
    }
}
