/*
 * Sealed root of the script syntax tree: only the listed node types may implement it, and each
 * reports the JsSourceSpan it covers.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

/** Common type for immutable AST nodes. */
public sealed interface JsAstNode permits JsProgram, JsExpression, JsStatement,
        JsFunctionParameter, JsObjectProperty, JsVariableDeclarator, JsCatchClause {
    JsSourceSpan span();
}
