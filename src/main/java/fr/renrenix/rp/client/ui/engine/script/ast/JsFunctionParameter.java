/*
 * One parameter name with an optional default expression: defaultValue may stay null, a null name
 * becomes empty, and span is required.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.Objects;

public record JsFunctionParameter(String name, JsExpression defaultValue, JsSourceSpan span)
        implements JsAstNode {
    public JsFunctionParameter {
        name = Objects.requireNonNullElse(name, "");
        span = Objects.requireNonNull(span, "span");
    }
}
