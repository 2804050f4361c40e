/*
 * Advances a forge job through the fixed stages HEATING, HAMMERING, QUENCH_READY, QUENCHING and
 * READY. hammer and quench each return the next stage with accepted true, or the unchanged stage
 * with accepted false. The caller keeps the stage and the timer, and only reports whether the
 * timer has elapsed.
 */
package fr.renrenix.rp.jobs.forge;

public final class ForgeSequence {

    private ForgeSequence() {}

    public enum Stage { HEATING, HAMMERING, QUENCH_READY, QUENCHING, READY }

    public record Transition(boolean accepted, Stage stage) {}

    public static Transition hammer(Stage stage, boolean currentTimerElapsed) {
        if (stage == Stage.HEATING && currentTimerElapsed) return new Transition(true, Stage.HAMMERING);
        if (stage == Stage.HAMMERING && currentTimerElapsed) return new Transition(true, Stage.QUENCH_READY);
        return new Transition(false, stage);
    }

    public static Transition quench(Stage stage, boolean currentTimerElapsed) {
        // Starting the quench skips the timer check, since QUENCH_READY is not a timed stage.
        if (stage == Stage.QUENCH_READY) return new Transition(true, Stage.QUENCHING);
        if (stage == Stage.QUENCHING && currentTimerElapsed) return new Transition(true, Stage.READY);
        return new Transition(false, stage);
    }

    public static boolean isTimed(Stage stage) {
        return stage == Stage.HEATING || stage == Stage.HAMMERING || stage == Stage.QUENCHING;
    }

    public static boolean canCollect(Stage stage) {
        return stage == Stage.READY;
    }
}
