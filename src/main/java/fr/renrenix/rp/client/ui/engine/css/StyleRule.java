/*
 * Holds one compiled rule: a selector, its declarations, a media condition, where it came from,
 * and which pseudo-element it targets, if any. The compact constructor normalizes input, and the
 * shorter constructor builds a rule for ordinary elements. StyleResolver ranks ties by its own
 * count over the sheets' rule lists, not by sourceOrder.
 */
package fr.renrenix.rp.client.ui.engine.css;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A compiled CSS rule for ordinary elements or one generated pseudo-element. */
public record StyleRule(
        CssSelector selector,
        Map<String, String> declarations,
        MediaCondition media,
        int sourceOrder,
        String source,
        int line,
        CssPseudoElement pseudoElement) {

    public StyleRule(
            CssSelector selector,
            Map<String, String> declarations,
            MediaCondition media,
            int sourceOrder,
            String source,
            int line) {
        this(selector, declarations, media, sourceOrder, source, line,
                CssPseudoElement.NONE);
    }

    /**
     * Declarations become an immutable copy; a missing media condition matches all viewports, a
     * missing source becomes <memory>, a line below 1 becomes 1 and a missing pseudo-element means
     * NONE.
     */
    public StyleRule {
        selector = Objects.requireNonNull(selector);
        declarations = Map.copyOf(new LinkedHashMap<>(declarations));
        media = Objects.requireNonNullElse(media, MediaCondition.ALL);
        source = Objects.requireNonNullElse(source, "<memory>");
        line = Math.max(1, line);
        pseudoElement = Objects.requireNonNullElse(
                pseudoElement, CssPseudoElement.NONE);
    }
}
