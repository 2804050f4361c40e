package fr.renrenix.rp.client.screen;

/**
 * Minuterie de rotation automatique du sélecteur d'emplois sur l'écran titre. Une pause, un
 * premier appel ou un retour en arrière de l'horloge relance un cycle complet.
 */
public final class TitleJobsRotation {
    public static final long INTERVAL_MILLIS = 10_000L;

    private boolean initialized;
    private boolean wasPaused;
    private long lastStart;

    public void reset(long nowMillis) { initialized = true; lastStart = nowMillis; }

    public boolean due(long nowMillis, boolean paused) {
        if (!initialized || paused || wasPaused || nowMillis < lastStart) {
            reset(nowMillis);
            // The first unpaused call also restarts, so a full interval follows every pause.
            wasPaused = paused;
            return false;
        }
        if (nowMillis - lastStart < INTERVAL_MILLIS) return false;
        // Counts from this call, so late checks push the next rotation back.
        reset(nowMillis);
        return true;
    }
}
