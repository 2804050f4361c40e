/*
 * Moves an alchemy sequence forward one stage at a time through pure functions that keep no state.
 * A step is accepted only when the action matches the stage and the timer flag is true. Collecting
 * is a separate check that is allowed only at BOTTLING.
 */
package fr.renrenix.rp.jobs.alchemy;

import java.util.Locale;

/** Forward-only stage transitions of an alchemy sequence, gated by a timer flag. */
public final class AlchemySequence {
    private AlchemySequence() {}

    public enum Stage {
        GRINDING("broyage"), HEATING("chauffe"), DISTILLING("distillation"), BOTTLING("embouteillage");
        private final String clientId;
        Stage(String clientId) { this.clientId = clientId; }
        public String clientId() { return clientId; }
    }

    public enum Action {
        /**
         * UNKNOWN's id is "", so a null or blank input matches it inside the parse loop.
         */
        GRIND("broyer"), HEAT("chauffer"), DISTILL("distiller"), BOTTLE("embouteiller"), COLLECT("recuperer"), UNKNOWN("");
        private final String id;
        Action(String id) { this.id = id; }
        public String id() { return id; }
        public static Action parse(String raw) {
            // For example, " Chauffer " becomes "chauffer" and parses to HEAT.
            String clean = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            for (Action action : values()) if (action.id.equals(clean)) return action;
            return UNKNOWN;
        }
    }

    public record Transition(boolean accepted, Stage stage) {}

    /**
     * For example, HEATING with DISTILL and a ready timer gives (true, DISTILLING); with the timer
     * not ready it gives (false, HEATING). GRIND and COLLECT are never accepted here.
     */
    public static Transition advance(Stage current, Action action, boolean serverTimerReady) {
        if (current == null || action == null || !serverTimerReady) return new Transition(false, current);
        if (current == Stage.GRINDING && action == Action.HEAT) return new Transition(true, Stage.HEATING);
        if (current == Stage.HEATING && action == Action.DISTILL) return new Transition(true, Stage.DISTILLING);
        if (current == Stage.DISTILLING && action == Action.BOTTLE) return new Transition(true, Stage.BOTTLING);
        return new Transition(false, current);
    }

    public static boolean canCollect(Stage current, boolean serverTimerReady) {
        return current == Stage.BOTTLING && serverTimerReady;
    }
}
