/*
 * Holds one declared name with an optional initializer inside a variable statement; a null name is
 * stored as empty, and span is required.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.Objects;

/** Single declaration inside a variable statement. */
public record JsVariableDeclarator(String name, JsExpression initializer, JsSourceSpan span) implements JsAstNode {
    public JsVariableDeclarator {
        name = Objects.requireNonNullElse(name, "");
        span = Objects.requireNonNull(span, "span");
    }
}
