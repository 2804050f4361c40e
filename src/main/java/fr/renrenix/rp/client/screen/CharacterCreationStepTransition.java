/*
 * Times a two-phase step change. begin starts the leaving phase, and readyTarget reports the
 * target once the duration has passed. The caller then commits, which starts the entering phase,
 * and advanceEntering clears that phase after another full duration. Every time comes from the
 * caller in milliseconds. active means a target is pending.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.config.UiEffectsMode;

import java.util.Objects;
import java.util.Optional;

/** Time-based step transition for the character creation screen. */
final class CharacterCreationStepTransition {
    static final long DURATION_MILLIS = 130L;

    private CharacterCreationState.Step leavingStep;
    private CharacterCreationState.Step targetStep;
    private long leavingStartedAt;
    private CharacterCreationState.Step enteringStep;
    private long enteringStartedAt;
    /**
     * Overwritten by each begin and restored to the default by reset.
     */
    private long durationMillis = DURATION_MILLIS;

    /** Starts the outgoing half; returns false while a transition runs or when the step is unchanged. */
    boolean begin(CharacterCreationState.Step current, CharacterCreationState.Step requested, long nowMillis) {
        return begin(current, requested, nowMillis, DURATION_MILLIS);
    }

    boolean begin(
            CharacterCreationState.Step current,
            CharacterCreationState.Step requested,
            long nowMillis,
            long requestedDurationMillis) {
        Objects.requireNonNull(current, "current");
        Objects.requireNonNull(requested, "requested");
        // Refuses while a transition is pending or when the step would not change; a null step
        // throws.
        if (active() || current == requested) {
            return false;
        }
        leavingStep = current;
        targetStep = requested;
        leavingStartedAt = nowMillis;
        // A negative duration is clamped to zero.
        durationMillis = Math.max(0L, requestedDurationMillis);
        enteringStep = null;
        enteringStartedAt = 0L;
        return true;
    }

    /** The target becomes available only once the outgoing half has elapsed. */
    Optional<CharacterCreationState.Step> readyTarget(long nowMillis) {
        // For example, after begin at 1000 with 130 ms, the target is ready from 1130 on.
        if (!active() || elapsed(nowMillis, leavingStartedAt) < durationMillis) {
            return Optional.empty();
        }
        return Optional.of(targetStep);
    }

    void commit(long nowMillis) {
        if (!active()) {
            return;
        }
        // With a zero duration, the entering phase is skipped entirely.
        enteringStep = durationMillis == 0L ? null : targetStep;
        enteringStartedAt = durationMillis == 0L ? 0L : nowMillis;
        leavingStep = null;
        targetStep = null;
        leavingStartedAt = 0L;
    }

    void advanceEntering(long nowMillis) {
        // The entering phase clears once a full duration has passed since commit.
        if (enteringStep == null || elapsed(nowMillis, enteringStartedAt) < durationMillis) {
            return;
        }
        enteringStep = null;
        enteringStartedAt = 0L;
    }

    boolean active() {
        return targetStep != null;
    }

    boolean isLeaving(CharacterCreationState.Step step) {
        return active() && leavingStep == step;
    }

    boolean isEntering(CharacterCreationState.Step step) {
        return enteringStep == step;
    }

    CharacterCreationState.Step visibleStep(CharacterCreationState.Step current) {
        // During the leaving phase, the old step stays visible until commit.
        return active() ? leavingStep : current;
    }

    void reset() {
        leavingStep = null;
        targetStep = null;
        leavingStartedAt = 0L;
        enteringStep = null;
        enteringStartedAt = 0L;
        durationMillis = DURATION_MILLIS;
    }

    static long durationMillis(UiEffectsMode mode) {
        return switch (Objects.requireNonNull(mode, "mode")) {
            case FULL -> DURATION_MILLIS;
            // 130 × 0.35 = 45.5, which rounds to 46 ms.
            case REDUCED -> Math.round(DURATION_MILLIS * 0.35D);
            case OFF -> 0L;
        };
    }

    private static long elapsed(long nowMillis, long startedAtMillis) {
        // Clamped at zero, so a clock that runs backwards never yields negative elapsed time.
        return Math.max(0L, nowMillis - startedAtMillis);
    }
}
