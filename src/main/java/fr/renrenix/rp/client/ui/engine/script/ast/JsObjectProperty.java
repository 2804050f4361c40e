/*
 * One object-literal entry: value and span are required, a null key becomes an empty string, and
 * the shorthand flag is stored as given.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.Objects;

public record JsObjectProperty(String key, JsExpression value, boolean shorthand, JsSourceSpan span)
        implements JsAstNode {
    public JsObjectProperty {
        key = Objects.requireNonNullElse(key, "");
        value = Objects.requireNonNull(value, "value");
        span = Objects.requireNonNull(span, "span");
    }
}
