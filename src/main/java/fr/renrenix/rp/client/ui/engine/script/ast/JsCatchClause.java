/*
 * Stores the parameter name and block body of one catch clause; a null name becomes an empty
 * string, while body and span must be non-null.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.Objects;

public record JsCatchClause(String parameter, JsStatement.Block body, JsSourceSpan span)
        implements JsAstNode {
    public JsCatchClause {
        parameter = Objects.requireNonNullElse(parameter, "");
        body = Objects.requireNonNull(body, "body");
        span = Objects.requireNonNull(span, "span");
    }
}
