/*
 * Lexes two small sources and checks that faults become diagnostics with codes and positions, not
 * exceptions, and that the token list still ends with EOF.
 */
package fr.renrenix.rp.client.ui.engine.script.lexer;

import fr.renrenix.rp.client.ui.engine.script.parser.JsParser;
import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsLexerTest {
    @Test
    void unterminatedStringIsReportedAndBlocksExecution() {
        JsLexResult lexed = JsLexer.lex("bad.js", "let a = 'open\nlet b = #;");
        assertTrue(lexed.hasErrors());
        assertEquals("JSLEX009", lexed.diagnostics().get(0).code());
        assertEquals("JSLEX003", lexed.diagnostics().get(1).code());
        assertEquals(2, lexed.diagnostics().get(1).span().start().line());
        assertEquals(JsTokenType.EOF, lexed.tokens().get(lexed.tokens().size() - 1).type());
        // A parse built from a lex result with errors must not be marked executable.
        assertFalse(new JsParser(lexed).parse().executable());
    }

    @Test
    void sourceEndingOnIdentifierEndsWithThatIdentifier() {
        // The one-second limit turns a lexer that never finishes on an identifier at the very end
        // of the source into a failure rather than a hang.
        JsLexResult lexed = assertTimeoutPreemptively(Duration.ofSeconds(1), () -> JsLexer.lex("end.js", "x = name"));
        assertFalse(lexed.hasErrors());
        // size() - 2 is the token just before the trailing EOF.
        JsToken last = lexed.tokens().get(lexed.tokens().size() - 2);
        assertEquals(JsTokenType.IDENTIFIER, last.type());
        assertEquals("name", last.lexeme());
        assertEquals(JsTokenType.EOF, lexed.tokens().get(lexed.tokens().size() - 1).type());
    }
}
