/*
 * An immutable picture of one script runtime: its loaded script names, console lines, diagnostics,
 * budget state, and counts of heap cells, timers, animation frames and listeners. State carries
 * the counters alone, so empty(state) can build a snapshot with no lists for observers that record
 * nothing.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import fr.renrenix.rp.client.ui.engine.script.debug.JsRuntimeDiagnostic;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;

import java.util.List;
import java.util.Objects;

public record JsRuntimeSnapshot(
        List<String> loadedScripts,
        List<ConsoleEntry> console,
        List<JsRuntimeDiagnostic> diagnostics,
        ScriptBudget.Snapshot budget,
        int heapCells,
        int timers,
        int animationFrames,
        int listeners
) {

    public JsRuntimeSnapshot {
        // List.copyOf copies each list and rejects a null list or null elements; negative counts
        // are clamped to zero.
        loadedScripts = List.copyOf(loadedScripts);
        console = List.copyOf(console);
        diagnostics = List.copyOf(diagnostics);
        Objects.requireNonNull(budget, "budget");
        heapCells = Math.max(0, heapCells);
        timers = Math.max(0, timers);
        animationFrames = Math.max(0, animationFrames);
        listeners = Math.max(0, listeners);
    }

    public static JsRuntimeSnapshot empty(State state) {
        State safe = Objects.requireNonNull(state, "state");
        return new JsRuntimeSnapshot(
                List.of(), List.of(), List.of(), safe.budget(), safe.heapCells(),
                safe.timers(), safe.animationFrames(), safe.listeners()
        );
    }

    public int microtasks() {
        // Pending callbacks not counted as timers or frames are taken as microtasks. For example,
        // 7 pending minus 3 timers minus 2 frames gives 2, and 2 pending with 3 timers clamps to
        // 0.
        return Math.max(0, budget.pendingCallbacks() - timers - animationFrames);
    }

    public record ConsoleEntry(long sequence, JsRuntimeObserver.ConsoleLevel level, String text) {

        public ConsoleEntry {
            // Sequence numbers start at 1; a null level becomes LOG and null text becomes an empty
            // string.
            if (sequence <= 0L) throw new IllegalArgumentException("sequence must be positive");
            level = Objects.requireNonNullElse(level, JsRuntimeObserver.ConsoleLevel.LOG);
            text = Objects.requireNonNullElse(text, "");
        }

    }

    public record State(ScriptBudget.Snapshot budget, int heapCells, int timers,
                        int animationFrames, int listeners) {

        public State {
            Objects.requireNonNull(budget, "budget");
            heapCells = Math.max(0, heapCells);
            timers = Math.max(0, timers);
            animationFrames = Math.max(0, animationFrames);
            listeners = Math.max(0, listeners);
        }

    }

}
