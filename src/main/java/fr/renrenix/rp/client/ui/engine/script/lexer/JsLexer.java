package fr.renrenix.rp.client.ui.engine.script.lexer;

import fr.renrenix.rp.client.ui.engine.script.source.JsDiagnostic;
import fr.renrenix.rp.client.ui.engine.script.source.JsSource;
import fr.renrenix.rp.client.ui.engine.script.source.JsSourcePosition;
import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Scanner that turns JavaScript source into tokens and diagnostics. */
public final class JsLexer {
    public static final int MAX_SOURCE_LENGTH = 1024 * 1024;
    public static final int MAX_TOKENS = 100_000;
    public static final int MAX_DIAGNOSTICS = 100;
    public static final int MAX_TEMPLATE_INTERPOLATIONS = 1024;
    public static final int MAX_TEMPLATE_REFERENCE_SEGMENTS = 128;

    private static final char LINE_SEPARATOR = (char) 0x2028;
    private static final char PARAGRAPH_SEPARATOR = (char) 0x2029;
    private static final char BYTE_ORDER_MARK = (char) 0xFEFF;
    private static final Map<String, JsTokenType> KEYWORDS = keywords();

    private final JsSource source;
    private final String text;
    private final int limit;
    private final List<JsToken> tokens = new ArrayList<>();
    private final List<JsDiagnostic> diagnostics = new ArrayList<>();
    private int offset;
    private int line = 1;
    private int column = 1;

    public JsLexer(JsSource source) {
        this.source = Objects.requireNonNull(source, "source");
        this.text = source.text();
        this.limit = Math.min(text.length(), MAX_SOURCE_LENGTH);
    }

    public static JsLexResult lex(String sourceName, String sourceText) {
        return new JsLexer(new JsSource(sourceName, sourceText)).lex();
    }

    public JsLexResult lex() {
        if (text.length() > MAX_SOURCE_LENGTH) {
            JsSourcePosition boundary = positionAtLimit();
            report("JSLEX001", "JavaScript source exceeds the 1 MiB limit", JsSourceSpan.point(source.name(), boundary));
        }
        while (!isAtEnd() && tokens.size() < MAX_TOKENS) {
            skipTrivia();
            if (isAtEnd()) {
                break;
            }
            JsSourcePosition start = position();
            int startOffset = offset;
            scanToken(start, startOffset);
        }
        if (!isAtEnd()) {
            report("JSLEX002", "JavaScript token count exceeds " + MAX_TOKENS,
                    JsSourceSpan.point(source.name(), position()));
            while (!isAtEnd()) {
                advance();
            }
        }
        JsSourcePosition end = position();
        tokens.add(new JsToken(JsTokenType.EOF, "", null, JsSourceSpan.point(source.name(), end)));
        return new JsLexResult(tokens, diagnostics);
    }

    private void scanToken(JsSourcePosition start, int startOffset) {
        char character = advance();
        switch (character) {
            case '(' -> add(JsTokenType.LEFT_PAREN, start, startOffset);
            case ')' -> add(JsTokenType.RIGHT_PAREN, start, startOffset);
            case '[' -> add(JsTokenType.LEFT_BRACKET, start, startOffset);
            case ']' -> add(JsTokenType.RIGHT_BRACKET, start, startOffset);
            case '{' -> add(JsTokenType.LEFT_BRACE, start, startOffset);
            case '}' -> add(JsTokenType.RIGHT_BRACE, start, startOffset);
            case ',' -> add(JsTokenType.COMMA, start, startOffset);
            case ';' -> add(JsTokenType.SEMICOLON, start, startOffset);
            case ':' -> add(JsTokenType.COLON, start, startOffset);
            case '~' -> add(JsTokenType.TILDE, start, startOffset);
            case '.' -> {
                if (peek() == '.' && peek(1) == '.') {
                    advance();
                    advance();
                    add(JsTokenType.ELLIPSIS, start, startOffset);
                } else if (isDigit(peek())) {
                    number(start, startOffset, true);
                } else {
                    add(JsTokenType.DOT, start, startOffset);
                }
            }
            case '+' -> {
                if (match('+')) {
                    add(JsTokenType.PLUS_PLUS, start, startOffset);
                } else {
                    add(match('=') ? JsTokenType.PLUS_EQUAL : JsTokenType.PLUS, start, startOffset);
                }
            }
            case '-' -> {
                if (match('-')) {
                    add(JsTokenType.MINUS_MINUS, start, startOffset);
                } else {
                    add(match('=') ? JsTokenType.MINUS_EQUAL : JsTokenType.MINUS, start, startOffset);
                }
            }
            case '*' -> {
                if (match('*')) {
                    add(match('=') ? JsTokenType.STAR_STAR_EQUAL : JsTokenType.STAR_STAR, start, startOffset);
                } else {
                    add(match('=') ? JsTokenType.STAR_EQUAL : JsTokenType.STAR, start, startOffset);
                }
            }
            case '/' -> add(match('=') ? JsTokenType.SLASH_EQUAL : JsTokenType.SLASH, start, startOffset);
            case '%' -> add(match('=') ? JsTokenType.PERCENT_EQUAL : JsTokenType.PERCENT, start, startOffset);
            case '<' -> {
                if (match('<')) {
                    add(match('=') ? JsTokenType.SHIFT_LEFT_EQUAL : JsTokenType.SHIFT_LEFT, start, startOffset);
                } else {
                    add(match('=') ? JsTokenType.LESS_EQUAL : JsTokenType.LESS, start, startOffset);
                }
            }
            case '>' -> {
                if (match('>')) {
                    if (match('>')) {
                        add(match('=')
                                ? JsTokenType.SHIFT_UNSIGNED_RIGHT_EQUAL
                                : JsTokenType.SHIFT_UNSIGNED_RIGHT, start, startOffset);
                    } else {
                        add(match('=') ? JsTokenType.SHIFT_RIGHT_EQUAL : JsTokenType.SHIFT_RIGHT, start, startOffset);
                    }
                } else {
                    add(match('=') ? JsTokenType.GREATER_EQUAL : JsTokenType.GREATER, start, startOffset);
                }
            }
            case '=' -> {
                if (match('>')) {
                    add(JsTokenType.ARROW, start, startOffset);
                } else if (match('=')) {
                    add(match('=') ? JsTokenType.EQUAL_EQUAL_EQUAL : JsTokenType.EQUAL_EQUAL, start, startOffset);
                } else {
                    add(JsTokenType.EQUAL, start, startOffset);
                }
            }
            case '!' -> {
                if (match('=')) {
                    add(match('=') ? JsTokenType.BANG_EQUAL_EQUAL : JsTokenType.BANG_EQUAL, start, startOffset);
                } else {
                    add(JsTokenType.BANG, start, startOffset);
                }
            }
            case '&' -> {
                if (match('&')) {
                    add(JsTokenType.AMPERSAND_AMPERSAND, start, startOffset);
                } else {
                    add(match('=') ? JsTokenType.AMPERSAND_EQUAL : JsTokenType.AMPERSAND, start, startOffset);
                }
            }
            case '|' -> {
                if (match('|')) {
                    add(JsTokenType.PIPE_PIPE, start, startOffset);
                } else {
                    add(match('=') ? JsTokenType.PIPE_EQUAL : JsTokenType.PIPE, start, startOffset);
                }
            }
            case '^' -> add(match('=') ? JsTokenType.CARET_EQUAL : JsTokenType.CARET, start, startOffset);
            case '?' -> {
                if (!isDigit(peek(1)) && match('.')) {
                    add(JsTokenType.QUESTION_DOT, start, startOffset);
                } else if (match('?')) {
                    add(match('=') ? JsTokenType.NULLISH_EQUAL : JsTokenType.NULLISH, start, startOffset);
                } else {
                    add(JsTokenType.QUESTION, start, startOffset);
                }
            }
            case '\'', '"' -> string(character, start, startOffset);
            case '`' -> template(start, startOffset);
            default -> {
                if (isDigit(character)) {
                    number(start, startOffset, false);
                } else if (isIdentifierStart(character)) {
                    identifier(start, startOffset);
                } else {
                    report("JSLEX003", "Unexpected character '" + printable(character) + "'", span(start));
                }
            }
        }
    }

    private void skipTrivia() {
        boolean repeat;
        do {
            repeat = false;
            while (!isAtEnd() && (isJsWhitespace(peek()) || isJsLineTerminator(peek()))) {
                advance();
            }
            if (peek() == '/' && peek(1) == '/') {
                advance();
                advance();
                while (!isAtEnd() && !isJsLineTerminator(peek())) {
                    advance();
                }
                repeat = true;
            } else if (peek() == '/' && peek(1) == '*') {
                JsSourcePosition start = position();
                advance();
                advance();
                boolean closed = false;
                while (!isAtEnd()) {
                    if (peek() == '*' && peek(1) == '/') {
                        advance();
                        advance();
                        closed = true;
                        break;
                    }
                    advance();
                }
                if (!closed) {
                    report("JSLEX004", "Unterminated block comment", span(start));
                }
                repeat = true;
            }
        } while (repeat);
    }

    private void identifier(JsSourcePosition start, int startOffset) {
        while (!isAtEnd() && isIdentifierPart(peek())) {
            advance();
        }
        String lexeme = text.substring(startOffset, offset);
        JsTokenType type = KEYWORDS.getOrDefault(lexeme, JsTokenType.IDENTIFIER);
        Object literal = switch (type) {
            case TRUE -> Boolean.TRUE;
            case FALSE -> Boolean.FALSE;
            default -> null;
        };
        add(type, lexeme, literal, start);
    }

    private void number(JsSourcePosition start, int startOffset, boolean startedWithDot) {
        int radix = 10;
        if (!startedWithDot && text.charAt(startOffset) == '0' && !isAtEnd()) {
            char marker = peek();
            if (marker == 'x' || marker == 'X') {
                radix = 16;
                advance();
                scanRadixDigits(radix);
            } else if (marker == 'b' || marker == 'B') {
                radix = 2;
                advance();
                scanRadixDigits(radix);
            } else if (marker == 'o' || marker == 'O') {
                radix = 8;
                advance();
                scanRadixDigits(radix);
            }
        }
        if (radix == 10) {
            while (isDigit(peek())) {
                advance();
            }
            if (!startedWithDot && peek() == '.') {
                advance();
                while (isDigit(peek())) {
                    advance();
                }
            } else if (startedWithDot) {
                while (isDigit(peek())) {
                    advance();
                }
            }
            if (peek() == 'e' || peek() == 'E') {
                advance();
                if (peek() == '+' || peek() == '-') {
                    advance();
                }
                if (!isDigit(peek())) {
                    report("JSLEX005", "Exponent requires at least one digit", span(start));
                }
                while (isDigit(peek())) {
                    advance();
                }
            }
        }
        if (isIdentifierStart(peek()) || (radix != 10 && isDigit(peek()))) {
            while (!isAtEnd() && isIdentifierPart(peek())) {
                advance();
            }
            report("JSLEX006", "Invalid numeric literal", span(start));
        }
        String lexeme = text.substring(startOffset, offset);
        Double value = parseNumber(lexeme, radix);
        if (value == null) {
            value = Double.NaN;
            report("JSLEX007", "Invalid numeric literal '" + lexeme + "'", span(start));
        }
        add(JsTokenType.NUMBER, lexeme, value, start);
    }

    private void scanRadixDigits(int radix) {
        int digits = 0;
        while (digitValue(peek()) >= 0 && digitValue(peek()) < radix) {
            digits++;
            advance();
        }
        if (digits == 0) {
            report("JSLEX008", "Numeric base prefix requires digits", JsSourceSpan.point(source.name(), position()));
        }
    }

    private static Double parseNumber(String lexeme, int radix) {
        try {
            if (radix == 10) {
                return Double.parseDouble(lexeme);
            }
            return (double) Long.parseUnsignedLong(lexeme.substring(2), radix);
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private void string(char quote, JsSourcePosition start, int startOffset) {
        StringBuilder cooked = new StringBuilder();
        boolean closed = false;
        boolean unterminatedReported = false;
        while (!isAtEnd()) {
            char character = advance();
            if (character == quote) {
                closed = true;
                break;
            }
            if (isJsLineTerminator(character)) {
                report("JSLEX009", "Unterminated string literal", span(start));
                unterminatedReported = true;
                break;
            }
            if (character == '\\') {
                readEscape(cooked, start);
            } else {
                cooked.append(character);
            }
        }
        if (!closed && !unterminatedReported && isAtEnd()) {
            report("JSLEX009", "Unterminated string literal", span(start));
        }
        add(JsTokenType.STRING, text.substring(startOffset, offset), cooked.toString(), start);
    }

    private void template(JsSourcePosition start, int startOffset) {
        List<String> segments = new ArrayList<>();
        List<JsTemplateValue.Interpolation> interpolations = new ArrayList<>();
        StringBuilder cooked = new StringBuilder();
        boolean closed = false;
        boolean interpolationLimitReported = false;
        while (!isAtEnd()) {
            char character = peek();
            if (character == '`') {
                advance();
                segments.add(cooked.toString());
                closed = true;
                break;
            }
            if (character == '$' && peek(1) == '{') {
                advance();
                advance();
                if (interpolations.size() >= MAX_TEMPLATE_INTERPOLATIONS) {
                    if (!interpolationLimitReported) {
                        interpolationLimitReported = true;
                        report("JSLEX016", "Template interpolation count exceeds 1024",
                                JsSourceSpan.point(source.name(), position()));
                    }
                    scanTemplateInterpolation(start);
                    continue;
                }
                segments.add(cooked.toString());
                cooked.setLength(0);
                JsSourcePosition expressionStart = position();
                int expressionOffset = offset;
                JsSourcePosition expressionEnd = scanTemplateInterpolation(start);
                String reference = text.substring(expressionOffset,
                        Math.min(offsetBeforeClosingBrace(expressionOffset), limit)).trim();
                JsSourceSpan referenceSpan = new JsSourceSpan(source.name(), expressionStart, expressionEnd);
                if (!isSimpleReference(reference)) {
                    report("JSLEX010",
                            "Template interpolation supports only identifier/member references",
                            referenceSpan);
                }
                interpolations.add(new JsTemplateValue.Interpolation(reference, referenceSpan));
                continue;
            }
            character = advance();
            if (character == '\\') {
                readEscape(cooked, start);
            } else {
                cooked.append(character);
            }
        }
        if (!closed) {
            segments.add(cooked.toString());
            report("JSLEX011", "Unterminated template literal", span(start));
        }
        add(JsTokenType.TEMPLATE, text.substring(startOffset, offset),
                new JsTemplateValue(segments, interpolations), start);
    }

    private JsSourcePosition scanTemplateInterpolation(JsSourcePosition templateStart) {
        int depth = 1;
        char quote = 0;
        boolean escaped = false;
        JsSourcePosition beforeClosing = position();
        while (!isAtEnd()) {
            beforeClosing = position();
            char character = advance();
            if (quote != 0) {
                if (escaped) {
                    escaped = false;
                } else if (character == '\\') {
                    escaped = true;
                } else if (character == quote) {
                    quote = 0;
                }
                continue;
            }
            if (character == '\'' || character == '"' || character == '`') {
                quote = character;
            } else if (character == '{') {
                depth++;
            } else if (character == '}') {
                depth--;
                if (depth == 0) {
                    return beforeClosing;
                }
            }
        }
        report("JSLEX012", "Unterminated template interpolation", span(templateStart));
        return position();
    }

    private int offsetBeforeClosingBrace(int expressionOffset) {
        if (offset > expressionOffset && text.charAt(offset - 1) == '}') {
            return offset - 1;
        }
        return offset;
    }

    private void readEscape(StringBuilder cooked, JsSourcePosition literalStart) {
        if (isAtEnd()) {
            report("JSLEX013", "Trailing escape in literal", span(literalStart));
            return;
        }
        char escaped = advance();
        switch (escaped) {
            case 'n' -> cooked.append('\n');
            case 'r' -> cooked.append('\r');
            case 't' -> cooked.append('\t');
            case 'b' -> cooked.append('\b');
            case 'f' -> cooked.append('\f');
            case 'v' -> cooked.append((char) 0x0B);
            case '0' -> cooked.append('\u0000');
            case '\n', '\r', LINE_SEPARATOR, PARAGRAPH_SEPARATOR -> {
                // JavaScript line continuation elides the line terminator.
            }
            case 'x' -> appendFixedEscape(cooked, 2, literalStart);
            case 'u' -> unicodeEscape(cooked, literalStart);
            default -> cooked.append(escaped);
        }
    }

    private void unicodeEscape(StringBuilder cooked, JsSourcePosition literalStart) {
        if (match('{')) {
            int start = offset;
            while (!isAtEnd() && peek() != '}') {
                advance();
            }
            String digits = text.substring(start, offset);
            if (!match('}') || digits.isEmpty() || digits.length() > 6) {
                report("JSLEX014", "Invalid Unicode code-point escape", span(literalStart));
                return;
            }
            try {
                int codePoint = Integer.parseInt(digits, 16);
                if (!Character.isValidCodePoint(codePoint)) {
                    throw new NumberFormatException();
                }
                cooked.appendCodePoint(codePoint);
            } catch (NumberFormatException exception) {
                report("JSLEX014", "Invalid Unicode code-point escape", span(literalStart));
            }
            return;
        }
        appendFixedEscape(cooked, 4, literalStart);
    }

    private void appendFixedEscape(StringBuilder cooked, int length, JsSourcePosition literalStart) {
        int start = offset;
        for (int index = 0; index < length && !isAtEnd(); index++) {
            advance();
        }
        String digits = text.substring(start, offset);
        if (digits.length() != length || digits.chars().anyMatch(value -> digitValue((char) value) < 0)) {
            report("JSLEX015", "Invalid hexadecimal escape", span(literalStart));
            return;
        }
        try {
            cooked.append((char) Integer.parseInt(digits, 16));
        } catch (NumberFormatException exception) {
            report("JSLEX015", "Invalid hexadecimal escape", span(literalStart));
        }
    }

    private void add(JsTokenType type, JsSourcePosition start, int startOffset) {
        add(type, text.substring(startOffset, offset), null, start);
    }

    private void add(JsTokenType type, String lexeme, Object literal, JsSourcePosition start) {
        tokens.add(new JsToken(type, lexeme, literal, span(start)));
    }

    private JsSourceSpan span(JsSourcePosition start) {
        return new JsSourceSpan(source.name(), start, position());
    }

    private JsDiagnostic error(String code, String message, JsSourceSpan span) {
        return new JsDiagnostic(JsDiagnostic.Severity.ERROR, code, message, span);
    }

    private void report(String code, String message, JsSourceSpan span) {
        if (diagnostics.size() < MAX_DIAGNOSTICS) {
            diagnostics.add(error(code, message, span));
        }
    }

    private char advance() {
        if (isAtEnd()) {
            return 0;
        }
        char character = text.charAt(offset++);
        if (character == '\r') {
            if (offset < limit && text.charAt(offset) == '\n') {
                offset++;
            }
            line++;
            column = 1;
            return '\n';
        }
        if (character == '\n' || character == LINE_SEPARATOR || character == PARAGRAPH_SEPARATOR) {
            line++;
            column = 1;
        } else {
            column++;
        }
        return character;
    }

    private boolean match(char expected) {
        if (!isAtEnd() && text.charAt(offset) == expected) {
            advance();
            return true;
        }
        return false;
    }

    private char peek() {
        return peek(0);
    }

    private char peek(int distance) {
        int index = offset + distance;
        return index >= limit ? 0 : text.charAt(index);
    }

    private boolean isAtEnd() {
        return offset >= limit;
    }

    private JsSourcePosition position() {
        return new JsSourcePosition(offset, line, column);
    }

    private JsSourcePosition positionAtLimit() {
        int safeOffset = offset;
        int safeLine = line;
        int safeColumn = column;
        while (offset < limit) {
            advance();
        }
        JsSourcePosition result = position();
        offset = safeOffset;
        line = safeLine;
        column = safeColumn;
        return result;
    }

    private static boolean isDigit(char value) {
        return value >= '0' && value <= '9';
    }

    private static boolean isJsLineTerminator(char value) {
        return value == '\n' || value == '\r' || value == LINE_SEPARATOR || value == PARAGRAPH_SEPARATOR;
    }

    private static boolean isJsWhitespace(char value) {
        return value == (char) 0x09 || value == (char) 0x0B || value == (char) 0x0C
                || value == BYTE_ORDER_MARK || Character.getType(value) == Character.SPACE_SEPARATOR;
    }

    private static int digitValue(char value) {
        return Character.digit(value, 16);
    }

    private static boolean isIdentifierStart(char value) {
        return value == '$' || value == '_' || Character.isUnicodeIdentifierStart(value);
    }

    private static boolean isIdentifierPart(char value) {
        return value == '$' || value == '_' || Character.isUnicodeIdentifierPart(value);
    }

    private static boolean isSimpleReference(String reference) {
        if (reference.isBlank()) {
            return false;
        }
        int segmentCount = 0;
        for (int segmentStart = 0; segmentStart < reference.length(); ) {
            segmentCount++;
            if (segmentCount > MAX_TEMPLATE_REFERENCE_SEGMENTS) {
                return false;
            }
            int separator = reference.indexOf('.', segmentStart);
            int segmentEnd = separator < 0 ? reference.length() : separator;
            if (segmentEnd == segmentStart || !isIdentifierStart(reference.charAt(segmentStart))) {
                return false;
            }
            for (int index = segmentStart + 1; index < segmentEnd; index++) {
                if (!isIdentifierPart(reference.charAt(index))) {
                    return false;
                }
            }
            if (segmentCount == 1) {
                String root = reference.substring(segmentStart, segmentEnd);
                if (KEYWORDS.containsKey(root) && !"this".equals(root) && !"of".equals(root)) {
                    return false;
                }
            }
            if (separator < 0) {
                return true;
            }
            segmentStart = separator + 1;
        }
        return false;
    }

    private static String printable(char value) {
        return switch (value) {
            case '\n' -> "\\n";
            case '\r' -> "\\r";
            case '\t' -> "\\t";
            case LINE_SEPARATOR -> "\\u2028";
            case PARAGRAPH_SEPARATOR -> "\\u2029";
            default -> Character.toString(value);
        };
    }

    private static Map<String, JsTokenType> keywords() {
        Map<String, JsTokenType> result = new HashMap<>();
        result.put("true", JsTokenType.TRUE);
        result.put("false", JsTokenType.FALSE);
        result.put("null", JsTokenType.NULL);
        result.put("undefined", JsTokenType.UNDEFINED);
        result.put("this", JsTokenType.THIS);
        result.put("let", JsTokenType.LET);
        result.put("const", JsTokenType.CONST);
        result.put("var", JsTokenType.VAR);
        result.put("if", JsTokenType.IF);
        result.put("else", JsTokenType.ELSE);
        result.put("while", JsTokenType.WHILE);
        result.put("do", JsTokenType.DO);
        result.put("for", JsTokenType.FOR);
        result.put("of", JsTokenType.OF);
        result.put("break", JsTokenType.BREAK);
        result.put("continue", JsTokenType.CONTINUE);
        result.put("return", JsTokenType.RETURN);
        result.put("throw", JsTokenType.THROW);
        result.put("try", JsTokenType.TRY);
        result.put("catch", JsTokenType.CATCH);
        result.put("finally", JsTokenType.FINALLY);
        result.put("function", JsTokenType.FUNCTION);
        result.put("typeof", JsTokenType.TYPEOF);
        result.put("void", JsTokenType.VOID);
        result.put("delete", JsTokenType.DELETE);
        result.put("in", JsTokenType.IN);
        result.put("instanceof", JsTokenType.INSTANCEOF);
        result.put("new", JsTokenType.NEW);
        result.put("class", JsTokenType.CLASS);
        result.put("with", JsTokenType.WITH);
        result.put("import", JsTokenType.IMPORT);
        result.put("export", JsTokenType.EXPORT);
        return Map.copyOf(result);
    }
}
