/*
 * Parses one stylesheet that holds a bad declaration, an unknown pseudo-class, a keyframes block
 * and an unclosed block, and checks that parsing carries on past each fault and reports it as a
 * diagnostic.
 */
package fr.renrenix.rp.client.ui.engine.parser;

import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDiagnostic;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CssParserTest {
    @Test
    void malformedRulesBecomeDiagnosticsAndTheRestParses() {
        StyleSheet sheet = new CssParser().parse("""
                .ok { color: red !important; width 4px }
                p:unknown-pseudo { color: blue }
                @keyframes fade { to { opacity: 1 } from { opacity: 0 } }
                .open { color: green""", "test.css");
        assertEquals(2, sheet.rules().size());
        // Only color survives on .ok: the !important flag is not part of the stored value, and
        // width, which lacks its colon, is dropped.
        assertEquals(Map.of("color", "red"), sheet.rules().get(0).declarations());
        // The to frame is written before from, so progress 0.0 at index 0 shows that frames are
        // stored ordered by progress.
        assertEquals(0.0, sheet.keyframes().get("fade").get(0).progress());
        assertEquals(3, sheet.diagnostics().size());
        // The unclosed .open block starts on the fourth source line.
        assertTrue(sheet.diagnostics().stream().anyMatch(d -> d.severity() == UiDiagnostic.Severity.ERROR && d.line() == 4));
    }
}
