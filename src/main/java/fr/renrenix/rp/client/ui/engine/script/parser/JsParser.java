/*
 * Turns a lexer's token list into a source-positioned JavaScript AST by recursive descent,
 * collecting errors as diagnostics rather than stopping at the first one. Statement methods call
 * down a precedence ladder of expression methods: assignment, conditional, ??, ||, &&, the bitwise
 * levels, equality, comparison, shift, additive, multiplicative, exponent, unary, postfix and
 * primary. All of them share one cursor into the token list. A hard syntax error reports a
 * diagnostic and throws ParseFailure, which unwinds to parseDeclarationSafe; that method
 * resynchronizes and puts an Invalid statement in place of the failed one. Depth counters, a node
 * counter and a diagnostic cap bound the work, and the module flag admits top-level import and
 * export.
 */
package fr.renrenix.rp.client.ui.engine.script.parser;

import fr.renrenix.rp.client.ui.engine.script.ast.JsAstNode;
import fr.renrenix.rp.client.ui.engine.script.ast.JsCatchClause;
import fr.renrenix.rp.client.ui.engine.script.ast.JsExportSpecifier;
import fr.renrenix.rp.client.ui.engine.script.ast.JsExpression;
import fr.renrenix.rp.client.ui.engine.script.ast.JsFunctionParameter;
import fr.renrenix.rp.client.ui.engine.script.ast.JsImportSpecifier;
import fr.renrenix.rp.client.ui.engine.script.ast.JsObjectProperty;
import fr.renrenix.rp.client.ui.engine.script.ast.JsProgram;
import fr.renrenix.rp.client.ui.engine.script.ast.JsStatement;
import fr.renrenix.rp.client.ui.engine.script.ast.JsVariableDeclarator;
import fr.renrenix.rp.client.ui.engine.script.lexer.JsLexResult;
import fr.renrenix.rp.client.ui.engine.script.lexer.JsLexer;
import fr.renrenix.rp.client.ui.engine.script.lexer.JsTemplateValue;
import fr.renrenix.rp.client.ui.engine.script.lexer.JsToken;
import fr.renrenix.rp.client.ui.engine.script.lexer.JsTokenType;
import fr.renrenix.rp.client.ui.engine.script.source.JsDiagnostic;
import fr.renrenix.rp.client.ui.engine.script.source.JsSource;
import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Parses the bounded UI JavaScript subset into a source-positioned AST. */
public final class JsParser {
    /** Maximum nested grouping, literal, parameter-list, block, statement, and expression nesting. */
    public static final int MAX_NESTING = 128;
    /** Maximum AST nodes accepted in one parse. */
    public static final int MAX_AST_NODES = 50_000;
    /** Maximum retained diagnostics. */
    public static final int MAX_DIAGNOSTICS = 100;
    /**
     * Token types that make assignmentInner build an Assignment node once the left side is parsed.
     * Every entry also needs a case in assignmentOperator, which throws IllegalArgumentException
     * for any type it does not map.
     */
    private static final Set<JsTokenType> ASSIGNMENT_OPERATORS = Set.of(JsTokenType.EQUAL, JsTokenType.PLUS_EQUAL, JsTokenType.MINUS_EQUAL,
            JsTokenType.STAR_EQUAL, JsTokenType.SLASH_EQUAL, JsTokenType.PERCENT_EQUAL, JsTokenType.STAR_STAR_EQUAL, JsTokenType.AMPERSAND_EQUAL,
            JsTokenType.PIPE_EQUAL, JsTokenType.CARET_EQUAL, JsTokenType.SHIFT_LEFT_EQUAL, JsTokenType.SHIFT_RIGHT_EQUAL,
            JsTokenType.SHIFT_UNSIGNED_RIGHT_EQUAL, JsTokenType.NULLISH_EQUAL);
    /**
     * Names that restrictedTemplatePath rejects as the first segment of a template interpolation
     * path. Only the root segment is checked, so "a.if" passes while "if.a" is rejected. "this" is
     * absent because a root of "this" becomes a ThisValue node.
     */
    private static final Set<String> RESERVED_TEMPLATE_ROOTS = Set.of("true", "false", "null", "undefined", "let", "const", "var",
            "if", "else", "while", "do", "for", "break", "continue", "return", "throw", "try", "catch", "finally",
            "function", "typeof", "void", "delete", "in", "instanceof", "new", "class", "with", "import", "export");

    /**
     * The lexer's tokens, read through tokenAt, which clamps every index into range. The
     * constructor guarantees the last entry is EOF, so any read past the end sees EOF.
     */
    private final List<JsToken> tokens;
    /**
     * When true, declaration accepts import and export at the top level; otherwise statementInner
     * turns both keywords into Invalid statements.
     */
    private final boolean moduleGoal;
    /**
     * Holds the lexer's diagnostics first, then the parser's, never more than MAX_DIAGNOSTICS in
     * total; the list is passed to the JsParseResult.
     */
    private final List<JsDiagnostic> diagnostics = new ArrayList<>();
    /**
     * Index of the next unread token. Only advance and node move it, and it never goes past the
     * EOF index.
     */
    private int current;
    /**
     * Nesting of brackets, blocks and parameter lists, raised by enter and lowered by leave. The
     * statement, assignment, unary and exponent counters below guard the other recursion paths
     * against the same limit of 128.
     */
    private int nesting;
    /**
     * Also read by declaration: zero means no statement is being parsed yet, which is one of the
     * conditions for import and export.
     */
    private int statementDepth;
    private int assignmentDepth;
    private int unaryDepth;
    private int exponentDepth;
    /**
     * Nodes created so far through node(); once it passes MAX_AST_NODES the cursor jumps to EOF.
     */
    private int nodeCount;
    /**
     * Above zero, return is accepted. Function bodies and arrows raise it, and they also save and
     * zero loopDepth and asyncFunctionDepth, so a break or an await is judged against the
     * innermost function only.
     */
    private int functionDepth;
    /**
     * Non-zero only while parsing an async function's body, outside any nested plain function or
     * arrow. In that state unaryInner treats the identifier await as an operator. It is set to 1
     * or 0 rather than incremented, so an inner plain function switches it off.
     */
    private int asyncFunctionDepth;
    /**
     * Number of enclosing loop bodies within the current function; break and continue report an
     * error when it is zero.
     */
    private int loopDepth;
    /**
     * Makes sure the node-limit diagnostic is emitted at most once per parse.
     */
    private boolean astLimitReported;
    private boolean diagnosticLimitReported;

    /**
     * Creates a parser from an existing lexer result.
     *
     * @param lexed the lexer result to consume
     */
    public JsParser(JsLexResult lexed) {
        // Delegates with the module flag off, so import and export are parsed as forbidden
        // statements.
        this(lexed, false);
    }

    /**
     * Throws IllegalArgumentException unless the token list ends with EOF, because isAtEnd,
     * advance, tokenAt clamping and the node-limit jump all depend on that final token.
     */
    public JsParser(JsLexResult lexed, boolean moduleGoal) {
        JsLexResult safe = Objects.requireNonNull(lexed, "lexed");
        // The isEmpty test comes first so that get(size - 1) cannot go out of range on an empty
        // list.
        if (safe.tokens().isEmpty() || safe.tokens().get(safe.tokens().size() - 1).type() != JsTokenType.EOF) {
            throw new IllegalArgumentException("lexer result must end with EOF");
        }
        this.tokens = safe.tokens();
        this.moduleGoal = moduleGoal;
        // Lexer diagnostics are copied in up to the cap, so they share the MAX_DIAGNOSTICS budget
        // with parser errors. With 100 lexer diagnostics, every parser report is dropped.
        for (JsDiagnostic diagnostic : safe.diagnostics()) {
            if (diagnostics.size() >= MAX_DIAGNOSTICS) {
                break;
            }
            diagnostics.add(diagnostic);
        }
    }

    /**
     * Builds a lexer and parser for raw string code.
     *
     * @param sourceName the source name used in spans
     * @param sourceText the complete script text
     * @return a pure parse result
     */
    public static JsParseResult parse(String sourceName, String sourceText) {
        // Wraps the name and text in a JsSource and parses in script mode, with import and export
        // forbidden.
        return parse(new JsSource(sourceName, sourceText));
    }

    /**
     * Builds a lexer and parser for a source value.
     *
     * @param source the script source
     * @return a pure parse result
     */
    public static JsParseResult parse(JsSource source) {
        // Lexes, then parses in script mode. Lexer diagnostics reach the result through the
        // constructor.
        return new JsParser(new JsLexer(source).lex()).parse();
    }

    /**
     * Parses a source with top-level import and export declarations enabled.
     *
     * @param source the module source
     * @return a pure parse result
     */
    public static JsParseResult parseModule(JsSource source) {
        // Same as parse(JsSource), but with the module flag set so top-level import and export
        // declarations are accepted.
        return new JsParser(new JsLexer(source).lex(), true).parse();
    }

    public static JsParseResult parseModule(String sourceName, String sourceText) {
        return parseModule(new JsSource(sourceName, sourceText));
    }

    /**
     * Parses all safe statements and returns accumulated diagnostics.
     *
     * @return a program and diagnostics
     */
    public JsParseResult parse() {
        List<JsStatement> statements = new ArrayList<>();
        // Captured before parsing so the program span runs from the first token to EOF. For empty
        // input both ends are the EOF token.
        JsToken first = peek();
        while (!isAtEnd()) {
            int before = current;
            statements.add(parseDeclarationSafe());
            // Progress guard: if a declaration consumed nothing, one token is skipped so the loop
            // cannot repeat on the same token forever.
            if (current == before && !isAtEnd()) {
                advance();
            }
        }
        // The program itself counts as a node, so it may be the one that crosses MAX_AST_NODES.
        JsProgram program = node(new JsProgram(statements, JsSourceSpan.covering(first.span(), peek().span())));
        return new JsParseResult(program, diagnostics);
    }

    /**
     * Parses one declaration or statement and turns a ParseFailure into an Invalid statement. The
     * depth counters and the saved loop and async state are restored by the finally blocks of the
     * methods that changed them as the exception unwinds. So after the catch, only the cursor
     * needs repair, and synchronize does that.
     */
    private JsStatement parseDeclarationSafe() {
        JsToken start = peek();
        int startIndex = current;
        try {
            return declaration();
        } catch (ParseFailure failure) {
            synchronize();
            // If nothing was consumed, the failure span is just the start token. Otherwise it runs
            // to the last consumed token, including tokens skipped by synchronize.
            JsToken end = current > startIndex ? previous() : start;
            JsSourceSpan failureSpan = JsSourceSpan.covering(start.span(), end.span());
            return node(new JsStatement.Invalid(failure.getMessage(), failureSpan));
        }
    }

    private JsStatement declaration() {
        // Import and export are recognised only with the module flag and outside every statement
        // and function. Inside a block or a function body they reach statementInner instead, where
        // they are reported as forbidden.
        if (moduleGoal && statementDepth == 0 && functionDepth == 0 && match(JsTokenType.IMPORT)) {
            return importDeclaration(previous());
        }
        if (moduleGoal && statementDepth == 0 && functionDepth == 0 && match(JsTokenType.EXPORT)) {
            return exportDeclaration(previous());
        }
        // async is an ordinary IDENTIFIER. It opens an async function only when the next token is
        // function on the same line; otherwise it falls through and is parsed as a plain
        // identifier expression.
        if (checkIdentifier("async") && checkNext(JsTokenType.FUNCTION)
                && !lineTerminatorBetween(peek(), tokenAt(current + 1))) {
            JsToken keyword = advance();
            advance();
            return asyncFunctionDeclaration(keyword);
        }
        if (match(JsTokenType.FUNCTION)) {
            return functionDeclaration(previous());
        }
        // A declaration here always requires const initializers (allowMissingConst false), unlike
        // a for-loop head.
        if (match(JsTokenType.LET, JsTokenType.CONST, JsTokenType.VAR)) {
            JsToken kind = previous();
            JsStatement.VariableDeclaration declaration = variableDeclaration(kind, false);
            consumeSemicolon();
            return declaration;
        }
        return statement();
    }

    /**
     * enterStatement runs before the try because, when it throws, it has already undone its own
     * increment. The finally block then lowers statementDepth only for entries that succeeded.
     */
    private JsStatement statement() {
        enterStatement(peek());
        try {
            return statementInner();
        } finally {
            statementDepth--;
        }
    }

    /**
     * Dispatches on the leading keyword; anything else becomes an expression statement. class,
     * with, import and export are reported and skipped by forbiddenStatement rather than thrown,
     * so parsing carries on after them.
     */
    private JsStatement statementInner() {
        if (match(JsTokenType.SEMICOLON)) {
            return node(new JsStatement.Empty(previous().span()));
        }
        if (match(JsTokenType.LEFT_BRACE)) {
            return blockAfterOpen(previous());
        }
        if (match(JsTokenType.IF)) {
            return ifStatement(previous());
        }
        if (match(JsTokenType.WHILE)) {
            return whileStatement(previous());
        }
        if (match(JsTokenType.DO)) {
            return doWhileStatement(previous());
        }
        if (match(JsTokenType.FOR)) {
            return forStatement(previous());
        }
        if (match(JsTokenType.BREAK)) {
            return breakStatement(previous());
        }
        if (match(JsTokenType.CONTINUE)) {
            return continueStatement(previous());
        }
        if (match(JsTokenType.RETURN)) {
            return returnStatement(previous());
        }
        if (match(JsTokenType.THROW)) {
            return throwStatement(previous());
        }
        if (match(JsTokenType.TRY)) {
            return tryStatement(previous());
        }
        if (match(JsTokenType.CLASS)) {
            return forbiddenStatement(previous(), "JSPARSE001", "class declarations are not supported");
        }
        if (match(JsTokenType.WITH)) {
            return forbiddenStatement(previous(), "JSPARSE002", "with is forbidden in Renrenix UI JavaScript");
        }
        if (match(JsTokenType.IMPORT)) {
            return forbiddenStatement(previous(), "JSPARSE003", "static imports are not available in this parser phase");
        }
        if (match(JsTokenType.EXPORT)) {
            return forbiddenStatement(previous(), "JSPARSE004", "exports are not available in this parser phase");
        }

        JsToken start = peek();
        JsExpression value = expression();
        consumeSemicolon();
        return node(new JsStatement.Expression(value, JsSourceSpan.covering(start.span(), value.span())));
    }

    /**
     * Parses statements up to the matching brace, and each statement recovers on its own, so one
     * bad line yields one Invalid node inside an otherwise intact block. Reaching EOF first makes
     * the closing consume throw, which unwinds to the enclosing parseDeclarationSafe.
     */
    private JsStatement.Block blockAfterOpen(JsToken opening) {
        enter(opening);
        try {
            List<JsStatement> statements = new ArrayList<>();
            while (!check(JsTokenType.RIGHT_BRACE) && !isAtEnd()) {
                int before = current;
                statements.add(parseDeclarationSafe());
                if (current == before && !isAtEnd()) {
                    advance();
                }
            }
            JsToken closing = consume(JsTokenType.RIGHT_BRACE, "JSPARSE005", "Expected '}' after block");
            return node(new JsStatement.Block(statements, JsSourceSpan.covering(opening.span(), closing.span())));
        } finally {
            leave();
        }
    }

    /**
     * The then-branch is parsed by statement(), which takes any else it meets first. So in `if (a)
     * if (b) x; else y;` the else binds to the inner if.
     */
    private JsStatement ifStatement(JsToken keyword) {
        consume(JsTokenType.LEFT_PAREN, "JSPARSE006", "Expected '(' after if");
        JsExpression condition = expression();
        consume(JsTokenType.RIGHT_PAREN, "JSPARSE007", "Expected ')' after if condition");
        JsStatement whenTrue = statement();
        JsStatement whenFalse = match(JsTokenType.ELSE) ? statement() : null;
        JsSourceSpan end = whenFalse == null ? whenTrue.span() : whenFalse.span();
        return node(new JsStatement.If(condition, whenTrue, whenFalse,
                JsSourceSpan.covering(keyword.span(), end)));
    }

    private JsStatement whileStatement(JsToken keyword) {
        consume(JsTokenType.LEFT_PAREN, "JSPARSE008", "Expected '(' after while");
        JsExpression condition = expression();
        consume(JsTokenType.RIGHT_PAREN, "JSPARSE009", "Expected ')' after while condition");
        // loopDepth is raised only around the body, so break and continue count as inside the loop
        // there and not in the condition.
        loopDepth++;
        try {
            JsStatement body = statement();
            return node(new JsStatement.While(condition, body, JsSourceSpan.covering(keyword.span(), body.span())));
        } finally {
            loopDepth--;
        }
    }

    /**
     * loopDepth is restored before the trailing while condition is parsed. The span ends at the
     * closing parenthesis, not at the optional semicolon.
     */
    private JsStatement doWhileStatement(JsToken keyword) {
        loopDepth++;
        JsStatement body;
        try {
            body = statement();
        } finally {
            loopDepth--;
        }
        consume(JsTokenType.WHILE, "JSPARSE010", "Expected while after do body");
        consume(JsTokenType.LEFT_PAREN, "JSPARSE011", "Expected '(' after while");
        JsExpression condition = expression();
        JsToken closing = consume(JsTokenType.RIGHT_PAREN, "JSPARSE012", "Expected ')' after do-while condition");
        consumeSemicolon();
        return node(new JsStatement.DoWhile(body, condition, JsSourceSpan.covering(keyword.span(), closing.span())));
    }

    /**
     * Chooses between a classic for and a for-of after reading the head. A let/const/var head
     * followed by of becomes a ForOf with the declaration as its binding; otherwise the head must
     * end with a semicolon. An expression head followed by of must be assignable. Example: `for
     * (const x of xs)` skips the const-initializer check and goes to forOfBody, while `for (const
     * i; i < 3; )` has its missing initializer reported by validateClassicConst.
     */
    private JsStatement forStatement(JsToken keyword) {
        consume(JsTokenType.LEFT_PAREN, "JSPARSE013", "Expected '(' after for");
        JsAstNode initializer = null;
        if (!match(JsTokenType.SEMICOLON)) {
            if (match(JsTokenType.LET, JsTokenType.CONST, JsTokenType.VAR)) {
                JsToken kind = previous();
                // allowMissingConst is true here because a for-of form may follow; the const check
                // is done later only for classic heads.
                JsStatement.VariableDeclaration declaration = variableDeclaration(kind, true);
                if (match(JsTokenType.OF)) {
                    validateForOfDeclaration(declaration);
                    // The iterable is a single assignment expression, so a comma after it is not
                    // part of it and the ')' consume fails.
                    JsExpression iterable = assignment();
                    consume(JsTokenType.RIGHT_PAREN, "JSPARSE014", "Expected ')' after for-of iterable");
                    return forOfBody(keyword, declaration, iterable);
                }
                validateClassicConst(declaration);
                initializer = declaration;
                consume(JsTokenType.SEMICOLON, "JSPARSE015", "Expected ';' after for initializer");
            } else {
                JsExpression initialExpression = expression();
                if (match(JsTokenType.OF)) {
                    if (!isAssignable(initialExpression)) {
                        report("JSPARSE016", "for-of binding must be assignable", initialExpression.span());
                    }
                    JsExpression iterable = assignment();
                    consume(JsTokenType.RIGHT_PAREN, "JSPARSE017", "Expected ')' after for-of iterable");
                    return forOfBody(keyword, initialExpression, iterable);
                }
                initializer = node(new JsStatement.Expression(initialExpression, initialExpression.span()));
                consume(JsTokenType.SEMICOLON, "JSPARSE018", "Expected ';' after for initializer");
            }
        }
        // Condition and update are optional, so `for (;;)` leaves the initializer, condition and
        // update all null.
        JsExpression condition = check(JsTokenType.SEMICOLON) ? null : expression();
        consume(JsTokenType.SEMICOLON, "JSPARSE019", "Expected ';' after for condition");
        JsExpression update = check(JsTokenType.RIGHT_PAREN) ? null : expression();
        consume(JsTokenType.RIGHT_PAREN, "JSPARSE020", "Expected ')' after for clauses");
        loopDepth++;
        try {
            JsStatement body = statement();
            return node(new JsStatement.For(initializer, condition, update, body,
                    JsSourceSpan.covering(keyword.span(), body.span())));
        } finally {
            loopDepth--;
        }
    }

    /**
     * Shared by both for-of forms. Only the body is counted as inside the loop.
     */
    private JsStatement forOfBody(JsToken keyword, JsAstNode binding, JsExpression iterable) {
        loopDepth++;
        try {
            JsStatement body = statement();
            return node(new JsStatement.ForOf(binding, iterable, body,
                    JsSourceSpan.covering(keyword.span(), body.span())));
        } finally {
            loopDepth--;
        }
    }

    /**
     * A break outside any loop is reported but still produces a Break node, so parsing continues.
     */
    private JsStatement breakStatement(JsToken keyword) {
        if (loopDepth == 0) {
            report("JSPARSE021", "break is only valid inside a loop", keyword.span());
        }
        rejectLabel("break");
        consumeSemicolon();
        return node(new JsStatement.Break(keyword.span()));
    }

    /**
     * Same handling as break: the error is reported and a Continue node is still returned.
     */
    private JsStatement continueStatement(JsToken keyword) {
        if (loopDepth == 0) {
            report("JSPARSE022", "continue is only valid inside a loop", keyword.span());
        }
        rejectLabel("continue");
        consumeSemicolon();
        return node(new JsStatement.Continue(keyword.span()));
    }

    /**
     * An identifier on the same line after break or continue is taken as a label, consumed and
     * reported. One on the next line is left for the following statement.
     */
    private void rejectLabel(String keyword) {
        if (isBindingIdentifier(peek()) && !lineTerminatorBefore(peek())) {
            JsToken label = advance();
            report("JSPARSE023", keyword + " labels are not supported", label.span());
        }
    }

    /**
     * A return outside any function or arrow is reported but still produces a node.
     */
    private JsStatement returnStatement(JsToken keyword) {
        if (functionDepth == 0) {
            report("JSPARSE024", "return is only valid inside a function", keyword.span());
        }
        JsExpression value = null;
        // The value is omitted when a line break, ';', '}' or EOF follows. So `return` followed by
        // a new line and `x` returns nothing, and x becomes the next statement.
        if (!lineTerminatorBefore(peek()) && !check(JsTokenType.SEMICOLON) && !check(JsTokenType.RIGHT_BRACE) && !isAtEnd()) {
            value = expression();
        }
        consumeSemicolon();
        JsSourceSpan end = value == null ? keyword.span() : value.span();
        return node(new JsStatement.Return(value, JsSourceSpan.covering(keyword.span(), end)));
    }

    private JsStatement throwStatement(JsToken keyword) {
        // Unlike return, a line break right after throw is a hard failure, since a throw always
        // needs a value.
        if (lineTerminatorBefore(peek())) {
            report("JSPARSE025", "A line terminator is not allowed after throw", peek().span());
            throw failure("invalid throw statement");
        }
        JsExpression value = expression();
        consumeSemicolon();
        return node(new JsStatement.Throw(value, JsSourceSpan.covering(keyword.span(), value.span())));
    }

    /**
     * Parses try, then an optional catch with an optional single identifier parameter, then an
     * optional finally. A try with neither catch nor finally is reported against the try block and
     * thrown only after the block has been parsed.
     */
    private JsStatement tryStatement(JsToken keyword) {
        JsToken bodyOpen = consume(JsTokenType.LEFT_BRACE, "JSPARSE026", "Expected '{' after try");
        JsStatement.Block body = blockAfterOpen(bodyOpen);
        JsCatchClause catchClause = null;
        JsStatement.Block finallyBlock = null;
        if (match(JsTokenType.CATCH)) {
            JsToken catchKeyword = previous();
            // The empty string marks the parameterless form `catch { ... }`, and the
            // forbidden-name check is skipped for it.
            String parameter = "";
            JsSourceSpan parameterSpan = catchKeyword.span();
            if (match(JsTokenType.LEFT_PAREN)) {
                JsToken binding = consumeBindingIdentifier("Expected catch parameter");
                parameter = binding.lexeme();
                parameterSpan = binding.span();
                consume(JsTokenType.RIGHT_PAREN, "JSPARSE027", "Expected ')' after catch parameter");
            }
            JsToken opening = consume(JsTokenType.LEFT_BRACE, "JSPARSE028", "Expected '{' after catch");
            JsStatement.Block catchBody = blockAfterOpen(opening);
            catchClause = node(new JsCatchClause(parameter, catchBody,
                    JsSourceSpan.covering(catchKeyword.span(), catchBody.span())));
            if (!parameter.isBlank()) {
                rejectForbiddenBinding(parameter, parameterSpan);
            }
        }
        if (match(JsTokenType.FINALLY)) {
            JsToken opening = consume(JsTokenType.LEFT_BRACE, "JSPARSE029", "Expected '{' after finally");
            finallyBlock = blockAfterOpen(opening);
        }
        if (catchClause == null && finallyBlock == null) {
            report("JSPARSE030", "try requires catch or finally", body.span());
            throw failure("try without catch/finally");
        }
        // The span ends at the finally block when there is one, otherwise at the catch clause; the
        // check above ensures at least one exists.
        JsSourceSpan end = finallyBlock != null ? finallyBlock.span() : catchClause.span();
        return node(new JsStatement.Try(body, catchClause, finallyBlock,
                JsSourceSpan.covering(keyword.span(), end)));
    }

    /**
     * The name, parameter list and body are all required. A malformed name is reported and thrown
     * by consumeBindingIdentifier, while eval or Function as the name is only reported.
     */
    private JsStatement.FunctionDeclaration functionDeclaration(JsToken keyword) {
        JsToken name = consumeBindingIdentifier("Expected function name");
        rejectForbiddenBinding(name.lexeme(), name.span());
        List<JsFunctionParameter> parameters = parameters();
        JsStatement.Block body = functionBody();
        return node(new JsStatement.FunctionDeclaration(name.lexeme(), parameters, body,
                JsSourceSpan.covering(keyword.span(), body.span())));
    }

    /**
     * Same as functionDeclaration except that the body is parsed with await enabled, and the span
     * starts at the async token.
     */
    private JsStatement.AsyncFunctionDeclaration asyncFunctionDeclaration(JsToken keyword) {
        JsToken name = consumeBindingIdentifier("Expected async function name");
        rejectForbiddenBinding(name.lexeme(), name.span());
        List<JsFunctionParameter> parameters = parameters();
        JsStatement.Block body = functionBody(true);
        return node(new JsStatement.AsyncFunctionDeclaration(name.lexeme(), parameters, body,
                JsSourceSpan.covering(keyword.span(), body.span())));
    }

    /**
     * Accepts three forms: a bare module string with no specifiers, `* as name from`, and a braced
     * list with optional `as` renames. A namespace import records an empty imported name and sets
     * the namespace flag. Any other binding form, such as a default import, is reported and
     * thrown. Example: `import { a, b as c } from "m"` yields specifiers (a, a) and (b, c) with
     * source m.
     */
    private JsStatement.ImportDeclaration importDeclaration(JsToken keyword) {
        List<JsImportSpecifier> specifiers = new ArrayList<>();
        JsToken source;
        if (match(JsTokenType.STRING)) {
            source = previous();
        } else {
            if (match(JsTokenType.STAR)) {
                JsToken star = previous();
                consumeContextual("as", "Expected 'as' after '*' in import");
                JsToken local = consumeBindingIdentifier("Expected namespace import binding");
                rejectForbiddenBinding(local.lexeme(), local.span());
                specifiers.add(new JsImportSpecifier("", local.lexeme(), true,
                        JsSourceSpan.covering(star.span(), local.span())));
            } else if (match(JsTokenType.LEFT_BRACE)) {
                if (!check(JsTokenType.RIGHT_BRACE)) {
                    // The loop stops when a comma is followed by '}', which is how a trailing
                    // comma is allowed.
                    do {
                        JsToken imported = consumeBindingIdentifier("Expected imported name");
                        String localName = imported.lexeme();
                        JsSourceSpan end = imported.span();
                        if (checkIdentifier("as")) {
                            advance();
                            JsToken local = consumeBindingIdentifier("Expected local import name");
                            localName = local.lexeme();
                            end = local.span();
                        }
                        rejectForbiddenBinding(localName, end);
                        specifiers.add(new JsImportSpecifier(imported.lexeme(), localName, false,
                                JsSourceSpan.covering(imported.span(), end)));
                    } while (match(JsTokenType.COMMA) && !check(JsTokenType.RIGHT_BRACE));
                }
                consume(JsTokenType.RIGHT_BRACE, "JSPARSE079", "Expected '}' after named imports");
            } else {
                report("JSPARSE078", "Only named and namespace imports are supported", peek().span());
                throw failure("Unsupported import binding");
            }
            consumeContextual("from", "Expected 'from' in import declaration");
            source = consume(JsTokenType.STRING, "JSPARSE080", "Expected local string module path");
        }
        consumeSemicolon();
        // The module path comes from the string token's literal value, and the span ends at that
        // string rather than at the semicolon.
        return node(new JsStatement.ImportDeclaration(specifiers, String.valueOf(source.literal()),
                JsSourceSpan.covering(keyword.span(), source.span())));
    }

    /**
     * Accepts an exported variable, function or async function declaration, or a braced list of
     * local names with optional `as` aliases. Only one of declaration and specifiers is filled. An
     * empty `export {}` ends its span at the keyword, because there is no last specifier to end
     * at.
     */
    private JsStatement.ExportDeclaration exportDeclaration(JsToken keyword) {
        JsStatement declaration = null;
        List<JsExportSpecifier> specifiers = new ArrayList<>();
        if (match(JsTokenType.CONST, JsTokenType.LET, JsTokenType.VAR)) {
            declaration = variableDeclaration(previous(), false);
            consumeSemicolon();
        } else if (match(JsTokenType.FUNCTION)) {
            declaration = functionDeclaration(previous());
        } else if (checkIdentifier("async") && checkNext(JsTokenType.FUNCTION)
                && !lineTerminatorBetween(peek(), tokenAt(current + 1))) {
            JsToken async = advance();
            advance();
            declaration = asyncFunctionDeclaration(async);
        } else if (match(JsTokenType.LEFT_BRACE)) {
            if (!check(JsTokenType.RIGHT_BRACE)) {
                // A trailing comma before '}' is allowed in the same way as in named imports.
                do {
                    JsToken local = consumeBindingIdentifier("Expected local export name");
                    String exported = local.lexeme();
                    JsSourceSpan end = local.span();
                    if (checkIdentifier("as")) {
                        advance();
                        JsToken alias = consumeBindingIdentifier("Expected exported alias");
                        exported = alias.lexeme();
                        end = alias.span();
                    }
                    specifiers.add(new JsExportSpecifier(local.lexeme(), exported,
                            JsSourceSpan.covering(local.span(), end)));
                } while (match(JsTokenType.COMMA) && !check(JsTokenType.RIGHT_BRACE));
            }
            consume(JsTokenType.RIGHT_BRACE, "JSPARSE081", "Expected '}' after export list");
            consumeSemicolon();
        } else {
            report("JSPARSE082", "Unsupported export declaration", peek().span());
            throw failure("Unsupported export declaration");
        }
        JsSourceSpan end = declaration == null
                ? specifiers.isEmpty() ? keyword.span() : specifiers.get(specifiers.size() - 1).span()
                : declaration.span();
        return node(new JsStatement.ExportDeclaration(declaration, specifiers,
                JsSourceSpan.covering(keyword.span(), end)));
    }

    /**
     * as and from are not keyword tokens, so they are matched by their text; a mismatch is
     * reported and thrown.
     */
    private JsToken consumeContextual(String value, String message) {
        if (checkIdentifier(value)) {
            return advance();
        }
        report("JSPARSE083", message, peek().span());
        throw failure(message);
    }

    /**
     * Parses one or more comma-separated declarators with optional initializers. Each initializer
     * is an assignment, not a full expression, so a comma always starts the next declarator: `let
     * a = 1, b` gives two declarators. allowMissingConst skips the const-initializer report for
     * for-loop heads.
     */
    private JsStatement.VariableDeclaration variableDeclaration(JsToken kindToken, boolean allowMissingConst) {
        JsStatement.VariableKind kind = switch (kindToken.type()) {
            case LET -> JsStatement.VariableKind.LET;
            case CONST -> JsStatement.VariableKind.CONST;
            case VAR -> JsStatement.VariableKind.VAR;
            // Every caller passes a let, const or var token, so this branch guards against other
            // callers only.
            default -> throw new IllegalArgumentException("not a variable keyword");
        };
        List<JsVariableDeclarator> declarations = new ArrayList<>();
        do {
            JsToken name = consumeBindingIdentifier("Expected variable name");
            rejectForbiddenBinding(name.lexeme(), name.span());
            JsExpression initializer = match(JsTokenType.EQUAL) ? assignment() : null;
            if (kind == JsStatement.VariableKind.CONST && initializer == null && !allowMissingConst) {
                report("JSPARSE031", "const declarations require an initializer", name.span());
            }
            JsSourceSpan end = initializer == null ? name.span() : initializer.span();
            declarations.add(node(new JsVariableDeclarator(name.lexeme(), initializer,
                    JsSourceSpan.covering(name.span(), end))));
        } while (match(JsTokenType.COMMA));
        // The do-while always adds a declarator or throws, so the list is non-empty here and the
        // span ends at the last declarator.
        JsSourceSpan end = declarations.isEmpty() ? kindToken.span() : declarations.get(declarations.size() - 1).span();
        return node(new JsStatement.VariableDeclaration(kind, declarations,
                JsSourceSpan.covering(kindToken.span(), end)));
    }

    /**
     * A for-of head must declare exactly one binding without an initializer. `for (let a, b of
     * xs)` and `for (let a = 1 of xs)` are reported but still parsed.
     */
    private void validateForOfDeclaration(JsStatement.VariableDeclaration declaration) {
        if (declaration.declarations().size() != 1) {
            report("JSPARSE032", "for-of requires exactly one declared binding", declaration.span());
        }
        for (JsVariableDeclarator declarator : declaration.declarations()) {
            if (declarator.initializer() != null) {
                report("JSPARSE033", "for-of declaration cannot have an initializer", declarator.span());
            }
        }
    }

    /**
     * Classic for heads get the const-initializer check that variableDeclaration skipped for them.
     */
    private void validateClassicConst(JsStatement.VariableDeclaration declaration) {
        if (declaration.kind() != JsStatement.VariableKind.CONST) {
            return;
        }
        for (JsVariableDeclarator declarator : declaration.declarations()) {
            if (declarator.initializer() == null) {
                report("JSPARSE031", "const declarations require an initializer", declarator.span());
            }
        }
    }

    /**
     * Reports a forbidden statement and skips its tokens without throwing, then returns an Invalid
     * statement. Skipping ends at a ';' at bracket depth 0, which is consumed. It also ends at a
     * '}' at depth 0, which is left in place, or at an unmatched ')' or ']', which is consumed. A
     * statement keyword that starts a new line outside brackets ends it too. For class and with,
     * skipping also ends just after the brace that brings depth back to 0.
     */
    private JsStatement forbiddenStatement(JsToken keyword, String code, String message) {
        report(code, message, keyword.span());
        int depth = 0;
        boolean endsAtBalancedBody = keyword.type() == JsTokenType.CLASS || keyword.type() == JsTokenType.WITH;
        // Example: in `class A { m() {} }` depth goes 1, 2, 1, 2, 1, 0 and skipping stops right
        // after the last brace. For `import x from "y"` followed by a line starting with let,
        // skipping stops before let.
        while (!isAtEnd() && (depth != 0 || !lineTerminatorBefore(peek()) || !isStatementStart(peek().type()))) {
            if (check(JsTokenType.SEMICOLON) && depth == 0) {
                advance();
                break;
            }
            if (check(JsTokenType.RIGHT_BRACE) && depth == 0) {
                break;
            }
            if (match(JsTokenType.LEFT_BRACE, JsTokenType.LEFT_PAREN, JsTokenType.LEFT_BRACKET)) {
                depth++;
                continue;
            }
            if (match(JsTokenType.RIGHT_BRACE, JsTokenType.RIGHT_PAREN, JsTokenType.RIGHT_BRACKET)) {
                if (depth == 0) {
                    break;
                }
                depth--;
                if (endsAtBalancedBody && depth == 0 && previous().type() == JsTokenType.RIGHT_BRACE) {
                    break;
                }
                continue;
            }
            advance();
        }
        // The span runs to the last skipped token, or covers only the keyword when nothing
        // followed it.
        return node(new JsStatement.Invalid(message, JsSourceSpan.covering(keyword.span(), previousOr(keyword).span())));
    }

    /**
     * A comma after the first assignment turns the result into a Sequence. `a, b, c` becomes one
     * Sequence of three, not nested pairs.
     */
    private JsExpression expression() {
        JsExpression first = assignment();
        if (!match(JsTokenType.COMMA)) {
            return first;
        }
        List<JsExpression> expressions = new ArrayList<>();
        expressions.add(first);
        do {
            expressions.add(assignment());
        } while (match(JsTokenType.COMMA));
        return node(new JsExpression.Sequence(expressions,
                JsSourceSpan.covering(first.span(), expressions.get(expressions.size() - 1).span())));
    }

    /**
     * Guards the depth of nested assignment calls, which every sub-expression, argument, element
     * and default value passes through.
     */
    private JsExpression assignment() {
        enterAssignment(peek());
        try {
            return assignmentInner();
        } finally {
            assignmentDepth--;
        }
    }

    /**
     * Tries both arrow forms first, since their parameters would otherwise parse as an identifier
     * or a parenthesised expression. Otherwise it parses a conditional and, if an assignment
     * operator follows, recurses for the right side. That makes assignment right-associative: `a =
     * b += c` is a = (b += c). A non-assignable left side is reported, but the node is still
     * built.
     */
    private JsExpression assignmentInner() {
        if (isBindingIdentifier(peek()) && checkNext(JsTokenType.ARROW)
                && !lineTerminatorBetween(peek(), tokenAt(current + 1))) {
            JsToken parameter = advance();
            rejectForbiddenBinding(parameter.lexeme(), parameter.span());
            advance();
            return arrow(List.of(node(new JsFunctionParameter(parameter.lexeme(), null, parameter.span()))), parameter);
        }
        // looksLikeArrowParameters scans ahead to the matching ')' and checks for '=>' before
        // committing, so `(a + b) * c` is not mistaken for a parameter list.
        if (check(JsTokenType.LEFT_PAREN) && looksLikeArrowParameters()) {
            JsToken opening = advance();
            List<JsFunctionParameter> parameters = parameterListAfterOpen(opening);
            JsToken arrow = consume(JsTokenType.ARROW, "JSPARSE034", "Expected '=>' after parameters");
            // previousBefore(arrow) is the ')' consumed just before the arrow. A line break
            // between them is reported, but the arrow is still built.
            if (lineTerminatorBetween(previousBefore(arrow), arrow)) {
                report("JSPARSE035", "A line terminator is not allowed before =>", arrow.span());
            }
            return arrow(parameters, opening);
        }

        JsExpression left = conditional();
        if (!ASSIGNMENT_OPERATORS.contains(peek().type())) {
            return left;
        }
        JsToken operator = advance();
        JsExpression value = assignment();
        if (!isAssignable(left)) {
            report("JSPARSE036", "Invalid assignment target", left.span());
        }
        return node(new JsExpression.Assignment(assignmentOperator(operator.type()), left, value,
                JsSourceSpan.covering(left.span(), value.span())));
    }

    /**
     * An arrow body counts as a function for return. It resets loopDepth so an outer loop does not
     * permit break inside it, and resets asyncFunctionDepth so await is not an operator inside it.
     * A '{' gives a block body; anything else is a single assignment expression flagged as
     * concise. The saved values are restored in finally, including when a ParseFailure passes
     * through.
     */
    private JsExpression arrow(List<JsFunctionParameter> parameters, JsToken start) {
        int savedLoopDepth = loopDepth;
        int savedAsyncDepth = asyncFunctionDepth;
        loopDepth = 0;
        asyncFunctionDepth = 0;
        functionDepth++;
        try {
            if (match(JsTokenType.LEFT_BRACE)) {
                JsStatement.Block body = blockAfterOpen(previous());
                return node(new JsExpression.Arrow(parameters, body, false,
                        JsSourceSpan.covering(start.span(), body.span())));
            }
            JsExpression body = assignment();
            return node(new JsExpression.Arrow(parameters, body, true,
                    JsSourceSpan.covering(start.span(), body.span())));
        } finally {
            functionDepth--;
            loopDepth = savedLoopDepth;
            asyncFunctionDepth = savedAsyncDepth;
        }
    }

    /**
     * Both branches are parsed as assignments, so `a ? b : c ? d : e` nests to the right as a ? b
     * : (c ? d : e), and either branch may contain an assignment.
     */
    private JsExpression conditional() {
        JsExpression condition = nullish();
        if (!match(JsTokenType.QUESTION)) {
            return condition;
        }
        JsExpression whenTrue = assignment();
        consume(JsTokenType.COLON, "JSPARSE037", "Expected ':' in conditional expression");
        JsExpression whenFalse = assignment();
        return node(new JsExpression.Conditional(condition, whenTrue, whenFalse,
                JsSourceSpan.covering(condition.span(), whenFalse.span())));
    }

    /**
     * Here ?? binds more loosely than || and chains to the left. Mixing it with an unparenthesised
     * && or || on either side is reported: in `a ?? b || c` the right operand is a Logical OR.
     * Parentheses produce a Grouping node, which is not a Logical, so `a ?? (b || c)` passes.
     */
    private JsExpression nullish() {
        JsExpression expression = logicalOr();
        while (match(JsTokenType.NULLISH)) {
            JsExpression right = logicalOr();
            if (isUnparenthesizedAndOr(expression) || isUnparenthesizedAndOr(right)) {
                report("JSPARSE076", "Cannot mix ?? with && or || without parentheses",
                        JsSourceSpan.covering(expression.span(), right.span()));
            }
            expression = node(new JsExpression.Logical(JsExpression.LogicalOperator.NULLISH, expression, right,
                    JsSourceSpan.covering(expression.span(), right.span())));
        }
        return expression;
    }

    /**
     * Each binary level parses its operands with the next tighter level and loops, giving left
     * associativity: `a || b || c` is (a || b) || c.
     */
    private JsExpression logicalOr() {
        JsExpression expression = logicalAnd();
        while (match(JsTokenType.PIPE_PIPE)) {
            JsExpression right = logicalAnd();
            expression = node(new JsExpression.Logical(JsExpression.LogicalOperator.OR, expression, right,
                    JsSourceSpan.covering(expression.span(), right.span())));
        }
        return expression;
    }

    private JsExpression logicalAnd() {
        JsExpression expression = bitwiseOr();
        while (match(JsTokenType.AMPERSAND_AMPERSAND)) {
            JsExpression right = bitwiseOr();
            expression = node(new JsExpression.Logical(JsExpression.LogicalOperator.AND, expression, right,
                    JsSourceSpan.covering(expression.span(), right.span())));
        }
        return expression;
    }

    /**
     * From loosest to tightest the bitwise levels are |, ^ and &, each built with the same
     * left-associative loop.
     */
    private JsExpression bitwiseOr() {
        JsExpression expression = bitwiseXor();
        while (match(JsTokenType.PIPE)) {
            expression = binary(expression, JsExpression.BinaryOperator.BITWISE_OR, bitwiseXor());
        }
        return expression;
    }

    private JsExpression bitwiseXor() {
        JsExpression expression = bitwiseAnd();
        while (match(JsTokenType.CARET)) {
            expression = binary(expression, JsExpression.BinaryOperator.BITWISE_XOR, bitwiseAnd());
        }
        return expression;
    }

    private JsExpression bitwiseAnd() {
        JsExpression expression = equality();
        while (match(JsTokenType.AMPERSAND)) {
            expression = binary(expression, JsExpression.BinaryOperator.BITWISE_AND, equality());
        }
        return expression;
    }

    /**
     * Maps the four equality tokens to operators. The default branch cannot be reached, because
     * the loop matched only these four.
     */
    private JsExpression equality() {
        JsExpression expression = comparison();
        while (match(JsTokenType.EQUAL_EQUAL, JsTokenType.BANG_EQUAL, JsTokenType.EQUAL_EQUAL_EQUAL,
                JsTokenType.BANG_EQUAL_EQUAL)) {
            JsTokenType operator = previous().type();
            JsExpression right = comparison();
            expression = binary(expression, switch (operator) {
                case EQUAL_EQUAL -> JsExpression.BinaryOperator.EQUAL;
                case BANG_EQUAL -> JsExpression.BinaryOperator.NOT_EQUAL;
                case EQUAL_EQUAL_EQUAL -> JsExpression.BinaryOperator.STRICT_EQUAL;
                case BANG_EQUAL_EQUAL -> JsExpression.BinaryOperator.STRICT_NOT_EQUAL;
                default -> throw new IllegalStateException();
            }, right);
        }
        return expression;
    }

    /**
     * in and instanceof share the relational level with < and >, so `a < b in c` is (a < b) in c.
     */
    private JsExpression comparison() {
        JsExpression expression = shift();
        while (match(JsTokenType.LESS, JsTokenType.LESS_EQUAL, JsTokenType.GREATER, JsTokenType.GREATER_EQUAL,
                JsTokenType.IN, JsTokenType.INSTANCEOF)) {
            JsTokenType operator = previous().type();
            JsExpression right = shift();
            expression = binary(expression, switch (operator) {
                case LESS -> JsExpression.BinaryOperator.LESS;
                case LESS_EQUAL -> JsExpression.BinaryOperator.LESS_EQUAL;
                case GREATER -> JsExpression.BinaryOperator.GREATER;
                case GREATER_EQUAL -> JsExpression.BinaryOperator.GREATER_EQUAL;
                case IN -> JsExpression.BinaryOperator.IN;
                case INSTANCEOF -> JsExpression.BinaryOperator.INSTANCEOF;
                default -> throw new IllegalStateException();
            }, right);
        }
        return expression;
    }

    /**
     * Shifts sit between the relational and additive levels, so `a << b + c` is a << (b + c).
     */
    private JsExpression shift() {
        JsExpression expression = additive();
        while (match(JsTokenType.SHIFT_LEFT, JsTokenType.SHIFT_RIGHT, JsTokenType.SHIFT_UNSIGNED_RIGHT)) {
            JsTokenType operator = previous().type();
            JsExpression right = additive();
            expression = binary(expression, switch (operator) {
                case SHIFT_LEFT -> JsExpression.BinaryOperator.SHIFT_LEFT;
                case SHIFT_RIGHT -> JsExpression.BinaryOperator.SHIFT_RIGHT;
                case SHIFT_UNSIGNED_RIGHT -> JsExpression.BinaryOperator.SHIFT_UNSIGNED_RIGHT;
                default -> throw new IllegalStateException();
            }, right);
        }
        return expression;
    }

    /**
     * `a - b - c` is (a - b) - c. The operator is read from previous() because match has already
     * consumed it.
     */
    private JsExpression additive() {
        JsExpression expression = multiplicative();
        while (match(JsTokenType.PLUS, JsTokenType.MINUS)) {
            JsTokenType operator = previous().type();
            JsExpression right = multiplicative();
            expression = binary(expression, operator == JsTokenType.PLUS
                    ? JsExpression.BinaryOperator.ADD : JsExpression.BinaryOperator.SUBTRACT, right);
        }
        return expression;
    }

    /**
     * Operands come from exponent, so ** binds tighter than *, / and %.
     */
    private JsExpression multiplicative() {
        JsExpression expression = exponent();
        while (match(JsTokenType.STAR, JsTokenType.SLASH, JsTokenType.PERCENT)) {
            JsTokenType operator = previous().type();
            JsExpression right = exponent();
            expression = binary(expression, switch (operator) {
                case STAR -> JsExpression.BinaryOperator.MULTIPLY;
                case SLASH -> JsExpression.BinaryOperator.DIVIDE;
                case PERCENT -> JsExpression.BinaryOperator.REMAINDER;
                default -> throw new IllegalStateException();
            }, right);
        }
        return expression;
    }

    /**
     * Its own depth counter bounds chains of prefix operators, such as many '-' or '!' in a row,
     * which recurse here without passing through assignment.
     */
    private JsExpression unary() {
        enterUnary(peek());
        try {
            return unaryInner();
        } finally {
            unaryDepth--;
        }
    }

    /**
     * await is an operator only while asyncFunctionDepth is above zero; elsewhere the same
     * identifier falls through to primary as a plain name. Prefix operators recurse into unary, so
     * `!-x` is Unary(!, Unary(-, x)). Prefix ++ and -- report a non-assignable operand but still
     * build the Update node with its prefix flag true.
     */
    private JsExpression unaryInner() {
        if (asyncFunctionDepth > 0 && checkIdentifier("await")) {
            JsToken keyword = advance();
            JsExpression operand = unary();
            return node(new JsExpression.Await(operand, JsSourceSpan.covering(keyword.span(), operand.span())));
        }
        if (match(JsTokenType.PLUS, JsTokenType.MINUS, JsTokenType.BANG, JsTokenType.TILDE,
                JsTokenType.TYPEOF, JsTokenType.VOID, JsTokenType.DELETE)) {
            JsToken operator = previous();
            JsExpression operand = unary();
            return node(new JsExpression.Unary(unaryOperator(operator.type()), operand,
                    JsSourceSpan.covering(operator.span(), operand.span())));
        }
        if (match(JsTokenType.PLUS_PLUS, JsTokenType.MINUS_MINUS)) {
            JsToken operator = previous();
            JsExpression target = unary();
            if (!isAssignable(target)) {
                report("JSPARSE039", "Invalid update target", target.span());
            }
            return node(new JsExpression.Update(updateOperator(operator.type()), target, true,
                    JsSourceSpan.covering(operator.span(), target.span())));
        }
        return postfix();
    }

    /**
     * Guards the right-recursive ** chain with its own counter, since each right operand re-enters
     * exponent.
     */
    private JsExpression exponent() {
        enterExponent(peek());
        try {
            return exponentInner();
        } finally {
            exponentDepth--;
        }
    }

    /**
     * Right-associative, because the right operand is parsed by exponent again: `2 ** 3 ** 2` is 2
     * ** (3 ** 2). A bare unary on the left, as in `-x ** 2`, is reported because unary() has
     * already returned Unary(-, x) before the ** is seen. `(-x) ** 2` is a Grouping and passes.
     */
    private JsExpression exponentInner() {
        JsExpression expression = unary();
        if (match(JsTokenType.STAR_STAR)) {
            JsToken operator = previous();
            JsExpression right = exponent();
            if (expression instanceof JsExpression.Unary) {
                report("JSPARSE038", "A unary expression cannot be the left operand of exponentiation; add parentheses",
                        JsSourceSpan.covering(expression.span(), operator.span()));
            }
            expression = binary(expression, JsExpression.BinaryOperator.EXPONENT, right);
        }
        return expression;
    }

    /**
     * Applies member, index, call, optional-chain and postfix-update suffixes from left to right,
     * so `a.b(c)[d]` is Index(Call(Member(a, b), c), d). After '?.', a '(' makes an optional call,
     * a '[' an optional index, and anything else an optional member.
     */
    private JsExpression postfix() {
        JsExpression expression = primary();
        while (true) {
            if (match(JsTokenType.DOT)) {
                // Member names may be keywords, as in `a.if`, but consumeMemberIdentifier rejects
                // strings and numbers, so `a.1` fails.
                JsToken property = consumeMemberIdentifier("Expected property name after '.'");
                expression = node(new JsExpression.Member(expression, property.lexeme(), false,
                        JsSourceSpan.covering(expression.span(), property.span())));
            } else if (match(JsTokenType.LEFT_BRACKET)) {
                JsExpression index = expression();
                JsToken closing = consume(JsTokenType.RIGHT_BRACKET, "JSPARSE040", "Expected ']' after index");
                expression = node(new JsExpression.Index(expression, index, false,
                        JsSourceSpan.covering(expression.span(), closing.span())));
            } else if (match(JsTokenType.LEFT_PAREN)) {
                expression = finishCall(expression, false, previous());
            } else if (match(JsTokenType.QUESTION_DOT)) {
                previous();
                if (match(JsTokenType.LEFT_PAREN)) {
                    expression = finishCall(expression, true, previous());
                } else if (match(JsTokenType.LEFT_BRACKET)) {
                    JsExpression index = expression();
                    JsToken closing = consume(JsTokenType.RIGHT_BRACKET, "JSPARSE041", "Expected ']' after optional index");
                    expression = node(new JsExpression.Index(expression, index, true,
                            JsSourceSpan.covering(expression.span(), closing.span())));
                } else {
                    JsToken property = consumeMemberIdentifier("Expected property name after optional chain");
                    expression = node(new JsExpression.Member(expression, property.lexeme(), true,
                            JsSourceSpan.covering(expression.span(), property.span())));
                }
            } else if ((check(JsTokenType.PLUS_PLUS) || check(JsTokenType.MINUS_MINUS))
                    && !lineTerminatorBefore(peek())) {
                // Postfix ++ and -- apply only on the same line. With a line break before them,
                // `a` ends here and `++b` starts the next statement.
                JsToken operator = advance();
                if (!isAssignable(expression)) {
                    report("JSPARSE042", "Invalid update target", expression.span());
                }
                expression = node(new JsExpression.Update(updateOperator(operator.type()), expression, false,
                        JsSourceSpan.covering(expression.span(), operator.span())));
            } else {
                return expression;
            }
        }
    }

    /**
     * Collects arguments up to ')' and allows a trailing comma. A '...' is reported and skipped,
     * and the argument is parsed normally. A call on the bare identifier eval or Function returns
     * an Invalid expression in place of the call. primary has already reported that identifier, so
     * such a call yields two diagnostics.
     */
    private JsExpression finishCall(JsExpression callee, boolean optional, JsToken opening) {
        List<JsExpression> arguments = new ArrayList<>();
        if (!check(JsTokenType.RIGHT_PAREN)) {
            do {
                if (match(JsTokenType.ELLIPSIS)) {
                    report("JSPARSE043", "Spread arguments are not supported", previous().span());
                }
                arguments.add(assignment());
            } while (match(JsTokenType.COMMA) && !check(JsTokenType.RIGHT_PAREN));
        }
        JsToken closing = consume(JsTokenType.RIGHT_PAREN, "JSPARSE044", "Expected ')' after arguments");
        JsSourceSpan callSpan = JsSourceSpan.covering(callee.span(), closing.span());
        if (callee instanceof JsExpression.Identifier identifier
                && ("eval".equals(identifier.name()) || "Function".equals(identifier.name()))) {
            report("JSPARSE045", identifier.name() + " is forbidden in Renrenix UI JavaScript", callSpan);
            return node(new JsExpression.Invalid(identifier.name() + " is forbidden", callSpan));
        }
        return node(new JsExpression.Call(callee, arguments, optional, callSpan));
    }

    /**
     * Parses literals, identifiers, groupings, array and object literals, function forms and new.
     * import and class are reported and skipped as Invalid expressions.
     */
    private JsExpression primary() {
        if (match(JsTokenType.FALSE, JsTokenType.TRUE)) {
            return node(new JsExpression.Literal(JsExpression.LiteralKind.BOOLEAN,
                    previous().literal(), previous().span()));
        }
        if (match(JsTokenType.NULL)) {
            return node(new JsExpression.Literal(JsExpression.LiteralKind.NULL, null, previous().span()));
        }
        if (match(JsTokenType.UNDEFINED)) {
            return node(new JsExpression.Literal(JsExpression.LiteralKind.UNDEFINED, null, previous().span()));
        }
        if (match(JsTokenType.NUMBER)) {
            return node(new JsExpression.Literal(JsExpression.LiteralKind.NUMBER, previous().literal(), previous().span()));
        }
        if (match(JsTokenType.STRING)) {
            return node(new JsExpression.Literal(JsExpression.LiteralKind.STRING, previous().literal(), previous().span()));
        }
        if (match(JsTokenType.TEMPLATE)) {
            return template(previous());
        }
        if (match(JsTokenType.THIS)) {
            return node(new JsExpression.ThisValue(previous().span()));
        }
        if (checkIdentifier("async") && checkNext(JsTokenType.FUNCTION)
                && !lineTerminatorBetween(peek(), tokenAt(current + 1))) {
            JsToken keyword = advance();
            advance();
            return asyncFunctionExpression(keyword);
        }
        // of counts as an identifier here, since it acts as a keyword only in for-of heads.
        if (match(JsTokenType.IDENTIFIER, JsTokenType.OF)) {
            JsToken identifier = previous();
            if ("eval".equals(identifier.lexeme()) || "Function".equals(identifier.lexeme())) {
                report("JSPARSE046", identifier.lexeme() + " is not exposed by Renrenix UI JavaScript", identifier.span());
            }
            return node(new JsExpression.Identifier(identifier.lexeme(), identifier.span()));
        }
        // Parentheses count toward the nesting limit and produce a Grouping node, which
        // isAssignable and isUnparenthesizedAndOr both treat as distinct from its contents.
        if (match(JsTokenType.LEFT_PAREN)) {
            JsToken opening = previous();
            enter(opening);
            try {
                JsExpression value = expression();
                JsToken closing = consume(JsTokenType.RIGHT_PAREN, "JSPARSE047", "Expected ')' after expression");
                return node(new JsExpression.Grouping(value, JsSourceSpan.covering(opening.span(), closing.span())));
            } finally {
                leave();
            }
        }
        if (match(JsTokenType.LEFT_BRACKET)) {
            return arrayLiteral(previous());
        }
        if (match(JsTokenType.LEFT_BRACE)) {
            return objectLiteral(previous());
        }
        if (match(JsTokenType.FUNCTION)) {
            return functionExpression(previous());
        }
        // The constructor must be one identifier, and arguments are optional: `new Foo` has no
        // arguments and its span ends at the name. In `new a.b()` the construct is only `new a`;
        // postfix then applies `.b` and the call to its result.
        if (match(JsTokenType.NEW)) {
            JsToken keyword = previous();
            if (match(JsTokenType.IDENTIFIER, JsTokenType.OF)) {
                JsToken identifier = previous();
                JsExpression constructor = node(new JsExpression.Identifier(identifier.lexeme(), identifier.span()));
                List<JsExpression> arguments = new ArrayList<>();
                JsSourceSpan end = constructor.span();
                if (match(JsTokenType.LEFT_PAREN)) {
                    if (!check(JsTokenType.RIGHT_PAREN)) {
                        do {
                            arguments.add(assignment());
                        } while (match(JsTokenType.COMMA) && !check(JsTokenType.RIGHT_PAREN));
                    }
                    JsToken closing = consume(JsTokenType.RIGHT_PAREN, "JSPARSE044", "Expected ')' after constructor arguments");
                    end = closing.span();
                }
                return node(new JsExpression.Construct(constructor, arguments, JsSourceSpan.covering(keyword.span(), end)));
            }
            report("JSPARSE048", "Expected a constructor name after new", peek().span());
            throw failure("Expected a constructor name after new");
        }
        if (match(JsTokenType.IMPORT)) {
            JsToken forbidden = previous();
            report("JSPARSE049", "dynamic import is forbidden in Renrenix UI JavaScript", forbidden.span());
            // skipBalanced starts at depth 1 because the '(' has just been consumed; it stops
            // after the matching ')' or at EOF.
            if (match(JsTokenType.LEFT_PAREN)) {
                skipBalanced(JsTokenType.LEFT_PAREN, JsTokenType.RIGHT_PAREN);
            }
            return node(new JsExpression.Invalid("dynamic import is forbidden", forbidden.span()));
        }
        if (match(JsTokenType.CLASS)) {
            JsToken forbidden = previous();
            report("JSPARSE050", "class expressions are not supported", forbidden.span());
            if (isBindingIdentifier(peek())) {
                advance();
            }
            if (match(JsTokenType.LEFT_BRACE)) {
                skipBalanced(JsTokenType.LEFT_BRACE, JsTokenType.RIGHT_BRACE);
            }
            return node(new JsExpression.Invalid("class is unsupported", forbidden.span()));
        }

        // Any other token is reported and consumed unless it is EOF, then a failure is thrown, so
        // recovery starts past the bad token.
        JsToken token = peek();
        report("JSPARSE051", "Expected expression, found '" + token.lexeme() + "'", token.span());
        if (!isAtEnd()) {
            advance();
        }
        throw failure("expected expression");
    }

    /**
     * Rebuilds each interpolation from a restricted dotted reference rather than a full
     * expression. The first segment becomes an Identifier, or a ThisValue for this, and each
     * further segment a non-optional Member, all sharing the interpolation's span. Example:
     * "user.name" gives Member(Identifier user, name), while "a..b", "1a" or "if.x" give an
     * Invalid node and a diagnostic.
     */
    private JsExpression template(JsToken token) {
        if (!(token.literal() instanceof JsTemplateValue template)) {
            report("JSPARSE052", "Lexer produced an invalid template token", token.span());
            return node(new JsExpression.Invalid("invalid template", token.span()));
        }
        List<JsExpression> interpolations = new ArrayList<>();
        // At most 1024 interpolations are kept, and segments are then cut to one more than that.
        // With 1030 interpolations, the node holds 1024 interpolations and 1025 segments.
        int interpolationCount = Math.min(template.interpolations().size(), 1024);
        if (template.interpolations().size() > interpolationCount) {
            report("JSPARSE077", "Template interpolation count exceeds 1024", token.span());
        }
        for (int interpolationIndex = 0; interpolationIndex < interpolationCount; interpolationIndex++) {
            JsTemplateValue.Interpolation interpolation = template.interpolations().get(interpolationIndex);
            List<String> path = restrictedTemplatePath(interpolation.reference());
            if (path.isEmpty()) {
                report("JSPARSE075", "Invalid restricted template reference", interpolation.span());
                interpolations.add(node(new JsExpression.Invalid("invalid template interpolation", interpolation.span())));
                continue;
            }
            if ("eval".equals(path.get(0)) || "Function".equals(path.get(0))) {
                report("JSPARSE046", path.get(0) + " is not exposed by Renrenix UI JavaScript", interpolation.span());
            }
            JsExpression value = "this".equals(path.get(0))
                    ? node(new JsExpression.ThisValue(interpolation.span()))
                    : node(new JsExpression.Identifier(path.get(0), interpolation.span()));
            for (int index = 1; index < path.size(); index++) {
                value = node(new JsExpression.Member(value, path.get(index), false, interpolation.span()));
            }
            interpolations.add(value);
        }
        List<String> segments = template.segments().subList(0, interpolationCount + 1);
        return node(new JsExpression.TemplateLiteral(segments, interpolations, token.span()));
    }

    /**
     * A comma with no element before it adds an UNDEFINED literal and a diagnostic, so `[1,,2]`
     * has three elements. A trailing comma, as in `[1,]`, adds nothing, because the loop exits on
     * ']'. Spread is reported, and its operand is kept as a plain element.
     */
    private JsExpression arrayLiteral(JsToken opening) {
        enter(opening);
        try {
            List<JsExpression> elements = new ArrayList<>();
            while (!check(JsTokenType.RIGHT_BRACKET) && !isAtEnd()) {
                if (match(JsTokenType.COMMA)) {
                    report("JSPARSE053", "Array holes are not supported", previous().span());
                    elements.add(node(new JsExpression.Literal(JsExpression.LiteralKind.UNDEFINED,
                            null, previous().span())));
                    continue;
                }
                if (match(JsTokenType.ELLIPSIS)) {
                    report("JSPARSE054", "Array spread is not supported", previous().span());
                }
                elements.add(assignment());
                if (!match(JsTokenType.COMMA)) {
                    break;
                }
            }
            JsToken closing = consume(JsTokenType.RIGHT_BRACKET, "JSPARSE055", "Expected ']' after array literal");
            return node(new JsExpression.ArrayLiteral(elements,
                    JsSourceSpan.covering(opening.span(), closing.span())));
        } finally {
            leave();
        }
    }

    /**
     * Spread and computed keys are reported, and their expressions are parsed only to move past
     * them; no property is added for either. Keys may be identifiers, keywords, strings or
     * numbers. Without ':' the property is shorthand and its value is an Identifier with the key's
     * name. A non-identifier key there is reported yet still used, so `{ "a" }` gives an
     * identifier a.
     */
    private JsExpression objectLiteral(JsToken opening) {
        enter(opening);
        try {
            List<JsObjectProperty> properties = new ArrayList<>();
            while (!check(JsTokenType.RIGHT_BRACE) && !isAtEnd()) {
                if (match(JsTokenType.ELLIPSIS)) {
                    report("JSPARSE056", "Object spread is not supported", previous().span());
                    assignment();
                } else if (match(JsTokenType.LEFT_BRACKET)) {
                    JsToken computed = previous();
                    expression();
                    consume(JsTokenType.RIGHT_BRACKET, "JSPARSE057", "Expected ']' after object key");
                    report("JSPARSE058", "Computed object keys are not supported", computed.span());
                    consume(JsTokenType.COLON, "JSPARSE059", "Expected ':' after object key");
                    assignment();
                } else {
                    JsToken key = consumePropertyIdentifier("Expected object property name");
                    String propertyName = propertyName(key);
                    boolean shorthand = !match(JsTokenType.COLON);
                    JsExpression value;
                    if (shorthand) {
                        if (key.type() != JsTokenType.IDENTIFIER && key.type() != JsTokenType.OF) {
                            report("JSPARSE060", "Only identifiers may use object shorthand", key.span());
                        }
                        if ("eval".equals(propertyName) || "Function".equals(propertyName)) {
                            report("JSPARSE046", propertyName + " is not exposed by Renrenix UI JavaScript", key.span());
                        }
                        value = node(new JsExpression.Identifier(propertyName, key.span()));
                    } else {
                        value = assignment();
                    }
                    properties.add(node(new JsObjectProperty(propertyName, value, shorthand,
                            JsSourceSpan.covering(key.span(), value.span()))));
                }
                if (!match(JsTokenType.COMMA)) {
                    break;
                }
            }
            JsToken closing = consume(JsTokenType.RIGHT_BRACE, "JSPARSE061", "Expected '}' after object literal");
            return node(new JsExpression.ObjectLiteral(properties,
                    JsSourceSpan.covering(opening.span(), closing.span())));
        } finally {
            leave();
        }
    }

    /**
     * The name is optional and is the empty string for an anonymous function. eval or Function as
     * the name is reported but kept.
     */
    private JsExpression functionExpression(JsToken keyword) {
        String name = "";
        if (isBindingIdentifier(peek())) {
            JsToken token = advance();
            name = token.lexeme();
            rejectForbiddenBinding(name, token.span());
        }
        List<JsFunctionParameter> parameters = parameters();
        JsStatement.Block body = functionBody();
        return node(new JsExpression.Function(name, parameters, body,
                JsSourceSpan.covering(keyword.span(), body.span())));
    }

    /**
     * Same as functionExpression except that the body is parsed with await enabled.
     */
    private JsExpression asyncFunctionExpression(JsToken keyword) {
        String name = "";
        if (isBindingIdentifier(peek())) {
            JsToken token = advance();
            name = token.lexeme();
            rejectForbiddenBinding(name, token.span());
        }
        List<JsFunctionParameter> parameters = parameters();
        JsStatement.Block body = functionBody(true);
        return node(new JsExpression.AsyncFunction(name, parameters, body,
                JsSourceSpan.covering(keyword.span(), body.span())));
    }

    private List<JsFunctionParameter> parameters() {
        JsToken opening = consume(JsTokenType.LEFT_PAREN, "JSPARSE062", "Expected '(' before function parameters");
        return parameterListAfterOpen(opening);
    }

    /**
     * Accepts plain identifiers with optional defaults and a trailing comma. Rest markers and
     * repeated names are reported and parsing continues, so `(a, a)` gives two parameters and one
     * diagnostic. The list from List.copyOf cannot be modified. Parenthesised arrow parameters
     * come here too, so `(a, b = 1) => a` works, while a destructuring pattern fails in
     * consumeBindingIdentifier.
     */
    private List<JsFunctionParameter> parameterListAfterOpen(JsToken opening) {
        enter(opening);
        try {
            List<JsFunctionParameter> parameters = new ArrayList<>();
            Set<String> names = new HashSet<>();
            if (!check(JsTokenType.RIGHT_PAREN)) {
                do {
                    if (match(JsTokenType.ELLIPSIS)) {
                        report("JSPARSE063", "Rest parameters are not supported", previous().span());
                    }
                    JsToken name = consumeBindingIdentifier("Expected parameter name");
                    rejectForbiddenBinding(name.lexeme(), name.span());
                    if (!names.add(name.lexeme())) {
                        report("JSPARSE064", "Duplicate parameter '" + name.lexeme() + "'", name.span());
                    }
                    JsExpression defaultValue = match(JsTokenType.EQUAL) ? assignment() : null;
                    JsSourceSpan end = defaultValue == null ? name.span() : defaultValue.span();
                    parameters.add(node(new JsFunctionParameter(name.lexeme(), defaultValue,
                            JsSourceSpan.covering(name.span(), end))));
                } while (match(JsTokenType.COMMA) && !check(JsTokenType.RIGHT_PAREN));
            }
            consume(JsTokenType.RIGHT_PAREN, "JSPARSE065", "Expected ')' after parameters");
            return List.copyOf(parameters);
        } finally {
            leave();
        }
    }

    private JsStatement.Block functionBody() {
        return functionBody(false);
    }

    /**
     * The '{' is consumed before any state is saved, so a missing brace throws with the counters
     * untouched. Inside the body, loopDepth starts at 0 and asyncFunctionDepth is set rather than
     * incremented, so a plain function nested in an async one makes await an identifier again.
     * functionDepth rises so return is allowed, and all three values are restored in finally.
     */
    private JsStatement.Block functionBody(boolean async) {
        JsToken opening = consume(JsTokenType.LEFT_BRACE, "JSPARSE066", "Expected '{' before function body");
        int savedLoopDepth = loopDepth;
        int savedAsyncDepth = asyncFunctionDepth;
        loopDepth = 0;
        asyncFunctionDepth = async ? 1 : 0;
        functionDepth++;
        try {
            return blockAfterOpen(opening);
        } finally {
            functionDepth--;
            loopDepth = savedLoopDepth;
            asyncFunctionDepth = savedAsyncDepth;
        }
    }

    /**
     * Called with the cursor on '('. It counts parentheses forward to the matching ')' and reports
     * whether '=>' follows. Example: `(a, (b)) =>` reaches depth 0 at the second ')' and sees the
     * arrow, while an unclosed '(' runs into EOF and returns false. Each call scans up to the
     * matching ')' or to EOF.
     */
    private boolean looksLikeArrowParameters() {
        int depth = 0;
        for (int index = current; index < tokens.size(); index++) {
            JsTokenType type = tokens.get(index).type();
            if (type == JsTokenType.LEFT_PAREN) {
                depth++;
            } else if (type == JsTokenType.RIGHT_PAREN) {
                depth--;
                if (depth == 0) {
                    return index + 1 < tokens.size() && tokens.get(index + 1).type() == JsTokenType.ARROW;
                }
            } else if (type == JsTokenType.EOF) {
                return false;
            }
        }
        return false;
    }

    /**
     * Shared by every binary level; the span covers both operands.
     */
    private JsExpression binary(JsExpression left, JsExpression.BinaryOperator operator, JsExpression right) {
        return node(new JsExpression.Binary(operator, left, right,
                JsSourceSpan.covering(left.span(), right.span())));
    }

    /**
     * Only identifiers, member expressions and index expressions are valid targets, and only when
     * no link of their object chain is optional. In `a?.b.c = 1` the outer Member is plain, but
     * its object `a?.b` is optional, so the target is rejected. A Grouping is never assignable, so
     * `(a) = 1` is reported.
     */
    private static boolean isAssignable(JsExpression expression) {
        return (expression instanceof JsExpression.Identifier
                || expression instanceof JsExpression.Member
                || expression instanceof JsExpression.Index)
                && !containsOptionalChain(expression);
    }

    /**
     * Looks only at the node itself. A Grouping around && or || is a different node type, so it
     * counts as parenthesised.
     */
    private static boolean isUnparenthesizedAndOr(JsExpression expression) {
        return expression instanceof JsExpression.Logical logical
                && (logical.operator() == JsExpression.LogicalOperator.AND
                || logical.operator() == JsExpression.LogicalOperator.OR);
    }

    /**
     * Splits a template reference on dots and returns the segments, or an empty list for any
     * invalid input. Invalid input means a blank reference, an empty segment, a segment that is
     * not an identifier, a reserved root, or more than 128 segments. Example: for "a." the next
     * start equals the length after a, so the loop exits and the final return gives an empty list.
     */
    private static List<String> restrictedTemplatePath(String reference) {
        if (reference.isBlank()) {
            return List.of();
        }
        List<String> path = new ArrayList<>();
        int segmentStart = 0;
        while (segmentStart < reference.length()) {
            // Checked before each segment is added, so 128 segments pass and a 129th fails.
            if (path.size() >= 128) {
                return List.of();
            }
            int separator = reference.indexOf('.', segmentStart);
            int segmentEnd = separator < 0 ? reference.length() : separator;
            if (segmentEnd == segmentStart || !isIdentifierStart(reference.charAt(segmentStart))) {
                return List.of();
            }
            for (int index = segmentStart + 1; index < segmentEnd; index++) {
                if (!isIdentifierPart(reference.charAt(index))) {
                    return List.of();
                }
            }
            String part = reference.substring(segmentStart, segmentEnd);
            if (path.isEmpty() && RESERVED_TEMPLATE_ROOTS.contains(part)) {
                return List.of();
            }
            path.add(part);
            if (separator < 0) {
                return List.copyOf(path);
            }
            segmentStart = separator + 1;
        }
        return List.of();
    }

    /**
     * Tests one UTF-16 char at a time with the extra characters '$' and '_' allowed, as in
     * JavaScript identifiers.
     */
    private static boolean isIdentifierStart(char value) {
        return value == '$' || value == '_' || Character.isUnicodeIdentifierStart(value);
    }

    private static boolean isIdentifierPart(char value) {
        return value == '$' || value == '_' || Character.isUnicodeIdentifierPart(value);
    }

    /**
     * Walks down Member, Index and Call links through their object or callee and reports whether
     * any link is optional. It stops at the first other node, so an optional chain inside a
     * Grouping is not seen.
     */
    private static boolean containsOptionalChain(JsExpression expression) {
        JsExpression currentExpression = expression;
        while (true) {
            if (currentExpression instanceof JsExpression.Member member) {
                if (member.optional()) {
                    return true;
                }
                currentExpression = member.object();
            } else if (currentExpression instanceof JsExpression.Index index) {
                if (index.optional()) {
                    return true;
                }
                currentExpression = index.object();
            } else if (currentExpression instanceof JsExpression.Call call) {
                if (call.optional()) {
                    return true;
                }
                currentExpression = call.callee();
            } else {
                return false;
            }
        }
    }

    /**
     * Every token type matched by unaryInner has a case, so the default branch only guards other
     * callers.
     */
    private static JsExpression.UnaryOperator unaryOperator(JsTokenType type) {
        return switch (type) {
            case PLUS -> JsExpression.UnaryOperator.PLUS;
            case MINUS -> JsExpression.UnaryOperator.MINUS;
            case BANG -> JsExpression.UnaryOperator.NOT;
            case TILDE -> JsExpression.UnaryOperator.BITWISE_NOT;
            case TYPEOF -> JsExpression.UnaryOperator.TYPEOF;
            case VOID -> JsExpression.UnaryOperator.VOID;
            case DELETE -> JsExpression.UnaryOperator.DELETE;
            default -> throw new IllegalArgumentException("not a unary operator: " + type);
        };
    }

    private static JsExpression.UpdateOperator updateOperator(JsTokenType type) {
        return switch (type) {
            case PLUS_PLUS -> JsExpression.UpdateOperator.INCREMENT;
            case MINUS_MINUS -> JsExpression.UpdateOperator.DECREMENT;
            default -> throw new IllegalArgumentException("not an update operator: " + type);
        };
    }

    private static JsExpression.AssignmentOperator assignmentOperator(JsTokenType type) {
        return switch (type) {
            case EQUAL -> JsExpression.AssignmentOperator.ASSIGN;
            case PLUS_EQUAL -> JsExpression.AssignmentOperator.ADD;
            case MINUS_EQUAL -> JsExpression.AssignmentOperator.SUBTRACT;
            case STAR_EQUAL -> JsExpression.AssignmentOperator.MULTIPLY;
            case SLASH_EQUAL -> JsExpression.AssignmentOperator.DIVIDE;
            case PERCENT_EQUAL -> JsExpression.AssignmentOperator.REMAINDER;
            case STAR_STAR_EQUAL -> JsExpression.AssignmentOperator.EXPONENT;
            case AMPERSAND_EQUAL -> JsExpression.AssignmentOperator.BITWISE_AND;
            case PIPE_EQUAL -> JsExpression.AssignmentOperator.BITWISE_OR;
            case CARET_EQUAL -> JsExpression.AssignmentOperator.BITWISE_XOR;
            case SHIFT_LEFT_EQUAL -> JsExpression.AssignmentOperator.SHIFT_LEFT;
            case SHIFT_RIGHT_EQUAL -> JsExpression.AssignmentOperator.SHIFT_RIGHT;
            case SHIFT_UNSIGNED_RIGHT_EQUAL -> JsExpression.AssignmentOperator.SHIFT_UNSIGNED_RIGHT;
            case NULLISH_EQUAL -> JsExpression.AssignmentOperator.NULLISH;
            default -> throw new IllegalArgumentException("not an assignment operator: " + type);
        };
    }

    /**
     * enter runs before the caller's try, so when it throws, the caller's finally with leave never
     * runs. Undoing the increment here keeps nesting balanced. The 129th level fails.
     */
    private void enter(JsToken token) {
        nesting++;
        if (nesting > MAX_NESTING) {
            nesting--;
            report("JSPARSE067", "JavaScript nesting exceeds 128", token.span());
            throw failure("nesting limit exceeded");
        }
    }

    /**
     * Clamped at zero, so an extra leave cannot drive the counter negative.
     */
    private void leave() {
        nesting = Math.max(0, nesting - 1);
    }

    /**
     * Same pattern as enter, but for statement depth. The three expression guards below share one
     * diagnostic code and differ only in which counter they raise.
     */
    private void enterStatement(JsToken token) {
        statementDepth++;
        if (statementDepth > MAX_NESTING) {
            statementDepth--;
            report("JSPARSE073", "JavaScript statement nesting exceeds 128", token.span());
            throw failure("statement nesting limit exceeded");
        }
    }

    private void enterAssignment(JsToken token) {
        assignmentDepth++;
        if (assignmentDepth > MAX_NESTING) {
            assignmentDepth--;
            report("JSPARSE074", "JavaScript expression nesting exceeds 128", token.span());
            throw failure("expression nesting limit exceeded");
        }
    }

    private void enterUnary(JsToken token) {
        unaryDepth++;
        if (unaryDepth > MAX_NESTING) {
            unaryDepth--;
            report("JSPARSE074", "JavaScript expression nesting exceeds 128", token.span());
            throw failure("expression nesting limit exceeded");
        }
    }

    private void enterExponent(JsToken token) {
        exponentDepth++;
        if (exponentDepth > MAX_NESTING) {
            exponentDepth--;
            report("JSPARSE074", "JavaScript expression nesting exceeds 128", token.span());
            throw failure("expression nesting limit exceeded");
        }
    }

    /**
     * Every AST node passes through here. When the count first exceeds MAX_AST_NODES, it reports
     * once and moves the cursor to the EOF index. Every loop then ends at its next isAtEnd check,
     * and pending consumes of closing tokens fail and unwind. The node is still returned so the
     * current call can finish.
     */
    private <T extends JsAstNode> T node(T node) {
        nodeCount++;
        if (nodeCount > MAX_AST_NODES && !astLimitReported) {
            astLimitReported = true;
            report("JSPARSE068", "JavaScript AST exceeds 50000 nodes", node.span());
            current = tokens.size() - 1;
        }
        return node;
    }

    /**
     * A semicolon is optional before '}', at EOF and after a line break. Otherwise a diagnostic is
     * added without throwing, and the next token starts the next statement: `a b` reports at b,
     * then parses b as its own statement.
     */
    private void consumeSemicolon() {
        if (match(JsTokenType.SEMICOLON) || check(JsTokenType.RIGHT_BRACE) || isAtEnd()) {
            return;
        }
        if (lineTerminatorBefore(peek())) {
            return;
        }
        report("JSPARSE069", "Expected ';' between statements", peek().span());
    }

    /**
     * Skips to a recovery point after a ParseFailure: just past a ';', at a statement keyword, at
     * '}' or at EOF. The '}' is not consumed, so the enclosing blockAfterOpen can still close. If
     * the failure already consumed a ';', it returns at once.
     */
    private void synchronize() {
        if (current > 0 && previous().type() == JsTokenType.SEMICOLON) {
            return;
        }
        while (!isAtEnd() && !check(JsTokenType.RIGHT_BRACE)) {
            if (current > 0 && previous().type() == JsTokenType.SEMICOLON) {
                return;
            }
            if (isStatementStart(peek().type())) {
                return;
            }
            advance();
        }
    }

    /**
     * Includes the forbidden keywords, so recovery and forbiddenStatement also stop before class,
     * with, import and export.
     */
    private static boolean isStatementStart(JsTokenType type) {
        return switch (type) {
            case LET, CONST, VAR, FUNCTION, IF, WHILE, DO, FOR, TRY,
                    THROW, RETURN, BREAK, CONTINUE, CLASS, WITH, IMPORT, EXPORT -> true;
            default -> false;
        };
    }

    /**
     * Expects the opening token to be consumed already, so depth starts at 1. It consumes the
     * matching closer, or everything up to EOF if there is none.
     */
    private void skipBalanced(JsTokenType opening, JsTokenType closing) {
        int depth = 1;
        while (!isAtEnd() && depth > 0) {
            if (match(opening)) {
                depth++;
            } else if (match(closing)) {
                depth--;
            } else {
                advance();
            }
        }
    }

    /**
     * Only IDENTIFIER and of qualify, so keywords such as let or if can never be bound as names.
     */
    private JsToken consumeBindingIdentifier(String message) {
        if (isBindingIdentifier(peek())) {
            return advance();
        }
        report("JSPARSE070", message, peek().span());
        throw failure(message);
    }

    /**
     * Object keys accept identifiers, strings, numbers and the keywords listed in isPropertyName.
     */
    private JsToken consumePropertyIdentifier(String message) {
        if (isPropertyName(peek())) {
            return advance();
        }
        report("JSPARSE071", message, peek().span());
        throw failure(message);
    }

    /**
     * The same set as object keys minus strings and numbers, for names after '.' and '?.'.
     */
    private JsToken consumeMemberIdentifier(String message) {
        if (!isPropertyName(peek()) || peek().type() == JsTokenType.STRING || peek().type() == JsTokenType.NUMBER) {
            report("JSPARSE071", message, peek().span());
            throw failure(message);
        }
        return advance();
    }

    private static boolean isBindingIdentifier(JsToken token) {
        return token.type() == JsTokenType.IDENTIFIER || token.type() == JsTokenType.OF;
    }

    private static boolean isPropertyName(JsToken token) {
        return switch (token.type()) {
            case IDENTIFIER, STRING, NUMBER, OF, LET, CONST, VAR, TRUE, FALSE, NULL, UNDEFINED,
                    THIS, ELSE, CATCH, FINALLY, NEW, TYPEOF, VOID, DELETE, IN, INSTANCEOF,
                    FUNCTION, IF, WHILE, DO, FOR, TRY, THROW, RETURN, BREAK, CONTINUE,
                    CLASS, WITH, IMPORT, EXPORT -> true;
            default -> false;
        };
    }

    /**
     * String keys use the token's literal value rather than its source text; number and identifier
     * keys keep their lexeme as written.
     */
    private static String propertyName(JsToken token) {
        if (token.type() == JsTokenType.STRING) {
            return String.valueOf(token.literal());
        }
        if (token.type() == JsTokenType.NUMBER) {
            return token.lexeme();
        }
        return token.lexeme();
    }

    /**
     * Only reports; the binding is still created and parsing continues.
     */
    private void rejectForbiddenBinding(String name, JsSourceSpan span) {
        if ("eval".equals(name) || "Function".equals(name)) {
            report("JSPARSE072", "Binding name '" + name + "' is forbidden", span);
        }
    }

    /**
     * Meaningful only for the token at the cursor, since it compares that token with the one just
     * before the cursor. At the very first token there is nothing before it, so the result is
     * false.
     */
    private boolean lineTerminatorBefore(JsToken token) {
        if (current == 0) {
            return false;
        }
        return lineTerminatorBetween(previous(), token);
    }

    /**
     * Compares line numbers only: true when the later token starts on a line after the one where
     * the earlier token ends.
     */
    private static boolean lineTerminatorBetween(JsToken before, JsToken after) {
        return before.span().end().line() < after.span().start().line();
    }

    /**
     * On a mismatch, it reports at the current token and throws without consuming anything, so
     * recovery starts at the unexpected token.
     */
    private JsToken consume(JsTokenType type, String code, String message) {
        if (check(type)) {
            return advance();
        }
        report(code, message, peek().span());
        throw failure(message);
    }

    /**
     * Diagnostics beyond MAX_DIAGNOSTICS are dropped, and the count includes those copied from the
     * lexer.
     */
    private void report(String code, String message, JsSourceSpan span) {
        if (diagnostics.size() < MAX_DIAGNOSTICS) {
            diagnostics.add(new JsDiagnostic(JsDiagnostic.Severity.ERROR, code, message, span));
        } else if (!diagnosticLimitReported) {
            diagnosticLimitReported = true;
        }
    }

    /**
     * Consumes the current token if it has any of the given types; a token has one type, so at
     * most one type can match.
     */
    private boolean match(JsTokenType... types) {
        for (JsTokenType type : types) {
            if (check(type)) {
                advance();
                return true;
            }
        }
        return false;
    }

    private boolean check(JsTokenType type) {
        return peek().type() == type;
    }

    private boolean checkNext(JsTokenType type) {
        return tokenAt(current + 1).type() == type;
    }

    /**
     * Contextual words such as async, await, as and from arrive as IDENTIFIER tokens and are
     * recognised by their text.
     */
    private boolean checkIdentifier(String value) {
        return peek().type() == JsTokenType.IDENTIFIER && peek().lexeme().equals(value);
    }

    /**
     * At EOF the cursor stays put and previous() is returned, which is the token before EOF, or
     * EOF itself when it is the only token.
     */
    private JsToken advance() {
        if (!isAtEnd()) {
            current++;
        }
        return previous();
    }

    private boolean isAtEnd() {
        return peek().type() == JsTokenType.EOF;
    }

    private JsToken peek() {
        return tokenAt(current);
    }

    /**
     * Clamped at 0, so before any advance it returns the first token.
     */
    private JsToken previous() {
        return tokenAt(Math.max(0, current - 1));
    }

    /**
     * Falls back to the given token only while the cursor is still at index 0.
     */
    private JsToken previousOr(JsToken fallback) {
        return current == 0 ? fallback : previous();
    }

    /**
     * Returns the token two places behind the cursor, which is the one before a token just
     * consumed. If clamping at the start makes that the given token itself, it returns previous()
     * instead.
     */
    private JsToken previousBefore(JsToken token) {
        int index = Math.max(0, current - 2);
        JsToken candidate = tokenAt(index);
        return candidate == token ? previous() : candidate;
    }

    /**
     * Clamps both ends, so lookahead past the end returns EOF and a negative index returns the
     * first token.
     */
    private JsToken tokenAt(int index) {
        return tokens.get(Math.max(0, Math.min(index, tokens.size() - 1)));
    }

    /**
     * Its message becomes the message of the Invalid statement built in parseDeclarationSafe.
     */
    private static ParseFailure failure(String message) {
        return new ParseFailure(message);
    }

    /**
     * Used only for control flow inside the parser. Passing false for suppression and writable
     * stack trace skips stack capture, which keeps each throw on a syntax error cheap.
     */
    private static final class ParseFailure extends RuntimeException {
        private ParseFailure(String message) {
            super(message, null, false, false);
        }
    }
}
