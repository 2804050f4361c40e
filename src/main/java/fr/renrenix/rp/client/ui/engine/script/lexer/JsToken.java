package fr.renrenix.rp.client.ui.engine.script.lexer;

import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.Objects;

/**
 * One scanned token. literal holds the cooked value: a Double for numbers, a String for strings,
 * a Boolean for true/false, a JsTemplateValue for templates, and null otherwise.
 */
public record JsToken(JsTokenType type, String lexeme, Object literal, JsSourceSpan span) {
    public JsToken {
        type = Objects.requireNonNull(type, "type");
        lexeme = Objects.requireNonNullElse(lexeme, "");
        span = Objects.requireNonNull(span, "span");
    }
}
