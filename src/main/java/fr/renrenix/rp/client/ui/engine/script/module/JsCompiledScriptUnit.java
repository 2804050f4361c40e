/*
 * Pairs one initial script with the program parsed from it; both values are required and a null
 * throws at construction.
 */
package fr.renrenix.rp.client.ui.engine.script.module;

import fr.renrenix.rp.client.ui.engine.script.ast.JsProgram;

import java.util.Objects;

/** One initial script with its parsed program. */
public record JsCompiledScriptUnit(JsScriptUnit script, JsProgram program) {
    public JsCompiledScriptUnit {
        script = Objects.requireNonNull(script, "script");
        program = Objects.requireNonNull(program, "program");
    }
}
