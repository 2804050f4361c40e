/*
 * Defines the closed set of statement nodes in the script syntax tree, each an immutable record
 * whose compact constructor normalizes and checks its parts. Every node requires a non-null source
 * span. List parts accept null as an empty list and are stored as unmodifiable copies, while
 * optional parts such as an else branch, a for clause or a return value stay nullable. Some nodes
 * also enforce structural rules at construction, so a tree built from these records cannot hold an
 * import with a blank source, a try without any handler, or an export that has both or neither of
 * its two forms. Because the interface is sealed, a pattern switch over it can be exhaustive
 * without a default branch.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.List;
import java.util.Objects;

/** Native statement tree. */
public sealed interface JsStatement extends JsAstNode permits
    JsStatement.Empty,
    JsStatement.Expression,
    JsStatement.Block,
    JsStatement.VariableDeclaration,
    JsStatement.If,
    JsStatement.While,
    JsStatement.DoWhile,
    JsStatement.For,
    JsStatement.ForOf,
    JsStatement.Break,
    JsStatement.Continue,
    JsStatement.Return,
    JsStatement.Throw,
    JsStatement.FunctionDeclaration,
    JsStatement.Try,
    JsStatement.AsyncFunctionDeclaration,
    JsStatement.ImportDeclaration,
    JsStatement.ExportDeclaration,
    JsStatement.Invalid {

    /**
     * Keyword carried by a VariableDeclaration; the record requires it and throws on null.
     */
    enum VariableKind { LET, CONST, VAR }

    record Empty(JsSourceSpan span) implements JsStatement {
        public Empty {
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Expression(JsExpression expression, JsSourceSpan span) implements JsStatement {
        public Expression {
            expression = Objects.requireNonNull(expression, "expression");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Block(List<JsStatement> statements, JsSourceSpan span) implements JsStatement {
        public Block {
            // List.copyOf stores an unmodifiable list and throws NullPointerException on any null
            // element, so a null list becomes empty but a list containing null is rejected; the
            // other list-valued records behave the same way.
            statements = List.copyOf(Objects.requireNonNullElse(statements, List.of()));
            span = Objects.requireNonNull(span, "span");
        }
    }

    record VariableDeclaration(VariableKind kind, List<JsVariableDeclarator> declarations, JsSourceSpan span)
        implements JsStatement {
        public VariableDeclaration {
            kind = Objects.requireNonNull(kind, "kind");
            declarations = List.copyOf(Objects.requireNonNullElse(declarations, List.of()));
            span = Objects.requireNonNull(span, "span");
        }
    }

    /**
     * whenFalse is not checked and may be null, for an if without else; condition, whenTrue and
     * span are required.
     */
    record If(JsExpression condition, JsStatement whenTrue, JsStatement whenFalse, JsSourceSpan span)
        implements JsStatement {
        public If {
            condition = Objects.requireNonNull(condition, "condition");
            whenTrue = Objects.requireNonNull(whenTrue, "whenTrue");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record While(JsExpression condition, JsStatement body, JsSourceSpan span) implements JsStatement {
        public While {
            condition = Objects.requireNonNull(condition, "condition");
            body = Objects.requireNonNull(body, "body");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record DoWhile(JsStatement body, JsExpression condition, JsSourceSpan span) implements JsStatement {
        public DoWhile {
            body = Objects.requireNonNull(body, "body");
            condition = Objects.requireNonNull(condition, "condition");
            span = Objects.requireNonNull(span, "span");
        }
    }

    /**
     * Only body and span are required: initializer, condition and update may each be null, as in a
     * for(;;) loop. The initializer is typed as the general node interface rather than as a
     * statement or an expression.
     */
    record For(JsAstNode initializer, JsExpression condition, JsExpression update, JsStatement body, JsSourceSpan span)
        implements JsStatement {
        public For {
            body = Objects.requireNonNull(body, "body");
            span = Objects.requireNonNull(span, "span");
        }
    }

    /**
     * binding is also a general node, but unlike For, every part here is required.
     */
    record ForOf(JsAstNode binding, JsExpression iterable, JsStatement body, JsSourceSpan span) implements JsStatement {
        public ForOf {
            binding = Objects.requireNonNull(binding, "binding");
            iterable = Objects.requireNonNull(iterable, "iterable");
            body = Objects.requireNonNull(body, "body");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Break(JsSourceSpan span) implements JsStatement {
        public Break {
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Continue(JsSourceSpan span) implements JsStatement {
        public Continue {
            span = Objects.requireNonNull(span, "span");
        }
    }

    /**
     * value may be null, for a bare return; only span is checked.
     */
    record Return(JsExpression value, JsSourceSpan span) implements JsStatement {
        public Return {
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Throw(JsExpression value, JsSourceSpan span) implements JsStatement {
        public Throw {
            value = Objects.requireNonNull(value, "value");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record FunctionDeclaration(String name, List<JsFunctionParameter> parameters, Block body, JsSourceSpan span)
        implements JsStatement {
        public FunctionDeclaration {
            // A null name is stored as the empty string rather than rejected, and the body must be
            // a Block, not any statement.
            name = Objects.requireNonNullElse(name, "");
            parameters = List.copyOf(Objects.requireNonNullElse(parameters, List.of()));
            body = Objects.requireNonNull(body, "body");
            span = Objects.requireNonNull(span, "span");
        }
    }

    /**
     * Applies the same normalization as FunctionDeclaration; the two records differ only in type,
     * so code handling functions must match both.
     */
    record AsyncFunctionDeclaration(String name, List<JsFunctionParameter> parameters, Block body, JsSourceSpan span)
        implements JsStatement {
        public AsyncFunctionDeclaration {
            name = Objects.requireNonNullElse(name, "");
            parameters = List.copyOf(Objects.requireNonNullElse(parameters, List.of()));
            body = Objects.requireNonNull(body, "body");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record ImportDeclaration(List<JsImportSpecifier> specifiers, String source, JsSourceSpan span)
        implements JsStatement {
        public ImportDeclaration {
            specifiers = List.copyOf(Objects.requireNonNullElse(specifiers, List.of()));
            source = Objects.requireNonNullElse(source, "");
            span = Objects.requireNonNull(span, "span");
            // The blank check runs after null has been turned into the empty string, so a null,
            // empty or whitespace-only source all throw IllegalArgumentException; span is checked
            // first, so a missing span fails with NullPointerException instead.
            if (source.isBlank()) throw new IllegalArgumentException("Import source cannot be blank");
        }
    }

    record ExportDeclaration(JsStatement declaration, List<JsExportSpecifier> specifiers, JsSourceSpan span)
        implements JsStatement {
        public ExportDeclaration {
            specifiers = List.copyOf(Objects.requireNonNullElse(specifiers, List.of()));
            span = Objects.requireNonNull(span, "span");
            // Exactly one form must be present. A null declaration with no specifiers makes both
            // sides true, and a declaration plus specifiers makes both false; either case throws.
            // A declaration with an empty list, or null with at least one specifier, passes.
            if ((declaration == null) == specifiers.isEmpty()) {
                throw new IllegalArgumentException("Export requires either a declaration or named specifiers");
            }
        }
    }

    record Try(Block body, JsCatchClause catchClause, Block finallyBlock, JsSourceSpan span)
        implements JsStatement {
        public Try {
            body = Objects.requireNonNull(body, "body");
            span = Objects.requireNonNull(span, "span");
            // Either handler may be null but not both; a try with only finally, or only catch, is
            // accepted.
            if (catchClause == null && finallyBlock == null) {
                throw new IllegalArgumentException("try requires catch or finally");
            }
        }
    }

    record Invalid(String reason, JsSourceSpan span) implements JsStatement {
        public Invalid {
            // A null reason becomes the default text, so reason() never returns null.
            reason = Objects.requireNonNullElse(reason, "invalid statement");
            span = Objects.requireNonNull(span, "span");
        }
    }
}
