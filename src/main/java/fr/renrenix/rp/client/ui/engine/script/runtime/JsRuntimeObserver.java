/*
 * Hooks through which the script runtime reports loaded scripts, console output and diagnostics,
 * and asks for a snapshot; every method defaults to doing nothing, so an implementer overrides
 * only what it needs.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import fr.renrenix.rp.client.ui.engine.script.debug.JsRuntimeDiagnostic;

import java.util.List;

public interface JsRuntimeObserver {

    default void setLoadedScripts(List<String> scripts) {
    }

    default void console(ConsoleLevel level, String text) {
    }

    default void diagnostic(JsRuntimeDiagnostic diagnostic) {
    }

    default JsRuntimeSnapshot snapshot(JsRuntimeSnapshot.State state) {
        return JsRuntimeSnapshot.empty(state);
    }

    enum ConsoleLevel {
        LOG,
        WARN,
        ERROR
    }

}
