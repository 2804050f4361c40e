/*
 * Defines the closed set of expression node records for parsed scripts, along with the operator
 * enums they carry. Every compact constructor normalizes its inputs the same way: children and
 * spans must be non-null, and optional names become empty strings. Lists pass through List.copyOf,
 * so a null list becomes empty, a null element throws NullPointerException, and the stored list
 * cannot be modified. A few records also enforce shape rules: literal value types, template
 * segment counts, arrow body kinds and sequence length. Invalid lets a tree keep a broken
 * expression in place together with its reason.
 */
package fr.renrenix.rp.client.ui.engine.script.ast;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.List;
import java.util.Objects;

public sealed interface JsExpression extends JsAstNode permits
        JsExpression.Literal,
        JsExpression.Identifier,
        JsExpression.ThisValue,
        JsExpression.TemplateLiteral,
        JsExpression.ArrayLiteral,
        JsExpression.ObjectLiteral,
        JsExpression.Grouping,
        JsExpression.Member,
        JsExpression.Index,
        JsExpression.Call,
        JsExpression.Unary,
        JsExpression.Construct,
        JsExpression.Binary,
        JsExpression.Logical,
        JsExpression.Conditional,
        JsExpression.Assignment,
        JsExpression.Update,
        JsExpression.Function,
        JsExpression.AsyncFunction,
        JsExpression.Await,
        JsExpression.Arrow,
        JsExpression.Sequence,
        JsExpression.Invalid {

    /**
     * Determines which Java value a Literal may hold; the Literal constructor checks the mapping.
     */
    enum LiteralKind { NULL, BOOLEAN, NUMBER, STRING, UNDEFINED }

    enum UnaryOperator { PLUS, MINUS, NOT, BITWISE_NOT, TYPEOF, VOID, DELETE }

    enum BinaryOperator {
        ADD, SUBTRACT, MULTIPLY, DIVIDE, REMAINDER, EXPONENT,
        EQUAL, NOT_EQUAL, STRICT_EQUAL, STRICT_NOT_EQUAL,
        LESS, LESS_EQUAL, GREATER, GREATER_EQUAL, IN, INSTANCEOF,
        BITWISE_AND, BITWISE_OR, BITWISE_XOR, SHIFT_LEFT, SHIFT_RIGHT, SHIFT_UNSIGNED_RIGHT
    }

    /**
     * AND, OR and NULLISH are kept out of BinaryOperator and are carried by Logical nodes rather
     * than Binary ones.
     */
    enum LogicalOperator { AND, OR, NULLISH }

    /**
     * Besides ASSIGN, the constants reuse the arithmetic, bitwise and shift names of
     * BinaryOperator, plus NULLISH; comparison and AND/OR names have no entry here.
     */
    enum AssignmentOperator {
        ASSIGN, ADD, SUBTRACT, MULTIPLY, DIVIDE, REMAINDER, EXPONENT,
        BITWISE_AND, BITWISE_OR, BITWISE_XOR,
        SHIFT_LEFT, SHIFT_RIGHT, SHIFT_UNSIGNED_RIGHT, NULLISH
    }

    enum UpdateOperator { INCREMENT, DECREMENT }

    record Literal(LiteralKind kind, Object value, JsSourceSpan span) implements JsExpression {
        public Literal {
            kind = Objects.requireNonNull(kind, "kind");
            span = Objects.requireNonNull(span, "span");
            // The switch has no default, so adding a LiteralKind constant fails to compile until a
            // case is added. NUMBER demands a Double: new Literal(NUMBER, 1, span) throws because
            // 1 boxes to Integer, while 1.0 passes; NULL and UNDEFINED demand a null value.
            boolean validValue = switch (kind) {
                case NULL, UNDEFINED -> value == null;
                case BOOLEAN -> value instanceof Boolean;
                case NUMBER -> value instanceof Double;
                case STRING -> value instanceof String;
            };
            if (!validValue) {
                throw new IllegalArgumentException("literal value does not match " + kind);
            }
        }
    }

    record Identifier(String name, JsSourceSpan span) implements JsExpression {
        public Identifier {
            // A null name becomes an empty string; names are not otherwise checked.
            name = Objects.requireNonNullElse(name, "");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record ThisValue(JsSourceSpan span) implements JsExpression {
        public ThisValue {
            span = Objects.requireNonNull(span, "span");
        }
    }

    record TemplateLiteral(
            List<String> segments,
            List<JsExpression> interpolations,
            JsSourceSpan span
    ) implements JsExpression {
        public TemplateLiteral {
            segments = List.copyOf(Objects.requireNonNullElse(segments, List.of()));
            interpolations = List.copyOf(Objects.requireNonNullElse(interpolations, List.of()));
            span = Objects.requireNonNull(span, "span");
            // The count rule: 2 interpolations need 3 segments, and 0 still need 1. A null
            // segments list becomes empty and so always throws.
            if (segments.size() != interpolations.size() + 1) {
                throw new IllegalArgumentException("a template needs one more segment than interpolation");
            }
        }
    }

    record ArrayLiteral(List<JsExpression> elements, JsSourceSpan span) implements JsExpression {
        public ArrayLiteral {
            elements = List.copyOf(Objects.requireNonNullElse(elements, List.of()));
            span = Objects.requireNonNull(span, "span");
        }
    }

    /**
     * Holds JsObjectProperty entries, which are AST nodes of their own with a key, a value and a
     * shorthand flag.
     */
    record ObjectLiteral(List<JsObjectProperty> properties, JsSourceSpan span) implements JsExpression {
        public ObjectLiteral {
            properties = List.copyOf(Objects.requireNonNullElse(properties, List.of()));
            span = Objects.requireNonNull(span, "span");
        }
    }

    /**
     * Wraps exactly one required expression, keeping the grouping as a separate node in the tree.
     */
    record Grouping(JsExpression expression, JsSourceSpan span) implements JsExpression {
        public Grouping {
            expression = Objects.requireNonNull(expression, "expression");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Member(
            JsExpression object, String property, boolean optional, JsSourceSpan span
    ) implements JsExpression {
        /**
         * A null property name becomes an empty string; the optional flag is stored as given.
         */
        public Member {
            object = Objects.requireNonNull(object, "object");
            property = Objects.requireNonNullElse(property, "");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Index(JsExpression object, JsExpression index, boolean optional, JsSourceSpan span)
            implements JsExpression {
        /**
         * Unlike Member, the accessed key is itself an expression, so both object and index are
         * required.
         */
        public Index {
            object = Objects.requireNonNull(object, "object");
            index = Objects.requireNonNull(index, "index");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Call(
            JsExpression callee, List<JsExpression> arguments, boolean optional, JsSourceSpan span
    ) implements JsExpression {
        /**
         * The arguments are copied, so later changes to the caller's list do not reach the node;
         * unlike Construct, Call records an optional flag.
         */
        public Call {
            callee = Objects.requireNonNull(callee, "callee");
            arguments = List.copyOf(Objects.requireNonNullElse(arguments, List.of()));
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Construct(JsExpression constructor, List<JsExpression> arguments, JsSourceSpan span)
            implements JsExpression {
        public Construct {
            constructor = Objects.requireNonNull(constructor, "constructor");
            arguments = List.copyOf(Objects.requireNonNullElse(arguments, List.of()));
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Unary(UnaryOperator operator, JsExpression operand, JsSourceSpan span)
            implements JsExpression {
        public Unary {
            operator = Objects.requireNonNull(operator, "operator");
            operand = Objects.requireNonNull(operand, "operand");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Binary(
            BinaryOperator operator, JsExpression left, JsExpression right, JsSourceSpan span
    ) implements JsExpression {
        /**
         * Both operands are required; the operator is typed BinaryOperator, so a LogicalOperator
         * constant cannot appear here.
         */
        public Binary {
            operator = Objects.requireNonNull(operator, "operator");
            left = Objects.requireNonNull(left, "left");
            right = Objects.requireNonNull(right, "right");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Logical(
            LogicalOperator operator, JsExpression left, JsExpression right, JsSourceSpan span
    ) implements JsExpression {
        public Logical {
            operator = Objects.requireNonNull(operator, "operator");
            left = Objects.requireNonNull(left, "left");
            right = Objects.requireNonNull(right, "right");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Conditional(
            JsExpression condition, JsExpression whenTrue, JsExpression whenFalse, JsSourceSpan span
    ) implements JsExpression {
        /**
         * All three branches are required; there is no form without the false branch.
         */
        public Conditional {
            condition = Objects.requireNonNull(condition, "condition");
            whenTrue = Objects.requireNonNull(whenTrue, "whenTrue");
            whenFalse = Objects.requireNonNull(whenFalse, "whenFalse");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Assignment(
            AssignmentOperator operator, JsExpression target, JsExpression value, JsSourceSpan span
    ) implements JsExpression {
        public Assignment {
            operator = Objects.requireNonNull(operator, "operator");
            target = Objects.requireNonNull(target, "target");
            value = Objects.requireNonNull(value, "value");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Update(UpdateOperator operator, JsExpression target, boolean prefix, JsSourceSpan span)
            implements JsExpression {
        /**
         * The prefix flag is stored as given; only the non-nullness of operator, target and span
         * is checked.
         */
        public Update {
            operator = Objects.requireNonNull(operator, "operator");
            target = Objects.requireNonNull(target, "target");
            span = Objects.requireNonNull(span, "span");
        }
    }

    /** Function expression; the name is empty when anonymous. */
    record Function(
            String name, List<JsFunctionParameter> parameters, JsStatement.Block body, JsSourceSpan span
    ) implements JsExpression {
        /**
         * Same normalization as AsyncFunction; the two differ only by type, so async-ness is read
         * from the record class rather than from a flag.
         */
        public Function {
            name = Objects.requireNonNullElse(name, "");
            parameters = List.copyOf(Objects.requireNonNullElse(parameters, List.of()));
            body = Objects.requireNonNull(body, "body");
            span = Objects.requireNonNull(span, "span");
        }
    }

    /** Function expression explicitly marked async. */
    record AsyncFunction(
            String name, List<JsFunctionParameter> parameters, JsStatement.Block body, JsSourceSpan span
    ) implements JsExpression {
        public AsyncFunction {
            name = Objects.requireNonNullElse(name, "");
            parameters = List.copyOf(Objects.requireNonNullElse(parameters, List.of()));
            body = Objects.requireNonNull(body, "body");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Await(JsExpression expression, JsSourceSpan span) implements JsExpression {
        public Await {
            expression = Objects.requireNonNull(expression, "expression");
            span = Objects.requireNonNull(span, "span");
        }
    }

    record Arrow(
            List<JsFunctionParameter> parameters, JsAstNode body, boolean expressionBody, JsSourceSpan span
    ) implements JsExpression {
        /**
         * Unlike Function and AsyncFunction, an arrow has no name field.
         */
        public Arrow {
            parameters = List.copyOf(Objects.requireNonNullElse(parameters, List.of()));
            body = Objects.requireNonNull(body, "body");
            span = Objects.requireNonNull(span, "span");
            // && binds tighter than ||, so this reads: an expression body must be a JsExpression,
            // and a block body must be a JsStatement.Block. A Block can never pass as an
            // expression body, because the sealed JsExpression list does not permit it.
            if (expressionBody && !(body instanceof JsExpression)
                    || !expressionBody && !(body instanceof JsStatement.Block)) {
                throw new IllegalArgumentException("arrow body kind does not match expressionBody");
            }
        }
    }

    record Sequence(List<JsExpression> expressions, JsSourceSpan span) implements JsExpression {
        public Sequence {
            expressions = List.copyOf(Objects.requireNonNullElse(expressions, List.of()));
            span = Objects.requireNonNull(span, "span");
            // A lone expression cannot be wrapped: one or zero expressions, including a null list,
            // throw.
            if (expressions.size() < 2) {
                throw new IllegalArgumentException("a sequence needs at least two expressions");
            }
        }
    }

    /** Placeholder expression carrying the reason it is invalid. */
    record Invalid(String reason, JsSourceSpan span) implements JsExpression {
        public Invalid {
            // A null reason is replaced with the text 'invalid expression', so reason() is never
            // null.
            reason = Objects.requireNonNullElse(reason, "invalid expression");
            span = Objects.requireNonNull(span, "span");
        }
    }
}
