/*
 * Runs scripts in one interpreter and checks two things: an error thrown inside a script can be
 * caught there by name, and one left uncaught reaches Java as a JsRuntimeFault whose kind and
 * trace line tell where it came from.
 */
package fr.renrenix.rp.client.ui.engine.script.interpreter;

import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsInterpreterTest {
    @Test
    void faultsReachTheHostAsRuntimeFaults() {
        // The clock supplier always returns 0L, so time never advances for the budget during this
        // test.
        try (JsInterpreter interpreter = new JsInterpreter(new ScriptBudget(ScriptLimits.defaults(), () -> 0L))) {
            // Reading a property of null must raise an error that the script's own catch sees with
            // the name TypeError.
            interpreter.execute("ok.js", "var caught = ''; try { null.x; } catch (e) { caught = e.name; }");
            assertEquals("TypeError", JsValues.toJavaString(interpreter.getGlobal("caught")));
            JsRuntimeFault fault = assertThrows(JsRuntimeFault.class, () -> interpreter.execute("bad.js", "let a = [1];\na.push(\nundefinedName);"));
            assertEquals(JsRuntimeFault.Kind.REFERENCE_ERROR, fault.kind());
            assertEquals(3, interpreter.lastFaultTrace().orElseThrow().line());
            // The same interpreter stays usable after a fault, and source it cannot parse is
            // reported as a fault of kind SYNTAX_ERROR.
            assertEquals(JsRuntimeFault.Kind.SYNTAX_ERROR,
                    assertThrows(JsRuntimeFault.class, () -> interpreter.execute("syntax.js", "let = ;")).kind());
        }
    }
}
