/*
 * Holds the top-level statements and span of one parsed source; the list is copied as
 * unmodifiable, with null becoming empty and null entries throwing.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.List;
import java.util.Objects;

/** Root node of one parsed ECMAScript source text. */
public record JsProgram(List<JsStatement> statements, JsSourceSpan span) implements JsAstNode {
    public JsProgram {
        statements = List.copyOf(Objects.requireNonNullElse(statements, List.of()));
        span = Objects.requireNonNull(span, "span");
    }
}
