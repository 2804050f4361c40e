package fr.renrenix.rp.jobs.tavern;

/** Pure rules deciding when tavern events grant profession experience. */
public final class TavernServicePolicy {
    private TavernServicePolicy() {}

    public enum Event {
        PRODUCTION,
        PLAYER_SERVICE,
        STOCK_SALE
    }

    public enum Outcome {
        /** The operation was validated and saved. */
        VALIDATED_AND_SAVED,
        /** Valid action, but without effect. */
        NO_EFFECT,
        /** Event cancelled before its effect. */
        CANCELLED,
        /** The result could not be saved. */
        SAVE_FAILED,
        /** A repeated replay was refused. */
        DUPLICATE_REPLAY
    }

    /** Profession experience is granted only for a validated and saved event
     *  with a positive produced or served quantity. */
    public static boolean grantsMasteryExperience(Event event, Outcome outcome,
                                                  int producedOrServedQuantity) {
        // A null event, or a quantity of zero or less, never grants experience. A new Event
        // constant grants nothing until it is listed here.
        return event != null && outcome == Outcome.VALIDATED_AND_SAVED
                && producedOrServedQuantity > 0
                && (event == Event.PRODUCTION || event == Event.PLAYER_SERVICE
                || event == Event.STOCK_SALE);
    }
}
