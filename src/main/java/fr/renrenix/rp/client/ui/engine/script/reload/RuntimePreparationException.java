/*
 * Checked exception a candidate factory throws to reject a generation with a chosen phase, which
 * the manager copies into the rejected result. The phase is fixed at construction and may be LOAD,
 * PARSE or PREPARE but never STARTUP, and the static helpers build one for each allowed phase.
 */
package fr.renrenix.rp.client.ui.engine.script.reload;

import java.util.Objects;

/**
 * Checked failure raised while an attempted generation is being prepared.
 *
 * <p>Unchecked failures are also accepted by the manager and reported as {@link ReloadPhase#PREPARE};
 * this exception carries an explicit preparation phase.</p>
 */
public final class RuntimePreparationException extends Exception {

    private final ReloadPhase phase;

    public RuntimePreparationException(ReloadPhase phase, String message) {
        this(phase, message, null);
    }

    public RuntimePreparationException(ReloadPhase phase, String message, Throwable cause) {
        // A null message falls back to a default text, so getMessage() is not null for these
        // exceptions; the cause may be null.
        super(Objects.requireNonNullElse(message, "Runtime candidate preparation failed"), cause);
        this.phase = requirePreparationPhase(phase);
    }

    public ReloadPhase phase() {
        return phase;
    }

    public static RuntimePreparationException load(String message) {
        return new RuntimePreparationException(ReloadPhase.LOAD, message);
    }

    public static RuntimePreparationException parse(String message) {
        return new RuntimePreparationException(ReloadPhase.PARSE, message);
    }

    public static RuntimePreparationException prepare(String message, Throwable cause) {
        return new RuntimePreparationException(ReloadPhase.PREPARE, message, cause);
    }

    private static ReloadPhase requirePreparationPhase(ReloadPhase phase) {
        ReloadPhase safe = Objects.requireNonNull(phase, "phase");
        // STARTUP is refused with IllegalArgumentException, keeping that phase for failures of the
        // candidate's start step.
        if (safe == ReloadPhase.STARTUP) {
            throw new IllegalArgumentException("STARTUP failures are reported by RuntimeCandidate.start()");
        }
        return safe;
    }
}
